/*
 * Hosts one JavaScript-enabled WebView as the whole screen and exposes seven library objects to
 * its pages, each under a fixed name. The objects are first collected into the public bridges map,
 * so code outside the activity can list what was registered. Each map entry is then added to the
 * WebView as a JavaScript interface under its key.
 */
package com.ralreno.appdev.example;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.ralreno.appdev.appupdate.Update;
import com.ralreno.appdev.camera.SystemCamera;
import com.ralreno.appdev.fileoperate.FileOperation;
import com.ralreno.appdev.location.Location;
import com.ralreno.appdev.osutils.OSUtils;
import com.ralreno.appdev.threedes.ThreeDesSecretLib;
import com.ralreno.appdev.voice.Voice;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 示例宿主：一个 WebView，注册本库的全部桥接对象，页面通过这些名字调用
 */
public class ExampleHostActivity extends FragmentActivity {
    public WebView webView;
    /**
     * LinkedHashMap keeps insertion order, so registration and any listing of bridges follow the
     * order of the put calls below.
     */
    public final Map<String, Object> bridges = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        // Without JavaScript enabled, pages could not call any of the registered objects.
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        bridges.put("Update", new Update(webView));
        bridges.put("SystemCamera", new SystemCamera(this, webView));
        bridges.put("FileOperation", new FileOperation(webView));
        bridges.put("Location", new Location(webView));
        bridges.put("OSUtils", new OSUtils(this, webView));
        bridges.put("ThreeDesSecretLib", new ThreeDesSecretLib(webView));
        // This entry comes from Voice.getInstance rather than from a constructor, unlike the
        // others.
        bridges.put("Voice", Voice.getInstance(this, webView));
        for (Map.Entry<String, Object> bridge : bridges.entrySet()) {
            webView.addJavascriptInterface(bridge.getValue(), bridge.getKey());
        }
    }
}
