package com.ixvatra.security.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alterel.stubs.StandInServer;
import com.ixvatra.security.AlteRelSDK;
import com.ixvatra.security.update.manual.ManualUpdateMonitor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A manual data update against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class ManualUpdateTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private StandInServer server;

	/**
	 * Callbacks may run on other threads; the queue hands events to the test thread.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	private class Recorder implements ManualUpdateMonitor.IManualUpdateCallback {
		public void StartUpdateCheck() {
		}

		public void FinishaUpdateCheck(int errorCode, long dataSize, String version) {
			events.add("check " + errorCode + " " + dataSize + " " + version);
		}

		public void StartUpdateData() {
		}

		public void FinishUpdateData(int errorCode) {
			events.add("data " + errorCode);
		}
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("alterel.server");
	}

	private static void write(File f, String content) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * null after 30 seconds, so a missing callback fails the assert instead of hanging.
	 */
	private String next() throws InterruptedException {
		return events.poll(30, TimeUnit.SECONDS);
	}

	@Test
	public void manualUpdateReplacesTheDataFile() throws Exception {
		String fresh = "{\"version\":\"1.0.0.2\"}";
		String md5 = Miscellaneous.encodeHex(MessageDigest.getInstance("MD5").digest(fresh.getBytes(StandardCharsets.UTF_8)));
		File site = tmp.newFolder("site");
		write(new File(site, "alterel/getversions.php"), "{\"data\":{\"upDatabase\":\"1.0.0.2\"}}");
		// The data version and the filter_list.json item version; [info] path names data_info.ini.
		write(new File(site, "alterel/update/version_data.ini"), "[version]\ndata=1.0.0.2\ndata_switch=1\nfilter_list.json=1.0.0.2\n[info]\npath=data_info.ini\n");
		// The download name differs from the item id; the file is installed as filter_list.json in
		// the data dir.
		write(new File(site, "alterel/update/data_info.ini"), "[global]\ndescription=new filters\n[filter_list.json]\npath=filter_list_2.json\nsize="
				+ fresh.length() + "\nmd5=" + md5 + "\n");
		File served = new File(site, "alterel/download/filter_list_2.json");
		// '2' to '3' keeps the length, so only the md5 check can fail.
		write(served, fresh.replace('2', '3')); // same size, wrong md5
		server = StandInServer.start(site, null);
		System.setProperty("alterel.server", server.hostPort());

		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		AlteRelSDK.getInstance().Initialize(app);
		UpdateManager um = UpdateManager.getInstance();
		File live = new File(um.getDataDir(), "filter_list.json");
		// Prior content, to show a failed download leaves the file alone.
		write(live, "old");

		ManualUpdateMonitor monitor = new ManualUpdateMonitor();
		monitor.SetUpdateCallBack(new Recorder());
		monitor.StartUpdate();
		// Error 0, size in bytes (ASCII, so length()), then the new version.
		assertEquals("check 0 " + fresh.length() + " 1.0.0.2", next());

		monitor.StartUpdateData();
		assertEquals("data 4", next()); // md5 mismatch: nothing replaced
		assertEquals("old", new String(Files.readAllBytes(live.toPath()), StandardCharsets.UTF_8));
		// A failed download records no data version.
		assertNull(um.getDataVersion());

		// The same monitor retries with the correct bytes.
		write(served, fresh);
		monitor.StartUpdateData();
		assertEquals("data 0", next());
		assertEquals(fresh, new String(Files.readAllBytes(live.toPath()), StandardCharsets.UTF_8));
		assertEquals("1.0.0.2", um.getDataVersion());
		assertEquals("1.0.0.2", um.getItemVersion("filter_list.json"));

		monitor.StartUpdate();
		assertEquals("check 1 0 null", next());
	}
}
