/*
 * Keeps one shared two-level table of cloud settings, looked up by key and then sub-key, plus a
 * separately held main IniResolver. setData skips empty input, turns each literal "\n" into CRLF
 * and stores the result. getStringValue returns the stored text or the caller's default. Reads,
 * writes and clearData all lock the same private object.
 */
package com.alterel.cloudconfig;

import android.text.TextUtils;

import android.util.ArrayMap;

import com.ixvatra.security.update.IniResolver;

import java.util.Map;

class CloudCfgData {
	private static CloudCfgData mInstance = null;
	private IniResolver mMainCloudCfgIni = null;
	private ArrayMap<String, Map<String, String>> mData = new ArrayMap<String, Map<String, String>>();
	private final Object mSyncObject = new Object();
	
	/**
	 * Creates the single instance on first use; the class-level lock stops two first callers from
	 * each building one.
	 */
	public static synchronized CloudCfgData getInstance() {
		if(mInstance == null) {
			mInstance = new CloudCfgData();
		}
		return mInstance;
	}
	
	public String getStringValue(final String key, final String subKey, final String defValue) {
		synchronized (mSyncObject) {
			if(TextUtils.isEmpty(key) || TextUtils.isEmpty(subKey)) {
				return defValue;
			}
			if(!mData.containsKey(key)) {
				return defValue;
			} else {
				Map<String, String> keyValues = mData.get(key);
				if(keyValues.containsKey(subKey)) {
					return keyValues.get(subKey);
				} else {
					return defValue;
				}
			}
		}
	}
	
	public void setMainCloudCfg(IniResolver ini) {
		mMainCloudCfgIni = ini;
	}

	public IniResolver getMainCloudCfg() {
		return mMainCloudCfgIni;
	}
	
	public void clearData() {
		synchronized (mSyncObject) {
			mData.clear();
		}
	}
	
	public void setData(final String key , final String subKey , final String value) {
		// Empty values are never stored, so a lookup that finds an entry always gets non-empty
		// text.
		if (isEmpty(key) || isEmpty(subKey) || isEmpty(value)) {
			return ;
		}
		String fvalue = CloudCfgEscapeSeq.escape(value) ;

		synchronized (mSyncObject) {
			Map<String, String> values = null;
			if(!mData.containsKey(key)) {
				values = new ArrayMap<String, String>();
				mData.put(key, values);
			} else {
				values = mData.get(key);
			}
			if(null != values){
				values.put(subKey, fvalue);
			}
		}
	}
	
	private boolean isEmpty(String value){
		return (value == null || value.length() <= 0);
	}
}
