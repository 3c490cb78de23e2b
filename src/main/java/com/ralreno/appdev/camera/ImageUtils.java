/*
 * Straightens photos from their EXIF orientation. getRotationDegree maps the orientation tag to 0,
 * 90, 180 or 270 degrees. rotate decodes the image, turns it by the given angle, overwrites the
 * same path with a full-quality JPEG and resets the tag to normal, so viewers do not rotate it a
 * second time. Both methods print and swallow errors instead of throwing.
 */
package com.ralreno.appdev.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 图片旋转工具
 */
public class ImageUtils {

    /**
     * 读取图片EXIF中的旋转角度
     * @param path 图片路径
     * @return 90、180、270，其余（或读取失败）为0
     */
    public static int getRotationDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            // A missing tag reads as ORIENTATION_NORMAL; mirrored or transposed orientations are
            // not matched below, so they fall into default and give 0.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    degree = 0;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * 将图片旋转degree度后以JPEG写回path，并把EXIF方向重置为正常
     * @param context 上下文
     * @param uri 图片的Uri（无法按路径解码时使用）
     * @param degree 旋转角度
     * @param path 图片路径
     */
    public static void rotate(Context context, Uri uri, int degree, String path) {
        if (path == null) {
            return;
        }
        // The image is decoded from the path first; the Uri is only a fallback when that decode
        // returns null.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null && uri != null) {
            InputStream inputStream = null;
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // createBitmap can return the source bitmap itself, for example when degree is 0. That is
        // why the finally block recycles rotated only when it differs from bitmap, so one object
        // is never recycled twice.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            rotated.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            // The stream is closed and nulled before the EXIF rewrite, so the attributes are saved
            // on the finished JPEG and the finally block does not close it again.
            fos.close();
            fos = null;
            // 图片已转正，方向标记改为正常
            ExifInterface exifInterface = new ExifInterface(path);
            exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            exifInterface.saveAttributes();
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
            if (rotated != bitmap) {
                rotated.recycle();
            }
            bitmap.recycle();
        }
    }
}
