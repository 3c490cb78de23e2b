package com.ralreno.appdev.appupdate.callback;

/**
 * 结果回调接口
 */
public interface ResultCallback {

    /**
     * 结果回调
     *
     * @param code code
     * @param msg  msg
     */
    void onResult(boolean code, String msg);

    /**
     * 事件执行完一次
     */
    void onComplete();
}
