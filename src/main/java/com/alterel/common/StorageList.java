/*
 * Derives external volume roots from the app-specific files directory that Android reports for
 * each volume.
 */
package com.alterel.common;

import android.content.Context;

import com.ixvatra.security.AlteRelSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 外部存储卷列表
 */
public class StorageList {
	private static final String APP_DATA_DIR = "/Android/data/";

	/**
	 * 已挂载的外部存储卷根目录 (API 19 起), 不可用时返回 null
	 */
	public List<String> getMountedSdCardVolumePaths() {
		Context ctx = AlteRelSDK.getInstance().getApplicationContext();
		if (null == ctx) {
			return null;
		}
		File[] dirs = ctx.getExternalFilesDirs(null);
		if (null == dirs) {
			return null;
		}
		List<String> paths = new ArrayList<String>();
		for (File dir : dirs) {
			// 未挂载的存储卷为 null
			if (null == dir) {
				continue;
			}
			String path = dir.getAbsolutePath();
			// E.g. /storage/emulated/0/Android/data/<pkg>/files gives /storage/emulated/0. Paths
			// without the marker, or starting with it, are skipped.
			int idx = path.indexOf(APP_DATA_DIR);
			if (idx > 0) {
				paths.add(path.substring(0, idx));
			}
		}
		return paths;
	}
}
