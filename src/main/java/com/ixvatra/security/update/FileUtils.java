/*
 * File helpers for the update code: replacing a file or tree, reading a data file's local version,
 * and waiting for assets version control.
 */
package com.ixvatra.security.update;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alterel.configmanager.ServiceConfigManager;
import com.ixvatra.security.AlteRelSDK;

import java.io.File;

public class FileUtils {
	private static final int FILE_TYPE_DB = 2;
	private static final long CONTROL_WAIT_MS = 5 * 1000;

	public static String addSlash(String path) {
		return path.endsWith("/") ? path : path + "/";
	}

	/** 删除 dst（文件或目录），再把 src（文件或目录）改名为 dst */
	public static boolean replaceFile(String src, String dst) {
		File srcFile = new File(src);
		if (!srcFile.exists())
			return false;
		File dstFile = new File(dst);
		deleteAll(dstFile);
		return srcFile.renameTo(dstFile);
	}

	private static void deleteAll(File f) {
		// Children go first because a directory can only be deleted once empty. listFiles is null
		// for plain files, which are deleted directly.
		File[] children = f.listFiles();
		if (children != null)
			for (File child : children)
				deleteAll(child);
		f.delete();
	}

	/**
	 * 本地数据文件的版本，文件不存在时为 null。
	 * 数据库（type 2）的版本在库里：表 version(major, minor, build, subcnt) 的一行，即 major.minor.build.subcnt；
	 * 其他文件的版本按完整路径记在 ServiceConfigManager 中。
	 */
	public static String getFileVersion(int fileType, String path) {
		if (!new File(path).isFile())
			return null;
		if (FILE_TYPE_DB != fileType)
			return ServiceConfigManager.getInstanse(AlteRelSDK.getInstance().getApplicationContext()).getFileVersion(path);
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			// Opened read-only with no localized collators, so Android needs no android_metadata
			// table to open it.
			db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			c = db.rawQuery("SELECT major, minor, build, subcnt FROM version", null);
			// Only the first row counts, e.g. (1,2,30,4) gives 1.2.30.4.
			if (c.moveToFirst())
				return c.getInt(0) + "." + c.getInt(1) + "." + c.getInt(2) + "." + c.getInt(3);
		} catch (Exception e) {
			// A missing version table or an unreadable file is logged and gives null.
			UpdateLog.getLogInstance().log("no db version in " + path + ": " + e);
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return null;
	}

	public static File getFilesDir(Context ctx) {
		return ctx == null ? null : ctx.getFilesDir();
	}

	/** 等待 AssetsFileVersionControll 完成（最多 5 秒） */
	public static void ControlWait() {
		long end = System.currentTimeMillis() + CONTROL_WAIT_MS;
		// Polls every 50 ms for up to 5 s and returns on timeout or interruption without telling
		// the caller which.
		while (!AssetsFileVersionControll.getInstance().getControllVersionState() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
