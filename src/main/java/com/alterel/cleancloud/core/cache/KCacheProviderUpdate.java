/*
 * Persists decoded network query results into the package cache database as three kinds of rows:
 * one per package with its path-id lists, one per path with its clean attributes, and one per path
 * and language with display text. Each update method builds ContentValues rows from the query
 * objects and hands them to replaceRows, which writes them in one transaction through a
 * reference-counted database handle.
 */
package com.alterel.cleancloud.core.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.alterel.cleancloud.IKCacheCloudQuery.PkgQueryData;
import com.alterel.cleancloud.IKCacheCloudQuery.PkgQueryPathItem;
import com.alterel.cleancloud.KCleanCloudGlue;
import com.alterel.cleancloud.core.base.MySQLiteDB.MyDBData;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 把网络查询的结果写入缓存库 pkgcache_cache.db，格式与 KCacheLocalQuery 读回时一致:
 * pkgquery(pkg=包名md5, pkgid, time, dirs/redirs=路径id的JSON数组)，
 * pathquery(pathid及路径属性, path=md5路径串)，langquery(pathid, lang, name, desc, time)
 */
class KCacheProviderUpdate {

	/**
	 * Shared handle owner; every write acquires a reference and releases it when done.
	 */
	private final KCacheQueryCacheDB mPkgCacheDb;

	KCacheProviderUpdate(Context context, KCleanCloudGlue cloudGlue, KCacheQueryCacheDB pkgCacheDb) {
		mPkgCacheDb = pkgCacheDb;
	}

	boolean updatePkgCache(Collection<PkgQueryData> cloudResults) {
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>(cloudResults.size());
		long now = System.currentTimeMillis();
		for (PkgQueryData data : cloudResults) {
			// Only successful answers are stored; errored entries and result 0 are skipped, so a
			// failed lookup does not replace an earlier row here.
			if (data.mErrorCode != 0 || data.mResult == null || data.mResult.mQueryResult == 0) {
				continue;
			}
			CachePkgQueryInnerData innerData = (CachePkgQueryInnerData) data.mInnerData;
			ContentValues values = new ContentValues();
			values.put("pkg", innerData.mPkgNameMd5);
			values.put("pkgid", data.mResult.mPkgId);
			values.put("time", now);
			// The dirs column holds only path ids such as ["12","40"]; the attributes of those ids
			// are written by updatePathCache.
			values.put("dirs", toIdJsonArray(innerData.mPkgQueryDirItems));
			values.put("redirs", toIdJsonArray(innerData.mPkgQueryDirRegItems));
			rows.add(values);
		}
		return replaceRows("pkgquery", rows);
	}

	boolean updatePathCache(Collection<PkgQueryData> cloudResults) {
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		for (PkgQueryData data : cloudResults) {
			// Unlike updatePkgCache this does not check mResult, so paths are written whenever
			// inner data exists and the error code is 0.
			if (data.mErrorCode != 0 || data.mInnerData == null) {
				continue;
			}
			CachePkgQueryInnerData innerData = (CachePkgQueryInnerData) data.mInnerData;
			addPathRows(innerData.mPkgQueryDirItems, rows);
			addPathRows(innerData.mPkgQueryDirRegItems, rows);
		}
		return replaceRows("pathquery", rows);
	}

	void updateShowInfoCache(Collection<PkgQueryPathItem> items, String language) {
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>(items.size());
		long now = System.currentTimeMillis();
		for (PkgQueryPathItem item : items) {
			if (item.mShowInfo == null || item.mShowInfoResultType != 3) {
				continue;
			}
			ContentValues values = new ContentValues();
			values.put("pathid", Integer.parseInt(item.mSignId));
			values.put("lang", language);
			values.put("time", now);
			values.put("name", item.mShowInfo.mName);
			values.put("desc", item.mShowInfo.mDescription);
			rows.add(values);
		}
		replaceRows("langquery", rows);
	}

	private static void addPathRows(Collection<PkgQueryPathItem> items, ArrayList<ContentValues> rows) {
		if (items == null) {
			return;
		}
		for (PkgQueryPathItem item : items) {
			ContentValues values = new ContentValues();
			values.put("pathid", Integer.parseInt(item.mSignId));
			values.put("pathtype", item.mPathType);
			values.put("path", item.mPathString);
			values.put("cleantype", item.mCleanType);
			values.put("cleantime", item.mCleanTime);
			values.put("cleanop", item.mCleanOperation);
			values.put("contenttype", item.mContentType);
			values.put("privacytype", item.mPrivacyType);
			values.put("isneedcheck", item.mNeedCheck);
			values.put("cmtype", item.mCleanMediaFlag);
			rows.add(values);
		}
	}

	private static String toIdJsonArray(Collection<PkgQueryPathItem> items) {
		if (items == null || items.isEmpty()) {
			// An empty list becomes SQL NULL rather than "[]", so packages without paths have no
			// value in these columns.
			return null;
		}
		JSONArray array = new JSONArray();
		for (PkgQueryPathItem item : items) {
			array.put(item.mSignId);
		}
		return array.toString();
	}

	/** 按唯一索引(pkg / pathid / pathid+lang)以replace方式写入 */
	private boolean replaceRows(String table, Collection<ContentValues> rows) {
		// Returns false on an empty batch, which makes updatePkgCache report false when every
		// result was skipped.
		if (rows.isEmpty()) {
			return false;
		}
		MyDBData dbData = mPkgCacheDb.getDatabaseAndAcquireReference();
		if (dbData == null) {
			return false;
		}
		SQLiteDatabase db = dbData.mDb;
		try {
			db.beginTransaction();
			try {
				for (ContentValues values : rows) {
					// Returning before setTransactionSuccessful lets endTransaction roll back
					// every row of this batch, so a table gets all rows or none.
					if (db.replace(table, null, values) == -1) {
						return false;
					}
				}
				db.setTransactionSuccessful();
				return true;
			} finally {
				db.endTransaction();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs on every exit after the handle was obtained, including the early returns inside
			// the transaction.
			dbData.mDbOpenHelper.releaseReference();
		}
	}
}
