/*
 * One process-wide instance wraps a private SharedPreferences file named after the package with a
 * _service_preferences suffix. Getters read straight from it with a fixed default per key. Setters
 * write with apply, so a change is visible in memory at once and saved to disk in the background.
 * Per-item values use a key prefix followed by the item's name.
 */
package com.alterel.configmanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.alterel.settings.LanguageCountry;
import com.alterel.util.SharePreferenceUtil;

import java.util.Locale;

/** 服务（后台）配置，保存在 SharedPreferences 中 */
public final class ServiceConfigManager {
	private static ServiceConfigManager sInstance = null;
	private SharedPreferences mshardPreferences = null;

	/**
	 * Keys ending in '_' are prefixes, completed with a path or a cloud type by the methods below.
	 */
	private static final String FILE_VERSION = "file_version_";
	private static final String CM_VERSION_DEL_OLDER_DB = "cm_version_del_older_db";
	private static final String DOWNZIP_HAVE_WIFI_TASK_WAIT = "downzip_have_wifi_task_wait";
	private static final String ZIP_DOWNLOAD_VERSION = "zip_download_version";
	private static final String POLL_VERSIONS_TIME = "poll_versions_time";
	private static final String ENABLE_UPDATE = "enable_update";
	private static final String CAMPAIGN_TRACKING_TIME = "campaign_tracking_time";
	private static final String CLOUD_CFG_VERSION = "cloud_cfg_version_";
	private static final String FILTER_LIST_VERSION = "filter_list_version";
	private static final String LAST_FILTER_UPDATE_TIME = "last_filter_update_time";

	private ServiceConfigManager(Context context) {
		mshardPreferences = context.getSharedPreferences(context.getPackageName() + "_service_preferences", Context.MODE_PRIVATE);
	}

	public static synchronized ServiceConfigManager getInstanse(Context context) {
		if (sInstance == null) {
			// The application context is kept, so no activity is held, and only the first caller's
			// context is ever used.
			sInstance = new ServiceConfigManager(context.getApplicationContext());
		}
		return sInstance;
	}

	/** 非数据库数据文件的本地版本，key 为文件完整路径 */
	public void setFileVersion(String key, String version) {
		// The key is the prefix joined with the full path, so each file has its own entry.
		// getFileVersion returns null if none was stored.
		setStringValue(FILE_VERSION + key, version);
	}

	public String getFileVersion(String key) {
		return getStringValue(FILE_VERSION + key, null);
	}

	public String GetCMVersionDelOlderDB() {
		// Empty string, not null, when never set.
		return getStringValue(CM_VERSION_DEL_OLDER_DB, "");
	}

	public void SetCMVersionDelOlderDB(String version) {
		setStringValue(CM_VERSION_DEL_OLDER_DB, version);
	}

	public void setDownzipHaveWifiTaskWait(boolean wait) {
		// Uses its own editor because the private helpers cover only strings and longs.
		SharedPreferences.Editor editor = mshardPreferences.edit();
		editor.putBoolean(DOWNZIP_HAVE_WIFI_TASK_WAIT, wait);
		SharePreferenceUtil.applyToEditor(editor);
	}

	public void setZipDowloadVersion(String version) {
		setStringValue(ZIP_DOWNLOAD_VERSION, version);
	}

	public long getPollVersionsTime() {
		// 0 when never stored.
		return mshardPreferences.getLong(POLL_VERSIONS_TIME, 0);
	}

	public void setPollVersionsTime(long time) {
		setLongValue(POLL_VERSIONS_TIME, time);
	}

	/** 是否允许定时自动检查更新，默认允许 */
	public boolean isEnableUpdate() {
		return mshardPreferences.getBoolean(ENABLE_UPDATE, true);
	}

	/** 毫秒，未设置时为 -1 */
	public long getCampaignTrackingTime() {
		return mshardPreferences.getLong(CAMPAIGN_TRACKING_TIME, -1);
	}

	public String getCloudCfgVersion(String cloudType) {
		// Defaults to "0" for any cloud type that has no stored version.
		return getStringValue(CLOUD_CFG_VERSION + cloudType, "0");
	}

	/** 过滤列表版本 a.b.c.d，未设置时返回 def */
	public String getFilterListVersion(String def) {
		return getStringValue(FILTER_LIST_VERSION, def);
	}

	public void setFilterListVersion(String version) {
		setStringValue(FILTER_LIST_VERSION, version);
	}

	/** 界面语言：跟随系统语言 */
	public LanguageCountry getLanguageSelected(Context context) {
		// Reads the current configuration on each call; nothing in the preferences file affects
		// the result.
		Locale locale = context.getResources().getConfiguration().locale;
		return new LanguageCountry(locale.getLanguage(), locale.getCountry());
	}

	public long getLastFilterUpdateTime() {
		return mshardPreferences.getLong(LAST_FILTER_UPDATE_TIME, 0);
	}

	public void saveLastFilterUpdateTime(long time) {
		setLongValue(LAST_FILTER_UPDATE_TIME, time);
	}

	private String getStringValue(String key, String defValue) {
		return mshardPreferences.getString(key, defValue);
	}

	private void setStringValue(String key, String value) {
		// apply returns before the disk write finishes and reports no failure. A later read in the
		// same process still sees the new value.
		SharedPreferences.Editor editor = mshardPreferences.edit();
		editor.putString(key, value);
		SharePreferenceUtil.applyToEditor(editor);
	}

	private void setLongValue(String key, long value) {
		SharedPreferences.Editor editor = mshardPreferences.edit();
		editor.putLong(key, value);
		SharePreferenceUtil.applyToEditor(editor);
	}
}
