/*
 * Reports a file operation as success, or as an error with a message.
 */
package com.ralreno.appdev.fileoperate;

public interface FileOperateCallback {
    void onSuccess();

    void onError(String content);
}
