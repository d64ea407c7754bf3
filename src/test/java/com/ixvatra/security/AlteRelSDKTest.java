/*
 * Checks what AlteRelSDK.Initialize sets up. The cloud glue becomes KCMCleanCloudGlue, and
 * UpdateManager's data dir becomes the app's dataDir plus "/data/". Five update items are
 * registered, while "data" and "config" are not. One repeating alarm with a 12-hour interval and a
 * receiver for the get-versions action are in place.
 */
package com.ixvatra.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.alterel.cleancloud.core.KCleanCloudFactroy;
import com.ixvatra.security.update.UpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Initialize starts the SDK. */
@RunWith(RobolectricTestRunner.class)
public class AlteRelSDKTest {
	@Test
	public void initializeRegistersGlueItemsAndTimer() {
		Application app = RuntimeEnvironment.getApplication();
		AlteRelSDK.getInstance().Initialize(app);

		assertTrue(KCleanCloudFactroy.getCleanCloudGlue() instanceof AlteRelSDK.KCMCleanCloudGlue);
		UpdateManager um = UpdateManager.getInstance();
		// The trailing slash matters: other tests append file names directly to getDataDir.
		assertEquals(app.getApplicationInfo().dataDir + "/data/", um.getDataDir());

		for (String id : new String[] { "clearpath6_cache.db", "clearpath6_other.db", "cache_hf.db", "cache_hf_showinfo.db", "filter_list.json" })
			assertTrue(id, um.hasItem(id));
		assertFalse(um.hasItem("data"));
		assertFalse(um.hasItem("config"));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		// 12 hours in milliseconds, 43,200,000.
		assertEquals(12 * 60 * 60 * 1000L, alarms.getScheduledAlarms().get(0).getIntervalMs());
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("com.ijinshan.alterel_get_versions")));
	}
}
