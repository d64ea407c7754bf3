/*
 * Writes clearpath6_cache.db by hand into the SDK data dir, holding the two rule tables
 * CachePathFilter reads, and checks which SD card paths count as cache. cache1 rows point to
 * cache1_t_filepath text made of per-segment md5s joined by '+'. cache2 rows give a literal prefix
 * plus a regex for the following segment. Writing a filter list that names rule 11 of cache1 and
 * reloading DBColumnFilterManager switches that rule off.
 */
package com.alterel.cleanhelper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.alterel.filter.DBColumnFilterManager;
import com.ixvatra.security.AlteRelSDK;
import com.ixvatra.security.update.UpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class CachePathFilterTest {

	/**
	 * Lowercase hex md5 of the UTF-8 bytes, in the same form as the segment hashes stored in
	 * cache1_t_filepath.
	 */
	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	@Test
	public void dirsUnderCacheRulesAreCache() throws Exception {
		// Must run before getDataDir, which the rule DB location is read from.
		AlteRelSDK.getInstance().Initialize(RuntimeEnvironment.getApplication());
		String dataDir = UpdateManager.getInstance().getDataDir();
		new File(dataDir).mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dataDir + "clearpath6_cache.db", null);
		db.execSQL("CREATE TABLE cache1(_id INTEGER PRIMARY KEY, filepath INTEGER)");
		db.execSQL("CREATE TABLE cache1_t_filepath(_id INTEGER PRIMARY KEY, val TEXT)");
		db.execSQL("CREATE TABLE cache2(_id INTEGER PRIMARY KEY, filepath TEXT, subpath TEXT)");
		// The rule for the two-segment path tested below, stored as md5 of each segment joined by
		// '+'.
		db.execSQL("INSERT INTO cache1_t_filepath VALUES(1, '" + md5("tencent") + "+" + md5("cache") + "')");
		// Rule _id 11 points to path id 1; that _id is what the filter list names at the end.
		db.execSQL("INSERT INTO cache1 VALUES(11, 1)");
		db.execSQL("INSERT INTO cache2 VALUES(21, '/appdir', '/tmp[0-9]+')");
		db.close();

		String sd = Environment.getExternalStorageDirectory().getPath();
		CachePathFilter filter = CachePathFilter.getInstance();
		// cache1: md5 路径本身及其子目录
		assertTrue(filter.filterPathInCacheTables(sd + "/tencent/cache", null));
		assertTrue(filter.filterPathInCacheTables(sd + "/tencent/cache/img", null));
		// A longer segment that only starts with "cache" is not the rule's directory.
		assertFalse(filter.filterPathInCacheTables(sd + "/tencent/cachex", null));
		// cache2: 前缀 + 正则, 匹配须止于路径结尾或 '/'
		assertTrue(filter.filterPathInCacheTables(sd + "/appdir/tmp12", null));
		assertTrue(filter.filterPathInCacheTables(sd + "/appdir/tmp12/a", null));
		assertFalse(filter.filterPathInCacheTables(sd + "/appdir/tmp12x", null));
		assertFalse(filter.filterPathInCacheTables(sd + "/other/dir", null));
		// The same segments outside the external storage directory do not match, so rules are
		// relative to that root.
		assertFalse(filter.filterPathInCacheTables("/elsewhere/tencent/cache", null));

		// 云端过滤列表过滤掉 cache1 的 11 号规则后不再匹配
		Files.write(new File(dataDir, DBColumnFilterManager.FILTER_LIST_FILE).toPath(),
				"{\"version\":\"1.0.0.1\",\"filters\":{\"cache1\":[\"11\"]}}".getBytes(StandardCharsets.UTF_8));
		// The written list only takes effect once init reloads it.
		DBColumnFilterManager.getInstance().init();
		assertFalse(filter.filterPathInCacheTables(sd + "/tencent/cache", null));
	}
}
