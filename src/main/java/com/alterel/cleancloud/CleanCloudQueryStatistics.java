/*
 * Collects statistics for a residual-directory scan that runs an original local query and a cloud
 * query side by side, then turns them into key=value report strings. Callers first pass in timings
 * and counters through the setters, then per-directory cloud results through
 * addCleanCloudQueryResult, and per-path detections through the two add*DetectedResult methods.
 * Each detection seeds a SignDiffReportData record keyed by lower-cased path, which the
 * setDetectResult* methods then amend. reset clears every counter and collection and closes the
 * database that the nested wrapper uses to remember which MD5s were already reported.
 */
package com.alterel.cleancloud;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.alterel.cleancloud.core.KCleanCloudMiscHelper;
import com.alterel.cleancloud.core.commondata.KQuerySignDiffData;
import com.alterel.cleancloud.core.residual.KResidualCommonData;
import com.alterel.cleancloud.core.util.KQueryMd5Util;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

public class CleanCloudQueryStatistics {
	/**
	 * Scan type codes. The value stored by setScanType is reported as scan_type, plus 100 for a
	 * background scan, so an ADVANVCED_SCAN run in the background reports 102.
	 */
	public static class ScanType {
		public static final int STANDARD_SCAN = 1;
		public static final int ADVANVCED_SCAN = 2;
	}
	
	/**
	 * Reported as mytype in getStatisticsString; nothing in this class changes it from 1.
	 */
	private int mMyType = 1;
	
	/**
	 * Starts as true, so scan_type gets the extra 100 unless setIsBackgroundScan(false) is called.
	 */
	private boolean mIsBackgroundScan = true;
	
	public void setSoftDetailGetPathChecker(ISoftDetailGetPathChecker checker) {
	}

	public static interface ISoftDetailGetPathChecker {
		String getFilePath(String appPkg);
	}
	
	public void setNetWorkType(int networkType) {
		this.mNetWorkType = networkType;
	}
	
	public void setScanType(int scanType) {
		this.mScanType = scanType;
	}
	
	/**
	 * The long is narrowed to int, so a duration beyond Integer.MAX_VALUE wraps.
	 */
	public void setOriginQueryTime(long useTime) {
		this.mOriQueryTime = (int)useTime;
	}
	
	public void setLanguage(String language) {
		if (!TextUtils.isEmpty(language)){
		}
	}
	
	/**
	 * Query time is derived here only if setQueryInnerStatistics already supplied a completion
	 * time; otherwise that method derives it later, so either call order works. Each call also
	 * re-reads the current connection type, overwriting any earlier setNetWorkType value.
	 */
	public void setStartQueryTime(long startTimeStamp) {
		this.mStartQueryTime = startTimeStamp;
		if (this.mLastQueryCompleteTime != 0) {
			this.mQueryTime = (int)(this.mLastQueryCompleteTime - this.mStartQueryTime);
		}	
		setNetWorkType(KCleanCloudMiscHelper.getConnectionType());
	}
	
	public void setIsBackgroundScan(boolean isBackground) {
		this.mIsBackgroundScan = isBackground;
	}
	
	public void setFirstNetWorkQueryCount(int firstNetworkQueryCount) {
		this.mNetFirstCnt = firstNetworkQueryCount;
	}
	
	/**
	 * Copies a statistics snapshot, replacing the earlier values instead of adding to them. A user
	 * break stays recorded until reset even if a later snapshot reports none. With start 1000 and
	 * last completion 3500, query_time becomes 2500.
	 */
	public void setQueryInnerStatistics(IKResidualCloudQuery.QueryInnerStatistics queryStatistics) {
		this.mLocalQueryUseTime = (int)queryStatistics.mLocalQueryUseTime;
		this.mNetQueryTime = (int)queryStatistics.mNetQueryUseTime;
		this.mLastQueryCompleteTime = queryStatistics.mLastQueryCompleteTime;
		this.mNetQueryCnt = queryStatistics.mNetQueryCount;
		this.mNetQueryFailedCnt = queryStatistics.mNetQueryFailedCount;
		this.mTotalQueryCnt = queryStatistics.mTotalDirQueryCount;
		this.mNetTotalCnt = queryStatistics.mDirNetQueryCount;
		this.mCleanCloudScanIsBreak = queryStatistics.mIsUserBreakQuery;
		
	    this.mTotalPostSize = queryStatistics.mTotalPostSize;
	    this.mTotalResponseSize = queryStatistics.mTotalResponseSize;
		
		if (mCleanCloudScanIsBreak && this.mUserBreak != 1) {// 1:user break.
			this.mUserBreak = 1;
		}
		
		if (this.mStartQueryTime != 0) {
			this.mQueryTime = (int)(this.mLastQueryCompleteTime - this.mStartQueryTime);
		}
	}
	
	/**
	 * Removes one trailing separator, so "/sdcard/" is stored as "/sdcard". processResult and
	 * getSoftDetailPathMd5String add or skip exactly one separator after this value. A null or
	 * empty argument keeps the previous path.
	 */
	public void setSdcardPath(String sdcardPath){
		if (TextUtils.isEmpty(sdcardPath)) {
			return;
		}
		final int len = sdcardPath.length();
		if (sdcardPath.charAt(len-1) == File.separatorChar) {
			mSdcardPath = sdcardPath.substring(0, len-1);			
		} else{
			mSdcardPath = sdcardPath;
		}
	}
	
	/**
	 * Must run before addCleanCloudQueryResult, because processResult uses this set to decide
	 * which hits and not-found directories count as "first". The count adds the collection size,
	 * so duplicate names raise mFirstQueryCnt but not the set size.
	 */
	public void setFirstQueryDir(Collection<String> dirnames){
		
		if (null == dirnames || dirnames.isEmpty()) {
			return;
		}
		
		synchronized (this) {
			mFirstQueryDirSet.addAll(dirnames);
			mFirstQueryCnt += dirnames.size();
		}
		
	}
	/**
	 * Lower-cased before storing. This set is guarded by its own monitor, which reset also takes
	 * while clearing it.
	 */
	public void addOriQueryDir(String dir){
		final String dirKey = dir.toLowerCase();
		synchronized (mOriQueryDirSet) {
			mOriQueryDirSet.add(dirKey);
		}
	}
	public void setSecondQueryDir(Collection<String> dirnames){
		if (null == dirnames || dirnames.isEmpty()) {
			return;
		}
		
		synchronized (this) {
			mSecondQueryDirSet.addAll(dirnames);
		}
		
	}
	/**
	 * All results are processed under the same lock as setFirstQueryDir, so the first-query
	 * membership checks see a stable set.
	 */
	public void addCleanCloudQueryResult(Collection<IKResidualCloudQuery.DirQueryData> results){
		if (null == results || results.isEmpty()) {
			return;
		}
		synchronized (this) {
			for (IKResidualCloudQuery.DirQueryData result : results) {
				processResult(result);
			}
		}
	}
	
	/**
	 * Records the cloud sign id under the lower-cased path and counts the detection by source. A
	 * source outside 1 to 3 raises only the total.
	 */
	public void addCleanCloudDetectedResult(String path, IKResidualCloudQuery.DirQueryData result){
		final String dirKey = path.toLowerCase();
		synchronized (mCloudQueryResultMap) {
			mCloudQueryResultMap.put(dirKey, result.mResult.mSignId);
			++mTotalDetectCnt;
			// result source: 1 network, 2 high frequency, 3 cache
			switch(result.mResultSource) {
			case 1:
				++mNetDetectCnt;
				break;
			case 2:
				++mHignFreqDetectCnt;
				break;
			case 3:
				++mCacheDetectCnt;
				break;
			}
		}
		
		// The cloud id goes in the signid slot with signid2 left 0. When a record already exists,
		// addSignDiffData therefore fills only its cloud side.
		SignDiffReportData reportData = getSignDiffReportData(0, mScanType, result.mResult.mSignId, 0);
		this.addSignDiffData(dirKey, reportData);
	}
	/**
	 * Local counterpart of addCleanCloudDetectedResult: the local sign id goes in signid2. If both
	 * sides detect "/sdcard/A" with cloud id 5 and local id 7, the merged record ends with signid
	 * 5 and signid2 7, in either call order.
	 */
	public void addOriginLocalDetectedResult(String path, int signId){
		final String dirKey = path.toLowerCase();
		synchronized (mOriQueryResultMap) {
			mOriQueryResultMap.put(dirKey, signId);
		}
		
		SignDiffReportData reportData = getSignDiffReportData(0, mScanType, 0, signId);
		this.addSignDiffData(dirKey, reportData);
	}
	/**
	 * Like a cloud-query break, a break here sets mUserBreak to 1 and leaves it there until reset.
	 */
	public void setOriginScanIsBreak(boolean isBreak){
		mOriginScanIsBreak = isBreak;
		if (mOriginScanIsBreak && this.mUserBreak != 1) {// 1:user break.
			this.mUserBreak = 1;
		}
	}
	public void reset(){
		synchronized (this) {
			mOriginScanIsBreak = false;
			mCleanCloudScanIsBreak = false;
			mStartQueryTime = 0;
			mLastQueryCompleteTime = 0;
			
			mNetWorkType = 0;
			mNetQueryCnt = 0;
			mNetQueryFailedCnt = 0;
			mOriQueryTime = 0;
			mQueryTime = 0;
			mNetQueryTime = 0;
			mLocalQueryUseTime = 0;
			mTotalQueryCnt = 0;
			mFirstQueryCnt = 0;
			mHignFreqHitCnt = 0;
			mHignFreqGeneralHitCnt = 0;
			mHignFreqFirstHitCnt = mHignFreqFirstGeneralHitCnt = 0;
			mCacheHitCnt = mCacheGeneralHitCnt = 0;
			mCacheFirstHitCnt = mCacheFirstGeneralHitCnt = 0;
			mNetTotalCnt = mNetFirstCnt = 0;
			mNetHitCnt = 0;
			mNetGeneralHitCnt = 0;
			mNetFirstHitCnt = mNetFirstGeneralHitCnt = 0;
			mUserBreak = 0;
			mTotalDetectCnt = 0;
			mHignFreqDetectCnt = 0;
			mCacheDetectCnt = 0;
			mNetDetectCnt = 0;
			mTotalPostSize = 0;
			mTotalResponseSize = 0;
			
			// Closes the database helper; the next database call reopens it lazily through init.
			mDbWrapper.reset();
			clearQueryResultCollections();
			synchronized (mOriQueryDirSet) {
				mOriQueryDirSet.clear();	
			}
			
		}
		
	}
	private void clearQueryResultCollections(){
		mFirstQueryDirSet.clear();
		mSecondQueryDirSet.clear();
		mQueryFailedDirSet.clear();
		mCloudQueryResultMap.clear();
		mOriQueryResultMap.clear();
		
		mSecondQueryNotFoundDirs.clear();
		mFirstQueryNotFoundDirs.clear();
		synchronized (mReportDatas) {
			mReportDatas.clear();
		}
	}
	/**
	 * Skips the sdcard path plus one separator. With mSdcardPath "/sdcard" (length 7),
	 * "/sdcard/a/b" becomes "a/b". fullPath must start with that prefix, or the wrong slice is
	 * hashed, and a shorter path throws StringIndexOutOfBoundsException.
	 */
	String getSoftDetailPathMd5String(String fullPath){
		final int sdcardDirRootPos = this.mSdcardPath.length() + 1;
		final String relativePath = fullPath.substring(sdcardDirRootPos);
		return getFilePathMd5(relativePath);
	}
	/**
	 * Drops one leading slash, hashes each path component, and joins the hashes with '+'. An empty
	 * component adds nothing but keeps its separator, so "a//b" yields hash(a), two '+', then
	 * hash(b). split drops trailing empty parts, so "a/b/" hashes like "a/b", and "/" returns "".
	 */
	public static String getFilePathMd5(String filePath){
		String path = filePath;
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		if (TextUtils.isEmpty(path)) {
			return "";
		}
		final String[] dirs = path.split("/");
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < dirs.length; i++) {
			if (!TextUtils.isEmpty(dirs[i])) {
				sb.append(KQueryMd5Util.getDirQueryMd5(dirs[i]));
			}
			if (i != dirs.length - 1) {
				sb.append('+');
			}
		}
		return sb.toString();
	}
	
	/**
	 * One report row per detected path. signid carries the cloud sign id, and signid2 carries the
	 * local one. netquery_failed and ifclean hold 0 or 1.
	 */
	public static class SignDiffReportData{
		public int signid;
		public int signid2;//original signid
		public int netquery_failed;
		public int file_count;
		public int ifclean;
		public int size;
		public int scan_type;//scan type 1-standard scan,2-advanced scan,default=0;
		public int mytype;
	}
	
	/**
	 * Like the other setDetectResult* methods, this only amends a record already seeded by
	 * addSignDiffData. A path with no record is ignored, and the key is lower-cased to match.
	 */
	public void setDetectResultSizeData(String path, int appsize, int file_count){
		if (null == path) {
			return;
		}
		final String key = path.toLowerCase();
		synchronized (mReportDatas) {
			if (mReportDatas.containsKey(key)) {
				SignDiffReportData report_data = mReportDatas.get(key);
				report_data.size = appsize;
				report_data.file_count = file_count;
			}
		}
	}
	
    /**
     * Stores the flag as 1 or 0, which getSignDiffString turns back into a boolean.
     */
    public void setDetectResultCleanData(String path, boolean ifclean){
    	if (null == path) {
			return;
		}
    	final String key = path.toLowerCase();
		synchronized (mReportDatas) {
			if (mReportDatas.containsKey(key)) {
				SignDiffReportData report_data = mReportDatas.get(key);
				report_data.ifclean = ifclean? 1 : 0;
			}
		}
	}
    
    /**
     * Overwrites the mytype of 0 that detection gave the record.
     */
    public void setDetectResultDiffType(String path, int diffType){
    	if (null == path) {
			return;
		}
    	final String key = path.toLowerCase();
		synchronized (mReportDatas) {
			if (mReportDatas.containsKey(key)) {
				SignDiffReportData report_data = mReportDatas.get(key);
				report_data.mytype = diffType;
			}
		}
	}
    
    /**
     * Stored as 1 or 0 for the same boolean round trip as ifclean.
     */
    public void setDetectResultNetqueryFailed(String path, boolean netquery_failed){
    	if (null == path) {
			return;
		}
    	final String key = path.toLowerCase();
		synchronized (mReportDatas) {
			if (mReportDatas.containsKey(key)) {
				SignDiffReportData report_data = mReportDatas.get(key);
				report_data.netquery_failed = netquery_failed? 1 : 0;
			}
		}
	}
    
    /**
     * The key is used as given: callers inside this class lower-case it, and outside callers must
     * too for the setDetectResult* lookups to find it. When a record exists, only its zero sign
     * ids are filled from data, and data's other fields are dropped.
     */
    public void addSignDiffData(String path, SignDiffReportData data){
    	if (null == path) {
			return;
		}
		synchronized (mReportDatas) {
			if( mReportDatas.containsKey(path)) {
				SignDiffReportData ori_data = mReportDatas.get(path);
				if (0 == ori_data.signid ) {
					ori_data.signid = data.signid;
				} 
				if (0 == ori_data.signid2) {
					ori_data.signid2 = data.signid2;
				}
				
			} else{
				mReportDatas.put(path, data);
			}
		}
	}
	
	/**
	 * query_type is always 1, and the 0/1 int flags become booleans before KQuerySignDiffData
	 * formats the string.
	 */
	String getSignDiffString(SignDiffReportData report_data, long duration){
		final KQuerySignDiffData data = new KQuerySignDiffData();
		data.m_query_type = 1;
		data.m_mytype = report_data.mytype;
		data.m_signid = report_data.signid;
		data.m_signid2 = report_data.signid2;
		data.m_netquery_failed = report_data.netquery_failed==1;
		data.m_ifclean = report_data.ifclean==1;
		data.m_scan_type = report_data.scan_type;
		data.m_size = report_data.size;
		return data.getStatisticsString();
	}

	/**
	 * Builds a record with every flag and size at 0, so only the ids, mytype and scan type carry
	 * information.
	 */
	SignDiffReportData getSignDiffReportData(int mytype, int scan_type,
			int signid, int signid2) {
		SignDiffReportData report_data = new SignDiffReportData();
		report_data.mytype = mytype;
		report_data.signid = signid;
		report_data.scan_type = scan_type;
		report_data.netquery_failed = 0;
		report_data.ifclean = 0;
		report_data.signid2 = signid2;
		report_data.size = 0;

		return report_data;
	}
	
	/**
	 * The first key has no leading '&', so the string can stand alone. Example: scan type 2 with a
	 * background scan writes scan_type=102.
	 */
	String getStatisticsString(int pkgMoreCnt, int pkgLessCnt, int pkgSameCnt, long uptime2){
		int scanTypeNum  = this.mScanType;
		if (mIsBackgroundScan) {
			scanTypeNum  += 100;
		}
		
		final StringBuilder builder = new StringBuilder();
		builder.append("mytype=").append(mMyType);
		builder.append("&uptime2=").append(uptime2);
		
		builder.append("&network_type=").append(mNetWorkType);
		builder.append("&netquery_cnt=").append(mNetQueryCnt);
		builder.append("&netquery_failedcnt=").append(mNetQueryFailedCnt);
		builder.append("&ori_query_time=").append(mOriQueryTime);
		builder.append("&query_time=").append(mQueryTime);
		builder.append("&netquery_time=").append(mNetQueryTime);
		builder.append("&localquery_usetime=").append(mLocalQueryUseTime);
		builder.append("&total_querycnt=").append(mTotalQueryCnt);
		builder.append("&first_querycnt=").append(mFirstQueryCnt);
		builder.append("&hf_hitcnt=").append(mHignFreqHitCnt);
		builder.append("&hf_general_hitcnt=").append(mHignFreqGeneralHitCnt);
		builder.append("&hf_first_hitcnt=").append(mHignFreqFirstHitCnt);
		builder.append("&hf_first_general_hitcnt=").append(mHignFreqFirstGeneralHitCnt);
		builder.append("&cache_hitcnt=").append(mCacheHitCnt);
		builder.append("&cache_general_hitcnt=").append(mCacheGeneralHitCnt);
		builder.append("&cache_first_hitcnt=").append(mCacheFirstHitCnt);
		builder.append("&cache_first_general_hitcnt=").append(mCacheFirstGeneralHitCnt);
		builder.append("&net_totalcnt=").append(mNetTotalCnt);
		builder.append("&net_hitcnt=").append(mNetHitCnt);
		builder.append("&net_general_hitcnt=").append(mNetGeneralHitCnt);
		builder.append("&net_first_hitcnt=").append(mNetFirstHitCnt);
		builder.append("&net_first_general_hitcnt=").append(mNetFirstGeneralHitCnt);
		builder.append("&pkg_morecnt=").append(pkgMoreCnt);
		builder.append("&pkg_lesscnt=").append(pkgLessCnt);
		builder.append("&user_break=").append(mUserBreak);
		builder.append("&pkg_samecnt=").append(pkgSameCnt);
		builder.append("&scan_type=").append(scanTypeNum);
		builder.append("&net_firstcnt=").append(mNetFirstCnt);
		builder.append("&total_detectcnt=").append(mTotalDetectCnt);
		builder.append("&hr_detectcnt=").append(mHignFreqDetectCnt);
		builder.append("&cache_detectcnt=").append(mCacheDetectCnt);
		builder.append("&net_detectcnt=").append(mNetDetectCnt);
		builder.append("&total_postsize=").append(mTotalPostSize);
		builder.append("&total_responsesize=").append(mTotalResponseSize);
		return builder.toString();
	}
	
	/**
	 * Unlike getStatisticsString, the result starts with '&', so it can be appended to another
	 * report string. Example: path "a=b&c^" first becomes "a=b&c^^", then "a^b&c^^", and finally
	 * "a^b*c^^".
	 */
	String getPathReportString(String path, int mytype, long uptime2){
		final StringBuilder builder = new StringBuilder();
		builder.append("&mytype=").append(mytype);
		builder.append("&uptime2=").append(uptime2);
		// escape '^' and '*' first, then map '=' and '&' onto them
		builder.append("&path=").append(path.replace("^", "^^").replace("*", "**")
				.replace('=', '^').replace('&', '*'));
		return builder.toString();
	}
	
	/**
	 * Failed directories are stored as lower-cased full paths under the sdcard root. Query results
	 * 0 and 1 are not hits, and 2 and 3 are also general hits. "First" means the exact, not
	 * lower-cased, directory name was passed to setFirstQueryDir.
	 */
	private void processResult(IKResidualCloudQuery.DirQueryData result) {
		if (result.mErrorCode != 0) {
			final StringBuilder builder = new StringBuilder(mSdcardPath.length() + 1 + result.mDirName.length());
			builder.append(mSdcardPath).append(File.separator).append(result.mDirName);
			final String filePath = builder.toString();
			mQueryFailedDirSet.add(filePath.toLowerCase());
		}
		
		if (result.mResult.mQueryResult != 0 && result.mResult.mQueryResult != 1) {
			addHitCnt(result);
			// query results 2 and 3 count as general hits
			if (result.mResult.mQueryResult == 2 || result.mResult.mQueryResult == 3) {
				addGeneralHitCnt(result);
			}
			if (mFirstQueryDirSet.contains(result.mDirName)) {
				addFirstHitCnt(result);
				if (result.mResult.mQueryResult == 2 || result.mResult.mQueryResult == 3) {
					addFirstGeneralHitCnt(result);
				}
			}
		}
		
		// A not-found result is kept only when the query succeeded and the answer came from the
		// network. It is keyed by the directory-name MD5, so inner data must be a
		// DirQueryInnerData.
		if (0 == result.mErrorCode && result.mResult.mQueryResult == 1 && result.mResultSource == 1) {
			final String dirNameMd5 = ((KResidualCommonData.DirQueryInnerData)result.mInnerData).mDirNameMd5;
			if (mFirstQueryDirSet.contains(result.mDirName)) {
				mFirstQueryNotFoundDirs.put(dirNameMd5, result.mDirName);
			} else {
				mSecondQueryNotFoundDirs.put(dirNameMd5, result.mDirName);
			}
		}
	}
	
	/**
	 * These four helpers share one mapping: source 1 is network, 2 is high frequency and 3 is
	 * cache. Any other source is not counted.
	 */
	private void addHitCnt(IKResidualCloudQuery.DirQueryData result) {
		switch(result.mResultSource) {
		case 1:
			++mNetHitCnt;
			break;
		case 2:
			++mHignFreqHitCnt;
			break;
		case 3:
			++mCacheHitCnt;
			break;
		}
	}
	
	private void addGeneralHitCnt(IKResidualCloudQuery.DirQueryData result) {
		switch(result.mResultSource) {
		case 1:
			++mNetGeneralHitCnt;
			break;
		case 2:
			++mHignFreqGeneralHitCnt;
			break;
		case 3:
			++mCacheGeneralHitCnt;
			break;
		}
	}
	
	private void addFirstHitCnt(IKResidualCloudQuery.DirQueryData result) {
		switch(result.mResultSource) {
		case 1:
			++mNetFirstHitCnt;
			break;
		case 2:
			++mHignFreqFirstHitCnt;
			break;
		case 3:
			++mCacheFirstHitCnt;
			break;
		}
	}
	
	private void addFirstGeneralHitCnt(IKResidualCloudQuery.DirQueryData result) {
		switch(result.mResultSource) {
		case 1:
			++mNetFirstGeneralHitCnt;
			break;
		case 2:
			++mHignFreqFirstGeneralHitCnt;
			break;
		case 3:
			++mCacheFirstGeneralHitCnt;
			break;
		}
	}
	
	/**
	 * Survives reset: only the database it holds is closed.
	 */
	private StatisticsDbWrapper mDbWrapper = new StatisticsDbWrapper(); 

	private boolean mOriginScanIsBreak;
	private boolean mCleanCloudScanIsBreak;
	/**
	 * Zero means unset; the two timing setters use this to decide whether query time can be
	 * derived yet.
	 */
	private long mStartQueryTime;
	private long mLastQueryCompleteTime;
	
	private int mScanType;
	private int mNetWorkType;
	private int mNetQueryCnt;
	private int mNetQueryFailedCnt;
	private int mOriQueryTime;
	private int mQueryTime;
	
	private int mNetQueryTime;
	private int mLocalQueryUseTime;
	private int mTotalQueryCnt;
	
	private int mFirstQueryCnt;
	private int mHignFreqHitCnt; 
	private int mHignFreqGeneralHitCnt; 
	private int mHignFreqFirstHitCnt; 
	private int mHignFreqFirstGeneralHitCnt;
	
	private int mCacheHitCnt; 
	private int mCacheGeneralHitCnt; 
	private int mCacheFirstHitCnt; 
	private int mCacheFirstGeneralHitCnt;
	
	private int mNetTotalCnt;
	private int mNetFirstCnt;
	private int mNetHitCnt; 
	private int mNetGeneralHitCnt; 
	private int mNetFirstHitCnt; 
	private int mNetFirstGeneralHitCnt;
	
	private int mUserBreak;// 1: user break
	private int mTotalDetectCnt;
	private int mHignFreqDetectCnt;
	private int mCacheDetectCnt;
	private int mNetDetectCnt;
	
	private int mTotalPostSize;
	private int mTotalResponseSize;

	// sd卡路径
	private String mSdcardPath = "";
	/**
	 * Guarded by its own monitor, unlike the other sets, which are guarded by this.
	 */
	private HashSet<String> mOriQueryDirSet = new HashSet<String>(); 
	private HashSet<String> mFirstQueryDirSet = new HashSet<String>(); 
	private HashSet<String> mSecondQueryDirSet = new HashSet<String>();
	private HashSet<String> mQueryFailedDirSet = new HashSet<String>();
	//处理结果保存
	private TreeMap<String, Integer> mCloudQueryResultMap = new TreeMap<String, Integer>();
	/**
	 * Lower-cased path to local sign id, written under its own monitor.
	 */
	private TreeMap<String, Integer> mOriQueryResultMap = new TreeMap<String, Integer>();
	//<md5path, originalpath>
	private HashMap<String, String> mFirstQueryNotFoundDirs = new HashMap<String, String>(); 
	/**
	 * Directory-name MD5 to directory name, for not-found directories outside the first-query set.
	 */
	private HashMap<String, String> mSecondQueryNotFoundDirs = new HashMap<String, String>(); 
	// <lower-case path, report data>
	private TreeMap<String, SignDiffReportData> mReportDatas = new TreeMap<String, SignDiffReportData>(); 
	
	/**
	 * Opens cc_statistics.db lazily and writable. Every public operation acquires a helper
	 * reference before using the database and releases it afterwards. If the database cannot be
	 * opened, the operations return false.
	 */
	static class StatisticsDbWrapper{
		static private class DBData{
			public CleanCloudStatisticsDbHelper mDbHelper;
			public SQLiteDatabase mDb;
		}
		
		DBData mDbData = null;

		/**
		 * Returns true when no residual_rep row has this MD5. It returns false when a row exists,
		 * when the database is unavailable, or when the query throws.
		 */
		public boolean isNeedReport(String md5) {
			final DBData dbData = getDatabaseAndAcquireReference();
			if (dbData == null) {
				return false;
			}
			
			boolean ret = false;
			String[] args = {md5};
			Cursor cursor = null;
			final SQLiteDatabase db = dbData.mDb;
			try {
				cursor = db.query("residual_rep", QUERY_COLUMNS, "querymd5=?", args, null, null, null);
				ret = (cursor == null || !cursor.moveToFirst());
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if (cursor != null) {
					cursor.close();
				}
			}
			dbData.mDbHelper.releaseReference();
			return ret;
		}

		/**
		 * Writes every MD5 with the given type in one transaction. It returns true only if all
		 * statements ran and the transaction was marked successful, so an empty collection returns
		 * true and writes nothing.
		 */
		public boolean addReprtedMd5ToDb(Collection<String> md5s, int type) {
			final DBData dbData = getDatabaseAndAcquireReference();
			if (dbData == null) {
				return false;
			}

			boolean ret = false;
			String insertReportSql = "replace into residual_rep(querymd5, type) values(?, ?)";
			final SQLiteDatabase db = dbData.mDb;
			
			SQLiteStatement sqlReplace = null;
			// On a compile failure the reference is released before returning, so acquires and
			// releases stay paired.
			try {
				sqlReplace = db.compileStatement(insertReportSql);
			} catch (Exception e) {
				e.printStackTrace();
				dbData.mDbHelper.releaseReference();
				return false;
			}
			
			try
			{
				db.beginTransaction();
				
				for (String md5 : md5s) {
					sqlReplace.bindString(1, md5);
					sqlReplace.bindLong(2, type);
					sqlReplace.execute();
				}
				
				db.setTransactionSuccessful();
				
				ret = true;
			}catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
			finally {
				// endTransaction rolls back unless setTransactionSuccessful was reached, so a
				// failure partway through commits none of the rows.
				try {
					db.endTransaction();
				} catch (Exception e) {
					e.printStackTrace();
				}catch (Error e) {
					e.printStackTrace();
				}
				
				sqlReplace.close();
				sqlReplace = null;
			}
			
			
			dbData.mDbHelper.releaseReference();
			return ret;
		}
		
		/**
		 * Holds the same lock as getDatabaseAndAcquireReference, so closing cannot happen between
		 * init and acquiring a reference.
		 */
		public void reset(){
			synchronized (this) {
				if (mDbData != null) {
					mDbData.mDbHelper.myClose();
					mDbData = null;
				}
			}
		}
		
		private DBData getDatabaseAndAcquireReference() {
			DBData ret = null;
			synchronized (this) {
				init();
				if (mDbData != null) {
					mDbData.mDbHelper.acquireReference();
					ret = mDbData;
				}
			}
			return ret;
		}
		
		/**
		 * A failed getWritableDatabase leaves mDbData null, so the next call tries again.
		 */
		private void init() {
			synchronized (this) {
				if (null == mDbData) {
					CleanCloudStatisticsDbHelper.initialize(KCleanCloudManager.getApplicationContext());
					CleanCloudStatisticsDbHelper dbHelper = CleanCloudStatisticsDbHelper.getInstance("cc_statistics.db");
					SQLiteDatabase db = null;
					try {
						db = dbHelper.getWritableDatabase();
					} catch (SQLiteException e) {
						e.printStackTrace();
					}
					
					if (db != null) {
						mDbData = new DBData();
						mDbData.mDbHelper = dbHelper;
						mDbData.mDb = db;
					}
				}
			}
		}
		
		
		/**
		 * Only row presence matters to isNeedReport, so a single column is fetched.
		 */
		private static final String[] QUERY_COLUMNS = { "type" };
	}
	
}
