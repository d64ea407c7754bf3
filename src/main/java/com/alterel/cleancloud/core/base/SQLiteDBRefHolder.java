/*
 * Tracks open calls and extra references for one SQLiteOpenHelper and delays the real close until
 * both counts allow it. Every public method is synchronized on the holder, so the counters stay
 * consistent across threads.
 */
package com.alterel.cleancloud.core.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 一个数据库(同一个openhelper)的引用计数:
 * myGetXXXDatabase 与 myClose 配对, acquireReference 与 releaseReference 配对,
 * 最后一个myClose时如果还有引用, 推迟到最后一个releaseReference时才真正close
 */
public class SQLiteDBRefHolder {
	private int mOpenCount = 0;
	private int mRefCount = 0;
	private boolean mCloseWanted = false;

	public SQLiteDBRefHolder(Context context, String dbName) {
	}

	public synchronized SQLiteDatabase myGetWritableDatabase(SQLiteOpenHelper helper) {
		return opened(helper.getWritableDatabase());
	}

	public synchronized SQLiteDatabase myGetReadableDatabase(SQLiteOpenHelper helper) {
		return opened(helper.getReadableDatabase());
	}

	private SQLiteDatabase opened(SQLiteDatabase db) {
		if (db != null) {
			++mOpenCount;
			// Reopening cancels a close that was waiting on references.
			mCloseWanted = false;
		}
		return db;
	}

	/**
	 * Example: two gets, one acquireReference and two myClose calls leave mRefCount at 1, so only
	 * mCloseWanted is set. The later releaseReference then closes the helper.
	 */
	public synchronized void myClose(SQLiteOpenHelper helper) {
		if (mOpenCount > 0)
			--mOpenCount;
		if (mOpenCount > 0)
			return;
		mCloseWanted = true;
		if (mRefCount <= 0)
			realClose(helper);
	}

	public synchronized void acquireReference(SQLiteOpenHelper helper) {
		++mRefCount;
	}

	public synchronized void releaseReference(SQLiteOpenHelper helper) {
		if (mRefCount > 0)
			--mRefCount;
		if (mRefCount <= 0 && mCloseWanted)
			realClose(helper);
	}

	private void realClose(SQLiteOpenHelper helper) {
		mCloseWanted = false;
		// A failing close is only logged, and the pending flag is already cleared.
		try {
			helper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
