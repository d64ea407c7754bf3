/*
 * Mutable record for one system-cache scan result, filled through setters. Its fields stay at
 * zero, null or false until set.
 */
package com.ijinshan.cleaner.bean;

import android.content.pm.ApplicationInfo;

/**
 * 一项缓存 (系统缓存扫描结果)
 */
public class CacheInfo {
	/**
	 * Source of getPackageName, which returns null until this is set.
	 */
	private ApplicationInfo mAppInfo = null;
	private String mAppName = null;
	/**
	 * Besides the package name, size and description are the only fields read back through
	 * getters.
	 */
	private long mSize = 0;
	private int mSrsid = 0;
	private String mDescption = null;
	private String mWarning = null;
	private int mType = 0;
	private int mCacheTableType = 0;
	private int mCacheTableId = 0;
	private int mInfoType = 0;
	private boolean mIgnore = false;

	public void setAppInfo(ApplicationInfo appInfo) {
		mAppInfo = appInfo;
	}

	public String getPackageName() {
		return null == mAppInfo ? null : mAppInfo.packageName;
	}

	public void setAppName(String appName) {
		mAppName = appName;
	}

	public long getSize() {
		return mSize;
	}

	public void setSize(long size) {
		mSize = size;
	}

	public void setSrsid(int srsid) {
		mSrsid = srsid;
	}

	public String getDescption() {
		return mDescption;
	}

	public void setDescption(String desc) {
		mDescption = desc;
	}

	public void setWarning(String warning) {
		mWarning = warning;
	}

	public void setType(int type) {
		mType = type;
	}

	// tableType: 3 为系统缓存表
	public void setCacheTableTypeId(int tableType, int id) {
		// Both values are set in one call, so they change together.
		mCacheTableType = tableType;
		mCacheTableId = id;
	}

	// 1 表示系统缓存项
	public void setInfoType(int infoType) {
		mInfoType = infoType;
	}

	public void setIgnore(boolean ignore) {
		mIgnore = ignore;
	}
}
