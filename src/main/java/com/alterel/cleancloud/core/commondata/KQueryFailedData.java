/*
 * Record of one failed network query. reset clears it so it can be reused, and getStatisticsString
 * serializes it as an ampersand-joined key=value row. STATISTICS_TBL names the target table.
 */
package com.alterel.cleancloud.core.commondata;

import com.alterel.cleancloud.core.util.KMiscUtils;

public class KQueryFailedData {
    public static final String STATISTICS_TBL = "cm_cleancloud_queryfailed";
    //网络类型
    public int m_network_type;
    //查询类型
    public int m_query_type;
    public int m_error_code;
    public int m_response_code;
    public int m_post_size;
    public boolean m_retry_success;
    public boolean m_is_abroad;
    public String m_host_ip;
    public String m_failed_msg;
    /**
     * Strings are reset to empty rather than null, so the record serializes the same way right
     * after a reset.
     */
    void reset() {
        m_network_type = 0;
        m_query_type = 0;
        m_error_code = 0;
        m_response_code = 0;
        m_post_size = 0;
        m_retry_success = false;
        m_is_abroad = false;
        m_host_ip = "";
        m_failed_msg = "";
    }

    /**
     * Keys are always written in this fixed order. Booleans become 1 or 0 and null strings become
     * empty, and only failed_msg goes through the escape helper. Example:
     * network_type=1&query_type=7&error_code=0&response_code=404&post_size=47&retry_success=0&is_abroad=0&host_ip=&failed_msg=.
     */
    public String getStatisticsString() {
        StringBuilder builder = new StringBuilder();
        builder.append("network_type=");
        builder.append(m_network_type);
        builder.append("&query_type=");
        builder.append(m_query_type);
        builder.append("&error_code=");
        builder.append(m_error_code);
        builder.append("&response_code=");
        builder.append(m_response_code);
        builder.append("&post_size=");
        builder.append(m_post_size);
        builder.append("&retry_success=");
        builder.append(m_retry_success ? 1 : 0);
        builder.append("&is_abroad=");
        builder.append(m_is_abroad ? 1 : 0);
        builder.append("&host_ip=");
        builder.append(m_host_ip != null ? m_host_ip : "");
        builder.append("&failed_msg=");
        builder.append(m_failed_msg != null ? KMiscUtils.getInfocReportEscapeString(m_failed_msg) : "");
        return builder.toString();
    }
}
