/*
 * Runs SQL queries against an Android SQLite file through a prepare, bind, query and step cycle.
 * openDatabase stores the handle, prepareStmt creates an inner KCMSQLiteStmt tied to it,
 * bindString collects string parameters, and startQuery turns them into a positional argument
 * array for rawQuery and moves to the first row; nextQuery then steps and the getColumn methods
 * read the current row. Statements read the outer mDatabase on each call, so after closeDatabase
 * their startQuery returns -1.
 */
package com.alterel.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KCMSQLiteDatabase {
	private SQLiteDatabase mDatabase = null; // 当前读写的数据库
	private String mDatabasePath = null;
	/**
	 * Set only by a successful openDatabase and cleared by closeDatabase; guards against opening
	 * twice.
	 */
	private boolean mInited = false;

	public KCMSQLiteDatabase() {
	}

	/**
	 * Returns 0 when opened or when already initialised, in which case the new path is ignored; -2
	 * for a null or empty path; -1 only if the open call throws.
	 */
	public int openDatabase(String db_path) {
		if (TextUtils.isEmpty(db_path)) return -2;
		if (mInited) return 0;

		int ret = 0;
		try {
			mDatabase = SqliteOpenUtils.OpenDatebaseProperly(db_path);
			mDatabasePath = db_path;
		} catch (Exception e) {
			e.printStackTrace();
			ret = -1;
		}

		// A failed attempt leaves the object uninitialised, so openDatabase can be retried.
		if (0 == ret) mInited = true;
		return ret;
	}

	public void closeDatabase() {
		// Clearing mInited afterwards lets openDatabase run again, possibly with another path.
		if (!mInited) return;
		if (null != mDatabase) {
			mDatabase.close();
		}
		mDatabasePath = null;
		mDatabase = null;
		mInited = false;
	}

	public KCMSQLiteStmt prepareStmt(String sSql) {
		// The SQL is not compiled here, so syntax errors surface only when startQuery calls
		// rawQuery.
		if (null == mDatabase) return null;
		return new KCMSQLiteStmt(sSql);
	}

	private void handleBadDatabase() {
		if (TextUtils.isEmpty(mDatabasePath)) {
			return;
		}
		try {
			closeDatabase();
			new File(mDatabasePath).delete();
		} catch (Exception e) {
			// ignore.
		}
	}

	private String getLibFileName(String filePath) {
		if (TextUtils.isEmpty(filePath)) return "";
		int end = filePath.lastIndexOf(File.separatorChar);
		if (end < 0) return filePath;
		return filePath.substring(end + 1);
	}

	/**
	 * Statement bound to the enclosing database, holding the SQL text, bound string parameters and
	 * the Cursor of the current query.
	 */
	public class KCMSQLiteStmt {
		public static final int KCMSQLITE_SUCCESS_NO_DATA = 0;
		public static final int KCMSQLITE_SUCCESS_GOT_DATA = 1;

		private String mSql = null;
		private Cursor mCursor = null;
		private boolean mbBadDatebase = false;
		/**
		 * Keys are 1-based parameter positions; rebinding an index overwrites it, and entries
		 * survive startQuery and close until clearBindings.
		 */
		private Map<Integer, String> mBindingParamsMap = new HashMap<Integer, String>();

		public KCMSQLiteStmt(String sSql) {
			mSql = sSql;
		}

		/**
		 * Stmt 的释放.
		 */
		public void close() {
			// The field is detached before closing so it never refers to a closed cursor; clearing
			// mSql makes later startQuery return -1 and bindString throw.
			Cursor cursor = mCursor;
			mCursor = null;
			if (null != cursor) cursor.close();

			mSql = null;
		}

		/**
		 * 绑定对应参数.
		 */
		@Deprecated
		public void bindNull(int index) {
			throw new RuntimeException("@Deprecated function.");
		}

		@Deprecated
		public void bindLong(int index, long value) {
			throw new RuntimeException("@Deprecated function.");
		}

		@Deprecated
		public void bindDouble(int index, double value) {
			throw new RuntimeException("@Deprecated function.");
		}

		/**
		 * Stmt 已释放时抛出 NullPointerException.
		 */
		public void bindString(int index, String stringValue) {
			if (null == mSql) throw new NullPointerException("BadDatebase: " + mbBadDatebase);

			mBindingParamsMap.put(index, stringValue);
		}

		@Deprecated
		public void bindBlob(int index, byte[] value) {
			throw new RuntimeException("@Deprecated function.");
		}

		public void clearBindings() {
			mBindingParamsMap.clear();
		}

		/**
		 * 执行查询: 返回 KCMSQLITE_SUCCESS_NO_DATA / KCMSQLITE_SUCCESS_GOT_DATA, 数据库或语句无效时返回 -1.
		 */
		public int startQuery() {
			// Returns -1 without touching any cursor if the database was closed or the statement
			// released.
			if (null != mDatabase && null != mSql) {
				// Closes the previous run's cursor so repeated queries do not leave it open.
				resetStmt(); // 重新查询前重置以前的查询

				if (mBindingParamsMap.isEmpty()) {
					try {
						mCursor = mDatabase.rawQuery(mSql, null);
					} catch (SQLiteDatabaseCorruptException e) {
						// Corruption is rethrown unchanged; any other failure waits 500 ms and is
						// rethrown wrapped in a RuntimeException, as in each cursor call below.
						throw e;
					} catch (Exception e) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException interruptedException) {
						}
						throw new RuntimeException(e);
					}
				} else {
					List<Map.Entry<Integer, String>> bindingParams = new ArrayList<Map.Entry<Integer, String>>();
					bindingParams.addAll(mBindingParamsMap.entrySet());
					// Sorting by position lets the loop below walk array slots and entries in
					// step.
					Collections.sort(bindingParams, new Comparator<Map.Entry<Integer, String>>() {
						@Override
						public int compare(Map.Entry<Integer, String> lhs, Map.Entry<Integer, String> rhs) {
							return (lhs.getKey() - rhs.getKey());
						}
					});

					Map.Entry<Integer, String> entItem = null;
					// The array is as long as the largest bound position, so unbound gaps become
					// null arguments. With bindings {1:"a", 3:"c"}: i=0 takes key 1, i=1 sees key
					// 3, which is not 2, and stays null, i=2 takes key 3, giving ["a", null, "c"].
					String[] paramsArray = new String[bindingParams.get(bindingParams.size() - 1).getKey()];
					for (int i = 0, j = 0; i < paramsArray.length; ++i) {
						if (j < bindingParams.size()) {
							entItem = bindingParams.get(j);
						} else {
							entItem = null;
						}

						paramsArray[i] = null;
						if (null != entItem) {
							if (entItem.getKey() == i + 1) { // 与位置绑定一致
								paramsArray[i] = entItem.getValue();
								++j;
							}
						}
					}

					try {
						mCursor = mDatabase.rawQuery(mSql, paramsArray);
					} catch (SQLiteDatabaseCorruptException e) {
						throw e;
					} catch (Exception e) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException interruptedException) {
						}
						throw new RuntimeException(e);
					}
				}
				// A null cursor counts as an empty result.
				if (null == mCursor) {
					return KCMSQLITE_SUCCESS_NO_DATA;
				}
				try {
					// On success the cursor rests on the first row, which the getColumn methods
					// read.
					if (!mCursor.moveToFirst()) {
						return KCMSQLITE_SUCCESS_NO_DATA;
					}
				} catch (SQLiteDatabaseCorruptException e) {
					throw e;
				} catch (Exception e) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException interruptedException) {
					}
					throw new RuntimeException(e);
				}
				try {
					if (!mCursor.isAfterLast()) {
						return KCMSQLITE_SUCCESS_GOT_DATA;
					}
				} catch (Exception e) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException interruptedException) {
					}
					throw new RuntimeException(e);
				}
				return KCMSQLITE_SUCCESS_NO_DATA;
			}
			return -1;
		}

		/**
		 * 移到下一行: 返回 KCMSQLITE_SUCCESS_NO_DATA / KCMSQLITE_SUCCESS_GOT_DATA, 无游标时返回 -1.
		 */
		public int nextQuery() {
			// Returns -1 when startQuery produced no cursor or resetStmt or close discarded it;
			// otherwise advances one row.
			if (null == mCursor) return -1;

			try {
				if (!mCursor.moveToNext()) {
					return KCMSQLITE_SUCCESS_NO_DATA;
				}
			} catch (SQLiteDatabaseCorruptException e) {
				throw e;
			} catch (Exception e) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException interruptedException) {
				}
				throw new RuntimeException(e);
			}
			try {
				if (!mCursor.isAfterLast()) {
					return KCMSQLITE_SUCCESS_GOT_DATA;
				}
			} catch (Exception e) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException interruptedException) {
				}
				throw new RuntimeException(e);
			}
			return KCMSQLITE_SUCCESS_NO_DATA;
		}

		/**
		 * Bindings are kept, so a following startQuery reruns the same query with the same
		 * arguments.
		 */
		public int resetStmt() {
			Cursor cursor = mCursor;
			mCursor = null;
			if (null != cursor) cursor.close();
			return 0;
		}

		/**
		 * 从当前游标已查询到的行中, 获取指定列, 列号 从 0 开始. 可能抛出 NullPointerException /
		 * RuntimeException.
		 */
		public int getColumnInt(int columnIndex) {
			// Unlike getColumnString, which returns null, a missing cursor throws here.
			if (null == mCursor) throw new NullPointerException("kcm null stmt.");

			try {
				return mCursor.getInt(columnIndex);
			} catch (Exception e) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException interruptedException) {
				}
				throw new RuntimeException(e);
			}
		}

		/**
		 * 从当前游标已查询到的行中, 获取指定列, 列号 从 0 开始.
		 */
		public String getColumnString(int columnIndex) {
			// Returns null instead of throwing when no cursor exists.
			if (null == mCursor) return null;
			try {
				return mCursor.getString(columnIndex);
			} catch (Exception e) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException interruptedException) {
				}
				throw new RuntimeException(e);
			}
		}

		private void handleBadDatabase() {
			try {
				mbBadDatebase = true;
				close(); // 错误发生，释放所有的相关资源

				KCMSQLiteDatabase.this.handleBadDatabase();
			} catch (Exception e) {
				// ignore.
			}
		}
	}
}
