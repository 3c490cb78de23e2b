// Stand-in for the iFlytek speech SDK (not available here): it recognises and speaks through
// iFlytek's cloud service and the device's microphone, neither of which can be had here.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 合成（朗读）：startSpeaking 之后在主线程依次报 onSpeakBegin、onCompleted(null)，
 * 读出的文本记入 StandInAudio.spoken()。
 */
public class SpeechSynthesizer {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SpeechSynthesizer() {
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener initListener) {
        SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        initListener.onInit(0);
        return synthesizer;
    }

    /**
     * 替身没有发音人、语速等，参数不起作用
     */
    public void setParameter(String key, String value) {
    }

    public int startSpeaking(final String text, final SynthesizerListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSpeakBegin();
                StandInAudio.spoken().add(text);
                listener.onCompleted(null);
            }
        });
        return 0;
    }
}
