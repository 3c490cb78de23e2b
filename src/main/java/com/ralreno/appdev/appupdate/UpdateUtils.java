/*
 * Static helpers for an app-update flow: they compare dotted version strings, read the installed
 * app's version name, build the download notification that shows a caller-supplied RemoteViews,
 * and format a number to at most two decimals. The class is final and keeps no state, so each call
 * stands alone.
 */
package com.ralreno.appdev.appupdate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.text.DecimalFormat;

public final class UpdateUtils {

    /**
     * 比较两个版本号的大小
     *
     * @param v1 v1
     * @param v2 v2
     * @return v1>v2 1
     * v1<v2 -1
     * v1=v2 0
     */
    public static int compareVersion(String v1, String v2) {
        // Identical strings return 0 before any parsing, so two equal strings compare equal even
        // when their parts are not numbers.
        if (v1.equals(v2)) {
            return 0;
        }
        // Parts are split on literal dots, and each part read below goes through Integer.parseInt,
        // so a part that is empty or not a number throws NumberFormatException.
        String[] version1Array = v1.split("\\.");
        String[] version2Array = v2.split("\\.");
        int minSize = Math.min(version1Array.length, version2Array.length);
        int diff = 0;
        int i = 0;
        // The loop stops at the first part that differs and leaves that difference in diff; if it
        // runs out of shared parts, diff keeps the last 0. Example: "1.10" against "1.9" gives 0
        // and then 10 - 9 = 1, so the result is 1.
        while (i < minSize && (diff = Integer.parseInt(version1Array[i])
                - Integer.parseInt(version2Array[i])) == 0) {
            i++;
        }
        // Here i equals the shorter length, so only the longer array has parts left, and it wins
        // only if one of them is non-zero: "1.2.0" against "1.2" gives 0, and "1.2.1" against
        // "1.2" gives 1.
        if (diff == 0) {
            for (int i1 = i; i1 < version1Array.length; i1++) {
                if (Integer.parseInt(version1Array[i1]) > 0)
                    return 1;
            }
            for (int i2 = i; i2 < version2Array.length; i2++) {
                if (Integer.parseInt(version2Array[i2]) > 0)
                    return -1;
            }
            return 0;
        } else {
            return diff > 0 ? 1 : -1;
        }
    }

    /**
     * 获取当前手机应用的版本
     *
     * @param context context
     * @return 当前应用的版本号
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        // Stays null when the package lookup fails, so callers get null instead of an exception.
        String versionName = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static Notification buildNotification(final Context context, String appName,
                                                 String notifyTitle, RemoteViews remoteViews) {

        String app;
        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        // Only the exact empty string falls back to the app's label; a null appName is passed on
        // as a null title.
        if ("".equals(appName)) {
            app = (String) pm.getApplicationLabel(applicationInfo);
        } else {
            app = appName;
        }

        // Stays null only below Honeycomb, where neither build call runs.
        Notification noti = null;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // 在Android 8.0以上设备 NotificationChannel
            String notificationNO = "appUpdate";
            String channelName = "应用更新";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(notificationNO, channelName, importance);
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{0});

            manager.createNotificationChannel(channel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationNO);
            builder.setChannelId(notificationNO)
                    .setSmallIcon(applicationInfo.icon)
                    .setContentTitle(app)
                    .setContentText(notifyTitle)
                    .setAutoCancel(true)
                    .setCustomContentView(remoteViews);
            noti = builder.build();
        } else {
            // Before 8.0, DEFAULT_ALL turns on the default sound, vibration and lights, unlike the
            // silent channel path.
            Notification.Builder builder = new Notification.Builder(context)
                    .setContentTitle(app)
                    .setContentText(notifyTitle)
                    .setSmallIcon(applicationInfo.icon)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL);

            // setCustomContentView exists only from Nougat on, so older releases take the view
            // through setContent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setCustomContentView(remoteViews);
            } else {
                builder.setContent(remoteViews);
            }
            // build() only exists from Jelly Bean on, so Honeycomb through Ice Cream Sandwich use
            // the older getNotification().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                noti = builder.build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // noinspection deprecation
                noti = builder.getNotification();
            }
        }

        return noti;
    }

    /**
     * 格式化大小，保留2位小数
     *
     * @param bytes byte
     * @return 格式化后的大小
     */
    public static String formatSize(double bytes) {
        // The pattern keeps up to two decimals, drops trailing zeros and uses the default locale's
        // separator: 2.0 gives "2" and 3.14159 gives "3.14". The value is formatted as passed in,
        // with no unit conversion.
        DecimalFormat df = new DecimalFormat("0.##");
        return df.format(bytes);
    }

}
