/*
 * Abstract bridge the host implements so the cloud query code can read settings and send
 * statistics. The settings cover reporting, server region, storage root, language and filtering.
 * Only getDataDirectory has a default, taken from the update manager's data directory.
 */
package com.alterel.cleancloud;

import com.ixvatra.security.update.UpdateManager;

/**
 * 云端清理查询与宿主之间的胶水层, 由宿主(AlteRelSDK)实现
 */
public abstract class KCleanCloudGlue {
	/** 是否上报统计数据 */
	public abstract boolean isReportEnable();

	/** 宿主ContentProvider的authorities, null表示不走provider */
	public abstract String getDBProviderAuthorities();

	/** 是否使用海外服务器 */
	public abstract boolean isUseAbroadServer();

	public abstract String getExternalStorageDirectory();

	/** 云端黑名单过滤 */
	public abstract boolean isInCloudFilter(String tid, String id);

	public abstract String getCurrentLanguage();

	/** 上报统计数据, data 为 k=v&k=v 形式 */
	public abstract void reportData(String tid, String data);

	/** 高频库等数据文件所在目录(更新数据的目录) */
	public String getDataDirectory() {
		return UpdateManager.getInstance().getDataDir();
	}
}
