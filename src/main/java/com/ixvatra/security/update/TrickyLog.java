/*
 * Singleton debug logger that writes messages to Android's log under tag "tricky".
 */
package com.ixvatra.security.update;

import android.util.Log;

/** 调试日志：线程安全，从不抛出异常 */
public class TrickyLog {
	private static final TrickyLog sInstance = new TrickyLog();

	public static TrickyLog getLogInstance() {
		return sInstance;
	}

	public void log(String msg) {
		try {
			// String.valueOf turns null into "null".
			Log.d("tricky", String.valueOf(msg));
		} catch (Throwable e) {
		}
	}
}
