/*
 * Counters and timings for one query run, covering local and network parts, failures and whether
 * the user stopped the query.
 */
package com.alterel.cleancloud.core.commondata;

public class KQueryLogicStatistics {
    public boolean mUserBreakQuery;
    public int mLocalQueryUseTime;
    public long mLastQueryCompleteTime;
    public int mNetQueryCount;// 网络请求条数
    public int mNetQueryUseTime;
    public int mNetQueryFailCount;//没有处理成功的网络查询请求
    public int mTotalQueryCount;
    public int mTotalNetQuerySignCount;
    public int mNetAvailQueryFailCount;
}
