/*
 * Sends a batch of cache package items to the server and gets back show info for them. The class
 * plugs into the shared network base and supplies only two things. It turns the items into a post
 * body, and it writes the decoded response back into the same item objects. Both steps go through
 * KCacheShowInfoQueryDataEnDeCode, using the keys and client fields from the config data that the
 * base passes in.
 */
package com.alterel.cleancloud.core.cache;

import android.content.Context;

import com.alterel.cleancloud.IKCacheCloudQuery.PkgQueryPathItem;
import com.alterel.cleancloud.KCleanCloudGlue;
import com.alterel.cleancloud.core.base.CleanCloudNetWorkBase;
import com.alterel.cleancloud.core.base.KNetWorkHelper;
import com.alterel.cleancloud.core.cache.KCacheCloudQueryImp.CacheQueryShowInfoCallback;
import com.alterel.cleancloud.core.commondata.KPostConfigData;

import java.util.Collection;

class KCacheShowInfoNetQuery
        extends CleanCloudNetWorkBase<PkgQueryPathItem, CacheQueryShowInfoCallback> {
    public KCacheShowInfoNetQuery(Context context, KCleanCloudGlue cleanCloudGlue) {
        super(context, cleanCloudGlue, KCacheDef.SHOWINFO_QUERY_URLS, KCacheDef.SHOWINFO_ABROAD_QUERY_URLS);
        // The base class decides whether the abroad server is used; that query gets type 8 and the
        // domestic one gets type 7.
        if (isUseAbroadServer()) {
            setQueryType(8);
        } else {
            setQueryType(7);
        }
    }

    @Override
    protected byte[] getPostData(KPostConfigData configData, Collection<PkgQueryPathItem> datas, CacheQueryShowInfoCallback callback) {
        return KCacheShowInfoQueryDataEnDeCode.getPostData(datas,
                configData.mChannelId,
                configData.mVersion,
                configData.mLang,
                configData.mUuid,
                configData.mPostDataEnCodeKey);
    }

    @Override
    protected boolean decodeResultData(KPostConfigData configData, Collection<PkgQueryPathItem> datas, KNetWorkHelper.PostResult postResult) {
        // Returns false only when datas is null; otherwise every item gets a result source and
        // type, even when decoding fails.
        return KCacheShowInfoQueryDataEnDeCode.decodeAndsetResultToQueryData(postResult.mResponse,
                configData.mResponseDecodeKey,
                datas);
    }
}
