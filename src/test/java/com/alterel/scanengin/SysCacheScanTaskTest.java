/*
 * Tests SysCacheScanTask against package stats set through the shadow PackageManager and rule DBs
 * written by hand into the SDK data dir. scan sends a start message, a found-item message for each
 * reported package, and a finish message. A found item's size adds internal and external cache,
 * and its description comes from syscache. getSysCacheSizeOnSdCard sums the files under a
 * package's Android/data cache directory unless the package name's md5 is in cachew. calcCacheSize
 * returns 0 at or below fixed floors.
 */
package com.alterel.scanengin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import com.alterel.util.Md5Util;
import com.ijinshan.cleaner.bean.CacheInfo;
import com.ixvatra.security.AlteRelSDK;
import com.ixvatra.security.update.UpdateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SysCacheScanTaskTest {
	private PackageManager pm;
	private String dataDir;
	private File sdCard;

	@Before
	public void setUp() {
		// Initialize runs first so getDataDir returns the directory where the scan looks for its
		// rule DBs.
		AlteRelSDK.getInstance().Initialize(RuntimeEnvironment.getApplication());
		pm = RuntimeEnvironment.getApplication().getPackageManager();
		dataDir = UpdateManager.getInstance().getDataDir();
		new File(dataDir).mkdirs();
		sdCard = Environment.getExternalStorageDirectory();
	}

	/**
	 * Registers the package with the given stats in the shadow PackageManager and returns its
	 * PackageInfo for the installed list.
	 */
	private PackageInfo addPackage(String pkg, long cacheSize, long externalCacheSize) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		PackageStats stats = new PackageStats(pkg);
		stats.cacheSize = cacheSize;
		stats.externalCacheSize = externalCacheSize;
		shadowOf(pm).addPackage(info, stats);
		return info;
	}

	/**
	 * setLength gives the file an exact size without writing any data.
	 */
	private File cacheFile(String pkg, String name, int size) throws Exception {
		File file = new File(sdCard, "Android/data/" + pkg + "/cache/" + name);
		file.getParentFile().mkdirs();
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		raf.setLength(size);
		raf.close();
		return file;
	}

	@Test
	public void scanReportsEachPackageWithCache() throws Exception {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dataDir + "clearpath6_other.db", null);
		db.execSQL("CREATE TABLE syscache(desc TEXT, alertinfo TEXT, srsid INTEGER, type INTEGER, pkgname TEXT)");
		db.execSQL("INSERT INTO syscache VALUES('Chat images', '', 7, 0, 'com.example.one')");
		// com.example.hidden's row has type 1, and it is not among the results despite 80 KiB of
		// cache.
		db.execSQL("INSERT INTO syscache VALUES('Hidden', '', 8, 1, 'com.example.hidden')");
		db.close();
		// 无缓存规则库 (cachew 为空): 外部缓存仍计入
		cacheFile("com.example.one", "a.bin", 10);
		List<PackageInfo> pkgs = Arrays.asList(
				addPackage("com.example.one", 100 * 1024, 50 * 1024),
				addPackage("com.example.two", 64 * 1024, 0),
				addPackage("com.example.small", 20 * 1024, 0),
				addPackage("com.example.hidden", 80 * 1024, 0));

		final List<Integer> whats = new ArrayList<Integer>();
		final List<CacheInfo> found = new ArrayList<CacheInfo>();
		SysCacheScanTask task = new SysCacheScanTask();
		task.setPkgManager(pm);
		task.setInstalledPkgList(pkgs);
		task.bindCallbackObj(new IScanTaskCallback() {
			@Override
			public void callbackMessage(int what, int arg1, int arg2, Object obj) {
				whats.add(what);
				if (SysCacheScanTask.SYS_CACHE_SCAN_FOUND_ITEM == what) {
					found.add((CacheInfo) obj);
				}
			}
		});
		task.scan(null);
		// Idling the main looper runs the posted callbacks, so whats holds the full message
		// sequence.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(SysCacheScanTask.SYS_CACHE_SCAN_START, (int) whats.get(0));
		assertEquals(SysCacheScanTask.SYS_CACHE_SCAN_FINISH, (int) whats.get(whats.size() - 1));
		assertEquals(2, found.size());
		// Found items come in the order of the installed list.
		assertEquals("com.example.one", found.get(0).getPackageName());
		// 150 KiB is the 100 KiB internal plus 50 KiB external cache from the stats.
		assertEquals(150 * 1024, found.get(0).getSize());
		assertEquals("Chat images", found.get(0).getDescption());
		assertEquals("com.example.two", found.get(1).getPackageName());
		assertEquals(64 * 1024, found.get(1).getSize());
		// com.example.two has no syscache row, so its description is null.
		assertNull(found.get(1).getDescption());
	}

	@Test
	public void sdCardCacheSizeSkipsWhitelistedPackages() throws Exception {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dataDir + "clearpath6_cache.db", null);
		db.execSQL("CREATE TABLE cachew(pkgname TEXT)");
		// The whitelist holds the md5 of the package name, not the name itself.
		db.execSQL("INSERT INTO cachew VALUES('" + Md5Util.getPackageNameMd5("com.example.one") + "')");
		db.close();
		cacheFile("com.example.one", "a.bin", 500);
		cacheFile("com.example.two", "a.bin", 3000);
		cacheFile("com.example.two", "sub/b.bin", 1000);

		// 3000 + 1000 = 4000, so the file in the subdirectory is counted too.
		assertEquals(4000, SysCacheScanTask.getSysCacheSizeOnSdCard(addPackage("com.example.two", 0, 0)));
		// The whitelisted package gives 0 despite its 500-byte file.
		assertEquals(0, SysCacheScanTask.getSysCacheSizeOnSdCard(addPackage("com.example.one", 0, 0)));
	}

	@Test
	public void calcCacheSizeFloor() {
		// Pairs of input cacheSize and expected result: exactly 24 KiB or 28 KiB gives 0, while
		// one byte more passes through unchanged.
		long[][] cases = { { 24 * 1024, 0 }, { 24 * 1024 + 1, 24 * 1024 + 1 }, { 28 * 1024, 0 }, { 28 * 1024 + 1, 28 * 1024 + 1 } };
		for (long[] c : cases) {
			PackageStats stats = new PackageStats("p");
			stats.cacheSize = c[0];
			assertEquals(c[1], SysCacheScanTask.calcCacheSize(stats));
		}
	}
}
