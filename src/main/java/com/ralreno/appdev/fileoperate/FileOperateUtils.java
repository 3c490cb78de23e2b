/*
 * Static helpers that write, read and delete files on external storage, plus a TLS socket factory.
 * Saving Base64 images goes through a permission gate that either runs the save at once or asks
 * for WRITE_EXTERNAL_STORAGE and runs it from the permission result. The batch save calls the
 * single save once per image and folds the per-image callbacks into one outcome. Reading, deleting
 * and clearing first check the path with isInStorage, which keeps them inside the external storage
 * tree. Caught failures are reported through the passed callback or listener.
 */
package com.ralreno.appdev.fileoperate;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.ralreno.appdev.common.annotation.Ignore;
import com.ralreno.appdev.common.callback.CommonDataChangeListener;
import com.ralreno.appdev.common.callback.CommonDoubleDataChangeListener;
import com.ralreno.appdev.common.life.BaseView;
import com.ralreno.appdev.common.life.Controller;
import com.ralreno.appdev.common.utils.PermissionUtils;
import com.ralreno.appdev.common.view.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.util.EncodingUtils;

@Ignore
public final class FileOperateUtils {

    /**
     * When the permission is missing, context must be an Activity, since it is cast for
     * Controller. The BaseView asks its Fragment for the permission with request code 51. Its
     * result handler saves only on a grant carrying that code; a denial, an empty result or any
     * other code reports "无存储权限".
     */
    protected static void saveBase64Image(Context context, String base64, boolean isPhoto, String name, FileOperateCallback callback) {
        if (!PermissionUtils.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Controller.getInstance().operate((Activity) context, new BaseView() {
                @Override
                public void operate(Activity activity, Fragment fragment) {
                    fragment.requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 51);
                }

                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    if (requestCode == 51 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        saveBase64ImageToFile(context,base64,isPhoto,name,callback);
                    }else{
                        if (null!=callback) {
                            callback.onError("无存储权限");
                        }
                    }
                }
            });
        } else {
            saveBase64ImageToFile(context,base64,isPhoto,name,callback);
        }
    }


    /**
     * Writes one image as a JPEG under <external storage>/<package name>/DOWNLOAD, creating the
     * folder first. Success is reported only from the media scanner's completion callback, so it
     * can arrive after this method returns. Decode and file failures are reported before it
     * returns.
     */
    protected static void saveBase64ImageToFile(Context context, String base64, boolean isPhoto, String name, FileOperateCallback callback) {
        String packageName=context.getPackageName();
        String ES_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+packageName+File.separator+"DOWNLOAD";
        if (!(new File(ES_FILE_PATH)).exists()) {
            (new File(ES_FILE_PATH)).mkdirs();
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String time = format.format(new Date(System.currentTimeMillis()));
        String fileName = null;
        if (isPhoto) {
            Random random = new Random();
            // The name is "photo_", then the 17-digit time, then a number from 100 to 999
            // (nextInt(900) gives 0–899, plus 100), so the suffix always has three digits.
            fileName = "photo_" + time + (random.nextInt(900) + 100) + ".jpg";
        } else {
            // For the name "dir/pic.png", the file becomes "pic.png_<time>.jpg"; the original
            // extension stays inside the name.
            fileName = new File(name).getName() + "_" + time + ".jpg"; // 只取名称部分，图片留在 DOWNLOAD 目录内
        }
        File file = new File(new File(ES_FILE_PATH), fileName);
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, and a null bitmap
            // (bytes that are not an image) is turned into the same exception. Both therefore end
            // in the "图片解码失败" branch.
            byte[] decodedString = Base64.decode(base64, Base64.NO_WRAP);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            if (decodedByte == null) {
                throw new IllegalArgumentException("not an image");
            }
            FileOutputStream out = new FileOutputStream(file);
            // Always re-encodes as JPEG at quality 100, whatever format the decoded bytes had.
            decodedByte.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            Uri localUri = Uri.fromFile(file);
            // The file is announced twice: by this scan broadcast and by the
            // MediaScannerConnection scan below. The second scan's MIME type is looked up from the
            // ".jpg" name, and its completion fires onSuccess.
            Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
            context.sendBroadcast(localIntent);

            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{URLConnection.getFileNameMap().getContentTypeFor(file.getName())}, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    if (null != callback) {
                        callback.onSuccess();
                    }
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (null != callback) {
                callback.onError("文件操作失败" + "FileNotFoundException:" + e.getLocalizedMessage());
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (null != callback) {
                callback.onError("IOException:" + e.getLocalizedMessage());
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            if (null != callback) {
                callback.onError("图片解码失败");
            }
        }
    }

    protected static void saveBase64Images(final Context context, final List<String> base64s, final boolean isPhoto, final List<String> names, final FileOperateCallback callback) {
        // In photo mode, names is ignored; otherwise the two lists must have the same size. This
        // is checked before any permission prompt. Request code 52 keeps this batch request apart
        // from the single-image code 51.
        if (!isPhoto && base64s.size() != names.size()) {
            callback.onError("图片size和名称size不一致");
            return;
        }

        if (!PermissionUtils.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Controller.getInstance().operate((Activity) context, new BaseView() {
                @Override
                public void operate(Activity activity, Fragment fragment) {
                    fragment.requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 52);
                }

                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    if (requestCode == 52 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        saveBase64ImagesToFiles(context,base64s,isPhoto,names,callback);
                    }else{
                        if (null!=callback) {
                            callback.onError("无存储权限");
                        }
                    }
                }
            });
        } else {
            saveBase64ImagesToFiles(context,base64s,isPhoto,names,callback);
        }
    }

    /**
     * Runs the single save for each image with a collecting callback, where each outcome appends
     * "1" or "0" to changes and each error message to errors. One "0" is enough to report onError
     * with the first collected message. When no "0" was recorded, onSuccess is reported.
     */
    protected static void saveBase64ImagesToFiles(final Context context, final List<String> base64s, final boolean isPhoto, final List<String> names, final FileOperateCallback callback) {
        final List<String> changes = new ArrayList<String>();
        final List<String> errors = new ArrayList<String>();
        // Empty input is rejected before anything is written: no images at all, or no names when
        // names are required.
        if (null == base64s || base64s.size() == 0) {
            if (null != callback) {
                callback.onError("图片size为0");
            }
            return;
        }

        if (!isPhoto && (null == names || names.size() == 0)) {
            if (null != callback) {
                callback.onError("名称size为0");
            }
            return;
        }

        if (isPhoto) {
            for (String string : base64s) {
                saveBase64ImageToFile(context, string, true, "", new FileOperateCallback() {
                    @Override
                    public void onSuccess() {
                        changes.add("1");
                    }

                    @Override
                    public void onError(String content) {
                        changes.add("0");
                        errors.add(content);
                    }
                });
            }
        } else {
            // Loops over names, so base64s must hold at least as many entries; the size check in
            // saveBase64Images ensures this when called through it.
            for (int i = 0; i < names.size(); i++) {
                saveBase64ImageToFile(context, base64s.get(i), false, names.get(i), new FileOperateCallback() {
                    @Override
                    public void onSuccess() {
                        changes.add("1");
                    }

                    @Override
                    public void onError(String content) {
                        changes.add("0");
                        errors.add(content);
                    }
                });
            }
        }
        boolean isAllSuccess = true;
        for (String str : changes) {
            if (str.equalsIgnoreCase("0")) {
                isAllSuccess = false;
                break;
            }
        }

        if (isAllSuccess) {
            if (null != callback) {
                callback.onSuccess();
            }
        } else {
            if (null != callback) {
                callback.onError(errors.size() > 0 ? errors.get(0) : "");
            }
        }
    }

    /**
     * Reads the whole file with one read sized by available(), decodes it as UTF-8, passes (true,
     * text) to the callback and returns the same text. Any exception, including the
     * SecurityException for a path outside external storage, gives (false, "open pic fail") and
     * returns that string. callback must not be null, because it is also called from the catch.
     */
    public static String readFileToString(String path, CommonDoubleDataChangeListener<Boolean, String> callback) {
        String Result = "";
        try {
            File urlFile = new File(path);
            if (!isInStorage(urlFile)) {
                throw new SecurityException(path + " 不在外部存储内");
            }
            FileInputStream fin = new FileInputStream(urlFile);
            byte[] buff = new byte[fin.available()];
            fin.read(buff);
            Result = EncodingUtils.getString(buff, "UTF-8");
            fin.close();
            callback.onChange(true, Result);
        } catch (Exception e) {
            e.printStackTrace();
            Result = "open pic fail";
            callback.onChange(false, Result);
        }
        return Result;
    }

    /**
     * Clears a directory's contents first, because File.delete removes only empty directories,
     * then deletes the path itself. The callback gets true when the path no longer exists. For a
     * plain file, the clear step reports false and the delete still runs. The method always
     * returns "DONE", so the outcome travels only through the callback.
     */
    protected static String deleteFile(String pathOrName, CommonDataChangeListener<Boolean> callback) {
        try {
            if (!isInStorage(new File(pathOrName))) {
                throw new SecurityException(pathOrName + " 不在外部存储内");
            }
            clearDirectoryContents(pathOrName,null);
            File file = new File(pathOrName);
            file.delete();
            Utils.callback(callback, !file.exists());
        } catch (Exception e) {
            e.printStackTrace();
            Utils.callback(callback, false);
        }
        return "DONE";
    }

    private static boolean clearDirectory(String dirPath) {
        return clearDirectoryContents(dirPath,null);
    }

    /**
     * Deletes every file and, recursively, every subdirectory inside dirPath, but keeps dirPath
     * itself. The listener gets whether dirPath is empty afterwards, while the return value is
     * true only if at least one subdirectory was found. A missing path, a path outside external
     * storage, or a plain file gives false to both.
     */
    public static boolean clearDirectoryContents(String dirPath, CommonDataChangeListener<Boolean> listener) {
        File file = new File(dirPath);
        if (!file.exists() || !isInStorage(file)) {//判断文件是否存在、是否在外部存储内
            Utils.callback(listener, false);
            return false;
        } else {
            if (file.isDirectory()) {//判断是否是文件夹
                String[] filePath = file.list();
                boolean isDir = false;
                for (int i = 0; i < filePath.length; i++) {
                    File fileChilds = null;
                    // Adds exactly one separator between parent and child either way: "/a/" and
                    // "/a" both give "/a/x".
                    if (dirPath.endsWith(File.separator)) {
                        fileChilds = new File(dirPath + filePath[i]);
                    } else {
                        fileChilds = new File(dirPath + File.separator + filePath[i]);
                    }
                    if (fileChilds.isFile()) {
                        fileChilds.delete();
                    }

                    if (fileChilds.isDirectory()) {
                        // A subdirectory must be emptied before delete can remove it.
                        clearDirectory(dirPath + "/" + filePath[i]);
                        fileChilds.delete();
                        isDir = true;
                    }
                }
                Utils.callback(listener, file.list().length == 0);
                return isDir;
            }
        }
        Utils.callback(listener, false);
        return false;
    }

    /** 页面给的路径只能落在外部存储目录之内（按规范路径判断），库自己的文件都存在那里 */
    static boolean isInStorage(File file) {
        // Canonical paths resolve ".." and symbolic links, so "<storage>/../data/x" fails the
        // check. The appended separator rejects sibling names such as "<storage>2/x", and also the
        // storage root itself, whose canonical form has no trailing separator. An IOException
        // while resolving the path counts as outside.
        try {
            return file.getCanonicalPath().startsWith(
                    Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds a TLS socket factory whose certificate checks come from DefaultTrustManager. If any
     * step throws, the exception is dropped and null is returned, so callers must handle null.
     */
    static SSLSocketFactory createSslSocketFactory() {
        SSLContext ctx = null;
        SSLSocketFactory sslFactory = null;
        try {
            ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{new DefaultTrustManager()}, new SecureRandom());
            sslFactory = ctx.getSocketFactory();
        } catch (Exception ex) {

        }
        return sslFactory;
    }

    /**
     * Passes every trust call to the platform's default X509 trust manager, which is looked up
     * once per instance when the delegate field is initialized.
     */
    public static final class DefaultTrustManager implements X509TrustManager {
        private final X509TrustManager delegate = platformTrustManager();

        private static X509TrustManager platformTrustManager() {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the system's default trusted certificates.
                tmf.init((KeyStore) null);
                // The first X509TrustManager found is used. If there is none, or the lookup
                // throws, creating a DefaultTrustManager fails with IllegalStateException.
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalStateException("No default X509TrustManager");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkServerTrusted(chain, authType);
        }
    }
}
