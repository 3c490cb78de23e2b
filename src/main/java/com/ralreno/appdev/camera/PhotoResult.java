/*
 * Holds in one static field the image data that SystemCameraActivity produces.
 */
package com.ralreno.appdev.camera;

public class PhotoResult {
    // 拍照或选择后压缩的图片Base64数据，用逗号隔开；取消时为 back
    public static String paths;
}
