/*
 * Wraps a NativeStmt behind the same statement methods as KCMSQLiteDatabase's inner statement
 * class, turning native failures into return codes or selected rethrows. Once close drops the
 * handle, binds and getColumnInt throw NullPointerException, the query and step methods return -1,
 * and getColumnString returns null. Exceptions other than the rethrown types are printed and
 * swallowed.
 */
package com.alterel.util;

public class KCMSQLiteStmt {
	public static final int KCMSQLITE_SUCCESS_NO_DATA = 0;
	public static final int KCMSQLITE_SUCCESS_GOT_DATA = 1;

	/**
	 * Null after close; every method checks it first.
	 */
	private NativeStmt mStmt = null;

	public KCMSQLiteStmt(NativeStmt stmt) {
		mStmt = stmt;
	}

	/**
	 * Stmt 的释放.
	 */
	public void close() {
		// Repeat calls do nothing; the handle is dropped even if the native call throws, so close
		// never runs it twice.
		if (null == mStmt) return;
		try {
			mStmt.a();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mStmt = null;
	}

	/**
	 * 绑定对应参数. Stmt 已释放时抛出 NullPointerException.
	 */
	public void bindNull(int n) {
		// NullPointerException and CMFailedException reach the caller; any other exception is
		// printed and the call returns normally, as in the other bind methods.
		if (null == mStmt) throw new NullPointerException();
		try {
			mStmt.c(n);
		} catch (NullPointerException e) {
			throw e;
		} catch (CMFailedException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 可能抛出 NullPointerException / CMFailedException.
	 */
	public void bindLong(int n, long value) {
		if (null == mStmt) throw new NullPointerException();
		try {
			mStmt.a(n, value);
		} catch (NullPointerException e) {
			throw e;
		} catch (CMFailedException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 可能抛出 NullPointerException / CMFailedException.
	 */
	public void bindDouble(int n, double value) {
		if (null == mStmt) throw new NullPointerException();
		try {
			mStmt.a(n, value);
		} catch (NullPointerException e) {
			throw e;
		} catch (CMFailedException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 可能抛出 NullPointerException / CMFailedException.
	 */
	public void bindString(int n, String stringValue) {
		if (null == mStmt) throw new NullPointerException();
		try {
			mStmt.a(n, stringValue);
		} catch (NullPointerException e) {
			throw e;
		} catch (CMFailedException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 可能抛出 NullPointerException / IllegalArgumentException / CMFailedException.
	 */
	public void bindBlob(int n, byte[] value) {
		if (null == mStmt) throw new NullPointerException();
		try {
			mStmt.a(n, value);
		} catch (NullPointerException e) {
			throw e;
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (CMFailedException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 可能抛出 NullPointerException / CMFailedException.
	 */
	public void clearBindings() {
		if (null == mStmt) throw new NullPointerException();
		try {
			mStmt.e();
		} catch (NullPointerException e) {
			throw e;
		} catch (CMFailedException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 执行查询: 返回来自 native 的标识 KCMSQLITE_SUCCESS_NO_DATA /
	 * KCMSQLITE_SUCCESS_GOT_DATA, 出错时返回 -2.
	 */
	public int startQuery() {
		// -1 means the statement was closed, -2 that the native call threw; any other value comes
		// straight from native code.
		if (null == mStmt) return -1;
		int pResult = 0;

		try {
			pResult = mStmt.b();
		} catch (Exception e) {
			e.printStackTrace();
			pResult = -2;
		}
		return pResult;
	}

	/**
	 * 移到下一行: 返回来自 native 的标识 KCMSQLITE_SUCCESS_NO_DATA /
	 * KCMSQLITE_SUCCESS_GOT_DATA, 出错时返回 -2.
	 */
	public int nextQuery() {
		if (null == mStmt) return -1;
		int pResult = 0;

		try {
			pResult = mStmt.c();
		} catch (Exception e) {
			e.printStackTrace();
			pResult = -2;
		}
		return pResult;
	}

	/**
	 * 重置查询, 出错时返回 -2.
	 */
	public int resetStmt() {
		if (null == mStmt) return -1;
		int pResult = 0;

		try {
			pResult = mStmt.d();
		} catch (Exception e) {
			e.printStackTrace();
			pResult = -2;
		}
		return pResult;
	}

	/**
	 * 从当前游标已查询到的行中, 获取指定列, 列号 从 0 开始. 可能抛出 NullPointerException.
	 */
	public int getColumnInt(int n) {
		if (null == mStmt) {
			throw new NullPointerException("kcm null stmt.");
		}

		// If the native call throws anything but NullPointerException, the trace is printed and 0
		// is returned.
		int pResult = 0;
		try {
			pResult = mStmt.a(n);
		} catch (NullPointerException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pResult;
	}

	/**
	 * 从当前游标已查询到的行中, 获取指定列, 列号 从 0 开始.
	 */
	public String getColumnString(int n) {
		if (null == mStmt) return null;
		// Stays null if the native call throws, so failures and closed statements both read as
		// null.
		String pResult = null;

		try {
			pResult = mStmt.b(n);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pResult;
	}
}
