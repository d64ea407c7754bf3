/*
 * Answers the cache query through a synchronized syncQueryByPkgName. It tries the local store
 * first and falls back to the network when the local lookup fails or is expired, writing network
 * results back. It then turns directory items into real path items and fills their display info.
 * Language and SD card root are pushed into the network queries, the local query and the shared
 * path converter. The local query is created lazily and uninitialized after each call, and both
 * network queries share one timeout measured from the start of the call.
 */
package com.alterel.cleancloud.core.cache;

import android.content.Context;

import com.alterel.cleancloud.IKCacheCloudQuery;
import com.alterel.cleancloud.KCleanCloudGlue;
import com.alterel.cleancloud.core.KCleanCloudMiscHelper;
import com.alterel.cleancloud.core.base.CleanCloudPathConverter;
import com.alterel.cleancloud.core.util.KMiscUtils;
import com.alterel.cleancloud.core.util.KQueryMd5Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 缓存云端查询: 先查高频库和缓存库，查不到或已过期的再查网络并写回缓存库；
 * 把md5路径串转成sd卡上存在的真实路径(正则路径展开)，再查每个路径的展示信息
 */
public class KCacheCloudQueryImp implements IKCacheCloudQuery {

	/** 展示信息网络查询(KCacheShowInfoNetQuery)的回调类型 */
	public interface CacheQueryShowInfoCallback {
	}

	private final Context mContext;
	private final KCleanCloudGlue mCleanCloudGlue;
	private final KCacheNetWorkPkgQuery mNetWorkPkgQuery;
	private final KCacheShowInfoNetQuery mShowInfoNetQuery;
	private final CleanCloudPathConverter mPathConverter = new CleanCloudPathConverter();
	private KCacheLocalQuery mLocalQuery;
	private String mLanguage;

	public KCacheCloudQueryImp(Context context, KCleanCloudGlue cleanCloudGlue) {
		mContext = context;
		mCleanCloudGlue = cleanCloudGlue;
		mNetWorkPkgQuery = new KCacheNetWorkPkgQuery(context, cleanCloudGlue);
		mShowInfoNetQuery = new KCacheShowInfoNetQuery(context, cleanCloudGlue);
	}

	/**
	 * The uuid and version go into the request config of both network queries.
	 */
	public void setOthers(String uuid, int version) {
		mNetWorkPkgQuery.setOthers(uuid, version);
		mShowInfoNetQuery.setOthers(uuid, version);
	}

	@Override
	public synchronized boolean initialize() {
		if (mLocalQuery == null) {
			mLocalQuery = new KCacheLocalQuery(mContext, mCleanCloudGlue);
			mLocalQuery.setCleanCloudPathConverter(mPathConverter);
			// Carries over a language that was set before initialize.
			mLocalQuery.setLanguage(mLanguage);
		}
		return true;
	}

	@Override
	public synchronized boolean setLanguage(String language) {
		mLanguage = KMiscUtils.toSupportedLanguage(language);
		mNetWorkPkgQuery.setLanguage(mLanguage);
		mShowInfoNetQuery.setLanguage(mLanguage);
		// Before initialize there is no local query yet, so setting the language reports success.
		return mLocalQuery == null || mLocalQuery.setLanguage(mLanguage);
	}

	@Override
	public synchronized boolean setSdCardRootPath(String path) {
		mPathConverter.setSdCardRootPath(path);
		return true;
	}

	@Override
	public synchronized PkgQueryData syncQueryByPkgName(String pkgName, boolean forceNetQuery, long timeout) {
		long begin = System.currentTimeMillis();
		PkgQueryData data = new PkgQueryData();
		data.mQueryParam = new PkgQueryParam();
		data.mQueryParam.mPkgName = pkgName;
		data.mResult = new PkgQueryResult();
		data.mResult.mPkgQueryPathItems = new ArrayList<PkgQueryPathItem>();
		CachePkgQueryInnerData innerData = new CachePkgQueryInnerData();
		// Stored in the inner data that the local and network queries receive with the request.
		innerData.mPkgNameMd5 = KQueryMd5Util.getPkgQueryMd5(pkgName);
		data.mInnerData = innerData;
		List<PkgQueryData> datas = Collections.singletonList(data);

		// Called on every query so a local query exists even when the caller skipped initialize.
		initialize();
		try {
			// forceNetQuery skips the local lookup. A local hit marked expired still goes to the
			// network, and only a successful network result updates the cache.
			boolean localOk = !forceNetQuery && mLocalQuery.query(datas, null);
			if ((!localOk || data.mResultExpired) && queryByNetWork(datas, begin, timeout)) {
				mLocalQuery.updatePkgCache(datas);
			}
			// mResultSource stays 0 when neither source produced a result, which is reported as
			// error -1.
			if (data.mResultSource == 0) {
				// 本地和网络都没有结果
				data.mErrorCode = -1;
				return data;
			}
			if (innerData.mPkgQueryDirItems != null) {
				mLocalQuery.repairNetworkQueryResult(innerData.mPkgQueryDirItems, data, true);
			}
			if (innerData.mPkgQueryDirRegItems != null) {
				mLocalQuery.convertNetworkQueryRegResult(innerData.mPkgQueryDirRegItems, data, true);
			}
			queryShowInfo(data.mResult.mPkgQueryPathItems, begin, timeout);
		} finally {
			// Runs on every path, including the early return.
			mLocalQuery.unInitialize();
		}
		return data;
	}

	private boolean queryByNetWork(List<PkgQueryData> datas, long begin, long timeout) {
		// Statistics code 5 is the cache package query type from the setQueryType list; 7 below is
		// the cache description type.
		KCacheQueryStatistics statistics = new KCacheQueryStatistics(mCleanCloudGlue, 5);
		statistics.setNetWorkType(KCleanCloudMiscHelper.getConnectionType());
		boolean ok = mNetWorkPkgQuery.query(datas, null, remainTime(begin, timeout));
		statistics.reportStatisticsToServer();
		return ok;
	}

	private void queryShowInfo(Collection<PkgQueryPathItem> items, long begin, long timeout) {
		// Returns at once when there are no paths or the local show info query returns true.
		if (items.isEmpty() || mLocalQuery.queryShowInfo(items)) {
			return;
		}
		// 同一路径id只查一次(正则路径展开后有多项)
		LinkedHashMap<String, PkgQueryPathItem> netItems = new LinkedHashMap<String, PkgQueryPathItem>();
		for (PkgQueryPathItem item : items) {
			// An item goes to the network when it lacks a successful (type 3) ShowInfo, or when
			// the one it has is expired or in another language. Only the first item for each
			// mSignId is sent.
			if ((item.mShowInfoResultType != 3 || item.mShowInfo == null || item.mShowInfo.mResultExpired
					|| item.mShowInfo.mResultLangMissmatch) && !netItems.containsKey(item.mSignId)) {
				netItems.put(item.mSignId, item);
			}
		}
		LinkedList<PkgQueryPathItem> queryItems = new LinkedList<PkgQueryPathItem>(netItems.values());

		KCacheQueryStatistics statistics = new KCacheQueryStatistics(mCleanCloudGlue, 7);
		statistics.setNetWorkType(KCleanCloudMiscHelper.getConnectionType());
		boolean ok = mShowInfoNetQuery.query(queryItems, null, remainTime(begin, timeout));
		statistics.reportStatisticsToServer();
		if (!ok) {
			return;
		}
		mLocalQuery.updateShowInfoCache(queryItems);
		for (PkgQueryPathItem item : items) {
			PkgQueryPathItem queried = netItems.get(item.mSignId);
			// Items that share a sign id but were not sent copy the fetched result, and only
			// successful results are copied.
			if (queried != null && queried != item && queried.mShowInfoResultType == 3) {
				item.mShowInfo = queried.mShowInfo;
				item.mShowInfoResultType = queried.mShowInfoResultType;
				item.mShowInfoResultSource = queried.mShowInfoResultSource;
			}
		}
	}

	/**
	 * Clamped at 0 so a spent budget passes 0 rather than a negative time: begin 1000, timeout
	 * 3000 and now 4500 give 0, and the network query then makes no attempt.
	 */
	private static int remainTime(long begin, long timeout) {
		return (int) Math.max(0, timeout - (System.currentTimeMillis() - begin));
	}
}
