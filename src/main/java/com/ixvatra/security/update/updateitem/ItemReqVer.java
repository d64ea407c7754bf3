/*
 * Base for version items. Each constructor registers the new instance with MonitorManager for
 * cloud version-index notifications, and subclasses supply how the current version is read and
 * stored.
 */
package com.ixvatra.security.update.updateitem;

import com.ixvatra.security.monitor.MonitorManager;

public abstract class ItemReqVer implements MonitorManager.IMonitor {
	protected String msVersion = "";
	
	public ItemReqVer()
	{
		MonitorManager monitorManager = MonitorManager.getInstance();
		monitorManager.addMonitor(MonitorManager.TYPE_CLOUD_DATA_VERSION_INDEX,
                this, 0x4FFFFFFF);
	}

	public abstract void setCurrentVersion(String sVer);
	public abstract String getCurrentVersion();
}
