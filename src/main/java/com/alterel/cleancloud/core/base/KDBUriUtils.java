/*
 * Parses provider URIs: getTable reads the fourth path segment, and isMyUri tests whether a URI
 * lies at or under a base URI.
 */
package com.alterel.cleancloud.core.base;

import android.net.Uri;

import java.util.List;

/**
 * 库的URI: content://&lt;authorities&gt;/cm_cleancloud/&lt;模块&gt;/&lt;库&gt;/&lt;表&gt;
 */
public class KDBUriUtils {
	private static final int TABLE_SEGMENT_INDEX = 3;

	public static String getTable(Uri uri) {
		List<String> segments = uri.getPathSegments();
		// Fewer than four segments means the URI names no table, so null is returned.
		if (segments.size() <= TABLE_SEGMENT_INDEX) {
			return null;
		}
		return segments.get(TABLE_SEGMENT_INDEX);
	}

	/** uri 是否就是 base 或在 base 之下 */
	public static boolean isMyUri(Uri base, Uri uri) {
		if (null == base || null == uri) {
			return false;
		}
		String strBase = base.toString();
		String strUri = uri.toString();
		return strUri.equals(strBase) || strUri.startsWith(strBase + "/");
	}
}
