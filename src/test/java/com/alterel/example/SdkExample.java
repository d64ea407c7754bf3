/*
 * Runs the SDK end to end as a host does and prints each result instead of asserting.
 * StandInServer serves a data update, made of version files, a data_info.ini and a filter list
 * checked by size and md5, and cleaning rules from a TSV file. The host side gets a connected
 * Wi-Fi network, one installed package with cache, and leftover directories on the SD card. After
 * Initialize, the test runs an update check and a data update through ManualUpdateMonitor. It then
 * asks CleanHelper for an uninstalled package's residual paths, queries the cache cloud for the
 * installed package, and scans system cache.
 */
package com.alterel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.alterel.CleanHelper;
import com.alterel.cleancloud.IKCacheCloudQuery;
import com.alterel.cleancloud.core.KCleanCloudFactroy;
import com.alterel.scanengin.IScanTaskCallback;
import com.alterel.scanengin.SysCacheScanTask;
import com.alterel.stubs.StandInServer;
import com.ijinshan.cleaner.bean.CacheInfo;
import com.ixvatra.security.AlteRelSDK;
import com.ixvatra.security.update.Miscellaneous;
import com.ixvatra.security.update.UpdateManager;
import com.ixvatra.security.update.manual.ManualUpdateMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The SDK run the way a host app runs it, under Robolectric, against the stand-in server in stubs/:
 * mvn -B -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

	@Test
	public void run() throws Exception {
		// the stand-in server: a data update (a new filter list) and the clean-cloud rules
		File site = Files.createTempDirectory("site").toFile();
		String filterList = "{\"version\":\"1.0.0.1\",\"filters\":{}}";
		// The hex md5 of the exact bytes served; size uses the String length, which equals the
		// byte count because the text is ASCII.
		String md5 = Miscellaneous.encodeHex(MessageDigest.getInstance("MD5").digest(filterList.getBytes(StandardCharsets.UTF_8)));
		write(new File(site, "alterel/getversions.php"), "{\"data\":{\"upDatabase\":\"1.0.0.1\"}}");
		write(new File(site, "alterel/update/version_data.ini"),
				"[version]\ndata=1.0.0.1\ndata_switch=1\nfilter_list.json=1.0.0.1\n[info]\npath=data_info.ini\n");
		write(new File(site, "alterel/update/data_info.ini"), "[global]\ndescription=filter list\n[filter_list.json]\n"
				+ "path=filter_list.json\nsize=" + filterList.length() + "\nmd5=" + md5 + "\n");
		write(new File(site, "alterel/download/filter_list.json"), filterList);
		File rules = new File(site, "rules.tsv");
		// rpkg lists com.old.app's directories separated by ';', each described by an rdir row;
		// cpkg gives com.game its cache path and links through 1001 to the cinfo row with the name
		// and description.
		write(rules, "rpkg\tcom.old.app\toldapp/cache;oldapp/photos\n"
				+ "rdir\toldapp/cache\t101\t1\tOld App\t\n"
				+ "rdir\toldapp/photos\t102\t2\tOld App\t\n"
				+ "cpkg\tcom.game\t77\t1001\t1\tAndroid/data/com.game/cache\t1\n"
				+ "cinfo\t1001\tGame cache\tImages the game keeps\n");
		StandInServer server = StandInServer.start(site, rules);
		// Set before Initialize and before any request, so every call goes to this server.
		System.setProperty("alterel.server", server.hostPort());

		// the host: Wi-Fi, one installed game with cache, leftovers of an uninstalled app on the SD card
		Application app = RuntimeEnvironment.getApplication();
		// Makes the active network a connected Wi-Fi one for the update and cloud calls.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		PackageInfo game = new PackageInfo();
		game.packageName = "com.game";
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = game.packageName;
		PackageStats stats = new PackageStats(game.packageName);
		// 64 KiB is above the 24 and 28 KiB floors in SysCacheScanTaskTest.calcCacheSizeFloor.
		stats.cacheSize = 64 * 1024;
		shadowOf(app.getPackageManager()).addPackage(game, stats);
		File sd = Environment.getExternalStorageDirectory();
		// The directories must exist, because path resolution only maps md5 paths to directories
		// present under the root, as ResidualWireTest shows.
		for (String dir : new String[] { "oldapp/cache", "oldapp/photos", "Android/data/com.game/cache" })
			new File(sd, dir).mkdirs();

		AlteRelSDK.getInstance().Initialize(app);

		// A blocking queue hands the callback messages to the test thread; poll waits up to 30
		// seconds and prints null if nothing arrives.
		final BlockingQueue<String> updates = new LinkedBlockingQueue<String>();
		ManualUpdateMonitor monitor = new ManualUpdateMonitor();
		monitor.SetUpdateCallBack(new ManualUpdateMonitor.IManualUpdateCallback() {
			public void StartUpdateCheck() {
			}

			public void FinishaUpdateCheck(int errorCode, long dataSize, String version) {
				updates.add("update check: error " + errorCode + ", size " + dataSize + ", version " + version);
			}

			public void StartUpdateData() {
			}

			public void FinishUpdateData(int errorCode) {
				updates.add("update data: error " + errorCode + ", data version " + UpdateManager.getInstance().getDataVersion());
			}
		});
		monitor.StartUpdate();
		System.out.println(updates.poll(30, TimeUnit.SECONDS));
		// Started only after the check's result has been received.
		monitor.StartUpdateData();
		System.out.println(updates.poll(30, TimeUnit.SECONDS));

		System.out.println("residual files of com.old.app: "
				+ Arrays.toString(CleanHelper.getResidualFilePaths("com.old.app", app, true)));

		IKCacheCloudQuery query = KCleanCloudFactroy.createCacheCloudQuery();
		// initialize runs before the root path is set and before any query.
		query.initialize();
		query.setSdCardRootPath(sd.getPath());
		StringBuilder paths = new StringBuilder();
		for (IKCacheCloudQuery.PkgQueryPathItem item : query.syncQueryByPkgName("com.game", false, 5000).mResult.mPkgQueryPathItems)
			paths.append(item.mPath).append(" (clean type ").append(item.mCleanType).append(", ").append(item.mShowInfo.mName).append(") ");
		System.out.println("cache junk of com.game: " + paths);

		final StringBuilder found = new StringBuilder();
		SysCacheScanTask task = new SysCacheScanTask();
		task.setPkgManager(app.getPackageManager());
		task.setInstalledPkgList(Arrays.asList(game));
		task.bindCallbackObj(new IScanTaskCallback() {
			public void callbackMessage(int what, int arg1, int arg2, Object obj) {
				if (SysCacheScanTask.SYS_CACHE_SCAN_FOUND_ITEM == what)
					found.append(((CacheInfo) obj).getPackageName()).append(' ').append(((CacheInfo) obj).getSize()).append(" bytes ");
			}
		});
		task.scan(null);
		// Idling the main looper runs the callbacks posted by the scan before the result is
		// printed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("system cache: " + found);

		server.stop();
	}

	/**
	 * Creates missing parent directories and writes the text as UTF-8.
	 */
	private static void write(File file, String content) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}
}
