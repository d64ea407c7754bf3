/*
 * Carries out ContentProvider calls on the database and table that the subclass supplies through
 * getDatabase and getTable(uri). When no database is available, query and insert return null, and
 * delete, update and bulkInsert return 0.
 */
package com.alterel.cleancloud.core.base;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * 把ContentProvider的操作落到 getDatabase() 的 getTable(uri) 表上
 */
public abstract class ProviderDBWrapper {
	private boolean mInsertUseReplaceMode = false;

	public ProviderDBWrapper(Context ctx) {
	}

	public abstract SQLiteDatabase getDatabase();

	public abstract String getTable(Uri uri);

	public void setInsertUseReplaceMode(boolean replace) {
		mInsertUseReplaceMode = replace;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = getDatabase();
		if (null == db) {
			return null;
		}
		return db.query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	public String getType(Uri uri) {
		// The MIME type is the directory cursor type followed by the table name, for example
		// vnd.android.cursor.dir/residual_rep.
		return "vnd.android.cursor.dir/" + getTable(uri);
	}

	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = getDatabase();
		if (null == db) {
			return null;
		}
		long rowId = insert(db, getTable(uri), values);
		// SQLite returns -1 on failure, which becomes a null Uri. Otherwise the row id is appended
		// to the URI, for example .../table/42.
		return rowId < 0 ? null : ContentUris.withAppendedId(uri, rowId);
	}

	private long insert(SQLiteDatabase db, String table, ContentValues values) {
		// Replace mode removes a row that conflicts on a unique key and inserts the new one. A
		// duplicate such as an already stored querymd5 then overwrites the old row instead of
		// failing.
		return mInsertUseReplaceMode ? db.replace(table, null, values) : db.insert(table, null, values);
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = getDatabase();
		if (null == db) {
			return 0;
		}
		return db.delete(getTable(uri), selection, selectionArgs);
	}

	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = getDatabase();
		if (null == db) {
			return 0;
		}
		return db.update(getTable(uri), values, selection, selectionArgs);
	}

	/** 一个事务里插入全部, 返回插入成功的条数 */
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = getDatabase();
		if (null == db) {
			return 0;
		}
		String table = getTable(uri);
		int count = 0;
		db.beginTransaction();
		try {
			// A row that fails to insert is skipped rather than aborting, and the transaction
			// still commits the rest; three rows with one conflict return 2.
			for (ContentValues value : values) {
				if (insert(db, table, value) >= 0) {
					++count;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			// endTransaction in finally rolls back when an exception escapes before
			// setTransactionSuccessful.
			db.endTransaction();
		}
		return count;
	}
}
