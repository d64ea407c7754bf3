/*
 * A version item that stores no version, reports an empty one and ignores every monitor
 * notification, always returning 0.
 */
package com.ixvatra.security.update.updateitem;

public class ItemCloudCfgReqVer extends ItemReqVer {
	@Override
	public void setCurrentVersion(String sVer)
	{
		return;
	}
	@Override
	public String getCurrentVersion()
	{
		return "";
	}
	
	
	@Override
	public int monitorNotify(int type,Object data,Object extra)
	{
		return 0;
	}
}
