/*
 * Fetches a versions document from an update server and passes the parsed item versions to the
 * monitor system. The repeating alarm (through TimerReceiver and startNetControl) and
 * startManualNetControl both lead to startDownload. startDownload records the poll time, then
 * downloads on a background thread to a fixed file path, with this singleton as observer. On a
 * successful end of download the file is parsed by VersionsData and, if parsing succeeds,
 * published by triggerMonitor. An unknown-host failure retries at most once per ten minutes
 * against a server ip taken from VersionsData.
 */
package com.ixvatra.security.update.netreqestmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alterel.common.UrlParamBuilder;
import com.alterel.configmanager.ServiceConfigManager;
import com.ixvatra.security.AlteRelSDK;
import com.ixvatra.security.Env;
import com.ixvatra.security.monitor.MonitorManager;
import com.ixvatra.security.update.UpdateManager;
import com.ixvatra.security.update.manual.ManualUpdateMonitor;
import com.ixvatra.security.update.updateitem.ItemDbDataReqVer;
import com.ixvatra.security.update.updateitem.ItemReqVer;
import com.ixvatra.security.update.updateitem.downloadzip.ZipLog;
import com.ixvatra.security.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class NetReqManager implements Download.DownloadObserver {
	/**
	 * Static and shared with the download thread: switched to an ip-based url on an unknown-host
	 * retry, and set back to URL_NET after a successful download.
	 */
	private static String mUrl = null;
	private static String mPath = null;
	private static NetReqManager instance = null;
	private VersionsData mData = null;
	/**
	 * Time of the last ip fallback retry. Starting at 0 means the first unknown-host failure
	 * always passes the ten-minute check.
	 */
	private long mUnHostReqTime = 0;
	
	private final String msUrl = "/alterel/getversions.php";
	private final String URL_NET = "http://update.example" + msUrl;
	
	private Context mCtx = AlteRelSDK.getInstance().getApplicationContext();
	
	private static final String TIMER_ACTION = "com.ijinshan.alterel_get_versions";
	private BroadcastReceiver mDelayDataReceiver = null;
	private IntentFilter mFilter = null;
	private Intent mIntent = null;
	private PendingIntent mSender = null;
	private AlarmManager mAlarm = null;
	
	/**
	 * 12 hours = 43,200,000 ms. This is both the alarm repeat period and the minimum gap between
	 * polls in startNetControl.
	 */
	private static final long INTERVAL_CHECK_VERSIONS_UPDATE = 1000 * 60 * 60 * 12;
	/**
	 * 10 minutes = 600,000 ms, used here only to throttle unknown-host retries.
	 */
	private static final long INTERVAL_WIFI_COMING_CHECK = 1000 * 60 * 10;
	private static final long ONE_HOUR_MILLIS = 1000 * 60 * 60;
	
	private ArrayList<ItemReqVer> mArrayItems = new ArrayList<ItemReqVer>();
	
	private static final String TAG = "NetReqManager";
	
	private NetReqManager(){
		mUrl = URL_NET;
		// Fixed download target. Each startDownload deletes it and downloadSuccess reads it back.
		mPath = UpdateManager.getInstance().getUpdateDataPath("versions_get");
		mArrayItems.add(new ItemDbDataReqVer());
	}
	
	/**
	 * The index is the seconds since the epoch modulo the ip count. For example, with two ips,
	 * second 1000 picks index 0 and second 1001 picks index 1.
	 */
	public String getIpOfHost(){
		if(0 >= mData.getVersionIps().size()){
			return null;
		}
		long currentTime = System.currentTimeMillis();
		currentTime = currentTime / 1000;
		
		int nRandom = (int) currentTime % mData.getVersionIps().size();
		String sIp = mData.getVersionIps().get(nRandom);	
		
		ZipLog.getLogInstance().log("get ip is :" + sIp);
		return sIp;
	}
	
	private void resetmUrl(){
		mUrl = URL_NET;
	}
	
	// Builds a request url on one of the known server ips, chosen by the current second
	private String getUrlFromIps(){
		if(0 >= mData.getVersionIps().size()){
			return null;
		}
		long currentTime = System.currentTimeMillis();
		currentTime = currentTime / 1000;
		int nRandom = (int) currentTime % mData.getVersionIps().size();
		// Keeps the same request path as URL_NET and only replaces the host with an ip.
		return "http://" + mData.getVersionIps().get(nRandom) + msUrl;
	}
	
	/**
	 * Synchronized so only one instance is created. Creating it also starts VersionsData's
	 * background ip-cache load and registers the timer once.
	 */
	public static synchronized NetReqManager getInstance(){
		if(null == instance){
			instance = new NetReqManager();
			instance.mData = new VersionsData();
			instance.initDelayTimer();
		}
		return instance;
	}
	
	/**
	 * Acts only when initDelayTimer registered a receiver, i.e. when a context was available.
	 */
	public void unregisterDelayTimer(){
		if(null != mCtx && null != mDelayDataReceiver){
			mCtx.unregisterReceiver(mDelayDataReceiver);
			removeMonitor();
		}
	}
	
	/**
	 * nParam1 carries the result code and obj an optional error message. Only TYPE_END_DOWNLOAD
	 * leads to any action. Exceptions are caught so nothing propagates back into the downloader.
	 */
	@Override
	public void downloadObserver(int nType, int nParam1, int nParam2,
			Object obj) {
		try{
			if(Download.ERROR_SUCCESS != nParam1){
				String sError = "";
				if(null != obj && obj instanceof String)
					sError = (String) obj;
				NetLog.getLogInstance().log("error msg = " + sError + " nType = " + nType);
			}
			switch(nType){
				case Download.TYPE_BEGIN_DOWNLOAD:
					NetLog.getLogInstance().log("type begin download");
				break;
				case Download.TYPE_PROGRESS_DOWNLOAD:
				break;
				case Download.TYPE_END_DOWNLOAD:	
					NetLog.getLogInstance().log("type end download");
					if(Download.ERROR_SUCCESS == nParam1){
						downloadSuccess();
					}else{
						downloadFailure(nType, nParam1, nParam2, obj);
					}
				break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void downloadFailure(int nType, int nParam1, int nParam2,
			Object obj){
		NetLog.getLogInstance().log("download failure");
		// Only unknown-host failures are retried; any other error is just logged.
		if(Download.TYPE_END_DOWNLOAD == nType &&
				Download.ERROR_NETWORK_UN_KNOW_HOST == nParam1){
			// Throttle: if the ip-based retry also fails within ten minutes, no further retry
			// starts, so failures cannot loop.
			if((System.currentTimeMillis() - mUnHostReqTime) > INTERVAL_WIFI_COMING_CHECK){
				mUnHostReqTime = System.currentTimeMillis();
				// mUrl stays on the ip url until a later success resets it.
				mUrl = getUrlFromIps();
				startDownload();
				NetLog.getLogInstance().log("download failure, because of unknow host");
			}
		}
	}

	private void downloadSuccess() {
		BufferedReader reader = null;
		File file = new File(mPath);
		if (!file.isFile() || !file.exists()) {
			NetLog.getLogInstance().log("not exist " + mPath);
		}
		try {
			NetLog.getLogInstance().log("get version download Success");
			reader = new BufferedReader(new FileReader(file));
			StringBuffer jsonStrSb = new StringBuffer();
			String line = null;
			// Lines are joined without separators, which keeps the JSON intact since line breaks
			// are insignificant there.
			while ((line = reader.readLine()) != null) {
				jsonStrSb.append(line);
			}
			String jsonStr = jsonStrSb.toString();
			// dataParser replaces the version map and possibly the ip list. Monitors are notified
			// only when it returns true.
			boolean bFlag = mData.dataParser(jsonStr);
			if (bFlag) {
				triggerMonitor();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Runs after every success path, whether or not parsing succeeded.
		resetmUrl();
	}
	
	private void triggerMonitor() {
		NetLog.getLogInstance().log("NetReqManager triggerMonitor");
		
		// The cloud version map is published between the item-db check start and end states of the
		// manual update.
		ManualUpdateMonitor.triggerManualUpdateState(ManualUpdateMonitor.SUB_STYPE_ITEM_DB_CHECK_START);
		MonitorManager.getInstance().triggerMonitor(
				MonitorManager.TYPE_CLOUD_DATA_VERSION_INDEX, mData.getVersionData(), null);
		ManualUpdateMonitor.triggerManualUpdateState(ManualUpdateMonitor.SUB_STYPE_ITEM_DB_CHECK_END);
	}
	
	/**
	 * Example: if the last poll was at time T, nothing is downloaded until after T + 12 h. The
	 * poll time is stored before the network request, so failed attempts also count.
	 */
	public void startNetControl() {
		long pollTime = ServiceConfigManager.getInstanse(mCtx).getPollVersionsTime();
		if((pollTime + INTERVAL_CHECK_VERSIONS_UPDATE) < System.currentTimeMillis()){
			startDownload();					
		}
	}
	
	/**
	 * Skips the interval check so a user request always tries at once.
	 */
	public void startManualNetControl(){
		ManualUpdateMonitor.triggerManualUpdateStart();
		startDownload();	
	}
	
	private void startDownload() {
		// With no network, the manual update ends with code 3 and the poll time is left unchanged,
		// so the next alarm tick tries again.
		if(!NetworkUtil.IsNetworkAvailable(mCtx)){
			ManualUpdateMonitor.triggerManualUpdateEnd2(3);
			return;
		}
		ServiceConfigManager.getInstanse(mCtx).setDownzipHaveWifiTaskWait(false);
		ServiceConfigManager.getInstanse(mCtx).setPollVersionsTime(System.currentTimeMillis());
		Thread thread = new Thread(){
			@Override
			public void run() {
				try{
					if (mData == null) {
						mData = new VersionsData();
					}
					NetLog.getLogInstance().log(
							"getversions, begin, url = " + mUrl + " path = " + mPath);
					HttpDownload httpDownload = new HttpDownload();
					// Removes the previous result so the parse can only see this download's file.
					new File(mPath).delete();
					String sUrl = Env.serverUrl(mUrl) + UrlParamBuilder.getVersionData2UrlParam();
					// Passes the singleton as observer, so results arrive in downloadObserver.
					httpDownload.downloadData(sUrl, mPath, instance, null);	
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					// Reports the finish state even when building the url or starting the download
					// throws.
					ManualUpdateMonitor.triggerManualUpdateState(ManualUpdateMonitor.SUB_STYPE_NET_REQ_MAN_FINISH);
				}
			}
		};
		thread.setName("getversions");
		thread.start();
	}
	
	/**
	 * Schedules the first broadcast one hour after setup and then one every 12 hours.
	 * AlarmManager.RTC does not wake a sleeping device.
	 */
	private void initDelayTimer() {
		if (null != mCtx){
			mFilter = new IntentFilter();
			mFilter.addAction(TIMER_ACTION);
			mDelayDataReceiver = new TimerReceiver();
			
			mIntent = new Intent();
			mIntent.setAction(TIMER_ACTION);
			mSender = PendingIntent.getBroadcast(mCtx, 0, mIntent, 0);
			mAlarm = (AlarmManager) mCtx
					.getSystemService(Context.ALARM_SERVICE);			
			mCtx.registerReceiver(mDelayDataReceiver, mFilter);
			mAlarm.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + ONE_HOUR_MILLIS, INTERVAL_CHECK_VERSIONS_UPDATE, mSender);
		}
	}
		
	class TimerReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// The enable flag is checked on every tick, and startNetControl still applies the
			// 12-hour gate.
			if (intent.getAction().equals(TIMER_ACTION)){
				if(ServiceConfigManager.getInstanse(context).isEnableUpdate()){
					startNetControl();
					NetLog.getLogInstance().log("---- onReceive ---- has been called, will check getversion new version-----");
				}
			}
		}		
	}
	
	public void wifiComing() {
	}	
	
	private void removeMonitor() {
	}
}
