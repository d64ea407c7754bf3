/*
 * Contract for a named database that can be initialized, torn down and fetched together with its
 * open helper. MyDBData pairs the database with that helper, so a caller that acquired a reference
 * has the helper to release it on.
 */
package com.alterel.cleancloud.core.base;

import android.database.sqlite.SQLiteDatabase;

public interface MySQLiteDB {
	public static class MyDBData {
		public SQLiteDatabase mDb;
		public IMyDBRefOpenHelper mDbOpenHelper;
	}

	public IMyDBRefOpenHelper getOpenHelper(String dbName);
	public String getDefaultDbName();
	public String getDefaultDbFilePath();
	public String getBackupDbName();
	public String getBackupDbFilePath();
	public boolean initDb();
	public void unInitDb();
	public SQLiteDatabase getDatabase();
	public MyDBData getDatabaseData();
	public MyDBData getDatabaseAndAcquireReference();
}
