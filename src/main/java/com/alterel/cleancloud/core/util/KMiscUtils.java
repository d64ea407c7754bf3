/*
 * String helpers for cloud queries: language codes, paged SQL IN lists and escaping of report
 * values.
 */
package com.alterel.cleancloud.core.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class KMiscUtils {

	/** 转成云端支持的语言：en、cn(简体)、tw(繁体)或两个字母的语言码 */
	public static String toSupportedLanguage(String lang) {
		if (TextUtils.isEmpty(lang)) {
			return "en";
		}
		String l = lang.toLowerCase(Locale.US);
		if (l.equals("cn") || l.equals("tw")) {
			return l;
		}
		if (l.startsWith("zh")) {
			// Any zh variant naming Taiwan, Hong Kong or the traditional script maps to tw, so
			// zh_HK gives tw and zh-Hans-CN gives cn. Other languages keep only the part before
			// the first '_' (or '-' if there is none), so en_US gives en.
			return (l.contains("tw") || l.contains("hk") || l.contains("hant")) ? "tw" : "cn";
		}
		int sep = l.indexOf('_');
		if (sep < 0) {
			sep = l.indexOf('-');
		}
		if (sep > 0) {
			l = l.substring(0, sep);
		}
		return l;
	}

	/**
	 * 把集合按升序排好后取第pageIndex页(每页pageSize个)，拼成SQL的in串 "(a,b,...)"；
	 * 超出末尾返回null。hexBlob为true时每项写成 x'..' 的blob，否则写成 '..'
	 */
	public static String collectionToSQLInStringIncreasing(Collection<String> c,
			int pageSize, int pageIndex, boolean hexBlob) {
		if (c == null || pageSize <= 0 || pageIndex < 0) {
			return null;
		}
		List<String> sorted = new ArrayList<String>(c);
		Collections.sort(sorted);
		// Sorting first keeps pages stable whatever the collection order. E.g. {e,a,c,b,d} with
		// pageSize 2: page 1 is ('c','d'), page 2 is ('e'), page 3 is null. An empty collection is
		// null even for page 0.
		int start = pageSize * pageIndex;
		if (start >= sorted.size()) {
			return null;
		}
		int end = Math.min(start + pageSize, sorted.size());
		return toSQLInString(sorted.subList(start, end), hexBlob);
	}

	public static String collectionSToSQLInString(Collection<String> c) {
		return toSQLInString(c, false);
	}

	private static String toSQLInString(Collection<String> c, boolean hexBlob) {
		StringBuilder builder = new StringBuilder();
		builder.append('(');
		for (String item : c) {
			// Only "(" is in the builder before the first item, so a length above 1 means a comma
			// is needed. An empty collection gives "()".
			if (builder.length() > 1) {
				builder.append(',');
			}
			if (hexBlob) {
				builder.append('x');
			}
			builder.append('\'').append(item.replace("'", "''")).append('\'');
		}
		builder.append(')');
		return builder.toString();
	}

	/** 上报串 k=v&k=v 中值的转义：先转义 ^ 和 *，再把 = 和 & 映射成它们 */
	public static String getInfocReportEscapeString(String str) {
		if (str == null) {
			return null;
		}
		// Doubling ^ and * first keeps the original characters apart from the mapped ones: a=b&c^
		// becomes a^b*c^^.
		return str.replace("^", "^^").replace("*", "**").replace('=', '^').replace('&', '*');
	}
}
