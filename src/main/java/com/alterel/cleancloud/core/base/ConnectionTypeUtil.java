/*
 * Maps the active network to one of four codes used in query statistics. initialize keeps the
 * first non-null application context, and until that happens getConnectionType returns TYPE_NONE.
 */
package com.alterel.cleancloud.core.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** 当前网络类型, 用于查询统计 */
public class ConnectionTypeUtil {
	public static final int TYPE_NONE = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_MOBILE = 2;
	public static final int TYPE_OTHER = 3;

	private static Context sContext = null;

	public static synchronized void initialize(Context ctx) {
		if (null == sContext && ctx != null) {
			sContext = ctx.getApplicationContext();
		}
	}

	public static int getConnectionType() {
		Context ctx = sContext;
		if (null == ctx) {
			return TYPE_NONE;
		}
		NetworkInfo info = null;
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			info = cm.getActiveNetworkInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// No active network, a disconnected one, or a failure reading it all count as TYPE_NONE.
		// Networks other than Wi-Fi and mobile become TYPE_OTHER.
		if (null == info || !info.isConnected()) {
			return TYPE_NONE;
		}
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return TYPE_WIFI;
		case ConnectivityManager.TYPE_MOBILE:
			return TYPE_MOBILE;
		default:
			return TYPE_OTHER;
		}
	}
}
