/*
 * Downloads the list into a .tmp file beside the target and checks that it has filters and a
 * version. It skips the download when the version matches the stored one and the list file exists;
 * otherwise it renames the file into place and then stores the version. DBColumnFilterManager is
 * not reloaded here, so its init must run before a new list takes effect.
 */
package com.alterel.filter;

import android.text.TextUtils;

import com.alterel.common.UrlParamBuilder;
import com.alterel.configmanager.ServiceConfigManager;
import com.ixvatra.security.AlteRelSDK;
import com.ixvatra.security.Env;
import com.ixvatra.security.update.UpdateManager;
import com.ixvatra.security.update.netreqestmanager.Download;
import com.ixvatra.security.update.netreqestmanager.HttpDownload;
import com.ixvatra.security.util.ini.NormalFileProcesser;

import org.json.JSONObject;

import java.io.File;

/**
 * 从服务器下载云端过滤列表，保存为数据目录下的 filter_list.json，版本记入 ServiceConfigManager。
 * 列表格式（UTF-8 JSON）：
 *   {"version":"1.0.0.2","filters":{"cc_r":["12"],"cache1":["5"]}}
 * version 为 a.b.c.d；filters 的键是表名（tid），值是该表中要过滤掉的记录 id（字符串）。
 * 服务器据 jsonversion 参数判断客户端已是最新时，可返回空内容或错误码，列表保持不变。
 */
public class FilterHelper {
    private static final String FILTER_LIST_URL = "http://update.example/alterel/filterlist.php";

    /** 下载过滤列表；得到新版本的列表并保存后返回 true */
    public static boolean updateFilterList() throws Exception {
        String url = Env.serverUrl(FILTER_LIST_URL) + UrlParamBuilder.getFilterListUrlParam();
        String dataDir = UpdateManager.getInstance().getDataDir();
        new File(dataDir).mkdirs();
        File listFile = new File(dataDir + DBColumnFilterManager.FILTER_LIST_FILE);
        // Kept in the same directory as the target so renameTo does not cross file systems.
        File tmpFile = new File(listFile.getPath() + ".tmp");

        // A one-element array lets the anonymous observer set the status. It stays FAILED unless
        // an end event arrives before downloadData returns.
        final int[] result = { Download.ERROR_FAILED };
        new HttpDownload().downloadData(url, tmpFile.getPath(), new Download.DownloadObserver() {
            @Override
            public void downloadObserver(int nType, int nParam1, int nParam2, Object obj) {
                if (nType == Download.TYPE_END_DOWNLOAD) {
                    result[0] = nParam1;
                }
            }
        }, null);
        try {
            // An empty body counts as no update.
            if (result[0] != Download.ERROR_SUCCESS || tmpFile.length() == 0) {
                return false;
            }
            JSONObject list = new JSONObject(NormalFileProcesser.getStringFromFile(tmpFile.getPath()));
            list.getJSONObject("filters"); // 格式检查：没有 filters 时抛出异常
            String version = list.getString("version");
            ServiceConfigManager cfg = ServiceConfigManager.getInstanse(AlteRelSDK.getInstance().getApplicationContext());
            // A missing list file is reinstalled even at the same version.
            if (TextUtils.equals(version, cfg.getFilterListVersion(null)) && listFile.isFile()) {
                return false;
            }
            if (!tmpFile.renameTo(listFile)) {
                return false;
            }
            // Stored only after the rename succeeds, so the recorded version never describes a
            // file that isn't there.
            cfg.setFilterListVersion(version);
            return true;
        } finally {
            // Also runs when JSON parsing throws. After a successful rename the tmp path no longer
            // exists.
            tmpFile.delete();
        }
    }
}
