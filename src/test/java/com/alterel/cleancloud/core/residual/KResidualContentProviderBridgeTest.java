/*
 * Drives the residual cache databases through KResidualContentProviderBridge the way a host
 * ContentProvider forwards its calls. URIs under the host's authority are routed by their path to
 * the dir cache DB or the pkg cache DB. Each CRUD call returns a result wrapper with a handled
 * flag, while URIs the bridge does not own come back as null. The first test writes an outdated
 * pkg cache file before the bridge exists, so the bridge's first open must replace that schema. It
 * also checks that KResidualCacheDb holds a DB open while a reference is held.
 */
package com.alterel.cleancloud.core.residual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.alterel.cleancloud.IContentProviderBridge;
import com.alterel.cleancloud.KCleanCloudGlue;
import com.alterel.cleancloud.core.base.MySQLiteDB;
import com.ixvatra.security.AlteRelSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The residual cache DBs behind a host ContentProvider. */
@RunWith(RobolectricTestRunner.class)
public class KResidualContentProviderBridgeTest {
	/**
	 * ProviderGlue returns this authority, and the bridge claims only URIs under it, as
	 * foreignUrisAreNotHandled shows.
	 */
	static final String AUTH = "com.example.host.cleancloud";
	/**
	 * Paths take the form cm_cleancloud/residual/<db>/<table>; the sibling URI in
	 * foreignUrisAreNotHandled differs only by a suffix on the DB segment and is refused, so that
	 * segment must match exactly.
	 */
	static final String DIR = "content://" + AUTH + "/cm_cleancloud/residual/residual_dircache/dirquery";
	static final String PKG = "content://" + AUTH + "/cm_cleancloud/residual/residual_pkgcache/pkgquery";

	/**
	 * Gives the bridge a provider authority; the SDK's own KCMCleanCloudGlue yields none, and a
	 * bridge built on it handles nothing.
	 */
	static class ProviderGlue extends AlteRelSDK.KCMCleanCloudGlue {
		@Override
		public String getDBProviderAuthorities() {
			return AUTH;
		}

		@Override
		public String getExternalStorageDirectory() {
			return null;
		}
	}

	/**
	 * Builds one dirquery row; queryresult is 3 for every row, so only dir, dirid and cleantype
	 * vary between calls.
	 */
	static ContentValues dir(String dir, int dirid, int cleantype) {
		ContentValues v = new ContentValues();
		v.put("dir", dir);
		v.put("dirid", dirid);
		v.put("queryresult", 3);
		v.put("cleantype", cleantype);
		return v;
	}

	/**
	 * Reads dir and cleantype ordered by dir and joins them as "dir=cleantype" pairs, e.g. rows
	 * aaa/2 and bbb/5 give "aaa=2 bbb=5"; the handled check runs before the cursor is touched.
	 */
	static String cleanTypes(IContentProviderBridge bridge) {
		IContentProviderBridge.QueryResult q = bridge.query(Uri.parse(DIR), new String[] {"dir", "cleantype"},
				null, null, "dir");
		assertTrue(q.handled);
		StringBuilder sb = new StringBuilder();
		try (Cursor c = q.result) {
			while (c.moveToNext())
				sb.append(c.getString(0)).append('=').append(c.getInt(1)).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void rowsGoInAndComeBackThroughTheBridge() {
		Context ctx = RuntimeEnvironment.getApplication();
		// an old-version pkg cache DB is rebuilt with the current schema on open
		File old = ctx.getDatabasePath("residual_pkgcache.db");
		old.getParentFile().mkdirs();
		SQLiteDatabase oldDb = SQLiteDatabase.openOrCreateDatabase(old, null);
		oldDb.execSQL("CREATE TABLE pkgquery (stale TEXT)");
		oldDb.setVersion(1);
		oldDb.close();

		// Created after the old file is written, so the first open of the pkg cache finds version
		// 1.
		IContentProviderBridge bridge = new KResidualContentProviderBridge(ctx, new ProviderGlue());
		IContentProviderBridge.InsertResult ins = bridge.insert(Uri.parse(DIR), dir("aaa", 1, 1));
		assertTrue(ins.handled);
		assertNotNull(ins.result);
		IContentProviderBridge.BulkInsertResult bulk = bridge.bulkInsert(Uri.parse(DIR),
				new ContentValues[] {dir("bbb", 2, 2), dir("ccc", 3, 1)});
		// bulkInsert reports the number of rows inserted, 2 for the two values given.
		assertEquals(2, bulk.result);
		// replace mode: the same dir (unique) replaces the row
		bridge.insert(Uri.parse(DIR), dir("aaa", 1, 2));
		// aaa's cleantype went from 1 to 2 and there are still three rows, so the second insert
		// replaced the row and added no duplicate.
		assertEquals("aaa=2 bbb=2 ccc=1", cleanTypes(bridge));

		ContentValues v = new ContentValues();
		v.put("cleantype", 5);
		// Updating by dirid 2 changes bbb to cleantype 5, and deleting by dir removes ccc; each
		// reports 1 affected row.
		assertEquals(1, bridge.update(Uri.parse(DIR), v, "dirid=?", new String[] {"2"}).result);
		assertEquals(1, bridge.delete(Uri.parse(DIR), "dir=?", new String[] {"ccc"}).result);
		assertEquals("aaa=2 bbb=5", cleanTypes(bridge));
		assertTrue(bridge.getType(Uri.parse(DIR)).result.endsWith("dirquery"));

		// the pkg cache is its own DB (rebuilt from the old version)
		ContentValues p = new ContentValues();
		p.put("pkg", "0123abcd");
		p.put("pkgid", 7);
		assertNotNull(bridge.insert(Uri.parse(PKG), p).result);
		// Looking up by the pkg value returns the pkgid stored with it, so the rebuilt table has
		// both columns.
		try (Cursor c = bridge.query(Uri.parse(PKG), new String[] {"pkgid"}, "pkg=?", new String[] {"0123abcd"}, null).result) {
			assertTrue(c.moveToFirst());
			assertEquals(7, c.getInt(0));
		}

		// closing a cache DB while a reference is held defers the close to the last release
		KResidualCacheDb own = new KResidualCacheDb(ctx, null, "residual_reftest.db");
		// Acquiring a reference before unInitDb keeps the DB open; the query on dirquery also
		// shows that a fresh cache DB gets that table on open.
		MySQLiteDB.MyDBData data = own.getDatabaseAndAcquireReference();
		own.unInitDb();
		assertTrue(data.mDb.isOpen());
		data.mDb.rawQuery("SELECT count(*) FROM dirquery", null).close();
		// Releasing the last reference performs the close that unInitDb deferred.
		data.mDbOpenHelper.releaseReference();
		assertFalse(data.mDb.isOpen());
	}

	@Test
	public void foreignUrisAreNotHandled() {
		Context ctx = RuntimeEnvironment.getApplication();
		IContentProviderBridge bridge = new KResidualContentProviderBridge(ctx, new ProviderGlue());
		Uri other = Uri.parse("content://other.auth/cm_cleancloud/residual/residual_dircache/dirquery");
		Uri sibling = Uri.parse("content://" + AUTH + "/cm_cleancloud/residual/residual_dircache2/dirquery");
		for (Uri u : new Uri[] {other, sibling}) {
			// Returning null, not a wrapper with handled false, is how every operation marks a URI
			// that is not the bridge's.
			assertNull(bridge.query(u, null, null, null, null));
			assertNull(bridge.insert(u, dir("x", 1, 1)));
			assertNull(bridge.bulkInsert(u, new ContentValues[] {dir("y", 2, 1)}));
			assertNull(bridge.update(u, new ContentValues(), null, null));
			assertNull(bridge.delete(u, null, null));
			assertNull(bridge.getType(u));
		}
		// the SDK's own glue has no provider authorities: nothing is the bridge's
		IContentProviderBridge sdkBridge = new KResidualContentProviderBridge(ctx, new AlteRelSDK.KCMCleanCloudGlue());
		assertNull(sdkBridge.query(Uri.parse(DIR), null, null, null, null));
	}
}
