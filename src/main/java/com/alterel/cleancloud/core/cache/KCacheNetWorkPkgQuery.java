/*
 * Runs package cache queries over the network. The base class is given two URL sets, a default one
 * and an abroad one. The two overrides delegate to KCachePkgQueryDataEnDeCode: one builds the post
 * body from the post config fields, and the other decodes the response with the config's decode
 * key, passing along the same query collection that was encoded.
 */
package com.alterel.cleancloud.core.cache;

import android.content.Context;

import com.alterel.cleancloud.IKCacheCloudQuery;
import com.alterel.cleancloud.KCleanCloudGlue;
import com.alterel.cleancloud.core.base.CleanCloudNetWorkBase;
import com.alterel.cleancloud.core.base.KNetWorkHelper;
import com.alterel.cleancloud.core.commondata.KPostConfigData;

import java.util.Collection;

class KCacheNetWorkPkgQuery extends CleanCloudNetWorkBase<IKCacheCloudQuery.PkgQueryData,IKCacheCloudQuery.IPkgQueryCallback> {

    public KCacheNetWorkPkgQuery(Context context,KCleanCloudGlue cleanCoundGlue) {
        super(context,cleanCoundGlue,
                KCacheDef.CACHE_QUERY_URLS,
                KCacheDef.CACHE_ABROAD_QUERY_URLS
        );
        // The query type follows the server choice exposed by the base class: 6 for the abroad
        // server, 5 otherwise.
        if (isUseAbroadServer()) {
            setQueryType(6);
        } else {
            setQueryType(5);
        }
    }

    /**
     * The channel, version, language, uuid and encode key all come from the per-post config data.
     */
    @Override
    protected byte[] getPostData(
            KPostConfigData configData,
            Collection<IKCacheCloudQuery.PkgQueryData> datas,
            IKCacheCloudQuery.IPkgQueryCallback callback) {
        return KCachePkgQueryDataEnDeCode.getPostData(
                datas,
                configData.mChannelId,
                configData.mVersion,
                configData.mLang,
                configData.mUuid,
                configData.mPostDataEnCodeKey );
    }

    /**
     * Returns the decoder's success flag for the response bytes.
     */
    @Override
    protected boolean decodeResultData(
            KPostConfigData configData,
            Collection<IKCacheCloudQuery.PkgQueryData> datas,
            KNetWorkHelper.PostResult postResult) {
        return KCachePkgQueryDataEnDeCode.decodeAndsetResultToQueryData(
                postResult.mResponse,
                configData.mResponseDecodeKey,
                datas);
    }
}
