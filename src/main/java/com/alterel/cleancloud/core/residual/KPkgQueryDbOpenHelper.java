/*
 * Defines the SQLite schema for a local query cache: six tables created in onCreate, then eight
 * indexes supplied by the myBuildIndex override. Callers do not construct helpers here; a static
 * holder hands them out by database name. initialize gives that holder the application context,
 * and getInstance looks up the helper for a name. Every statement uses IF NOT EXISTS, so running
 * creation again on an existing file leaves its tables and indexes as they are.
 */
package com.alterel.cleancloud.core.residual;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.alterel.cleancloud.core.base.CleanCloudDbOpenHelper;
import com.alterel.cleancloud.core.base.SQLiteOpenHelperHolder;

public class KPkgQueryDbOpenHelper extends CleanCloudDbOpenHelper {


    static final int DATABASE_VERSION = 2;

    static SQLiteOpenHelperHolder<KPkgQueryDbOpenHelper> sInstancesHolder =
            new SQLiteOpenHelperHolder<KPkgQueryDbOpenHelper>(KPkgQueryDbOpenHelper.class);


    public KPkgQueryDbOpenHelper(Context context, String name) {
        // Every helper opens its file at schema version 2, whatever name it is given.
        super(context, name, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // dir gets a unique index below, so dirquery holds at most one row per path. time is
        // declared LONG, which is not a SQLite type name, so it gets NUMERIC affinity, and
        // whole-number values are still stored as integers.
        String strTable1 = "CREATE TABLE if not exists dirquery ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "dirid INTEGER DEFAULT (0), "
                + "dir TEXT, "
                + "queryresult INTEGER DEFAULT (0), "
                + "cleantype INTEGER DEFAULT (0), "
                + "contenttype INTEGER DEFAULT (0), "
                + "cmtype INTEGER DEFAULT (0), "
                + "time LONG DEFAULT (0), "
                + "dirs TEXT, "
                + "pkgs TEXT, "
                + "repkgs TEXT);";
        // pkgquery and repkgquery share the same layout, and each keeps at most one row per pkg
        // once its unique index exists.
        String strTable2 = "CREATE TABLE if not exists pkgquery ("
                + "_id  INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "pkgid INTEGER DEFAULT (0), "
                + "pkg TEXT, "
                + "time LONG DEFAULT (0), "
                + "dirs TEXT);";
        String strTable3 = "CREATE TABLE if not exists repkgquery ("
                + "_id  INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "pkgid INTEGER DEFAULT (0), "
                + "pkg TEXT, "
                + "time LONG DEFAULT (0), "
                + "dirs TEXT);";
        // SQLite gives CHAR(8) TEXT affinity and does not enforce the length.
        String strTable4 = "CREATE TABLE if not exists langquery ("
                + "_id  INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "dirid INTEGER DEFAULT (0), "
                + "lang CHAR(8), "
                + "name TEXT, "
                + "alert TEXT, "
                + "desc TEXT );";

        String strTable5 = "CREATE TABLE if not exists data_versions ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT, "
                + "version TEXT );";
        String strTable6 = "CREATE TABLE if not exists version ("
                + "major INTEGER PRIMARY KEY, "
                + "minor INTEGER, "
                + "build INTEGER, "
                + "subcnt INTEGER )";
        db.execSQL(strTable1);
        db.execSQL(strTable2);
        db.execSQL(strTable3);
        db.execSQL(strTable4);
        db.execSQL(strTable5);
        db.execSQL(strTable6);

        // Indexes come after all six tables exist, because each CREATE INDEX needs its table.
        onCreateBuildIndex(db);
    }

    @Override
    protected void myBuildIndex(SQLiteDatabase db) {

        String strIndex1 = "CREATE UNIQUE INDEX if not exists dirindex on dirquery(dir);";
        String strIndex2 = "CREATE INDEX if not exists diridindex on dirquery(dirid);";
        String strIndex3 = "CREATE UNIQUE INDEX if not exists pkgindex on pkgquery(pkg);";
        String strIndex4 = "CREATE INDEX if not exists pkgidindex on pkgquery(pkgid);";
        String strIndex5 = "CREATE UNIQUE INDEX if not exists repkgindex on repkgquery(pkg);";
        String strIndex6 = "CREATE INDEX if not exists repkgidindex on repkgquery(pkgid);";
        // Example: rows (5, 'en') and (5, 'de') can coexist, but a second plain insert of (5,
        // 'en') fails with a constraint error.
        String strIndex7 = "CREATE UNIQUE INDEX if not exists langindex on langquery(dirid, lang);";
        String strIndex8 = "CREATE UNIQUE INDEX if not exists data_verindex on data_versions(name);";

        db.execSQL(strIndex1);
        db.execSQL(strIndex2);
        db.execSQL(strIndex3);
        db.execSQL(strIndex4);
        db.execSQL(strIndex5);
        db.execSQL(strIndex6);
        db.execSQL(strIndex7);
        db.execSQL(strIndex8);
    }

    /**
     * The holder gets the application context instead of the given one, so any context it keeps is
     * the process-wide one.
     */
    public static boolean initialize(Context context) {
        return sInstancesHolder.initialize(context.getApplicationContext());
    }

    /**
     * KResidualCacheDb calls initialize in its constructor before it uses this.
     */
    public static KPkgQueryDbOpenHelper getInstance(String dbName) {
        return sInstancesHolder.getSQLiteOpenHelper(dbName);
    }


}
