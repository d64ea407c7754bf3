/*
 * Uses the same lazy, double-checked, throttled opening scheme as the cache database, but for a
 * database that must already exist on disk. It never creates the file and only tries the default
 * database. It opens that database writable or read-only according to the constructor flag. The
 * volatile holder lets callers skip the lock once a database is open, and unInitDb resets both the
 * holder and the timer so the next access reopens immediately.
 */
package com.alterel.cleancloud.core.base;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import java.io.File;

public abstract class CleanCloudHighFreqDB implements MySQLiteDB {
    public static final long DB_RETRY_INTERVAL = 1000 * 60 * 2;
    /**
     * Fixed at construction; it chooses myGetWritableDatabase or myGetReadableDatabase for every
     * open.
     */
    private boolean mIsWritable = false;
    private long mDbLastInitTime = 0;
    /**
     * Volatile so the unlocked check in initDb sees a holder published under the lock by another
     * thread.
     */
    private volatile MyDBData mDbData = null;
    
    public CleanCloudHighFreqDB(boolean isWritable) {
        mIsWritable = isWritable;
    }
    @Override
    abstract public IMyDBRefOpenHelper getOpenHelper(String strDbName);
    @Override
    abstract public String getDefaultDbName();
    @Override
    abstract public String getDefaultDbFilePath();
    @Override
    public String getBackupDbName() {
        return null;
    }

    @Override
    public String getBackupDbFilePath() {
        return null;
    }

    @Override
    public boolean initDb() {
        if (null != mDbData)
            return true;
        synchronized (this) {
            if (null != mDbData)
                return true;
            return _initDb();
        }
    }

    @Override
    public void unInitDb() {
        synchronized (this) {
            if (mDbData != null) {
                MyDBData tmpData = mDbData;
                // 必须先置空，保证别的线程totally能拿到空
                mDbData = null;
                if (tmpData.mDb != null) {
                    tmpData.mDb.releaseReference();
                }
                if (tmpData.mDbOpenHelper != null) {
                    tmpData.mDbOpenHelper.myClose();
                }
            }
            
            mDbLastInitTime = 0;
        }
    }

    @Override
    public SQLiteDatabase getDatabase() {
        MyDBData data = getDatabaseData();
        return (data != null ? data.mDb : null);
    }

    @Override
    public MyDBData getDatabaseData() {
        // initDb may leave the holder null when the file is missing or the retry window is still
        // open, so callers can get null here.
        initDb();
        return mDbData;
    }

    @Override
    public MyDBData getDatabaseAndAcquireReference() {
        MyDBData result = null;
        synchronized (this) {
            result = getDatabaseData();
            if (result != null && result.mDbOpenHelper != null) {
                result.mDbOpenHelper.acquireReference();
            }
        }
        return result;
    }

    private boolean _initDb() {
        if (mDbData != null) {
            return true;
        }

        long ticks = System.currentTimeMillis();

        // 1. 最初的初始化
        if (0 == mDbLastInitTime) {
            initDbProcess(ticks);
        }
        // 2. sys_time >= init_time的时候
        else if (ticks >= mDbLastInitTime) {
            long delt = ticks - mDbLastInitTime;

            if (delt > DB_RETRY_INTERVAL) {
                initDbProcess(ticks);
            }
        }
        // 3. sys_time < init_time的时候 证明系统时间被修改过
        else {
            initDbProcess(ticks);
        }

        return mDbData != null;
    }
    
    MyDBData initWritableOrReadableDb(String strDbName, boolean isWritable) {
        MyDBData result = new MyDBData();
        do {
            if (TextUtils.isEmpty(strDbName)) {
                break;
            }
            
            result.mDbOpenHelper = getOpenHelper(strDbName);
            if (result.mDbOpenHelper != null) {
                try {
                    // Any SQLiteException leaves mDb null but keeps the helper, which
                    // initDbProcess treats as failure.
                    if (isWritable) { 
                        result.mDb = result.mDbOpenHelper.myGetWritableDatabase();
                    } else { 
                        result.mDb = result.mDbOpenHelper.myGetReadableDatabase();
                    }
                } catch (SQLiteException e) { 
                    e.printStackTrace();
                }
            }
        } while (false);
        return result;
    }

    private void initDbProcess(long ticks) {
        // 只初始化默认数据库
        do {
            String defaultDbName = getDefaultDbName();
            String defaultDbPath = getDefaultDbFilePath();
            
            MyDBData initResult = realInitDb(defaultDbName, defaultDbPath);
            
            // Only a holder with an open database is published; its extra reference is dropped in
            // unInitDb.
            if (initResult != null && initResult.mDb != null) {
                initResult.mDb.acquireReference();
                mDbData = initResult;
            }
        } while (false);
        
        // Stamped even when the file was absent, so a file that appears later is normally picked
        // up only after the two-minute window.
        mDbLastInitTime = ticks;
    }

    private MyDBData realInitDb(String dbName, String dbPath) {
        MyDBData result = null;
        do {
            if (TextUtils.isEmpty(dbName) || TextUtils.isEmpty(dbPath)) {
                break;
            }
            // 数据库文件不存在时不新建
            File dbFile = new File(dbPath);
            // Unlike the cache database, a missing file returns null here instead of being
            // created.
            if (!dbFile.exists()) {
                break;
            }
            
            result = initWritableOrReadableDb(dbName, mIsWritable);
            
        } while (false);
        return result;
    }
}
