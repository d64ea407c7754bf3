/*
 * Tells the shared cache-database base class where the residual cache lives: its name, its file in
 * the app's database directory, and a backup copy on external storage. Open helpers come from
 * KPkgQueryDbOpenHelper's static holder. The constructor initializes that holder on every
 * construction, so getOpenHelper can be used once an instance exists.
 */
package com.alterel.cleancloud.core.residual;

import android.content.Context;
import android.text.TextUtils;

import com.alterel.cleancloud.KCleanCloudGlue;
import com.alterel.cleancloud.core.base.CleanCloudCacheDB;
import com.alterel.cleancloud.core.base.IMyDBRefOpenHelper;

import java.io.File;

class KResidualCacheDb extends CleanCloudCacheDB {

    String mDbName;
    Context mContext;
    KCleanCloudGlue mCleanCloudGlue;

    KResidualCacheDb(Context context, KCleanCloudGlue cleanCloudGlue, String dbName) {
        mDbName = dbName;
        mContext = context;
        mCleanCloudGlue = cleanCloudGlue;

        KPkgQueryDbOpenHelper.initialize(context);
    }

    KCleanCloudGlue getCleanCloudGlue() {
        return mCleanCloudGlue;
    }

    @Override
    public IMyDBRefOpenHelper getOpenHelper(String dbName) {
        return KPkgQueryDbOpenHelper.getInstance(dbName);
    }

    @Override
    public String getDefaultDbName() {
        return mDbName;
    }

    @Override
    public String getDefaultDbFilePath() {
        File file = mContext.getDatabasePath(mDbName);
        return file != null ? file.getAbsolutePath() : null;
    }

    /**
     * Returns the full backup path rather than a bare file name, so the backup name and the backup
     * path are the same string.
     */
    @Override
    public String getBackupDbName() {
        return getBackupDbFilePath();
    }

    @Override
    public String getBackupDbFilePath() {
        return getExternalCacheDbPath(mCleanCloudGlue);
    }

    /**
     * Example: storage directory /sdcard and mDbName x.db give /sdcard/cm_cleancloud/desc/x.db. A
     * null glue gives null, and an empty storage value is returned unchanged.
     */
    private String getExternalCacheDbPath(KCleanCloudGlue cleanCloudGlue) {
        String dbPath = null;
        if (cleanCloudGlue != null) {
            dbPath = cleanCloudGlue.getExternalStorageDirectory();
            if (!TextUtils.isEmpty(dbPath)) {
                dbPath += File.separator;
                dbPath += "cm_cleancloud";
                dbPath += File.separator;
                dbPath += "desc";
                dbPath += File.separator;
                dbPath += mDbName;
            }
        }
        return dbPath;
    }

}
