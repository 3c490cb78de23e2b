/*
 * Runs a script in a WebView's page by loading it as a javascript: URL.
 */
package com.ralreno.appdev.common.utils;

import android.webkit.WebView;

/**
 * 在页面中执行脚本
 */
public class JsBridgeUtils {

    /**
     * 在 WebView 所在线程执行 js，可在任意线程调用
     */
    public static void send(final WebView webView, final String js) {
        // post queues the load on the view's UI thread, where WebView methods must be called.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + js);
            }
        });
    }
}
