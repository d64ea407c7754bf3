/*
 * Contract for database holders that share one open connection and close it only after every get
 * and reference has been given back.
 */
package com.alterel.cleancloud.core.base;

import android.database.sqlite.SQLiteDatabase;

/** 带引用计数的数据库打开接口：引用计数降到0时才真正关闭 */
public interface IMyDBRefOpenHelper {
	public SQLiteDatabase myGetWritableDatabase();
	public SQLiteDatabase myGetReadableDatabase();
	public void myClose();
	public void acquireReference();
	public void releaseReference();
}
