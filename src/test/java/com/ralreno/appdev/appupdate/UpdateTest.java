/*
 * Exercises the Update bridge of the example host against a local PlatformServer that serves
 * version records and an APK. Each test checks the scripts the bridge sends to the page, the
 * update dialogs, the download notification or the install intent. startPlatform gives every test
 * its own server and a package installer activity, so the install intent can resolve, and
 * stopPlatform shuts the server down afterwards. Network work runs off the main thread, so the
 * tests poll through awaitScript, awaitDialog and awaitInstall, which also drain the main looper
 * between polls.
 */
package com.ralreno.appdev.appupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralreno.appdev.HostTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import platform.PlatformServer;

/**
 * Each test starts from the host that HostTest sets up, then adds the server and the installer
 * registration from startPlatform.
 */
public class UpdateTest extends HostTest {
    /**
     * The MIME type the install intent must carry; the installer filter registered in
     * startPlatform matches the same type.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * Both storage permissions the download path checks; tests that download grant them up front,
     * while failedDownloadsAnswerTheirFunctions leaves them ungranted to reach the refusal.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * 512 × 1024 = 524288 bytes, which the download notification reports as 0.5M for both the
     * downloaded and the total size.
     */
    private static final byte[] APK = new byte[512 * 1024];

    static {
        // A constant fill lets assertArrayEquals compare the saved file byte for byte with what
        // the server sent.
        Arrays.fill(APK, (byte) 7);
    }

    private PlatformServer platform;
    private Update update;

    @Before
    public void startPlatform() throws Exception {
        // Port 0 is passed here, while platUpdateAppWithoutAnAddressUsesTheHostConfig needs a
        // fixed port; the tests always read the address back through url().
        platform = new PlatformServer(0);
        platform.start();
        // Files put here are served under url() + "/files/<name>", the form every appUrl below
        // uses.
        platform.putFile("app.apk", APK);
        update = bridge("Update");
        // the device's package installer, which the install intent needs to be started
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        ShadowPackageManager packageManager = shadowOf(host.getPackageManager());
        packageManager.addActivityIfNotPresent(installer);
        // The filter names the same action, category and type that awaitInstall asserts on the
        // install intent.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(APK_TYPE);
        packageManager.addIntentFilterForActivity(installer, filter);
    }

    @After
    public void stopPlatform() {
        // Stopped after each test, so the next test's server gets its own listener and no server
        // outlives its test.
        platform.stop();
    }

    @Test
    public void platCheckVersionAnswersTrueForANewerVersionAndFalseForTheInstalledOne() throws Exception {
        // Both records point to the same APK and differ only in version; 2.0 answers 'true', and
        // 1.0 answers 'false' as the installed version.
        platform.addApp("app.new", "2.0", platform.url() + "/files/app.apk");
        platform.addApp("app.same", "1.0", platform.url() + "/files/app.apk");
        update.platCheckVersion(platform.url(), "app.new", "newer", "done");
        // argument strips the 'true' flag and the closing "');", leaving the JSON record as the
        // page receives it.
        JSONObject newer = argument(awaitScript("newer("), "newer('true','");
        assertEquals("2.0", newer.getString("systemVersion"));
        assertEquals(platform.url() + "/files/app.apk", newer.getString("appUrl"));
        update.platCheckVersion(platform.url(), "app.same", "same", "done");
        assertEquals("1.0", argument(awaitScript("same("), "same('false','").getString("systemVersion"));
    }

    @Test
    public void checksAnswerFalseForAnUnknownAppAndTheCompletionWhenTheServerFails() throws Exception {
        // An app id the server has no record for calls the result function with 'false' and an
        // empty record, not the completion function.
        update.platCheckVersion(platform.url(), "app.unknown", "unknown", "done");
        assertEquals("unknown('false','');", awaitScript("unknown("));
        // Unlike the unknown app, a failed request (wrong path, missing file, closed port) skips
        // the result function and calls only the completion function, with no arguments.
        update.platCheckVersion(platform.url() + "/elsewhere", "app.new", "result", "refused");
        assertEquals("refused();", awaitScript("refused"));
        update.customCheckVersion(platform.url() + "/files/missing.json", "result", "missing");
        assertEquals("missing();", awaitScript("missing"));
        update.platCheckVersion(deadUrl(), "app.new", "result", "unreachable");
        assertEquals("unreachable();", awaitScript("unreachable"));
        // no newer version: the update answers its start function and shows nothing
        platform.addApp("app.same", "1.0", platform.url() + "/files/app.apk");
        update.platUpdateApp(platform.url(), "app.same", "upToDate", "success");
        assertEquals("upToDate();", awaitScript("upToDate"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void platUpdateAppShowsTheForcedDialogAndConfirmedInstallsTheDownload() throws Exception {
        grant(STORAGE);
        platform.addApp("app.new", "2.0", platform.url() + "/files/app.apk");
        update.platUpdateApp(platform.url(), "app.new", "start", "success");
        // Passing null as previous lets any showing dialog count, since this test has shown none
        // yet.
        AlertDialog dialog = awaitDialog(null);
        assertEquals("发现新版本V2.0", shadowOf(dialog).getMessage().toString());
        // platform updates are forced: no "暂不更新"
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // Confirming replaces the dialog with a progress message while the download runs;
        // awaitInstall then waits for the install intent.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("下载中，请等待安装最新版本。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        awaitInstall();
    }

    @Test
    public void platUpdateAppWithoutAnAddressUsesTheHostConfig() throws Exception {
        // Port 18080 matches the address that the argument-less overload takes from the host
        // config, so this server must listen there rather than on port 0.
        PlatformServer configured = new PlatformServer(18080);
        configured.start();
        // The finally block frees port 18080 even when the assertion fails, so later tests can
        // bind it again.
        try {
            configured.addApp("appdev-example", "2.1", configured.url() + "/files/app.apk");
            // The app id also comes from the host config, which is why the record is added under
            // "appdev-example".
            update.platUpdateApp("start", "success");
            assertEquals("发现新版本V2.1", shadowOf(awaitDialog(null)).getMessage().toString());
        } finally {
            configured.stop();
        }
    }

    @Test
    public void customCheckVersionAnswersFromTheVersionJson() throws Exception {
        // versionJson gives version 2.0, the two change notes "a" and "b", and isUpdateForce
        // "false" as a string.
        platform.putFile("version.json", versionJson("[\"a\",\"b\"]", "false"));
        update.customCheckVersion(platform.url() + "/files/version.json", "checked", "done");
        JSONObject info = argument(awaitScript("checked("), "checked('true','");
        assertEquals("2.0", info.getString("systemVersion"));
        assertEquals(platform.url() + "/files/app.apk", info.getString("appUrl"));
        // The updateDesc array comes back unchanged in the record, so index 1 is "b".
        assertEquals("b", info.getJSONArray("updateDesc").getString(1));
        assertEquals("false", info.getString("isUpdateForce"));
    }

    @Test
    public void customUpdateAppNumbersTheChangesOffersLaterUnlessForcedAndInstalls() throws Exception {
        grant(STORAGE);
        platform.putFile("optional.json", versionJson("[\"a\",\"b\"]", "false"));
        update.customUpdateApp(platform.url() + "/files/optional.json", "start", "success");
        AlertDialog optional = awaitDialog(null);
        assertEquals("发现新版本V2.0", shadowOf(optional).getTitle().toString());
        // With two notes, each gets a number on its own line: ["a","b"] becomes "1. a\n2. b",
        // while the single note of the forced record below stays a plain "a".
        assertEquals("1. a\n2. b", shadowOf(optional).getMessage().toString());
        assertEquals("暂不更新", optional.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Choosing later only dismisses the dialog; no download or install follows.
        optional.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(optional.isShowing());

        platform.putFile("forced.json", versionJson("[\"a\"]", "true"));
        update.customUpdateApp(platform.url() + "/files/forced.json", "start", "success");
        // Passing the dismissed dialog makes awaitDialog wait for a new one instead of returning
        // the old one.
        AlertDialog forced = awaitDialog(optional);
        assertEquals("a", shadowOf(forced).getMessage().toString());
        assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitInstall();
    }

    @Test
    public void downloadInstallSavesTheApkWithAProgressNotificationAndAsksToInstallIt() throws Exception {
        grant(STORAGE);
        idle();
        update.downloadInstall(platform.url() + "/files/app.apk", "failed");
        // The APK is saved under external storage at <package>/Download/apk/, keeping the file
        // name of its URL.
        File apk = new File(Environment.getExternalStorageDirectory(), host.getPackageName() + "/Download/apk/app.apk");
        // until the main thread hears that the download ended, its notification shows the progress
        long end = System.currentTimeMillis() + 10000;
        // Loops while the file is still short, or while the main looper has nothing queued; a
        // queued message means the download thread has posted its end, and the notification is
        // read before idle() runs that message.
        while (apk.length() < APK.length || shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Notification id 1000 carries a custom content view; applying it into a FrameLayout
        // inflates the views so their texts can be read.
        View progress = notifications().getNotification(1000).contentView.apply(host, new FrameLayout(host));
        assertEquals("100%", text(progress, R.id.percent));
        // 524288 bytes / 1048576 = 0.5, shown with one decimal and the M unit.
        assertEquals("0.5M", text(progress, R.id.download));
        assertEquals("/0.5M", text(progress, R.id.total));
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        // awaitInstall idles the main looper, which runs the posted end of the download and starts
        // the install.
        Intent install = awaitInstall();
        // The FileProvider's "external" root stands for external storage, so the rest of the URI
        // repeats the saved file's path.
        assertEquals("content://com.ralreno.appdev.fileProvider/external/" + host.getPackageName() + "/Download/apk/app.apk",
                install.getData().toString());
        // The progress notification is gone once the download has ended.
        assertNull(notifications().getNotification(1000));
    }

    @Test
    public void failedDownloadsAnswerTheirFunctions() throws Exception {
        update.downloadInstall(platform.url() + "/files/app.apk", "noStorage");
        // Storage is not granted in this test, so the download first asks for it; refusing gives a
        // toast and calls the failure function.
        answerPermissions(host, false);
        assertEquals("请开启应用的存储空间读写权限", ShadowToast.getTextOfLatestToast());
        assertEquals("noStorage();", awaitScript("noStorage"));

        grant(STORAGE);
        // an error status is no package: nothing is saved or installed
        update.downloadInstall(platform.url() + "/files/missing.apk", "notFound");
        assertEquals("notFound();", awaitScript("notFound"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), host.getPackageName() + "/Download/apk/missing.apk").exists());
        String dead = deadUrl();
        update.downloadInstall(dead + "/files/app.apk", "failed");
        assertEquals("failed();", awaitScript("failed"));
        // A failed download leaves no progress notification behind.
        assertNull(notifications().getNotification(1000));

        // the update dialog's download answers the success function when it fails
        platform.putFile("dead.json", new JSONObject().put("systemVersion", "2.0").put("appUrl", dead + "/files/app.apk")
                .toString().getBytes("UTF-8"));
        update.customUpdateApp(platform.url() + "/files/dead.json", "start", "afterFailure");
        awaitDialog(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // On failure, the dialog's download calls the function given as the success function, here
        // afterFailure.
        assertEquals("afterFailure();", awaitScript("afterFailure"));
    }

    @Test
    public void compareVersionComparesSegmentsAsNumbers() {
        // Segments compare as integers: 10 > 9 gives 1, although the text "10" sorts before "9".
        assertEquals(1, UpdateUtils.compareVersion("1.2.10", "1.2.9"));
        assertEquals(-1, UpdateUtils.compareVersion("1.9", "2"));
        assertEquals(0, UpdateUtils.compareVersion("1.2.0", "1.2"));
        assertEquals(1, UpdateUtils.compareVersion("1.2.1", "1.2"));
        assertEquals(-1, UpdateUtils.compareVersion("1.2", "1.2.0.1"));
    }

    /** The JSON argument of checkResultFunc('true'|'false','{...}'), as the page would get it. */
    private static JSONObject argument(String script, String start) throws Exception {
        // The failure message of this assertion is the whole script.
        assertTrue(script, script.startsWith(start) && script.endsWith("');"));
        // The script the page gets doubles each backslash of the JSON text, so two backslashes
        // become one before JSONObject parses it; length − 3 drops the closing "');".
        return new JSONObject(script.substring(start.length(), script.length() - 3).replace("\\\\", "\\"));
    }

    private byte[] versionJson(String updateDesc, String isUpdateForce) throws Exception {
        // updateDesc is inserted raw as a JSON array and isUpdateForce as a quoted string,
        // matching what customCheckVersion echoes back.
        return ("{\"systemVersion\":\"2.0\",\"appUrl\":\"" + platform.url() + "/files/app.apk\",\"updateDesc\":"
                + updateDesc + ",\"isUpdateForce\":\"" + isUpdateForce + "\"}").getBytes("UTF-8");
    }

    /** An address where nothing listens any more. */
    private static String deadUrl() throws Exception {
        // Starting and then stopping a server yields an address that was valid but now refuses
        // connections.
        PlatformServer gone = new PlatformServer(0);
        gone.start();
        String url = gone.url();
        gone.stop();
        return url;
    }

    private AlertDialog awaitDialog(final AlertDialog previous) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // isShowing skips dialogs that were already dismissed, and the identity check
                // skips the dialog passed in.
                return dialog != null && dialog != previous && dialog.isShowing();
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for the install intent: the APK through the FileProvider. */
    private Intent awaitInstall() throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent queued, so the get below returns this same intent.
                return shadowOf(host).peekNextStartedActivity() != null;
            }
        });
        Intent install = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_TYPE, install.getType());
        // Any FileProvider content URI passes here;
        // downloadInstallSavesTheApkWithAProgressNotificationAndAsksToInstallIt checks the full
        // path.
        assertTrue(install.getData().toString(), install.getData().toString().startsWith("content://com.ralreno.appdev.fileProvider/"));
        return install;
    }

    private ShadowNotificationManager notifications() {
        // Robolectric's shadow of the notification manager keeps posted notifications by id.
        return shadowOf((NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String text(View view, int id) {
        // The cast is needed because the ids name TextViews in the notification layout.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
