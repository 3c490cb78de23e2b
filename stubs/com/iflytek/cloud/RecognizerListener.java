// Stand-in for the iFlytek speech SDK (not available here): it recognises and speaks through
// iFlytek's cloud service and the device's microphone, neither of which can be had here.
package com.iflytek.cloud;

import android.os.Bundle;

/**
 * 听写回调（在主线程）
 */
public interface RecognizerListener {
    void onVolumeChanged(int volume, byte[] data);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onResult(RecognizerResult results, boolean isLast);

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
