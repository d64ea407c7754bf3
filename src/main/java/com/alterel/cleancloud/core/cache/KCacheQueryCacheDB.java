/*
 * Supplies the base cache-database class with the file locations and open helper for the cache
 * query database. The primary copy sits in the app's database directory and a backup copy sits
 * under external storage. The constructor seeds the shared helper holder with the context, and
 * helpers are later fetched from it by file name.
 */
package com.alterel.cleancloud.core.cache;

import android.content.Context;
import android.text.TextUtils;

import com.alterel.cleancloud.KCleanCloudGlue;
import com.alterel.cleancloud.core.base.CleanCloudCacheDB;
import com.alterel.cleancloud.core.base.IMyDBRefOpenHelper;

import java.io.File;

public class KCacheQueryCacheDB extends CleanCloudCacheDB{

	String mDbName = null;
	Context mContext = null;
	KCleanCloudGlue mCleanCloudGlue  = null;

	public KCacheQueryCacheDB(Context ctx, KCleanCloudGlue cleancloudGlue, String dbName) {
		mDbName = dbName;
		mContext = ctx;
		mCleanCloudGlue = cleancloudGlue;
		// Primes the static holder that getOpenHelper later draws helper instances from.
		KCacheQueryDbOpenHelper.initialize(ctx);
	}
	KCleanCloudGlue getCleanCloudGlue() {
		return mCleanCloudGlue;
	}
	
	@Override
	public IMyDBRefOpenHelper getOpenHelper(String dbFileName) {
		return KCacheQueryDbOpenHelper.getInstance(dbFileName);
	}

	@Override
	public String getDefaultDbName() {
		return mDbName;
	}

	@Override
	public String getDefaultDbFilePath() {
		File file = mContext.getDatabasePath(mDbName);
		return file != null ? file.getAbsolutePath() : null;
	}
	
	@Override
	public String getBackupDbName() {
		// The backup name is the full external path, not a bare file name.
		return getBackupDbFilePath();
	}
	@Override
	public String getBackupDbFilePath() {
		return getExternalCacheDbPath(mCleanCloudGlue);
	}

	private String getExternalCacheDbPath(KCleanCloudGlue cleanCloudGlue) {
		String path = null;
		if (cleanCloudGlue != null) {
			path = cleanCloudGlue.getExternalStorageDirectory();

			// Example: storage directory "/sdcard" and name "q.db" give
			// "/sdcard/cm_cleancloud/desc/q.db". A null glue yields null, and an empty storage
			// path is returned unchanged.
			if (!TextUtils.isEmpty(path)) {
				path += File.separator;
				path += "cm_cleancloud";
				path += File.separator;
				path += "desc";
				path += File.separator;
				path += mDbName;
			}
		}

		return path;
	}

}
