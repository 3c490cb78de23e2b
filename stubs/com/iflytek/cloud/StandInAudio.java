// Stand-in for the iFlytek speech SDK (not available here): it recognises and speaks through
// iFlytek's cloud service and the device's microphone, neither of which can be had here.
package com.iflytek.cloud;

import java.util.ArrayList;
import java.util.List;

/**
 * 替身的麦克风和扬声器，供运行方（测试、示例）使用：
 * hear(words) —— 对着麦克风说话：SpeechRecognizer 从 startListening 到 stopListening 之间听到的话
 * 就是识别结果；spoken() —— SpeechSynthesizer 已读出的文本，按顺序（可 clear()）。主线程使用。
 */
public final class StandInAudio {
    private static final StringBuilder sHeard = new StringBuilder();
    private static final List<String> sSpoken = new ArrayList<String>();

    private StandInAudio() {
    }

    public static synchronized void hear(String words) {
        sHeard.append(words);
    }

    public static List<String> spoken() {
        return sSpoken;
    }

    /**
     * 取走麦克风听到的话并清空
     */
    static synchronized String take() {
        String words = sHeard.toString();
        sHeard.setLength(0);
        return words;
    }
}
