/*
 * Builds ACTION_VIEW intents that open a local file with a given MIME type, either one chosen by
 * the caller or the APK package type.
 */
package com.ralreno.appdev.fileoperate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * 按文件路径生成查看文件的Intent
 */
final class FileIntents {

    static Intent getMediaIntent(Context context, String path, String type) {
        return getViewIntent(context, path, type);
    }

    static Intent getApkIntent(Context context, String path) {
        return getViewIntent(context, path, "application/vnd.android.package-archive");
    }

    static Intent getViewIntent(Context context, String path, String type) {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
            intent.setDataAndType(uri, type);
        } else {
            intent.setDataAndType(Uri.fromFile(file), type);
        }
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
