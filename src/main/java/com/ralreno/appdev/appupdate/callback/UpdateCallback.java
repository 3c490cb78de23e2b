package com.ralreno.appdev.appupdate.callback;

/**
 * 升级阶段回调接口
 */
public interface UpdateCallback {

    /**
     * 开始下载
     */
    void onStart();

    /**
     * 下载成功后回调
     */
    void onSuccess();

    /**
     * 出错时回调
     */
    void onError();
}
