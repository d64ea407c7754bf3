/*
 * Drops every table, view, index and trigger listed in sqlite_master, leaving SQLite's own objects
 * and android_metadata in place.
 */
package com.alterel.cleancloud.core.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class KDBUtils {
	/** 删掉库里所有的表、视图、索引和触发器 (升级时重建用) */
	public static void clearDatabase(SQLiteDatabase db) {
		ArrayList<String> drops = new ArrayList<String>();
		Cursor cursor = db.rawQuery("SELECT type, name FROM sqlite_master WHERE name NOT LIKE 'sqlite_%' "
				+ "AND name != 'android_metadata' AND type IN ('table', 'view', 'index', 'trigger')", null);
		try {
			while (cursor.moveToNext()) {
				// IF EXISTS matters here: dropping a table also drops its indexes and triggers, so
				// their later DROP would otherwise fail.
				drops.add("DROP " + cursor.getString(0) + " IF EXISTS \"" + cursor.getString(1) + "\"");
			}
		} finally {
			cursor.close();
		}
		for (String sql : drops) {
			db.execSQL(sql);
		}
	}
}
