/*
 * Caches one instance per database name, built by reflection. initialize must succeed before
 * getSQLiteOpenHelper returns anything.
 */
package com.alterel.cleancloud.core.base;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * 每个数据库名只有一个openhelper实例, 用T的(Context, String)构造函数创建
 */
public class SQLiteOpenHelperHolder<T> {
	private final Class<T> mClass;
	private Context mContext = null;
	private final HashMap<String, T> mInstances = new HashMap<String, T>();

	public SQLiteOpenHelperHolder(Class<T> cls) {
		mClass = cls;
	}

	/** 换了application context(如测试里)时, 旧context上建的实例作废 */
	public synchronized boolean initialize(Context appContext) {
		// Contexts are compared by identity, and a null never replaces a stored context.
		if (appContext != null && appContext != mContext) {
			mContext = appContext;
			mInstances.clear();
		}
		return mContext != null;
	}

	public synchronized T getSQLiteOpenHelper(String dbName) {
		if (null == mContext || null == dbName) {
			return null;
		}
		T helper = mInstances.get(dbName);
		if (helper != null) {
			return helper;
		}
		try {
			// T needs a public (Context, String) constructor. If construction fails, null is
			// returned and nothing is cached, so the next call tries again.
			Constructor<T> ctor = mClass.getConstructor(Context.class, String.class);
			helper = ctor.newInstance(mContext, dbName);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		mInstances.put(dbName, helper);
		return helper;
	}
}
