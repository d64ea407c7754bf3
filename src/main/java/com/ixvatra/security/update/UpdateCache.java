/*
 * Keeps downloaded files in a directory, using hashed keys as file names. initialize sets the
 * directory, creates it, and prunes temporary and stale files. getCacheId turns a key into an MD5
 * hex name. hasCache accepts a file only if both its size and its MD5 match, and deletes it
 * otherwise. getCachePath builds the full path. initialize must run before the path methods,
 * because they prefix mCachePath.
 */
package com.ixvatra.security.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class UpdateCache {
    /* ----------------------------singleton- begin--------------------------------------- */
    public synchronized static UpdateCache getInstance() {
        if (updateCache == null)
            updateCache = new UpdateCache();
        return updateCache;
    }
    /* ----------------------------singleton- end----------------------------------------- */
    
    /* ---------------------------public class and methods- begin----------------------------- */
    /*
     * 初始化缓存类，参数为缓存文件的路径
     */
    public void initialize(String cachePath) {
        mCachePath = FileUtils.addSlash(cachePath);
        
        /* 创建目录（如果存在，不会创建） */
        new File(mCachePath).mkdirs();
        
        try {
            // Cutoff is now minus 172,800,000 ms; for example, a file last modified 49 hours ago
            // is deleted, while one from 47 hours ago is kept.
            long deadTime = System.currentTimeMillis() - TIME_INTERVAL;
            File[] allFiles = new File(mCachePath).listFiles();
            if (null != allFiles) {
                for (File file : allFiles) {
                    // Temporary files are deleted regardless of age.
                    if (file.getName().endsWith(SUFFIX_TMP)) {
                        file.delete();
                    } else if (file.lastModified() < deadTime) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
        }
    }
    
    /*
     * 输入key，返回key的MD5
     */
    public String getCacheId(String key) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Hashes the UTF-8 bytes, so a given key always maps to the same id; any exception,
            // including a null key, makes the method return null.
            md5.update(key.getBytes("UTF-8"));
            return Miscellaneous.encodeHex(md5.digest());
        } catch (Exception e) {
            return null;
        }
    }
    
    /*
     * 输入key，判断在缓存目录中是否有此key的缓存
     */
    public boolean hasCache(String key, int size, String expectedMd5) {
        boolean retVal = false;
        File file = new File(mCachePath + key);
        
        // File size
        if (file.exists() && file.length() == size) {
            // File MD5
            if (!Miscellaneous.isEmpty(expectedMd5)) {
                String fileMd5 = calcMd5(file);
                if (!Miscellaneous.isEmpty(fileMd5)) {
                    // Comparison ignores case, so upper- and lower-case hex digests both match.
                    retVal = fileMd5.equalsIgnoreCase(expectedMd5);
                }                
            }
        }

        // Any failed check removes the file, so the caller finds no cache and must fetch the file
        // again.
        if (!retVal) { // 不相等，删除
            if (file.exists())
                file.delete();
        }
        
        return retVal;
    }
    
    /*
     * 根据key值返回缓存文件的绝对路径
     */
    public String getCachePath(String key) {
        return mCachePath + key;
    }
    /* ---------------------------public class and methods- end------------------------- */
    
    /* ---------------------------private class and methods- begin------------------------- */
    /*
     * 计算文件的MD5值
     */
    private String calcMd5(File file) {
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            final int BUF_SIZE = 4096;
            byte buffer[] = new byte[BUF_SIZE];
            int numberBytes = 0;
            // Reads in 4096-byte chunks until read returns -1 or 0.
            while ((numberBytes = is.read(buffer, 0, BUF_SIZE)) > 0) {
                md5.update(buffer, 0, numberBytes);
            }
            // A read failure yields null, which hasCache treats as a mismatch.
            return Miscellaneous.encodeHex(md5.digest());    
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /* ------------------------------private class and methods- end----------------- */
    
    /* -------------------------------private data- begin--------------------------- */
    private static final long TIME_INTERVAL = (long) 48 * 60 * 60 * 1000;
    private static final String SUFFIX_TMP = ".tmp";
    
    private static UpdateCache updateCache = null;
    private String mCachePath;
    /* ------------------------------private data- end------------------------------ */
}
