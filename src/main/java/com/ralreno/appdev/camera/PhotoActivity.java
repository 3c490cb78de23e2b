/*
 * Screen that lets the user take a photo with the system camera or pick one from the gallery, and
 * returns it to the activity that started it. Each button first checks runtime permissions; if one
 * is missing it requests it, and onRequestPermissionsResult repeats the action once everything is
 * granted. A capture is written to a fixed temporary file, and the file's URI is kept in photoUri
 * across recreation. onActivityResult straightens the image with ImageUtils when its rotation is
 * not zero, then sets a result whose "result" extra holds the photo's URI string or the picked
 * file's path.
 */
package com.ralreno.appdev.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

public class PhotoActivity extends Activity {
    /* 跳转到"拍照"和"从相册选照片页面" 的 请求码 */
    public static final int PHOTO_ACTIVITY_CODE = 202;

    /* 跳转到"从相册选照片" 的请求码 */
    private static final int ALBUM_REQUEST_CODE = 200;
    /* 跳转到"拍照" 的请求码 */
    private static final int PHOTO_REQUEST_CODE = 100;

    /**
     * Request code 1 asks for both of these, and onRequestPermissionsResult needs every one
     * granted before it takes the photo.
     */
    private static String[] cameraPermissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE};

    private Button captureButton;
    private Button albumButton;
    private Button cancelButton;
    /**
     * Set by takePhoto and read in onActivityResult; onSaveInstanceState saves it so it survives
     * this activity being recreated while the camera app is open.
     */
    private Uri photoUri;
    private Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_and_album);
        context = this;
        // The camera app may outlive this screen: the photo's URI comes back with the saved state.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
        }
        captureButton = this.findViewById(R.id.btn_capture);
        albumButton = this.findViewById(R.id.btn_album);
        cancelButton = this.findViewById(R.id.btn_cancel);

        // 点击拍照
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below Marshmallow hasPermission always answers true, so requestPermission, which
                // does nothing on those releases, is reached only on 6.0 and later.
                if (hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    takePhoto();
                }else {
                    requestPermission(cameraPermissions, 1);
                }
            }
        });

        // 点击从相册选取照片
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    pickFromAlbum();
                }else {
                    requestPermission(storagePermissions, 2);
                }
            }
        });

        // 退出当前页
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        // The camera writes to DCIM/Camera/IMG_temp.jpg on external storage, and the directory is
        // created if it is missing.
        String pathStr = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";
        File pathFile = new File(pathStr);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        String fileStr = pathStr + "IMG_temp.jpg";
        File file = new File(fileStr);
        // Deleting any earlier temp file means a file found here afterwards can only come from
        // this capture.
        if (file.exists()) {
            file.delete();
        }
        //指定拍照照片保存路径(SD卡)，IMG_temp.jpg为一个临时文件，每次拍照后这个图片都会被替换
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            photoUri = Uri.fromFile(file);
        } else {
            photoUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera save the full image at photoUri, so onActivityResult reads
        // that file and does not rely on the returned Intent's data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, PHOTO_REQUEST_CODE);
    }

    /**
     * 从相册选取照片
     */
    private void pickFromAlbum() {
        String pathStr = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";
        String fileStr = pathStr + "IMG_temp.jpg";
        File file = new File(fileStr);
        // Removes any leftover capture temp file before the gallery opens.
        if (file.exists()) {
            file.delete();
        }
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // 4.4以前版本
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            //4.4及以上
            intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        }

        // The Uri in the answer is later turned into a file path by FileUtils.getPath.
        startActivityForResult(intent, ALBUM_REQUEST_CODE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate; if photoUri is null, null is saved.
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If any permission is denied, a toast is shown and the method returns; nothing is
                // asked again.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(context, "很遗憾你把相机权限或写存储卡权限禁用了。请开启相应权限。", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // An interrupted request answers with no results and grants nothing.
                if (grantResults.length > 0) {
                    takePhoto();
                }
                break;
            case 2:
                // Only the first result is checked, because request 2 asks for a single
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFromAlbum();
                } else {
                    Toast.makeText(context, "很遗憾你把读取存储卡权限禁用了。请开启。", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes other than these two fall through, and no result is set.
        switch (requestCode) {
            case PHOTO_REQUEST_CODE:
                // A null photoUri is handled like a cancel.
                if (resultCode == Activity.RESULT_OK && photoUri != null) {
                    Intent rtnIntent = new Intent();
                    rtnIntent.putExtra("result", photoUri.toString());
                    /** 旋转图片*/
                    String pathStr = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";
                    String fileStr = pathStr + "IMG_temp.jpg";
                    // The rotation is read from the file path, which is the file the camera wrote
                    // through photoUri, but the caller receives the URI string, not the path.
                    int rotateDegree = ImageUtils.getRotationDegree(fileStr);
                    Toast.makeText(this, "角度：" + rotateDegree, Toast.LENGTH_LONG).show();
                    if (rotateDegree != 0) {
                        ImageUtils.rotate(this, photoUri, rotateDegree, fileStr);
                    }
                    setResult(RESULT_OK, rtnIntent);
                    finish();
                } else {
                    setResult(RESULT_CANCELED, null);
                    finish();
                }
                break;
            case ALBUM_REQUEST_CODE:
                // The picked Uri is turned into a file path; both the rotation check and the
                // returned "result" use that path, and isChoose = 1 marks a gallery pick, which a
                // capture result does not carry.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String path = FileUtils.getPath(this, data.getData());
                    int rotateDegree = ImageUtils.getRotationDegree(path);
                    Toast.makeText(this, "角度：" + rotateDegree, Toast.LENGTH_LONG).show();
                    if (rotateDegree != 0) {
                        ImageUtils.rotate(this, data.getData(), rotateDegree, path);
                    }
                    Intent rtnIntent = new Intent();
                    rtnIntent.putExtra("result", path);
                    rtnIntent.putExtra("isChoose", 1);
                    setResult(RESULT_OK, rtnIntent);
                    finish();
                } else {
                    setResult(RESULT_CANCELED, null);
                    finish();
                }

                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes without calling setResult, so the caller gets RESULT_CANCELED with no
        // data.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 判断是否有某项权限
     * @param permission 权限名
     * @return 是否有该项权限
     */
    private boolean hasPermission(String permission) {
        // Below Marshmallow permissions are granted at install time, so every check returns true.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int ret = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                    permission);
            if (ret != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 动态申请权限
     *
     */
    private void requestPermission(String[] permissions, int requestCode) {
        // Below Marshmallow nothing is requested and no callback follows.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this,
                    permissions, requestCode);
        }
    }
}
