/*
 * 本地库 des：为 com.ralreno.appdev.threedes.KeyManager 提供 3DES 参数，
 * ThreeDesSecretLib 用它们加解密（DESede，CBC，PKCS5 填充，8 字节 IV，24 字节密钥）。
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_ralreno_appdev_threedes_KeyManager_keyFromJNI(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "AppDev-Hybrid-3DES-Key24");
}

JNIEXPORT jstring JNICALL
Java_com_ralreno_appdev_threedes_KeyManager_cipherFromJNI(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "DESede/CBC/PKCS5Padding");
}

JNIEXPORT jstring JNICALL
Java_com_ralreno_appdev_threedes_KeyManager_ivParamFromJNI(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "h5Bridge");
}

JNIEXPORT jstring JNICALL
Java_com_ralreno_appdev_threedes_KeyManager_algorithmFromJNI(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "DESede");
}
