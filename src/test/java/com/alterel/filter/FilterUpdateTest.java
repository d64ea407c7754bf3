/*
 * Serves a filter list from StandInServer at alterel/filterlist.php and checks how the SDK takes
 * it. asyncUpdateFilterList followed by waitForUpdate loads the rules into DBColumnFilterManager.
 * FilterHelper.updateFilterList returns true only when it fetches a version it does not already
 * have. A missing file leaves the old list in effect.
 */
package com.alterel.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alterel.stubs.StandInServer;
import com.ixvatra.security.AlteRelSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FilterUpdateTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private StandInServer server;
	private File served;

	@Before
	public void setUp() throws Exception {
		File site = tmp.newFolder("site");
		served = new File(site, "alterel/filterlist.php");
		served.getParentFile().mkdirs();
		server = StandInServer.start(site, null);
		System.setProperty("alterel.server", server.hostPort());
		AlteRelSDK.getInstance().Initialize(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
		// Clears the property so later tests do not reach a stopped server.
		System.clearProperty("alterel.server");
	}

	/**
	 * The body the server returns: a version plus a map from table name to the row ids to filter.
	 */
	private void serve(String version, String filters) throws Exception {
		Files.write(served.toPath(), ("{\"version\":\"" + version + "\",\"filters\":" + filters + "}").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void asyncUpdateLoadsFilterList() throws Exception {
		serve("1.0.0.2", "{\"cc_r\":[\"12\"],\"cache1\":[\"5\"]}");
		FilterUpdate.asyncUpdateFilterList();
		FilterUpdate.waitForUpdate();

		DBColumnFilterManager filter = DBColumnFilterManager.getInstance();
		assertTrue(filter.isFilter("cc_r", "12"));
		assertTrue(filter.isFilter("cache1", "5"));
		assertFalse(filter.isFilter("cc_r", "13"));
		// Filters are per table: id 12 is filtered in cc_r only.
		assertFalse(filter.isFilter("cache2", "12"));
		Context ctx = RuntimeEnvironment.getApplication();
		assertEquals(100000002, FilterUpdate.getFilterVersionInt(ctx));
	}

	@Test
	public void onlyANewListReplacesTheOldOne() throws Exception {
		DBColumnFilterManager filter = DBColumnFilterManager.getInstance();
		serve("2.0.0.1", "{\"cache2\":[\"7\"]}");
		assertTrue(FilterHelper.updateFilterList());
		// Fetching the same version again is not an update.
		assertFalse("same version again", FilterHelper.updateFilterList());

		serve("2.0.0.2", "{\"cache2\":[\"8\"]}");
		assertTrue(FilterHelper.updateFilterList());
		// The fetched list takes effect in the manager after init reloads it.
		filter.init();
		assertTrue(filter.isFilter("cache2", "8"));
		// Rule 7 is gone, so a new list replaces the old one rather than merging with it.
		assertFalse(filter.isFilter("cache2", "7"));

		served.delete(); // 404: the list stays
		assertFalse(FilterHelper.updateFilterList());
		filter.init();
		assertTrue(filter.isFilter("cache2", "8"));
	}
}
