/*
 * Singleton debug logger that writes messages to Android's log under tag "downloadzip".
 */
package com.ixvatra.security.update.updateitem.downloadzip;

import android.util.Log;

/** 调试日志：线程安全，从不抛出异常 */
public class ZipLog {
	private static final ZipLog sInstance = new ZipLog();

	public static ZipLog getLogInstance() {
		return sInstance;
	}

	public void log(String msg) {
		try {
			// A null message is logged as "null".
			Log.d("downloadzip", String.valueOf(msg));
		} catch (Throwable e) {
		}
	}
}
