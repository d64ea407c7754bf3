/*
 * Runs one update job (a check or an apk/data upgrade) as a Runnable and holds its progress state,
 * last error code and a stop flag that another thread can set. Subclasses report each step through
 * triggerMonitor, which sets the state and hands this task to the monitor manager under its type.
 * Downloads stream the response in 8 KB chunks into a UrlNotify callback, then check the byte
 * count and an optional MD5 against the ini item. Static helpers decide whether a version or an
 * update switch allows an upgrade.
 */
package com.ixvatra.security.update;

import android.text.TextUtils;

import com.ixvatra.security.AlteRelSDK;
import com.ixvatra.security.Env;
import com.ixvatra.security.monitor.MonitorManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;

/**
 * Update(检查、升级).
 */
public abstract class UpdateTask implements Runnable {

    /* 状态：STATE_XXX */
    public static final int STATE_UNKNOWN = 0;
    /**
     * These values are written into state by triggerMonitor(int) and read back by the monitor
     * through getCurrentState.
     */
    public static final int STATE_CHECK_BEGIN = 1;
    public static final int STATE_CHECK_END = 2;
    public static final int STATE_UPDATE_BEGIN = 3;
    public static final int STATE_FILE_BEGIN = 4;
    public static final int STATE_FILE_DOWNING = 5;
    public static final int STATE_FILE_PATCH = 6;
    public static final int STATE_FILE_END = 7;
    public static final int STATE_UPDATE_END = 8;
    
    /**
     * Codes returned by the download methods and stored through setLastError; ERROR_SUCCESS is 0,
     * so callers compare against it rather than testing for a positive value.
     */
    public static final int ERROR_SUCCESS = 0;
    public static final int ERROR_FAILED = 1;                  // 更新失败
    public static final int ERROR_USER_ABORT = 2;              // 用户取消
    public static final int ERROR_INVALID_INI = 3;             // INI格式错误（下载）
    public static final int ERROR_INVALID_ZIP = 4;             // ZIP格式错误（下载）
    public static final int ERROR_FILE_SYSTEM = 5;             // 文件系统错误（下载）
    public static final int ERROR_FILE_IO = 6;                 // 文件IO错误（下载）
    public static final int ERROR_FILE_PATCH = 7;              // 文件PATCH错误（patch）
    public static final int ERROR_NOT_ENOUGH_DISK = 8;         // 磁盘空间不足（patch）
    public static final int ERROR_MD5_MISMATCH = 9;            // MD5 MISMATCH（下载）
    public static final int ERROR_NETWORK = 10;                // 网络错误（下载）
    public static final int ERROR_UPDATE_ID_NOT_MATCH = 11;    // 文件ID不匹配（升级下载）
    public static final int ERROR_UPDATE_VER_NOT_MATCH = 12;   // 本地文件版本比服务器文件的新或一样
    public static final int ERROR_ZIP_FILE_NOT_FOUND = 13;     // 本地文件不存在
    public static final int ERROR_ZIP_FILE_MD5_NOT_MATCH = 14; // zip文件的md5不匹配
    public static final int ERROR_ZIP_FILE_EXCEPTION = 15;     // zip文件操作异常
    public static final int ERROR_UPDATE_VER_EMPTY = 16;       // 升级版本号为空

    /**
     * The chosen type is stored in the field type and passed to the monitor as the sub-type of
     * every update event.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_CHECK = 1;
    public static final int TYPE_UPDATE_APK = 2;
    public static final int TYPE_UPDATE_DATA = 3;
    public static final int TYPE_AUTO_UPDATE_APK = 4;
    public static final int TYPE_AUTO_UPDATE_DATA = 5;

    /**
     * Gets each chunk as it arrives, with len counting the valid bytes in data; any return other
     * than ERROR_SUCCESS stops the download and becomes its result.
     */
    protected interface UrlNotify {
        int urlDown(byte[] data, int len);
    }

    /**
     * May be called from another thread; stop is volatile, so the worker sees the change on its
     * next checkStopped.
     */
    public void shutdown() {
        stop = true;
    }

    public boolean isStopped() {
        return stop;
    }

    /**
     * Clears a stop left from an earlier run so the same task can be started again.
     */
    protected void startup() {
        stop = false;
    }

    public int getCurrentState() {
        return state;
    }

    protected void setCurrentState(int state) {
       this.state = state;
    }

    public int getLastError() {
        return lastError;
    }

    protected void setLastError(int lastError) {
        this.lastError = lastError;
    }

    /**
     * 
     * @param type   TYPE_XXX
     */
    protected UpdateTask(int type) {
        this.type = type;
    }

    /**
     * Passes the task itself, so the monitor can read getCurrentState and getLastError at the
     * moment of the event.
     */
    protected void triggerMonitor() {
        MonitorManager monitorMgr = MonitorManager.getInstance();
        monitorMgr.triggerMonitor(MonitorManager.TYPE_UPDATE, type, this);
    }

    protected void triggerMonitor(int state) {
        setCurrentState(state);
        triggerMonitor();
    }

    /**
     * When a stop is pending, records ERROR_USER_ABORT before returning true, so callers only need
     * to return.
     */
    protected boolean checkStopped() {
        if (stop) {
            setLastError(ERROR_USER_ABORT);
            return true;
        }
        return false;
    }
    
    /**
     * Uses the item's second path as a complete URL; an empty or null path2 fails as
     * ERROR_INVALID_INI without any network access.
     */
    protected int urlDownloadPath2(UpdateIni.Item item, UrlNotify notify) {

        if (TextUtils.isEmpty(item.path2)) {
            // path2没值，直接返回
            return ERROR_INVALID_INI;
        }

        return urlDownloadImpl(item.path2, item, notify);
    }
    
    protected int urlDownload(String path, UpdateIni.Item item, UrlNotify notify) {
        path += item.path;

        return urlDownloadImpl(path, item, notify);
    }
    
    /**
     * 50 seconds, applied separately to the connect and to each read.
     */
    protected static final int HTTP_TIMEOUT = 50 * 1000;

    protected static final String ENCODING = "UTF-8";

    protected int urlDownloadImpl(String szUrl, UpdateIni.Item item, UrlNotify notify) {
        InputStream is = null;
        try {
            UpdateLog.getLogInstance().log("abc:" + szUrl);
            URL url = new URL(szUrl);
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(HTTP_TIMEOUT);
            conn.setReadTimeout(HTTP_TIMEOUT);
            conn.setUseCaches(false);
            conn.connect();

            // check the HTTP status
            if (conn instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) conn;
                int nErrorCode = http.getResponseCode();
                // Any status of 400 or above ends the download as ERROR_NETWORK before the body is
                // read.
                if (nErrorCode >= 400) {
                    return ERROR_NETWORK;
                }
            }

            int recved = 0;
            is = conn.getInputStream();
            MessageDigest md5 = null;

            // The digest is only built when the ini item gives an MD5; the wrapped stream updates
            // it as the loop reads.
            if (null != item.md5) {
                md5 = MessageDigest.getInstance("MD5");
                is = new DigestInputStream(is, md5);
            }

            final int BUF_SIZE = 8192;
            byte[] buffer = new byte[BUF_SIZE];
            while (true) {
                int bytes = is.read(buffer);
                // A read of 0 or -1 ends the loop, so an empty body just reaches the checks below
                // with recved at 0.
                if (bytes > 0) {
                    int retVal = notify.urlDown(buffer, bytes);
                    if (ERROR_SUCCESS != retVal) {
                        return retVal;
                    } else {
                        recved += bytes;
                    }
                } else {
                    break;
                }
            }
            // A size of 0 skips this check; for size 1000 and 998 bytes received the result is
            // ERROR_NETWORK.
            if (item.size != 0 && item.size != recved) {
                return ERROR_NETWORK;
            }
            if (null != md5) {
                // The hex string is compared ignoring case, so an uppercase MD5 in the ini still
                // matches.
                String md5String = Miscellaneous.encodeHex(md5.digest());
                if (md5String.compareToIgnoreCase(item.md5) != 0) {
                    return ERROR_MD5_MISMATCH;
                }
            }
            return ERROR_SUCCESS;
        }catch (Exception e) {
            // Every exception, including a bad URL or a failed MD5 lookup, is logged here and then
            // falls through to ERROR_NETWORK.
            UpdateLog.getLogInstance().log("download " + szUrl + " failed: " + e);
        } finally {
            if (null != is)
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore close fatal
                }
        }
        return ERROR_NETWORK;
    }
    
    /**
     * Returns true only if the app's version code reaches the ini's "<fileId>_minvercode" value
     * and the ini's version for fileId is newer than curVersion.
     */
    protected static boolean needToUpdate(IniResolver ini, String fileId, String curVersion) {
        String minVersionCodeString = ini.getValue("version", fileId  + "_minvercode");
        // A missing or non-numeric minimum leaves -1, so the minimum check passes for any version
        // code of 0 or more.
        int minVersionCode = -1;
        if (null != minVersionCodeString){
            try {
                minVersionCode = Integer.parseInt(minVersionCodeString);
            } catch(NumberFormatException e) {
                minVersionCode = -1;
            }
        }
        if (Env.getVersionCode(AlteRelSDK.getInstance().getApplicationContext()) < minVersionCode) {
            UpdateLog.getLogInstance().log(" needToUpdate return false");
            return false;
        }
        String updateVersion = ini.getValue("version", fileId);
        UpdateLog.getLogInstance().log("updateVersion=" + updateVersion + " curVersion=" + curVersion + " fileId = " + fileId);
        // An equal or older server version returns false.
        return (VersionUtils.compare(updateVersion, curVersion) > 0);
    }
    
    
    /**
     * Switch values 1, 2, 3, 7 and 8 allow the apk upgrade; for example 4 or 6 give false.
     */
    public static boolean canUpdateApk(int updateSwitch) {
        boolean canUpdateApk = true;
        if (2 != updateSwitch
                && 3 != updateSwitch
                && 7 != updateSwitch
                && 8 != updateSwitch
                && 1 != updateSwitch) {
            canUpdateApk = false;
        }
        return canUpdateApk;
    }
    
    /**
     * Switch values 1, 2, 4, 6 and 8 allow the data upgrade; for example 3 or 7 give false.
     */
    public static boolean canUpdateData(int updateSwitch) {
        boolean canUpdateData = true;
        UpdateLog.getLogInstance().log(" canUpdateData updateSwitch = " + updateSwitch);
        if (2 != updateSwitch
                && 4 != updateSwitch
                && 8 != updateSwitch
                && 6 != updateSwitch
                && 1 != updateSwitch) {
            canUpdateData = false;
        }
        return canUpdateData;
    }

    private int state = STATE_UNKNOWN;
    private int lastError = ERROR_SUCCESS;
    /**
     * volatile because shutdown may run on a different thread from run.
     */
    private volatile boolean stop = false;
    private Integer type = TYPE_UNKNOWN;
}
