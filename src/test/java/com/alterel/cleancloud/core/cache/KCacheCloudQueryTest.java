/*
 * Exercises the clean-cloud cache query for one package against StandInServer rules. The first
 * answers come from the server (result source 1), and later ones from pkgcache_cache.db (source 3)
 * once the server stops. Names and descriptions come from cache_hf_showinfo.db when it exists. The
 * tests also cover the raw network query with its encoding, and the 7-day expiry of cached
 * answers. setUp makes a private sd root with cache, files/log_1, files/log_22 and files/other
 * under Android/data/com.game and starts the server; tearDown stops it and clears the
 * alterel.server property.
 */
package com.alterel.cleancloud.core.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.alterel.cleancloud.IKCacheCloudQuery;
import com.alterel.cleancloud.IKCacheCloudQuery.PkgQueryData;
import com.alterel.cleancloud.IKCacheCloudQuery.PkgQueryPathItem;
import com.alterel.cleancloud.core.KCleanCloudFactroy;
import com.alterel.cleancloud.core.commondata.KPostConfigData;
import com.alterel.stubs.CleanCloudWire;
import com.alterel.stubs.StandInServer;
import com.ixvatra.security.AlteRelSDK;
import com.ixvatra.security.update.UpdateManager;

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
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/** Cache junk paths of an app, through the local DBs and the clean-cloud cache queries to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KCacheCloudQueryTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Three cache rules for com.game under package id 77: 1001 a plain dir, 1002 a regex dir under
	 * files, and 1003 a dir never created; the cinfo lines give English names for 1001 and 1002.
	 */
	private static final String RULES = "cpkg\tcom.game\t77\t1001\t1\tAndroid/data/com.game/cache\t1\n"
			+ "cpkg\tcom.game\t77\t1002\t1\tAndroid/data/com.game/files//log_\\d+\t2\t0\t0\t0\t1\n"
			+ "cpkg\tcom.game\t77\t1003\t1\tAndroid/data/com.game/gone\t1\n"
			+ "cinfo\t1001\tGame cache\tImages the game keeps\n"
			+ "cinfo\t1002\tGame logs\tOld logs\n";

	private Application mApp;
	private File mSd;
	private StandInServer mServer;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		AlteRelSDK.getInstance().Initialize(mApp);
		mSd = tmp.newFolder("sd");
		// files/other gives the log_\d+ pattern a dir it must not match.
		for (String dir : new String[] {"cache", "files/log_1", "files/log_22", "files/other"})
			assertTrue(new File(mSd, "Android/data/com.game/" + dir).mkdirs());
		startServer(RULES);
	}

	@After
	public void tearDown() {
		mServer.stop();
		System.clearProperty("alterel.server");
	}

	private void startServer(String rules) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), rules.getBytes(StandardCharsets.UTF_8));
		// Each start serves the given rules and points alterel.server at the new address.
		mServer = StandInServer.start(null, file);
		System.setProperty("alterel.server", mServer.hostPort());
	}

	private PkgQueryData query(String pkg) {
		IKCacheCloudQuery q = KCleanCloudFactroy.createCacheCloudQuery();
		q.initialize();
		q.setLanguage("en");
		q.setSdCardRootPath(mSd.getPath());
		// A new query object for each call with a 5000 ms timeout; the cache DB persists between
		// calls, so later queries can be answered from it.
		return q.syncQueryByPkgName(pkg, false, 5000);
	}

	/** real path -> clean type + show-info name */
	private Map<String, String> paths(PkgQueryData data) {
		Map<String, String> m = new TreeMap<String, String>();
		for (PkgQueryPathItem item : data.mResult.mPkgQueryPathItems)
			m.put(item.mPath.substring(mSd.getPath().length() + 1), item.mCleanType + " " + item.mShowInfo.mName);
		return m;
	}

	@Test
	public void cachePathsOfAnApp() {
		Map<String, String> expected = new TreeMap<String, String>();
		expected.put("Android/data/com.game/cache", "1 Game cache");
		expected.put("Android/data/com.game/files/log_1", "2 Game logs");
		expected.put("Android/data/com.game/files/log_22", "2 Game logs");

		// 1003 is absent because its dir doesn't exist, and the pattern yields both log dirs but
		// not files/other.
		PkgQueryData first = query("com.game");
		assertEquals(0, first.mErrorCode);
		assertEquals(1, first.mResultSource);
		assertEquals(3, first.mResult.mQueryResult);
		assertEquals(expected, paths(first));

		PkgQueryData unknown = query("com.unknown");
		assertEquals(0, unknown.mErrorCode);
		// An unknown package gives query result 1 with no paths, not an error.
		assertEquals(1, unknown.mResult.mQueryResult);
		assertTrue(unknown.mResult.mPkgQueryPathItems.isEmpty());

		mServer.stop(); // answered from pkgcache_cache.db now
		PkgQueryData second = query("com.game");
		assertEquals(0, second.mErrorCode);
		// Source 3 with the server gone: the answer came from the local cache DB.
		assertEquals(3, second.mResultSource);
		assertFalse(second.mResultExpired);
		assertEquals(expected, paths(second));
		for (PkgQueryPathItem item : second.mResult.mPkgQueryPathItems)
			assertEquals(3, item.mShowInfoResultSource);
		assertEquals(1, query("com.unknown").mResult.mQueryResult);
		// A package never asked for, with no server, gives error code -1.
		assertEquals(-1, query("com.never.asked").mErrorCode);
	}

	@Test
	public void showInfoFromTheHighFrequencyDbFillsItsParameters() {
		// The high-frequency show-info DB is placed in the update data dir.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				new File(UpdateManager.getInstance().getDataDir(), "cache_hf_showinfo.db"), null);
		db.execSQL("create table langquery(pathid text, langnamedesc text)");
		db.execSQL("create table langqueryname(_id integer, name text)");
		db.execSQL("create table langquerydesc(_id integer, desc integer, params text)");
		db.execSQL("create table langqueryformatdesc(_id integer, formatdesc text)");
		db.execSQL("create table langquerydescparam(_id integer, param text)");
		// In this data, 'en:1,1' points the English name and description of 1001 at row 1, and
		// 1002 uses row 2.
		db.execSQL("insert into langquery values('1001', 'en:1,1'), ('1002', 'en:2,2')");
		db.execSQL("insert into langqueryname values(1, 'HF cache'), (2, 'HF logs')");
		// a parameter id listed twice, and one with no row
		db.execSQL("insert into langquerydesc values(1, 1, '5,5'), (2, 1, '5,9')");
		db.execSQL("insert into langqueryformatdesc values(1, '%s and %s')");
		db.execSQL("insert into langquerydescparam values(5, 'images')");
		db.close();

		PkgQueryData data = query("com.game");
		// Three items: the cache dir and the two log dirs, each taking its show info from this DB.
		assertEquals(3, data.mResult.mPkgQueryPathItems.size());
		for (PkgQueryPathItem item : data.mResult.mPkgQueryPathItems) {
			// Source 2: the HF DB names replace the server's cinfo names.
			assertEquals(2, item.mShowInfoResultSource);
			boolean cache = item.mSignId.equals("1001");
			assertEquals(cache ? "HF cache" : "HF logs", item.mShowInfo.mName);
			// Trace for 1001: desc row 1 uses format 1 with params 5,5, giving 'images and
			// images'. For 1002: row 2 has params 5,9, and 9 has no row, giving 'images and null'.
			assertEquals(cache ? "images and images" : "images and null", item.mShowInfo.mDescription);
		}
	}

	@Test
	public void wireRoundTripThroughTheStandIn() {
		KCacheNetWorkPkgQuery net = new KCacheNetWorkPkgQuery(mApp, null);
		net.setOthers("000102030405060708090a0b0c0d0e0f", 5);
		net.setLanguage("en");
		PkgQueryData known = newData("com.game"), unknown = newData("com.unknown");
		// Both packages go in one request, and the answer is decoded into both data objects.
		assertTrue(net.query(Arrays.asList(known, unknown), null, 5000));

		CachePkgQueryInnerData inner = (CachePkgQueryInnerData) known.mInnerData;
		assertEquals(77, known.mResult.mPkgId);
		assertEquals(3, known.mResult.mQueryResult);
		// Plain dirs 1001 and 1003 become dir items and the regex 1002 a regex item; the raw query
		// doesn't check the disk, so the missing 1003 dir is still counted.
		assertEquals(2, inner.mPkgQueryDirItems.size());
		PkgQueryPathItem reg = inner.mPkgQueryDirRegItems.iterator().next();
		assertEquals("1002", reg.mSignId);
		// The regex path keeps its fixed parent as CleanCloudWire.md5Path of
		// Android/data/com.game/files, with the pattern after '//'.
		assertEquals(CleanCloudWire.md5Path("Android/data/com.game/files") + "//log_\\d+", reg.mPathString);
		assertEquals(2, reg.mCleanType);
		assertEquals(1, reg.mPrivacyType);
		assertEquals(1, unknown.mResult.mQueryResult);
		// An unknown package keeps package id 0.
		assertEquals(0, unknown.mResult.mPkgId);

		// an error answer leaves the data as it was
		PkgQueryData data = newData("com.game");
		byte[] error = CleanCloudWire.encodeAnswer("{\"e\":\"busy\"}");
		// An answer carrying only an error field makes decoding return false, and the data's
		// source and result stay 0.
		assertFalse(KCachePkgQueryDataEnDeCode.decodeAndsetResultToQueryData(error,
				new KPostConfigData().mResponseDecodeKey, Arrays.asList(data)));
		assertEquals(0, data.mResultSource);
		assertEquals(0, data.mResult.mQueryResult);
		// a request with a wrong key fails the stand-in's CRC check: no answer
		KPostConfigData bad = new KPostConfigData();
		bad.mPostDataEnCodeKey = new byte[] {1, 2, 3};
		byte[] post = KCachePkgQueryDataEnDeCode.getPostData(Arrays.asList(data), bad.mChannelId, 5, bad.mLang,
				bad.mUuid, bad.mPostDataEnCodeKey);
		// The test expects this length for one package; CleanCloudWire.decode returns null for it.
		assertEquals(34 + 1 + 16, post.length);
		assertEquals(null, CleanCloudWire.decode(post));
	}

	private static PkgQueryData newData(String pkg) {
		PkgQueryData data = new PkgQueryData();
		data.mResult = new IKCacheCloudQuery.PkgQueryResult();
		CachePkgQueryInnerData inner = new CachePkgQueryInnerData();
		// Only the md5 of the package name is filled in on the inner data.
		inner.mPkgNameMd5 = CleanCloudWire.md5(pkg);
		data.mInnerData = inner;
		return data;
	}

	@Test
	public void freshCacheIsNotAskedAgainExpiredIsAndStaysWhenTheServerIsGone() throws Exception {
		// The first query fills the cache from the server with three paths.
		assertEquals(3, query("com.game").mResult.mPkgQueryPathItems.size());
		mServer.stop();
		// The changed rules drop rule 1002 and rename 1001, so any answer that still shows them
		// came from the cache.
		String changed = RULES.replace("cpkg\tcom.game\t77\t1002", "#").replace("Game cache", "New name");
		startServer(changed);

		ageCache(6); // within the 7 days: answered by the cache DB, the server is not asked
		PkgQueryData fresh = query("com.game");
		assertEquals(3, fresh.mResultSource);
		assertFalse(fresh.mResultExpired);
		assertEquals(3, fresh.mResult.mPkgQueryPathItems.size());
		// The old name shows that the server, now serving 'New name', was not asked.
		assertEquals("1 Game cache", paths(fresh).get("Android/data/com.game/cache"));

		mServer.stop();
		ageCache(8); // expired, no server: the old answer stands
		PkgQueryData stale = query("com.game");
		assertEquals(3, stale.mResultSource);
		assertTrue(stale.mResultExpired);
		// The expired entry is still returned, flagged by mResultExpired.
		assertEquals(3, stale.mResult.mPkgQueryPathItems.size());

		startServer(changed); // expired and the server is back: its new answer replaces the old one
		PkgQueryData renewed = query("com.game");
		assertEquals(1, renewed.mResultSource);
		// One path: rule 1002 is gone and 1003's dir doesn't exist, leaving only the cache dir.
		assertEquals(1, renewed.mResult.mPkgQueryPathItems.size());
		mServer.stop();
		PkgQueryData cached = query("com.game");
		assertEquals(3, cached.mResultSource);
		// The renewed answer was stored with a new time, so it is fresh again.
		assertFalse(cached.mResultExpired);
		assertEquals(1, cached.mResult.mPkgQueryPathItems.size());
	}

	private void ageCache(int days) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(mApp.getDatabasePath("pkgcache_cache.db").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		// Backdates every row of pkgquery by the given number of whole days before now.
		db.execSQL("update pkgquery set time = ?", new Object[] {System.currentTimeMillis() - days * KCacheLocalQuery.ONE_DAY_TIMEMILLIS});
		db.close();
	}
}
