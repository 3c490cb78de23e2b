/*
 * Resolves a per-install device identifier and passes it to a RalrenoDataChangeListener. It tries
 * three sources in turn: a value cached in the "device_info" preferences, the ANDROID_ID setting,
 * then a random 32-character hex string kept in a file on storage. requestDeviceId sets this order
 * and caches whatever it finds, while loadOrCreateDeviceId does the file work. When storage
 * permission is missing, the file step waits for the permission result, so the listener may be
 * called after requestDeviceId has returned.
 */
package com.ralreno.appdev.osutils;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.ralreno.appdev.common.callback.RalrenoDataChangeListener;
import com.ralreno.appdev.common.life.BaseView;
import com.ralreno.appdev.common.life.Controller;
import com.ralreno.appdev.common.utils.PermissionUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

class DeviceIdHelper {

    /**
     * Identifier from the latest lookup, shared by all calls and also written by the permission
     * callback.
     */
    private static String dID;// 设备号

    /*
     * 获取设备唯一号
     */
    public static void requestDeviceId(final Context context, final RalrenoDataChangeListener listener) {
        final SharedPreferences sp = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
        dID = sp.getString("device_id", null);
        // Once any source has been cached, later calls return here; code -1 with an empty message
        // means success.
        if (!TextUtils.isEmpty(dID)) {
            listener.onHandleFinished(-1, dID, "");
            return;
        }
        //优先使用android_id
        dID = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty value falls through to the file-based identifier, and a usable one is
        // cached for the next call.
        if (dID != null && dID.length() > 0) {
            sp.edit().putString("device_id", dID).apply();
            listener.onHandleFinished(-1, dID, "");
            return;
        }
        //android_id不可用的情况下，用6.0权限申请方式获取磁盘读写权限
        if (!PermissionUtils.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //请求权限
            Controller.getInstance().operate((Activity) context, new BaseView() {
                // This path casts the context to Activity, so a caller without storage permission
                // must pass an Activity.
                @Override
                public void operate(Activity act, Fragment fragment) {
                    fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            52);
                }

                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    // An empty grantResults array counts as denial; only the first entry matters
                    // because one permission is requested, with code 52.
                    if (requestCode == 52&&grantResults.length>0&& PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                        dID = loadOrCreateDeviceId(context);
                        sp.edit().putString("device_id", dID).apply();
                        listener.onHandleFinished(-1, dID, "");
                    } else {
                        // Failure reports code 0, an empty identifier and a message saying there
                        // is no storage permission.
                        listener.onHandleFinished(0, "", "无存储权限");
                    }
                }
            });
        } else {
            dID = loadOrCreateDeviceId(context);
            sp.edit().putString("device_id", dID).apply();
            listener.onHandleFinished(-1, dID, "");
        }

    }

    private static String loadOrCreateDeviceId(Context context) {
        // Dash-free UUID of 32 hex characters. It is returned unless a saved value replaces it:
        // after this call creates the file, after an I/O error, or when the existing file's first
        // line is empty, in which case it is not written back.
        String uuid = java.util.UUID.randomUUID().toString().replace("-", "");
        String packageName = context.getPackageName();
        String dir;
        // With external storage mounted the file is <external>/<package>/system/system_file;
        // otherwise its folder is built from the data directory path.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + packageName + File.separator + "system";
        } else {
            dir = Environment.getDataDirectory().getAbsolutePath() + "system";
        }
        File parentDir = new File(dir);
        if (!parentDir.exists()) {
            // If mkdirs fails, createNewFile throws, the error is caught and the unsaved random
            // value is returned.
            parentDir.mkdirs();
        }
        File idFile = new File(parentDir, "system_file");
        if (!idFile.exists()) {
            FileWriter writer = null;
            try {
                // Writes only if this call created the file.
                if (idFile.createNewFile()) {
                    writer = new FileWriter(idFile, false);
                    writer.write(uuid);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            FileReader reader = null;
            BufferedReader bufferedReader = null;
            try {
                reader = new FileReader(idFile);
                bufferedReader = new BufferedReader(reader);
                // Only the first line is taken as the saved identifier.
                String saved = bufferedReader.readLine();
                if (!TextUtils.isEmpty(saved)) {
                    uuid = saved;
                }
                bufferedReader.close();
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return uuid;
    }

}
