/*
 * Downloads and installs the data files that a data version ini and info ini call for, then
 * records the new data version. setUpdateIni must supply both ini files before run; with no
 * version ini, needToUpdate logs an error and nothing is done. processData makes three passes over
 * the version section: the first picks items and sums their sizes for a disk check, the second
 * downloads each item to its download path, and the third (replaceData) prepares every item and
 * then swaps it into place. Progress, mIsDelta and the old and new versions are updated along the
 * way for monitors and upLoadInfocLogs.
 */
package com.ixvatra.security.update;

import com.alterel.configmanager.ServiceConfigManager;
import com.ixvatra.security.AlteRelSDK;
import com.ixvatra.security.update.manual.ManualUpdateMonitor;
import com.ixvatra.security.update.netreqestmanager.NetLog;
import com.ixvatra.security.update.updateitem.downloadzip.ZipLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UpdateData extends UpdateTask {
	/**
	 * Progress of the file now downloading; recvedBytes restarts at 0 for each file while
	 * total_progress_bytes keeps growing across files, so files of 300 and then 200 bytes give
	 * 500.
	 */
	public static class Progress {
    	public String id;
		public int totalBytes;
		public int recvedBytes;
    	public String description;
		public int total_progress_bytes = 0;
	}
	
    public UpdateData() {
    	super(TYPE_UPDATE_DATA);
    }

    /**
     * versionIni supplies item versions and infoIni the per-branch download details; both are read
     * by processData.
     */
    public void setUpdateIni(IniResolver versionIni, IniResolver infoIni) {
    	this.versionIni = versionIni;
    	this.infoIni = infoIni;
    }

    public void run() {
		setLastError(ERROR_SUCCESS);	
		
		//手动更新
		ManualUpdateMonitor.triggerManualUpdateDataStart(this);		
		
		
		triggerMonitor(STATE_UPDATE_BEGIN);
		
		// When already stopped, processData is skipped but the end states still fire, so monitors
		// see a finished update.
		if (!checkStopped()) {
			// Reset before each run so upLoadInfocLogs reports only this run.
			mIsDelta = false;
			setNewVersion("");
			setOldVersion("");
			processData();
		}

		triggerMonitor(STATE_UPDATE_END);
		
		//手动更新
		ManualUpdateMonitor.triggerManualUpdateDataFinish(this);
		
		
	}
    
    
    /**
     * Returns true when a file already at the item's download path has the md5 in item.md5,
     * letting processData skip its download. A file with a different md5 is deleted; a missing
     * file or an empty md5 gives false.
     */
    public boolean isDataExist(String id, UpdateIni.Item item) {
        boolean isFlag = false;

        String sMd5 = item.md5;
        UpdateManager updateMgr = UpdateManager.getInstance();
        String path = updateMgr.getDataDownPath(id);

        InputStream is = null;

        try {

            if (item.md5 != null && item.md5.length() > 0) {

                File file = new File(path);
                if (file.exists()) {
                    MessageDigest md5 = MessageDigest.getInstance("MD5");

                    is = new FileInputStream(file);
                    is = new DigestInputStream(is, md5);

                    byte[] buffer = new byte[1024];
                    while (is.read(buffer) > 0);
                    
                    // The digest was filled while reading to end of file through the
                    // DigestInputStream; the comparison is case-sensitive.
                    String md5String =Miscellaneous.encodeHex(md5.digest());
                    if (sMd5.equals(md5String)) {
                        isFlag =  true;
                    }else{
                        // Deleting the mismatched file means the download pass fetches it again.
                        file.delete();
                        isFlag = false;
                    }
                    is.close();
                }
            } else {
                isFlag = false;
            }
        } catch (Exception e) {
            UpdateLog.getLogInstance().log("isDataExist " + id + " failed: " + e);
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                }
            }
        }
        return isFlag;

    }    
	
    /**
     * Any exception sets ERROR_INVALID_INI; a failed download returns early with its own error
     * code instead.
     */
    private void processData() {
    	try {
    		if (!needToUpdate()) {
    			return;
    		}

    		int totalSize = 0;
    		UpdateIni.Item updateItem = new UpdateIni.Item();
    		UpdateManager updateMgr = UpdateManager.getInstance();
    		// Remembers each chosen item's local version, so the later passes handle exactly the
    		// items chosen here.
    		Map<String, String> localVerMap = new HashMap<String, String>();
    		Collection<String> fileList = versionIni.getAllKey("version");
    		Iterator<String> itFile = fileList.iterator();
    		while (itFile.hasNext()) {
	    		String fileId = itFile.next();
    	
	        	// if no matach item
        		if (!updateMgr.hasItem(fileId)) {
        			continue;
				}
        		String localVersion = updateMgr.getItemVersion(fileId);
				if (!needToUpdate(versionIni, fileId, localVersion)) {
					continue;
				}

        		localVerMap.put(fileId, localVersion);
	    		String branch = getBranch(fileId);
        		updateItem.initFromIni(infoIni, branch);
        		// Example: two items whose evaluateSize values are 1000 and 500 need 1500 bytes
        		// free.
        		totalSize += updateItem.evaluateSize();
    		}
    		// The disk check comes before any download, so a full disk fails the run before any
    		// file is written.
    		if (!updateMgr.hasEnoughDiskForData(totalSize)) {
        		setLastError(ERROR_NOT_ENOUGH_DISK);
	    		return;
    		}

    		itFile = fileList.iterator(); 
    		String urlRoot = updateMgr.getDLUrlRoot();
    		// The stop flag is checked before each file as well as inside the download callback.
    		while (itFile.hasNext() && !checkStopped()) {
	    		String fileId = itFile.next();
    	
	        	// if no matach item
        		if (!updateMgr.hasItem(fileId)) {
        			continue;
				}
        		String localVersion = localVerMap.get(fileId);
				// containsKey drops items that the first pass skipped.
				if (!localVerMap.containsKey(fileId) || !needToUpdate(versionIni, fileId, localVersion)) {
					continue;
				}
				
				String branch = getBranch(fileId);
	    		updateItem.initFromIni(infoIni, branch);
	    		// The version stored on the item is the version ini's entry for this file.
	    		updateItem.version = versionIni.getValue("version", fileId);
	    		
	    		if (isDataExist(fileId, updateItem)) {
	    			UpdateLog.getLogInstance().log("fileid="+fileId+"   is already exist!");
	    			continue;
	    		}
	    		// One Progress object is reused for every file and is read by monitors during
	    		// triggerMonitor.
	    		progress.id = fileId;
	    		progress.totalBytes = updateItem.size;
	    		progress.recvedBytes = 0;
	    		progress.description = updateMgr.getItemDescription(fileId);
	    		triggerMonitor(STATE_FILE_BEGIN);
	    		FileOutputStream oss = null;
	    		try {
	    			String sPathString = updateMgr.getDataDownPath(fileId);
	    			oss = new FileOutputStream(sPathString);
	    			final FileOutputStream os = oss;
	    			UrlNotify notify = new UrlNotify() {
						public int urlDown(byte[] line, int read) {
							try {
								os.write(line, 0, read);

								progress.recvedBytes += read;
								progress.total_progress_bytes += read;
								triggerMonitor();
							} catch (IOException ioex) {
								return ERROR_FILE_IO;
							}
							return isStopped() ? ERROR_USER_ABORT : ERROR_SUCCESS;
						}
	    			};
	    			triggerMonitor(STATE_FILE_DOWNING);
	    			int result = urlDownload(urlRoot, updateItem, notify);
	    			if (result == ERROR_SUCCESS) {
	    			} else {
	    				// Returning here runs the finally block first, which closes the file and,
	    				// since the error is now set, deletes the partial download.
	    				setLastError(result);
	    				return;
	    			}
	    		} finally {
	        		if (oss != null) {
	        			oss.close();
	        		}
	        		if (getLastError() != ERROR_SUCCESS) {
	        			File downFile = new File(updateMgr.getDataDownPath(fileId));
	        			if (downFile.exists()) {
	        				downFile.delete();
	        			}
	        		}
	    		}
	    		triggerMonitor(STATE_FILE_END);
    		}
    		Iterator<String> iter = fileList.iterator();	
    		// Files are replaced only after all downloads, and the data version is recorded only
    		// when every replacement succeeded.
    		boolean bRet = replaceData(iter,localVerMap);
    		if(!bRet)
    		{
    			return;
    		}
	    	String dataVersion = versionIni.getValue("version", "data");
	    	UpdateLog.getLogInstance().log(" set dataversion = " + dataVersion);
	        updateMgr.setDataVersion(dataVersion);

    	} catch (Exception ex) {
    		setLastError(ERROR_INVALID_INI);
    	}
    }
    
    /**
     * Picks the info ini section for a file: a full-update branch when the UpdateManager prefers
     * full updates, otherwise one that prefers a delta, both matched on the local item version.
     */
    private String getBranch(String fileId){
    	 
    	UpdateManager updateMgr = UpdateManager.getInstance();
    	boolean isPreferFullUpdate = UpdateManager.getInstance().isPreferFullUpdate();
		String branch = null;
		if(isPreferFullUpdate){
		    branch = UpdateIni.matchFullUpdateBranch(infoIni,fileId,updateMgr.getItemVersion(fileId));
		}else{
		    branch = UpdateIni.matchPreferDelta(infoIni,fileId,updateMgr.getItemVersion(fileId));
		}
    	return branch;
	
    }
    
    /**
     * Works in two phases: updateMgr.updateData first prepares each item and fills its PathPair,
     * then each source path replaces its destination. A failed prepare returns before any file is
     * replaced; a failed replace returns false after the earlier pairs have already been swapped.
     */
    private boolean replaceData(Iterator<String>itFile,Map<String, String>localVerMap)
    {
		UpdateIni.Item updateItem = new UpdateIni.Item();
		UpdateManager updateMgr = UpdateManager.getInstance();
		ArrayList<PathPair> pathPairList = new ArrayList<PathPair>();
		while (itFile.hasNext()) {
    		String fileId = itFile.next();
        	// if no matach item
    		if (!updateMgr.hasItem(fileId)) {
    			continue;
			}
    		String localVersion = localVerMap.get(fileId);
			if (!localVerMap.containsKey(fileId) || !needToUpdate(versionIni, fileId, localVersion)) {
				continue;
			}
			
			String branch = getBranch(fileId);
    		updateItem.initFromIni(infoIni, branch);
    		updateItem.version = versionIni.getValue("version", fileId);
    		
    		PathPair pair = new PathPair();
    		int nRet = updateMgr.updateData(fileId, updateItem, pair);
    		if ( ERROR_SUCCESS != nRet ) {
    			setLastError(nRet);
    			UpdateLog.getLogInstance().log(" 数据库更新失败 file id = " + fileId);
    			// Setting the full-update preference makes the next run pick full branches in
    			// getBranch; a complete success clears it again below.
    			UpdateManager.getInstance().setPreferFullUpdate(true);
    			return false;
    		}
    		pathPairList.add(pair);
    		
            int itemFileType = updateMgr.getItemFileType(fileId);
			// A single delta item is enough to report the whole run as a delta update.
			if (1 == updateItem.delta) {
				mIsDelta = true;
				
			}
			TrickyLog.getLogInstance().log("set the path=" + fileId);
			if (2 != itemFileType  && 3 != itemFileType) {
				pair.msVersion = versionIni.getValue("version", fileId);
			}
		}
		// Replacing starts only after every item was prepared successfully.
		for (PathPair pair: pathPairList) {
			UpdateLog.getLogInstance().log(" replace src= " + pair.msSrcPathString + "  des = " + pair.msDesPathString);
			boolean bRet = FileUtils.replaceFile(pair.msSrcPathString, pair.msDesPathString);
			if (!bRet) {
				UpdateLog.getLogInstance().log(" file replace failure, ......");
				return false;
			}
			if (pair.msVersion != null) {
				TrickyLog.getLogInstance().log("setFileVersion path = " + pair.msDesPathString);
				// The version is recorded against the destination path only after that file's
				// replace succeeded.
				ServiceConfigManager.getInstanse(AlteRelSDK.getInstance().getApplicationContext()).setFileVersion(pair.msDesPathString, pair.msVersion); 
			}
		}
		UpdateManager.getInstance().setPreferFullUpdate(false);
		return true;
    }

    /**
     * The old and new data versions are recorded for upLoadInfocLogs before deciding, so they are
     * set even when no update is due.
     */
    private boolean needToUpdate() {
    	if (versionIni != null) {
    		
			String dataVersion = UpdateManager.getInstance().getDataVersion();
			String updateVersion = versionIni.getValue("version", "data");
			this.setOldVersion(dataVersion);
			this.setNewVersion(updateVersion);
			if (needToUpdate(versionIni, "data", dataVersion)) {
				return true;
			}
    	} else {
    		NetLog.getLogInstance().log("error UpdateData versionIni == null");
    		ZipLog.getLogInstance().log("error UpdateData versionIni == null");
    		UpdateLog.getLogInstance().log("error UpdateData versionIni == null");
    	}
    	return false;
    }
    
    public void upLoadInfocLogs()
    {
    	// Example: with mIsDelta true, a last error code of 0, old version 1.0 and new version
    	// 1.1, the line is isdelta=1&issuc=0&oldv=1.0&newv=1.1.
    	String sInfo = "isdelta="+(mIsDelta?1:0)+"&issuc="+this.getLastError()+"&oldv="+this.mFromOldVersion+"&newv="+this.m2NewVersion;
    	UpdateLog.getLogInstance().log(sInfo);
    	TrickyLog.getLogInstance().log(sInfo);
    }

    public Progress getProgress() {
    	return progress;
    }
    
    private IniResolver versionIni;
    private IniResolver infoIni;
    
    private Progress progress = new Progress();
    private final boolean mbReplaceAtSameTime = true; 

	private boolean mIsDelta = false;
	private String mFromOldVersion = "";
	private String m2NewVersion = "";
	
	public class PathPair {
		 public String msSrcPathString;
		 public String msDesPathString;
		 public String msVersion;    // 替换成功后记下的文件版本（数据库与脚本为 null）
    }
    
    /**
     * Null is ignored, so the field keeps its last value, which run resets to an empty string at
     * the start.
     */
    private void setOldVersion(String sV) {
    	if(sV != null)
    		this.mFromOldVersion = sV;
    }
    private void setNewVersion(String sV) {
    	if(sV != null)
    		this.m2NewVersion = sV;
    }
}
