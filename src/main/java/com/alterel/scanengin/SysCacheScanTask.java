/*
 * Measures each installed package's cache size by calling the package manager's hidden
 * getPackageSizeInfo through reflection, and reports results as IScanTaskCallback messages. doScan
 * first loads the syscache table (per-package description, alert text and type) and the
 * package-name MD5 set from the cachew table into memory, then closes the databases and sends one
 * asynchronous size request per package, optionally throttled by a semaphore sized from the CPU
 * count. Each observer callback adds the internal cache size from calcCacheSize to the external
 * cache found under the SD card paths, applies the syscache data and reports a found item. An
 * atomic count of unfinished packages is decremented on every path, and whichever thread drives it
 * to zero calls endScan, which sends the finish message at most once and drops the callback.
 * setPkgManager and setInstalledPkgList must be called before scan; without a package manager scan
 * returns false.
 */
package com.alterel.scanengin;

import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alterel.common.Commons;
import com.alterel.common.KcmutilSoLoader;
import com.alterel.common.StorageList;
import com.alterel.util.KCMSQLiteDatabase;
import com.alterel.util.Md5Util;
import com.alterel.util.PathOperFunc;
import com.ijinshan.cleaner.bean.CacheInfo;
import com.ijinshan.cleaner.dbmanager.DbCacheManager;
import com.ijinshan.cleaner.dbmanager.DbOtherManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 计算系统垃圾大小，以包为单位，使用 android 隐藏方法
 */

public class SysCacheScanTask extends IScanTask.BaseStub
{    
	
    // 全部计算完成后回调
    public static final int SYS_CACHE_SCAN_FINISH = 1;
    // 计算每个应用的系统垃圾后，界面显示当前正在计算那个应用
    public static final int SYS_CACHE_SCAN_STATUS = 2;
    // 找到一项系统缓存后回调
    public static final int SYS_CACHE_SCAN_FOUND_ITEM = 3;
    // 开始计算系统垃圾
    public static final int SYS_CACHE_SCAN_PROGRESS_START = 4;
    // 系统垃圾计算步骤显示
    public static final int SYS_CACHE_SCAN_PROGRESS_STEP = 5;
    // 准备开始计算回调接口
    public static final int SYS_CACHE_SCAN_START = 6;
    // 每个包的系统缓存计算完成后回调
    public static final int  SYS_CACHE_SCAN_PACKAGESTATS_ITEM = 7;
    
	private KCMSQLiteDatabase  mDataScanDataBase = null;
	
    /**
     * One syscache table row; nType > 0 makes the observer drop the package without reporting it.
     */
    private class SysCacheData
    {
		public String     strDesc;
		public String     strAlertInfo;
		public int        nSrsID;
		public int        nType;        // 1     表示不显示 0 表示应该显示
	}
	
	/**
	 * Keyed by the plain pkgname column and looked up by the package name in the observer; when a
	 * pkgname occurs twice, the later row wins.
	 */
	private android.util.ArrayMap<String, SysCacheData> mSysCacheList = null;
    
	// 扫描配置:不返回被忽略的项
    public static final int SYS_CACHE_SCAN_CFG_MASK_NOT_RETURN_IGNORE       = 0x00000001;
    // 扫描配置:关闭根据操作系统扩展并发线程计算
    public static final int SYS_CACHE_SCAN_CFG_MASK_NOT_ADJUST_ASYNC_THREAD_NUM = 0x00000002;
    // 扫描配置:关闭检测应用锁定状态
    public static final int SYS_CACHE_SCAN_CFG_MASK_NOT_CHECK_LOCKED_STATUS = 0x00000004;   
    // 扫描配置:读取应用名(Application Label)
    public static final int SYS_CACHE_SCAN_CFG_MASK_LOAD_LABEL = 0x00000008;
    // 扫描配置:不返回结果PackageStats
    public static final int SYS_CACHE_SCAN_CFG_MASK_NOT_RETURN_PKGSTATS     = 0x00000010;
    // 设置扫描配置,会改变扫描行为
    public void setScanConfigMask(int mask) {
        // Read directly by doScan and by every observer callback, so a change during a running
        // scan changes the rest of that scan.
        mScanCfgMask = mask;
    }
    // 得到任务的扫描配置
    public int getScanConfigMask() {
        return mScanCfgMask;
    }

    @Override
	public void setPCCallTimeReportFlag(boolean bReport) {
	}
    @Override
    public boolean scan(IScanTaskController ctrl) {
        SystemClock.uptimeMillis();
        return doScan(ctrl);
	}
    @Override
    public String getTaskDesc() {
        return "SysCacheScanTask";
    }
    @Override
    public void setCaller(byte caller) {
    }
    
    // 设置已安装的包列表
    public void setInstalledPkgList(List<PackageInfo> pkgList) {
        mPkgList = pkgList;
    }
    
    // 设置当前包管理器
    public void setPkgManager(PackageManager pm) {
        mPM = pm;
    }    
    
    /**
     * Worked numbers: on API 17 or above, a cacheSize of 20480 or exactly 28672 becomes 0 while
     * 30000 is kept; below API 17 the value is returned unchanged. Zero and negative values are
     * always returned as they are.
     */
    static public long calcCacheSize(final PackageStats pStats) {
    	
    	long rst = pStats.cacheSize;
    	
    	// SDK 17 及以上, 24KB 以内或恰为 28KB 的缓存按 0 计
        if(rst > (0) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&(rst <= (24 * 1024)|| 28*1024==rst)) {
        	rst = 0;
        }
        
        return rst;
    }
    
    public boolean  isSystemApp(ApplicationInfo mAppInfo) {
    	 // The inverse of Commons.isUserApp for the same ApplicationInfo.
    	 return !Commons.isUserApp(mAppInfo);
    }
    
    /**
     * Rebuilt at the start of each doScan and read later from the observer threads in
     * scanSysCacheOnSdCard.
     */
    List<String>                    mSdCardPathList = null;
    
    private boolean doScan(IScanTaskController ctrl) {
    	
        // Local copy, because endScan sets mCB to null while requests may still be running.
        IScanTaskCallback scanCallBack = mCB;
        if (null != scanCallBack) {
            scanCallBack.callbackMessage(SYS_CACHE_SCAN_START, 0, 0, null);
        }
        // The only false result; SYS_CACHE_SCAN_START has already been sent by then.
        if (null == mPM) {
            return false;
        }
        // Finish is sent directly here rather than through endScan, so mFinished stays false.
        if (null == mPkgList || mPkgList.isEmpty()) {
            if (null != scanCallBack) {
                scanCallBack.callbackMessage(SYS_CACHE_SCAN_PROGRESS_START, 0, 0, null);
                scanCallBack.callbackMessage(SYS_CACHE_SCAN_FINISH, 0, 0, null);
            }
            return true;
        }
        
        String strSdCardPath = null;
        
        strSdCardPath = Environment.getExternalStorageDirectory().toString();
            
        mSdCardPathList = null;
        
        // On API 19 and above every mounted SD card volume is listed; the primary external storage
        // path is then appended. On API 11 and above the list is only used to check that some
        // cache directory exists, so a path listed twice does not double the size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        		StorageList storageList = new StorageList();
        		mSdCardPathList = storageList.getMountedSdCardVolumePaths();
        }
        if(!TextUtils.isEmpty(strSdCardPath)){        	
			
			if (null == mSdCardPathList) {
				mSdCardPathList = new ArrayList<String>();	
			}
			mSdCardPathList.add(strSdCardPath);
        }
		
		 // 获取 白名单
        initCacheWList();
        
		 // 通过反射获取隐藏方法 getPackageSizeInfo
        Method getPackageSizeInfo = null;
        try {
            // Looked up on the runtime class of the package manager; if the method is absent, the
            // scan ends as a success with no items.
            getPackageSizeInfo = mPM.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        }
        if (null == getPackageSizeInfo) {
            if (null != scanCallBack) {
                scanCallBack.callbackMessage(SYS_CACHE_SCAN_PROGRESS_START, 0, 0, null);
                scanCallBack.callbackMessage(SYS_CACHE_SCAN_FINISH, 0, 0, null);
            }
            return true;
        }
        
        DbOtherManager  dbMar = DbOtherManager.getIns();
       // The syscache database is opened only when the native loader succeeds; nulling dbMar makes
       // the close step below skip it.
       if(KcmutilSoLoader.doLoad(false)){
    	   mDataScanDataBase = dbMar.openDatabase();
    	   if(null == mDataScanDataBase){
    		   dbMar  = null;
          }
       }
       else{
		 dbMar = null; 
		  mDataScanDataBase = null;
       }
        
        // Counts packages whose result is still pending; every package must be decremented exactly
        // once (callback, failed invoke, or the trailing loop) for endScan to fire.
        final AtomicInteger pkgCntAtomicInteger = new AtomicInteger(mPkgList.size());
        KCMSQLiteDatabase.KCMSQLiteStmt cur = null;
        int i = 0;
        try {
        	
        	if(null != mSysCacheList){
        		// The map is rebuilt only when the query returns a first row; otherwise it stays
        		// empty for this scan.
        		mSysCacheList.clear();
        	}
        	
        	if(null !=mDataScanDataBase){
                StringBuilder  sql = new StringBuilder();
                  sql.append(" SELECT ");
                  sql.append("").append("desc");
                  sql.append(", ");
                  sql.append("alertinfo");
                  sql.append(", ");
                  sql.append("srsid");
                  sql.append(", ");
                  sql.append("type");
                  sql.append(", ");
                  sql.append("pkgname");
                  sql.append(" FROM ").append("syscache");
                cur = mDataScanDataBase.prepareStmt(sql.toString().trim());
                
                // startQuery both runs the statement and positions on the first row, so that row
                // is read here before nextQuery moves through the rest.
                if(null != cur && KCMSQLiteDatabase.KCMSQLiteStmt.KCMSQLITE_SUCCESS_GOT_DATA == cur.startQuery()){
                	if(null == mSysCacheList){
                		mSysCacheList = new android.util.ArrayMap<String, SysCacheData>();
                	}
                	
                	SysCacheData sysCacheData = new SysCacheData();
                	sysCacheData.strDesc         = cur.getColumnString(0);
                	sysCacheData.strAlertInfo    = cur.getColumnString(1);
                	sysCacheData.nSrsID          = cur.getColumnInt(2);
                	sysCacheData.nType           = cur.getColumnInt(3);
                	
                	if(!TextUtils.isEmpty(cur.getColumnString(4))){
                		 mSysCacheList.put(cur.getColumnString(4) , sysCacheData);
                	}
                	
	                while (KCMSQLiteDatabase.KCMSQLiteStmt.KCMSQLITE_SUCCESS_GOT_DATA == cur.nextQuery()) {
	                	sysCacheData = new SysCacheData();
	                	sysCacheData.strDesc         = cur.getColumnString(0);
	                	sysCacheData.strAlertInfo    = cur.getColumnString(1);
	                	sysCacheData.nSrsID          = cur.getColumnInt(2);
	                	sysCacheData.nType           = cur.getColumnInt(3);
	                	
	                	if(!TextUtils.isEmpty(cur.getColumnString(4))){
	                		 mSysCacheList.put(cur.getColumnString(4) , sysCacheData);
	                	}
	                }
	                try {
	                	cur.close();
	                }catch (Exception e) {
	                	e.printStackTrace();
	                }catch(Error e){
	                	e.printStackTrace();
	                }
	                cur = null;
                }
            }
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        }
        try {
            // Closes the statement when the read loop did not, e.g. when startQuery returned no
            // data or an exception left it open. The database is closed before any request is
            // sent, so callbacks use only the in-memory maps.
            if (null != cur) {
            	cur.close();
            }
            if (null != dbMar) {
            	dbMar.closeDatabase(mDataScanDataBase);
            	dbMar  = null;
            	mDataScanDataBase = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A semaphore exists only when the NOT_ADJUST bit is clear; with the default mask of -1
        // that bit is set, so requests are unthrottled.
        final Semaphore asyncThreadNumSemaphore = (0 == (SYS_CACHE_SCAN_CFG_MASK_NOT_ADJUST_ASYNC_THREAD_NUM & mScanCfgMask)) 
            ? new Semaphore(calcSemaphoreResourceNum()) : null;
        
        try {
            if (null != scanCallBack) {
                scanCallBack.callbackMessage(SYS_CACHE_SCAN_PROGRESS_START, mPkgList.size(), 0, null);
            }
            final int allSize = mPkgList.size();
            for(i=0; i<allSize; ++i) {                
                // Stop is checked again after acquire because the wait can last past a
                // cancellation; a break here leaves the permit taken.
                if (null != ctrl && ctrl.checkStop()) {
                    break;
                    }                
                if(null != asyncThreadNumSemaphore) {
                    try {
                        asyncThreadNumSemaphore.acquire();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    if (null != ctrl && ctrl.checkStop()) {
                        break;
                    }
                }
                PackageInfo pi = mPkgList.get(i);
                final ApplicationInfo appInfo = pi.applicationInfo;
                String strAppName = appInfo.packageName;
                // Loading a label can be slow, so stop is checked on both sides of it.
                if(0 != (SYS_CACHE_SCAN_CFG_MASK_LOAD_LABEL & mScanCfgMask)) {
                    if (null != ctrl && ctrl.checkStop()) {
                        break;
                    }
                    strAppName = appInfo.loadLabel(mPM).toString();
                    if (null != ctrl && ctrl.checkStop()) {
                        break;
                    }
                }
                if(null != scanCallBack) {
                    scanCallBack.callbackMessage(SYS_CACHE_SCAN_STATUS, 0, 0, appInfo.packageName);
                }    
                
                final CacheInfo info = new CacheInfo();
                info.setAppInfo(appInfo);
                if(0 != (SYS_CACHE_SCAN_CFG_MASK_LOAD_LABEL & mScanCfgMask)) {
                    info.setAppName(strAppName);
                }
                try {
                      // A break inside this try still leaves the package loop; the catch only
                      // covers exceptions from the file and label access.
                      if(isSystemInsufficientScan&&appInfo!=null&&appInfo.packageName!=null&&!"".equals(appInfo.packageName)){  
                            String sourceDir = appInfo.sourceDir;
                            if (sourceDir != null && !"".equals(sourceDir)) {
                                File file = new File(sourceDir);
                                if (file != null && file.exists()) {
                                    file.length();
                                }
                            }
                        if (null != ctrl && ctrl.checkStop()) {
                            break;
                        }
                        strAppName = appInfo.loadLabel(mPM).toString();
                        if (null != ctrl && ctrl.checkStop()) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }                
	            // Runs once per successful request, possibly on another thread. The early returns
	            // inside the try still run the finally, so every outcome sends a progress step,
	            // releases the permit and decrements the pending count.
	            final IPackageStatsObserver.Stub statsObserver = new IPackageStatsObserver.Stub() {
	                public void onGetStatsCompleted(final PackageStats pStats, boolean bSucc) throws RemoteException {
	                    // Re-read on each call, so callbacks arriving after endScan see null and
	                    // send no messages.
	                    final IScanTaskCallback scanCB = mCB;
	                    if(null != scanCB && 
	                        0 == (SYS_CACHE_SCAN_CFG_MASK_NOT_RETURN_PKGSTATS & mScanCfgMask)) 
                        {	                    
	                        scanCB.callbackMessage(SYS_CACHE_SCAN_PACKAGESTATS_ITEM, 0, 0, pStats);
	                    }
	                    try {
		                    final long cacheSize = calcCacheSize(pStats);
		                    
		                    // A null result means the package's MD5 is in the cachew table, and
		                    // the package is dropped without a found item. The external size is
		                    // added to info before the zero check below.
		                    final SysCacheOnCardInfo tmpSysCacheOnCardInfo = scanSysCacheOnSdCard(info.getPackageName(), pStats);
		                    if (null != tmpSysCacheOnCardInfo) {
			                    info.setSize(info.getSize()+ tmpSysCacheOnCardInfo.nTotalSize);
		                    }else{
		                    	 return;
		                    }
		                    // Worked case: on API 17, a 20 KB internal cache counts as 0; with no
		                    // external cache the sum is 0 and nothing is reported.
		                    if ((cacheSize+tmpSysCacheOnCardInfo.nTotalSize <= 0)) {
		                        return;
		                    }
		                    if (null != mSysCacheList) {
		                        final SysCacheData mySysCache = mSysCacheList.get(info.getPackageName());
		                        if (null != mySysCache) {
		                            info.setSrsid(mySysCache.nSrsID);
		                            info.setDescption(mySysCache.strDesc);
		                            info.setWarning(mySysCache.strAlertInfo);
		                            info.setType(mySysCache.nType);
		                            info.setCacheTableTypeId(3, -1);
		                            // nType 大于 0 的不显示
		                            if (mySysCache.nType > 0) {
		                                return;
		                            }
		                        }
		                    }
		                    
		                    // Total reported size is external plus internal, e.g. 2 MB on the card
		                    // plus 1 MB internal gives 3 MB.
		                    info.setSize(info.getSize() + cacheSize);
		                    info.setInfoType(1);
		                    // Every found item gets the same mbIsIgnore value.
		                    info.setIgnore(mbIsIgnore);
		                    // 更新第一个结果返回时间
		                    synchronized(SysCacheScanTask.this) {
		                        if(0 == mFoundFirstItemTime) {
		                            mFoundFirstItemTime = SystemClock.uptimeMillis();
		                        }
		                    }
		                    if (null != scanCB) {
		                        scanCB.callbackMessage(SYS_CACHE_SCAN_FOUND_ITEM, 0, 0, info);
		                    }
	                    }finally{
	                        if(null != scanCB) {
		                        scanCB.callbackMessage(SYS_CACHE_SCAN_PROGRESS_STEP, 0, 0, null);
		                    }                    
		                    if(null != asyncThreadNumSemaphore) {
		                        asyncThreadNumSemaphore.release();
		                    }
		                    // Decremented after the permit is released, so the final callback can
		                    // run endScan with no permits still held.
		                    final int pkgCnt = pkgCntAtomicInteger.decrementAndGet(); 
		                    //计算完毕
		                    if(null != scanCB && pkgCnt <= 0) {
		                        endScan(scanCB, ctrl);
		                    }
	                    }
	                }
	            };
	            // A failed invoke means no callback will come, so each catch decrements the
	            // pending count itself.
	            boolean bInvoked = false;
	            try {
	                getPackageSizeInfo.invoke(mPM, info.getPackageName(), statsObserver);
	                bInvoked = true;
	            } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    pkgCntAtomicInteger.decrementAndGet();
                }
                catch (IllegalAccessException e) {
                    e.printStackTrace();
                    pkgCntAtomicInteger.decrementAndGet();
                }
                catch (InvocationTargetException e) {
                    e.printStackTrace();
                    pkgCntAtomicInteger.decrementAndGet();
                }	            
	            // 调用失败时不会回调: 归还信号量, 进度步骤在此发出(成功时由回调发出)
	            if(!bInvoked && null != asyncThreadNumSemaphore) {
	                asyncThreadNumSemaphore.release();
	            }
				if(null != scanCallBack && !bInvoked) {
					scanCallBack.callbackMessage(SYS_CACHE_SCAN_PROGRESS_STEP, 0, 0, null);	
				}
				
	        }
            // 如果因为ctrl.checkStop()而跳出的 那么循环继续 让计数器归零
            for (; i<mPkgList.size(); ++i) {
                // Worked case: with 10 packages and a stop at i = 4, this loop decrements 6 times,
                // and the 4 requests already sent bring the count to zero through their callbacks.
                pkgCntAtomicInteger.decrementAndGet();
            }
            return true;
        } finally{
            // Covers the case where every callback or failure was counted before the loop ended;
            // endScan's mFinished guard keeps a second finish message from being sent.
            if (null != scanCallBack && pkgCntAtomicInteger.get() <= 0) {
                endScan(scanCallBack, ctrl);
            }
        }
    }
    
    private boolean mbIsIgnore = false;
    
    private long mFoundFirstItemTime = 0;
    
    private List<PackageInfo> mPkgList = null;
    private PackageManager mPM = null;
    /**
     * With -1 every mask bit counts as set: no semaphore, labels are loaded, ignored items are not
     * filtered, and PackageStats are not returned.
     */
    private int mScanCfgMask = -1;

    /**
     * When true, the loop also checks the APK file and loads the label for each package, with stop
     * checks around the label load.
     */
    private boolean isSystemInsufficientScan = false;

    public void setSystemInsufficientScan(boolean value){
        isSystemInsufficientScan = value;
    }

    // 白名单数据
    private android.util.ArrayMap<String, String> mCacheWList = null;
    
    /**
     * Fills mCacheWList with each non-empty pkgname from the cachew table as a key; the value "1"
     * only marks presence. If the native loader fails, the map from an earlier scan is kept
     * unchanged.
     */
    private void initCacheWList() {
    	
    	if(!KcmutilSoLoader.doLoad(false)){
          return;
    	}
    	
    	if(null != mCacheWList){
    		mCacheWList.clear();
    	}
    	
    	KCMSQLiteDatabase  cacheScanDataBase = null;
    	KCMSQLiteDatabase.KCMSQLiteStmt curFilter = null;
    	
    	DbCacheManager     DbMar = DbCacheManager.getIns();
    	if(null != DbMar){
    		try{
    			cacheScanDataBase = DbMar.openDatabase();
	    		if(null == cacheScanDataBase){
				  DbMar  = null;
				  return;
	    		}
		    	StringBuilder  sql = new StringBuilder();
		    	  sql.append(" SELECT ");
		    	  sql.append("").append("pkgname");
		    	  sql.append(" FROM ").append("cachew");
		    	curFilter = cacheScanDataBase.prepareStmt(sql.toString().trim());
		        // As with syscache, the first row comes from startQuery and the rest from
		        // nextQuery.
		        if(null != curFilter && KCMSQLiteDatabase.KCMSQLiteStmt.KCMSQLITE_SUCCESS_GOT_DATA == curFilter.startQuery()){
		        	if(null == mCacheWList){
		        		mCacheWList = new android.util.ArrayMap<String, String>();
		        	}
		        	
		        	if(!TextUtils.isEmpty(curFilter.getColumnString(0))){
		        		 mCacheWList.put(curFilter.getColumnString(0) , "1");
		        	}
		        	
			        while (KCMSQLiteDatabase.KCMSQLiteStmt.KCMSQLITE_SUCCESS_GOT_DATA == curFilter.nextQuery()) {
			        	if(!TextUtils.isEmpty(curFilter.getColumnString(0))){
			        		 mCacheWList.put(curFilter.getColumnString(0) , "1");
			        	}
			        }
		        } 
    		}catch (Exception e) {
    			e.printStackTrace();
    		}
    		finally{
	            // Runs after success, early return or exception, so the statement and database are
	            // always closed once opened.
	            if (null != curFilter) {
	            	curFilter.close();
	            	curFilter = null;
	            }
	            if (null != cacheScanDataBase) {
	            	DbMar.closeDatabase(cacheScanDataBase);
	            	DbMar  = null;
	            	cacheScanDataBase = null;
	            }
    		}
    	}
    }
    
    /**
     * Result of scanSysCacheOnSdCard; nTotalSize stays 0 when no cache directory or package stats
     * were found.
     */
    public class SysCacheOnCardInfo {
        public String   strAbsPath;
        public long     nTotalSize;
        public String   strPackageName;
    }
    
    /**
     * Static check of a single package on the primary external storage only: returns 0 when
     * Android/data/<package>/cache is not a directory, when the native loader fails, or when the
     * package's MD5 is found in cachew; otherwise it returns the size walked on disk.
     */
    static public long getSysCacheSizeOnSdCard(final PackageInfo pkgInfo) {
        if (null == pkgInfo) {
            return 0;
        }
        
        final String strSdCardPath = Environment.getExternalStorageDirectory().toString();
        File target = new File(strSdCardPath, "Android/data/"+pkgInfo.packageName+"/cache");
        if (!target.isDirectory()) {
            return 0;
        }
        
        // 增加白名单判断,如果有则不用计算
		if(!KcmutilSoLoader.doLoad(false)){
		  return 0;
		}
		
    	KCMSQLiteDatabase  cacheScanDataBase = null;
    	KCMSQLiteDatabase.KCMSQLiteStmt curFilter = null;
    	DbCacheManager     DbMar = DbCacheManager.getIns();
    	if(null != DbMar){
    		try{
    			  cacheScanDataBase = DbMar.openDatabase();
	    		if(null == cacheScanDataBase){
				  DbMar  = null;
				  return 0;
	    		}
		    	StringBuilder  sql = new StringBuilder();
		    	  sql.append(" SELECT ");
		    	  sql.append("").append("pkgname");
		    	  sql.append(" FROM ").append("cachew");
		    	  sql.append(" WHERE ");
		    	  sql.append("pkgname").append("=?");	
		    	curFilter = cacheScanDataBase.prepareStmt(sql.toString().trim());
		        // Without a prepared statement the database is closed here, because the later
		        // finally only runs after this block succeeds.
		        if (null == curFilter) {
		        	DbMar.closeDatabase(cacheScanDataBase);
		        	DbMar  = null;
		        	cacheScanDataBase = null;
		        	return  0;
		        }
    		}catch (Exception e) {
    			e.printStackTrace();
    		}
    	
	    	try {
	        	// The cachew table is matched on the MD5 of the package name, not the name itself.
	        	final String  strPackageNameMd5 = Md5Util.getPackageNameMd5(pkgInfo.applicationInfo.packageName);
	            curFilter.bindString(1, strPackageNameMd5);
	            if(KCMSQLiteDatabase.KCMSQLiteStmt.KCMSQLITE_SUCCESS_GOT_DATA == curFilter.startQuery()){
	            	return   0;
	            }
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }finally{
	            if (null != curFilter) {
	            	curFilter.close();
	            	curFilter = null;
	            }
	            if (null != cacheScanDataBase) {
	            	DbMar.closeDatabase(cacheScanDataBase);
	            	DbMar  = null;
	            	cacheScanDataBase = null;
	            }
	    	}
    	}
        
        // computeFileSize fills three slots; only slot 0 is returned as the size.
        long sizeRsult[] = new long[3];
        sizeRsult[0] = 0; sizeRsult[1] = 0; sizeRsult[2] = 0;
        PathOperFunc.computeFileSize(target, sizeRsult, null);
        return sizeRsult[0];
    }

    /**
     * Three outcomes: null for a package listed in cachew (the caller drops it), an info with size
     * 0 when inputs are missing or no cache directory exists, or an info carrying the external
     * cache size.
     */
    private SysCacheOnCardInfo scanSysCacheOnSdCard(final String pkgName, final PackageStats pStats) {
    	// 增加白名单判断,如果有则不用计算
    	final String  strPackageNameMd5 = Md5Util.getPackageNameMd5(pkgName);
    	if(null != mCacheWList && mCacheWList.containsKey(strPackageNameMd5)){
    		return null;
    	}
    	
        final SysCacheOnCardInfo tmpInfo = new SysCacheOnCardInfo();
        if(null == pkgName || null == pStats){
        	return tmpInfo;
        }
        
        if (null == mSdCardPathList || mSdCardPathList.isEmpty()) {
        	 return tmpInfo;
        }
        
        File target = null;
        final List<File> targetList = new ArrayList<File>();
        for (Iterator<String> iter = mSdCardPathList.iterator(); iter.hasNext();) {
            target = new File(iter.next(), "Android/data/"+pkgName+"/cache");
            if (target.exists()) {
                targetList.add(target);
            }
        }
        if (targetList.isEmpty()) {
            return tmpInfo;
        }
        
        long externalCacheSize = 0;
        
        // From API 11 the size comes from PackageStats.externalCacheSize, counted only if some
        // cache directory exists; older systems walk and sum every cache directory that was found.
        if(Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
        	 externalCacheSize = pStats.externalCacheSize;
        } else {
           long sizeRsult[] = new long[3];
           for (File targetTemp : targetList) {
        	   sizeRsult[0] = 0; sizeRsult[1] = 0; sizeRsult[2] = 0;
        	   PathOperFunc.computeFileSize(targetTemp, sizeRsult, null);
        	   externalCacheSize += sizeRsult[0];
	       }
        }
        
		tmpInfo.nTotalSize = externalCacheSize;
		tmpInfo.strPackageName = pkgName;
		
        return tmpInfo;
    }
    
    private boolean mFinished = false;
    private Object mMutexForEnd = new Object();
    /**
     * May be called from doScan's finally and from observer threads; the lock and mFinished ensure
     * the finish message is sent once.
     */
    private void endScan(IScanTaskCallback scanCallBack, IScanTaskController ctrl) {
        assert(null != scanCallBack);
        
        synchronized(mMutexForEnd) {
            if(mFinished) {
                return;
            }
            // A controller status of 2 is reported as arg1 = 1 in the finish message, any other
            // status as 0.
            boolean isCanceled = (null != ctrl && 2 == ctrl.getStatus());
            if (isCanceled) {
                scanCallBack.callbackMessage(SYS_CACHE_SCAN_FINISH, 1, 0, null);
            } else {
                scanCallBack.callbackMessage(SYS_CACHE_SCAN_FINISH, 0, 0, null);
            }
            clearCallback();
            mFinished = true;
        }
    }    
    
    private void clearCallback() {
        mCB = null;
    }
    
    /**
     * Worked numbers: 4 CPUs give 4 + 4/2 = 6 permits, 8 give 12, 2 give 4, 1 gives 2.
     */
    private int calcSemaphoreResourceNum() {
        int osCpuNum = Commons.getCpuNum();
        if(osCpuNum > 2) {
            return osCpuNum + osCpuNum/2;
        } else {
            return osCpuNum*2;
        }
    }
    
    public void setFirstScanFlag() {
	}
}
