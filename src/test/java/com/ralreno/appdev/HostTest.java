package com.ralreno.appdev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;

import com.ralreno.appdev.example.ExampleHostActivity;
import com.ralreno.appdev.voice.Voice;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Starts the example host (a WebView with every bridge registered) for a test, and reads what the
 * library sends to the page.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected ExampleHostActivity host;
    protected WebView webView;

    @Before
    public void startHost() throws Exception {
        Voice.mInstance = null;
        // a device's storage is mounted; each test has its own, which FileProvider must not cache
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        host = Robolectric.setupActivity(ExampleHostActivity.class);
        webView = host.webView;
        // the Voice bridge asks for its permissions when the host starts
        shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    protected <T> T bridge(String name) {
        return (T) host.bridges.get(name);
    }

    /** The last script the library sent to the page, after running what is queued. */
    protected String lastScript() {
        idle();
        String url = shadowOf(webView).getLastLoadedUrl();
        return url == null ? null : url.replaceFirst("^javascript:", "");
    }

    /** Waits (up to 10 s) for work on other threads, such as HTTP calls, to send the page a script. */
    protected String awaitScript(String prefix) throws Exception {
        final String start = prefix;
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String js = lastScript();
                return js != null && js.startsWith(start);
            }
        });
        return lastScript();
    }

    protected void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the activity started, past its permission requests. */
    protected static Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    protected void grant(String... permissions) {
        shadowOf(host.getApplication()).grantPermissions(permissions);
    }

    /**
     * Answers the permission request that the host (or a fragment on it) made last, as the system's
     * dialog would; a granted answer also grants the permissions to the app.
     */
    protected void answerPermissions(Activity activity, boolean granted) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        while (request != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
            request = shadow.getNextStartedActivityForResult();
        }
        if (request == null) {
            throw new AssertionError("no permission request");
        }
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (granted) {
            grant(names);
        }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }
}
