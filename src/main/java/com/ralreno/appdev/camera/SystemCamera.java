/*
 * Connects a host Activity, and JavaScript running in a WebView, to the system camera, the system
 * gallery, the app's own camera and photo-picker screens, and saving Base64 images to storage. The
 * native entry points start an activity with a request code from the caller and leave the result
 * to the host Activity, which can read the stored quality and capture URI through getmQuality and
 * getmUri. The @JavascriptInterface entry points store the quality and the names of the page's
 * callback functions in fields. They then start the activity from the fragment that Controller
 * supplies to a BaseView. That BaseView's onActivityResult decodes, compresses and Base64-encodes
 * the image, or reads the shared static PhotoResult.paths, and sends a JavaScript call through
 * JsBridgeUtils. Because quality, the callback names and imageUri are shared fields, a new request
 * overwrites them, so only one request should be in flight at a time.
 */
package com.ralreno.appdev.camera;

import io.reactivex.functions.Consumer;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralreno.appdev.camera.idcardcamera.CameraActivity;
import com.ralreno.appdev.camera.photoPicker.PhotoPickerActivity;
import com.ralreno.appdev.common.Ralreno;
import com.ralreno.appdev.common.callback.RalrenoDataChangeListener;
import com.ralreno.appdev.common.life.BaseView;
import com.ralreno.appdev.common.life.Controller;
import com.ralreno.appdev.common.utils.JsBridgeUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * 相册相机
 */
public class SystemCamera {

    /**
     * Appended to the external storage root by buildCaptureIntent, so the temporary capture is
     * written to the device camera folder.
     */
    public static final String GALLERY_PATH = "/DCIM/Camera/";      //相册保存的路径

    /**
     * A fixed name, so every capture reuses the same file; buildCaptureIntent deletes it first,
     * and a new capture replaces the previous one.
     */
    public static final String TMP_PHOTO_NAME = "IMG_temp";         //临时照片的名字

    public static final String PHOTO_FORMAT = ".jpg";               //照片的保存格式


    /**
     * Request code that launchCamera starts the camera with and that its BaseView checks in
     * onActivityResult.
     */
    private final int MODE_CAMERA = 1;
    /**
     * Request code for the gallery started by launchGallery and checked in its result handler.
     */
    private final int MODE_ALBUM = 2;
    /**
     * Not used as a request code: takePicture(int,String,String) passes this value, 3, to
     * launchCamera, where it becomes the decode inSampleSize.
     */
    private final int MODE_CAMERA_STORAGE = 3;
    /**
     * Passed to launchPhotoPickerMulti, which uses it as the picker's request code.
     */
    private final int MODE_GALLERY_MULTI = 4;

    /**
     * activity is set only when context is an Activity. The permission paths also cast it to
     * FragmentActivity, so those methods need the host to be a FragmentActivity.
     */
    private Context context;
    private Activity activity;
    /**
     * Target of every JsBridgeUtils.send call in this class.
     */
    private WebView webView;

    /**
     * JPEG quality from 0 to 100 for Bitmap.compress. Entry points store it, and the result
     * handlers read it later.
     */
    private int quality;
    /**
     * Holds the name of a page JavaScript function. Result handlers build calls such as
     * name('data'); from it, and each new JS request overwrites it.
     */
    private String successCallback;
    private String failCallback;
    private String bridgeName;
    /**
     * Set by buildCaptureIntent to the place where the camera app writes the photo.
     * sendCameraImage reads it back, and getmUri exposes it.
     */
    private Uri imageUri;

    /**
     * Leaves webView and bridgeName null, which suits the native entry points that return their
     * results through the host Activity.
     */
    public SystemCamera(Context context) {
        this.context = context;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    /**
     * The only constructor that assigns webView, so it is the one to use when the JavaScript entry
     * points must report back to the page.
     */
    public SystemCamera(Context context, WebView webView) {
        this.context = context;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        this.webView = webView;
    }

    /**
     * Stores bridgeName next to context; webView stays null.
     */
    public SystemCamera(Context context, String bridgeName) {
        this.bridgeName = bridgeName;
        this.context = context;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    /**
     * 拍照
     * @param quality 照片质量
     * @param requestCode 请求码
     */
    public void takePicture(final int quality, final int requestCode) {
        // Stored so the host can read it back through getmQuality when it handles the result.
        this.quality = quality;
        // Only the camera permission is checked. If it is already granted, the intent starts right
        // away on the calling thread.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // RxPermissions is created and subscribed on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With a single permission, request emits one Boolean, which accept unboxes
                    // and passes to onPermissionResult.
                    new RxPermissions((FragmentActivity) activity).request(Manifest.permission.CAMERA).subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) {
                            onPermissionResult((Boolean) o);
                        }
                        public void onPermissionResult(Boolean isGranted) {
                            if (isGranted){
                                Intent intent=buildCaptureIntent();
                                // The result goes to the host Activity's onActivityResult with the
                                // caller's requestCode, and the photo is at getmUri.
                                activity.startActivityForResult(intent, requestCode);
                            } else {
                                // On denial only a toast appears and no activity starts, so the
                                // host never receives a result for this requestCode.
                                Toast.makeText(context, "请开启相机权限", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        }else {
            Intent intent=buildCaptureIntent();
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * 拍照，照片质量为0
     * @param requestCode 请求码
     */
    public void takePicture(int requestCode) {
        // Stores quality 0 for getmQuality. This native path does not compress anything itself.
        takePicture(0, requestCode);
    }

    /**
     * 打开相机拍照，以base64返回给网页
     * @param quality 照片质量
     * @param successCallback
     * @param failCallback
     */
    @JavascriptInterface
    public void takePicture(final int quality, final String successCallback, final String failCallback) {
        // Ralreno.notice is called and nothing else happens when Ralreno.isUnValid rejects the
        // context; no field is changed.
        if (Ralreno.isUnValid(context)) {
            Ralreno.notice(context);
            return;
        }
        // These are stored before any asynchronous step because sendCameraImage runs later, from
        // onActivityResult, and reads the fields rather than these parameters.
        this.quality = quality;
        this.successCallback = successCallback;
        this.failCallback = failCallback;
        // Both the camera and write-storage permissions are needed. If either is missing, both are
        // requested together.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // WebView calls JavascriptInterface methods on a background thread rather than the
            // main thread, so the permission request is posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With several permissions, rxpermissions2 request emits one Boolean that is
                    // true only when every permission is granted.
                    new RxPermissions((FragmentActivity) activity).request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) {
                           onPermissionResult((Boolean) o);
                        }
                        public void onPermissionResult(Boolean isGranted) {
                            if (isGranted){
                                // Passing MODE_CAMERA_STORAGE gives a sample size of 3, so the
                                // captured photo is decoded downscaled before it is compressed.
                                launchCamera(MODE_CAMERA_STORAGE);
                            }else {
                                // On denial the fail callback is called with no arguments, for
                                // example "onFail();".
                                String js = failCallback + "();";
                                JsBridgeUtils.send(webView,js);
                            }
                        }
                    });
                }
            });
        } else {
            launchCamera(MODE_CAMERA_STORAGE);
        }
    }

    /**
     * 打开相机拍照，可指定采样率
     * @param quality 照片质量
     * @param inSampleSize 图片采样率
     * @param successCallback
     * @param failCallback
     */
    @JavascriptInterface
    public void takePictureAndroid(final int quality, final int inSampleSize, final String successCallback, final String failCallback) {
        // The flow matches takePicture(int,String,String), but the caller picks the sample size.
        // For example, inSampleSize 4 decodes a 4000x3000 photo as 1000x750.
        if (Ralreno.isUnValid(context)) {
            Ralreno.notice(context);
            return;
        }
        this.quality = quality;
        this.successCallback = successCallback;
        this.failCallback = failCallback;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new RxPermissions((FragmentActivity) activity).request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) {
                            onPermissionResult((Boolean) o);
                        }
                        public void onPermissionResult(Boolean isGranted) {
                            if (isGranted){
                                // inSampleSize passes unchanged through launchCamera into the
                                // BaseView and on to sendCameraImage.
                                launchCamera(inSampleSize);
                            }else {
                                String js = failCallback + "();";
                                JsBridgeUtils.send(webView,js);
                            }
                        }
                    });
                }
            });
        } else {
            launchCamera(inSampleSize);
        }
    }

    /**
     * 创建相机Intent
     * @return
     */
    private Intent buildCaptureIntent(){
        // The path ends in a separator, so file names can be appended directly.
        String path = Environment.getExternalStorageDirectory().getPath() + GALLERY_PATH;
        File dir = new File(path);
        if (!dir.exists()) {
            // mkdirs also creates any missing parent directories.
            dir.mkdirs();
        }
        String filename = path + TMP_PHOTO_NAME + PHOTO_FORMAT;
        File file = new File(filename);
        // Removing the previous temp photo means no image from an earlier capture can be read back
        // through imageUri.
        if (file.exists()) {
            file.delete();
        }
        // Up to Android 6.0 a plain file URI is handed to the camera. From Android 7.0, file URIs
        // in intents raise FileUriExposedException, so a content URI from FileProvider is used
        // instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            imageUri = Uri.fromFile(file);
        } else {
            // The authority is the package name plus ".fileProvider". It must match a provider
            // declared for this app whose paths cover the camera folder.
            imageUri = FileProvider.getUriForFile(activity,activity.getPackageName()+".fileProvider",file);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write the full-size image to imageUri instead of returning
        // only a small thumbnail in the result Intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        return intent;
    }

    /**
     * Starts the camera from the fragment that Controller passes to operate. onActivityResult acts
     * only on RESULT_OK with request code MODE_CAMERA, so a cancelled capture sends neither
     * callback to the page.
     */
    private void launchCamera(final int inSampleSize) {
        Controller.getInstance().operate((Activity) context, new BaseView() {
            @Override
            public void operate(Activity activity, Fragment fragment) {
                // buildCaptureIntent runs at launch time, so imageUri is reset just before the
                // camera opens.
                fragment.startActivityForResult(buildCaptureIntent(),MODE_CAMERA);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                if (resultCode == Activity.RESULT_OK && requestCode == MODE_CAMERA) {
                    sendCameraImage(data,inSampleSize);
                }
            }
        });
    }

    /**
     * Reads the photo from imageUri, where EXTRA_OUTPUT told the camera to write it, and decodes
     * it downscaled. It recompresses the image as JPEG at the stored quality and sends
     * successCallback('<base64>'). Every failure branch sends failCallback() instead.
     */
    private void sendCameraImage(Intent data, int inSampleSize) {
        String js = "";
        try{
            if (imageUri != null) {
                try {
                    InputStream inputStream = activity.getContentResolver().openInputStream(imageUri);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // BitmapFactory rounds a sample size that is not a power of two down to one.
                    // So 3 acts like 2, and a 4000x3000 photo decodes as 2000x1500.
                    options.inSampleSize = inSampleSize;
                    Bitmap smallBitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    // Closed right after decoding. A failure to close is only logged and does not
                    // change the outcome.
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // decodeStream returns null for data it cannot decode, and compress returns
                    // false on failure; both lead to the fail callback.
                    if (smallBitmap != null && smallBitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos)) {
                        byte[] bytes = bos.toByteArray();
                        // NO_WRAP keeps the Base64 on one line, so it fits inside a single-quoted
                        // JavaScript string; the Base64 alphabet contains no quote characters.
                        String encoded = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
                        js = successCallback + "('" + encoded + "');";
                    } else {
                        js = failCallback + "();";
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    js = failCallback + "();";
                }
            } else {
                js = failCallback + "();";
            }
        }finally {
            // Sends whatever js holds. If an unchecked exception escapes before js is assigned,
            // the empty string is sent and the exception still propagates.
            JsBridgeUtils.send(webView,js);
        }

    }

    /**
     * 打开相册系统
     * @param quality 照片质量
     * @param requestCode 请求码
     */
    public void showPictures(final int quality, final int requestCode) {
        // Stores quality for getmQuality and returns the picked image to the host Activity's
        // onActivityResult under requestCode.
        this.quality = quality;
        // Gated on the camera permission only; no storage permission is checked here.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new RxPermissions((FragmentActivity) activity).request(Manifest.permission.CAMERA).subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) {
                           onPermissionResult((Boolean) o);
                        }
                        public void onPermissionResult(Boolean isGranted) {
                            if (isGranted){
                                Intent intent=buildGalleryIntent();
                                activity.startActivityForResult(intent, requestCode);
                            } else {
                                // On denial only a toast appears, and the host receives no result.
                                Toast.makeText(context, "请开启相机相册权限", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        }else {
            Intent intent=buildGalleryIntent();
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * 打开相册系统，返回相应的照片
     * @param quality 照片质量
     * @param successCallback
     * @param failCallback
     */
    @JavascriptInterface
    public void showPictures(final int quality, final String successCallback, final String failCallback) {
        // Returns early after Ralreno.notice when Ralreno.isUnValid rejects the context.
        if (Ralreno.isUnValid(context)) {
            Ralreno.notice(context);
            return;
        }
        // Stored for sendGalleryImage, which runs later from the BaseView's result callback.
        this.quality = quality;
        this.successCallback = successCallback;
        this.failCallback = failCallback;

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new RxPermissions((FragmentActivity) activity).request(Manifest.permission.CAMERA).subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) {
                            onPermissionResult((Boolean) o);
                        }
                        public void onPermissionResult(Boolean isGranted) {
                            if (isGranted){
                                // Called from the subscriber after the user grants the camera
                                // permission.
                                launchGallery();
                            } else {
                                String js = failCallback + "();";
                                JsBridgeUtils.send(webView,js);
                            }
                        }
                    });
                }
            });
        } else {
            launchGallery();
        }
    }

    /**
     * 创建打开相册系统的Intent
     *
     * @return
     */
    private Intent buildGalleryIntent() {
        Intent intent = new Intent();
        // Before Android 4.4 this uses ACTION_GET_CONTENT with an image MIME type; from 4.4 it
        // uses ACTION_PICK on MediaStore's external images.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            // A fresh Intent replaces the one created above, so nothing set on the earlier object
            // carries over.
            intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        }
        return intent;
    }

    /**
     * Starts the gallery from the Controller fragment. Results are handled only for RESULT_OK with
     * request code MODE_ALBUM and a non-null Intent, so a cancelled pick sends no callback.
     */
    private void launchGallery() {
        Controller.getInstance().operate((Activity) context, new BaseView() {
            @Override
            public void operate(Activity activity, Fragment fragment) {
                fragment.startActivityForResult(buildGalleryIntent(),MODE_ALBUM);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                if (resultCode == Activity.RESULT_OK && requestCode == MODE_ALBUM) {
                    if (data != null) {
                        sendGalleryImage(data);
                    }
                }
            }
        });
    }

    /**
     * Decodes the chosen image at a fixed sample size and compresses it at the stored quality. It
     * sends successCallback('<base64>'), or failCallback() when the URI is missing, cannot be
     * opened, or cannot be decoded.
     */
    private void sendGalleryImage(Intent data) {
        String js = "";
        try {
            // getData holds the content URI of the chosen image, which openInputStream resolves
            // through the ContentResolver.
            Uri photoUri = data.getData();
            if (photoUri != null) {
                try {
                    InputStream inputStream = activity.getContentResolver().openInputStream(photoUri);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The sample size is fixed at 3, which BitmapFactory treats as 2, halving both
                    // width and height.
                    options.inSampleSize = 3;
                    Bitmap smallBitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    if (smallBitmap != null && smallBitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos)) {
                        byte[] bytes = bos.toByteArray();
                        String encoded = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
                        js = successCallback + "('" + encoded + "');";
                    } else {
                        js = failCallback + "();";
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    js = failCallback + "();";
                }
            } else {
                js = failCallback + "();";
            }
        } finally {
            JsBridgeUtils.send(webView,js);
        }
    }

    /**
     * 引导拍照，身份证识别
     * @param type 拍摄类型
     * @param qua 照片质量
     * @param requestCode 请求码
     */
    public void guidingPhoto(String type, String qua, int requestCode) {
        // Cleared before launch because the host reads the outcome from this shared static field,
        // not from the result Intent.
        PhotoResult.paths = "";
        Intent intent = new Intent(context, CameraActivity.class);
        // parseInt throws NumberFormatException for a type or quality that is not a number, before
        // any activity starts.
        intent.putExtra("take_type", Integer.parseInt(type));
        intent.putExtra("quality", Integer.parseInt(qua));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 引导拍照，身份证识别
     * @param take_type 拍摄类型
     * @param qua 照片质量
     * @param successCallback
     * @param failCallback
     */
    @JavascriptInterface
    public void guidingPhoto(final String take_type, final String qua, String successCallback, String failCallback) {
        // Returns early after Ralreno.notice when Ralreno.isUnValid rejects the context.
        if (Ralreno.isUnValid(context)) {
            Ralreno.notice(context);
            return;
        }
        // A quality string that is not a number throws here, before the callbacks are stored.
        this.quality = Integer.parseInt(qua);
        this.successCallback = successCallback;
        this.failCallback = failCallback;
        // Reset so that a non-empty value at result time can only come from this run of
        // CameraActivity.
        PhotoResult.paths = "";
        Controller.getInstance().operate((Activity) context, new BaseView() {
            @Override
            public void operate(Activity activity, Fragment fragment) {
                Intent intent = new Intent(context, CameraActivity.class);
                intent.putExtra("take_type", Integer.parseInt(take_type));
                intent.putExtra("quality", Integer.parseInt(qua));
                // Request code 17 identifies this launch in onActivityResult below.
                fragment.startActivityForResult(intent,17);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                if (resultCode == Activity.RESULT_OK && requestCode == 17) {
                    String js = "";
                    // A non-empty PhotoResult.paths counts as success, and its whole content
                    // becomes the single argument, as in onOk('...').
                    if (!"".equals(PhotoResult.paths)) {
                        // The callback fields are read through SystemCamera.this at result time,
                        // so a JS request made in between would have replaced them.
                        js = SystemCamera.this.successCallback + "('" + PhotoResult.paths + "');";
                    } else {
                        js = SystemCamera.this.failCallback + "();";
                    }

                    JsBridgeUtils.send(webView,js);
                }
            }
        });
    }

    /**
     * 打开自定义拍照界面，返回照片的路径
     * @param quality 照片质量
     * @param requestCode 请求码
     */
    public void capture(final int quality, int requestCode) {
        // Cleared so the host reads only the path produced by this launch from PhotoResult.paths.
        PhotoResult.paths = "";
        Intent intent = new Intent(context, SystemCameraActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("quality", quality);
        // picNum 1 asks SystemCameraActivity for a single photo.
        bundle.putInt("picNum", 1);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 打开自定义拍照界面，返回照片的信息
     * @param quality 照片质量
     * @param successCallback
     * @param failCallback
     */
    @JavascriptInterface
    public void capture(final int quality, String successCallback, String failCallback) {
        // Returns early after Ralreno.notice when Ralreno.isUnValid rejects the context.
        if (Ralreno.isUnValid(context)) {
            Ralreno.notice(context);
            return;
        }
        // Cleared first because the result handler reads PhotoResult.paths rather than anything
        // the Intent carries about the photo itself.
        PhotoResult.paths = "";
        this.quality = quality;
        this.successCallback = successCallback;
        this.failCallback = failCallback;
        Controller.getInstance().operate((Activity) context, new BaseView() {
            @Override
            public void operate(Activity activity, Fragment fragment) {
                Intent intent = new Intent(context, SystemCameraActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("quality", quality);
                bundle.putInt("picNum", 1);
                intent.putExtras(bundle);
                // Request code 201, matched in onActivityResult together with RESULT_OK.
                fragment.startActivityForResult(intent, 201);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                // data must be non-null here because the type and size extras are read from it.
                if (resultCode == Activity.RESULT_OK && requestCode == 201 && data != null) {
                    String resultPaths = PhotoResult.paths;
                    // The value "back" ends handling silently, sending neither callback.
                    if ("back".equals(resultPaths)) {
                        return;
                    }
                    if (resultPaths == null || "".equals(resultPaths)) {
                        String js = SystemCamera.this.failCallback + "()";
                        JsBridgeUtils.send(webView,js);
                    } else {
                        // The type and size extras are read from the result Intent. getDoubleExtra
                        // falls back to 0 when size is absent, which selects the shorter call
                        // below.
                        String cameraType = data.getStringExtra("type");
                        double imgSize = data.getDoubleExtra("size", 0);
                        String js = "";
                        StringBuilder strBuilder = new StringBuilder();
                        // With a non-empty type and a positive size, three arguments are sent, for
                        // example onOk('paths','jpg','1.5'); otherwise only the paths are sent.
                        if (!"".equals(cameraType) && imgSize > 0) {
                            try {
                                js = strBuilder.append(SystemCamera.this.successCallback)
                                        .append("('")
                                        .append(resultPaths)
                                        .append("','")
                                        .append(cameraType)
                                        .append("','")
                                        .append(imgSize)
                                        .append("');").toString();
                            } catch (java.lang.OutOfMemoryError e) {
                                // Building the string from a very long paths value can exhaust
                                // memory; the fail callback is then sent instead.
                                js = SystemCamera.this.failCallback + "()";
                            }finally{
                                JsBridgeUtils.send(webView,js);
                            }

                        } else {
                            try {
                                js = strBuilder.append(SystemCamera.this.successCallback)
                                        .append("('")
                                        .append(resultPaths)
                                        .append("');").toString();
                            } catch (java.lang.OutOfMemoryError e) {
                                js = SystemCamera.this.failCallback + "()";
                            }finally {
                                JsBridgeUtils.send(webView,js);
                            }

                        }

                    }
                }
            }
        });
    }

    /**
     *拍照并选择
     * @param quality 照片质量
     * @param picNum 选择的照片总数
     * @param requestCode 请求码
     */
    public void choose(int quality, int picNum, int requestCode) {
        // Cleared so the host sees only this run's selection in PhotoResult.paths.
        PhotoResult.paths = "";
        Intent intent = new Intent(context, SystemCameraActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("quality", quality);
        bundle.putInt("picNum", picNum);     //拍照并选择
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 从相机相册中选择返回照片
     * @param quality 照片质量
     * @param picNum 选择的照片总数
     * @param successCallback
     */
    @JavascriptInterface
    public void choose(final int quality, final int picNum, String successCallback) {
        // Returns early after Ralreno.notice when Ralreno.isUnValid rejects the context.
        if (Ralreno.isUnValid(context)) {
            Ralreno.notice(context);
            return;
        }
        PhotoResult.paths = "";
        this.quality = quality;
        // This variant takes no fail callback, so sendChooseResult reports every outcome through
        // successCallback.
        this.successCallback = successCallback;
        Controller.getInstance().operate((Activity) context, new BaseView() {
            @Override
            public void operate(Activity activity, Fragment fragment) {
                Intent intent = new Intent(context, SystemCameraActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("quality", quality);
                bundle.putInt("picNum", picNum);     //拍照并选择
                intent.putExtras(bundle);
                // Request code 3, which onActivityResult checks along with RESULT_OK and a
                // non-null Intent.
                fragment.startActivityForResult(intent, 3);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                if (resultCode == Activity.RESULT_OK && requestCode == 3 && data != null) {
                    sendChooseResult(data);
                }
            }
        });
    }

    /**
     * Follows capture's result handling but never calls a fail callback. An empty result, or
     * running out of memory while building the string, sends successCallback('','','').
     */
    private void sendChooseResult(Intent data) {
        String resultPaths = PhotoResult.paths;
        // The value "back" returns without any callback.
        if ("back".equals(resultPaths)) {
            return;
        }
        if (resultPaths == null || "".equals(resultPaths)) {
            String js = successCallback + "('','','')";
            JsBridgeUtils.send(webView,js);
        } else {
            String cameraType = data.getStringExtra("type");
            double imgSize = data.getDoubleExtra("size", 0);
            String js = "";
            StringBuilder strBuilder = new StringBuilder();
            // Three arguments are sent only when the type is non-empty and the size extra is
            // positive; otherwise only the paths are sent.
            if (!"".equals(cameraType) && imgSize > 0) {
                try {
                    js = strBuilder.append(successCallback)
                            .append("('")
                            .append(resultPaths)
                            .append("','")
                            .append(cameraType)
                            .append("','")
                            .append(imgSize)
                            .append("');").toString();
                } catch (java.lang.OutOfMemoryError e) {
                    js = successCallback + "('','','')";
                }finally {
                    JsBridgeUtils.send(webView,js);
                }

            } else {
                try {
                    js = strBuilder.append(successCallback)
                            .append("('")
                            .append(resultPaths)
                            .append("');").toString();
                } catch (java.lang.OutOfMemoryError e) {
                    js = successCallback + "('','','')";
                }finally {
                    JsBridgeUtils.send(webView,js);
                }
            }
        }
    }

    /**
     * Decodes the Base64 to a Bitmap and writes it as a full-quality JPEG, named from the current
     * time, into a pic folder under the package name. It then asks the media scanner to index the
     * file and reports the outcome through callback.
     */
    private void saveBase64Image(String b64Image, RalrenoDataChangeListener callback) {
        byte[] bytes = Base64.decode(b64Image, Base64.DEFAULT);
        // decodeByteArray returns null for bytes that are not an image. compress on that null then
        // throws inside the try, leaving result at 0.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        String rootPath = "";
        // When external storage is mounted the folder is under its root; otherwise it is under the
        // data directory. Either way the path ends in "/<package>/pic/".
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + activity.getPackageName() + "/pic/";
        } else {
            rootPath = Environment.getDataDirectory().getAbsolutePath()
                    + File.separator + activity.getPackageName() + "/pic/";
        }
        // The name has one-second resolution, so two saves within the same second write the same
        // file, and the later one replaces the earlier.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String time = format.format(new GregorianCalendar().getTime());
        // -1 表示保存成功，0 表示失败
        int result = 0;
        FileOutputStream fos = null;
        try {
            File picFile = new File(rootPath + time + ".jpg");
            if (!new File(rootPath).exists()) {
                new File(rootPath).mkdirs();
            }
            fos = new FileOutputStream(picFile);
            // Always quality 100; the quality field is not used when saving.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            // The stream is closed here and again in finally; closing an already-closed
            // FileOutputStream has no effect.
            fos.close();
            Uri uri = Uri.fromFile(picFile);
            // The broadcast makes the new file show up in gallery apps.
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            result = -1;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs in finally, so the callback fires on success and on any caught failure alike.
            callback.onHandleFinished(result, "", "");
        }
    }

    /**
     * 保存图片
     * @param base64Data 图片的base64格式
     */
    public void savePic(String base64Data) {
        // The listener does nothing, so this native variant gives the caller no outcome.
        saveBase64Image(base64Data, new RalrenoDataChangeListener() {
            @Override
            public void onHandleFinished(int result, String data, String code) {
            }
        });
    }

    /**
     * 保存图片
     * @param base64Data 图片的base64格式
     * @param successCallback
     * @param failCallback
     */
    @JavascriptInterface
    public void savePic(final String base64Data, final String successCallback, final String failCallback) {
        // Returns early after Ralreno.notice when Ralreno.isUnValid rejects the context.
        if (Ralreno.isUnValid(context)) {
            Ralreno.notice(context);
            return;
        }
        saveBase64Image(base64Data, new RalrenoDataChangeListener() {
            @Override
            public void onHandleFinished(int result, String data, String code) {
                String js = "";
                // -1 means the file was written; any other value sends the fail callback.
                if (result == -1) {
                    js = successCallback + "()";
                } else {
                    js = failCallback + "();";
                }
                JsBridgeUtils.send(webView,js);
            }
        });
    }

    /**
     * Opens PhotoPickerActivity for a single picture, passing the toolbar colour, confirm text and
     * status-bar flag as string extras. The host's onActivityResult receives the selection under
     * requestCode.
     */
    private void launchPhotoPicker(int quality, int requestCode) {
        Intent intent = new Intent(activity, PhotoPickerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("TOOL_BAR_BG_COLOR", "#1ca4e6");
        bundle.putString("MAX_SELECT_PIC_NUMS", "1");
        bundle.putString("CONFIRM_BTN_TEXT", "确认");
        bundle.putString("IS_NEED_SHOW_STATUS_BAR", "false");
        bundle.putString("REQUEST_CODE", "-1");
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 新的照片选择途径
     * @param quality 照片质量
     * @param requestCode 请求码
     */
    public void showPicturesNew(int quality, int requestCode) {
        // Reset so that PhotoResult.paths starts empty for this selection.
        PhotoResult.paths = "";
        // Both read and write storage must be granted; otherwise both are requested. Unlike the
        // other native paths, this request is not posted to the UI thread, so callers should
        // already be on it.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            launchPhotoPicker(quality, requestCode);
        } else {
            new RxPermissions((FragmentActivity) activity).request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(new Consumer() {
                @Override
                public void accept(Object o) {
                    onPermissionResult((Boolean) o);
                }
                public void onPermissionResult(Boolean isGranted) {
                    if (isGranted){
                        // quality and requestCode are effectively final parameters, so the
                        // anonymous subscriber can capture them.
                        launchPhotoPicker(quality, requestCode);
                    } else {
                        Toast.makeText(context, "请开启权限", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * mode becomes the picker's request code. onActivityResult does not check the request code, so
     * any RESULT_OK result that carries data is processed.
     */
    private void launchPhotoPickerMulti(int mode) {
        Controller.getInstance().operate((Activity) context, new BaseView() {
            @Override
            public void operate(Activity activity, Fragment fragment) {
                // SystemCamera.this.activity is written out because the operate parameter named
                // activity hides the field.
                Intent intent = new Intent(SystemCamera.this.activity, PhotoPickerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("TOOL_BAR_BG_COLOR", "#1ca4e6");
                bundle.putString("MAX_SELECT_PIC_NUMS", "1");
                bundle.putString("CONFIRM_BTN_TEXT", "确认");
                bundle.putString("IS_NEED_SHOW_STATUS_BAR", "false");
                bundle.putString("REQUEST_CODE", "-1");
                intent.putExtras(bundle);
                fragment.startActivityForResult(intent, mode);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                if(resultCode == Activity.RESULT_OK && data != null) {
                    processPickedPhotos(data);
                }
            }
        });
    }

    @JavascriptInterface
    public void showPicturesNew(final int quality, final String successCallback, final String failCallback) {
        // Returns early after Ralreno.notice when Ralreno.isUnValid rejects the context.
        if (Ralreno.isUnValid(context)) {
            Ralreno.notice(context);
            return;
        }
        // Must start empty because processPickedPhotos appends each encoded image to
        // PhotoResult.paths.
        PhotoResult.paths = "";
        this.quality = quality;
        this.successCallback = successCallback;
        this.failCallback = failCallback;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new RxPermissions((FragmentActivity) activity).request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) {
                            onPermissionResult((Boolean) o);
                        }
                        public void onPermissionResult(Boolean isGranted) {
                            if (isGranted){
                                // Called from the subscriber once both storage permissions are
                                // granted.
                                launchPhotoPickerMulti(MODE_GALLERY_MULTI);
                            }else {
                                String js = failCallback + "();";
                                JsBridgeUtils.send(webView,js);
                            }
                        }
                    });
                }
            });
        } else {
            launchPhotoPickerMulti(MODE_GALLERY_MULTI);
        }
    }

    /**
     * Reads the picked file paths and decodes each one at a sample size that keeps its estimated
     * bitmap under 24 MB. Each image is compressed to JPEG at quality and appended to
     * PhotoResult.paths as comma-separated Base64. It then sends the joined string, the first
     * file's extension and a size figure to successCallback, or calls failCallback() when nothing
     * was encoded.
     */
    private void processPickedPhotos(Intent data){
        String[] pics = data.getStringArrayExtra("PHOTO_PICKER_SELECTED_LIST");
        // Two bytes per pixel matches the RGB_565 config used for the real decode below.
        int bytesPerPixel = 2;
        double imgSize = 0;
        for (int i = 0, length = pics.length; i < length; i++) {
            String photoPath = pics[i];
            // Null or empty entries are skipped without affecting the others.
            if (pics[i] == null || "".equals(photoPath)) {
                continue;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;//不加载bitmap到内存中
            options.inSampleSize = 1;
            // With inJustDecodeBounds set, decoding fills outWidth and outHeight without
            // allocating any pixels.
            BitmapFactory.decodeFile(photoPath, options);
            int outWidth = options.outWidth;
            int outHeight = options.outHeight;
            long allocSize = outWidth * outHeight * bytesPerPixel;
            // Example: 6000x4000 gives 6000*4000*2 = 48,000,000 bytes, above 25,165,824, so the
            // sample size becomes 2. That yields 3000x2000, or 12,000,000 bytes, and the loop
            // stops; a 4000x3000 image needs 24,000,000 bytes and stays at 1.
            while(allocSize > 24 * 1024 * 1024 ){ //所需内存超过24MB时加倍采样率
                options.inSampleSize *= 2;
                BitmapFactory.decodeFile(photoPath, options);
                allocSize = options.outWidth * options.outHeight * bytesPerPixel;
            }
            //后续未能计算图片大小时沿用此估算值
            imgSize = allocSize;
            // Must be cleared, or the next decode would again return bounds only with no bitmap.
            options.inJustDecodeBounds = false;
            //降为RGB_565以减少内存占用
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            //优先用文件描述符解码，失败时退回decodeFile
            Bitmap bitmap = null;
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(photoPath);
                // decodeFileDescriptor reads through the already-open stream. If opening or
                // decoding throws, decodeFile retries with the same options.
                bitmap = BitmapFactory.decodeFileDescriptor(stream.getFD(), null, options);
            } catch (Exception e) {
                bitmap = BitmapFactory.decodeFile(photoPath, options);
            } finally {
                try {
                    if (stream != null) {
                        // The stream is closed whichever decode path ran; a close failure is only
                        // logged.
                        stream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //无法解码的文件不加入结果
            if (bitmap == null) {
                // Moves on to the next path.
                continue;
            }
            ByteArrayOutputStream bos = null;
            try {
                bos = new ByteArrayOutputStream();
                // isFinish records whether compress produced JPEG bytes in bos.
                boolean isFinish = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                // Under RGB_565, getByteCount is width*height*2. For 3000x2000 that is 12,000,000
                // bytes, about 11.44 MiB, which divided by 4 gives about 2.86. Each image
                // overwrites imgSize, so only the last decoded image's figure is sent.
                imgSize = bitmap.getByteCount() / 1024.0 / 1024.0 / 4;
                if (bitmap != null && !bitmap.isRecycled()) {
                    // Recycled right after compress because the JPEG bytes are already in bos;
                    // System.gc only suggests a collection.
                    bitmap.recycle();
                    System.gc();
                }
                if (isFinish) {
                    String encoded = android.util.Base64.encodeToString(bos.toByteArray(), android.util.Base64.NO_WRAP);
                    // Each image adds "<base64>,", so two images give "A,B," before trimming.
                    // Base64 contains no commas, so splitting on commas recovers the images.
                    PhotoResult.paths = PhotoResult.paths + encoded + ",";
                } else {
                    // Leaves the accumulated string unchanged when compress fails.
                    PhotoResult.paths = "" + PhotoResult.paths;
                }
            } catch (OutOfMemoryError e) {
                // Running out of memory on one image skips that image and continues with the next.
                PhotoResult.paths = "" + PhotoResult.paths;
            }
        }
        if(!"".equals(PhotoResult.paths)){
            // Removes the trailing comma, turning "A,B," into "A,B".
            PhotoResult.paths = PhotoResult.paths.substring(0, PhotoResult.paths.length() - 1);
        }

        // Takes the text after the last dot of the first selected path, so "photo.png" gives
        // "png"; a path with no dot yields the whole path.
        String type = pics[0].substring(pics[0].lastIndexOf(".") + 1);
        String resultPaths = PhotoResult.paths;
        String js = "";
        // Nothing was encoded, so failCallback() is called with no arguments.
        if (resultPaths == null || "".equals(resultPaths)) {
            js = failCallback + "()";
            JsBridgeUtils.send(webView,js);
        } else {
            StringBuilder strBuilder = new StringBuilder();
            // Three arguments are sent when an extension exists and a size was computed; otherwise
            // only the Base64 list is sent.
            if (!"".equals(type) && imgSize > 0) {
                try {
                    js = strBuilder.append(successCallback)
                            .append("('")
                            .append(resultPaths)
                            .append("','")
                            .append(type)
                            .append("','")
                            .append(imgSize)
                            .append("');").toString();
                } catch (java.lang.OutOfMemoryError e) {
                    js = failCallback + "()";
                }finally {
                    JsBridgeUtils.send(webView,js);
                }

            } else {
                try {
                    js = strBuilder.append(successCallback)
                            .append("('")
                            .append(resultPaths)
                            .append("');").toString();
                } catch (java.lang.OutOfMemoryError e) {
                    js = failCallback + "()";
                }finally {
                    JsBridgeUtils.send(webView,js);
                }
            }
        }
    }

    /**
     * 打开自定义相机
     * @param quality 图片质量
     * @param picNum 照片数量（未使用，固定为1）
     * @param successCallback
     * @param failCallback
     */
    @JavascriptInterface
    public void getPicture(final int quality, int picNum, final String successCallback, final String failCallback) {
        // Returns early after Ralreno.notice when Ralreno.isUnValid rejects the context.
        if (Ralreno.isUnValid(context)) {
            Ralreno.notice(context);
            return;
        }
        // Cleared so the host reads only this launch's output from PhotoResult.paths.
        PhotoResult.paths = "";
        this.successCallback = successCallback;
        this.failCallback = failCallback;
        Intent intent = new Intent(context, SystemCameraActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("quality", quality);
        bundle.putInt("picNum", 1);
        intent.putExtras(bundle);
        // Started on the Activity itself, so request code 201 arrives at the host Activity's
        // onActivityResult rather than at a BaseView. The quality field is not updated here.
        activity.startActivityForResult(intent, 201);
    }

    /**
     * 打开相机拍照
     */
    public void inputAcceptImageCamera() {
        // Only the camera permission is checked. The photo is written to the URI that
        // buildCaptureIntent stores in imageUri.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new RxPermissions((FragmentActivity) activity).request(Manifest.permission.CAMERA).subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) {
                            onPermissionResult((Boolean) o);
                        }
                        public void onPermissionResult(Boolean isGranted) {
                            if (isGranted) {
                                Intent intent = buildCaptureIntent();
                                // Request code 203; the host reads the photo through getmUri.
                                activity.startActivityForResult(intent, 203);
                            } else {
                                Toast.makeText(context, "请开启相机权限", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        } else {
            Intent intent = buildCaptureIntent();
            activity.startActivityForResult(intent, 203);
        }
    }

    /**
     * 选择文件
     */
    public void inputSelectFile() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Any MIME type is allowed; CATEGORY_OPENABLE limits the choices to content that can be
        // opened as a stream.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any exception, such as ActivityNotFoundException when no app handles the intent, is
        // swallowed, so nothing starts and no result arrives.
        try {
            activity.startActivityForResult(intent, 204);
        } catch (Exception e) {
        }
    }

    public void getPicture(int quality,int picNum) {
        // Passing null callbacks still runs the Ralreno check and the launch, and the request 201
        // result goes to the host Activity.
        getPicture(quality,picNum,null,null);
    }

    /**
     * Returns the quality most recently stored by any entry point, for the host to use when it
     * handles a native result.
     */
    public int getmQuality() {
        return quality;
    }

    /**
     * Returns the URI from the latest buildCaptureIntent, or null if no capture intent has been
     * built, for reading the photo after a native capture or request 203.
     */
    public Uri getmUri() {
        return imageUri;
    }
}
