/*
 * Holds the per-client values every query request header needs, with defaults for the channel and
 * the masking keys, and setters that bring language and uuid to the fixed widths
 * EnDeCodeUtils.newPostData checks.
 */
package com.alterel.cleancloud.core.commondata;

import com.alterel.cleancloud.core.util.EnDeCodeUtils;

import java.nio.charset.Charset;

/**
 * 云端查询post包的配置: 渠道号、版本、语言、uuid及加解密key
 */
public class KPostConfigData {
    /** 本项目的渠道号(包头第6字节起，明文) */
    public static final short CHANNEL_ID = 0x0A51;
    /** 请求包从第8字节起用此key异或 */
    public static final String POST_DATA_ENCODE_KEY = "aR7#kq2Lz";
    /** 应答包从第0字节起用此key异或 */
    public static final String RESPONSE_DECODE_KEY = "m4Vt!x9Pe";

    public short mChannelId = CHANNEL_ID;
    public int mVersion;
    /**
     * Six bytes, matching the language slot at header offset 12; newPostData rejects shorter
     * arrays.
     */
    public byte[] mLang = new byte[6];
    public byte[] mUuid = new byte[16];
    public byte[] mPostDataEnCodeKey = POST_DATA_ENCODE_KEY.getBytes(Charset.forName("US-ASCII"));
    public byte[] mResponseDecodeKey = RESPONSE_DECODE_KEY.getBytes(Charset.forName("US-ASCII"));

    /**
     * 语言串取前6个字节，不足补0
     */
    public void setLanguage(String language) {
        mLang = new byte[6];
        if (language != null) {
            byte[] bytes = language.getBytes(Charset.forName("US-ASCII"));
            // Example: "en_US" fills five bytes and leaves the sixth 0, while "zh_CN_x" is cut to
            // its first six bytes.
            System.arraycopy(bytes, 0, mLang, 0, Math.min(bytes.length, mLang.length));
        }
    }

    /**
     * @param uuid 32位十六进制串，转为16字节
     */
    public void setOthers(String uuid, int version) {
        mVersion = version;
        mUuid = new byte[16];
        EnDeCodeUtils.copyHexStringToBytes(uuid, mUuid, 0);
    }
}
