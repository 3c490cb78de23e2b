/*
 * Base for bridge objects, holding the WebView and the context read from it at construction.
 */
package com.ralreno.appdev.common.utils;

import android.content.Context;
import android.webkit.WebView;

/**
 * 注册到 WebView 的桥接对象基类
 */
public class JsObject {
    protected WebView webView;
    protected Context context;

    public JsObject(WebView webView) {
        this.webView = webView;
        this.context = webView.getContext();
    }
}
