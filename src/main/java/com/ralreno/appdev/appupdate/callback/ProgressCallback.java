package com.ralreno.appdev.appupdate.callback;

/**
 * 进度回调接口
 */
public interface ProgressCallback {
    /**
     * 进度回调
     *
     * @param percent  百分之几
     * @param total    总共多少字节
     * @param progress 当前进度
     */
    void onProgress(int percent, long total, long progress);
}
