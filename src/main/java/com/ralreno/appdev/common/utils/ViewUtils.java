/*
 * Builds a click-to-open, auto-cancelling notification for the app, plus thin wrappers that read a
 * view's current width and height.
 */
package com.ralreno.appdev.common.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

public class ViewUtils {

    /**
     * 获取通知对象
     *
     * @param context 上下文对象
     * @param title   通知标题
     * @param message 通知内容
     * @param intent  通知点击的跳转页
     */
    public static Notification getNotification(Context context, String title, String message,
                                               Intent intent) {
        ApplicationInfo appInfo = null;
        // A null or empty title is replaced by the application label from PackageManager; appInfo
        // is filled only on this path, and a failed lookup makes the whole method return null.
        if (title == null || "".equals(title)) {
            try {
                PackageManager pm = context.getPackageManager();
                appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
                title = (String) pm.getApplicationLabel(appInfo);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        Notification notification = null;

        // The PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, so an existing matching
        // PendingIntent takes this intent's extras; the icon comes from the looked-up appInfo or
        // else from the context's own application info.
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(
                        message)
                .setContentIntent(
                        PendingIntent.getActivity(
                                context,
                                0,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT))
                .setSmallIcon(appInfo != null ? appInfo.icon : context.getApplicationInfo().icon)
                .setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true);
        // build() exists from API 16, API 11 to 15 use getNotification(), and below API 11 the
        // method returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            notification = builder.getNotification();
        }
        return notification;
    }


    /**
     * Returns 0 until the view has been laid out.
     */
    public static int getWidth(View view) {
        return view.getWidth();
    }

    public static int getHeight(View view) {
        return view.getHeight();
    }
}
