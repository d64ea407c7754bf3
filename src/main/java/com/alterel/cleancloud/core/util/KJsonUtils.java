/*
 * Two parsers turn a stored list string into a collection of strings. One expects strict JSON; the
 * other accepts a bare comma list with optional brackets and quotes.
 */
package com.alterel.cleancloud.core.util;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collection;

public class KJsonUtils {

	/** 缓存库中的JSON数组串，如 ["12","34"] */
	public static Collection<String> getStringArrayFromJsonArrayString(String strJson) {
		// Both null and empty input return null rather than an empty collection.
		if (TextUtils.isEmpty(strJson)) {
			return null;
		}
		try {
			JSONArray array = new JSONArray(strJson);
			ArrayList<String> result = new ArrayList<String>(array.length());
			for (int i = 0; i < array.length(); ++i) {
				result.add(array.getString(i));
			}
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 高频库中的普通数组串，如 12,34 或 [12,34] */
	public static Collection<String> getStringArrayFromArrayString(String strArray) {
		if (TextUtils.isEmpty(strArray)) {
			return null;
		}
		String str = strArray.trim();
		if (str.startsWith("[") && str.endsWith("]")) {
			str = str.substring(1, str.length() - 1);
		}
		ArrayList<String> result = new ArrayList<String>();
		for (String item : str.split(",")) {
			item = item.trim();
			// The length check keeps a lone quote from making substring fail. E.g. [ "12", 34 ,]
			// yields 12 and 34, and the empty last piece is skipped.
			if (item.length() > 1 && item.startsWith("\"") && item.endsWith("\"")) {
				item = item.substring(1, item.length() - 1);
			}
			if (item.length() > 0) {
				result.add(item);
			}
		}
		return result;
	}
}
