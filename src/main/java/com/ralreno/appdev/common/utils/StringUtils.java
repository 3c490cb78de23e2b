/*
 * Hashes a string with MD5 and renders the digest as an uppercase hexadecimal string.
 */
package com.ralreno.appdev.common.utils;

import java.security.MessageDigest;

public class StringUtils {

    /**
     * MD5加密，返回大写十六进制字符串，出错时返回空串
     */
    public static String getMD5(String str) {
        String code = "";
        try {
            //使用MD5进行加密
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(str.getBytes());
            return bytesToHex(messageDigest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Java bytes are signed; adding 256 maps for example -1 to 255, so toHexString gives
            // "ff" rather than "ffffffff".
            int currentNumber = bytes[i];
            if (currentNumber < 0) {
                currentNumber += 256;
            }
            // Values below 16 get a leading zero so each byte takes exactly two characters: 10
            // becomes "0a", and the 16 MD5 bytes give 32 characters.
            if (currentNumber < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(currentNumber));
        }
        return sb.toString().toUpperCase();
    }
}
