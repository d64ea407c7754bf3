/*
 * Single, eagerly created manager for clearpath6_other.db, using DBManagerBase to open it.
 */
package com.ijinshan.cleaner.dbmanager;

/**
 * 其他规则库: syscache
 */
public class DbOtherManager extends DBManagerBase {
	private static final DbOtherManager sIns = new DbOtherManager();

	public static DbOtherManager getIns() {
		return sIns;
	}

	private DbOtherManager() {
		super("clearpath6_other.db");
	}
}
