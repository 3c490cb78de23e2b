/*
 * Delivers a value to a CommonDataChangeListener, skipping the call when the listener is null.
 */
package com.ralreno.appdev.common.view;

import com.ralreno.appdev.common.callback.CommonDataChangeListener;

public class Utils {
    public static <T> void callback(CommonDataChangeListener<T> resultCallback, T data) {
        if (resultCallback != null) {
            resultCallback.onChange(data);
        }
    }
}
