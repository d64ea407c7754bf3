/*
 * Resolves a string resource by name in another installed package and memoizes it. The key
 * combines the database file name, the resource name and the current locale, so a language change
 * triggers a fresh lookup.
 */
package com.alterel.func.cache;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.ixvatra.security.AlteRelSDK;

import java.util.HashMap;

/**
 * 数据库中的字符串数据保存的是资源名，这里取出其本地化文本：包 ourResPkgName 中名为 resName 的字符串资源。
 * 结果按 (dbFileName, resName, 语言) 缓存。rawResType 与 checkCallback 未使用。
 */
public class LocalStringDBUtil {
	private static final LocalStringDBUtil sInstance = new LocalStringDBUtil();
	private final HashMap<String, String> mCache = new HashMap<String, String>();

	public static LocalStringDBUtil getInstance() {
		return sInstance;
	}

	public synchronized String getLocalStringResourceOfDatabaseStringDataWithCacheDB(String dbFileName,
			String resName, int rawResType, String ourResPkgName, Object checkCallback) {
		Context ctx = AlteRelSDK.getInstance().getApplicationContext();
		// E.g. a.db/title/en_US, with the locale's toString form ending the key.
		String key = dbFileName + "/" + resName + "/" + ctx.getResources().getConfiguration().locale;
		// containsKey rather than a null check, so a missing resource or package, cached as null,
		// is not looked up again.
		if (mCache.containsKey(key)) {
			return mCache.get(key);
		}
		String value = null;
		try {
			Resources res = ctx.getPackageManager().getResourcesForApplication(ourResPkgName);
			int id = res.getIdentifier(resName, "string", ourResPkgName);
			if (id != 0) {
				value = res.getString(id);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		mCache.put(key, value);
		return value;
	}
}
