// Stand-in for the iFlytek speech SDK (not available here): it recognises and speaks through
// iFlytek's cloud service and the device's microphone, neither of which can be had here.
package com.iflytek.cloud;

/**
 * 初始化回调，0 为成功
 */
public interface InitListener {
    void onInit(int code);
}
