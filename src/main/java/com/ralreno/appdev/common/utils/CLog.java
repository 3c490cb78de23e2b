/*
 * Logs an error using the simple name of the given class as the tag.
 */
package com.ralreno.appdev.common.utils;

import android.util.Log;

/**
 * 日志
 */
public class CLog {

    public static void e(Class<?> clazz, String msg) {
        Log.e(clazz.getSimpleName(), msg);
    }
}
