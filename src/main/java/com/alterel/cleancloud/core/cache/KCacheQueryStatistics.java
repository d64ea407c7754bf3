/*
 * Gathers query-status statistics for cache lookups and sends them through the glue object kept at
 * construction.
 */
package com.alterel.cleancloud.core.cache;

import com.alterel.cleancloud.KCleanCloudGlue;
import com.alterel.cleancloud.core.commondata.KQueryStatusStatistics;

public class KCacheQueryStatistics extends KQueryStatusStatistics {

	private KCleanCloudGlue mCleanCloudGlue = null;
	public KCacheQueryStatistics(KCleanCloudGlue cleanCloudGlue, int mytype) {
		mCleanCloudGlue = cleanCloudGlue;
		// With the abroad server in use, type 5 is recorded as 6 and type 7 as 8.
		if (cleanCloudGlue != null && cleanCloudGlue.isUseAbroadServer()) {
			if (mytype == 5) {
				this.m_mytype = 6;
			} else if (mytype == 7) {
				this.m_mytype = 8;
			}
		} else {
			this.m_mytype = mytype;
		}
	}
	
	@Override
	public void setNetWorkType(int networktype) {
		this.m_network_type = networktype;
	}
	
	public void reportStatisticsToServer() {
		// Without a glue object there is no channel to report through, so nothing is sent.
		if (null == mCleanCloudGlue) return;
		
		super.reportStatisticsToServer(mCleanCloudGlue);
	}

}
