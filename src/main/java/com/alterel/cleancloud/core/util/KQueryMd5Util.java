/*
 * Both public methods hash their input the same way, so directory and package keys share one
 * format: the MD5 of the UTF-8 bytes, hex-encoded by Miscellaneous.encodeHex.
 */
package com.alterel.cleancloud.core.util;

import com.ixvatra.security.update.Miscellaneous;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 云端查询用的md5: 对UTF-8字节取md5，小写十六进制
 */
public class KQueryMd5Util {

    /** 目录名(路径中的一段)的md5 */
    public static String getDirQueryMd5(String dirName) {
        return getMd5(dirName);
    }

    /** 包名的md5 */
    public static String getPkgQueryMd5(String pkgName) {
        return getMd5(pkgName);
    }

    private static String getMd5(String s) {
        // MD5 and UTF-8 are required on every Java platform, so both checked exceptions are only
        // rethrown unchecked. A null input throws NullPointerException.
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return Miscellaneous.encodeHex(md5.digest(s.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
