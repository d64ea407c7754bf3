/*
 * Delegates to the cloud query helpers, so rule keys match cloud keys.
 */
package com.alterel.util;

import com.alterel.cleancloud.CleanCloudQueryStatistics;
import com.alterel.cleancloud.core.util.KQueryMd5Util;

/**
 * 规则库中包名与路径的md5形式，与云端查询用的是同一种md5
 */
public class Md5Util {

	/** 包名的md5，null时返回null */
	public static String getPackageNameMd5(String pkgName) {
		// Checked here because KQueryMd5Util throws on null.
		if (null == pkgName) {
			return null;
		}
		return KQueryMd5Util.getPkgQueryMd5(pkgName);
	}

	/** "/a/b" -> md5(a)+md5(b) */
	public static String getFilePathMd5(String filePath) {
		return CleanCloudQueryStatistics.getFilePathMd5(filePath);
	}
}
