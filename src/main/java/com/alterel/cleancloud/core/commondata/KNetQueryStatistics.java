/*
 * Mutable counters for network query batches, traffic sizes, timing and the host IP used. The
 * error tallies per category are shorts, so each one wraps after 32767.
 */
package com.alterel.cleancloud.core.commondata;

public class KNetQueryStatistics {
    public int mBatchesQueryCount;  //批量查询的batch个数
    public int mBatchesQueryFailedCount;//批量查询，失败batch的个数
    public int mBatchesQueryOnlineFailedCount;
    public String mHostIp; //查询使用的host IP
    public int mTotalPostSize; //查询发送的数据大小
    public int mTotalResponseSize; //查询返回的数据大小
    public int mQueryCount;  //查询发送的次数
    public int mQueryFailedCount; //失败的查询
    public long mQueryUseTime;   //查询的时间
    public int mOnlineFailedCount;

    public short mNetErrorTimeoutCount;
    public short mNetErrorHostCount;
    public short mNetErrorIOCount;
    public short mNetErrorResponseCount;
    public short mNetErrorResponse404Count;
    public short mNetErrorOtherCount;
}
