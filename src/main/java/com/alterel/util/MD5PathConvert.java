/*
 * Exposes one eagerly created shared instance through getInstance.
 */
package com.alterel.util;

/**
 * 路径与其md5路径串之间的转换，md5路径串见Md5Util.getFilePathMd5
 */
public class MD5PathConvert {
	private static MD5PathConvert sInstance = new MD5PathConvert();

	public static MD5PathConvert getInstance() {
		return sInstance;
	}
}
