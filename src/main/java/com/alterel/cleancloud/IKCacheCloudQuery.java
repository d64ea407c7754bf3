/*
 * Declares the cache cleanup query. A caller sets the language and SD card root, initializes, and
 * then asks synchronously by package name. The answer is a PkgQueryData whose PkgQueryResult lists
 * PkgQueryPathItem entries, each with its cleaning attributes and a ShowInfo for display. Source
 * and result codes are plain ints documented on their fields.
 */
package com.alterel.cleancloud;

import java.util.Collection;

/**
 * 缓存云端查询: 按包名查出该包在sd卡上可清理的缓存路径及其展示信息
 */
public interface IKCacheCloudQuery {

	/** 包查询的参数 */
	class PkgQueryParam {
		public String mPkgName;
		/** 扫描的清理类型(CleanTypeUtils.accept): -1 无效, 0 全部, 1 建议, 2 谨慎, 3 隐私, 4 建议+谨慎 */
		public int mCleanType;
	}

	/** 包查询的请求与结果 */
	class PkgQueryData {
		public PkgQueryParam mQueryParam;
		/** 0 成功，其它为错误 */
		public int mErrorCode;
		/** 1 网络, 2 高频库, 3 缓存 */
		public int mResultSource;
		public boolean mResultExpired;
		/** CachePkgQueryInnerData */
		public Object mInnerData;
		public PkgQueryResult mResult;
	}

	class PkgQueryResult {
		/** 0 未知, 1 未找到, 3 有路径列表 */
		public int mQueryResult;
		public int mPkgId;
		/** sd卡上存在的路径 */
		public Collection<PkgQueryPathItem> mPkgQueryPathItems;
	}

	class PkgQueryPathItem {
		/** 路径id(数字串)，也是展示信息的id */
		public String mSignId;
		public int mPathType;
		/** 云端的md5路径串 md5+md5/rest，正则路径为 parent//regex */
		public String mPathString;
		/** sd卡上的真实全路径 */
		public String mPath;
		public boolean mIsPathStringExist;
		public int mCleanType;
		public int mCleanTime;
		public int mCleanOperation;
		public int mContentType;
		/** -1 无效 */
		public int mPrivacyType;
		public int mNeedCheck;
		public int mCleanMediaFlag;
		public ShowInfo mShowInfo;
		/** 0 未知/未找到, 3 成功 */
		public int mShowInfoResultType;
		/** 1 网络, 2 高频库, 3 缓存 */
		public int mShowInfoResultSource;

		/** 复制一份(真实路径另设) */
		public static PkgQueryPathItem obtain(PkgQueryPathItem src) {
			PkgQueryPathItem item = new PkgQueryPathItem();
			item.mSignId = src.mSignId;
			item.mPathType = src.mPathType;
			item.mPathString = src.mPathString;
			item.mPath = src.mPath;
			item.mIsPathStringExist = src.mIsPathStringExist;
			item.mCleanType = src.mCleanType;
			item.mCleanTime = src.mCleanTime;
			item.mCleanOperation = src.mCleanOperation;
			item.mContentType = src.mContentType;
			item.mPrivacyType = src.mPrivacyType;
			item.mNeedCheck = src.mNeedCheck;
			item.mCleanMediaFlag = src.mCleanMediaFlag;
			item.mShowInfo = src.mShowInfo;
			item.mShowInfoResultType = src.mShowInfoResultType;
			item.mShowInfoResultSource = src.mShowInfoResultSource;
			return item;
		}
	}

	class ShowInfo {
		public String mName;
		public String mDescription;
		public boolean mResultExpired;
		/**
		 * KCacheCloudQueryImp asks the network for fresh show info again when this flag or
		 * mResultExpired is set.
		 */
		public boolean mResultLangMissmatch;
	}

	/**
	 * Has no members; the shown callers pass null where this type is expected.
	 */
	interface IPkgQueryCallback {
	}

	boolean initialize();

	boolean setLanguage(String language);

	boolean setSdCardRootPath(String path);

	/**
	 * 同步查询，最多等待timeout毫秒；不会返回null，失败时mErrorCode非0
	 */
	PkgQueryData syncQueryByPkgName(String pkgName, boolean forceNetQuery, long timeout);
}
