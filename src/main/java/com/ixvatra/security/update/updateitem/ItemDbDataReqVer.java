/*
 * Drives the automatic database-data update from monitor notifications. A cloud version-index map
 * is compared with the local data version, and when the server's version is newer and Wi-Fi is up,
 * an UpdateCheck task is submitted whose completion returns as a TYPE_UPDATE notification. A
 * successful check with a non-zero data size fills the reused UpdateData and ends the
 * manual-update check. ManualSubmitUpdateDataTask then submits that data task. The data task's own
 * completion, also a TYPE_UPDATE notification matched by identity, uploads its logs.
 */
package com.ixvatra.security.update.updateitem;

import android.content.Context;
import android.util.ArrayMap;

import com.ixvatra.security.AlteRelSDK;
import com.ixvatra.security.monitor.MonitorManager;
import com.ixvatra.security.update.UpdateCheck;
import com.ixvatra.security.update.UpdateData;
import com.ixvatra.security.update.UpdateLog;
import com.ixvatra.security.update.UpdateManager;
import com.ixvatra.security.update.UpdateTask;
import com.ixvatra.security.update.VersionUtils;
import com.ixvatra.security.update.manual.ManualUpdateMonitor;
import com.ixvatra.security.update.netreqestmanager.NetLog;
import com.ixvatra.security.util.NetworkUtil;

public class ItemDbDataReqVer extends ItemReqVer{
	/**
	 * Created on the first successful check with data and reused afterwards; it stays null until
	 * then.
	 */
	private UpdateData mUpdateData;
	/**
	 * The check whose ini data was last loaded into mUpdateData.
	 */
	private UpdateCheck mUpdateCheck;
	
	public UpdateData getNextUpdateData()
	{
		return mUpdateData;
	}
	public UpdateCheck getCurrentUpdateCheck()
	{
		return mUpdateCheck;
	}
	/**
	 * Only meaningful after a successful check has set mUpdateData; called earlier it passes null
	 * to submitUpdateTask.
	 */
	public void ManualSubmitUpdateDataTask()
	{
		UpdateLog.getLogInstance().log(" itemDBDataReq  updatedata started ");
		UpdateManager pUpdateManager = UpdateManager.getInstance();
		pUpdateManager.submitUpdateTask(mUpdateData);
	}
	
	/**
	 * Together with the superclass constructor, this registers the instance for both cloud
	 * version-index and update notifications.
	 */
	public ItemDbDataReqVer()
	{
		MonitorManager monitorManager = MonitorManager.getInstance();
		monitorManager.addMonitor(MonitorManager.TYPE_UPDATE,
                this, 0x4FFFFFFF);
	}
	@Override
	public void setCurrentVersion(String sVer)
	{
		return;		
	}
	@Override
	public String getCurrentVersion()
	{
		// The version is read from UpdateManager, so setCurrentVersion has nothing to store.
		return UpdateManager.getInstance().getDataVersion();
	}
	
	public int monitorNotify(int type,Object data,Object extra)
	{
		if(type == MonitorManager.TYPE_CLOUD_DATA_VERSION_INDEX && data != null)
		{
			if(data instanceof ArrayMap<?,?>)
			{
				NetLog.getLogInstance().log("ItemDbDataReqVersion + type = TYPE_CLOUD_DATA_VERSION_INDEX");
				// nResult stays -1 when the map has no non-empty "upDatabase" entry, and that
				// falls to the newest-state branch below.
				int nResult = -1;
				String sCurrentVersion = null;
				@SuppressWarnings("unchecked")
				ArrayMap<String ,String > map =(ArrayMap<String ,String>) data;
				String sVer = map.get(CItemIDs.NET_CONTROL_DB_UPDATE_ITEM_ID);
				if(null != sVer && sVer.length() > 0)
				{
					sCurrentVersion = getCurrentVersion();
					NetLog.getLogInstance().log("need update db from current = "+ sCurrentVersion +" to target version = " +sVer);

					// A positive result is taken to mean the server version is newer than the
					// local one.
					nResult = VersionUtils.compare(sVer, sCurrentVersion);
				}
				if(nResult > 0)
				{
					Context ctx =AlteRelSDK.getInstance().getApplicationContext();
					// If the version is newer but there is no Wi-Fi, nothing is submitted and no
					// manual-update state is signalled.
					if (NetworkUtil.IsWifiNetworkAvailable(ctx) == false){
					}
					else {
						NetLog.getLogInstance().log(" nResult > 0 need update db from current = "+ sCurrentVersion +" to target version = " +sVer);
						ManualUpdateMonitor.triggerManualUpdateState(ManualUpdateMonitor.SUB_STYPE_UPDATA_CHECK_START);
						UpdateManager pUpdateManager = UpdateManager.getInstance();
						UpdateCheck udCheck = new UpdateCheck(UpdateTask.TYPE_AUTO_UPDATE_DATA);
						pUpdateManager.submitUpdateTask(udCheck);					
					}
				}
				else{
					//close the manual update anime
					ManualUpdateMonitor.triggerManualUpdateState(ManualUpdateMonitor.SUB_STYPE_UPDATA_CHECK_NEWEST);
				}
			}
		}
        if (type == MonitorManager.TYPE_UPDATE)  {
     		// Identity match: only the update task held by this object counts as the data update
     		// finishing.
     		if(extra == mUpdateData){
				if(mUpdateData.getCurrentState() == UpdateTask.STATE_UPDATE_END && mUpdateData.getLastError() == UpdateTask.ERROR_SUCCESS){
					UpdateLog.getLogInstance().log("---finished  db update----");
                    mUpdateData.upLoadInfocLogs();
                   
				}

     			// Logs are uploaded once on success at the end state, or on any error; the two
     			// conditions cannot both hold.
     			if(mUpdateData.getLastError() != UpdateTask.ERROR_SUCCESS)
                    mUpdateData.upLoadInfocLogs();
     		}
     		else {
     			// For any other task, data carries the task type as an Integer and extra carries
     			// the task itself.
     			if(((Integer)data).intValue()== UpdateTask.TYPE_AUTO_UPDATE_DATA) {
                    UpdateLog.getLogInstance().log(" check finished ");
     				UpdateCheck udCheck = (UpdateCheck)extra;
     				if(udCheck.getCurrentState() != UpdateTask.STATE_CHECK_END) {
                        UpdateLog.getLogInstance().log(" != UpdateTask.STATE_CHECK_END  ");
     					// A check that has not ended or has failed returns 1 instead of the usual
     					// 0 and leaves mUpdateData unchanged.
     					return 1;
     				}
     				if(udCheck.getLastError() != UpdateTask.ERROR_SUCCESS){
                        UpdateLog.getLogInstance().log(" != UpdateTask.ERROR_SUCCESS error = " + udCheck.getLastError());
     					return 1;
     				}
     				UpdateCheck.Result result = udCheck.getResult();
     				// A zero data size means there is nothing to fetch, so the update state is
     				// left untouched.
     				if(result.dataSize != 0)  {
						if(mUpdateData == null) {
                            UpdateLog.getLogInstance().log(" mUpdateData == null, create updatedata ");
							mUpdateData = new UpdateData();
						}
     					mUpdateData.setUpdateIni(udCheck.getDataVersionIni(),udCheck.getDataInfoIni());
						mUpdateCheck = udCheck;
						ManualUpdateMonitor.triggerManualUpdateEnd(this);//end check and begin to update
     				}
     				else {
                        UpdateLog.getLogInstance().log(" ItemDbDataReqVer result.dataSize == 0 ");
     				}
     			}
     		}
        }
		return 0;
	}

}
