/*
 * Answers a residual query for one package in two network rounds. The package round returns
 * encoded directory strings; each is turned into a relative path and checked under the sd card
 * root, and only existing folders go into a second directory round whose answers land in the
 * DirQueryData linked from each item. setOthers must come before initialize, which builds both
 * network queries, and setLanguage after it.
 */
package com.alterel.cleancloud.core.residual;

import android.content.Context;
import android.text.TextUtils;

import com.alterel.cleancloud.CleanCloudQueryStatistics;
import com.alterel.cleancloud.IKResidualCloudQuery;
import com.alterel.cleancloud.KCleanCloudGlue;
import com.alterel.cleancloud.core.KCleanCloudMiscHelper;
import com.alterel.cleancloud.core.base.CleanCloudPathConverter;
import com.alterel.cleancloud.core.util.KQueryMd5Util;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;

/**
 * 残留云端查询: 先按包名查出目录(md5路径串)，还原成sd卡上存在的目录后，再查这些目录的清理信息。
 * 全部在调用线程里同步完成，不开线程也不打开数据库。
 */
public class KResidualCloudQueryImpl implements IKResidualCloudQuery {
    private final Context mContext;
    private final KCleanCloudGlue mCleanCloudGlue;
    /**
     * Holds the sd card root set by setSdCardRootPath; used to decode directory strings and to
     * build full paths for the existence check.
     */
    private final CleanCloudPathConverter mPathConverter = new CleanCloudPathConverter();
    private KResidualNetWorkPkgQuery mPkgNetQuery;
    private KResidualNetWorkQuery mDirNetQuery;
    private String mUuid;
    private int mVersion;
    private String mLanguage;

    public KResidualCloudQueryImpl(Context context, KCleanCloudGlue cleanCloudGlue) {
        mContext = context;
        mCleanCloudGlue = cleanCloudGlue;
    }

    public void setOthers(String uuid, int version) {
        mUuid = uuid;
        mVersion = version;
    }

    @Override
    public boolean initialize() {
        mPkgNetQuery = new KResidualNetWorkPkgQuery(mContext, mCleanCloudGlue);
        mDirNetQuery = new KResidualNetWorkQuery(mContext, mCleanCloudGlue);
        // uuid and version are copied into the network queries here, so later setOthers calls take
        // effect only after initialize runs again.
        mPkgNetQuery.setOthers(mUuid, mVersion);
        mDirNetQuery.setOthers(mUuid, mVersion);
        return true;
    }

    /** 须在initialize之后调用 */
    @Override
    public boolean setLanguage(String language) {
        mLanguage = language;
        mPkgNetQuery.setLanguage(language);
        mDirNetQuery.setLanguage(language);
        return true;
    }

    @Override
    public boolean setSdCardRootPath(String path) {
        mPathConverter.setSdCardRootPath(path);
        return true;
    }

    @Override
    public PkgQueryData syncQueryByPkgName(String pkgName, boolean forceNetQuery, long timeout) {
        long begin = System.currentTimeMillis();
        PkgQueryData data = new PkgQueryData();
        data.mPkgName = pkgName;
        data.mLanguage = mLanguage;
        // -1 is the starting error code before any reply is decoded.
        data.mErrorCode = -1;
        KResidualCommonData.PkgQueryInnerData innerData = new KResidualCommonData.PkgQueryInnerData();
        innerData.mPkgNameMd5 = KQueryMd5Util.getPkgQueryMd5(pkgName);
        data.mInnerData = innerData;

        KResidualPkgQueryStatistics pkgStatistics = new KResidualPkgQueryStatistics(mCleanCloudGlue, 3);
        pkgStatistics.setNetWorkType(KCleanCloudMiscHelper.getConnectionType());
        boolean success = mPkgNetQuery.query(Collections.singletonList(data), null, (int) timeout);
        pkgStatistics.reportStatisticsToServer();
        // The success check comes first so mResult is not read after a failed query; any result
        // other than 3 ends the lookup with the package answer alone.
        if (!success || data.mResult.mQueryResult != 3) {
            return data;
        }

        LinkedList<DirQueryData> dirDatas = new LinkedList<DirQueryData>();
        for (PkgQueryDirItem item : data.mResult.mPkgQueryDirItems) {
            item.mDir = mPathConverter.getPath(item.mDirString);
            // Items whose string cannot be converted or whose folder is missing are flagged and
            // skipped, so no directory request is sent for them.
            item.mIsDirStringExist = !TextUtils.isEmpty(item.mDir)
                    && new File(mPathConverter.getFullPathFromRelativePath(item.mDir)).exists();
            if (!item.mIsDirStringExist) {
                continue;
            }
            DirQueryData dirData = new DirQueryData();
            dirData.mDirName = item.mDir;
            dirData.mLanguage = mLanguage;
            dirData.mErrorCode = -1;
            KResidualCommonData.DirQueryInnerData dirInnerData = new KResidualCommonData.DirQueryInnerData();
            dirInnerData.mDirNameMd5 = CleanCloudQueryStatistics.getFilePathMd5(item.mDir);
            dirData.mInnerData = dirInnerData;
            item.mDirQueryData = dirData;
            dirDatas.add(dirData);
        }
        // With no existing folders the second round and its statistics are skipped entirely.
        if (!dirDatas.isEmpty()) {
            KResidualPkgQueryStatistics dirStatistics = new KResidualPkgQueryStatistics(mCleanCloudGlue, 1);
            dirStatistics.setNetWorkType(KCleanCloudMiscHelper.getConnectionType());
            // The directory round gets what is left of the timeout, e.g. 5000 ms in total with
            // 1200 ms spent leaves 3800 ms.
            mDirNetQuery.query(dirDatas, null, (int) (timeout - (System.currentTimeMillis() - begin)));
            dirStatistics.reportStatisticsToServer();
        }
        return data;
    }
}
