/*
 * Static helpers that test and request Android runtime permissions. The check methods ask the
 * package manager synchronously. applyPermission instead hands a BaseView to Controller, which
 * supplies a Fragment to issue the request and routes the system's answer back into that BaseView.
 * The outcome reaches the caller only through the listener, so callers must act inside it rather
 * than after the call returns.
 */
package com.ralreno.appdev.common.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.ralreno.appdev.common.callback.CommonDataChangeListener;
import com.ralreno.appdev.common.life.BaseView;
import com.ralreno.appdev.common.life.Controller;

public class PermissionUtils {

    public static boolean checkPermission(Context context, String permission) {
        PackageManager pm = context.getPackageManager();
        return pm.checkPermission(permission, context.getPackageName()) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stops at the first permission that is not granted; an empty array yields true.
     */
    public static boolean checkPermission(Context context, String[] permissions) {
        PackageManager pm = context.getPackageManager();
        for (String per : permissions) {
            boolean has = pm.checkPermission(per, context.getPackageName()) ==
                    PackageManager.PERMISSION_GRANTED;
            if (!has) {
                return false;
            }
        }
        return true;
    }

    /**
     * The context must be an Activity because it is cast for Controller; a null or empty array
     * returns without ever calling the listener.
     */
    public static void applyPermission(Context context, final String[] permissions,
                                       final CommonDataChangeListener<Boolean> listener) {
        if (permissions == null || permissions.length == 0) {
            return;
        }
        Controller.getInstance().operate((Activity) context, new BaseView() {
            @Override
            public void operate(Activity activity, Fragment fragment) {
                fragment.requestPermissions(permissions, 300);
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
                    grantResults) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                // A single denial decides the answer: for results {GRANTED, DENIED} the loop
                // reports false at the second entry and stops.
                for (int grant : grantResults) {
                    if (grant != PackageManager.PERMISSION_GRANTED) {
                        if (listener != null) {
                            listener.onChange(false);
                        }
                        return;
                    }
                }

                // An interrupted request answers with no results: nothing was granted.
                if (listener != null) {
                    listener.onChange(grantResults.length > 0);
                }
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {

            }
        });
    }

    /**
     * Runtime permission requests exist from API 23 (M) on; earlier versions grant permissions at
     * install time.
     */
    public static boolean shouldCheckPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * 判断是否授权成功
     *
     * @return true , 已经获取，false 未获取
     */
    public static boolean hasPermission(Context context, String[] permissions) {
        // Same all-or-nothing rule as the array checkPermission, but checked through
        // ActivityCompat.checkSelfPermission; an empty array gives true.
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager
                    .PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

}
