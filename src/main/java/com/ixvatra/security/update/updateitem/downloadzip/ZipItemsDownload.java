/*
 * Downloads and unpacks each described zip item whose server version is newer than the version in
 * its local des.txt. Items allowed only on Wi-Fi are skipped while Wi-Fi is unavailable. Other
 * items have their old folder deleted and are fetched into zipfiles/<id> with an unzip download
 * given the item's md5. The shared flag mbFullDownloaded, reset on each call, is cleared by each
 * skip and each failure callback, and its value is returned to DownloadZipManager.
 */
package com.ixvatra.security.update.updateitem.downloadzip;

import android.content.Context;

import com.ixvatra.security.AlteRelSDK;
import com.ixvatra.security.update.UpdateManager;
import com.ixvatra.security.update.VersionUtils;
import com.ixvatra.security.update.netreqestmanager.Download;
import com.ixvatra.security.update.netreqestmanager.HttpUnZipDownload;
import com.ixvatra.security.util.NetworkUtil;

import java.io.File;
import java.util.ArrayList;

public class ZipItemsDownload {
	private Context mCtx = AlteRelSDK.getInstance().getApplicationContext();
	private String mZipsDir = null;
	private static ZipItemsDownload mInstance = null;
	/**
	 * Reset at the start of startDownloadZips and also written by the download callbacks.
	 */
	private boolean mbFullDownloaded = true;
	private ZipItemsDownload() {
		mZipsDir = UpdateManager.getInstance()
				.getUpdateDataPath(null) + "zipfiles" + File.separator;
		File file = new File(mZipsDir);
		// mkdirs returns false when the directory already exists, so the failure message also
		// appears on later runs.
		if (file.mkdirs())
            ZipLog.getLogInstance().log(" mkdir success " + mZipsDir);
		else{
            ZipLog.getLogInstance().log(" mkdir failure " + mZipsDir);
		}
		
	}
	public static synchronized ZipItemsDownload getInstance() {
		if (mInstance == null) {
			mInstance = new ZipItemsDownload();
		}
		return mInstance;
	}
	public boolean startDownloadZips(ArrayList<AdvResourceDataDes.ZipItem> arrayItems) {
		mbFullDownloaded = true;
		for (AdvResourceDataDes.ZipItem item : arrayItems) {
			item.log();
			String sUrl = item.msUrl;
			// Each item unpacks into its own folder named by its id, which ZipItemsDataWrapper
			// reads back.
			final String sPath = mZipsDir + item.msId;
			// old version
			String sOldVer = ZipItemsDataWrapper.getInstance()
					.getZipItemVersion(item.msId);
			// Example: a server version newer than the one in des.txt gives a positive compare and
			// a download, while an equal version falls to the else branch and only logs.
			if (VersionUtils.compare(item.msVer, sOldVer) > 0) {
                ZipLog.getLogInstance().log(" oldv = " + sOldVer+ " newv = " + item.msVer);
				// download zips
				HttpUnZipDownload httpDownload = new HttpUnZipDownload(item.msMd5);
				// An allow value other than "wifi", including an empty one, permits any network.
				if(item.msAllowType == null || !item.msAllowType.equals("wifi") || NetworkUtil.IsWifiNetworkAvailable(mCtx)) {
                    ZipLog.getLogInstance().log(" ZipItemsDownload can download  " + item.msId);
				}else{
                    ZipLog.getLogInstance().log(" ZipItemsDownload can't download for have no wifi " + item.msId);
					mbFullDownloaded = false;
					continue;
				}
				// Removing the old folder first leaves a single content subdirectory for
				// getRootPath to find.
				ZipItemsDataWrapper.getInstance()
						.deleteZipFile(item.msId);
                ZipLog.getLogInstance().log("surl=" +sUrl);
				httpDownload.downloadData(sUrl, sPath, new Download.DownloadObserver() {
					@Override
					public void downloadObserver(int nType, int nParam1,
							int nParam2, Object obj) {
						if (nParam1 != Download.ERROR_SUCCESS) {
							String sError = "";
							if (obj != null && (obj instanceof String))
								sError = (String) obj;
                            ZipLog.getLogInstance().log("error msg = " + sError + " nType = " + nType);
						}
						if (nType == Download.TYPE_END_DOWNLOAD) {
                            ZipLog.getLogInstance().log("type end download");
							if (nParam1 == Download.ERROR_SUCCESS) {
                                ZipLog.getLogInstance().log("xxxx success "+ item.msUrl + " spath = " + sPath);
							} else {
                                ZipLog.getLogInstance().log("aaa failure "+ item.msUrl);
                                // A failure clears the shared flag, which changes the return value
                                // only if it is reported before the loop returns.
                                mbFullDownloaded = false;
							}
						}
					}
				}, null);
			}
			// donnt need update
			else {
                ZipLog.getLogInstance().log(" oldv = " + sOldVer + " newv = " + item.msVer);
			}
		}
		return mbFullDownloaded;
	}

	/**
	 * Logs whether the path exists and, for a directory, each entry inside it.
	 */
	private void showFilesName(String sPath) {
        ZipLog.getLogInstance().log(" spath = " + sPath);
		File f = new File(sPath);
		if (f.exists()) {
            ZipLog.getLogInstance().log(" spath = " + sPath + " is exist");
		}
		if (f.isDirectory()) {
            ZipLog.getLogInstance().log(" spath = " + sPath + "is directly");
			File[] fs = f.listFiles();
			for (File file : fs) {
                ZipLog.getLogInstance().log("unziped file " + file.getPath());
			}
		}
	}
}
