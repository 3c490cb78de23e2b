package com.ralreno.appdev.appupdate.callback;

/**
 * 下载状态回调接口
 */
public interface StatusCallback {

    /**
     * 取消APP更新
     */
    void onCancel();
}
