/*
 * Runs one cloud query round trip. The subclass encodes the request in getPostData. This class
 * posts it to each address of the chosen server list in turn until a reply decodes, and the
 * subclass decodes replies in decodeResultData. Language, uuid and version live in one
 * KPostConfigData that both hooks receive. Every attempt updates the KNetQueryStatistics counters,
 * and the last failure is reported through the glue when reporting is enabled.
 */
package com.alterel.cleancloud.core.base;

import android.content.Context;

import com.alterel.cleancloud.KCleanCloudGlue;
import com.alterel.cleancloud.core.KCleanCloudMiscHelper;
import com.alterel.cleancloud.core.commondata.KNetQueryStatistics;
import com.alterel.cleancloud.core.commondata.KPostConfigData;
import com.alterel.cleancloud.core.commondata.KQueryFailedData;
import com.alterel.cleancloud.core.util.KCleanCloudUrlUtil;
import com.ixvatra.security.Env;

import java.util.Collection;

/**
 * 云端网络查询的基类: 子类负责编码请求和解码应答，这里负责post、换备用地址重试和统计
 */
public abstract class CleanCloudNetWorkBase<DATA, CALLBACK> {
    protected Context mContext;
    protected KCleanCloudGlue mCleanCloudGlue;
    protected KPostConfigData mPostConfigData = new KPostConfigData();
    private final String[] mUrls;
    private final boolean mIsUseAbroadServer;
    private int mQueryType;
    private final KNetQueryStatistics mNetQueryStatistics = new KNetQueryStatistics();

    public CleanCloudNetWorkBase(Context context, KCleanCloudGlue cleanCloudGlue, String[] urls, String[] abroadUrls) {
        mContext = context;
        mCleanCloudGlue = cleanCloudGlue;
        // A null glue means the domestic address list is used.
        mIsUseAbroadServer = cleanCloudGlue != null && cleanCloudGlue.isUseAbroadServer();
        mUrls = mIsUseAbroadServer ? abroadUrls : urls;
    }

    public boolean isUseAbroadServer() {
        return mIsUseAbroadServer;
    }

    /**
     * 查询类型: 1/2 残留目录, 3/4 残留包, 5/6 缓存包, 7/8 缓存描述(偶数为海外)
     */
    protected void setQueryType(int queryType) {
        mQueryType = queryType;
    }

    public void setLanguage(String language) {
        mPostConfigData.setLanguage(language);
    }

    public void setOthers(String uuid, int version) {
        mPostConfigData.setOthers(uuid, version);
    }

    public KNetQueryStatistics getNetQueryStatistics() {
        return mNetQueryStatistics;
    }

    protected abstract byte[] getPostData(KPostConfigData config, Collection<DATA> datas, CALLBACK callback);

    protected abstract boolean decodeResultData(KPostConfigData config, Collection<DATA> datas,
                                                KNetWorkHelper.PostResult postResult);

    /**
     * 同步查询: 先主地址，失败后依次换备用地址，总共最多用timeout毫秒
     * @return 应答已成功解码到datas中时为true
     */
    public boolean query(Collection<DATA> datas, CALLBACK callback, int timeout) {
        long begin = System.currentTimeMillis();
        // A null request means there is nothing to send, so the method returns false before any
        // counter or timer moves.
        byte[] postData = getPostData(mPostConfigData, datas, callback);
        if (null == postData) {
            return false;
        }
        ++mNetQueryStatistics.mBatchesQueryCount;
        KCleanCloudUrlUtil urlUtil = new KCleanCloudUrlUtil(mUrls);
        KQueryFailedData failedData = null;
        boolean success = false;
        // The loop stops at the first decoded reply, when the addresses run out, or when the time
        // budget is spent.
        for (int i = 0; i < mUrls.length && !success; ++i) {
            // Each attempt gets only the time that is left. With timeout 5000 and a first attempt
            // that fails after 3200 ms, the second address is posted with 1800 ms each for connect
            // and for read.
            int remain = (int) (timeout - (System.currentTimeMillis() - begin));
            if (remain <= 0) {
                break;
            }
            ++mNetQueryStatistics.mQueryCount;
            mNetQueryStatistics.mTotalPostSize += postData.length;
            KNetWorkHelper.PostResult result = KNetWorkHelper.post(Env.serverUrl(urlUtil.getUrl(i)), postData, remain);
            mNetQueryStatistics.mHostIp = result.mHost;
            if (KNetWorkHelper.ERROR_NONE == result.mErrorCode) {
                mNetQueryStatistics.mTotalResponseSize += result.mResponse.length;
                success = decodeResultData(mPostConfigData, datas, result);
                // A reply that arrives but does not decode is recorded as ERROR_RESPONSE, so it is
                // counted and reported like a bad server answer.
                if (!success) {
                    result.mErrorCode = KNetWorkHelper.ERROR_RESPONSE;
                }
            }
            if (!success) {
                ++mNetQueryStatistics.mQueryFailedCount;
                countError(result.mErrorCode);
                // This is replaced on every failed attempt, so only the last failure is reported.
                // m_retry_success records whether a later address still succeeded.
                failedData = new KQueryFailedData();
                failedData.m_network_type = KCleanCloudMiscHelper.getConnectionType();
                failedData.m_query_type = mQueryType;
                failedData.m_error_code = result.mErrorCode;
                failedData.m_response_code = result.mResponseCode;
                failedData.m_post_size = postData.length;
                failedData.m_is_abroad = mIsUseAbroadServer;
                failedData.m_host_ip = result.mHost;
                failedData.m_failed_msg = result.mErrorMsg;
            }
        }
        if (!success) {
            ++mNetQueryStatistics.mBatchesQueryFailedCount;
        }
        if (failedData != null && mCleanCloudGlue != null && mCleanCloudGlue.isReportEnable()) {
            failedData.m_retry_success = success;
            mCleanCloudGlue.reportData(KQueryFailedData.STATISTICS_TBL, failedData.getStatisticsString());
        }
        // Elapsed time is added on both success and failure, but not when getPostData returned
        // null.
        mNetQueryStatistics.mQueryUseTime += System.currentTimeMillis() - begin;
        return success;
    }

    /**
     * Maps a post error code to one counter. Codes not listed, including ERROR_OTHER, land in
     * mNetErrorOtherCount.
     */
    private void countError(int errorCode) {
        switch (errorCode) {
            case KNetWorkHelper.ERROR_TIMEOUT:
                ++mNetQueryStatistics.mNetErrorTimeoutCount;
                break;
            case KNetWorkHelper.ERROR_HOST:
                ++mNetQueryStatistics.mNetErrorHostCount;
                break;
            case KNetWorkHelper.ERROR_IO:
                ++mNetQueryStatistics.mNetErrorIOCount;
                break;
            case KNetWorkHelper.ERROR_RESPONSE:
                ++mNetQueryStatistics.mNetErrorResponseCount;
                break;
            case KNetWorkHelper.ERROR_RESPONSE_404:
                ++mNetQueryStatistics.mNetErrorResponse404Count;
                break;
            default:
                ++mNetQueryStatistics.mNetErrorOtherCount;
                break;
        }
    }
}
