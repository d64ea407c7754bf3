/*
 * Declares three static native methods that take strings, lengths and keys and return byte arrays,
 * with their bodies supplied through JNI.
 */
package com.alterel.kinfoc;

/**
 * infoc 使用的 jni 类
 */
public class a {
    public static native byte[] a(String cache, String salt, String key, int len, String publicKey);

    public static native byte[] c(String cache, int len, String key);

    public static native byte[] d(byte[] input, int input_len, int key, int isDirectMem);
}
