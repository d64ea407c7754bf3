/*
 * A receiver that maps the connectivity-change, screen-on and screen-off broadcasts to
 * MonitorManager type constants and forwards the context and intent through triggerMonitor.
 * registerSelf registers a fresh instance at runtime for exactly those three actions.
 */
package com.ixvatra.security.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class MonitorNetworkConnectivity extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		MonitorManager monitorMgr = MonitorManager.getInstance();
		// compareTo returning 0 means the strings are equal. Any other action falls through and is
		// ignored.
		if (action.compareTo("android.net.conn.CONNECTIVITY_CHANGE") == 0) { // 当网络状态发生改变的时候
			monitorMgr.triggerMonitor(MonitorManager.TYPE_NETWORK_CONNECTIVITY, context, intent);
		} else if (action.compareTo("android.intent.action.SCREEN_ON") == 0) {
			monitorMgr.triggerMonitor(MonitorManager.TYPE_SCREEN_ON, context, intent);
		} else if (action.compareTo("android.intent.action.SCREEN_OFF") == 0) {
			monitorMgr.triggerMonitor(MonitorManager.TYPE_SCREEN_OFF, context, intent);
		}
	}

	public static void registerSelf(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.SCREEN_ON");
		filter.addAction("android.intent.action.SCREEN_OFF");
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// Each call registers another instance, so calling it twice would deliver every matching
		// broadcast to two receivers.
		context.registerReceiver(new MonitorNetworkConnectivity(), filter);
	}
}
