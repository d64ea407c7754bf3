/*
 * Singleton debug logger that writes messages to Android's log under tag "update".
 */
package com.ixvatra.security.update;

import android.util.Log;

/** 调试日志：线程安全，从不抛出异常 */
public class UpdateLog {
	private static final UpdateLog sInstance = new UpdateLog();

	public static UpdateLog getLogInstance() {
		return sInstance;
	}

	public void log(String msg) {
		try {
			// A null message is logged as "null".
			Log.d("update", String.valueOf(msg));
		} catch (Throwable e) {
		}
	}
}
