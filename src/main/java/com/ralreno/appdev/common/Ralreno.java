/*
 * Shared static helpers: a licence check by package name, a main-thread toast for a failed check,
 * and one cached thread pool for background work.
 */
package com.ralreno.appdev.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ralreno.appdev.licence.LicenceService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 组件鉴权与公共线程池
 */
public final class Ralreno {

    /**
     * A cached pool creates threads on demand and reuses idle ones; nothing here shuts it down.
     */
    private static final ExecutorService EXECUTORS = Executors.newCachedThreadPool();

    /**
     * 组件鉴权：向授权服务查询本应用是否已获授权，未授权返回 true
     */
    public static boolean isUnValid(Context context) {
        return !LicenceService.isLicensed(context.getPackageName());
    }

    /**
     * 提示组件鉴权失败
     */
    public static void notice(final Context context) {
        // Posting to the main looper lets callers on bridge or pool threads show the toast, which
        // needs a Looper thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "组件鉴权失败", Toast.LENGTH_LONG).show();
            }
        });
    }

    public static ExecutorService getExecutors() {
        return EXECUTORS;
    }
}
