/*
 * Takes one photo of a chosen ID card side with the system camera app and hands it back as a
 * Base64 JPEG through the static PhotoResult.paths. onCreate reads take_type and quality from the
 * intent and fixes the temporary photo file. On first creation only, it either requests camera and
 * storage permissions or starts the camera directly, and onRequestPermissionsResult goes on to
 * takePhoto once every permission is granted. onActivityResult decodes the file the camera wrote,
 * compresses it at quality and finishes with RESULT_OK or RESULT_CANCELED.
 */
package com.ralreno.appdev.camera.idcardcamera;

import android.Manifest;
import android.app.Activity;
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
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.widget.Toast;

import com.ralreno.appdev.camera.PhotoResult;
import com.ralreno.appdev.camera.SystemCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 身份证拍照：用系统相机拍一张照片，按 quality 压缩成 Base64 JPEG 放入 PhotoResult.paths。
 * 取消时 PhotoResult.paths 为空串，结果为 RESULT_CANCELED。
 */
public class CameraActivity extends Activity {
    /* 身份证正面（人像面） */
    private static final int TYPE_IDCARD_FRONT = 1;
    /* 身份证反面（国徽面） */
    private static final int TYPE_IDCARD_BACK = 2;

    /**
     * This is the activity request code; the permission request uses its own literal 1 in a
     * separate callback, so the two do not clash.
     */
    private static final int PHOTO_REQUEST_CODE = 1;

    // 拍摄类型（身份证哪一面）
    private int takeType;
    // 压缩质量
    private int quality;
    /**
     * This is a fixed temporary path on external storage, replaced by each capture.
     */
    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        takeType = getIntent().getIntExtra("take_type", TYPE_IDCARD_FRONT);
        // quality is the JPEG quality from 0 to 100 passed to compress in onActivityResult; the
        // default of 100 keeps full quality.
        quality = getIntent().getIntExtra("quality", 100);
        setTitle(takeType == TYPE_IDCARD_BACK ? "请拍摄身份证国徽面" : "请拍摄身份证人像面");
        photoFile = new File(Environment.getExternalStorageDirectory().getPath() + SystemCamera.GALLERY_PATH
                + SystemCamera.TMP_PHOTO_NAME + SystemCamera.PHOTO_FORMAT);

        // 重建（如旋转屏幕）时相机已打开，不再重复启动
        if (savedInstanceState == null) {
            // Runtime permissions exist only from API 23 (M); on older versions the manifest grant
            // is enough and the camera opens at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                takePhoto();
            }
        }
    }

    /**
     * 用系统相机拍照，照片写入临时文件
     */
    private void takePhoto() {
        File dir = photoFile.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The old photo is deleted so that the camera writes a fresh file and a leftover capture
        // cannot be decoded as the new one.
        if (photoFile.exists()) {
            photoFile.delete();
        }
        Uri photoUri;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            photoUri = Uri.fromFile(photoFile);
        } else {
            photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", photoFile);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, PHOTO_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Any single denial cancels the whole capture. An empty grantResults skips the loop and
        // goes on to takePhoto.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "很遗憾你把相机权限或写存储卡权限禁用了。请开启相应权限。", Toast.LENGTH_SHORT).show();
                PhotoResult.paths = "";
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }
        takePhoto();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // paths is cleared first, so a cancel or a failed decode never leaves the previous photo's
        // data in the shared static field.
        PhotoResult.paths = "";
        if (requestCode == PHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
            // 解码失败时 paths 仍为空串，调用方按失败处理
            Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getPath());
            if (bitmap != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos)) {
                    // NO_WRAP yields one line with no newline characters, so the string can be
                    // passed on as a single value.
                    PhotoResult.paths = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
                }
                bitmap.recycle();
            }
            setResult(RESULT_OK);
        } else {
            // 取消
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
