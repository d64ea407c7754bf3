/*
 * Answers package and display-info lookups from local SQLite stores: a read-only high-frequency
 * database, a writable cache database, and a second high-frequency database for display info.
 * queryByPkg fills each PkgQueryData that still lacks a result. It tries the high-frequency
 * database first and then the cache database, and each pass skips entries the earlier pass
 * settled. For every hit it reads the package's two id lists, loads the matching path rows and
 * appends them to the request's inner data. queryShowInfo runs the same two-pass lookup for names
 * and descriptions by sign id, with language fallback. KCacheProviderUpdate writes cloud results
 * back into the cache database, and the repair/convert methods use the path converter to turn
 * relative cloud paths into existing files.
 */
package com.alterel.cleancloud.core.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.alterel.cleancloud.IKCacheCloudQuery;
import com.alterel.cleancloud.IKCacheCloudQuery.PkgQueryData;
import com.alterel.cleancloud.IKCacheCloudQuery.PkgQueryPathItem;
import com.alterel.cleancloud.IKCacheCloudQuery.ShowInfo;
import com.alterel.cleancloud.KCleanCloudGlue;
import com.alterel.cleancloud.core.base.CleanCloudPathConverter;
import com.alterel.cleancloud.core.base.CleanCloudReadOnlyHighFreqDB;
import com.alterel.cleancloud.core.base.MySQLiteDB.MyDBData;
import com.alterel.cleancloud.core.util.KJsonUtils;
import com.alterel.cleancloud.core.util.KMiscUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class KCacheLocalQuery {

	/**
	 * Read-only store searched first by queryByPkg; its path rows hold dir ids that
	 * queryForMD5Path rewrites.
	 */
	private CleanCloudReadOnlyHighFreqDB mHighFrequentDb;

	/**
	 * Separate high-frequency store used only by queryShowInfo for the sourceType 2 pass.
	 */
	private CleanCloudReadOnlyHighFreqDB mShowinfoHighFrequentDb;
	/**
	 * Writable cache store; the same instance is handed to mCacheProviderUpdate, so cloud results
	 * it writes are what queryPkgByCacheDb reads back.
	 */
	private KCacheQueryCacheDB mPkgCacheDb;

	private KCacheProviderUpdate mCacheProviderUpdate;

	/**
	 * Life of a cached hit: 7 days = 604,800,000 ms. setCacheLifeTime can replace it.
	 */
	private long mCacheLifeTime = 7L * ONE_DAY_TIMEMILLIS;
	/**
	 * Shorter life, 2 days = 172,800,000 ms, that isResultExpired applies when the query result is
	 * 1.
	 */
	private long mNotFoundCacheLifeTime = 2L * ONE_DAY_TIMEMILLIS;
	/**
	 * Clock reading taken once per queryByPkg call, so every cache row in one batch is aged
	 * against the same instant.
	 */
	private volatile long mCurrentTime;
	public static final long ONE_DAY_TIMEMILLIS = 24L * 60L * 60L * 1000L;

	private KCleanCloudGlue mCleanCloudGlue;

	private CleanCloudPathConverter mCleanCloudPathConverter;

	private final static String DEFAULT_LANGUAGE = "en";
	private String mLanguage = DEFAULT_LANGUAGE;

	/**
	 * Opens wrappers for all three databases. unInitialize is the matching teardown.
	 */
	public KCacheLocalQuery(Context context, KCleanCloudGlue cloudGlue) {

		mCurrentTime = System.currentTimeMillis();
		mCleanCloudGlue = cloudGlue;

		mPkgCacheDb = new KCacheQueryCacheDB(context, cloudGlue,
				"pkgcache_cache.db");
		mHighFrequentDb = new CleanCloudReadOnlyHighFreqDB(context, cloudGlue,
				KCacheDef.getHighFregDbName(cloudGlue));
		mShowinfoHighFrequentDb = new CleanCloudReadOnlyHighFreqDB(context,
				cloudGlue, KCacheDef.getHighFregShowInfoDbName(cloudGlue));

		mCacheProviderUpdate = new KCacheProviderUpdate(context, cloudGlue,
				mPkgCacheDb);
	}

	/**
	 * Releases all three database wrappers opened by the constructor.
	 */
	public void unInitialize() {
		mPkgCacheDb.unInitDb();
		mHighFrequentDb.unInitDb();
		mShowinfoHighFrequentDb.unInitDb();
	}

	public String getLanguage() {

		return mLanguage;
	}

	public String getDefaultLanguage() {
		return DEFAULT_LANGUAGE;
	}

	/**
	 * Empty or null input is rejected and leaves the current language unchanged. Otherwise the
	 * value is normalised by KMiscUtils before queryShowInfoByDb uses it to choose locales.
	 */
	public boolean setLanguage(String lang) {
		if (TextUtils.isEmpty(lang)) {
			return false;
		}

		mLanguage = KMiscUtils.toSupportedLanguage(lang);

		return true;
	}

	/**
	 * Null or empty input returns false without touching either table. Both updates are always
	 * run, because neither is short-circuited by the other, and the result is true only when both
	 * report success.
	 */
	public boolean updatePkgCache(Collection<PkgQueryData> cloudResults) {

		if ((cloudResults == null) || (cloudResults.size() == 0)) {
			return false;
		}

		boolean pkgCache = mCacheProviderUpdate.updatePkgCache(cloudResults);
		boolean ret = mCacheProviderUpdate.updatePathCache(cloudResults);
		return pkgCache && ret;
	}

	/**
	 * findCnt is the sum of rows matched by both passes, so true means at least as many rows were
	 * matched as packages were asked for. A null collection also yields true.
	 */
	public boolean query(Collection<PkgQueryData> queryPkgs,
			IKCacheCloudQuery.IPkgQueryCallback callback) {

		boolean bRet = false;

		int findCnt = queryByPkg(queryPkgs);

		if (queryPkgs == null || findCnt == queryPkgs.size()) {
			bRet = true;
		}

		return bRet;
	}

	/**
	 * Returns the number of matched rows across both passes. A pass that returns -1 (missing
	 * database or empty input) is clamped to 0, and on SQLiteException the count gathered so far
	 * is returned.
	 */
	public int queryByPkg(Collection<PkgQueryData> queryPkgs) {
		int nCnt = 0;

		// Each acquired reference is released in the finally block, even when a pass throws.
		MyDBData cacheMyDbData = mPkgCacheDb.getDatabaseAndAcquireReference();

		MyDBData HFMyDbData = mHighFrequentDb.getDatabaseAndAcquireReference();

		try {

			long curtTime = System.currentTimeMillis();

			// Stored so that isResultExpired in the cache pass compares every row against this one
			// timestamp.
			setCurrentTime(curtTime);

			// High-frequency pass runs first. Entries it settles end with error code 0 and a
			// nonzero result, so the cache pass filter skips them. An entry left at result 0 (only
			// pattern dirs found) is searched again in the cache database.
			nCnt += Math.max(0, queryPkgByHFDb(HFMyDbData, queryPkgs));

			nCnt += Math.max(0, queryPkgByCacheDb(cacheMyDbData, queryPkgs, 3));
		} catch (SQLiteException e) {

			e.printStackTrace();

			return nCnt;
		} finally {

			if (cacheMyDbData != null) {
				cacheMyDbData.mDbOpenHelper.releaseReference();
			}

			if (HFMyDbData != null) {
				HFMyDbData.mDbOpenHelper.releaseReference();
			}
		}

		return nCnt;
	}

	/**
	 * Returns -1 on a missing database or empty input, otherwise the number of result rows.
	 * Results are written straight into the matching PkgQueryData and its inner data.
	 */
	private int queryPkgByHFDb(MyDBData dbData, Collection<PkgQueryData> queryPkgs) {

		int nCnt = 0;

		if (dbData == null) {
			return -1;
		}

		SQLiteDatabase HFDb = dbData.mDb;

		if ((HFDb == null) || (queryPkgs == null) || (queryPkgs.size() == 0)) {
			return -1;
		}

		Cursor ret = null;

		int pkgId = -1;

		// Keyed by package-name md5. If two requests share a key, only the last one is kept and
		// receives the row.
		HashMap<String, PkgQueryData> mPkgNameMd5Map = new HashMap<String, PkgQueryData>(
				queryPkgs.size());

		for (PkgQueryData pkgQuery : queryPkgs) {

			// Only entries with a nonzero error code, or with a result still at 0, are looked up.
			// Every other entry is left untouched.
			if ((pkgQuery.mErrorCode == 0)
					&& ((pkgQuery.mResult == null) || (pkgQuery.mResult.mQueryResult != 0))) {
				continue;
			}

			String pkgNameMd5 = ((CachePkgQueryInnerData) pkgQuery.mInnerData).mPkgNameMd5;
			mPkgNameMd5Map.put(pkgNameMd5, pkgQuery);
		}

		// Shared by all packages in this call as an id-to-md5 cache, so a dir id that appears in
		// several paths is looked up once.
		HashMap<String, String> pkgPathMd5Map = new HashMap<String, String>(
				mPkgNameMd5Map.size() / PATH_PARSE_MAX_ID_COUNT);

		int startOffset = 0;
		String strPkgsInSQL = null;
		// The key set is sent in segments: the helper is called with size 96 and a rising segment
		// index until it returns null.
		int querySegItemCount = 96;
		while ((strPkgsInSQL = KMiscUtils.collectionToSQLInStringIncreasing(
				mPkgNameMd5Map.keySet(), querySegItemCount, startOffset++, true)) != null) {
			try {

				StringBuilder builder = new StringBuilder(175);

				// The package column is read back as lower-case hex so that it equals the md5
				// strings used as map keys. Left joins keep packages that have no dir or
				// pattern-dir rows.
				builder.append("select pkgquery.pkgid,pkgquerydirs.dirs,pkgqueryredirs.redirs,lower(hex(pkgquery.pkg)) from pkgquery ");
				builder.append("left join pkgquerydirs on pkgquery.pkgid = pkgquerydirs.pkg ");
				builder.append("left join pkgqueryredirs on pkgquery.pkgid = pkgqueryredirs.pkg ");
				builder.append("where pkgquery.pkg in ");
				builder.append(strPkgsInSQL);
				builder.append(" ;");

				ret = HFDb.rawQuery(builder.toString(), null);

				if (ret == null) {
					// continue still runs the finally block, so the cursor is closed on every
					// path.
					continue;
				}

				if (ret.getCount() == 0) {
					continue;
				}

				while (ret.moveToNext()) {

					pkgId = ret.getInt(0);
					String queryedPkgNameMd5 = ret.getString(3);
					PkgQueryData theOne = mPkgNameMd5Map.get(queryedPkgNameMd5);

					++nCnt;

					// A pkgid of 0 marks a known package with no paths. It is settled as result 1
					// with no path lookups.
					if (pkgId == 0) {
						theOne.mResult.mQueryResult = 1;

						theOne.mErrorCode = 0;
						theOne.mResult.mPkgId = 0;
						theOne.mResultSource = 2;
						theOne.mResultExpired = false;

					} else {
						int nCntPkgPath = 0;
						int nCntPkgRegPath = 0;

						CachePkgQueryInnerData innerData = (CachePkgQueryInnerData) theOne.mInnerData;

						// Column 1 holds dir ids and column 2 pattern-dir ids.
						// getPkgQueryDirResult uses index 1 and getPkgQueryDirRegResult uses index
						// 2. The 2 passed here is the source type.
						nCntPkgPath += getPkgQueryDirResult(HFDb, innerData,
								ret, 2, pkgPathMd5Map);

						nCntPkgRegPath += getPkgQueryDirRegResult(HFDb,
								innerData, ret, 2, pkgPathMd5Map);

						theOne.mResult.mPkgId = pkgId;

						// Result 3 when any dir item was found. Result 1 when neither kind was
						// found. Result 0 when only pattern dirs were found: for example 0 dir
						// items and 2 pattern items give 0.
						int nQueryResult = 0;
						if (nCntPkgPath > 0) {
							nQueryResult = 3;
						} else if (nCntPkgRegPath == 0) {
							nQueryResult = 1;
						}

						theOne.mResult.mQueryResult = nQueryResult;
						theOne.mErrorCode = 0;

						theOne.mResultSource = 2;
						theOne.mResultExpired = false;
					}

				}
			} finally {
				if (ret != null) {
					ret.close();
				}
			}
		}

		// Dropped here because the md5 cache is only meant to last for this call.
		pkgPathMd5Map.clear();
		pkgPathMd5Map = null;

		return nCnt;
	}

	/**
	 * Same flow as queryPkgByHFDb against the cache table, with sourceType recorded as the result
	 * source. It also reads the save time so stale rows are flagged as expired.
	 */
	private int queryPkgByCacheDb(MyDBData dbData,
			Collection<PkgQueryData> queryPkgs, int sourceType) {

		int nCnt = 0;

		if (dbData == null) {
			return -1;
		}

		SQLiteDatabase cacheDb = dbData.mDb;

		if ((cacheDb == null) || (queryPkgs == null)
				|| (queryPkgs.size() == 0)) {
			return -1;
		}

		Cursor ret = null;
		long mTimeLong = 0;

		int pkgId = -1;

		HashMap<String, PkgQueryData> mPkgNameMd5Map = new HashMap<String, PkgQueryData>(
				queryPkgs.size());
		for (PkgQueryData pkgQuery : queryPkgs) {
			if ((pkgQuery.mErrorCode == 0)
					&& ((pkgQuery.mResult == null) || (pkgQuery.mResult.mQueryResult != 0))) {
				continue;
			}

			String pkgNameMd5 = ((CachePkgQueryInnerData) pkgQuery.mInnerData).mPkgNameMd5;
			mPkgNameMd5Map.put(pkgNameMd5, pkgQuery);
		}

		int startOffset = 0;
		String strPkgsInSQL = null;
		int querySegItemCount = 96;
		// Unlike the high-frequency pass, the helper is called with false, and the pkg column is
		// compared and read back as stored.
		while ((strPkgsInSQL = KMiscUtils.collectionToSQLInStringIncreasing(
				mPkgNameMd5Map.keySet(), querySegItemCount, startOffset++, false)) != null) {
			try {

				StringBuilder builder = new StringBuilder(97);

				builder.append("select pkgid,dirs,redirs,pkg,time from pkgquery ");
				builder.append("where pkg in ");
				builder.append(strPkgsInSQL);
				builder.append(" ;");

				ret = cacheDb.rawQuery(builder.toString(), null);

				if (ret == null) {
					continue;
				}

				if (ret.getCount() == 0) {
					continue;
				}

				while (ret.moveToNext()) {
					pkgId = ret.getInt(0);
					String queryedPkgNameMd5 = ret.getString(3);
					PkgQueryData theOne = mPkgNameMd5Map.get(queryedPkgNameMd5);

					++nCnt;

					if (pkgId == 0) {
						theOne.mResult.mQueryResult = 1;

						theOne.mErrorCode = 0;
						theOne.mResult.mPkgId = 0;
						theOne.mResultSource = sourceType;
						theOne.mResultExpired = false;

					} else {

						// Save time is read only for packages with paths. pkgid-0 rows are always
						// reported as not expired.
						mTimeLong = ret.getLong(4);

						int nCntPkgPath = 0;
						int nCntPkgRegPath = 0;

						CachePkgQueryInnerData innerData = (CachePkgQueryInnerData) theOne.mInnerData;

						// A null md5 map is passed because queryForMD5Path runs only for source
						// type 2. Cache paths are used as stored.
						nCntPkgPath += getPkgQueryDirResult(cacheDb,
								innerData, ret, 3, null);

						nCntPkgRegPath += getPkgQueryDirRegResult(cacheDb,
								innerData, ret, 3, null);

						theOne.mResult.mPkgId = pkgId;

						int nQueryResult = 0;
						if (nCntPkgPath > 0) {
							nQueryResult = 3;
						} else if (nCntPkgRegPath == 0) {
							nQueryResult = 1;
						}

						theOne.mResult.mQueryResult = nQueryResult;
						theOne.mErrorCode = 0;

						theOne.mResultSource = sourceType;

						// Example: saved 8 days ago with result 3 under the default 7-day life
						// gives expired, while result 1 saved 1 day ago stays fresh.
						theOne.mResultExpired = isResultExpired(
								getCurrentTime(), mTimeLong, nQueryResult);

					}

				}
			} finally {
				if (ret != null) {
					ret.close();
				}
			}
		}

		return nCnt;
	}

	/**
	 * Creates the list on first use and appends, so items from both passes accumulate on the same
	 * inner data. Returns how many items this call added.
	 */
	private int getPkgQueryDirResult(SQLiteDatabase db,
			CachePkgQueryInnerData innerData, Cursor rawQueryResult,
			int sourceType, HashMap<String, String> pkgPathMd5Map) {

		int count = 0;

		if (innerData.mPkgQueryDirItems == null) {
			innerData.mPkgQueryDirItems = new ArrayList<PkgQueryPathItem>();
		}

		Collection<PkgQueryPathItem> dirItems = getPathItemsFromPathTable(
				db, rawQueryResult, 1, sourceType, pkgPathMd5Map);

		if (dirItems != null && dirItems.size() > 0) {
			innerData.mPkgQueryDirItems.addAll(dirItems);
			count = count + dirItems.size();
		}

		return count;
	}

	/**
	 * Same as getPkgQueryDirResult, but reads the pattern-dir column into mPkgQueryDirRegItems.
	 */
	private int getPkgQueryDirRegResult(SQLiteDatabase db,
			CachePkgQueryInnerData innerData, Cursor rawQueryResult,
			int sourceType, HashMap<String, String> pkgPathMd5Map) {

		int count = 0;

		if (innerData.mPkgQueryDirRegItems == null) {
			innerData.mPkgQueryDirRegItems = new ArrayList<PkgQueryPathItem>();
		}

		Collection<PkgQueryPathItem> dirRegItems = getPathItemsFromPathTable(
				db, rawQueryResult, 2, sourceType, pkgPathMd5Map);

		if (dirRegItems != null && dirRegItems.size() > 0) {
			innerData.mPkgQueryDirRegItems.addAll(dirRegItems);
			count = count + dirRegItems.size();
		}

		return count;
	}

	/**
	 * A zero current or save time means not expired. A save time equal to or later than the
	 * current time counts as expired. Otherwise the age is compared with the life chosen by
	 * queryResult.
	 */
	private boolean isResultExpired(long currentTime, long resultSaveTime,
			int queryResult) {

		if (0 == currentTime) {
			return false;
		}

		if (0 == resultSaveTime) {
			return false;
		}

		boolean isExpired = false;

		// Example: current is 3 days after save. With queryResult 1, 3 days is not below the 2-day
		// life, so it is expired. With any other result, 3 days is below the 7-day life, so it is
		// fresh.
		if (currentTime > resultSaveTime) {

			long timeAfter = currentTime - resultSaveTime;
			if (1 == queryResult) {
				if ((timeAfter) < mNotFoundCacheLifeTime) {
					isExpired = false;
				} else {
					isExpired = true;
				}
			} else {
				if ((timeAfter) < mCacheLifeTime) {
					isExpired = false;
				} else {
					isExpired = true;
				}
			}
		} else {
			isExpired = true;
		}

		return isExpired;

	}

	/**
	 * Returns null when the column is SQL NULL, the list is empty, or sourceType is neither 2 nor
	 * 3. Otherwise it returns the rows for the decoded sign ids.
	 */
	private Collection<PkgQueryPathItem> getPathItemsFromPathTable(
			SQLiteDatabase db, Cursor rawQueryResult, int whichDir,
			int sourceType, HashMap<String, String> pkgPathMd5Map) {

		Collection<String> regPathDataId = null;

		// The do/while(false) only gives the early break a target. The body runs once.
		do {
			if (rawQueryResult.isNull(whichDir)) {
				break;
			}

			String strJson = rawQueryResult.getString(whichDir);

			// The cache db stores JSON arrays, the high-frequency db plain arrays
			if (sourceType == 3) {
				regPathDataId = KJsonUtils.getStringArrayFromJsonArrayString(strJson);
			} else if (sourceType == 2) {
				regPathDataId = KJsonUtils.getStringArrayFromArrayString(strJson);
			}

			if (regPathDataId != null && regPathDataId.size() > 0) {
				return getPkgQueryPathItemDatas(
						db, regPathDataId, sourceType, pkgPathMd5Map);
			}

		} while (false);

		return null;
	}

	private Collection<PkgQueryPathItem> getPkgQueryPathItemDatas(
			SQLiteDatabase db, Collection<String> signIdCollection,
			int resultSourceType, HashMap<String, String> pkgPathMd5Map) {

		// Returns null only for bad arguments. A query that matches nothing or throws
		// SQLiteException yields an empty list instead.
		if ((db == null) || (signIdCollection == null)
				|| (signIdCollection.size() == 0)) {
			return null;
		}

		ArrayList<PkgQueryPathItem> list = new ArrayList<PkgQueryPathItem>(
				signIdCollection.size());

		Cursor cursor = null;

		StringBuilder builder = new StringBuilder(220);
		// The high-frequency schema keeps the dir text in pathquerydir, reached through
		// pathquery.path. The cache schema stores the path text inline. Both selects return the
		// same column order, so one reader serves both.
		if (resultSourceType == 2) {
			builder.append("select pathquery.pathtype,pathquerydir.dir,pathquery.cleantype,pathquery.cleantime,pathquery.cleanop,pathquery.contenttype,pathquery.privacytype,pathquery.pathid,pathquery.isneedcheck,pathquery.cmtype from pathquery,pathquerydir where pathquery.pathid in ");
			builder.append(KMiscUtils
					.collectionSToSQLInString(signIdCollection));
			builder.append(" and pathquery.path = pathquerydir._id");
		} else if (resultSourceType == 3) {
			builder.append("select pathType,path,cleantype,cleantime,cleanop,contenttype,privacytype,pathid,isneedcheck,cmtype from pathquery where pathid in ");
			builder.append(KMiscUtils
					.collectionSToSQLInString(signIdCollection));
		}

		String strSqlString = builder.toString();

		try {
			cursor = db.rawQuery(strSqlString, null);
			if (cursor != null && cursor.getCount() > 0) {

				while (cursor.moveToNext()) {
					PkgQueryPathItem resultItem = new PkgQueryPathItem();
					resultItem.mCleanOperation = cursor.getInt(4);
					resultItem.mCleanTime = cursor.getInt(3);
					resultItem.mCleanType = cursor.getInt(2);
					resultItem.mPathString = cursor.getString(1);

					resultItem.mPathType = cursor.getInt(0);

					resultItem.mContentType = cursor.getInt(5);
					resultItem.mPrivacyType = cursor.getInt(6);
					// Sign id is kept as a string because queryShowInfoByDb later matches it
					// against the string pathid column.
					resultItem.mSignId = cursor.getInt(7) + "";
					resultItem.mNeedCheck = cursor.getInt(8);

					resultItem.mCleanMediaFlag = cursor.getInt(9);

					// Only high-frequency paths carry dir ids that must be rewritten.
					// pkgPathMd5Map must be non-null here.
					if (resultSourceType == 2) {
						queryForMD5Path(db, resultItem, pkgPathMd5Map);
					}

					list.add(resultItem);
				}

			}
		} catch (SQLiteException e) {

			e.printStackTrace();

		} finally {

			if (cursor != null) {

				cursor.close();
			}
		}

		return list;
	}

	/**
	 * Upper bound on the ids parsed from the front of one high-frequency dir string.
	 */
	static final int PATH_PARSE_MAX_ID_COUNT = 2;

	/**
	 * Holds the result of parseHighFreqDbDirString.
	 */
	private static class DirData {
		/**
		 * Tail starting at the '/' or '+' where parsing stopped. It is null when the string ran
		 * out first.
		 */
		String mRemain;

		/**
		 * Always sized PATH_PARSE_MAX_ID_COUNT; unused slots stay null.
		 */
		String[] mMd5Ids;
	}

	// Splits a path like "id1+id2/rest" into up to two segment ids and the remaining part
	private static DirData parseHighFreqDbDirString(String dir) {

		// Returns null for empty input, otherwise a DirData even when no separator is found.
		if (TextUtils.isEmpty(dir)) {
			return null;
		}

		DirData ret = new DirData();

		ret.mMd5Ids = new String[PATH_PARSE_MAX_ID_COUNT];

		int arrayIndex = 0;

		StringBuilder sb = new StringBuilder();

		String remain = null;

		char c;

		int iLen = dir.length();

		boolean bContinue = true;
		int curt = 0;

		// Trace "12+34/abc": '+' stores "12", '/' stores "34" and sets remain "/abc". For "1+2+3",
		// the second '+' fills both slots and remain becomes "+3".
		for (curt = 0; (curt < iLen) && bContinue; curt++) {

			c = dir.charAt(curt);

			switch (c) {
			case '+':

				ret.mMd5Ids[arrayIndex] = sb.toString();
				sb.delete(0, sb.length());
				++arrayIndex;
				if (arrayIndex >= PATH_PARSE_MAX_ID_COUNT) {
					bContinue = false;
					remain = dir.substring(curt);
				}
				break;
			case '/':

				bContinue = false;
				remain = dir.substring(curt);

				ret.mMd5Ids[arrayIndex] = sb.toString();
				sb.delete(0, sb.length());
				++arrayIndex;
				break;

			default:
				sb.append(c);
				break;

			}
		}

		// Reached when no stop character ended the loop. For example "12" gives ids ["12", null]
		// and remain null, and "12+34" stores "34" here.
		if (bContinue) {
			ret.mMd5Ids[arrayIndex] = sb.toString();
			sb.delete(0, sb.length());
			++arrayIndex;
		}

		ret.mRemain = remain;

		return ret;
	}

	// Replaces the segment ids in the item's path with their md5 strings
	private void queryForMD5Path(SQLiteDatabase db,
			PkgQueryPathItem pkgQueryItem, HashMap<String, String> pkgPathMd5Map) {
		if (TextUtils.isEmpty(pkgQueryItem.mPathString)) {

			return;
		}

		// Only the leading ids are replaced. The remain part is appended unchanged.
		DirData dirData = parseHighFreqDbDirString(pkgQueryItem.mPathString);

		if ((dirData == null) || (dirData.mMd5Ids[0] == null)) {
			return;
		}

		int theOneCnt = 0;

		String[] ids2Query = new String[PATH_PARSE_MAX_ID_COUNT];

		// Gathers ids that are not yet cached. Empty or null slots are skipped, so at most two ids
		// are queried.
		for (String strId : dirData.mMd5Ids) {

			if (!TextUtils.isEmpty(strId) && !pkgPathMd5Map.containsKey(strId)) {
				ids2Query[theOneCnt] = strId;
				++theOneCnt;
			}
		}

		// Stays true when every id was already cached. It is cleared before the query and set
		// again only if rows come back.
		boolean bQueryOK = true;

		if (theOneCnt > 0) {

			StringBuilder builder = new StringBuilder(76);

			// One id uses '='. Two ids use an IN list joined with commas.
			if (theOneCnt == 1) {
				builder.append("select lower(hex(dirmd5)),_id from pathquerydirmd5 where _id = ");
				builder.append(ids2Query[0]);
			} else {
				builder.append("select lower(hex(dirmd5)),_id from pathquerydirmd5 where _id in (");

				int appendCnt = 0;
				for (int i = 0; i < ids2Query.length; ++i) {
					if (!TextUtils.isEmpty(ids2Query[i])) {
						if (appendCnt > 0) {
							builder.append(',');
						}
						builder.append(ids2Query[i]);
						++appendCnt;
					}
				}

				builder.append(")");
			}

			String strSqlString = builder.toString();

			Cursor cursor = null;

			bQueryOK = false;

			try {
				cursor = db.rawQuery(strSqlString, null);

				if (cursor != null) {

					if (cursor.getCount() == 0) {
						bQueryOK = false;
					} else {
						bQueryOK = true;

						// Results go into the shared map, so later paths in the same queryByPkg
						// call reuse them.
						while (cursor.moveToNext()) {
							pkgPathMd5Map.put(cursor.getInt(1) + "",
									cursor.getString(0));
						}
					}
				}
			} catch (SQLiteException e) {

				e.printStackTrace();

			} finally {

				if (cursor != null) {

					cursor.close();
				}
			}

		}

		// Example: ids 12 and 34 mapped to m12 and m34 with remain "/abc" give "m12+m34/abc". If
		// any id has no md5, the path is left unchanged.
		if (bQueryOK) {
			boolean bOk = true;

			StringBuilder pathStringbuilder = new StringBuilder(500);

			int appendCnt = 0;
			String mathedPathMD5 = null;
			for (String strId : dirData.mMd5Ids) {
				if (!TextUtils.isEmpty(strId)) {
					mathedPathMD5 = pkgPathMd5Map.get(strId);
					if (TextUtils.isEmpty(mathedPathMD5)) {
						bOk = false;
						break;
					}

					if (appendCnt > 0) {
						pathStringbuilder.append('+');
					}
					pathStringbuilder.append(mathedPathMD5);
					++appendCnt;

				}

			}

			if (!TextUtils.isEmpty(dirData.mRemain)) {
				pathStringbuilder.append(dirData.mRemain);
			}

			if (bOk) {

				pkgQueryItem.mPathString = pathStringbuilder.toString();
			}

		}

	}

	/**
	 * Zero is ignored. days is widened to long before multiplying, so 30 days becomes
	 * 2,592,000,000 ms, which exceeds int range. Only the found-result life changes, not the 2-day
	 * life for result 1.
	 */
	public void setCacheLifeTime(int days) {
		if (days != 0) {
			mCacheLifeTime = (long) days * ONE_DAY_TIMEMILLIS;
		}
	}

	private long getCurrentTime() {

		return mCurrentTime;
	}

	private void setCurrentTime(long curt) {

		mCurrentTime = curt;
	}

	/**
	 * Fills mShowInfo on each item from the high-frequency store and then the cache store. Returns
	 * true when the total number of items filled is at least the collection size.
	 */
	public boolean queryShowInfo(
			Collection<PkgQueryPathItem> queryShowInfoPackgeData) {

		boolean bRet = false;

		MyDBData myCacheDbData = mPkgCacheDb.getDatabaseAndAcquireReference();

		MyDBData myHFDbData = mShowinfoHighFrequentDb
				.getDatabaseAndAcquireReference();

		int findCnt = 0;

		try {

			// High-frequency pass first. Items it fills with a language match and no expiry are
			// skipped by the cache pass.
			findCnt += queryShowInfoByDb(myHFDbData, queryShowInfoPackgeData, 2);

			findCnt += queryShowInfoByDb(myCacheDbData, queryShowInfoPackgeData, 3);

		} finally {

			if (myCacheDbData != null) {
				myCacheDbData.mDbOpenHelper.releaseReference();
			}

			if (myHFDbData != null) {
				myHFDbData.mDbOpenHelper.releaseReference();
			}

		}

		if (findCnt >= queryShowInfoPackgeData.size()) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Returns how many items received a ShowInfo in this pass. Each one gets result type 3 and
	 * this sourceType as its source.
	 */
	private int queryShowInfoByDb(MyDBData myDbData,
			Collection<PkgQueryPathItem> queryShowInfoPackgeData, int sourceType) {
		int nCnt = 0;

		if (myDbData == null) {
			return 0;
		}

		SQLiteDatabase queryShowInfoDb = myDbData.mDb;

		if ((queryShowInfoDb == null) || (queryShowInfoPackgeData == null)
				|| (queryShowInfoPackgeData.size() == 0)) {
			return 0;
		}

		HashMap<String, ShowInfo> matchedShowInfoCacheBySId = new HashMap<String, ShowInfo>();

		LinkedList<PkgQueryPathItem> itemsToQuery = new LinkedList<PkgQueryPathItem>();

		HashSet<String> idsToQuery = new HashSet<String>();

		for (PkgQueryPathItem queryItem : queryShowInfoPackgeData) {

			// An item is skipped only when it already has a result type, a source and a ShowInfo
			// that is neither language-mismatched nor expired.
			if ((queryItem.mShowInfoResultType != 0)
					&& (queryItem.mShowInfoResultSource != 0)
					&& (queryItem.mShowInfo != null)
					&& !queryItem.mShowInfo.mResultLangMissmatch
					&& !queryItem.mShowInfo.mResultExpired) {
				continue;
			}

			itemsToQuery.add(queryItem);

			idsToQuery.add(queryItem.mSignId);
		}

		// Locale preference: "en" gives [en], "tw" gives [tw, cn], and any other language gives
		// [language, en].
		boolean bIsTW = false;

		String desUserLocate = mLanguage;
		String[] desUserLocates = null;

		if (desUserLocate.equalsIgnoreCase("en")) {
			desUserLocates = new String[1];
			desUserLocates[0] = "en";
		} else if (desUserLocate.equalsIgnoreCase("tw")) {
			bIsTW = true;
			desUserLocates = new String[2];
			desUserLocates[0] = "tw";
			desUserLocates[1] = "cn";

		} else {
			desUserLocates = new String[2];
			desUserLocates[0] = mLanguage;
			desUserLocates[1] = "en";
		}

		String[] args = new String[desUserLocates.length];

		// Builds LIKE patterns. For example, with language "de" the args become "%de%" and "%en%".
		StringBuilder builder = new StringBuilder(8);
		for (int i = 0; i < desUserLocates.length; ++i) {

			builder.append('%');
			builder.append(desUserLocates[i]);
			builder.append('%');
			args[i] = builder.toString();

			builder.delete(0, builder.length());
		}

		Cursor ret = null;
		String querySign = null;

		int startOffset = 0;
		String strIdsInSQL = null;
		int querySegItemCount = 96;
		while ((strIdsInSQL = KMiscUtils.collectionToSQLInStringIncreasing(
				idsToQuery, querySegItemCount, startOffset++, false)) != null) {

			try {

				builder.delete(0, builder.length());

				// The high-frequency query takes no language filter; the preferred locale is
				// chosen later from langnamedesc. The cache query filters by one or two LIKE
				// placeholders to match args.
				if (sourceType == 2) {
					builder.append("select langquery.pathid,langquery.langnamedesc from langquery where langquery.pathid in ");
					builder.append(strIdsInSQL);
					builder.append(" ;");

					querySign = builder.toString();

					ret = queryShowInfoDb.rawQuery(querySign, null);
				} else if (sourceType == 3) {

					if (args.length == 1) {
						builder.append("select pathid,lang,name,desc,time from langquery where pathid in ");
						builder.append(strIdsInSQL);
						builder.append(" and lang like ?");

						querySign = builder.toString();

						ret = queryShowInfoDb.rawQuery(querySign, args);
					} else if (args.length == 2) {
						builder.append("select pathid,lang,name,desc,time from langquery where pathid in ");
						builder.append(strIdsInSQL);
						builder.append(" and (lang like ? or lang like ?)");

						querySign = builder.toString();

						ret = queryShowInfoDb.rawQuery(querySign, args);
					}

				}

				if ((ret == null) || (ret.getCount() == 0)) {

					continue;
				}

				// Traditional Chinese falls back to simplified Chinese in the
				// high-frequency db, which still counts as a language match
				boolean bForceSetLangMatch = false;
				if (2 == sourceType && bIsTW) {
					bForceSetLangMatch = true;
				}

				// Rows from every segment are merged into one map keyed by sign id. The same
				// ShowInfo object is then attached to each item with that id.
				cursorToShowInfoResult(matchedShowInfoCacheBySId, ret,
						bForceSetLangMatch, queryShowInfoDb, desUserLocates,
						sourceType);

			} catch (SQLiteException e) {
				e.printStackTrace();
			} finally {
				if (ret != null) {
					ret.close();
				}
			}
		}

		ShowInfo theShowInfo = null;
		for (PkgQueryPathItem queryShowInfoPackgeDataItem : itemsToQuery) {

			theShowInfo = matchedShowInfoCacheBySId
					.get(queryShowInfoPackgeDataItem.mSignId);
			if (theShowInfo != null) {
				queryShowInfoPackgeDataItem.mShowInfo = theShowInfo;

				++nCnt;

				queryShowInfoPackgeDataItem.mShowInfoResultType = 3;
				queryShowInfoPackgeDataItem.mShowInfoResultSource = sourceType;
			}

		}

		return nCnt;

	}

	/**
	 * Builds at most one ShowInfo per sign id from the cursor rows. A language match is decided by
	 * whether the row's language text contains mLanguage.
	 */
	private void cursorToShowInfoResult(
			HashMap<String, ShowInfo> matchedShowInfoCacheBySId,
			Cursor queryShowInfoCursor, boolean bForceSetLangMatch,
			SQLiteDatabase db, String[] desUserLocates, int sourceType) {

		String currentLang = null;
		String theId = null;
		// Read once so every cache row in this cursor is aged against the same instant.
		long currentTime = System.currentTimeMillis();
		ArrayList<ShowInfo> langMissmatchFixList = null;

		if (bForceSetLangMatch) {
			langMissmatchFixList = new ArrayList<ShowInfo>(
					matchedShowInfoCacheBySId.size());
		}

		while (queryShowInfoCursor.moveToNext()) {

			theId = queryShowInfoCursor.getString(0);

			currentLang = queryShowInfoCursor.getString(1);

			boolean bLangMatch = false;
			if (currentLang.contains(mLanguage)) {
				bLangMatch = true;
			}

			ShowInfo theShowInfo = matchedShowInfoCacheBySId.get(theId);
			// An existing matched entry is never replaced. A mismatched entry is replaced only by
			// a matching row, so the first matching row wins and otherwise the first row is kept.
			if (!((theShowInfo != null) && !theShowInfo.mResultLangMissmatch)) {

				if (!(theShowInfo != null && theShowInfo.mResultLangMissmatch && !bLangMatch)) {

					theShowInfo = new ShowInfo();

					if (currentLang != null) {

						if (sourceType == 2) {
							getShowInfoFromHFDb(theId, currentLang,
									desUserLocates, db, theShowInfo);
						} else {
							getShowInfoFromCacheDb(queryShowInfoCursor, db,
									currentTime, theShowInfo);
						}

					}

					// Kept as the real match state until the loop ends, so the replacement rules
					// above still apply while rows are read.
					theShowInfo.mResultLangMissmatch = !bLangMatch;

					matchedShowInfoCacheBySId.put(theId, theShowInfo);

					if (langMissmatchFixList != null) {
						langMissmatchFixList.add(theShowInfo);
					}

				}

			}
		}

		// In the forced case, every entry built from this cursor is marked as matched once all
		// rows are read.
		if (langMissmatchFixList != null) {
			for (ShowInfo langMissfixItem : langMissmatchFixList) {
				langMissfixItem.mResultLangMissmatch = false;
			}
		}
	}

	/**
	 * Resolves [name id, description id] for the preferred locale, then loads the name and the
	 * formatted description into theShowInfoCache. If the ids cannot be resolved, the method
	 * returns before the description lookup.
	 */
	private void getShowInfoFromHFDb(String pathId, String currentLang,
			String[] desUserLocates, SQLiteDatabase db,
			ShowInfo theShowInfoCache) {
		Cursor cursor = null;
		String[] langFlags = null;
		String params = null;
		String queryCMD = null;
		try {
			langFlags = getLangNameDescArray(db, currentLang, desUserLocates);

			if (langFlags == null || langFlags.length == 0) {
				Log.e("KCacheLocalQuery",
						"KCacheLocalQuery.getShowInfoFromHFDb(langnamedescArray.length == 0)");
				return;
			}

			// Slot 0 is the name id and slot 1 the description id, in the order
			// parseShowInfoContent returns them.
			String[] args = new String[] { langFlags[0] };

			queryCMD = "select name from langqueryname where _id = ? ;";
			cursor = db.rawQuery(queryCMD, args);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					if (!cursor.isNull(0)) {
						theShowInfoCache.mName = cursor.getString(0);
					}
				}
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		try {
			String[] args = new String[] { langFlags[1] };

			// The description row points to a format string and carries a comma list of parameter
			// ids that fill that format.
			queryCMD = "select langqueryformatdesc.formatdesc,langquerydesc.params from langquerydesc left join langqueryformatdesc on langquerydesc.desc = langqueryformatdesc._id where langquerydesc._id = ? ;";
			cursor = db.rawQuery(queryCMD, args);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					if (!cursor.isNull(0)) {
						String tmpDesString = cursor.getString(0);
						int[] paramsId = null;
						params = null;
						Cursor cursor_params = null;
						String cmd_params = null;
						// With no params, the format string is stored as the description
						// unchanged.
						if (!cursor.isNull(1)) {
							params = cursor.getString(1);
							if (!TextUtils.isEmpty(params)) {
								try {
									cmd_params = "select param,_id from langquerydescparam where _id in ( "
											+ params + " );";
									cursor_params = db.rawQuery(cmd_params,
											null);
									int count4Params = 0;
									if (cursor_params != null
											&& (count4Params = cursor_params
													.getCount()) > 0) {
										// Parameter text keyed by id as a string, so the ordered
										// id list below can look it up.
										HashMap<String, String> paramsMap = new HashMap<String, String>(
												count4Params);
										while (cursor_params.moveToNext()) {
											int index = cursor_params.getInt(1);
											paramsMap
													.put(index + "",
															cursor_params
																	.getString(0));
										}

										// Parse the comma separated parameter ids in their original order
										paramsId = new int[params.split(",", -1).length];
										String idToken = null;
										StringBuilder builder = new StringBuilder(
												4);

										int arrayIndex = 0;
										int i = 0;
										char c;

										// Spaces are dropped and an empty slot becomes -1. For
										// example "7, ,9" gives [7, -1, 9]: three slots, matching
										// split(",", -1).
										for (i = 0; i < params.length(); ++i) {

											c = params.charAt(i);

											switch (c) {
											case ',':
												idToken = builder.toString();
												if (builder.length() > 0) {
													paramsId[arrayIndex++] = Integer
															.parseInt(idToken);
													builder.delete(0,
															builder.length());
												} else {
													paramsId[arrayIndex++] = -1;
												}
												break;

											case ' ':
												break;

											default:
												builder.append(c);
												break;
											}
										}

										idToken = builder.toString();
										paramsId[arrayIndex] = builder.length() > 0 ? Integer
												.parseInt(idToken) : -1;

										// Order follows the params list, not the query order. An
										// id with no row, including -1, contributes a null
										// argument.
										List<String> paramsList = new ArrayList<String>();
										for (int j = 0; j < paramsId.length; ++j) {
											int k = paramsId[j];
											String param = paramsMap.get(k
													+ "");
											paramsList.add(param);
										}
										tmpDesString = String.format(
												tmpDesString,
												paramsList.toArray());

									}
								} catch (SQLiteException e) {
									e.printStackTrace();
								} finally {
									if (cursor_params != null) {
										cursor_params.close();
									}
								}
							}
						}
						theShowInfoCache.mDescription = tmpDesString;
					}
				}
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns the two-element array parsed after the first preferred locale found in langnamedesc.
	 * It returns null for empty input, an empty resolved text, or when no locale is followed by
	 * ':'.
	 */
	private static String[] getLangNameDescArray(SQLiteDatabase db,
			String currentLang, String[] desUserLocates) {

		String[] retLangNameDesc = null;
		if (desUserLocates == null || desUserLocates.length == 0) {
			return null;
		}

		if (TextUtils.isEmpty(currentLang)) {
			return null;
		}
		String langnamedesc = currentLang;

		// Without a ':' the value is an id into the context table
		if (langnamedesc.indexOf(":") == -1) {

			Cursor cursor = null;
			try {
				String cmd = "select langnamedesc from langquerycontext where _id = ?;";
				String args[] = { currentLang };

				cursor = db.rawQuery(cmd, args);

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						langnamedesc = cursor.getString(0);
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		if (TextUtils.isEmpty(langnamedesc)) {
			return null;
		}

		int index = -1;
		// Locales are tried in preference order. Example: "en:5,6|cn:7,8" with [en] finds "en",
		// then ':' at index 2, and parses ["5","6"] from index 3.
		for (String strLangExpectedItem : desUserLocates) {
			if (!TextUtils.isEmpty(strLangExpectedItem)) {

				if ((index = langnamedesc.indexOf(strLangExpectedItem)) != -1) {

					if ((index = langnamedesc.indexOf(':', index)) != -1) {

						retLangNameDesc = parseShowInfoContent(langnamedesc,
								index + 1, 2);

						// parseShowInfoContent always returns an array, so the first locale that
						// has a following ':' ends the search.
						if (retLangNameDesc != null) {

							break;
						}
					}

				}
			}
		}

		return retLangNameDesc;
	}

	// Reads up to maxElementCnt comma separated values starting at start, stopping at '|'
	private static String[] parseShowInfoContent(String content, int start,
			int maxElementCnt) {

		// Slots that are never filled stay null.
		String[] result = new String[maxElementCnt];
		int iLen = content.length();

		int cnt = 0;

		final char STOPCHAR = '|';
		StringBuilder sb = new StringBuilder(10);
		char c;
		int i = start;

		boolean bStop = false;

		for (; (i < iLen) && (cnt < maxElementCnt) && !bStop; ++i) {

			c = content.charAt(i);
			switch (c) {
			// '|' falls through to the ',' case so the pending value is stored before the loop
			// stops.
			case STOPCHAR:
				bStop = true;
			case ',':
				result[cnt] = sb.toString();
				sb.delete(0, sb.length());

				++cnt;

				break;

			default:
				sb.append(c);
			}

		}

		// Stores the last value when the text ended without a separator. For example "5" gives
		// ["5", null], while "5,6|x" already filled both slots and skips this.
		if (cnt < maxElementCnt) {
			result[cnt] = sb.toString();

			++cnt;
		}

		return result;
	}

	/**
	 * Reads name, description and save time from cache-query columns 2 to 4. A null or
	 * non-positive time leaves mResultExpired as it was.
	 */
	private void getShowInfoFromCacheDb(Cursor queryShowInfoCursor,
			SQLiteDatabase db, long currentTime, ShowInfo theShowInfoCache) {

		if (!queryShowInfoCursor.isNull(2)) {
			theShowInfoCache.mName = queryShowInfoCursor.getString(2);
		}

		if (!queryShowInfoCursor.isNull(3)) {
			theShowInfoCache.mDescription = queryShowInfoCursor.getString(3);
		}

		// Ages the row with queryResult 3, so the configurable found-result life applies, never
		// the 2-day life.
		if (!queryShowInfoCursor.isNull(4)) {
			long tSave = queryShowInfoCursor.getLong(4);
			if (tSave > 0) {
				theShowInfoCache.mResultExpired = isResultExpired(currentTime,
						tSave, 3);
			}
		}

	}

	/**
	 * Null or empty input is ignored. Otherwise the items are passed on together with the current
	 * language.
	 */
	public void updateShowInfoCache(
			LinkedList<PkgQueryPathItem> updateShowInfoCacheDatas) {

		if ((updateShowInfoCacheDatas == null)
				|| (updateShowInfoCacheDatas.size() == 0)) {
			return;
		}

		mCacheProviderUpdate.updateShowInfoCache(updateShowInfoCacheDatas,
				getLanguage());
	}

	public boolean isDirPkgExistInCacheDb(String pkgName, String path2Detect) {

		return false;
	}

	/**
	 * Keeps only non-empty paths that pass the clean-type filter and are absent from the "cc_c"
	 * cloud filter. Each one is resolved to a full path, and only paths that exist on disk are
	 * added to the request's result list. The path converter and pkgQueryRequestData.mResult must
	 * be set first.
	 */
	void repairNetworkQueryResult(
			Collection<PkgQueryPathItem> cloudResultRepairData,
			PkgQueryData pkgQueryRequestData, boolean isDir) {

		LinkedList<PkgQueryPathItem> datasToremove = new LinkedList<PkgQueryPathItem>();

		File testFile = null;
		String strParentPath = null;

		for (PkgQueryPathItem pathItem : cloudResultRepairData) {

			if (TextUtils.isEmpty(pathItem.mPathString)) {
				continue;
			}

			if (!CleanTypeUtils.accept(pkgQueryRequestData.mQueryParam.mCleanType,
					pathItem)
					|| (mCleanCloudGlue != null && mCleanCloudGlue
							.isInCloudFilter("cc_c", pathItem.mSignId))) {
				continue;
			}

			strParentPath = mCleanCloudPathConverter.getPath(pathItem.mPathString);

			if (TextUtils.isEmpty(strParentPath)) {
				continue;
			}
			testFile = new File(mCleanCloudPathConverter
					.getFullPathFromRelativePath(strParentPath));

			// mPath is recorded even for paths that turn out not to exist, and those items are
			// flagged with mIsPathStringExist false.
			pathItem.mPath = testFile.getPath();

			boolean pathExist = testFile.exists();
			if (!pathExist) {
				pathItem.mIsPathStringExist = false;
				datasToremove.add(pathItem);

				continue;
			}

			pathItem.mIsPathStringExist = true;
			pkgQueryRequestData.mResult.mPkgQueryPathItems.add(pathItem);

		}

	}

	/**
	 * Expands pattern results: each accepted item's path must split on "//" into exactly a parent
	 * part and a sub part. For every existing file under the resolved parent that matches the sub
	 * part, a copy of the item is added to the result list.
	 */
	void convertNetworkQueryRegResult(
			Collection<PkgQueryPathItem> cloudRegResultRepairData,
			PkgQueryData pkgQueryRequestData, boolean isDirReg)
			throws IllegalStateException {

		for (PkgQueryPathItem pathItem : cloudRegResultRepairData) {

			if (TextUtils.isEmpty(pathItem.mPathString)) {
				continue;
			}

			if (!CleanTypeUtils.accept(pkgQueryRequestData.mQueryParam.mCleanType,
					pathItem)
					|| (mCleanCloudGlue != null && mCleanCloudGlue
							.isInCloudFilter("cc_c", pathItem.mSignId))) {
				continue;
			}
			// The path is split into a parent directory and a sub path pattern
			String[] dirSegs = pathItem.mPathString.split("//");

			// No "//", or more than one, gives a different segment count and the item is skipped.
			// For example "a/b//c" splits into "a/b" and "c".
			if (dirSegs.length != 2) {

				continue;
			}

			String strParentPath = mCleanCloudPathConverter
					.getPath(dirSegs[0]);

			if (TextUtils.isEmpty(strParentPath)) {
				continue;
			}
			File testFile = new File(mCleanCloudPathConverter
					.getFullPathFromRelativePath(strParentPath));

			if (!testFile.exists()) {

				continue;
			}

			ArrayList<File> mathed = matchSubPath(testFile, dirSegs[1]);

			if (mathed != null && mathed.size() != 0) {
				for (File f : mathed) {

					// A copy is obtained per match so each file keeps its own mPath while sharing
					// the item's other fields.
					PkgQueryPathItem newItem = PkgQueryPathItem
							.obtain(pathItem);
					newItem.mPath = f.getPath();
					newItem.mIsPathStringExist = true;
					pkgQueryRequestData.mResult.mPkgQueryPathItems
							.add(newItem);
				}
			}
		}

	}

	/**
	 * Returns null until setCleanCloudPathConverter has been called.
	 */
	public CleanCloudPathConverter getCleanCloudPathConverter() {
		return mCleanCloudPathConverter;
	}

	public void setCleanCloudPathConverter(
			CleanCloudPathConverter mCleanCloudPathConverter) {

		this.mCleanCloudPathConverter = mCleanCloudPathConverter;
	}

	/**
	 * Created on first use by matchSubPath and then reused for later calls.
	 */
	KCacheFindRegSubPaths kCacheFindRegSubPaths;

	/**
	 * Delegates to the shared matcher with a null third argument and returns its list of matching
	 * files.
	 */
	private ArrayList<File> matchSubPath(File dir, String strSubPath) {

		if (kCacheFindRegSubPaths == null) {
			kCacheFindRegSubPaths = new KCacheFindRegSubPaths();
		}
		return kCacheFindRegSubPaths.matchSubPath(dir, strSubPath, null);
	}
}
