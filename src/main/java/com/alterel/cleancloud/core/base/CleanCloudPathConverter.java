/*
 * Holds the SD card root and rebuilds real relative paths from md5 path strings by scanning
 * directories level by level. getFullPathFromRelativePath then prefixes the root.
 * setSdCardRootPath must be called first, or getPath returns null.
 */
package com.alterel.cleancloud.core.base;

import android.text.TextUtils;

import com.alterel.cleancloud.core.util.KQueryMd5Util;

import java.io.File;

/**
 * 把云端返回的md5路径串(md5+md5/rest)还原成sd卡上的真实相对路径:
 * 逐级列出目录，找名字的md5与该段相同的子项
 */
public class CleanCloudPathConverter {
    private String mSdCardRootPath;

    public void setSdCardRootPath(String path) {
        mSdCardRootPath = path;
    }

    /**
     * @return 相对sd卡根目录的路径(md5段还原后接上原样的其余部分)；有md5段在卡上找不到时返回null
     */
    public String getPath(String md5PathString) {
        if (TextUtils.isEmpty(md5PathString) || null == mSdCardRootPath) {
            return null;
        }
        // Only the part before the first '/' holds md5 segments; the rest, slash included, is
        // appended unchanged. For a1+b2/cache, if a child X of the root hashes to a1 and a child Y
        // of X hashes to b2, the result is X/Y/cache.
        int restPos = md5PathString.indexOf('/');
        String md5s = restPos < 0 ? md5PathString : md5PathString.substring(0, restPos);
        StringBuilder path = new StringBuilder();
        File dir = new File(mSdCardRootPath);
        for (String md5 : md5s.split("\\+")) {
            String name = findNameByMd5(dir, md5);
            if (null == name) {
                return null;
            }
            if (path.length() > 0) {
                path.append(File.separatorChar);
            }
            path.append(name);
            dir = new File(dir, name);
        }
        if (restPos >= 0) {
            path.append(md5PathString.substring(restPos));
        }
        return path.toString();
    }

    public String getFullPathFromRelativePath(String relativePath) {
        return mSdCardRootPath + File.separator + relativePath;
    }

    /**
     * Scans the children of dir in listing order and returns the first whose md5 matches. A
     * directory that is missing or cannot be listed gives null, which makes getPath fail.
     */
    private static String findNameByMd5(File dir, String md5) {
        String[] names = dir.list();
        if (null == names) {
            return null;
        }
        for (String name : names) {
            if (KQueryMd5Util.getDirQueryMd5(name).equals(md5)) {
                return name;
            }
        }
        return null;
    }
}
