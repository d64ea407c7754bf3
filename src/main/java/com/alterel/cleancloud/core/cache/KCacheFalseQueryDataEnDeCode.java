/*
 * Builds the encoded request body for a false-data query and decodes its response. Both directions
 * XOR data with a key and guard it with a CRC32. The encoder writes the fields first, then XORs
 * them, then computes the CRC. The decoder undoes the XOR, checks the length and CRC, and only
 * then parses the version, lifetime and id list.
 */
package com.alterel.cleancloud.core.cache;

import com.alterel.cleancloud.core.commondata.KFalseData;
import com.alterel.cleancloud.core.util.EnDeCodeUtils;

import java.util.zip.CRC32;

public class KCacheFalseQueryDataEnDeCode {
	/**
	 * post包头大小
	 */
	public static final int QUERY_POST_DATA_HEAD_SIZE = 2*2+4*2+6+16;
	/**
	 * 4 字节长度
	 * 4 字节CRC
	 */
	private static final int FALSE_DATA_HEADER_SIZE = 2*4;

	/**
	 * - 4 字节版本号
	 * - 4 字节cloud数据生命时间
	 * - 4 字节cloud 数据包个数
	 */
	private static final int SIGNID_HEADER_SIZE = 3*4;
	
	
	public static byte[] getPostData(
			int pkgLibVersion,
			short channelId,
 			int version,
 			byte[] lang,
 			byte[] uuid,
 			byte[] encodekey) {
		// Short lang, uuid or key arrays would make the fixed-size copies below fail, so null is
		// returned instead.
		if (null == lang || lang.length < 6 || null == uuid
				|| uuid.length < 16 || null == encodekey || encodekey.length < 1) {
			return null;
		}
		// 包头 + 4 字节KPkgLibVersion
		short datasize = QUERY_POST_DATA_HEAD_SIZE + 4;

		byte[] data = new byte[datasize];

		// Layout: size at 0, CRC at 2..5, channel at 6, version at 8, lang at 12..17, uuid at
		// 18..33, lib version at 34..37.
		EnDeCodeUtils.copyShortToBytes(datasize, data, 0);
		// 4,2字节渠道号
		EnDeCodeUtils.copyShortToBytes(channelId, data, 4 + 2 + 0);
		// 4,4 字节版本号
		EnDeCodeUtils.copyIntToBytes(version, data, 4 + 2 + 2);
		// 4,6 国家歩昼語言
		System.arraycopy(lang, 0, data, 4 + 2 + 2 + 4, 6);
		// uuid 16字节
		System.arraycopy(uuid, 0, data, 12 + 6, 16);
		// KPkgLibVersion 4 版本号
		EnDeCodeUtils.copyIntToBytes(pkgLibVersion, data, 12 + 6 + 16);

		// en-decode
		EnDeCodeUtils.xorEncodeBytes(data, 8, data.length - 8, encodekey);

		// The CRC covers bytes 6..37 after XOR, plus the key, so it must run after encoding; its
		// own slot at 2..5 lies outside the range.
		CRC32 crc32 = new CRC32();
		crc32.update(data, 6, data.length - 6);
		crc32.update(encodekey);
		int crcvalue = (int) crc32.getValue();

		EnDeCodeUtils.copyIntToBytes(crcvalue, data, 2);

		return data;
	}
	
	public static class FalseQuryResult {
		public int mErrorCode;
		public String mErrorMsg;
		public KFalseData.CachePkgQueryFalseData mFalseData;
		
		public FalseQuryResult() {
			mErrorCode = -1;
		}
	}
	
	public static FalseQuryResult decodeAndGetFalseData(
			byte[] respone,// cloud 返回数据
			byte[] decodekey) { //解密key

		// mFalseData is never null, and mErrorCode stays -1 unless the id data parses.
		FalseQuryResult result = new FalseQuryResult();
		result.mFalseData = new KFalseData.CachePkgQueryFalseData();

		result.mErrorCode = -1;

		if (null == respone) {
			return result;
		}

		if (respone.length < FALSE_DATA_HEADER_SIZE) {
			return result;
		}

		// Decodes the caller's array in place, so the raw response is lost.
		EnDeCodeUtils.xorEncodeBytes(respone, 0, respone.length, decodekey);
		
		// 长度
		int datasize = EnDeCodeUtils.bytesToInt(respone, 0);

		// The declared length must fit the array and exceed the 8-byte header; the CRC covers
		// bytes 8 up to that length.
		if (datasize > respone.length || datasize <= FALSE_DATA_HEADER_SIZE) {
			return result;
		}
		
		// crc
		int checkcrcvvalue = EnDeCodeUtils.bytesToInt(respone, 4);

		CRC32 crc32 = new CRC32();
		crc32.update(respone, FALSE_DATA_HEADER_SIZE, datasize
				- FALSE_DATA_HEADER_SIZE);
		int crcvalue = (int) crc32.getValue();

		if (checkcrcvvalue != crcvalue) {
			return result;
		}

		// 解包头名单
		KFalseData.SignIdData falsePkgIdData = null;
		int pkgIdDataOffset = FALSE_DATA_HEADER_SIZE;
		// Parsing starts right after the header but is bounded by the full array length, not by
		// datasize.
		falsePkgIdData = getFalseSignIdData(respone, pkgIdDataOffset);
		
		if (falsePkgIdData != null) {
			result.mErrorCode = 0;
			result.mFalseData.mFalsePkgIdData = falsePkgIdData;
		}
		
		return result;
	}
	
	private static KFalseData.SignIdData getFalseSignIdData(byte[] data,
			int offset) {
		int length = data.length;

		int vaildsize = length - offset;
		if (vaildsize < (SIGNID_HEADER_SIZE)) {
			return null;
		}

		int version = EnDeCodeUtils.bytesToInt(data, offset);

		int cacheLifeTime = EnDeCodeUtils.bytesToInt(data, offset + 4);

		int count = EnDeCodeUtils.bytesToInt(data, offset + 8);

		// The array must hold the 12-byte header plus 4 bytes per id; a count of zero or less
		// leaves the id array null.
		if (vaildsize < (SIGNID_HEADER_SIZE + (count * 4))) {
			return null;
		}
		
		int idoffset = offset + SIGNID_HEADER_SIZE;

		int[] ids = null;
		if (count > 0) {
			ids = new int[count];
			for (int i = 0; i < count; i++) {
				ids[i] = EnDeCodeUtils.bytesToInt(data, idoffset + (i * 4));
			}
		}
		
		KFalseData.SignIdData result = new KFalseData.SignIdData();
		result.mVersion = version;
		result.mCacheLifeTime = cacheLifeTime;
		result.mFalseIds  = ids;
		
		return result;
	}
	
}
