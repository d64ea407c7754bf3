/*
 * Answers connectivity questions from the active network reported by ConnectivityManager, treating
 * a null context, a missing service or no active network as disconnected.
 */
package com.ixvatra.security.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	/** 当前是否有已连接的网络；context 为 null 时返回 false */
	public static boolean IsNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/** 当前已连接的网络是否为 Wi-Fi；context 为 null 时返回 false */
	public static boolean IsWifiNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// Only the active network is checked, so it must be connected and also of type TYPE_WIFI.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Guard against no service being returned.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
