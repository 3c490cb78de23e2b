/*
 * Loads native library "des" on first use and exposes four native methods returning cipher setting
 * strings.
 */
package com.ralreno.appdev.threedes;

public class KeyManager {

    static {
        System.loadLibrary("des");
    }

    public static native String keyFromJNI();

    public static native String cipherFromJNI();

    public static native String ivParamFromJNI();

    public static native String algorithmFromJNI();

}
