/*
 * Statistics row holding two parallel sets of sign id, size, count and value, plus query type,
 * scan type, clean and failure flags and a conflict flag. STATISTICS_TBL names the table, and
 * getStatisticsString turns the row into a single report string.
 */
package com.alterel.cleancloud.core.commondata;

public class KQuerySignDiffData {
    public static final String STATISTICS_TBL = "cm_cleancloud_sign_diff";

    public int m_query_type;
    public int m_mytype;
    public int m_signid;
    public int m_scan_type;
    public boolean m_netquery_failed;
    public boolean m_ifclean;
    public int m_signid2;
    public int m_size;
    public int m_size2;
    public int m_cnt;
    public int m_cnt2;
    public String m_value;
    public String m_value2;
    public boolean m_is_conflict;

    /**
     * Writes every field as key=value, joined by ampersands in the declared order. Booleans become
     * 1 or 0 and null values become empty strings. The value strings are appended as they are,
     * with no escaping. Example: query_type=1&mytype=0&signid=5&...&is_conflict=1.
     */
    public String getStatisticsString() {
        StringBuilder builder = new StringBuilder();
        builder.append("query_type=");
        builder.append(m_query_type);
        builder.append("&mytype=");
        builder.append(m_mytype);
        builder.append("&signid=");
        builder.append(m_signid);
        builder.append("&scan_type=");
        builder.append(m_scan_type);
        builder.append("&netquery_failed=");
        builder.append(m_netquery_failed ? 1 : 0);
        builder.append("&ifclean=");
        builder.append(m_ifclean ? 1 : 0);
        builder.append("&signid2=");
        builder.append(m_signid2);
        builder.append("&size=");
        builder.append(m_size);
        builder.append("&size2=");
        builder.append(m_size2);
        builder.append("&cnt=");
        builder.append(m_cnt);
        builder.append("&cnt2=");
        builder.append(m_cnt2);
        builder.append("&value=");
        builder.append(m_value != null ? m_value : "");
        builder.append("&value2=");
        builder.append(m_value2 != null ? m_value2 : "");
        builder.append("&is_conflict=");
        builder.append(m_is_conflict ? 1 : 0);
        return builder.toString();
    }


}
