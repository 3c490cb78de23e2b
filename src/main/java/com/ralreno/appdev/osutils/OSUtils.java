package com.ralreno.appdev.osutils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralreno.appdev.common.AppManager;
import com.ralreno.appdev.common.callback.RalrenoDataChangeListener;
import com.ralreno.appdev.common.utils.JsBridgeUtils;
import com.ralreno.appdev.osutils.sendsms.FController;
import com.ralreno.appdev.osutils.sendsms.ResultCallback;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class OSUtils {

    private WebView webView;
    private Context context;
    private Activity activity;

    public OSUtils(Context context){
        this.context = context;

        if(context instanceof Activity){
            this.activity = (Activity) context;
        }
    }

    public OSUtils(Context context, WebView webView){
        this.context = context;

        if(context instanceof Activity){
            this.activity = (Activity) context;
        }

        this.webView = webView;
    }

    /**
     * 获取软件版本名称
     * @return
     */
    public String getAppVersion(){

        /**
         * 获取软件版本名称，对应AndroidManifest.xml下android:versionName
         */
        String versionName = null;
        PackageManager manager = this.activity.getPackageManager();
        try {
            try {
                PackageInfo info = manager.getPackageInfo(this.activity.getPackageName(), 0);
                versionName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } catch (Throwable e){

        }

        return versionName;
    }

    @JavascriptInterface
    public void getAppVersion(String success, String fail){
        String js = null;

        if(this.getAppVersion() != null){
            js = success + "(" + jsString(this.getAppVersion()) + ");";
        }else{
            js = fail + "();";
        }

        JsBridgeUtils.send(this.webView, js);
    }

    /**
     * 获取指定包名的软件版本名称
     * @return versionName
     * 如果包名未安装, 返回-1
     */
    public String getVersionCode(String packageName){
        PackageInfo packageInfo = this.findInstalledPackage(packageName);
        if (packageInfo == null) {
            return "-1";
        } else {
            return packageInfo.versionName;
        }
    }

    @JavascriptInterface
    public void getVersionCode(String packageName, String resultFunction){
        PackageInfo packageInfo = this.findInstalledPackage(packageName);

        String js = null;
        if (packageInfo == null) {
            js = resultFunction + "('-1');";
        } else {
            js = resultFunction + "(" + jsString(packageInfo.versionName) + ");";
        }

        JsBridgeUtils.send(this.webView, js);
    }

    /**
     * 将文本写成 JavaScript 单引号字符串字面量
     * @param value
     * @return
     */
    private static String jsString(Object value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length() + 2);
        out.append('\'');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x80 && (Character.isLetterOrDigit(c) || " ,.-_:/+=@".indexOf(c) >= 0)) {
                out.append(c);
            } else {
                out.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        out.append('\'');
        return out.toString();
    }

    /**
     * 查看对应包名的是否安装
     * @param packageName
     * @return
     */
    private PackageInfo findInstalledPackage(String packageName){
        PackageManager packageManager = this.context.getPackageManager();
        List<PackageInfo> packages = new ArrayList<PackageInfo>();
        packages = packageManager.getInstalledPackages(0);
        for (int i=0; i<packages.size(); i++){
            PackageInfo packageInfo = packages.get(i);
            if(!TextUtils.isEmpty(packageName) && packageName.equals(packageInfo.packageName)){
                return packageInfo;
            }
        }
        return null;
    }

    /// 获取当前程序的分辨率(像素)
    public String getMetricsWidth(){
        return String.valueOf(this.getScreenWidth());
    }

    @JavascriptInterface
    public void getMetricsWidth(String success, String fail){
        this.getScreenWidth(success, fail);
    }

    /// 获取屏幕宽度
    public int getScreenWidth(){
        DisplayMetrics dm = new DisplayMetrics();
        //取得窗口属性
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        //窗口的宽度
        int screenWidth = dm.widthPixels;
        return  screenWidth;
    }

    @JavascriptInterface
    public void getScreenWidth(String success, String fail){
        String js = success + "('" + String.valueOf(this.getScreenWidth()) + "');";
        JsBridgeUtils.send(this.webView, js);
    }

    /// 获取当前程序的分辨率(像素)
    public int getMetricsHeight(){
        return this.getScreenHeight();
    }

    @JavascriptInterface
    public void getMetricsHeight(String success, String fail){
        String js = success + "('" + String.valueOf(this.getScreenHeight()) + "');";
        JsBridgeUtils.send(this.webView, js);
    }

    ///得到屏幕宽、高（dp）、密度和系统SDK版本
    public String getWidHeiScal(){
        final float scale = this.activity.getResources().getDisplayMetrics ().density;
        DisplayMetrics dm = new DisplayMetrics(); //得到当前屏幕的像素
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width=dm.widthPixels;
        int height=dm.heightPixels;
        //得到系统SDK版本
        String version=Build.VERSION.SDK;

        return (int) (width/ scale + 0.5f) + "," +  (int) (height/ scale + 0.5f) + "," + scale + "," + version;
    }

    ///得到屏幕宽、高（dp）、密度和系统SDK版本
    @JavascriptInterface
    public void getWidHeiScal(String success, String fail){
        final float scale = this.activity.getResources().getDisplayMetrics ().density;
        DisplayMetrics dm = new DisplayMetrics(); //得到当前屏幕的像素
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width=dm.widthPixels;
        int height=dm.heightPixels;
        //得到系统SDK版本
        String version=Build.VERSION.SDK;

        String res = (int) (width/ scale + 0.5f) + "," +  (int) (height/ scale + 0.5f) + "," + scale + "," + version;
        String js = success + "('" + res + "');";
        JsBridgeUtils.send(this.webView, js);
    }

    /// 获取有效屏幕高度
    public int getScreenHeight(){
        DisplayMetrics dm = new DisplayMetrics();
        //取得窗口属性
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        //窗口的高度
        int screenHeight = dm.heightPixels;

        //判断是否全屏，非全屏时减去状态栏高度
        int result = this.activity.getWindow().getAttributes().flags;
        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if((result & flag) == flag){
            flag = 0;
        }else{
            flag = 1;
        }

        Rect Rectangle = new Rect();
        this.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(Rectangle);
        int statusBarHeight = Rectangle.top;

        if (flag != 0)
        {
            screenHeight = screenHeight - statusBarHeight;
        }
        return screenHeight;
    }

    @JavascriptInterface
    public void getScreenHeight(String success, String fail){
        String js = success + "('" + String.valueOf(this.getScreenHeight()) + "');";
        JsBridgeUtils.send(this.webView, js);
    }

    private String readDeviceId(){
        TelephonyManager tm = (TelephonyManager) this.context.getSystemService(this.context.TELEPHONY_SERVICE);
        String imeiStr = "";
        if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return imeiStr;
        }
        imeiStr = tm.getDeviceId();
        if(TextUtils.isEmpty(imeiStr)){
            imeiStr = "";
        }
        return imeiStr;
    }

    /// 获取设备IMEI（获取设备标识号）
    public String getIMEI(){
        return readDeviceId();
    }

    public void getIMEI(final RalrenoDataChangeListener listener){
        if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            RxPermissions rxPermissions = new RxPermissions((FragmentActivity) this.activity);
            rxPermissions
                    .request(Manifest.permission.READ_PHONE_STATE)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean granted) {
                            if (granted) {
                                String  imeiStr = getIMEI();
                                listener.onHandleFinished(-1, imeiStr, "");
                            } else {
                                listener.onHandleFinished(0, "", activity.getResources().getString(R.string.read_imei_noPermission));
                            }
                        }
                    });
        }else{
            listener.onHandleFinished(-1, getIMEI(), "");
        }
    }

    @JavascriptInterface
    public void getIMEI(final String success, final String fail){
        this.activity.runOnUiThread(new Runnable(){
            public void run(){
                getIMEI(new RalrenoDataChangeListener() {
                    @Override
                    public void onHandleFinished(int resultCode, String data, String message) {
                        String js = null;
                        if (resultCode == -1) {
                            js = success + "(" + jsString(data) + ");";
                        }else{
                            js = fail + "(" + jsString(message) + ");";
                        }
                        JsBridgeUtils.send(webView, js);
                    }
                });
            }
        });
    }

    /**
     * 获取系统版本号
     * 当前平台返回值为Android Build.VERSION.RELEASE
     */
    public String getSDKVersion(){
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取系统版本号
     * 当前平台返回值为Android Build.VERSION.RELEASE
     * @param success 回调函数名，参数为系统版本号 string
     */
    @JavascriptInterface
    public void getSDKVersion(String success, String fail){
        String js = success + "('" + this.getSDKVersion() + "');";
        JsBridgeUtils.send(this.webView, js);
    }

    /// 打开系统设置
    @JavascriptInterface
    public void setting(){

        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        this.context.startActivity(intent);
    }

    /// 打开系统设置中本应用的详情页
    @JavascriptInterface
    public void appSetting(){
        Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.context.getPackageName(), null);
        localIntent.setData(uri);
        this.context.startActivity(localIntent);
    }

    /// 打开系统的无线网络设置
    @JavascriptInterface
    public void networkSetting(){
        Intent wifiintent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        this.activity.startActivity(wifiintent);
    }

    /// 用手机拨打电话，并直接跳出拨打界面
    ///
    /// - parameter phoneNumber: 电话号码
    @JavascriptInterface
    public void dail(String phoneNumber){
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        this.context.startActivity(intent);
    }

    /// 发送短信
    ///
    /// - parameter phoneNumber: 电话号码
    @JavascriptInterface
    public void sendSMS(String phoneNumber){
        Uri uri = Uri.parse("sms://" + phoneNumber);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        this.context.startActivity(it);
    }

    /// 发送短信（包含内容）
    ///
    /// - parameter phoneNumber: 电话号码
    /// - parameter msg: 发送内容
    @JavascriptInterface
    public void sendSMS(String phoneNumber, String msg){
        Uri uri = Uri.parse("sms:" + phoneNumber);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        it.putExtra("sms_body", msg);
        this.context.startActivity(it);
    }

    @JavascriptInterface
    public void sendSMS2(String phoneNumber,String msg) {

        Uri smsToUri = Uri.parse("smsto:" + phoneNumber.replaceAll(",", Build.MANUFACTURER.equalsIgnoreCase("Samsung") ? "," : ";"));
        Intent intent = new Intent();
        intent.setData(smsToUri);
        intent.putExtra("sms_body", msg);
        intent.setAction(Intent.ACTION_SENDTO);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String packageName = Telephony.Sms.getDefaultSmsPackage(this.context);
            if (packageName != null) {
                intent.setPackage(packageName);
            }
        }
        if (!(this.context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            this.context.startActivity(intent);
        } catch (Exception e) {
            // 没有可处理的短信应用时忽略
        }
    }

    /**
     * 发送短信
     *
     */
    public void sendSMS3(final String phoneNumber, final String msg, final ResultCallback callback){
        this.activity.runOnUiThread(new Runnable(){
            public void run(){
                if(ActivityCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED){
                    RxPermissions rxPermissions = new RxPermissions((FragmentActivity) activity);
                    rxPermissions
                            .request(Manifest.permission.SEND_SMS)
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean granted) {
                                    if (granted) {
                                        FController.send(activity, phoneNumber, msg, callback);
                                    } else {
                                        Toast.makeText(context, "请开启发送短信权限", Toast.LENGTH_LONG).show();
                                        if (callback != null) {
                                            callback.onResult(0);
                                        }
                                    }
                                }
                            });
                }else{
                    FController.send(activity, phoneNumber, msg, callback);
                }
            }
        });
    }

    @JavascriptInterface
    public void sendSMS3(final String phoneNumber, final String msg, final  String callback){
        this.activity.runOnUiThread(new Runnable(){
            public void run(){
                if(ActivityCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED){
                    RxPermissions rxPermissions = new RxPermissions((FragmentActivity) activity);
                    rxPermissions
                            .request(Manifest.permission.SEND_SMS)
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean granted) {
                                    if (granted) {
                                        FController.send(activity, phoneNumber, msg, new ResultCallback<Integer>(){

                                            @Override
                                            public void onResult(Integer result) {
                                                String js = callback + "('" + result + "');";
                                                JsBridgeUtils.send(webView, js);
                                            }
                                        });
                                    } else {
                                        Toast.makeText(context, "请开启发送短信权限", Toast.LENGTH_LONG).show();
                                        JsBridgeUtils.send(webView, callback + "('0');");
                                    }
                                }
                            });
                }else{
                    FController.send(activity, phoneNumber, msg, new ResultCallback<Integer>(){

                        @Override
                        public void onResult(Integer result) {
                            String js = callback + "('" + result + "');";
                            JsBridgeUtils.send(webView, js);
                        }
                    });
                }
            }
        });
    }

    /// 清楚缓存文件
    public void clearCache() {
        // Clear webvire data.
        this.webView.clearCache(true);
        this.webView.clearHistory();
        this.webView.clearFormData();
        WebStorage.getInstance().deleteAllData();
        CookieSyncManager.createInstance(context.getApplicationContext());
        CookieManager.getInstance().removeAllCookie();

        // Clear cache.
        try {
            context.deleteDatabase("WebView.db");
            context.deleteDatabase("WebViewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /// 清楚缓存文件
    @JavascriptInterface
    public void clearCache(final String success){
        this.activity.runOnUiThread(new Runnable(){
            public void run(){
                clearCache();
                String js = success + "();";
                JsBridgeUtils.send(webView, js);
            }
        });
    }

    public String currentModel(){
        String deviceModel = this.getManufacturer() + " " + this.getModel();

        return deviceModel;
    }

    @JavascriptInterface
    public void currentModel(String success){
        String deviceModel = this.getManufacturer() + " " + this.getModel();
        String js = success + "('" + deviceModel + "');";

        JsBridgeUtils.send(this.webView, js);
    }

    /// 获取设备厂商
    public String getManufacturer(){
        return Build.MANUFACTURER;
    }

    /// 获取设备厂商
    @JavascriptInterface
    public void getManufacturer(String success){
        String js = success + "('" + this.getManufacturer() + "');";
        JsBridgeUtils.send(this.webView, js);
    }

    /// 获取设备型号
    public String getModel(){
        return Build.MODEL;
    }

    /// 获取设备操作系统版本
    public String getOsVersion(){
        return Build.VERSION.RELEASE;
    }

    /// 获取设备操作系统版本
    @JavascriptInterface
    public void getOsVersion(String success){
        String js = success + "('" + this.getOsVersion() + "');";
        JsBridgeUtils.send(this.webView, js);
    }

    /**
     * 退出APP
     */
    @JavascriptInterface
    public void quit() {
        AppManager.getAppManager().AppExit(this.activity);
    }

    @JavascriptInterface
    public void toLandscape(String pageName){
        Intent myintent = new Intent();
        myintent.putExtra("url", "file:///android_asset/html/" + pageName +".html");
        this.activity.setIntent(myintent);
        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @JavascriptInterface
    public void toProtrait(String pageName){
        Intent myintent = new Intent();
        myintent.putExtra("url", "file:///android_asset/html/" + pageName +".html");
        this.activity.setIntent(myintent);
        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public String getPinYin(String name){
        return com.github.promeg.pinyinhelper.Pinyin.toPinyin(name, " ");
    }

    @JavascriptInterface
    public void getPinYin(String name, String success){
        String js = success + "(" + jsString(com.github.promeg.pinyinhelper.Pinyin.toPinyin(name, " ")) + ");";
        JsBridgeUtils.send(this.webView, js);
    }

    public boolean isValidatedAllIdcard(String val) {
        if (IdCardValidator.isValid (val)) {
            return true;
        } else {
            return false;
        }
    }

    @JavascriptInterface
    public void isValidatedAllIdcard(String val, String success, String fail){
        String js = null;
        if (this.isValidatedAllIdcard(val) == true){
            js = success + "();";
        }else{
            js = fail + "();";
        }
        JsBridgeUtils.send(this.webView, js);
    }

    public boolean isPhone(String val){
        Pattern patternPhone = Pattern
                .compile ("^((13[0-9])|(14[57])|(15([0-3]|[5-9]))|(17[013])|(17[5-8])|(18[0-9]))\\d{8}$");

        java.util.regex.Matcher matcherPhone = patternPhone.matcher (val);
        if (matcherPhone.matches ()){
            return true;
        } else{
            return false;
        }
    }

    @JavascriptInterface
    public void isPhone(String val, String success, String fail){
        String js = null;
        if (this.isPhone(val) == true){
            js = success + "();";
        }else{
            js = fail + "();";
        }
        JsBridgeUtils.send(this.webView, js);
    }

    public String screenshot() {
        View view = this.activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Rect rectangle = new Rect();
        this.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;

        // 是否有导航栏
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        int resourceId = this.activity.getResources().getIdentifier(
                "navigation_bar_height", "dimen", "android");
        if (resourceId > 0 && manufacturer.equals("Meizu") && (model.startsWith("M3") || model.startsWith("M040")) ) {
            statusBarHeight += this.activity.getResources().getDimensionPixelSize(resourceId);
        }

        int width = 0;
        int height = 0;

        DisplayMetrics dm = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;

        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache(), 0,
                statusBarHeight, width, height - statusBarHeight);
        view.destroyDrawingCache();
        view.setDrawingCacheEnabled(false);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String result = Base64.encodeToString(byteArray, Base64.NO_WRAP);

        return result;
    }

    @JavascriptInterface
    public void screenshot(final String success){
        this.activity.runOnUiThread(new Runnable(){
            public void run(){
                String js = success + "('" + screenshot() + "');";
                JsBridgeUtils.send(webView, js);
            }
        });
    }

    /// 该号码最近一次来电记录
    ///
    /// - parameter number: 来电号码
    /// - listener: 返回来电信息的JSON字符串
    public void p_readIncomingCallingRecordByNo(String number, final RalrenoDataChangeListener listener){

        ContentResolver resolver = this.context.getContentResolver();
        Cursor cursor = null;
        StringBuilder builder = new StringBuilder();
        try {
            String name;// 名字
            Long date;// 拨打时间
            Long duration;// 拨打时长

            JsonArray infos = new JsonArray();
            String result = infos.toString();

            int hasPermission = ActivityCompat.checkSelfPermission(this.context, Manifest.permission.READ_CALL_LOG);
            if(hasPermission != PackageManager.PERMISSION_GRANTED){
                listener.onHandleFinished(0, "", this.activity.getResources().getString(R.string.read_calllog_noPermission));
                return;
            }

            cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{"name", "date", "duration"}, CallLog.Calls.TYPE + " =  1 and " + CallLog.Calls.NUMBER+" = ?", new String[]{String.valueOf(number)}, "date desc limit 1");

            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    listener.onHandleFinished(-1, result, "");
                }else{
                    cursor.moveToNext();
                    name = cursor.getString(cursor.getColumnIndex("name"));
                    date = cursor.getLong(cursor.getColumnIndex("date"));
                    duration = cursor.getLong(cursor.getColumnIndex("duration"));

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    Date now = new Date(date);
                    JsonObject info = new JsonObject();
                    info.addProperty("name", String.valueOf(name));
                    info.addProperty("date", simpleDateFormat.format(now));
                    info.addProperty("duration", String.valueOf(duration));
                    listener.onHandleFinished(-1, info.toString(), "");
                }
            }else{
                listener.onHandleFinished(0, "", this.activity.getResources().getString(R.string.read_calllog_noPermission));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** 获取通话记录权限后查询该号码最近一次来电
     * @param number
     * @param listener
     */
    private void readIncomingCallingRecordsWithPermission(final String number, final RalrenoDataChangeListener listener){
        int hasPermission = ActivityCompat.checkSelfPermission(this.context, Manifest.permission.READ_CALL_LOG);
        if(hasPermission != PackageManager.PERMISSION_GRANTED){
            RxPermissions rxPermissions = new RxPermissions((FragmentActivity) this.activity);
            rxPermissions
                    .request(Manifest.permission.READ_CALL_LOG)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean granted) {
                            if (granted) {
                                p_readIncomingCallingRecordByNo(number, listener);
                            } else {
                                listener.onHandleFinished(0, "", activity.getResources().getString(R.string.read_calllog_noPermission));
                            }
                        }
                    });
        }else{
            p_readIncomingCallingRecordByNo(number, listener);
        }
    }

    /// 该号码最近一次来电记录
    ///
    /// - parameter number: 来电号码
    /// - returns: 来电信息，JSON字符串
    @JavascriptInterface
    public void readIncomingCallingRecordByNo(final String number, final String success, final String fail){
        this.activity.runOnUiThread(new Runnable() {
            public void run(){
                readIncomingCallingRecordsWithPermission(number, new RalrenoDataChangeListener() {
                    @Override
                    public void onHandleFinished(int resultCode, String data, String message) {
                        String js = null;
                        if(resultCode == -1){
                            js = success + "(" + jsString(data) + ");";
                        }else{
                            js = fail + "(" + jsString(message) + ");";
                        }
                        JsBridgeUtils.send(webView, js);
                    }
                });
            }
        });
    }

    /// 读取该号码最近的来电和去电记录
    /// - parameter number: 电话号码
    /// - parameter limited: 最多返回的条数
    /// - returns: 通话记录，JSON字符串
    public void readLimitedCallRecordByNo(final String number, final int limited, final RalrenoDataChangeListener listener){
        int hasPermission = ActivityCompat.checkSelfPermission(this.context, Manifest.permission.READ_CALL_LOG);
        if(hasPermission != PackageManager.PERMISSION_GRANTED){
            RxPermissions rxPermissions = new RxPermissions((FragmentActivity) this.activity);
            rxPermissions
                    .request(Manifest.permission.READ_CALL_LOG)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean granted) {
                            if (granted) {
                                queryCallRecordsByNo(number, limited, listener);
                            } else {
                                listener.onHandleFinished(0, "", activity.getResources().getString(R.string.read_calllog_noPermission));
                            }
                        }
                    });
        }else{
            queryCallRecordsByNo(number, limited, listener);
        }
    }

    /** 查询通话记录
     * @param number
     * @param limited
     * @param listener
     */
    private void queryCallRecordsByNo(String number, int limited, final RalrenoDataChangeListener listener) {
        ContentResolver resolver = this.context.getContentResolver();
        Cursor cursor = null;


        try{
            String name; // 名字
            Long date; // 拨打时间
            Long duration; // 拨打时长

            int callType;

            JsonArray infos = new JsonArray();

            int hasPermission = ActivityCompat.checkSelfPermission(this.activity, Manifest.permission.READ_CALL_LOG);
            if(hasPermission != PackageManager.PERMISSION_GRANTED){
                listener.onHandleFinished(0, "", this.activity.getResources().getString(R.string.read_calllog_noPermission));
                return;
            }

            cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{"name", "date", "duration", "type"}, "("+ CallLog.Calls.TYPE + " =  1 or " + CallLog.Calls.TYPE+" =  " + "2" + ") and " + CallLog.Calls.NUMBER+" = ?", new String[]{String.valueOf(number)}, "date desc limit " + limited);
            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    listener.onHandleFinished(-1, infos.toString(), "");
                }else{
                    while (cursor.moveToNext())// 逐个访问
                    {
                        name = cursor.getString(cursor.getColumnIndex("name"));
                        date = cursor.getLong(cursor.getColumnIndex("date"));
                        duration = cursor.getLong(cursor.getColumnIndex("duration"));
                        callType = cursor.getInt(cursor.getColumnIndex("type"));

                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        Date now = new Date(date);
                        JsonObject info = new JsonObject();
                        info.addProperty("name", name);
                        info.addProperty("date", simpleDateFormat.format(now));
                        info.addProperty("duration", duration);
                        info.addProperty("callType", callType);
                        infos.add(info);
                    }
                    listener.onHandleFinished(-1, infos.toString(), "");
                }
            }else{
                listener.onHandleFinished(0, "", this.activity.getResources().getString(R.string.read_calllog_noPermission));
            }
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /// - returns: 通话记录，JSON字符串
    @JavascriptInterface
    public void readLimitedCallRecordByNo(final String number, final int limited, final String success, final String fail){
        this.activity.runOnUiThread(new Runnable() {
            public void run(){
                readLimitedCallRecordByNo(number, limited, new RalrenoDataChangeListener() {
                    @Override
                    public void onHandleFinished(int resultCode, String data, String message) {
                        String js = null;
                        if(resultCode == -1){
                            js = success + "(" + jsString(data) + ");";
                        }else{
                            js = fail + "(" + jsString(message) + ");";
                        }
                        JsBridgeUtils.send(webView, js);
                    }
                });
            }
        });
    }

    /// 通话交互记录
    ///
    /// - parameter days: 最近多少天
    /// - returns: 通话记录，JSON字符串
    @JavascriptInterface
    public void readFewDaysCallRecord(final int days, final String success, final String fail){
        this.activity.runOnUiThread(new Runnable() {
            public void run(){
                readLimitedCallRecordByNo(days, new RalrenoDataChangeListener() {
                    @Override
                    public void onHandleFinished(int resultCode, String data, String message) {
                        String js = null;
                        if(resultCode == -1){
                            js = success + "(" + jsString(data) + ");";
                        }else{
                            js = fail + "(" + jsString(message) + ");";
                        }
                        JsBridgeUtils.send(webView, js);
                    }
                });
            }
        });
    }

    public void readLimitedCallRecordByNo(final int days, final RalrenoDataChangeListener listener){
        int hasPermission = ActivityCompat.checkSelfPermission(this.context, Manifest.permission.READ_CALL_LOG);
        if(hasPermission != PackageManager.PERMISSION_GRANTED){
            RxPermissions rxPermissions = new RxPermissions((FragmentActivity) this.activity);
            rxPermissions
                    .request(Manifest.permission.READ_CALL_LOG)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean granted) {
                            if (granted) {
                                queryCallRecordsByDays(days, listener);
                            } else {
                                listener.onHandleFinished(0, "", activity.getResources().getString(R.string.read_calllog_noPermission));
                            }
                        }
                    });
        }else{
            queryCallRecordsByDays(days, listener);
        }
    }

    /// 读取多少天前到现在的通话记录
    ///
    /// - parameter days: 多少天前的通话记录
    /// - returns: 通话记录，JSON字符串
    private void queryCallRecordsByDays(int days, final RalrenoDataChangeListener listener) {

        ContentResolver resolver = this.context.getContentResolver();
        Cursor cursor = null;
        try{
            String number; // 电话号
            String name; // 名字
            Long date; // 拨打时间
            Long duration; // 拨打时长

            int callType;

            JsonArray infos = new JsonArray();

            int hasPermission = ActivityCompat.checkSelfPermission(this.activity, Manifest.permission.READ_CALL_LOG);
            if(hasPermission != PackageManager.PERMISSION_GRANTED){
                listener.onHandleFinished(0, "", this.activity.getResources().getString(R.string.read_calllog_noPermission));
                return;
            }

            Date today = new Date();
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String ymdStr = dayFormat.format(today);
            Date startOfToday = null;
            try {
                startOfToday = dayFormat.parse(ymdStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            long startOfTodayMillis = startOfToday.getTime();
            long dif = System.currentTimeMillis() - startOfTodayMillis;
            cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{"name", "number", "date", "duration", "type"}, CallLog.Calls.DATE + "> (" + System.currentTimeMillis() + "-" + days*24L*60*60*1000 + "-" + dif +")", null, "date desc");
            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    listener.onHandleFinished(-1, infos.toString(), "");
                }else{
                    while (cursor.moveToNext())// 逐个访问
                    {
                        name = cursor.getString(cursor.getColumnIndex("name"));
                        number = cursor.getString(cursor.getColumnIndex("number"));
                        date = cursor.getLong(cursor.getColumnIndex("date"));
                        duration = cursor.getLong(cursor.getColumnIndex("duration"));
                        callType = cursor.getInt(cursor.getColumnIndex("type"));

                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        Date now = new Date(date);
                        JsonObject info = new JsonObject();
                        info.addProperty("number", number);
                        info.addProperty("name", name);
                        info.addProperty("date", simpleDateFormat.format(now));
                        info.addProperty("duration", duration);
                        info.addProperty("callType", callType);
                        infos.add(info);
                    }
                    listener.onHandleFinished(-1, infos.toString(), "");
                }
            }else{
                listener.onHandleFinished(0, "", this.activity.getResources().getString(R.string.read_calllog_noPermission));
            }
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /// 打开浏览器
    /// @param url 跳转的地址串
    @JavascriptInterface
    public void openBrowser(String url) {
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        this.activity.startActivity(it);
    }

    /// 获取设备的唯一标识
    /// @return string deviceIDString
    @JavascriptInterface
    public void getUUID(final String success, final String fail){
        DeviceIdHelper.requestDeviceId(this.context, new RalrenoDataChangeListener() {
            @Override
            public void onHandleFinished(int resultCode, String data, String message) {
                if(resultCode == -1){
                    String js = success + "(" + jsString(data) + ");";
                    JsBridgeUtils.send(webView, js);
                }else{
                    String js = fail + "(" + jsString(message) + ");";
                    JsBridgeUtils.send(webView, js);
                }
            }
        });
    }
}
