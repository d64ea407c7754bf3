/*
 * Serves a high-frequency database file from the data directory in read-only mode. getOpenHelper
 * lazily creates one ReadOnlyOpenHelper for the default file path and returns it whatever name is
 * asked for. Every caller therefore shares one open database and one reference count.
 */
package com.alterel.cleancloud.core.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.alterel.cleancloud.KCleanCloudGlue;

/** 只读打开数据目录里随数据升级下发的高频库；文件不存在时不新建(父类跳过) */
public class CleanCloudReadOnlyHighFreqDB extends CleanCloudHighFreqDB {

	private final Context mContext;
	private final KCleanCloudGlue mCleanCloudGlue;
	private final String mDbName;
	private ReadOnlyOpenHelper mOpenHelper;

	public CleanCloudReadOnlyHighFreqDB(Context context, KCleanCloudGlue cleanCloudGlue, String dbName) {
		super(false);
		mContext = context;
		mCleanCloudGlue = cleanCloudGlue;
		mDbName = dbName;
	}

	@Override
	public synchronized IMyDBRefOpenHelper getOpenHelper(String strDbName) {
		if (mOpenHelper == null) {
			mOpenHelper = new ReadOnlyOpenHelper(getDefaultDbFilePath());
		}
		return mOpenHelper;
	}

	@Override
	public String getDefaultDbName() {
		return mDbName;
	}

	@Override
	public String getDefaultDbFilePath() {
		return CleanCloudDataPathUtil.getOwnDataFile(mCleanCloudGlue, mContext, mDbName);
	}

	/** 带引用计数的只读打开，计数降到0时关闭 */
	private static class ReadOnlyOpenHelper implements IMyDBRefOpenHelper {
		private final String mPath;
		private SQLiteDatabase mDb;
		private int mRefCount;

		ReadOnlyOpenHelper(String path) {
			mPath = path;
		}

		@Override
		public SQLiteDatabase myGetWritableDatabase() {
			// No writable handle exists: callers asking for one get the read-only database, and
			// SQLite rejects writes on it.
			return myGetReadableDatabase();
		}

		@Override
		public synchronized SQLiteDatabase myGetReadableDatabase() {
			if (mDb == null || !mDb.isOpen()) {
				// Reopens the file when it was closed. Each successful get counts one reference,
				// which must be given back through myClose or releaseReference.
				mDb = SQLiteDatabase.openDatabase(mPath, null,
						SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			}
			++mRefCount;
			return mDb;
		}

		@Override
		public void myClose() {
			releaseReference();
		}

		@Override
		public synchronized void acquireReference() {
			++mRefCount;
		}

		@Override
		public synchronized void releaseReference() {
			// The count is clamped at zero, so extra releases cannot drive it negative and throw
			// off later open/close pairs.
			if (--mRefCount <= 0) {
				mRefCount = 0;
				if (mDb != null) {
					mDb.close();
					mDb = null;
				}
			}
		}
	}
}
