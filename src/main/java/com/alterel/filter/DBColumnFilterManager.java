/*
 * Keeps, for each table id, the set of record ids to filter, parsed from filter_list.json in the
 * update data directory. init builds a fresh map and then swaps the volatile field, so isFilter
 * callers on other threads see either the old map or the new one, never one still being filled.
 */
package com.alterel.filter;

import com.ixvatra.security.update.UpdateManager;
import com.ixvatra.security.util.ini.NormalFileProcesser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 云端过滤列表：某个表（tid，如 cc_r、cache1、cache2）中被过滤掉的记录 id。
 * 列表文件为数据目录下的 filter_list.json，格式见 FilterHelper。
 */
public class DBColumnFilterManager {
    public static final String FILTER_LIST_FILE = "filter_list.json";

    private static DBColumnFilterManager sInstance = null;
    /**
     * The map is never modified after assignment; replacing it whole is what makes the volatile
     * reference enough.
     */
    private volatile HashMap<String, HashSet<String>> mFilters = new HashMap<String, HashSet<String>>();

    public static synchronized DBColumnFilterManager getInstance() {
        if (sInstance == null) {
            sInstance = new DBColumnFilterManager();
            // The first call loads the file. Later reloads must call init explicitly.
            sInstance.init();
        }
        return sInstance;
    }

    public boolean isFilter(String tid, String id) {
        HashSet<String> ids = mFilters.get(tid);
        // E.g. with {"cc_r":["12"]}: (cc_r,12) is true, while (cc_r,13) and (cache1,12) are false.
        return ids != null && ids.contains(id);
    }

    /** 重新读取过滤列表文件；文件不存在或无效时列表为空 */
    public void init() {
        HashMap<String, HashSet<String>> filters = new HashMap<String, HashSet<String>>();
        File file = new File(UpdateManager.getInstance().getDataDir() + FILTER_LIST_FILE);
        if (file.isFile()) {
            try {
                JSONObject tables = new JSONObject(NormalFileProcesser.getStringFromFile(file.getPath())).getJSONObject("filters");
                Iterator<String> tids = tables.keys();
                while (tids.hasNext()) {
                    String tid = tids.next();
                    JSONArray array = tables.getJSONArray(tid);
                    HashSet<String> ids = new HashSet<String>();
                    for (int i = 0; i < array.length(); i++) {
                        ids.add(array.getString(i));
                    }
                    filters.put(tid, ids);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mFilters = filters;
    }
}
