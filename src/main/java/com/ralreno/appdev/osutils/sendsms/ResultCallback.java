/*
 * Callback with one result; the SMS code passes 1 on success, 0 on failure.
 */
package com.ralreno.appdev.osutils.sendsms;

public interface ResultCallback<T> {
     void onResult(T data);
}
