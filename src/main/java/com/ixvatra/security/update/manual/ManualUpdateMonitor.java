/*
 * Tracks one manual update session by listening for manual-update events posted through the shared
 * MonitorManager and turning them into calls on an IManualUpdateCallback. The static trigger
 * methods post the events, and monitorNotify receives them and updates flags. mbUpdateRunning
 * keeps StartUpdate and StartUpdateData from overlapping, while mbItemDbRun, mbUpdatedataCheckRun,
 * mbNewestDb and mUpdateItemReq record how far the check has got. StartUpdate resets that state
 * and starts manual network control. A successful check stores the ItemDbDataReqVer, which
 * StartUpdateData needs in order to submit the data task. SetUpdateCallBack must be called before
 * any event arrives, because monitorNotify calls mCallBack without a null check.
 */
package com.ixvatra.security.update.manual;

import com.ixvatra.security.monitor.MonitorManager;
import com.ixvatra.security.update.UpdateCheck;
import com.ixvatra.security.update.UpdateData;
import com.ixvatra.security.update.UpdateTask;
import com.ixvatra.security.update.netreqestmanager.NetReqManager;
import com.ixvatra.security.update.updateitem.ItemDbDataReqVer;

public class ManualUpdateMonitor implements MonitorManager.IMonitor {
	/**
	 * Registering in the constructor means every instance created receives manual-update events;
	 * the third argument is passed through unchanged.
	 */
	public ManualUpdateMonitor() {
		MonitorManager monMan = MonitorManager.getInstance();
		monMan.addMonitor(MonitorManager.TYPE_MANUAL_UPDATE, this, 1342177279);
	}
	
	/**
	 * Sub-type codes travel as subTypeValue: 1 to 4 drive the start and finish callbacks, while 10
	 * to 17 only report inner progress of the check.
	 */
	public final static Integer SUB_TYPE_START_UPDATE_CHECK  = 1;
	public final static Integer SUB_TYPE_FINISH_UPDATE_CHECK = 2;
	
	public final static Integer SUB_TYPE_START_UPDATE_DATABASE = 3;
	public final static Integer SUB_TYPE_FINISH_UPDATE_DATABASE = 4;
	
	public final static Integer SUB_STYPE_NET_REQ_MAN_FINISH = 10;
	public final static Integer SUB_STYPE_ITEM_DB_CHECK_START = 11;
	public final static Integer SUB_STYPE_ITEM_DB_CHECK_END = 12;
	public final static Integer SUB_STYPE_UPDATA_CHECK_START = 13;
	public final static Integer SUB_STYPE_UPDATA_CHECK_END = 14;
	public final static Integer SUB_STYPE_UPDATE_DATA_START = 15;
	public final static Integer SUB_STYPE_UPDATE_DATA_END = 16;
	
	public final static Integer SUB_STYPE_UPDATA_CHECK_NEWEST = 17;
	
	
	public static void triggerManualUpdateStart() {
		MonitorManager monMan = MonitorManager.getInstance();
		monMan.triggerMonitor(MonitorManager.TYPE_MANUAL_UPDATE, ManualUpdateMonitor.SUB_TYPE_START_UPDATE_CHECK, null);
	}
	
	/**
	 * Posts any sub-type with no payload; this is how the progress codes 10 to 17 are delivered.
	 */
	public static void triggerManualUpdateState(Integer nState) {
		MonitorManager monMan = MonitorManager.getInstance();
		monMan.triggerMonitor(MonitorManager.TYPE_MANUAL_UPDATE, nState, null);
	}
	
	/**
	 * This and triggerManualUpdateEnd2 post the same sub-type, and monitorNotify tells them apart
	 * by payload: an ItemDbDataReqVer means success, and an Integer is passed on as the error
	 * code.
	 */
	public static void triggerManualUpdateEnd(ItemDbDataReqVer result) {
		MonitorManager monMan = MonitorManager.getInstance();
		monMan.triggerMonitor(MonitorManager.TYPE_MANUAL_UPDATE, ManualUpdateMonitor.SUB_TYPE_FINISH_UPDATE_CHECK, result);
	}
	
	public static void triggerManualUpdateEnd2(int nErrorCode) {
		MonitorManager monMan = MonitorManager.getInstance();
		monMan.triggerMonitor(MonitorManager.TYPE_MANUAL_UPDATE, ManualUpdateMonitor.SUB_TYPE_FINISH_UPDATE_CHECK, nErrorCode);
	}
	
	public static void triggerManualUpdateDataStart(UpdateData result) {
		MonitorManager monMan = MonitorManager.getInstance();
		monMan.triggerMonitor(MonitorManager.TYPE_MANUAL_UPDATE, ManualUpdateMonitor.SUB_TYPE_START_UPDATE_DATABASE, result);
	}
	
	public static void triggerManualUpdateDataFinish(UpdateData result) {
		MonitorManager monMan = MonitorManager.getInstance();
		monMan.triggerMonitor(MonitorManager.TYPE_MANUAL_UPDATE, ManualUpdateMonitor.SUB_TYPE_FINISH_UPDATE_DATABASE, result);
	}
	
	/**
	 * Ignores every type other than TYPE_MANUAL_UPDATE and returns 1 in all cases.
	 */
	@Override
	public int monitorNotify(int type, Object subTypeValue, Object value) {
		if (type == MonitorManager.TYPE_MANUAL_UPDATE) {
			
			// The cast assumes subTypeValue is an Integer; any other object throws
			// ClassCastException.
			Integer subType = (Integer)subTypeValue;
			if (subType == ManualUpdateMonitor.SUB_TYPE_START_UPDATE_CHECK) {//start
				mCallBack.StartUpdateCheck();
			} else if (subType == ManualUpdateMonitor.SUB_TYPE_FINISH_UPDATE_CHECK) {
					// On the success path the request is kept so StartUpdateData can submit it
					// later, and the callback gets error code 0 with the size and version from the
					// current check result.
					if(value != null && value instanceof ItemDbDataReqVer)
					{
						mbUpdateRunning = false;
						mUpdateItemReq = (ItemDbDataReqVer) value;
						UpdateCheck.Result result = mUpdateItemReq.getCurrentUpdateCheck().getResult();
						mCallBack.FinishaUpdateCheck(0, result.dataSize,result.dataVersion);
					} else 
					if(value != null && value instanceof Integer)
					{
						mbUpdateRunning = false;
						Integer errorCode = (Integer) value;	
						mCallBack.FinishaUpdateCheck(errorCode, 0, null);
					}
				
			} else if (subType == ManualUpdateMonitor.SUB_TYPE_START_UPDATE_DATABASE) {
				
				mCallBack.StartUpdateData();
			} else if (subType == ManualUpdateMonitor.SUB_TYPE_FINISH_UPDATE_DATABASE) {
				
				UpdateData data = (UpdateData) value;
				mbUpdateRunning = false;
				// The task's error is reduced to two codes: ERROR_SUCCESS becomes 0 and anything
				// else becomes 4.
				if(UpdateTask.ERROR_SUCCESS == data.getLastError())
					mCallBack.FinishUpdateData(0);
				else 
					mCallBack.FinishUpdateData(4);
			}
			else if(subType == ManualUpdateMonitor.SUB_STYPE_NET_REQ_MAN_FINISH)	{
//			when all the request end no itemdb type request(no new xml)	
				if(!mbItemDbRun)
				{
					// If the network manager finishes before any item-db check has started, the
					// session ends with failure code 4.
					mbUpdateRunning = false;
					mCallBack.FinishaUpdateCheck(4, 0, null);
				}
			}
			else if(subType == ManualUpdateMonitor.SUB_STYPE_ITEM_DB_CHECK_START)
			{
				mbItemDbRun = true;
			}else if(subType == ManualUpdateMonitor.SUB_STYPE_ITEM_DB_CHECK_END)
			{
				// An item-db check ends the session only when no update-data check has started. It
				// reports 1 if the NEWEST event was seen and 4 otherwise.
				if(!mbUpdatedataCheckRun)
				{
					mbUpdateRunning = false;
					if(mbNewestDb)
					 mCallBack.FinishaUpdateCheck(1, 0, null);
					else 
					 mCallBack.FinishaUpdateCheck(4, 0, null);
				}	
			}
			else if(subType == ManualUpdateMonitor.SUB_STYPE_UPDATA_CHECK_START)
			{
				mbUpdatedataCheckRun = true;
			}else if(subType == ManualUpdateMonitor.SUB_STYPE_UPDATE_DATA_END)
			{
				
			}else if(subType == ManualUpdateMonitor.SUB_STYPE_UPDATA_CHECK_END)
			{
				// A stored request means a success callback has already been sent for this
				// session, so this branch reports only when none was stored.
				if(mUpdateItemReq==null)
				{
					mbUpdateRunning = false;
					if(mbNewestDb)
						mCallBack.FinishaUpdateCheck(1, 0, null);
					else 
						mCallBack.FinishaUpdateCheck(4, 0, null);
				}
			}
			else if(subType == ManualUpdateMonitor.SUB_STYPE_UPDATA_CHECK_NEWEST)
				mbNewestDb = true;

		}
		
		return 1;
	}
	
	public void SetUpdateCallBack(IManualUpdateCallback callBack) {
		mCallBack = callBack;
	}
	
		
	/**
	 * Check error codes seen in monitorNotify are 0 for success, 1 for already newest and 4 for
	 * failure, plus any Integer passed to triggerManualUpdateEnd2.
	 */
	public interface IManualUpdateCallback {
		public void StartUpdateCheck();
		public void FinishaUpdateCheck(int errorCode, long dataSize, String version);
		
		public void StartUpdateData();
		public void FinishUpdateData(int errorCode);
	
	}
	
	/**
	 * Clears every progress flag and the stored request so events from an earlier run cannot
	 * settle this one, then starts manual network control.
	 */
	public synchronized void StartUpdate()
	{
		if(mbUpdateRunning) {
			throw new RuntimeException("Update Is Already Running");
		}
	
		mbUpdateRunning = true;
		mbNetQStart = false;
		mbItemDbRun = false;
		mbUpdatedataCheckRun = false;
		mUpdateItemReq = null;
		mbNewestDb =false;
		NetReqManager.getInstance().startManualNetControl();
	}
	
	/**
	 * Needs a finished check that stored a request. The running flag is cleared again when
	 * FINISH_UPDATE_DATABASE arrives.
	 */
	public synchronized void StartUpdateData()
	{
		if(mbUpdateRunning) {
			throw new RuntimeException("Update Is Already Running");
		}
		if(mUpdateItemReq == null) {
			throw new RuntimeException("Need Update Check First");
		}
		mbUpdateRunning = true;
		
		mUpdateItemReq.ManualSubmitUpdateDataTask();	
	}


	private IManualUpdateCallback mCallBack = null;
	/**
	 * Set by both Start methods and cleared by each branch of monitorNotify that ends a check or a
	 * data update.
	 */
	private boolean mbUpdateRunning = false;
	private boolean mbNetQStart = false;
	private boolean mbItemDbRun = false;
	private boolean mbUpdatedataCheckRun =false;
	private boolean mbNewestDb = false;
	private ItemDbDataReqVer mUpdateItemReq  = null;	
}
