/*
 * Packs and masks the binary request packets shared by all cloud queries. newPostData lays out the
 * 34-byte header, callers write their body after it, then encodePostData masks everything from
 * byte 8 and stamps a CRC32 at bytes 2 to 5; xorEncodeBytes also unmasks replies.
 */
package com.alterel.cleancloud.core.util;

import java.util.zip.CRC32;

/**
 * 云端查询数据包的编解码工具，多字节字段一律按大端(网络字节序)存放
 */
public class EnDeCodeUtils {
    /**
     * Header layout: size at 0-1, checksum at 2-5, channel at 6-7, version at 8-11, language at
     * 12-17, uuid at 18-33.
     */
    public static final int QUERY_POST_DATA_HEAD_SIZE = 34;


    public static void copyShortToBytes(short value, byte[] bytes, int pos) {
        bytes[pos] = (byte) (value >> 8);
        bytes[pos + 1] = (byte) value;
    }

    public static void copyIntToBytes(int value, byte[] bytes, int pos) {
        bytes[pos] = (byte) (value >> 24);
        bytes[pos + 1] = (byte) (value >> 16);
        bytes[pos + 2] = (byte) (value >> 8);
        bytes[pos + 3] = (byte) value;
    }

    public static int bytesToInt(byte[] bytes, int pos) {
        // Each byte is masked with 0xFF first so sign extension does not set the upper bits.
        return ((bytes[pos] & 0xFF) << 24) | ((bytes[pos + 1] & 0xFF) << 16)
                | ((bytes[pos + 2] & 0xFF) << 8) | (bytes[pos + 3] & 0xFF);
    }

    /**
     * 从pos开始的len个字节与key循环异或(就地)，key[0]对应pos
     */
    public static void xorEncodeBytes(byte[] bytes, int pos, int len, byte[] key) {
        for (int i = 0; i < len; i++) {
            // XOR is its own inverse, so the same call both masks and unmasks.
            bytes[pos + i] ^= key[i % key.length];
        }
    }

    /**
     * 把十六进制串(如md5)写入bytes的pos处，写入字节数为串长的一半
     */
    public static void copyHexStringToBytes(String hex, byte[] bytes, int pos) {
        // Example: "0a1b" writes 0x0a at pos and 0x1b at pos+1; a trailing odd character is
        // ignored.
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            bytes[pos + i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
    }

    /**
     * 分配整个请求包并填好包头(大小、渠道号、版本、语言、uuid)，bodySize为包体大小
     */
    public static byte[] newPostData(int bodySize, short channelId, int version, byte[] lang, byte[] uuid, byte[] encodekey) {
        // A short language or uuid array or an empty key returns null, which the codecs pass on as
        // a null packet.
        if (null == lang || lang.length < 6 || null == uuid || uuid.length < 16
                || null == encodekey || encodekey.length < 1) {
            return null;
        }
        short datasize = (short) (QUERY_POST_DATA_HEAD_SIZE + bodySize);
        byte[] data = new byte[QUERY_POST_DATA_HEAD_SIZE + bodySize];
        copyShortToBytes(datasize, data, 0);
        copyShortToBytes(channelId, data, 6);
        copyIntToBytes(version, data, 8);
        System.arraycopy(lang, 0, data, 12, 6);
        System.arraycopy(uuid, 0, data, 18, 16);
        // Bytes 2 to 5 stay zero until encodePostData fills in the checksum.
        return data;
    }

    /**
     * 从第8字节起异或加密，再把CRC32(第6字节起的数据+key)写到第2字节
     */
    public static void encodePostData(byte[] data, byte[] encodekey) {
        xorEncodeBytes(data, 8, data.length - 8, encodekey);
        CRC32 crc32 = new CRC32();
        // The checksum covers the channel and the masked rest but not the size field or the
        // checksum slot itself.
        crc32.update(data, 6, data.length - 6);
        crc32.update(encodekey);
        copyIntToBytes((int) crc32.getValue(), data, 2);
    }
}
