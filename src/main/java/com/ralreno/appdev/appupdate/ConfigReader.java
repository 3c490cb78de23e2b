/*
 * Looks up the ThreeDesSecretLib.encrypt form of the key in the CONFIG resource bundle and returns
 * the decypt form of its value; an absent key returns an empty string.
 */
package com.ralreno.appdev.appupdate;

import com.ralreno.appdev.threedes.ThreeDesSecretLib;

import java.util.ResourceBundle;

/**
 * 资源文件读取工具类
 */
public final class ConfigReader {

    /**
     * 获取配置文件某个key对应的值 ---- 需密文解密
     */
    public static String getConfig(String key) {
        String config = "";
        ResourceBundle bundle = ResourceBundle.getBundle("CONFIG");
        String eKey = ThreeDesSecretLib.encrypt(key);
        if (bundle.containsKey(eKey)) {
            config = ThreeDesSecretLib.decypt(bundle.getString(eKey));
        }
        return config;
    }
}
