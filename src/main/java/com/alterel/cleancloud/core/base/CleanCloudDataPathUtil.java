/*
 * Builds absolute paths for cloud data files, preferring a directory supplied by the glue object
 * and otherwise the app's files directory. getOwnDataFile falls back to getFilePathInFilesDir when
 * the glue is null or returns an empty directory.
 */
package com.alterel.cleancloud.core.base;

import android.content.Context;
import android.text.TextUtils;

import com.alterel.cleancloud.KCleanCloudGlue;

import java.io.File;

public class CleanCloudDataPathUtil {
	
	public static String getFilePathInFilesDir(Context context,
			String fileName) {
		String strPath = null;
		File filesDir = context.getFilesDir();
		// getFilesDir可能返回null。
		if (null == filesDir) {
			// 生成一个虚假的数据库文件名，然后得到它的parent dir。
			// getParent返回的是.../databases，
			// 我们想要/data/data/com.xxx.xxx/files，
			// 则需要去掉databases。
			File FileDummyDb = context.getDatabasePath(fileName);
			if (FileDummyDb != null) {
				String databaseDir = FileDummyDb.getParent();

				File fileDbDir = new File(databaseDir);
				String strDataPath = fileDbDir.getParent();
				if (!TextUtils.isEmpty(strDataPath)) {
					strPath = strDataPath;
					strPath += File.separator;
					strPath += "files";
				}
			}
		} else {
			strPath = filesDir.getAbsolutePath();
		}
		// Returns null when neither route yields a directory, so callers must handle a missing
		// path.
		if (TextUtils.isEmpty(strPath))
			return null;

		strPath += File.separator;
		strPath += fileName;
		return strPath;
	}
	
	
	public static String getOwnDataFile(KCleanCloudGlue cleanCloudGlue, Context context, String fileName) {
        String ownDataDir = null;
        if (cleanCloudGlue != null) {
            ownDataDir = cleanCloudGlue.getDataDirectory();
        }
        if (TextUtils.isEmpty(ownDataDir)) {
            return getFilePathInFilesDir(context, fileName);
        }
        
        final StringBuilder builder = new StringBuilder(ownDataDir.length() + fileName.length() + 1);
        builder.append(ownDataDir);
        // Adds a separator only when one is missing, so "/data/x" and "/data/x/" both yield
        // "/data/x/name".
        if (ownDataDir.charAt(ownDataDir.length() -1) != File.separatorChar) {
            builder.append(File.separator);
        }
        builder.append(fileName);
        return builder.toString();
    }
}
