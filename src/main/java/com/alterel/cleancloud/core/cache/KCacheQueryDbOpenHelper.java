/*
 * Defines the SQLite schema for the cache query database. It creates package, path and language
 * lookup tables plus two version-tracking tables, then adds unique indexes through the index hook.
 * Callers get instances per database file name from a static holder instead of building them
 * directly. initialize seeds that holder with the application context before getInstance looks a
 * helper up.
 */
package com.alterel.cleancloud.core.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.alterel.cleancloud.core.base.CleanCloudDbOpenHelper;
import com.alterel.cleancloud.core.base.SQLiteOpenHelperHolder;

public class KCacheQueryDbOpenHelper extends CleanCloudDbOpenHelper{

	public KCacheQueryDbOpenHelper(Context context, String name) {
		super(context, name, DATABASE_VERSION);
	}
	/**
	 * Schema version given to the base helper at construction.
	 */
	static private final int DATABASE_VERSION = 4;
	@Override
	public void onCreate(SQLiteDatabase db) {
		// "if not exists" lets each statement run without error on a database that already has the
		// table.
		String strCreateTbl1 = 
		"CREATE TABLE if not exists pkgquery " +
		"(_id  INTEGER PRIMARY KEY AUTOINCREMENT, pkgid INTEGER DEFAULT (0), " +
		"pkg TEXT, time LONG DEFAULT (0), " +
		"dirs TEXT," +
		"redirs TEXT," +
		"files TEXT," +
		"refiles TEXT" +
		");";
		
		String strCreateTbl2 = 
		"CREATE TABLE if not exists pathquery " +
		"(_id INTEGER PRIMARY KEY AUTOINCREMENT, pathid INTEGER DEFAULT (0), " +
		"pathtype INTEGER DEFAULT (0), " +
		"path TEXT, cleantype INTEGER DEFAULT (0), cleantime INTEGER DEFAULT (0), " + 
		"cleanop INTEGER DEFAULT (0), contenttype INTEGER DEFAULT (0), " +
		"cmtype INTEGER DEFAULT (0), privacytype INTEGER DEFAULT (0), " + 
		"isneedcheck INTEGER DEFAULT (0) " +
		");";
		
		String strCreateTbl3 = 
		"CREATE TABLE if not exists langquery " +
		"(_id  INTEGER PRIMARY KEY AUTOINCREMENT, pathid INTEGER DEFAULT (0), " +
		"lang CHAR(8), time LONG DEFAULT (0), " +
		"name TEXT, desc TEXT " +
		");";
		
		String strCreateTbl4 = 
		"CREATE TABLE if not exists data_versions "
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "name TEXT, version TEXT " +
		");";
		
		// Holds at most one row per major number, since major is the primary key.
		String strCreateTbl5 = 
		"CREATE TABLE if not exists version (major INTEGER PRIMARY KEY, minor INTEGER, build INTEGER, subcnt INTEGER )";
		
		db.execSQL(strCreateTbl1);
		db.execSQL(strCreateTbl2);
		db.execSQL(strCreateTbl3);
		db.execSQL(strCreateTbl4);
		db.execSQL(strCreateTbl5);
		// Runs after all five tables exist, which the index statements rely on because each names
		// one of those tables.
		onCreateBuildIndex(db);
	}

	@Override
	protected void myBuildIndex(SQLiteDatabase db) {
		// Each unique index allows only one row per key: one per pkg, one per pathid, one per
		// (pathid, lang) pair, and one per data name. A plain insert of a duplicate key fails.
		String indexSQL1= "CREATE UNIQUE INDEX if not exists pkgindex on pkgquery(pkg);";
		String indexSQL2= "CREATE UNIQUE INDEX if not exists pathindex on pathquery(pathid);";
		String indexSQL3= "CREATE UNIQUE INDEX if not exists langindex on langquery(pathid, lang);";
		String indexSQL4= "CREATE UNIQUE INDEX if not exists data_verindex on data_versions(name);";
		
		db.execSQL(indexSQL1);
		db.execSQL(indexSQL2);
		db.execSQL(indexSQL3);
		db.execSQL(indexSQL4);
	}

	/**
	 * A single static holder for the process keeps the helper instances, keyed by database name.
	 */
	private static final SQLiteOpenHelperHolder<KCacheQueryDbOpenHelper> sInstancesHolder
    = new SQLiteOpenHelperHolder<KCacheQueryDbOpenHelper>(KCacheQueryDbOpenHelper.class);

    public static boolean initialize(Context ctx) {
        // Stores the application context rather than the caller's, so a short-lived context passed
        // in is not held by the static holder.
        return sInstancesHolder.initialize(ctx.getApplicationContext());
    }

    public static KCacheQueryDbOpenHelper getInstance(String dbName) {
        return sInstancesHolder.getSQLiteOpenHelper(dbName);
    }

}
