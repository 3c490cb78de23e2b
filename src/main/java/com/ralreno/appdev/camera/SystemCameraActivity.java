/*
 * Screen that takes one photo with the system camera, or lets the user pick up to picNum images
 * through PhotoPickerActivity. Each image is compressed to JPEG at the given quality and its
 * Base64 data is handed back through the static PhotoResult.paths, not in the result Intent. The
 * starting Intent supplies quality and picNum, and permissions are requested on first use, with
 * the action repeated once they are granted. onActivityResult resets PhotoResult.paths and fills
 * it with comma-joined Base64 strings, or with "back" on cancel. It always finishes with
 * RESULT_OK, so callers must read PhotoResult.paths to tell a cancel apart.
 */
package com.ralreno.appdev.camera;

import android.Manifest;
import android.app.Activity;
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
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ralreno.appdev.camera.photoPicker.PhotoPickerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class SystemCameraActivity extends Activity {
    /* 跳转到 拍照和选择图库 通用方法的 requestCode */
    private static final int PHOTO_REQUEST_CODE = 1;
    private static final int PHOTO_PICKER_REQUEST_CODE = 2;

    /**
     * Set by takePhoto, saved and restored across recreation, then compressed in onActivityResult.
     */
    private Uri photoUri;
    private Context context;
    private Button captureButton;
    private Button albumButton;
    private Button cancelButton;
    // 选择图库的最大可选数量
    private int picNum;
    // 压缩质量
    private int quality;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_and_album);
        context = this;
        // The camera app may outlive this screen: the photo's URI comes back with the saved state.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
        }

        // Missing extras leave quality and picNum at 0, which means JPEG quality 0 and a picker
        // limit of "0".
        Intent intent = this.getIntent();
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            // 压缩质量
            quality = bundle.getInt("quality");
            // 选择图库的最大可选数量
            picNum = bundle.getInt("picNum");
        }

        captureButton = this.findViewById(R.id.btn_capture);
        albumButton = this.findViewById(R.id.btn_album);
        cancelButton = this.findViewById(R.id.btn_cancel);

        // 点击拍照
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below Marshmallow the check is skipped and the photo is taken straight away; on
                // later releases a missing camera or write permission starts request 1.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(SystemCameraActivity.this,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    takePhoto();
                }
            }
        });

        // 点击选择照片
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery path asks only for write storage, under request code 2.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(SystemCameraActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                } else {
                    pickPhotos();
                }
            }
        });

        // 点击退出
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
        // This is the same fixed temp file PhotoActivity uses, replaced on every capture.
        String pathStr = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";
        File pathFile = new File(pathStr);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        String fileStr = pathStr + "IMG_temp.jpg";
        File file = new File(fileStr);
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
        // The camera writes the full image to photoUri, and onActivityResult reads it from there.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // 启动拍照activity
        ((Activity) context).startActivityForResult(intent, PHOTO_REQUEST_CODE);
    }

    /**
     * 选择照片（详细配置见 PhotoPickerActivity）
     */
    private void pickPhotos() {
        // Every picker option is passed as a string, including the numeric limit and the request
        // code "-1"; the selection comes back as PHOTO_PICKER_SELECTED_LIST.
        Intent intent = new Intent(context, PhotoPickerActivity.class);
        Bundle mBundle = new Bundle();
        // 工具栏背景色
        mBundle.putString("TOOL_BAR_BG_COLOR", "#1ca4e6");
        // 最大可选数
        mBundle.putString("MAX_SELECT_PIC_NUMS", "" + picNum);
        // 确定按钮文字
        mBundle.putString("CONFIRM_BTN_TEXT", "确认");
        // 是否需要显示状态栏
        mBundle.putString("IS_NEED_SHOW_STATUS_BAR", "false");
        // 请求码
        mBundle.putString("REQUEST_CODE", "-1");

        intent.putExtras(mBundle);
        // 启动选择图片Activity
        ((Activity) context).startActivityForResult(intent, PHOTO_PICKER_REQUEST_CODE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate, so the URI is still known when the camera returns to
        // a recreated activity.
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Every result must be granted; a single denial shows a toast and stops.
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
                // Only the first result is checked, because request 2 asks for one permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickPhotos();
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

        Intent rtnIntent = new Intent();
        // 每次拍照、选择都要清空暂存
        PhotoResult.paths = "";
        // Any result that is not OK, from either request, counts as a cancel.
        if (resultCode == Activity.RESULT_OK) {
            String[] mSelectedPaths = null;

            switch (requestCode) {
                case PHOTO_REQUEST_CODE:
                    // 拍照
                    mSelectedPaths = new String[]{photoUri.toString()};
                    break;
                case PHOTO_PICKER_REQUEST_CODE:
                    // 相册选择
                    mSelectedPaths = data.getStringArrayExtra("PHOTO_PICKER_SELECTED_LIST");
                    break;
            }

            if (requestCode == PHOTO_PICKER_REQUEST_CODE) {
                // 压缩相册选择的照片
                for (String selectedPath : mSelectedPaths) {
                    // Every entry gets a trailing comma, and a failed compression adds an empty
                    // field, so positions still match the selection: if the first of two fails,
                    // the result is ",B" after trimming. Base64 text contains no commas, so the
                    // separator cannot be confused with the data.
                    if (selectedPath != null && !"".equals(selectedPath)) {
                        // 压缩后的图片数据用 逗号 隔开
                        PhotoResult.paths += compressFile(selectedPath) + ",";
                    }
                }
                // 如果只选择了一张，则返回文件类型和大小
                if (requestCode == PHOTO_PICKER_REQUEST_CODE && picNum == 1) {
                    // Takes the text after the last dot, so "/sdcard/a/b.jpg" gives "jpg"; with no
                    // dot, lastIndexOf returns -1 and the whole path comes back. size is always
                    // 0.00.
                    rtnIntent.putExtra("type", mSelectedPaths[0].substring(mSelectedPaths[0].lastIndexOf(".")+1));
                    rtnIntent.putExtra("size", 0.00);
                }
                // 去掉最后一个逗号
                if (!"".equals(PhotoResult.paths)) {
                    // Only the trailing comma is cut: "A,B," becomes "A,B".
                    PhotoResult.paths = PhotoResult.paths.substring(0, PhotoResult.paths.length() - 1);
                }
                setResult(RESULT_OK, rtnIntent);
                finish();
            } else {
                // 压缩拍的照片
                PhotoResult.paths += compressUri(photoUri) + ",";
                // 去掉最后一个逗号
                if (!"".equals(PhotoResult.paths)) {
                    // The string always ends with a comma here, so the trim always runs and leaves
                    // one Base64 string, or "" if compression failed.
                    PhotoResult.paths = PhotoResult.paths.substring(0, PhotoResult.paths.length() - 1);
                }
                // 返回图片类型
                rtnIntent.putExtra("type", photoUri.toString().substring(mSelectedPaths[0].lastIndexOf(".")+1));

                // rtnIntent carries only "type", the extension after the URI's last dot ("jpg" for
                // IMG_temp.jpg); the image data is in PhotoResult.paths.
                setResult(RESULT_OK, rtnIntent);
                finish();
            }
        } else {
            // 取消
            PhotoResult.paths = "back";
            // A cancel still reports RESULT_OK; callers recognise it by PhotoResult.paths being
            // "back".
            setResult(RESULT_OK, rtnIntent);
            finish();
        }

    }

    /**
     * 压缩图片
     *
     * @param path 图片地址
     * @return 压缩后图片的 Base64 字符串，失败时为空串
     */
    private String compressFile(String path) {
        // Null or empty paths skip everything and return "".
        if (path != null && !"".equals(path)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the image's dimensions, not its pixels.
            opts.inJustDecodeBounds = true;
            opts.inSampleSize = 1;

            BitmapFactory.decodeFile(path, opts);
            // 按图片高度估算解码后的大小
            int imageHeight = opts.outHeight;
            // RGB_565 uses 2 bytes per pixel, and the estimate treats the image as height by
            // height.
            long length = imageHeight * imageHeight * 2;

            // 768 * 32 * 1024 = 25,165,824 bytes. Each pass doubles inSampleSize and reads the
            // bounds again: a height of 4000 gives 32,000,000, which is over the limit, so a
            // sample size of 2 gives height 2000 and 8,000,000, and the loop stops. An unreadable
            // file reports height -1, which gives 2, so the loop is skipped.
            final long FIXED_SIZE = 768 * 32 * 1024;
            while (length > FIXED_SIZE) {
                opts.inSampleSize *= 2;
                BitmapFactory.decodeFile(path, opts);
                imageHeight = opts.outHeight;
                length = imageHeight * imageHeight * 2;
            }

            // The second pass decodes the pixels at the chosen sample size, as RGB_565.
            opts.inJustDecodeBounds = false;

            opts.inPreferredConfig = Bitmap.Config.RGB_565;

            FileInputStream fis = null;
            Bitmap bitmap = null;
            boolean transout = false;
            try {
                try {
                    fis = new FileInputStream(path);
                    // Decoding through the file descriptor comes first; any exception falls back
                    // to decodeFile with the same options.
                    bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, opts);
                } catch (Exception e) {
                    bitmap = BitmapFactory.decodeFile(path, opts);
                }
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // A null bitmap, for example from an unreadable file, gives "".
            if (bitmap == null) {
                return "";
            }
            try {
                ByteArrayOutputStream outs = new ByteArrayOutputStream();
                transout = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outs);
                bitmap.getByteCount();
                // Recycling frees the pixels once they are compressed; the JPEG bytes stay in
                // outs.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    System.gc();
                }
                if (transout) {
                    // NO_WRAP keeps the Base64 text on one line, so it can be joined with commas.
                    return Base64.encodeToString(outs.toByteArray(), Base64.NO_WRAP);
                } else {
                    return "";
                }
            } catch (OutOfMemoryError e) {
                // Running out of memory while compressing gives "".
                e.printStackTrace();
                return "";
            }

        }
        return "";
    }

    /**
     * 压缩图片
     * @param uri 图片地址
     * @return 压缩后图片的 Base64 字符串，失败时为空串
     */
    private String compressUri(Uri uri) {
        if (uri != null) {
            Bitmap bitmap = null;
            InputStream image_stream = null;
            try {
                //得到图片
                image_stream = context.getContentResolver().openInputStream(uri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Each side is always halved, with no size check: a 4000x3000 photo decodes at
                // 2000x1500.
                options.inSampleSize = 2;
                bitmap = BitmapFactory.decodeStream(image_stream, null, options);
                try {
                    image_stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 根据质量压缩图片
                ByteArrayOutputStream baosCompress = new ByteArrayOutputStream();
                // A null bitmap or a failed compress falls through to "".
                if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baosCompress)) {
                    byte[] buffer = baosCompress.toByteArray();
                    byte[] bt = Base64.encode(buffer, Base64.NO_WRAP);

                    // Base64 output is ASCII, so the default charset turns it into the same text.
                    return  new String(bt);
                }

            } catch (FileNotFoundException e) {
                // An unopenable URI prints the stack trace and falls through to "".
                e.printStackTrace();
            }
        }

        return "";
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with no result and leaves PhotoResult.paths unchanged, so it still holds
        // the value from the previous run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
