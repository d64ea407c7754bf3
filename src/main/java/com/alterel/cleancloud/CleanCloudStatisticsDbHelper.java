/*
 * Defines the statistics SQLite database, which keeps one row per reported query md5 in
 * residual_rep. A unique index stops the same md5 from being stored twice. Instances are created
 * per database name through a shared holder, and getInstance returns null until initialize has
 * been given a context.
 */
package com.alterel.cleancloud;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.alterel.cleancloud.core.base.CleanCloudDbOpenHelper;
import com.alterel.cleancloud.core.base.SQLiteOpenHelperHolder;

/** 残留查询上报记录库 cc_statistics.db: 已上报过的querymd5 */
public class CleanCloudStatisticsDbHelper extends CleanCloudDbOpenHelper {
	static private final int DATABASE_VERSION = 1;

	public CleanCloudStatisticsDbHelper(Context context, String name) {
		super(context, name, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE if not exists residual_rep "
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, querymd5 TEXT, type INTEGER DEFAULT (0));");
		onCreateBuildIndex(db);
	}

	@Override
	protected void myBuildIndex(SQLiteDatabase db) {
		db.execSQL("CREATE UNIQUE INDEX if not exists querymd5index on residual_rep(querymd5);");
	}

	private static final SQLiteOpenHelperHolder<CleanCloudStatisticsDbHelper> sInstancesHolder
			= new SQLiteOpenHelperHolder<CleanCloudStatisticsDbHelper>(CleanCloudStatisticsDbHelper.class);

	public static boolean initialize(Context ctx) {
		// Only the application context is handed on, so the holder never keeps a shorter-lived
		// context. A null ctx is passed through and leaves any earlier context in place.
		return sInstancesHolder.initialize(ctx != null ? ctx.getApplicationContext() : null);
	}

	public static CleanCloudStatisticsDbHelper getInstance(String dbName) {
		return sInstancesHolder.getSQLiteOpenHelper(dbName);
	}
}
