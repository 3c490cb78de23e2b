/*
 * Encrypts and decrypts text with a Triple DES cipher whose key, transformation, IV and
 * key-factory algorithm come from native code, and exposes both operations to JavaScript in a
 * WebView. The static encrypt and decypt return Base64 text or plaintext, or null on any failure.
 * The JavaScript-facing overloads call them and send the page a call to its success or fail
 * function, given by name.
 */
package com.ralreno.appdev.threedes;

import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ralreno.appdev.common.utils.JsBridgeUtils;

import org.json.JSONObject;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ThreeDesSecretLib {
    /**
     * Read once when the class loads, which also loads the native library through KeyManager.
     */
    private static String key = KeyManager.keyFromJNI();
    private static String cipherTransformation = KeyManager.cipherFromJNI();
    private static String iv = KeyManager.ivParamFromJNI();
    private static String algorithm = KeyManager.algorithmFromJNI();

    public ThreeDesSecretLib(Handler handler) {
        this.handler = handler;
    }

    public ThreeDesSecretLib(WebView webView) {
        this.webView = webView;
    }

    private WebView webView;
    private Handler handler;

    public static String encrypt(String src) {
        try {
            // DESedeKeySpec uses the first 24 key bytes in the platform default charset and throws
            // InvalidKeyException if there are fewer; like any exception here, this makes the
            // method return null.
            DESedeKeySpec spec = new DESedeKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
            SecretKey desKey = keyFactory.generateSecret(spec);
            Cipher cipher = Cipher.getInstance(cipherTransformation);
            IvParameterSpec ips = new IvParameterSpec(iv.getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, desKey, ips);
            byte[] bytesResult=cipher.doFinal(src.getBytes("utf-8"));
            // Empty cipher output gives an empty string, otherwise the Base64 text from
            // Base64Codec, which may contain spaces.
            if(bytesResult.length==0){
                return "";
            }
            return new String(Base64Codec.encode(bytesResult));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @JavascriptInterface
    public void encrypt(String msg, String success, String fail) {
        String result = encrypt(msg);
        String jsFunc;
        if (result != null) {
            // Base64 output holds only letters, digits, '+', '/', '=' and spaces, so it goes
            // inside single quotes unchanged; success and fail are inserted into the script as
            // given.
            jsFunc = success + "('" + result + "');";
        } else {
            jsFunc = fail + "();";
        }
        JsBridgeUtils.send(webView, jsFunc);
    }

    public static String decypt(String encrypted) {
        try {
            DESedeKeySpec spec = new DESedeKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
            SecretKey desKey = keyFactory.generateSecret(spec);
            Cipher cipher = Cipher.getInstance(cipherTransformation);
            IvParameterSpec ips = new IvParameterSpec(iv.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, desKey, ips);
            // Input is Base64-decoded first; a character outside the alphabet throws inside the
            // try and also yields null.
            byte[] output = cipher.doFinal(Base64Codec.decode(encrypted));
            if (output.length == 0) return "";
            return new String(output, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }

    @JavascriptInterface
    public void decypt(String msg, String success, String fail) {
        String result = decypt(msg);
        String jsFunc;
        if (result != null) {
            // 明文可能含引号等字符，需转义为JS字符串字面量
            jsFunc = success + "(" + JSONObject.quote(result) + ");";
        } else {
            // A null result, meaning decoding or decryption failed, calls the fail function with
            // no arguments.
            jsFunc = fail + "();";
        }
        JsBridgeUtils.send(webView, jsFunc);
    }
}
