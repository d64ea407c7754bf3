/*
 * Holds the server address lists for cache package and show-info queries, split into domestic and
 * abroad sets, and the file names of the read-only high-frequency databases.
 */
package com.alterel.cleancloud.core.cache;

import com.alterel.cleancloud.KCleanCloudGlue;

class KCacheDef {
	// 占位主机，用时经 Env.serverUrl 换成 alterel.server
	static final String[] CACHE_QUERY_URLS = {
		"http://cq1.cleancloud.example/cache/pkg",
		"http://cq2.cleancloud.example/cache/pkg"
	};
	static final String[] CACHE_ABROAD_QUERY_URLS = {
		"http://cq1.abroad.cleancloud.example/cache/pkg",
		"http://cq2.abroad.cleancloud.example/cache/pkg"
	};
	/**
	 * Show-info endpoints use the same hosts as the package queries and differ only in the last
	 * path segment.
	 */
	static final String[] SHOWINFO_QUERY_URLS = {
		"http://cq1.cleancloud.example/cache/showinfo",
		"http://cq2.cleancloud.example/cache/showinfo"
	};
	static final String[] SHOWINFO_ABROAD_QUERY_URLS = {
		"http://cq1.abroad.cleancloud.example/cache/showinfo",
		"http://cq2.abroad.cleancloud.example/cache/showinfo"
	};

	/** 高频库(随数据升级下发，只读)的文件名 */
	static String getHighFregDbName(KCleanCloudGlue glue) {
		return "cache_hf.db";
	}

	static String getHighFregShowInfoDbName(KCleanCloudGlue glue) {
		return "cache_hf_showinfo.db";
	}
}
