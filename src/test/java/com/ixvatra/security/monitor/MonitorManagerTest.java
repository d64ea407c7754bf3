/*
 * Checks MonitorManager dispatch. Once MonitorNetworkConnectivity has registered itself,
 * connectivity and screen-on broadcasts reach the monitors added for those types. triggerMonitor
 * calls a type's monitors from the highest priority down. A monitor may trigger another type from
 * inside its own callback. A monitor added during a dispatch is first called on the next trigger.
 */
package com.ixvatra.security.monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MonitorManagerTest {

	@Test
	public void networkAndScreenBroadcastsReachMonitors() {
		Context ctx = RuntimeEnvironment.getApplication();
		final List<Integer> seen = new ArrayList<Integer>();
		// Records each type in the order it is delivered.
		MonitorManager.IMonitor monitor = (type, context, intent) -> {
			seen.add(type);
			return 0;
		};
		MonitorManager.getInstance().addMonitor(MonitorManager.TYPE_NETWORK_CONNECTIVITY, monitor, 0x4FFFFFFF);
		MonitorManager.getInstance().addMonitor(MonitorManager.TYPE_SCREEN_ON, monitor, 0x4FFFFFFF);

		MonitorNetworkConnectivity.registerSelf(ctx);
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Delivered too once registerSelf has run, as the expected list shows.
		ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Idling the main looper delivers the sent broadcasts before the check.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList(MonitorManager.TYPE_NETWORK_CONNECTIVITY, MonitorManager.TYPE_SCREEN_ON), seen);
	}

	@Test
	public void everyMonitorIsNotifiedAndTriggersMayNest() {
		final MonitorManager mm = MonitorManager.getInstance();
		// Type ids that no other code here registers, so only these monitors respond.
		final int outer = 1001, inner = 1002;
		final List<String> log = new ArrayList<String>();
		mm.addMonitor(outer, (t, p1, p2) -> {
			log.add("low");
			return 0;
		}, 1);
		mm.addMonitor(outer, (t, p1, p2) -> {
			log.add("high");
			mm.triggerMonitor(inner, p1, null); // re-entrant, as ItemDbDataReqVer does
			mm.addMonitor(outer, (t2, q1, q2) -> {
				log.add("late");
				return 0;
			}, 0);
			return 1; // 1 does not stop the dispatch
		}, 0x4FFFFFFF);
		mm.addMonitor(inner, (t, p1, p2) -> {
			log.add("inner " + p1);
			return 1;
		}, 0);

		mm.triggerMonitor(outer, "x", null);
		// "late" is absent because it was added while this dispatch was running.
		assertEquals(Arrays.asList("high", "inner x", "low"), log);
		log.clear();
		mm.triggerMonitor(outer, "y", null);
		// "late", at priority 0, now runs after "low" at priority 1; the second "late" added
		// during this dispatch is not called yet.
		assertEquals(Arrays.asList("high", "inner y", "low", "late"), log);
	}
}
