/*
 * Resolves an image Uri to a filesystem path. A file Uri gives its path directly, and a content
 * Uri is queried for the MediaStore DATA column of its first row.
 */
package com.ralreno.appdev.camera;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Uri 与文件路径的转换
 */
public class FileUtils {

    /**
     * 取得图片Uri对应的文件路径
     * @param context 上下文
     * @param uri file 或 content 形式的Uri
     * @return 文件路径，无法得到时为 null
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = null;
            try {
                // Any query error is printed and falls through to the final null, and the cursor
                // is closed in every case.
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    // getColumnIndex returns -1 when the provider has no DATA column, so that case
                    // also ends in null.
                    if (index > -1) {
                        return cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Other schemes, a null scheme, an empty cursor and failed lookups all end here.
        return null;
    }
}
