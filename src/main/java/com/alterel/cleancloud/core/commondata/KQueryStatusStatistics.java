/*
 * Carries a query type and a network type and, when the glue allows reporting, sends them as one
 * key=value row to the query-status statistics table.
 */
package com.alterel.cleancloud.core.commondata;

import com.alterel.cleancloud.KCleanCloudGlue;

/** 查询状态统计: 查询类型(m_mytype) + 网络类型 */
public class KQueryStatusStatistics {
	public static final String STATISTICS_TBL = "cm_cleancloud_querystatus";

	//查询类型 1目录 3包 5缓存包 7缓存展示信息, 海外+1
	public int m_mytype;
	//网络类型
	public int m_network_type;

	public void setNetWorkType(int networktype) {
		m_network_type = networktype;
	}

	public String getStatisticsString() {
		// Example: type 5 on network 1 yields "mytype=5&network_type=1".
		return "mytype=" + m_mytype + "&network_type=" + m_network_type;
	}

	public void reportStatisticsToServer(KCleanCloudGlue glue) {
		if (null == glue || !glue.isReportEnable()) {
			return;
		}
		glue.reportData(STATISTICS_TBL, getStatisticsString());
	}
}
