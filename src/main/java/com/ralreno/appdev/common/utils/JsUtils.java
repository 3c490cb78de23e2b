/*
 * Builds a call to a named page function and sends it through JsBridgeUtils; success and fail both
 * send the same call with no arguments.
 */
package com.ralreno.appdev.common.utils;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * 调用页面中的回调函数
 */
public class JsUtils {

    public static void result(WebView webView, String func) {
        JsBridgeUtils.send(webView, func + "();");
    }

    public static void success(WebView webView, String func) {
        result(webView, func);
    }

    public static void fail(WebView webView, String func) {
        result(webView, func);
    }

    /**
     * 带一个字符串参数调用，参数转义为JS字符串字面量
     */
    public static void resultWithParams(WebView webView, String func, String param) {
        resultWithMultipleParams(webView, func, param);
    }

    public static void resultWithMultipleParams(WebView webView, String func, String... params) {
        StringBuilder js = new StringBuilder(func).append("(");
        for (int i = 0; i < params.length; i++) {
            if (i > 0) {
                js.append(",");
            }
            // JSONObject.quote wraps each value in double quotes and escapes quotes, backslashes
            // and control characters. For example, func cb with params x and y sends cb("x","y");.
            js.append(JSONObject.quote(params[i]));
        }
        JsBridgeUtils.send(webView, js.append(");").toString());
    }
}
