/*
 * Writes several UIConfigManager settings and clears its static singleton field by reflection. It
 * then checks that a new instance over the same preferences reads every value back. It also checks
 * the defaults for unset keys and -1 for a counter name that is not known.
 */
package com.alterel.configmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class UIConfigManagerTest {

	@Test
	public void settingsAreReadBackByANewInstance() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		UIConfigManager ui = UIConfigManager.getInstanse(ctx);
		// Sets slot 2 only; slot 1 keeps its default of 80, as read below.
		ui.setPerStorageSpacePercent(65, 2);
		ui.setGiftboxLastCheck(123456789L);
		ui.setShowMainTipsPop(false);
		ui.setStringValue("k", "v");
		ui.incShareBarShowTime(UIConfigManager.ONE_CLEAN_LT_10M);
		ui.incShareBarShowTime(UIConfigManager.ONE_CLEAN_LT_10M);
		// An unknown counter name; reading it back gives -1 below.
		ui.incShareBarShowTime("not_a_counter");

		// the next run of the app: a new instance over the same preferences
		Field single = UIConfigManager.class.getDeclaredField("cmSharedPreferenceManager");
		single.setAccessible(true);
		single.set(null, null);
		UIConfigManager again = UIConfigManager.getInstanse(ctx);
		assertNotSame(ui, again);
		assertEquals(65, again.getPerStorageSpacePercent(2));
		assertEquals(80, again.getPerStorageSpacePercent(1));
		assertEquals(123456789L, again.getGiftboxLastCheck());
		assertFalse(again.isShowMainTipsPop());
		assertEquals("v", again.getStringValue("k", null));
		assertEquals(2, again.getShareBarShowTime(UIConfigManager.ONE_CLEAN_LT_10M));
		// A known counter that was never incremented reads 0.
		assertEquals(0, again.getShareBarShowTime(UIConfigManager.ONE_CLEAN_GT_1G));
		assertEquals(-1, again.getShareBarShowTime("not_a_counter"));
	}
}
