// Stand-in for the iFlytek speech SDK (not available here): it recognises and speaks through
// iFlytek's cloud service and the device's microphone, neither of which can be had here.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * 听写：startListening 开始听，stopListening 结束并把这期间麦克风（StandInAudio.hear）听到的话
 * 按服务的 JSON 格式分成几条结果（每条两个字，sn 从 1 递增，最后一条 ls 为 true）交给监听器；
 * 没听到话则报错 10118。cancel 停止且不给结果。回调都在主线程。
 */
public class SpeechRecognizer {
    private static final int ERROR_NO_SPEECH = 10118;
    private static final int WORDS_PER_RESULT = 2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RecognizerListener listener;
    private boolean listening = false;

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        initListener.onInit(0);
        return recognizer;
    }

    /**
     * 替身只认麦克风里的话，参数不起作用
     */
    public void setParameter(String key, String value) {
    }

    /**
     * The iFlytek SDK reports volume through onVolumeChanged while recording and can end a session
     * by itself when speech stops. This stub never calls onVolumeChanged and gives results only on
     * stopListening.
     */
    public int startListening(final RecognizerListener listener) {
        this.listener = listener;
        StandInAudio.take();
        listening = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBeginOfSpeech();
            }
        });
        return 0;
    }

    public void stopListening() {
        if (!listening) {
            return;
        }
        listening = false;
        final RecognizerListener listener = this.listener;
        final String heard = StandInAudio.take();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onEndOfSpeech();
                if (heard.trim().length() == 0) {
                    listener.onError(new SpeechError(ERROR_NO_SPEECH, "您好像没有说话哦"));
                    return;
                }
                int sn = 1;
                StringBuilder ws = new StringBuilder();
                int count = 0;
                for (int i = 0; i < heard.length(); ) {
                    int end = heard.offsetByCodePoints(i, 1);
                    if (count > 0) {
                        ws.append(',');
                    }
                    ws.append("{\"cw\":[{\"w\":").append(JSONObject.quote(heard.substring(i, end))).append("}]}");
                    count++;
                    i = end;
                    boolean last = i == heard.length();
                    if (count == WORDS_PER_RESULT || last) {
                        String json = "{\"sn\":" + sn + ",\"ls\":" + last + ",\"ws\":[" + ws + "]}";
                        listener.onResult(new RecognizerResult(json), last);
                        sn++;
                        ws.setLength(0);
                        count = 0;
                    }
                }
            }
        });
    }

    public void cancel() {
        listening = false;
        StandInAudio.take();
    }
}
