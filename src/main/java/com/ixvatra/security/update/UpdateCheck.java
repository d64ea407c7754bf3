/*
 * Checks a remote update server for newer data files and turns the answer into a Result. run wraps
 * processCheck between the begin and end monitor states. processCheck always downloads the data
 * version ini fresh, and downloads the data info ini (cache allowed) only when a data update is
 * due and the version ini differs from the one already held. The four ini fields are static, so
 * all UpdateCheck instances share the last accepted ini files and a later check can reuse them.
 * After a successful check, parseResult matches the version ini against the local items to fill
 * what getResult returns; after any error getResult stays null.
 */
package com.ixvatra.security.update;

import android.text.TextUtils;

import com.alterel.common.UrlParamBuilder;
import com.ixvatra.security.AlteRelSDK;
import com.ixvatra.security.Env;
import com.ixvatra.security.update.manual.ManualUpdateMonitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdateCheck extends UpdateTask {
	
	/**
	 * Holds what a check found; dataLibList, dataIDList and dataSizeList are filled together, so
	 * the same index in each describes the same file.
	 */
	public static class Result {
    	/**
    	 * Gets the apk switch passed into parseResult: 5 when isDenyUpdate refused the check, 0
    	 * otherwise.
    	 */
    	public int updateSwitch = 0;
    	public int apkSize;
		public String apkVersion;
    	public String apkDescription;
    	
    	/**
    	 * Sum of all sizes placed in dataSizeList.
    	 */
    	public int dataSize;
    	public String dataVersion;
    	public String dataDescription;
    	
    	/**
    	 * These stay null unless a data update is due; when one is due they are created, and may
    	 * stay empty if no item passes the filters.
    	 */
    	public ArrayList<String> dataLibList = null;
    	public ArrayList<String> dataIDList = null;
    	public ArrayList<Integer> dataSizeList = null;
    }

    /**
     * mCheckType keeps the type here because processCheck tests it to decide whether the data ini
     * files are fetched at all.
     */
    public UpdateCheck(int nCheckType) {
    	super(nCheckType);
    	mCheckType = nCheckType;
    }

    public Result getResult() {
    	return mCheckResult;
    }
    
    public IniResolver getApkVersionIni() {
    	return mApkVersionIni;
    }

    public IniResolver getApkInfoIni() {
    	return mApkInfoIni;
    }
    
    public IniResolver getDataVersionIni() {
    	return mDataVersionIni;
    }
    
    public IniResolver getDataInfoIni() {
    	return mDataInfoIni;
    }
    
    /**
     * The error is reset first so that a failure left by an earlier run does not stop processCheck
     * from producing a result.
     */
    @Override public void run() {
		setLastError(ERROR_SUCCESS);	
	
		triggerMonitor(STATE_CHECK_BEGIN);
		processCheck();
		triggerMonitor(STATE_CHECK_END);
		
		//手动更新
		ManualUpdateMonitor.triggerManualUpdateState( ManualUpdateMonitor.SUB_STYPE_UPDATA_CHECK_END );
	}
    
    private void processCheck() {
    	// Cleared up front, so getResult returns null for this run unless parseResult completes.
    	mCheckResult = null;
    	int updateApkSwitch = 0;
    	int updateDataSwitch = 0;

        try {
        	UpdateManager updateMgr = UpdateManager.getInstance();
    
        	String apkVersion = updateMgr.getApkVersion(); 
        	// This early return still runs the finally block; no error is set, so parseResult runs
        	// and the result carries updateSwitch 5 and no data lists.
        	if (isDenyUpdate(apkVersion)) {
        		updateApkSwitch = 5;
        		return;
        	}
        	
        	String urlRoot = updateMgr.getUrlRoot();
			// only these check types fetch the data ini files
			if (TYPE_UPDATE_DATA == mCheckType || TYPE_AUTO_UPDATE_DATA == mCheckType) {
				UpdateLog.getLogInstance().log("--- auto check for db ----");
				// version 
				UpdateIni.Item itemData = new UpdateIni.Item();
				itemData.init();
				itemData.path = updateMgr.getVersionDataIni();

		        // The query parameters become part of the path, so the cache id that downloadIni
		        // derives from urlRoot plus path includes them.
		        itemData.path = itemData.path + UrlParamBuilder.getVersionData2UrlParam();
				
				// useCache is false, so the version ini is always fetched again rather than served
				// from a cached copy.
				IniResolver dataVersionIni = downloadIni(urlRoot, itemData, false);
				UpdateLog.getLogInstance().log("--- after version_data.ini download 111----");
				// downloadIni has already set the error code, so the finally block below logs it
				// and skips parseResult.
				if (dataVersionIni == null) {
					UpdateLog.getLogInstance().log("dataVersionIni == null");
					return;
				}
				{
					String dataVersion = updateMgr.getDataVersion();
					String dataUpdateSwitch = dataVersionIni.getValue("version", "data_switch");
					// The translated switch is kept for parseResult, which passes it to
					// canUpdateData to decide whether data files are listed at all.
					updateDataSwitch = UpdateIni.switchTranslate(dataUpdateSwitch);
					
					UpdateLog.getLogInstance().log("update data module  the updateDataSwitch = " + updateDataSwitch);
					
					if (true == needToUpdate(dataVersionIni, "data", dataVersion)) {

						// The info ini is fetched only when no version ini is held yet or the new
						// one differs; an unchanged version ini keeps the info ini from an earlier
						// check.
						if (mDataVersionIni == null || !mDataVersionIni.isEqual(dataVersionIni)) {
					
							// info
							itemData.initFromIni(dataVersionIni, "info");
							// The item is refilled from the version ini's info section, so its
							// size and md5 there let a matching cached copy be reused.
							IniResolver dataInfoIni = downloadIni(urlRoot, itemData, true);
							
							UpdateLog.getLogInstance().log("--- after data_info.ini download 222----");
							
							if (dataInfoIni != null) {
								// Both files are stored together only when the info ini loaded, so
								// the held pair never mixes a new version ini with an old info
								// ini.
								mDataVersionIni = dataVersionIni;
								mDataInfoIni = dataInfoIni;
							} else {
								UpdateLog.getLogInstance().log(" UpdateCheck dataInfoIni == null");
							}
						}
					} else {
						// No update is due, so only the version ini is kept; parseResult will then
						// find no update and leave the data lists null.
						mDataVersionIni = dataVersionIni;
					}
				}	
			}
		} catch (Exception ex) {
			setLastError(ERROR_FAILED);
		} finally {
			// parseResult runs only when neither this method nor downloadIni recorded an error.
			if (this.getLastError() == ERROR_SUCCESS) {
				parseResult(updateApkSwitch, updateDataSwitch);
			} else {
				UpdateLog.getLogInstance().log(" updatecheck error = " + this.getLastError());
			}
    	}
    }

    /**
     * Fetches one ini file into its cache path and parses it, returning null and setting the last
     * error on any failure. With useCache true, a cached file whose size and md5 match item.size
     * and item.md5 is parsed without downloading. Compressed files are opened as zip archives and
     * only the first entry is read.
     */
    private IniResolver downloadIni (String urlRoot, final UpdateIni.Item item, boolean useCache) {
    	IniResolver ini = null;
		try {
    		UpdateCache updateCache = UpdateCache.getInstance();
	    	// The cache id, and with it the local file path, depends on urlRoot plus item.path, so
	    	// the same url always writes to the same file.
	    	String id = updateCache.getCacheId(urlRoot + item.path);
	    	String downPath = updateCache.getCachePath(id);
	    	
	    	if (!useCache || !updateCache.hasCache(id, item.size, item.md5)) {
    			FileOutputStream os = null;
	    		try {
	    			os = new FileOutputStream(downPath);
	    			final FileOutputStream oss = os;
	    			// Streams each received chunk straight into the cache file; returning
	    			// ERROR_USER_ABORT once the task is stopped lets urlDownload end the transfer.
	    			UrlNotify notify = new UrlNotify() {
						public int urlDown(byte[] line, int read) {
							try {
								oss.write(line, 0, read);
							} catch (IOException ioex) {
								return ERROR_FILE_IO;
							}
							return isStopped() ? ERROR_USER_ABORT : ERROR_SUCCESS;
						}
	    			};
	    			int downloadResult = urlDownload(urlRoot, item, notify);
	    			if (downloadResult == ERROR_SUCCESS) {
	    			} else {
	    				// The download code becomes the task's last error so processCheck can
	    				// report it.
	    				setLastError(downloadResult);
	    				return null;
	    			}
	    		} finally {
	    			if (os != null) {
	    				os.close();
	    			}
	    		}
	    	}
			ini = null;
			ZipFile zipFile = null;
			if (item.compressed) {
				InputStream zipStream = null;
				try {
					zipFile = new ZipFile(downPath);
					Enumeration entries = zipFile.entries();
					// An archive with no entries counts as ERROR_INVALID_ZIP.
					if (entries.hasMoreElements()) {
						ZipEntry entry = (ZipEntry) entries.nextElement();
						zipStream = zipFile.getInputStream(entry);
						MessageDigest md5 = null;
						// The md5 check covers the unpacked bytes of the entry, not the zip file,
						// and is skipped when md5Target is empty.
						if (!Miscellaneous.isEmpty(item.md5Target)) {
							md5 = MessageDigest.getInstance("MD5");
						}
						int read = 0;
						final int BUF_SIZE = 4096;
						byte[] buffer = new byte[BUF_SIZE];	
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						while ((read = zipStream.read(buffer, 0, BUF_SIZE)) > 0) { 
							os.write(buffer, 0, read);
							if (md5 != null) {
								md5.update(buffer, 0, read);
							}
						}
						if (md5 != null) {
							String md5String = Miscellaneous.encodeHex(md5.digest());
							// Hex strings are compared ignoring case, so md5Target may be upper or
							// lower case.
							if ( md5String.compareToIgnoreCase(item.md5Target) != 0 ) {
								setLastError(ERROR_MD5_MISMATCH);
								return null;
							}
						}
						ini = new IniResolver();
						if (!ini.load(os.toByteArray())) {
							setLastError(ERROR_INVALID_INI);
							return null;
						}
					} else {
						setLastError(ERROR_INVALID_ZIP);
						return null;
					}
				} finally {
					if (zipStream != null) {
						zipStream.close();
					}
					if (zipFile != null) {
						zipFile.close();
					}
				}
			} else {
				// Uncompressed files are parsed straight from the downloaded or cached file.
				ini = new IniResolver();
				if (!ini.load(new File(downPath))) {
					setLastError(ERROR_INVALID_INI);
					return null;
				}			
			}
    	} catch (Exception ex) {
    		// Any exception, such as an unreadable zip or a missing MD5 algorithm, maps to
    		// ERROR_FAILED.
    		setLastError(ERROR_FAILED);
    		return null;
    	}
    	return ini;
    }
    
    /**
     * Builds the Result from the held ini files; an exception while reading them sets
     * ERROR_INVALID_INI and leaves mCheckResult null. Files are listed only when canUpdateData
     * accepts the switch and needToUpdate reports the data set as newer.
     */
    private void parseResult(int updateApkSwitch, int updateDataSwitch) {
    	
    	try {
    		Result checkResult = new Result();
        	UpdateManager updateMgr = UpdateManager.getInstance();
        	
        	if (canUpdateData(updateDataSwitch)) {
        		String dataVersion = updateMgr.getDataVersion();
        		if (true == needToUpdate(mDataVersionIni, "data", dataVersion)) {
        			UpdateLog.getLogInstance().log(" needToUpdate return true");
	        		checkResult.dataLibList = new ArrayList<String>();
	        		checkResult.dataIDList = new ArrayList<String>();
	        		checkResult.dataSizeList = new ArrayList<Integer>();
	        		
	        		int nowVersionCode = Env.getVersionCode(AlteRelSDK.getInstance().getApplicationContext());
	        		// Every key of the version section is tried; keys the UpdateManager does not
	        		// know as items are skipped below.
	        		Collection<String> fileList = mDataVersionIni.getAllKey("version");
	        		Iterator<String> itFile = fileList.iterator();
	
	        		while (itFile.hasNext()) {
	    	    		String fileId = itFile.next();
	    	    		
	        			if (!updateMgr.hasItem(fileId)) {
	        				UpdateLog.getLogInstance().log(" updateMgr did not have the  " + fileId);
	        				continue;
	        			}
	        			
	        			String minVersionCodeString = mDataVersionIni.getValue("version",fileId+"_minvercode");

	        			// A missing or non-numeric _minvercode leaves -1, which any versionCode of
	        			// zero or more satisfies. Example: with a _minvercode of 120 and an
	        			// installed versionCode of 118, the file is skipped.
	        			int minVersionCode = -1;
	        			if(null != minVersionCodeString){
	        			    try{
	        				    minVersionCode = Integer.parseInt(minVersionCodeString);
	        			    }catch(NumberFormatException e){
	        				    minVersionCode = -1;
	        			    }
	        			}

	        			if(nowVersionCode < minVersionCode){
	        				continue;
	        			}
	        			
	        			String localVersion = updateMgr.getItemVersion(fileId);
	        			String updateVersion = mDataVersionIni.getValue("version", fileId);
	
	        			// Only files whose offered version is strictly newer than the local one
	        			// are listed.
	        			if (VersionUtils.compare(updateVersion, localVersion) <= 0) {
	        				continue;
	        			}
	        			
	    	    		// The info ini section is picked by wildcard matching on the local item
	    	    		// version, and its size key gives the download size.
	    	    		String branch = UpdateIni.matchWildcard(mDataInfoIni, fileId, updateMgr.getItemVersion(fileId));
	    	    		String fileSize = mDataInfoIni.getValue(branch, "size");
	        			if (TextUtils.isEmpty(fileSize)) {
	        				continue;
	        			} 
	    	    		// A non-numeric size throws, which is caught below and fails the whole
	    	    		// result rather than skipping the file.
	    	    		int size = Integer.parseInt(fileSize);
	    	    		// Example: two listed files of sizes 100 and 250 give dataSize 350 and two
	    	    		// entries in each list.
	    	    		checkResult.dataSize += size;
	    	    		checkResult.dataLibList.add( updateMgr.getItemDescription(fileId) );
	    	    		checkResult.dataIDList.add(fileId);
	                	checkResult.dataSizeList.add(size);
	    	    	}
	        		
	                checkResult.dataVersion = mDataVersionIni.getValue("version", "data");
	        		checkResult.dataDescription = mDataInfoIni.getValue("global", "description");
        		} else {
        			UpdateLog.getLogInstance().log(" needToUpdate return false");
        		}	
        	} else {
    			UpdateLog.getLogInstance().log(" canUpdateData return false");
        	}
        		
        	checkResult.updateSwitch = updateApkSwitch;
        	mCheckResult = checkResult;    		
        	
    	} catch (Exception ex) {
    		setLastError(ERROR_INVALID_INI);
    	}
    }

    /**
     * Reads the switch for the current apk version from the shared apk version ini; only the value
     * 5 denies, and with no ini loaded nothing is denied.
     */
    private static boolean isDenyUpdate(String apkVersion) {
    	if (mApkVersionIni != null) {
            int updateSwitch = UpdateIni.parseUpdateSwitch(mApkVersionIni, apkVersion);
    		if (updateSwitch == 5) {
				return true;
			}
    	}
    	return false;
    }

    private int mCheckType = 0;
    
    private Result mCheckResult;
    
    /**
     * Static, so these ini files outlive the instance and are shared by every UpdateCheck object
     * in the process.
     */
    private static IniResolver mApkVersionIni;
    private static IniResolver mApkInfoIni;
    private static IniResolver mDataVersionIni;
    private static IniResolver mDataInfoIni;
}
