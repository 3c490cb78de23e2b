/*
 * Exposes file operations to JavaScript running in a WebView: saving base64 images, reading,
 * deleting and clearing files, uploading, downloading, and opening files with a matching app.
 * Every exposed method but preview first checks Ralreno.isUnValid, and when it is true shows
 * Ralreno.notice and stops. The work is delegated to FileOperateUtils, FileUploadTask,
 * FileDownloadCallback, FileIntents and the PDF classes. Outcomes return to the page through
 * JsUtils, with the successMsg and failMsg style arguments naming what is called back. savePic,
 * download, showPDFByBase64 and preview first obtain storage permissions, so their results arrive
 * after the method has returned.
 */
package com.ralreno.appdev.fileoperate;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ralreno.appdev.common.Ralreno;
import com.ralreno.appdev.common.annotation.Ignore;
import com.ralreno.appdev.common.callback.CommonDataChangeListener;
import com.ralreno.appdev.common.callback.CommonDoubleDataChangeListener;
import com.ralreno.appdev.common.life.BaseView;
import com.ralreno.appdev.common.life.Controller;
import com.ralreno.appdev.common.utils.JsObject;
import com.ralreno.appdev.common.utils.JsUtils;
import com.ralreno.appdev.common.utils.PermissionUtils;
import com.ralreno.appdev.common.view.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;

/**
 * 文件操作相关api
 */
@Ignore
public class FileOperation extends JsObject {

    /**
     * The webView and context fields used below come from JsObject.
     */
    public FileOperation(WebView webView) {
        super(webView);
    }

    /**
     * 保存图片到指定路径
     *
     * @param base64       图片的base64格式，不要包含头部
     * @param downloadPath 保存路径，如/mnt/sdcard/dir，须在外部存储内
     * @param fileName     保存的文件名，注意没有后缀
     * @param successMsg   保存成功的回调方法
     * @param failMsg      保存失败的回调方法
     */
    @JavascriptInterface
    public void savePic(final String base64, final String downloadPath, final String fileName,
                        final String successMsg, final String failMsg) {
        // When Ralreno.isUnValid is true for the context, Ralreno.notice is shown and nothing else
        // happens, so here the page gets no callback.
        if (Ralreno.isUnValid(context)) {
            Ralreno.notice(context);
            return;
        }
        // Read and write storage are requested together; the save runs inside the listener only
        // when both are granted, and a refusal reaches neither successMsg nor failMsg.
        PermissionUtils.applyPermission(context, new String[]{Manifest.permission
                        .READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, new CommonDataChangeListener() {
            @Override
            public void onChange(Object data) {
                if ((boolean) data) {
                    CommonDataChangeListener resultCallback = new
                            CommonDataChangeListener() {
                                @Override
                                public void onChange(Object data) {
                                    JsUtils.result(webView,
                                            (boolean) data ? successMsg : failMsg);
                                }
                            };
                    try {
                        // A malformed base64 string throws IllegalArgumentException and bytes that
                        // are not an image give a null bitmap; both end in failMsg through the
                        // catch.
                        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        if (bitmap == null) {
                            throw new IllegalArgumentException("not an image");
                        }
                        // The name always gets ".jpg": downloadPath "/mnt/sdcard/dir" and fileName
                        // "a" give "/mnt/sdcard/dir/a.jpg".
                        File file = new File(downloadPath + "/" + fileName + ".jpg");
                        // The location check runs before any directory is created, so a path
                        // outside storage creates nothing.
                        if (!FileOperateUtils.isInStorage(file)) {
                            throw new SecurityException(file + " 不在外部存储内");
                        }
                        if (!new File(downloadPath).exists()) {
                            new File(downloadPath).mkdirs();
                        }
                        FileOutputStream stream = new FileOutputStream(file);
                        // Always JPEG at quality 100 whatever the source format, so transparency
                        // in a PNG source is not kept.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        stream.flush();
                        stream.close();
                        // 通知系统媒体库扫描新文件
                        Uri uri = Uri.fromFile(file);
                        // The media scanner broadcast makes the new file appear in gallery apps;
                        // it comes after close() so the scanner sees the complete file.
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                        Utils.callback(resultCallback, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.callback(resultCallback, false);
                    }
                }
            }
        });
    }

    /**
     * 获取指定路径文件的内容
     *
     * @param filePath   文件路径，须在外部存储内
     * @param successMsg 成功回调
     * @param failMsg    失败回调
     * @return 文件内容
     */
    @JavascriptInterface
    public String getFileStr(String filePath, final String successMsg, final String failMsg) {
        if (Ralreno.isUnValid(context)) {
            Ralreno.notice(context);
            return "";
        }
        // The file content is returned synchronously to the JavaScript caller, while the flag
        // given to the listener separately triggers successMsg or failMsg; the listener's result
        // argument is not used.
        return FileOperateUtils.readFileToString(filePath, new
                CommonDoubleDataChangeListener() {
                    @Override
                    public void onChange(Object flag, Object result) {
                        if ((boolean) flag) {
                            JsUtils.success(webView, successMsg);
                        } else {
                            JsUtils.fail(webView, failMsg);
                        }
                    }
                });
    }

    /**
     * 删除指定文件夹
     *
     * @param folderName 文件夹名，须在外部存储内
     * @param msgType    成功回调
     * @param failMsg    失败回调
     */
    @JavascriptInterface
    public void delFolder(String folderName, final String msgType, final String failMsg) {
        if (Ralreno.isUnValid(context)) {
            Ralreno.notice(context);
            return;
        }
        // The deletion outcome arrives as a boolean and is mapped to msgType or failMsg.
        FileOperateUtils.deleteFile(folderName, new CommonDataChangeListener() {
            @Override
            public void onChange(Object success) {
                JsUtils.result(webView, (boolean) success ? msgType : failMsg);
            }
        });
    }


    /**
     * 清空指定文件夹中的文件
     *
     * @param folderName 文件夹名，须在外部存储内
     * @param msgType    成功回调
     * @param failMsg    失败回调
     */
    @JavascriptInterface
    public void delAllFile(String folderName, final String msgType, final String failMsg) {
        if (Ralreno.isUnValid(context)) {
            Ralreno.notice(context);
            return;
        }
        // Unlike delFolder, this goes through FileOperateUtils.clearDirectoryContents.
        FileOperateUtils.clearDirectoryContents(folderName, new CommonDataChangeListener() {
            @Override
            public void onChange(Object success) {
                JsUtils.result(webView, (boolean) success ? msgType : failMsg);
            }
        });
    }

    /**
     * 上传文件到服务器
     *
     * @param serverUrl  服务器地址
     * @param path       文件路径，须在外部存储内
     * @param successMsg 回调方法名
     * @param failMsg    回调方法名
     */
    @JavascriptInterface
    public void upload(final String serverUrl, String path, final String successMsg, final
    String failMsg) {
        if (Ralreno.isUnValid(context)) {
            Ralreno.notice(context);
            return;
        }
        CommonDataChangeListener resultCallback = new CommonDataChangeListener() {
            @Override
            public void onChange(Object success) {
                JsUtils.result(webView, (boolean) success ? successMsg : failMsg);
            }
        };
        // The upload runs on Ralreno's executor rather than the JavaScript bridge thread; the
        // callback handed to FileUploadTask maps a boolean outcome to successMsg or failMsg.
        Ralreno.getExecutors().execute(new FileUploadTask(path, serverUrl, resultCallback));
    }

    /**
     * 下载文件到外部存储的 sitechdownload 目录
     *
     * @param remoteUrl  远程文件URL
     * @param successMsg 下载成功回调方法
     * @param failMsg    下载失败回调方法
     */
    @JavascriptInterface
    public void download(final String remoteUrl, final String successMsg, final String failMsg) {
        if (Ralreno.isUnValid(context)) {
            Ralreno.notice(context);
            return;
        }
        // Without write permission the method asks for it with request code 200 and returns. Once
        // the user answers, the permission is checked again and download calls itself with the
        // same arguments, so a refusal ends with no callback at all.
        if (!PermissionUtils.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Controller.getInstance().operate((Activity) context, new BaseView() {
                @Override
                public void operate(Activity activity, Fragment fragment) {
                    fragment.requestPermissions(new String[]{Manifest.permission
                            .WRITE_EXTERNAL_STORAGE}, 200);
                }

                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                       int[] grantResults) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    // Reads the actual permission state again instead of inspecting grantResults.
                    if (PermissionUtils.checkPermission(context, Manifest.permission
                            .WRITE_EXTERNAL_STORAGE)) {
                        download(remoteUrl, successMsg, failMsg);
                    }
                }
            });
            return;
        }

        // On success msg is passed to successMsg as a string parameter; on failure failMsg is
        // called with no parameter.
        CommonDoubleDataChangeListener resultCallback = new CommonDoubleDataChangeListener() {
            @Override
            public void onChange(Object flag, Object msg) {
                if ((boolean) flag) {
                    JsUtils.resultWithParams(webView, successMsg, (String) msg);
                } else {
                    JsUtils.result(webView, failMsg);
                }
            }
        };
        // Downloads go to a fixed sitechdownload folder under external storage;
        // FileDownloadCallback receives this folder together with the URL.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/sitechdownload";
        OkHttpClient client;
        // Only URLs starting with lowercase "https" get explicit timeouts of 30 s to connect and
        // 60 s to write and read; all others use a default OkHttpClient.
        if (remoteUrl.startsWith("https")) {
            client = new OkHttpClient.
                    Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
        } else {
            client = new OkHttpClient();
        }

        Request.Builder builder = new Request.Builder();
        Request request = builder.url(remoteUrl).build();//创建request
        Call call = client.newCall(request);
        // enqueue runs the request on OkHttp's own threads, so download returns before any
        // callback fires.
        call.enqueue(new FileDownloadCallback(resultCallback, remoteUrl, path));
    }

    /**
     * 调用本地pdf阅读器
     */
    @JavascriptInterface
    public void reader() {
        if (Ralreno.isUnValid(context)) {
            Ralreno.notice(context);
            return;
        }
        // Opens PDFListActivity from the WebView's context without extras.
        Intent intent = new Intent(context, PDFListActivity.class);
        context.startActivity(intent);
    }

    /**
     * 申请存储读写权限，结果交给 OpenPdfListener 处理
     */
    @JavascriptInterface
    public void showPDFByBase64(File file) {
        if (Ralreno.isUnValid(context)) {
            Ralreno.notice(context);
            return;
        }
        // The file is reduced to its path and handed, with the context, to OpenPdfListener, which
        // receives the permission outcome.
        PermissionUtils.applyPermission(context, new String[]{Manifest.permission
                        .READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, new OpenPdfListener(file.getPath(),
                context));
    }

    /**
     * 打开指定路径文件
     */
    @JavascriptInterface
    public void preview(final String path) {
        // If both storage permissions are held the file opens at once; otherwise opening waits for
        // the user's grant, and a refusal does nothing.
        boolean hasPermission = PermissionUtils.hasPermission(context, new String[]{Manifest
                        .permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE});
        if (hasPermission) {
            openFile(path);
        } else {
            PermissionUtils.applyPermission(context, new String[]{Manifest.permission
                            .READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, new CommonDataChangeListener() {
                @Override
                public void onChange(Object data) {
                    if ((boolean) data) {
                        openFile(path);
                    }
                }
            });
        }
    }

    /*
     * 按扩展名选择打开方式并打开文件
     */
    private void openFile(String path) {
        Intent intent = null;
        final Context context = this.context;
        final File file = new File(path);
        if (!file.exists()) return;
        /* 取得扩展名 */
        String end = file
                .getName()
                .substring(file.getName().lastIndexOf(".") + 1,
                        file.getName().length()).toLowerCase(Locale.getDefault());
        /* 依扩展名的类型决定MimeType */
        if (end.equals("m4a") || end.equals("mp3") || end.equals("mid") ||
                end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
            // Audio and video go through getMediaIntent, and the other known types through
            // getViewIntent with a fixed MIME type.
            intent = FileIntents.getMediaIntent(context, path, "audio/*");
        } else if (end.equals("3gp") || end.equals("mp4")) {
            intent = FileIntents.getMediaIntent(context, path, "video/*");
        } else if (end.equals("jpg") || end.equals("gif") || end.equals("png") ||
                end.equals("jpeg") || end.equals("bmp")) {
            intent = FileIntents.getViewIntent(context, path, "image/*");
        } else if (end.equals("apk")) {
            intent = FileIntents.getApkIntent(context, path);
        } else if (end.equals("html") || end.equals("htm")) {
            Uri uri = Uri.parse(path).buildUpon()
                    .encodedAuthority("com.android.htmlfileprovider")
                    .scheme("content").encodedPath(path).build();
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "text/html");
        } else if (end.equals("ppt")) {
            intent = FileIntents.getViewIntent(context, path, "application/vnd.ms-powerpoint");
        } else if (end.equals("xls") || end.equals("xlsx")) {
            // xlsx and docx share the older Office MIME types with xls and doc.
            intent = FileIntents.getViewIntent(context, path, "application/vnd.ms-excel");
        } else if (end.equals("doc") || end.equals("docx")) {
            intent = FileIntents.getViewIntent(context, path, "application/msword");
        } else if (end.equals("pdf")) {
            intent = FileIntents.getViewIntent(context, path, "application/pdf");
        } else if (end.equals("chm")) {
            intent = FileIntents.getViewIntent(context, path, "application/x-chm");
        } else if (end.equals("txt")) {
            intent = FileIntents.getViewIntent(context, path, "text/plain");
        } else {
            intent = FileIntents.getViewIntent(context, path, "*/*");
        }
        // startActivity throws ActivityNotFoundException when no app handles the type; it is
        // caught and only logged, so the page hears nothing.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存图片到相册
     *
     * @param baseStr        图片的base64字符串
     * @param isShowDialog   是否显示弹框
     * @param path           传给保存方法的名称或路径参数
     * @param callbackResult 保存成功的回调
     * @param failmsg        保存失败的回调，接收一个参数，失败信息
     */
    @JavascriptInterface
    public void savePicToAlbum(String baseStr, int isShowDialog, String path,
                               final String callbackResult, final String failmsg) {
        if (Ralreno.isUnValid(context)) {
            Ralreno.notice(context);
            return;
        }
        // Only isShowDialog == 1 counts as true; path is passed to saveBase64Image unchanged, and
        // its error message is forwarded as failmsg's parameter.
        FileOperateUtils.saveBase64Image(context, baseStr, isShowDialog == 1, path,
                new FileOperateCallback() {
                    @Override
                    public void onSuccess() {
                        JsUtils.result(webView, callbackResult);
                    }

                    @Override
                    public void onError(String msg) {
                        JsUtils.resultWithParams(webView, failmsg, msg);
                    }
                });
    }

    /**
     * 保存一组图片
     *
     * @param baseStrs       图片的base64
     * @param isShowDialog   是否显示弹框
     * @param imgNames       图片名称
     * @param callbackResult 成功回调
     * @param failmsg        失败回调
     */
    @JavascriptInterface
    public void saveMulPicsToAlbum(String baseStrs, int isShowDialog, String imgNames,
                                   final String callbackResult, final String failmsg) {
        if (Ralreno.isUnValid(context)) {
            Ralreno.notice(context);
            // Unlike the other methods, the gate here also calls failmsg with an
            // authorization-failure message.
            JsUtils.resultWithParams(webView, failmsg, "组件鉴权失败");
            return;
        }
        try {
            // baseStrs must be a JSON array of strings; each element is read with getString.
            JSONArray imgarry = new JSONArray(baseStrs);
            List<String> list = new ArrayList<>();
            for (int i = 0; i < imgarry.length(); i++) {
                list.add(imgarry.getString(i));
            }
            // 不显示弹框时才解析图片名称
            List<String> namelist = new ArrayList<>();
            // Names are read only when isShowDialog is not 1; when the dialog is shown, imgNames
            // is ignored and an empty list is passed on.
            if (isShowDialog != 1) {
                JSONArray namearr = new JSONArray(imgNames);
                for (int i = 0; i < namearr.length(); i++) {
                    namelist.add(namearr.getString(i));
                }
            }
            FileOperateUtils.saveBase64Images(context, list, isShowDialog == 1, namelist,
                    new FileOperateCallback() {
                        @Override
                        public void onSuccess() {
                            JsUtils.result(webView, callbackResult);
                        }

                        @Override
                        public void onError(String msg) {
                            JsUtils.resultWithParams(webView, failmsg, msg);
                        }
                    });
        } catch (Exception e) {
            // A JSON parse error in either array lands here and calls failmsg with a
            // parsing-failure message; failures reported by saveBase64Images arrive through
            // onError instead.
            e.printStackTrace();
            JsUtils.resultWithParams(webView, failmsg, "图片or名称参数有问题，解析失败");
        }

    }
}
