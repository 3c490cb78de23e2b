// Stand-in for the iFlytek speech SDK (not available here): it recognises and speaks through
// iFlytek's cloud service and the device's microphone, neither of which can be had here.
package com.iflytek.cloud;

/**
 * 一条识别结果，JSON：{"sn":1,"ls":false,"ws":[{"cw":[{"w":"今天"}]},...]}
 */
public class RecognizerResult {
    private final String resultString;

    RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
