package com.ixvatra.security.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

public class JsonUtil {
	/** {"key": int, ...} 转为 HashMap；json 为 null 或格式错误时返回 null */
	public static HashMap<String, Integer> json2Map(String json) {
		if (json == null) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(json);
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, obj.getInt(key));
			}
			return map;
		} catch (JSONException e) {
			return null;
		}
	}

	/** HashMap 转为 JSON 字符串；map 为 null 时返回 null */
	public static String map2Json(HashMap<String, Integer> map) {
		return map == null ? null : new JSONObject(map).toString();
	}
}
