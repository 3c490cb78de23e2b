package com.ralreno.appdev.example;

import com.ralreno.appdev.appupdate.ConfigReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import platform.PlatformServer;

/**
 * Starts the example host under Robolectric (mvn -q -Pexample test), with the app-management
 * platform stand-in on the 127.0.0.1 port that the host's CONFIG points at, and prints the bridges
 * the host registered on its WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void start() throws Exception {
        PlatformServer platform = new PlatformServer(18080);
        platform.start();
        platform.addApp(ConfigReader.getConfig("appID"), "1.0", platform.url() + "/files/app.apk");
        try {
            ExampleHostActivity host = Robolectric.setupActivity(ExampleHostActivity.class);
            System.out.println("Example host started; CONFIG updateUrl = " + ConfigReader.getConfig("updateUrl")
                    + ", platform stand-in on " + platform.url());
            for (Map.Entry<String, Object> bridge : host.bridges.entrySet()) {
                System.out.println("  bridge " + bridge.getKey() + " -> " + bridge.getValue().getClass().getName());
            }
        } finally {
            platform.stop();
        }
    }
}
