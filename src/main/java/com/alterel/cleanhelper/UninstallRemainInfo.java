/*
 * Collects, for one package name, the storage directories that a residual-cloud query reports as
 * left behind. Called without data, getUninstallRemainInfo runs a synchronous cloud query; its
 * result then takes the same path as a caller-supplied one: reset, load the native library, then
 * handle each directory item. An item's show info sets mAppName and the alert flags. An item is
 * dropped if its sign id is filtered or if any other installed package matches one of its package
 * expressions. Relative directories that survive and exist under external storage are appended to
 * mFileList as absolute paths.
 */
package com.alterel.cleanhelper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.alterel.cleancloud.IKResidualCloudQuery;
import com.alterel.cleancloud.core.KCleanCloudFactroy;
import com.alterel.common.KcmutilSoLoader;
import com.alterel.filter.DBColumnFilterManager;
import com.alterel.func.cache.PackageManagerWrapper;
import com.alterel.scanengin.CleanCloudScanHelper;
import com.alterel.util.IProgressCtrl;
import com.alterel.util.MD5PackageNameConvert;
import com.alterel.util.MD5PathConvert;
import com.alterel.util.Md5Util;
import com.alterel.util.PathOperFunc;
import com.ixvatra.security.update.FileUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class UninstallRemainInfo {
	
	public String mStrPackName = "";
	public String mStrPackNameMD5 = "";
	public String mAppName = "";
	public ArrayList< String > 	mFileList = new ArrayList<String>();
	public long	  mFileSize = 0;
	public long	  mFoldersCount  = 0;
	public long	  mFilesCount   = 0;
	/**
	 * Set by onGetPkgQueryDirItem when an item carries show info: mbInLibWithoutAlertInfo for
	 * clean type 1, mbInLibWithAlertInfo otherwise. reset clears neither flag, nor mAppName.
	 */
	public boolean mbInLibWithoutAlertInfo = false;
	public boolean mbInLibWithAlertInfo = false;
	
	Context mContext = null;	
	/**
	 * When false, items whose show info calls for an alert still update the flags and the name,
	 * but they are not scanned.
	 */
	private boolean mbIncludeALert = true;
	private String	mSdcardPath = null;
	
	public UninstallRemainInfo( String strPackName, Context context ) {
		md5PackageNameConvert = new MD5PackageNameConvert();
		md5PathConvert = MD5PathConvert.getInstance();
		mStrPackName = strPackName;
		mStrPackNameMD5 = Md5Util.getPackageNameMd5( strPackName );
		mContext = context;
		mSdcardPath = Environment.getExternalStorageDirectory().toString();
	}
	
	public void setIncludeALert( boolean bInclude ) { mbIncludeALert = bInclude; }
	
	/**
	 * Clears the list and zeroes the counters. Both entry points call it, so a cloud query resets
	 * once before querying and again before handling.
	 */
	private void reset()
	{
		mFileSize = 0;
		mFoldersCount = 0;
		mFilesCount = 0;
		mFileList.clear();
	}
	
	protected void onHandle_PkgQueryData( IKResidualCloudQuery.PkgQueryData queryData )
	{
		IKResidualCloudQuery.PkgQueryResult results = queryData.mResult;
		if ( null == results ) {
			return;
		}
		
		// Only a result whose mQueryResult equals 3 and that has directory items is handled. Items
		// without a directory string are skipped here, and onGetPkgQueryDirItem checks this again.
		if ( null == results.mPkgQueryDirItems || results.mQueryResult != 3 ) {
			return;
		}
		
		if ( null == results.mPkgQueryDirItems || results.mPkgQueryDirItems.size() <= 0) {
			return;
		}	
		
		for ( IKResidualCloudQuery.PkgQueryDirItem item : results.mPkgQueryDirItems ) {
			
			if ( !item.mIsDirStringExist ) {
				continue;
			}
			
			onGetPkgQueryDirItem( item );
		}
	}
	
	public boolean getUninstallRemainInfo(IKResidualCloudQuery.PkgQueryData data ) {	
		// A null result falls back to a fresh cloud query instead of failing.
		if ( null == data ) {
			return getUninstallRemainInfo();
		}
		
		reset();
		
		// Returns false without reading the result if the native library cannot be loaded;
		// otherwise it returns true even when no paths were found.
		if ( !KcmutilSoLoader.doLoad( false ) ) {
			return false;
		}
		
		onHandle_PkgQueryData( data );
		return true;
	}

	public boolean getUninstallRemainInfoFromCloud() {
		
		reset();
		FileUtils.ControlWait();
		IKResidualCloudQuery kq =  KCleanCloudFactroy.createResidualCloudQuery();
		
		String language = CleanCloudScanHelper.getCurrentLanguage();
		String sSdCardRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		kq.initialize();
		kq.setLanguage( language );
		kq.setSdCardRootPath( sSdCardRootPath );
		// The query object is initialized and given the current language and the absolute external
		// storage root before the blocking lookup by package name. A null result yields false.
		IKResidualCloudQuery.PkgQueryData ret = kq.syncQueryByPkgName( mStrPackName, false, 7000 );
		return null != ret && getUninstallRemainInfo( ret );
	}
	
	
	public boolean getUninstallRemainInfo() {
		return getUninstallRemainInfoFromCloud();   //必须是云端接口
	}
	
	private void scan( final String strPath, boolean bUserUseSysAPI )
	{
		// An empty path or a lone separator is ignored, so the storage root itself is never added.
		// Other paths are joined under mSdcardPath and recorded only if they exist.
		if (TextUtils.isEmpty(strPath) || strPath.equals(File.separator)) {
				return ;
		}
		
		File  file = new File(mSdcardPath + File.separator + strPath );
		if ( !file.exists() ) {
			return ;
		}
		
		mFileList.add( file.getAbsolutePath() );
		
		return ;
	}
	
	/**
	 * Adapts a RemainInfoObserver to PathOperFunc's callback and progress interfaces: each
	 * computed directory goes to ScanDir, and each stop check goes to IsStop.
	 */
	public class RemainPathComputer implements PathOperFunc.PathComputeCallback, IProgressCtrl
	{
		private RemainInfoObserver mObserver;
		
		public RemainPathComputer( RemainInfoObserver observe )
		{
			mObserver = observe;
		}
		
		@Override
		public void computeDir( String strPath )
		{
			mObserver.ScanDir( strPath );
		}

		@Override
		public boolean isStop()
		{
			 return mObserver.IsStop();
		}
	}
	
	public interface RemainInfoObserver
	{
		public void ScanDir( String strPath );
		public boolean IsStop();
	}
	
	private SoftReference<List<PackageInfo>> mAllPkg = null;
	private MD5PackageNameConvert md5PackageNameConvert = null;
	private MD5PathConvert md5PathConvert = null;	
	
    private void onGetPkgQueryDirItem( IKResidualCloudQuery.PkgQueryDirItem item )
    {
    	if ( !item.mIsDirStringExist ) {
    		return;
    	}

    	boolean bNeedAlert = false;
    	// Items without query data or a result are ignored entirely.
    	if ( null != item.mDirQueryData && null != item.mDirQueryData.mResult ) {
    		
    		if ( null != item.mDirQueryData.mResult.mShowInfo ) {	//包含alert
    			// Takes the show-info name while no name is set or the name is still just the
    			// package name. An empty show-info name falls back to the package name.
    			if ( TextUtils.isEmpty(mAppName) || mAppName.equalsIgnoreCase(mStrPackName)) {
					mAppName = item.mDirQueryData.mResult.mShowInfo.mName;						
				}
				
				if ( TextUtils.isEmpty(mAppName) ) {
					mAppName = mStrPackName;
				}				
				
    			if ( item.mDirQueryData.mResult.mCleanType == 1 ) {	//默认删掉
    				bNeedAlert = false;
    			}
    			else {
    				bNeedAlert = true;
    			}
    			if ( bNeedAlert ) {
    				mbInLibWithAlertInfo = true;
    			}
    			else {
    				mbInLibWithoutAlertInfo = true;
    			}
    			
    			if ( !mbIncludeALert && bNeedAlert ) {
    				return;
    			}
    		}
    		
    		final int signid = item.mDirQueryData.mResult.mSignId;
    		
    		// Items whose sign id is filtered under the cc_r column are skipped.
    		if ( DBColumnFilterManager.getInstance().isFilter("cc_r", String.valueOf(signid)) ) {
    			return;
    		}
    		
    		Collection<String> pkgNames = item.mDirQueryData.mResult.mPackageRegexs;
    		if ( null != pkgNames && pkgNames.size() > 0 ) {
    			
    			for ( String pkgName : pkgNames ) {
    				
    				if ( TextUtils.isEmpty(pkgName) ) {
    					continue;
    				}
    				
    				// If any expression fully matches the name of some other installed package,
    				// the whole item is skipped without scanning.
    				if ( useByAnyOtherInstalledExclude(pkgName, mStrPackName) ) {
    					return;
    				}
    			}
    		}
    		
    		scan( item.mDir, !bNeedAlert );
    	}
    }

    /**
     * Compiles the expression on each call, and an invalid one returns false. The expression must
     * match an entire package name, and curr_pkgname itself never counts. Example:
     * 'com\.example\..*' with installed com.example.app (current) and com.example.lite returns
     * true because of the second package.
     */
    public boolean useByAnyOtherInstalledExclude( String uses_by_any_other_installed_exclude, String curr_pkgname ) {
    	if (TextUtils.isEmpty(uses_by_any_other_installed_exclude)) {
    		return false;
    	}
    	
        Pattern regexPattern = null;
        try {
            regexPattern = Pattern.compile( uses_by_any_other_installed_exclude );
        } catch (PatternSyntaxException e) {
            regexPattern = null;
            // 参数错误主要是外部的配置含有错误的正则表达式
            return false;
        }
        
        List<PackageInfo> installedPkgs = PackageManagerWrapper.getInstance().getPkgInfoList();
        for ( PackageInfo pkgInfo : installedPkgs ) {
            
            if ( null == regexPattern ) {
                continue;
            }
            
            //自身包名不应过滤。
            if ( pkgInfo.packageName.equals( curr_pkgname ) ) {
                continue;
            }
            
            Matcher matcher = regexPattern.matcher( pkgInfo.packageName );
            if(null != matcher && matcher.matches())
            	return true;
        }

        return false;
    }
    
}
