/*
 * Single, eagerly created manager for clearpath6_cache.db; opening and closing come from
 * DBManagerBase.
 */
package com.ijinshan.cleaner.dbmanager;

/**
 * 缓存规则库: cache1, cache1_t_filepath, cache2, cachew
 */
public class DbCacheManager extends DBManagerBase {
	private static final DbCacheManager sIns = new DbCacheManager();

	public static DbCacheManager getIns() {
		return sIns;
	}

	private DbCacheManager() {
		super("clearpath6_cache.db");
	}
}
