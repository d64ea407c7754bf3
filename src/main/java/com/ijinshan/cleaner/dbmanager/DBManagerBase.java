/*
 * Binds one database file name, relative to the update data directory, and opens it through
 * KCMSQLiteDatabase.
 */
package com.ijinshan.cleaner.dbmanager;

import com.alterel.util.KCMSQLiteDatabase;
import com.ixvatra.security.update.UpdateManager;

import java.io.File;

/**
 * 规则库管理: 规则库文件在更新数据目录下
 */
public class DBManagerBase {
	private final String mDbFileName;

	protected DBManagerBase(String dbFileName) {
		mDbFileName = dbFileName;
	}

	/**
	 * 每次打开一个新的数据库对象, 用完后调用 closeDatabase. 规则库文件不存在时返回 null.
	 */
	public KCMSQLiteDatabase openDatabase() {
		String path = UpdateManager.getInstance().getDataDir() + mDbFileName;
		// A missing file gives null before any open is tried.
		if (!new File(path).isFile()) {
			return null;
		}
		KCMSQLiteDatabase db = new KCMSQLiteDatabase();
		// Any nonzero code from openDatabase is treated as failure.
		if (0 != db.openDatabase(path)) {
			return null;
		}
		return db;
	}

	public void closeDatabase(KCMSQLiteDatabase db) {
		if (null != db) {
			db.closeDatabase();
		}
	}
}
