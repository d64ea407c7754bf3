/*
 * Goes through every section of the resource ini whose type is 2. For each, it finds the local
 * database from the section's dataPath under the update data directory and compares the ini
 * version with the one stored in that database.
 */
package com.ijinshan.cleaner.dbmanager;

import com.ixvatra.security.update.FileUtils;
import com.ixvatra.security.update.IniResolver;
import com.ixvatra.security.update.UpdateManager;
import com.ixvatra.security.update.VersionUtils;

import java.io.File;

/**
 * 规则库（资源 ini 中 type=2 的数据项）的版本控制：assets 中的库比本地的新时（或 force 时），
 * 先删掉本地库留下的 -journal/-wal/-shm 文件，免得它们被用在随后拷贝进来的新库上。
 */
public class DBFileVersionControll {
	private static DBFileVersionControll sInstance = null;

	public static synchronized DBFileVersionControll getInstance() {
		if (sInstance == null)
			sInstance = new DBFileVersionControll();
		return sInstance;
	}

	public void controllVersion(IniResolver resIni, boolean force) {
		String dataDir = UpdateManager.getInstance().getDataDir();
		for (String id : resIni.getAllSection()) {
			if (!"2".equals(resIni.getValue(id, "type")))
				continue;
			UpdateManager.Item item = new UpdateManager.Item();
			item.initFromIni(resIni, id);
			String path = dataDir + item.dataPath;
			if (force || VersionUtils.compare(resIni.getValue(id, "version"), FileUtils.getFileVersion(2, path)) > 0) {
				for (String suffix : new String[] { "-journal", "-wal", "-shm" })
					new File(path + suffix).delete();
			}
		}
	}
}
