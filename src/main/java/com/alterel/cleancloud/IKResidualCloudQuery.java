/*
 * Declares the residual-directory query for uninstalled apps. A package lookup yields directory
 * items, and each item carries its own DirQueryData for per-directory cleaning info. As with the
 * cache query, callers set the language and SD card root, initialize, and then call
 * syncQueryByPkgName, which reports failure through mErrorCode instead of returning null.
 */
package com.alterel.cleancloud;

import java.util.Collection;

/**
 * 残留云端查询: 按包名查出该包在sd卡上的目录，再查出每个目录的清理信息
 */
public interface IKResidualCloudQuery {

	/** 包查询的请求与结果 */
	class PkgQueryData {
		public String mPkgName;
		public String mLanguage;
		/** 0 成功，其它为错误 */
		public int mErrorCode;
		/** 1 网络 */
		public int mResultSource;
		public boolean mResultExpired;
		/** KResidualCommonData.PkgQueryInnerData */
		public Object mInnerData;
		public PkgQueryResult mResult;
	}

	class PkgQueryResult {
		/** 0 未知, 1 未找到, 3 有目录列表 */
		public int mQueryResult;
		public Collection<PkgQueryDirItem> mPkgQueryDirItems;
	}

	/**
	 * Pairs the server's md5 path string with the real relative directory it resolves to, plus
	 * that directory's own query data.
	 */
	class PkgQueryDirItem {
		/** 云端返回的md5路径串 md5+md5/rest */
		public String mDirString;
		/** 相对sd卡根目录的真实路径 */
		public String mDir;
		public boolean mIsDirStringExist;
		public DirQueryData mDirQueryData;
	}

	/** 目录查询的请求与结果 */
	class DirQueryData {
		/** 相对sd卡根目录的路径 */
		public String mDirName;
		public String mLanguage;
		public int mErrorCode;
		/** 1 网络, 2 高频库, 3 缓存 */
		public int mResultSource;
		/** KResidualCommonData.DirQueryInnerData */
		public Object mInnerData;
		public DirQueryResult mResult;
	}

	class DirQueryResult {
		/** 0 未知, 1 未找到, 2/3 命中 */
		public int mQueryResult;
		public int mSignId;
		/** 1 默认删除，其它需提示 */
		public int mCleanType;
		/** 使用该目录的其它包名(正则) */
		public Collection<String> mPackageRegexs;
		public ShowInfo mShowInfo;
	}

	class ShowInfo {
		public String mName;
	}

	class QueryInnerStatistics {
		public long mLocalQueryUseTime;
		public long mNetQueryUseTime;
		public long mLastQueryCompleteTime;
		public int mNetQueryCount;
		public int mNetQueryFailedCount;
		public int mTotalDirQueryCount;
		public int mDirNetQueryCount;
		public boolean mIsUserBreakQuery;
		public int mTotalPostSize;
		public int mTotalResponseSize;
	}

	interface IPkgQueryCallback {
	}

	interface IDirQueryCallback {
	}

	boolean initialize();

	boolean setLanguage(String language);

	boolean setSdCardRootPath(String path);

	/**
	 * 同步查询，最多等待timeout毫秒；不会返回null，失败时mErrorCode非0
	 */
	PkgQueryData syncQueryByPkgName(String pkgName, boolean forceNetQuery, long timeout);
}
