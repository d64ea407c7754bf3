/*
 * Singleton debug logger that writes messages to Android's log under tag "netreq".
 */
package com.ixvatra.security.update.netreqestmanager;

import android.util.Log;

/** 调试日志：线程安全，从不抛出异常 */
public class NetLog {
	private static final NetLog sInstance = new NetLog();

	public static NetLog getLogInstance() {
		return sInstance;
	}

	public void log(String msg) {
		try {
			// String.valueOf turns a null message into "null".
			Log.d("netreq", String.valueOf(msg));
		} catch (Throwable e) {
		}
	}
}
