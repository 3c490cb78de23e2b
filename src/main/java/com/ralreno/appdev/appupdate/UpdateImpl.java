/*
 * Checks a server for a newer app version, asks the user to upgrade, then downloads the APK and
 * launches the installer. customCheckVersion GETs a plain JSON description from any URL;
 * platCheckVersion POSTs an encrypted appID to a platform address and decrypts the reply. Both
 * check methods parse the reply on the Handler's thread and report through a ResultCallback.
 * customUpdateApp and platUpdateApp wrap these checks, show the upgrade dialog and, on
 * confirmation, call downloadInstall, which gets storage permission before downloadApk streams the
 * file with notification progress. The last ResultCallback and UpdateCallback passed in are kept
 * in fields that the asynchronous callbacks read.
 */
package com.ralreno.appdev.appupdate;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ralreno.appdev.appupdate.callback.ProgressCallback;
import com.ralreno.appdev.appupdate.callback.ResultCallback;
import com.ralreno.appdev.appupdate.callback.StatusCallback;
import com.ralreno.appdev.appupdate.callback.UpdateCallback;
import com.ralreno.appdev.common.callback.CommonDataChangeListener;
import com.ralreno.appdev.common.utils.PermissionUtils;
import com.ralreno.appdev.threedes.ThreeDesSecretLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级实现类
 */
public class UpdateImpl {
    /**
     * context is used for dialogs, version lookup, notifications and the installer intent;
     * callback and listener below are overwritten by every check or update call, so overlapping
     * calls on one instance share them.
     */
    Context context;
    //版本校验回调
    private ResultCallback callback;
    //升级界面回调
    UpdateCallback listener;

    public UpdateImpl(Context context) {
        this.context = context;
    }

    /**
     * 自定义地址版本校验
     *
     * @param url      地址
     * @param callback 校验回调 true-有更新 false-无更新
     */
    public void customCheckVersion(final String url, final ResultCallback callback) {
        // The handler's success branch reports through this field, while its error branches use
        // the parameter; the two are the same object unless another check on this instance
        // replaces the field first.
        this.callback = callback;

        final SslHelper sslHelper = new SslHelper(context);

        // Handler() binds to the Looper of the calling thread, so OkHttp's background callbacks
        // are moved onto that thread; the caller must therefore run on a Looper thread such as the
        // main thread, which the dialogs in customUpdateApp also need.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // what 100 carries the body of an HTTP 200 reply in obj; what 200 means a network
                // failure or any other status code.
                switch (msg.what) {
                    case 100:
                        try {
                            // Each field below falls back to an empty value when absent, so even a
                            // reply of {} reaches the callback, with an empty systemVersion.
                            JSONObject infoObj = new JSONObject((String) msg.obj);
                            String systemVersion = "";
                            if (infoObj.has("systemVersion"))
                                systemVersion = infoObj.getString("systemVersion");

                            //比较两个版本大小
                            int result = UpdateUtils.compareVersion(systemVersion, UpdateUtils.getVersionName(context));

                            // Only a positive compareVersion result, comparing the server's
                            // systemVersion with the installed version name, is reported as an
                            // update.
                            String appUrl = "";
                            if (infoObj.has("appUrl"))
                                appUrl = infoObj.getString("appUrl");

                            JSONArray updateDesc = new JSONArray();
                            if (infoObj.has("updateDesc"))
                                updateDesc = infoObj.getJSONArray("updateDesc");

                            String isUpdateForce = "";
                            if (infoObj.has("isUpdateForce"))
                                isUpdateForce = infoObj.getString("isUpdateForce");

                            // The callback receives a new JSON string that always holds these four
                            // keys, each filled with a default when the reply lacked it.
                            JSONObject updateInfo = new JSONObject();
                            updateInfo.put("systemVersion", systemVersion);
                            updateInfo.put("appUrl", appUrl);
                            updateInfo.putOpt("updateDesc", updateDesc);
                            updateInfo.put("isUpdateForce", isUpdateForce);
                            if (result > 0) {
                                UpdateImpl.this.callback.onResult(true, updateInfo.toString());
                            } else {
                                UpdateImpl.this.callback.onResult(false, updateInfo.toString());
                            }

                        } catch (Exception e) {
                            // Malformed JSON or a field of the wrong type ends here and is
                            // reported the same way as a network failure, through onComplete.
                            e.printStackTrace();
                            callback.onComplete();
                        }
                        break;
                    case 200:
                        callback.onComplete();
                        break;
                }
            }
        };

        // Both branches use the same timeouts (connect 60 s, write 60 s, read 100 s); the https
        // branch also wires the system-trust socket factory and the platform's default hostname
        // verifier. The scheme test is a case-sensitive prefix match on the raw URL.
        OkHttpClient client;
        if (url.startsWith("https")) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(100, TimeUnit.SECONDS)
                    .sslSocketFactory(sslHelper.createSslSocketFactory(), sslHelper.new DefaultTrustManager())
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String s, SSLSession sslSession) {
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                        }
                    })
                    .build();
        } else {
            client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(100, TimeUnit.SECONDS)
                    .build();
        }

        // A plain GET; the reply is parsed as unencrypted JSON in the handler above.
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        // One Message is obtained here and filled by whichever OkHttp callback runs for this call.
        final Message message = Message.obtain();
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                message.what = 200;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read for every status; for non-200 codes it still goes into obj, but
                // the what 200 branch never reads it.
                String body = response.body().string();
                if (response.code() == 200) {
                    message.what = 100;
                } else {
                    message.what = 200;
                }
                message.obj = body;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * 自定义地址版本更新
     *
     * @param url      地址
     * @param listener 升级界面回调
     */
    public void customUpdateApp(final String url, final UpdateCallback listener) {
        // Kept in the field because the download callbacks below report through
        // UpdateImpl.this.listener, which a later update call on this instance would replace.
        this.listener = listener;

        this.customCheckVersion(url, new ResultCallback() {
            @Override
            public void onResult(boolean isUpdate, final String data) {
                // When there is no update, listener.onStart() is called and no dialog appears.
                if (isUpdate) {
                    try {
                        JSONObject dataObject = new JSONObject(data);
                        final String appUrl = dataObject.has("appUrl") ? dataObject.getString("appUrl") : "";
                        String systemVersion = "";
                        if (dataObject.has("systemVersion")) {
                            systemVersion = dataObject.getString("systemVersion");
                        }
                        JSONArray updateDescArray = new JSONArray();

                        if (dataObject.has("updateDesc")) {
                            updateDescArray = dataObject.getJSONArray("updateDesc");
                        }
                        String updateDesc = "";
                        // The description lines become the dialog message. No lines give an empty
                        // message, and a single line is used as is. Several lines are numbered and
                        // joined by line breaks, e.g. ["Fix login","Faster sync"] becomes "1. Fix
                        // login" and "2. Faster sync" on two lines.
                        if (updateDescArray.length() > 0) {
                            if (updateDescArray.length() == 1) {
                                updateDesc = updateDescArray.getString(0);
                            } else {
                                List<String> cacheList = new ArrayList<>();
                                for (int i = 0; i < updateDescArray.length(); i++) {
                                    cacheList.add((i + 1) + ". " + updateDescArray.getString(i));
                                }
                                StringBuffer buffer = new StringBuffer();
                                for (int i = 0; i < cacheList.size(); i++) {
                                    buffer.append(cacheList.get(i));
                                    buffer.append("\n");
                                }
                                // Cutting at the last newline drops the separator added after the
                                // final entry; this branch has at least two entries, so a newline
                                // is always there.
                                updateDesc = buffer.substring(0, buffer.lastIndexOf("\n"));
                            }
                        }
                        String isUpdateForce = "";
                        if (dataObject.has("isUpdateForce"))
                            isUpdateForce = dataObject.getString("isUpdateForce");
                        //2.显示选择升级的对话框
                        AlertDialog.Builder upgradeDialog = new AlertDialog.Builder(context);
                        upgradeDialog.setTitle("发现新版本V" + systemVersion);
                        upgradeDialog.setMessage(updateDesc);
                        // A non-cancelable dialog ignores back presses and outside taps, so only
                        // its buttons close it.
                        upgradeDialog.setCancelable(false);
                        // Confirming opens a second, non-cancelable "downloading" dialog and
                        // starts downloadInstall. In the code shown, that dialog is dismissed only
                        // in onCancel, which also sends listener.onError.
                        upgradeDialog.setPositiveButton("确定更新", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //弹出下载对话框
                                AlertDialog.Builder downloadDialog = new AlertDialog.Builder(context);
                                downloadDialog.setTitle("更新提示");
                                downloadDialog.setMessage("下载中，请等待安装最新版本。");
                                downloadDialog.setCancelable(false);
                                final AlertDialog alertDialog = downloadDialog.create();
                                alertDialog.show();

                                //开线程下载文件
                                downloadInstall(appUrl, new StatusCallback() {
                                    @Override
                                    public void onCancel() {
                                        UpdateImpl.this.listener.onError();
                                        alertDialog.dismiss();
                                    }
                                });

                            }
                        });
                        // Only the exact string "true" leaves out the "not now" button, forcing
                        // the update. Any other value, including empty, adds the button; its empty
                        // handler just lets the dialog close.
                        if (!isUpdateForce.equals("true")) {
                            upgradeDialog.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                        }
                        final AlertDialog dialog = upgradeDialog.create();
                        dialog.show();
                    } catch (Exception e) {
                        // A parse error here is only printed; the listener is not told.
                        e.printStackTrace();
                    }

                } else {
                    listener.onStart();
                }
            }

            // Reached on a network failure, a non-200 status or an unparsable reply; the UI side
            // sees all three as onError.
            @Override
            public void onComplete() {
                listener.onError();
            }
        });
    }

    /**
     * 平台地址版本校验
     *
     * @param platAddr 平台地址
     * @param appId    应用ID
     * @param callback 校验回调 true-有更新 false-无更新
     */
    public void platCheckVersion(final String platAddr, final String appId, final ResultCallback callback) {
        this.callback = callback;

        // The suffix is appended as is, so platAddr must include a scheme for OkHttp to accept the
        // URL; that scheme also picks the TLS branch below.
        final String url = platAddr + Update.VERSION_URL_SUFFIX;

        JSONObject requestObj = new JSONObject();
        try {
            requestObj.put("appID", appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON text holding appID is passed through ThreeDesSecretLib.encrypt and becomes the
        // whole request body.
        String requestParam = ThreeDesSecretLib.encrypt(requestObj.toString());

        final SslHelper sslHelper = new SslHelper(context);

        // Uses the same message protocol as customCheckVersion, except that obj holds the
        // decrypted body.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100:
                        try {
                            JSONObject infoObj = new JSONObject((String) msg.obj);
                            String successFlag = "";
                            if (infoObj.has("successFlag")) {
                                successFlag = infoObj.getString("successFlag");
                            }
                            // Only the string "true" counts. A missing or different successFlag
                            // reports no update with empty data, which platUpdateApp handles by
                            // calling onStart.
                            if (successFlag.equals("true")) {
                                String systemVersion = "";
                                if (infoObj.has("systemVersion"))
                                    systemVersion = infoObj.getString("systemVersion");

                                String appUrl = "";
                                if (infoObj.has("appUrl")) {
                                    appUrl = infoObj.getString("appUrl");
                                }
                                //比较两个版本大小
                                int result = UpdateUtils.compareVersion(systemVersion, UpdateUtils.getVersionName(context));

                                // Unlike the custom flow, only systemVersion and appUrl are
                                // forwarded, so platUpdateApp has no description or force flag to
                                // show.
                                JSONObject updateInfo = new JSONObject();
                                updateInfo.put("systemVersion", systemVersion);
                                updateInfo.put("appUrl", appUrl);

                                if (result > 0) {
                                    UpdateImpl.this.callback.onResult(true, updateInfo.toString());
                                } else {
                                    UpdateImpl.this.callback.onResult(false, updateInfo.toString());
                                }
                            } else {
                                UpdateImpl.this.callback.onResult(false, "");
                            }

                        } catch (Exception e) {
                            // A decrypted body that is not valid JSON ends here and is reported
                            // through onComplete.
                            e.printStackTrace();
                            callback.onComplete();
                        }
                        break;
                    case 200:
                        callback.onComplete();
                        break;
                }
            }
        };

        OkHttpClient client;
        if (url.startsWith("https")) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(100, TimeUnit.SECONDS)
                    .sslSocketFactory(sslHelper.createSslSocketFactory(), sslHelper.new DefaultTrustManager())
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String s, SSLSession sslSession) {
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                        }
                    })
                    .build();
        } else {
            client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(100, TimeUnit.SECONDS)
                    .build();
        }

        // The encrypted string is posted as UTF-8 text/plain.
        RequestBody body = RequestBody.create(MediaType.parse("text/plain;charset=utf-8"), requestParam);
        Request request = new Request.Builder().url(url).post(body).build();
        Call call = client.newCall(request);
        final Message message = Message.obtain();
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                message.what = 200;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (response.code() == 200) {
                    message.what = 100;
                } else {
                    message.what = 200;
                }
                // The body is decrypted for every status code, but only the what 100 branch parses
                // it.
                message.obj = ThreeDesSecretLib.decypt(body);
                handler.sendMessage(message);
            }
        });
    }

    /**
     * 平台地址版本更新
     *
     * @param url      地址
     * @param listener 升级界面回调
     */
    public void platUpdateApp(final String url, final String appId, final UpdateCallback listener) {
        // Stored for the same reason as in customUpdateApp: the download callbacks read the field.
        this.listener = listener;

        this.platCheckVersion(url, appId, new ResultCallback() {
            @Override
            public void onResult(boolean isUpdate, final String data) {
                if (isUpdate) {
                    try {
                        JSONObject dataObject = new JSONObject(data);
                        final String appUrl = dataObject.has("appUrl") ? dataObject.getString("appUrl") : "";
                        String systemVersion = "";
                        if (dataObject.has("systemVersion")) {
                            systemVersion = dataObject.getString("systemVersion");
                        }

                        //2.显示选择升级的对话框
                        AlertDialog.Builder upgradeDialog = new AlertDialog.Builder(context);
                        upgradeDialog.setTitle("更新提示");
                        // Only the version number is shown, because platCheckVersion forwards no
                        // description.
                        upgradeDialog.setMessage("发现新版本V" + systemVersion);
                        upgradeDialog.setCancelable(false);
                        upgradeDialog.setPositiveButton("确定更新", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //弹出下载对话框
                                AlertDialog.Builder downloadDialog = new AlertDialog.Builder(context);
                                downloadDialog.setTitle("更新提示");
                                downloadDialog.setMessage("下载中，请等待安装最新版本。");
                                downloadDialog.setCancelable(false);
                                final AlertDialog alertDialog = downloadDialog.create();
                                alertDialog.show();

                                //开线程下载文件
                                downloadInstall(appUrl, new StatusCallback() {
                                    @Override
                                    public void onCancel() {
                                        UpdateImpl.this.listener.onError();
                                        alertDialog.dismiss();
                                    }
                                });

                            }
                        });
                        if (!"true".equals("true")) {
                            upgradeDialog.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                        }
                        final AlertDialog dialog = upgradeDialog.create();
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    listener.onStart();
                }
            }

            @Override
            public void onComplete() {
                // A network failure, a non-200 status or an unparsable decrypted reply all end
                // here as onError.
                listener.onError();
            }
        });
    }

    /**
     * 文件下载-- 安装
     *
     * @param url 文件地址
     */
    public void downloadInstall(final String url, final StatusCallback statusCallback) {
        // The download starts at once only if both read and write storage permissions are already
        // granted; otherwise both are requested together and the download waits for the result.
        if (PermissionUtils.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && PermissionUtils.checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            downloadApk(url, statusCallback);
        } else {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            PermissionUtils.applyPermission(context, permissions, new CommonDataChangeListener() {
                @Override
                public void onChange(Object o) {
                    // The listener's value is unboxed as the grant result. On denial, a toast is
                    // shown and onCancel is reported; in the update flows, that dismisses the
                    // download dialog and calls listener.onError.
                    boolean hasPermission = (boolean) o;
                    if (hasPermission) {
                        downloadApk(url, statusCallback);
                    } else {
                        Toast.makeText(context, "请开启应用的存储空间读写权限", Toast.LENGTH_SHORT).show();
                        statusCallback.onCancel();
                    }
                }
            });
        }
    }

    /**
     * app更新
     *
     * @param url            地址
     * @param statusCallback 回调
     */
    private void downloadApk(final String url, final StatusCallback statusCallback) {
        // Shows a progress notification under id 1000 and streams the APK on OkHttp's thread into
        // the app's Download/apk folder. Completion is handed back through the handler, which
        // cancels the notification and then either starts the installer or calls
        // statusCallback.onCancel.
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The custom layout starts at 0% of a 100-step bar. onProgress later edits these same
        // RemoteViews, which were passed to buildNotification, and re-posts id 1000 to show the
        // changes.
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.update);
        remoteViews.setTextViewText(R.id.download_states, "正在下载");
        remoteViews.setTextViewText(R.id.percent, "0.0%");
        remoteViews.setProgressBar(R.id.progress_num, 100, 0, false);
        final Notification notification = UpdateUtils.buildNotification(context, "", "", remoteViews);
        notificationManager.notify(1000, notification);


        //解决okhttp访问https
        SslHelper sslHelper = new SslHelper(context);

        //handler处理消息队列
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // what 100 follows a finished download; what 200 follows a network error, a
                // non-success status or a file error.
                switch (msg.what) {
                    case 100:
                        notificationManager.cancel(1000);
                        String packageName = context.getPackageName();
                        String fileSavePath;
                        // This path must match fileRootPath + fileName built in onResponse below.
                        // Both use external storage when mounted, else the data directory, then
                        // package/Download/apk plus the URL's last segment with its leading slash,
                        // e.g. .../app-2.1.apk gives .../Download/apk/app-2.1.apk.
                        if (Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED)) {
                            fileSavePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + packageName + File.separator + "Download" + File.separator + "apk" + url.substring(url.lastIndexOf("/"));
                        } else {
                            fileSavePath = Environment.getDataDirectory().getAbsolutePath() + File.separator + packageName + File.separator + "Download" + File.separator + "apk" + url.substring(url.lastIndexOf("/"));
                        }
                        //修改目录和文件权限
                        String[] dirCommand = {"chmod", "755", new File(fileSavePath).getParentFile().getAbsolutePath()};
                        // chmod 755 is applied to the folder and then the file as separate
                        // processes; exec only starts them, and nothing waits for them before the
                        // installer is launched.
                        String[] fileCommand = {"chmod", "755", fileSavePath};
                        Runtime runtime = Runtime.getRuntime();
                        try {
                            runtime.exec(dirCommand);
                            runtime.exec(fileCommand);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        //安装
                        File file = new File(fileSavePath);
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // From Android N on, a file Uri can't be handed to another app, so the
                            // APK is shared through FileProvider under the authority package name
                            // + ".fileProvider", which must match the provider declared for the
                            // app. setFlags comes before addFlags because setFlags replaces every
                            // flag.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
                                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                            } else {
                                // Older versions accept a plain file Uri. FLAG_ACTIVITY_NEW_TASK
                                // is set in both branches because starting an activity from a
                                // non-Activity context requires it.
                                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            PackageManager packageManager = context.getPackageManager();
                            // startActivity runs only if some activity can handle the install
                            // intent, which avoids ActivityNotFoundException; otherwise nothing is
                            // launched and no callback fires.
                            List<ResolveInfo> infoList = packageManager.queryIntentActivities(intent, 0);
                            if (infoList.size() > 0) {
                                context.startActivity(intent);
                            }
                        } catch (Throwable e) {
                            // Any failure here, such as a file path outside the FileProvider's
                            // configured paths, is only printed.
                            e.printStackTrace();
                        }
                        break;
                    case 200:
                        notificationManager.cancel(1000);
                        statusCallback.onCancel();
                        break;
                }
            }
        };

        // Called from the download thread whenever the whole-number percentage changes; total and
        // sofar are byte counts, narrowed to int for the progress bar.
        ProgressCallback progressCallback = new ProgressCallback() {
            @Override
            public void onProgress(int progress, long total, long sofar) {
                remoteViews.setTextViewText(R.id.percent, progress + "%");
                remoteViews.setTextViewText(R.id.download_states, context.getResources().getString(R.string.app_name));
                remoteViews.setProgressBar(R.id.progress_num, (int) total, (int) sofar, false);
                // Bytes are shown as megabytes, e.g. 5242880 bytes divide to 5.0 before formatSize
                // formats them.
                remoteViews.setTextViewText(R.id.download, UpdateUtils.formatSize(sofar / 1024.0 / 1024.0) + "M");
                remoteViews.setTextViewText(R.id.total, "/" + UpdateUtils.formatSize(total / 1024.0 / 1024.0) + "M");
                notificationManager.notify(1000, notification);
            }
        };

        // Same client settings as the version checks; the https branch again uses system trust and
        // the default hostname verifier.
        OkHttpClient client;
        if (url.startsWith("https")) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(100, TimeUnit.SECONDS)
                    .sslSocketFactory(sslHelper.createSslSocketFactory(), sslHelper.new DefaultTrustManager())
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String s, SSLSession sslSession) {
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                        }
                    })
                    .build();
        } else {
            client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(100, TimeUnit.SECONDS)
                    .build();
        }
        Request request = new Request.Builder().url(url).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Each path here obtains its own Message, since onFailure and onResponse send
                // separately.
                Message message = Message.obtain();
                message.what = 200;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // fileName is everything from the last '/' on, slash included, so it is appended
                // to the folder without a separator; a query string after the name would become
                // part of it.
                String fileName = url.substring(url.lastIndexOf("/"));
                // sslHelper.context is the same Context this object holds.
                String packageName = sslHelper.context.getPackageName();

                String fileRootPath;
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    fileRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + packageName + File.separator + "Download" + File.separator + "apk";
                } else {
                    fileRootPath = Environment.getDataDirectory().getAbsolutePath() + File.separator + packageName + File.separator + "Download" + File.separator + "apk";
                }
                File fileDir = new File(fileRootPath);
                // The result of mkdirs is not checked; if the folder can't be made, opening the
                // file throws and takes the failure path.
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }

                // The stream and length are taken before the status check. contentLength is -1
                // when the server sends no length, and the total > 0 test below then skips
                // progress updates.
                InputStream is = response.body().byteStream();
                long total = response.body().contentLength();

                FileOutputStream fos = null;
                try {
                    // A non-2xx status becomes an IOException so it follows the same failure path:
                    // what 200, then the notification is cancelled and onCancel is called.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    File file = new File(fileRootPath + fileName);
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    // Reads in 2048-byte chunks until read returns -1 at the end of the stream.
                    byte[] buf = new byte[2048];
                    int len;
                    int progress = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Percentage of bytes so far, e.g. 512000 of 1024000 gives 50. Callbacks
                        // fire only when the value changes, so there are at most about a hundred
                        // notification updates.
                        int newProgress = (int) (sum * 1.0f / total * 100);
                        //下载中更新进度条（长度未知时不更新）
                        if (total > 0 && progress != newProgress) {
                            progress = newProgress;
                            if (progressCallback != null) {
                                progressCallback.onProgress(progress, total, sum);
                            }
                        }
                    }
                    fos.flush();

                    Message message = Message.obtain();
                    message.what = 100;
                    handler.sendMessage(message);
                } catch (IOException e) {
                    // Covers the status error above, failure to create the file and read or write
                    // errors mid-stream; a partly written file is left where it is.
                    Message message = Message.obtain();
                    message.what = 200;
                    handler.sendMessage(message);
                    e.printStackTrace();
                } finally {
                    // The response and the file stream are closed on both paths; the stream's
                    // close has its own catch, so a close error stays inside this callback.
                    response.close();
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }


}
