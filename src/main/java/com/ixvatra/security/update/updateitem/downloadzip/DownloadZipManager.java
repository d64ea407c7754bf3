/*
 * Fetches the resource description JSON and hands its zip items on for download. startDownload
 * runs the request on a background thread with this singleton as observer. The end-of-download
 * callback parses the saved file and calls ZipItemsDownload, then records in ServiceConfigManager
 * either the version just applied or that a Wi-Fi task is waiting. An unknown-host failure
 * triggers a retry against an IP-based URL, at most once per ten minutes. mUrl is shared state:
 * the end callback resets it to the host URL before any retry overwrites it.
 */
package com.ixvatra.security.update.updateitem.downloadzip;

import android.content.Context;

import com.alterel.common.UrlParamBuilder;
import com.alterel.configmanager.ServiceConfigManager;
import com.ixvatra.security.AlteRelSDK;
import com.ixvatra.security.Env;
import com.ixvatra.security.update.UpdateManager;
import com.ixvatra.security.update.netreqestmanager.Download;
import com.ixvatra.security.update.netreqestmanager.HttpDownload;
import com.ixvatra.security.update.netreqestmanager.NetLog;
import com.ixvatra.security.update.netreqestmanager.NetReqManager;
import com.ixvatra.security.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DownloadZipManager implements Download.DownloadObserver { 
	private static DownloadZipManager mInstance = null;
	/**
	 * Time of the last IP-based retry in milliseconds; starting at 0 lets the first unknown-host
	 * failure retry at once.
	 */
	private long mUnHostReqTime = 0;
	private String mRootUrl = "http://www.api-host.example";
	private String mSubUrl =  "/api/GetRes";
	private String mUrl =mRootUrl + mSubUrl;
	private Context mCtx = AlteRelSDK.getInstance().getApplicationContext();
	private AdvResourceDataDes mData = null;
	/**
	 * The single file where the description JSON is saved and later read back.
	 */
	private String mPath = null;
	/**
	 * The version passed to the latest startDownload; it is stored only after every item downloads
	 * and is reused for a retry.
	 */
	private String msVersion = null;
	private DownloadZipManager() {
		mPath = UpdateManager.getInstance().getUpdateDataPath("downloadzipsdes");
	}
	public static synchronized DownloadZipManager getInstance() {
		if(mInstance == null) {
			mInstance = new DownloadZipManager();
		}
		return mInstance;
	}
	
    
    /**
     * Errors are logged for any callback type, but only the end-of-download type acts, and
     * exceptions are caught so none escape into the downloader.
     */
    @Override
    public void downloadObserver(int nType,
            int nParam1, int nParam2, Object obj) {
        try{
            if(nParam1 != Download.ERROR_SUCCESS) {
                String sError = "";
                if(obj  != null && (obj instanceof String))
                    sError = (String)obj;
                ZipLog.getLogInstance().log("error msg = " + sError + " nType = " + nType);
            }
    
            if(nType == Download.TYPE_BEGIN_DOWNLOAD) {
                NetLog.getLogInstance().log("type begin download");
                
            } else if(nType == Download.TYPE_PROGRESS_DOWNLOAD){
                
            } else if(nType == Download.TYPE_END_DOWNLOAD){
                // Resetting before downloadFailure lets an IP-based retry set mUrl for the next
                // attempt only; the attempt after that uses the host URL again.
                mUrl = mRootUrl + mSubUrl;
                ZipLog.getLogInstance().log(" downloadzipmananger type end download");
                if(nParam1 == Download.ERROR_SUCCESS) {
                    downloadSuccess();
                }
                else {
                    downloadFailure(nType,nParam1, nParam2, obj);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

	public void startDownload(String sver) {
		msVersion = sver;
		// Returns without starting a thread when no network is available.
		if (NetworkUtil.IsNetworkAvailable(mCtx) == false && mUrl != null)
			return;
		Thread thread = new Thread(){
			public void run(){
				try{
					if(mData == null) {
						mData = new AdvResourceDataDes();
					}
					final HttpDownload httpDownload = new HttpDownload();
					ZipLog.getLogInstance().log("GetAdResource, begin, url = " + mUrl + " path = " + mPath);
					
	                String sUrl = Env.serverUrl(mUrl) + UrlParamBuilder.getVersionData2UrlParam();
	                ZipLog.getLogInstance().log("GetAdResource, begin, url = " + sUrl);
					// mInstance is this same singleton, so the result comes back to
					// downloadObserver.
					httpDownload.downloadData(sUrl, mPath, mInstance, null);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		thread.setName("getAdresource");
		thread.start();
	}
	
	private void downloadSuccess()
	{
        ZipLog.getLogInstance().log("DownloadZipManager: download zip file success");
        BufferedReader reader = null;
		File file = new File(mPath);
		// A missing file is only logged here; the FileReader below then throws, and the catch ends
		// the method without parsing.
		if (file.isFile() && file.exists()) {
		} else {
	        ZipLog.getLogInstance().log("not exist " + mPath);
		}
		try {
			reader = new BufferedReader(new FileReader(file));
			StringBuffer jsonStrSb = new StringBuffer();  
			String line = null;
			
			// Lines are joined without separators, which is harmless for JSON text.
			while ((line = reader.readLine()) != null) {
				jsonStrSb.append(line);
			}
			String jsonStr = jsonStrSb.toString();
			ZipLog.getLogInstance().log(" dataParser of jsonStr " + jsonStr);
			boolean bFlag = mData.dataParser(jsonStr);
			if(bFlag){
				// A false result means some item was not fetched, so a waiting Wi-Fi task is
				// flagged instead of recording the version.
				boolean isDownloadedAll = ZipItemsDownload.getInstance().startDownloadZips(mData.getDataArray());
				if(isDownloadedAll == false) {
					ServiceConfigManager.getInstanse(mCtx).setDownzipHaveWifiTaskWait(true);
				}else {
					// A null or empty version is never recorded.
					if(msVersion != null && msVersion.length()>0)
						ServiceConfigManager.getInstanse(mCtx).setZipDowloadVersion(msVersion);
				}
				
				
			}
		}catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != reader) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }		
	}

    private void downloadFailure(int nType,int nParam1, int nParam2, Object obj) {
        ZipLog.getLogInstance().log("download failure");
        // Example: with mUnHostReqTime at 0, an unknown-host failure retries immediately; a second
        // such failure within 600000 ms (ten minutes) of that retry only logs.
        if(nType == Download.TYPE_END_DOWNLOAD && nParam1 == Download.ERROR_NETWORK_UN_KNOW_HOST &&
            (System.currentTimeMillis() - mUnHostReqTime) > 600000L &&
        	msVersion != null) {
            //  would have to try 1 times constrained by the time
            mUnHostReqTime = System.currentTimeMillis();
            mUrl = getUrlFromIps();
            startDownload(msVersion);
            ZipLog.getLogInstance().log("DownloadZipManager  download failure, because of unknow host");
        }
    }
    /**
     * Builds the same API path on the address NetReqManager gives for the host, over plain HTTP.
     */
    private String getUrlFromIps() {
        return "http://" + NetReqManager.getInstance().getIpOfHost() + mSubUrl ;
    }
}
