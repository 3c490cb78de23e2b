package com.ralreno.appdev.common.callback;

/**
 * 处理结果回调，resultCode 为 -1 表示成功，0 表示失败
 */
public interface RalrenoDataChangeListener {
    void onHandleFinished(int resultCode, String data, String message);
}
