/*
 * Stand-in for the wire layer of the clean-cloud query servers (residual and cache queries):
 * checks and un-XORs a query the SDK posts and XORs the JSON answer, with the project's own
 * channel id and keys (KPostConfigData). Used by the stand-in's POST handlers.
 * Request: 34-byte header (short size at 0, int CRC32 at 2, short channel at 6, int version at 8,
 * 6 language bytes at 12, 16 uuid bytes at 18), body from 34; big-endian; bytes from 8 XORed with
 * the post key; CRC32 over bytes 6.. then the key. Answer: UTF-8 JSON XORed from 0 with the response key.
 */
package com.alterel.stubs;

import com.alterel.cleancloud.core.commondata.KPostConfigData;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

public class CleanCloudWire {
	public static final int HEAD_SIZE = 34;

	/** A decoded query. */
	public static class Request {
		public int version;
		public String lang;
		public byte[] uuid;
		/** the plain body (after the header) */
		public ByteBuffer body;
	}

	/** The query in data, or null when its size, channel or CRC is wrong. */
	public static Request decode(byte[] data) {
		if (data == null || data.length <= HEAD_SIZE)
			return null;
		ByteBuffer buf = ByteBuffer.wrap(data);
		if ((buf.getShort(0) & 0xFFFF) != data.length || buf.getShort(6) != KPostConfigData.CHANNEL_ID)
			return null;
		byte[] key = KPostConfigData.POST_DATA_ENCODE_KEY.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(data, 6, data.length - 6);
		crc.update(key);
		if ((int) crc.getValue() != buf.getInt(2))
			return null;
		byte[] plain = data.clone();
		for (int i = 8; i < plain.length; i++)
			plain[i] ^= key[(i - 8) % key.length];
		ByteBuffer p = ByteBuffer.wrap(plain);
		Request r = new Request();
		r.version = p.getInt(8);
		r.lang = new String(plain, 12, 6, StandardCharsets.US_ASCII).replace("\0", "");
		r.uuid = Arrays.copyOfRange(plain, 18, 34);
		p.position(HEAD_SIZE);
		r.body = p.slice();
		return r;
	}

	/** The answer as the client reads it: UTF-8 JSON XORed from byte 0 with the response key. */
	public static byte[] encodeAnswer(String json) {
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		byte[] key = KPostConfigData.RESPONSE_DECODE_KEY.getBytes(StandardCharsets.US_ASCII);
		for (int i = 0; i < data.length; i++)
			data[i] ^= key[i % key.length];
		return data;
	}

	/** Lower-case hex md5 of the UTF-8 bytes of s (the stand-in's own digest, to check the client's). */
	public static String md5(String s) {
		try {
			return hex(java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lower-case hex of the bytes. */
	public static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xFF));
		return sb.toString();
	}

	/** "a/b" -> md5(a)+md5(b): the md5 path string of a relative path. */
	public static String md5Path(String relPath) {
		StringBuilder sb = new StringBuilder();
		for (String seg : relPath.split("/")) {
			if (seg.isEmpty())
				continue;
			if (sb.length() > 0)
				sb.append('+');
			sb.append(md5(seg));
		}
		return sb.toString();
	}
}
