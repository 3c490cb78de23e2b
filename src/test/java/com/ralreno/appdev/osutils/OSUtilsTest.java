/*
 * Tests the OSUtils bridge inside the host activity that HostTest sets up. Each test calls a
 * bridge method with the names of page callback functions, then checks the script that reaches the
 * page, such as w('720');. Calls that need a permission are driven by answering the pending
 * request with answerPermissions: a refusal shows the failure callback, and a grant shows the real
 * value. SMS sending depends on the proxied isms service that smsService registers. Call-log reads
 * depend on CallLogProvider, which fillCallLog registers under the CallLog authority and fills
 * with five calls timed from yesterday 00:00.
 */
package com.ralreno.appdev.osutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import com.android.internal.telephony.ISms;
import com.ralreno.appdev.HostTest;
import com.ralreno.appdev.example.ExampleHostActivity;
import com.ralreno.appdev.osutils.sendsms.FController;
import com.ralreno.appdev.osutils.sendsms.ResultCallback;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OSUtilsTest extends HostTest {
    /**
     * The bridge under test, fetched by setUp before each test.
     */
    private OSUtils os;

    @Before
    public void setUp() {
        os = bridge("OSUtils");
    }

    /** The last script, with the page's \\uXXXX escapes read back. */
    private String script() {
        Matcher m = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(lastScript());
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // quoteReplacement is needed because a decoded char may be a backslash or a dollar
            // sign, and appendReplacement would otherwise read that as an escape or a group
            // reference.
            m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        // appendTail adds the text after the last escape, so a script with no escapes comes back
        // unchanged.
        return m.appendTail(out).toString();
    }

    @Test
    public void versionsOfTheAppAndOfAnotherPackage() {
        // A second package with versionName 3.2.1 lets getVersionCode be checked for another
        // package. Its applicationInfo carries the same package name.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.versionName = "3.2.1";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(host.getPackageManager()).installPackage(other);
        // getAppVersion answers the host's own version, 1.0, through the first callback name.
        os.getAppVersion("ok", "no");
        assertEquals("ok('1.0');", lastScript());
        // getVersionCode answers the other package's versionName. A package that is not installed
        // answers -1 through the same success callback.
        os.getVersionCode("com.example.other", "v");
        assertEquals("v('3.2.1');", lastScript());
        os.getVersionCode("com.example.missing", "v");
        assertEquals("v('-1');", lastScript());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void screenMetrics() {
        // The qualifiers give 360x640 dp at xhdpi, density 2.0, so the pixel sizes are 360*2=720
        // and 640*2=1280.
        os.getScreenWidth("w", "f");
        assertEquals("w('720');", lastScript());
        os.getMetricsHeight("h", "f");
        assertEquals("h('1280');", lastScript());
        // getWidHeiScal answers the dp width, the dp height and the density (360, 640 and 2.0),
        // followed by one more comma-separated field.
        os.getWidHeiScal("s", "f");
        assertEquals("s('360,640,2.0,35');", lastScript());
    }

    @Test
    public void systemVersionMakerAndModel() {
        // ShadowBuild changes Build.VERSION.RELEASE, MANUFACTURER and MODEL, and Robolectric
        // resets them after the test.
        ShadowBuild.setVersionRelease("15.1");
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setModel("Model7");
        // getSDKVersion and getOsVersion both answer the release string, not an API level.
        // getOsVersion takes only a success callback.
        os.getSDKVersion("v", "f");
        assertEquals("v('15.1');", lastScript());
        os.getOsVersion("o");
        assertEquals("o('15.1');", lastScript());
        os.getManufacturer("m");
        assertEquals("m('Maker');", lastScript());
        // currentModel joins the manufacturer and the model with one space.
        os.currentModel("c");
        assertEquals("c('Maker Model7');", lastScript());
    }

    @Test
    public void imeiIsAskedForRefusedWithTheNoticeThenGiven() {
        // Sets the device id that the bridge should read once permission is granted.
        shadowOf(host.getSystemService(TelephonyManager.class)).setDeviceId("861234567890123");
        os.getIMEI("ok", "no");
        answerPermissions(host, false);
        assertEquals("no('" + host.getString(R.string.read_imei_noPermission) + "');", script());
        os.getIMEI("ok", "no");
        // The second request is granted, so the success callback gets the device id.
        answerPermissions(host, true);
        assertEquals("ok('861234567890123');", lastScript());
    }

    @Test
    public void uuidIsTheAndroidIdOrAStoredIdNeedingStorageAndStaysTheSame() {
        os.getUUID("ok", "no"); // no android_id here
        // With no android_id the bridge falls back to a stored id that needs a storage permission.
        // Refusing answers a fixed notice rather than a string resource.
        answerPermissions(host, false);
        assertEquals("no('无存储权限');", script());
        os.getUUID("ok", "no");
        answerPermissions(host, true);
        String first = lastScript();
        // The generated id must be exactly 32 lowercase hex digits.
        assertTrue(first, first.matches("ok\\('[0-9a-f]{32}'\\);"));
        // A repeat call must answer the identical id, so the id is kept between calls.
        os.getUUID("ok", "no");
        assertEquals(first, lastScript());
        // The device_info preferences are cleared before android_id is set, and the next call then
        // answers android_id itself.
        host.getSharedPreferences("device_info", Context.MODE_PRIVATE).edit().clear().commit();
        // the helper reads android_id from Settings.System, which on a device forwards it to Secure; Robolectric doesn't
        Settings.System.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        os.getUUID("ok", "no");
        // With android_id present no permission is asked, so the answer is there at once.
        assertEquals("ok('a1b2c3d4');", lastScript());
    }

    @Test
    public void settingsDialSmsComposersAndBrowserStartTheirScreens() {
        // Each of these eight calls starts one activity, in the same order as the rows of expected
        // below.
        os.setting();
        os.appSetting();
        os.networkSetting();
        os.dail("10086");
        os.sendSMS("10086");
        os.sendSMS("10086", "你好");
        os.sendSMS2("10086,10010", "你好");
        os.openBrowser("https://example.com/a");
        String[][] expected = {
                {Settings.ACTION_SETTINGS, null},
                {Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:" + host.getPackageName()},
                {Settings.ACTION_WIRELESS_SETTINGS, null},
                {Intent.ACTION_DIAL, "tel:10086"},
                {Intent.ACTION_VIEW, "sms://10086"},
                {Intent.ACTION_VIEW, "sms:10086"},
                {Intent.ACTION_SENDTO, "smsto:10086;10010"},
                {Intent.ACTION_VIEW, "https://example.com/a"}};
        for (int i = expected.length - 1; i >= 0; i--) { // newest first
            Intent intent = shadowOf(host).getNextStartedActivity();
            Uri data = intent.getData();
            assertArrayEquals(expected[i], new String[]{intent.getAction(), data == null ? null : data.toString()});
            // Rows 5 and 6 are the composers that were given a body, so only they are checked for
            // sms_body.
            if (i == 5 || i == 6) {
                assertEquals("你好", intent.getStringExtra("sms_body"));
            }
        }
    }

    /** Robolectric has no SMS service ("isms"): stand one up whose preferred subscription is 1. */
    private static void smsService() {
        // The proxy answers every ISms method by its return type: 1 for int, false for boolean, a
        // new Binder for IBinder and null otherwise. Any int query, not only the subscription
        // query, therefore gets 1.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[]{ISms.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        Class<?> type = method.getReturnType();
                        return type == int.class ? Integer.valueOf(1) : type == boolean.class ? Boolean.FALSE
                                : type == IBinder.class ? new Binder() : null;
                    }
                }));
    }

    @Test
    public void sendSms3AsksBothPermissionsSendsAndAnswersOneOrZero() throws Exception {
        // Doubling the ten-character text three times gives 80 Chinese characters. That exceeds
        // one SMS part, so the send becomes a multipart message.
        String text = "这是一条很长的短信。";
        for (int i = 0; i < 3; i++) {
            text += text;
        }
        smsService();
        os.sendSMS3("10086", text, "sent");
        // Refusing SEND_SMS shows the toast and answers 0 to the sent callback.
        answerPermissions(host, false);
        assertEquals("请开启发送短信权限", ShadowToast.getTextOfLatestToast());
        assertEquals("sent('0');", lastScript());
        os.sendSMS3("10086", text, "sent");
        answerPermissions(host, true);
        assertEquals(PackageManager.PERMISSION_GRANTED, host.checkSelfPermission(Manifest.permission.SEND_SMS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the phone permission is asked 100 ms later
        answerPermissions(host, true);
        assertEquals(PackageManager.PERMISSION_GRANTED, host.checkSelfPermission(Manifest.permission.READ_PHONE_STATE));
        // ShadowSmsManager keeps the last multipart send. The parts joined back must equal the
        // text, which shows the text was split and not cut.
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextMultipartParams params = sms.getLastSentMultipartTextMessageParams();
        assertEquals("10086", params.getDestinationAddress());
        assertEquals(text, String.join("", params.getParts()));
        assertTrue(params.getParts().size() > 1);
        // With every part's sent intent reporting RESULT_OK, the callback gets 1.
        for (PendingIntent sent : params.getSentIntents()) {
            sent.send(host, Activity.RESULT_OK, null);
        }
        assertEquals("sent('1');", lastScript());

        // each later send answers its own caller
        webView.loadUrl("about:blank");
        // Both permissions are already granted, so only the 100 ms wait is needed before the send
        // appears.
        os.sendSMS3("10086", text, "failed");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        params = sms.getLastSentMultipartTextMessageParams();
        for (int i = 0; i < params.getSentIntents().size(); i++) {
            // One failed part among successful ones is enough to answer 0.
            params.getSentIntents().get(i).send(host, i == 0 ? SmsManager.RESULT_ERROR_GENERIC_FAILURE : Activity.RESULT_OK, null);
        }
        assertEquals("failed('0');", lastScript());
        final List<Integer> results = new ArrayList<>();
        // The ResultCallback overload receives the same 1 or 0 as an Integer instead of a page
        // script.
        os.sendSMS3("10086", text, new ResultCallback<Integer>() {
            @Override
            public void onResult(Integer result) {
                results.add(result);
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (PendingIntent sent : sms.getLastSentMultipartTextMessageParams().getSentIntents()) {
            sent.send(host, Activity.RESULT_OK, null);
        }
        // idle() lets queued main-looper work run before the list is read.
        idle();
        // Exactly one entry shows that the callback fired once for the whole multipart send, not
        // once per part.
        assertEquals("[1]", results.toString());

        // a part refused with the radio off fails the send
        os.sendSMS3("10086", text, "off");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        params = sms.getLastSentMultipartTextMessageParams();
        for (int i = 0; i < params.getSentIntents().size(); i++) {
            params.getSentIntents().get(i).send(host, i == 0 ? SmsManager.RESULT_ERROR_RADIO_OFF : Activity.RESULT_OK, null);
        }
        assertEquals("off('0');", lastScript());
    }

    @Test
    public void smsSendingAsksToSendAnswersARefusalAndListensOnce() {
        smsService();
        final List<Integer> results = new ArrayList<>();
        ResultCallback<Integer> callback = new ResultCallback<Integer>() {
            @Override
            public void onResult(Integer result) {
                results.add(result);
            }
        };
        // The 100 ms idle lets the delayed permission request appear before it is answered. A
        // refusal hands 0 to the callback.
        FController.send(host, "10086", "你好", callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        answerPermissions(host, false);
        assertEquals("[0]", results.toString());
        FController.send(host, "10086", "你好", callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        answerPermissions(host, true);
        assertEquals(PackageManager.PERMISSION_GRANTED, host.checkSelfPermission(Manifest.permission.SEND_SMS));

        // a screen that stops and starts again keeps one receiver for the results
        ActivityController<ExampleHostActivity> controller = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        // An intent with SEND_ACTION is used only to count the receivers registered for that
        // action on the application.
        Intent sent = new Intent(FController.SEND_ACTION);
        // A null callback is passed because only the receiver registration is checked here.
        FController.send(controller.get(), "10086", "你好", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int receivers = shadowOf(host.getApplication()).getReceiversForIntent(sent).size();
        // The receiver count after a full pause, stop, restart, start and resume cycle is compared
        // with the count taken before it.
        controller.pause().stop().restart().start().resume();
        assertEquals(receivers, shadowOf(host.getApplication()).getReceiversForIntent(sent).size());
    }

    @Test
    public void clearCacheClearsTheWebViewAndCookiesThenAnswers() {
        // getCookie returns null once no cookie is left for the URL, which shows that clearCache
        // removed it.
        CookieManager.getInstance().setCookie("https://example.com", "a=b");
        os.clearCache("done");
        // done(); has empty parentheses because clearCache answers with no value.
        assertEquals("done();", lastScript());
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertTrue(shadowOf(webView).wasClearFormDataCalled());
        assertEquals(null, CookieManager.getInstance().getCookie("https://example.com"));
    }

    @Test
    public void orientationSwitchesKeepThePage() {
        os.toLandscape("index");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.getRequestedOrientation());
        assertEquals("file:///android_asset/html/index.html", host.getIntent().getStringExtra("url"));
        os.toProtrait("list");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.getRequestedOrientation());
        assertEquals("file:///android_asset/html/list.html", host.getIntent().getStringExtra("url"));
    }

    @Test
    public void pinYinOfAMixedName() {
        // Chinese characters become uppercase pinyin separated by spaces, while the Latin a is
        // kept as it is.
        os.getPinYin("张三a", "py");
        assertEquals("py('ZHANG SAN a');", lastScript());
    }

    @Test
    public void idCardAndPhoneNumbers() {
        // Lowercase x is accepted like X. The 15-digit forms carry no check character, so
        // 110105490230002 is refused on its 49-02-30 date. The 16-digit number and
        // 01010519491231002X are refused.
        String[][] cases = {
                {"11010519491231002X", "ok();"}, {"11010519491231002x", "ok();"},
                {"110105194912310021", "bad();"}, // 校验码不对
                {"110105194902300020", "bad();"}, // 2月30日
                {"110105491231002", "ok();"}, {"110105490230002", "bad();"},
                {"1101051949123100", "bad();"}, {"01010519491231002X", "bad();"}};
        for (String[] c : cases) {
            os.isValidatedAllIdcard(c[0], "ok", "bad");
            // c[0] is the assertion message, so a failure names the number that broke.
            assertEquals(c[0], c[1], lastScript());
        }
        // 11-digit numbers starting 138 and 170 pass, those starting 154 and 128 fail, and so do
        // numbers one digit short or one digit long.
        String[][] phones = {{"13812345678", "ok();"}, {"17012345678", "ok();"}, {"15412345678", "bad();"},
                {"12812345678", "bad();"}, {"1381234567", "bad();"}, {"138123456789", "bad();"}};
        for (String[] p : phones) {
            os.isPhone(p[0], "ok", "bad");
            assertEquals(p[0], p[1], lastScript());
        }
    }

    @Test
    public void screenshotIsAPngInBase64() throws Exception {
        // Records the thread of every onDraw, so the test can show that the capture draws on the
        // main thread even when another thread asks for it.
        final List<Thread> drawn = new ArrayList<>();
        ((ViewGroup) host.getWindow().getDecorView()).addView(new View(host) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawn.add(Thread.currentThread());
            }
        });
        // idle() runs pending main-looper work so the added view is attached before the capture.
        idle();
        // the page calls on the bridge's thread; the capture is drawn on the UI thread
        Thread bridge = new Thread(new Runnable() {
            @Override
            public void run() {
                os.screenshot("shot");
            }
        });
        // join waits until screenshot has returned, and only then is the answer read.
        bridge.start();
        bridge.join();
        Matcher m = Pattern.compile("shot\\('(.*)'\\);").matcher(lastScript());
        assertTrue(m.matches());
        byte[] png = Base64.decode(m.group(1), Base64.DEFAULT);
        // The decoded bytes must begin with the eight-byte PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, java.util.Arrays.copyOf(png, 8));
        // At least one draw happened, and every draw ran on the main looper's thread.
        assertTrue(drawn.size() > 0);
        for (Thread thread : drawn) {
            assertEquals(Looper.getMainLooper().getThread(), thread);
        }
    }

    // ---- call log ----

    /** The call log, served from a SQLite table that the test fills. */
    public static class CallLogProvider extends ContentProvider {
        /**
         * The helper is given a null name, so the database lives only in memory and each provider
         * instance starts with an empty calls table.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = new SQLiteOpenHelper(getContext(), null, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // The columns carry the CallLog.Calls column names name, number, date,
                    // duration and type, so the bridge's queries find them.
                    db.execSQL("create table calls (_id integer primary key, name text, number text,"
                            + " date integer, duration integer, type integer)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The uri is ignored. Every query reads the one table and passes the projection,
            // selection and sort order straight through.
            return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the uri. db.insert gives -1 when the insert fails.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("calls", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Deletes and updates change nothing and report 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Milliseconds of yesterday 00:00 in the default time zone, set by fillCallLog. at and time
     * are only meaningful after fillCallLog has run.
     */
    private long yesterday;

    /** yesterday 00:00 plus some hours */
    private long at(double hours) {
        // For example, at(2.5) is yesterday plus 9,000,000 ms, which is 02:30, and at(-1.0) is
        // 23:00 on the day before yesterday.
        return yesterday + (long) (hours * 3600000);
    }

    private String time(double hours) {
        // Gives the date string expected in the bridge's JSON for a call placed by at(hours), so
        // no fixed dates appear in the tests.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(at(hours)));
    }

    private void fillCallLog() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Stepping back one day after zeroing the clock fields gives yesterday 00:00. Every call
        // except the first then falls on yesterday.
        midnight.add(Calendar.DAY_OF_MONTH, -1);
        yesterday = midnight.getTimeInMillis();
        // Registers CallLogProvider under the CallLog authority, so inserts to
        // CallLog.Calls.CONTENT_URI and the bridge's queries both reach it.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        // Each row is name, number, hours after yesterday 00:00, duration and type. Types 1, 2 and
        // 3 are the CallLog.Calls incoming, outgoing and missed types.
        Object[][] calls = {
                {"张三", "13800000001", -1.0, 10, 1}, // 前天
                {"张三", "13800000001", 1.0, 11, 1},
                {"张三", "13800000001", 2.0, 12, 2},
                {"张三", "13800000001", 3.0, 13, 3}, // 未接
                {"李四", "13900000002", 4.0, 14, 1}};
        for (Object[] c : calls) {
            ContentValues values = new ContentValues();
            values.put("name", (String) c[0]);
            values.put("number", (String) c[1]);
            values.put("date", at((Double) c[2]));
            values.put("duration", (Integer) c[3]);
            values.put("type", (Integer) c[4]);
            host.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        }
        // READ_CALL_LOG is granted up front, so the reading tests get an answer without a
        // permission request.
        grant(Manifest.permission.READ_CALL_LOG);
    }

    @Test
    public void latestIncomingCallOfANumber() {
        fillCallLog();
        // Of the number's incoming calls, at -1 h and at 1 h, the later one (duration 11) is
        // answered. In this answer every value is a quoted string.
        os.readIncomingCallingRecordByNo("13800000001", "ok", "no");
        assertEquals("ok('{\"name\":\"张三\",\"date\":\"" + time(1) + "\",\"duration\":\"11\"}');", script());
    }

    @Test
    public void lastCallsOfANumber() {
        fillCallLog();
        // With a limit of 2, the newest two calls of any type come back newest first: the 2 h
        // outgoing call, then the 1 h incoming call. Duration and callType are numbers here.
        os.readLimitedCallRecordByNo("13800000001", 2, "ok", "no");
        assertEquals("ok('[{\"name\":\"张三\",\"date\":\"" + time(2) + "\",\"duration\":12,\"callType\":2},"
                + "{\"name\":\"张三\",\"date\":\"" + time(1) + "\",\"duration\":11,\"callType\":1}]');", script());
    }

    @Test
    public void callsOfTheLastDays() {
        fillCallLog();
        // With 1 day, the call from the day before yesterday is dropped. That leaves four calls
        // across both numbers, newest first, from the 4 h call of 13900000002 down to the 1 h
        // call.
        os.readFewDaysCallRecord(1, "ok", "no");
        String json = script();
        assertTrue(json, json.startsWith("ok('[{\"number\":\"13900000002\",\"name\":\"李四\",\"date\":\""
                + time(4) + "\",\"duration\":14,\"callType\":1},{"));
        // Splitting on "number" gives one more piece than there are matches, hence the -1.
        assertEquals(4, json.split("\"number\"").length - 1);
        assertTrue(json, json.contains("\"duration\":13,\"callType\":3},{") && json.endsWith("\"duration\":11,\"callType\":1}]');"));
    }

    @Test
    public void callLogIsRefusedWithTheNoticeWithoutPermission() {
        // No fillCallLog runs here, so nothing is granted and each reader asks for READ_CALL_LOG.
        // Every refusal answers the read_calllog_noPermission string.
        String refused = "no('" + host.getString(R.string.read_calllog_noPermission) + "');";
        os.readIncomingCallingRecordByNo("13800000001", "ok", "no");
        answerPermissions(host, false);
        assertEquals(refused, script());
        os.readLimitedCallRecordByNo("13800000001", 2, "ok", "no");
        answerPermissions(host, false);
        assertEquals(refused, script());
        os.readFewDaysCallRecord(1, "ok", "no");
        answerPermissions(host, false);
        assertEquals(refused, script());
    }
}
