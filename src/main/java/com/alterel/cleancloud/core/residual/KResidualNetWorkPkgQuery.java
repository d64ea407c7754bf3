/*
 * Sends residual package queries to a cloud server and writes the decoded answers back into the
 * query objects. The constructor picks the abroad or the normal URL list and sets a query type
 * that matches it. The base class calls getPostData to build the request body from the
 * configuration and the batch, then calls decodeResultData on the response.
 */
package com.alterel.cleancloud.core.residual;

import android.content.Context;

import com.alterel.cleancloud.IKResidualCloudQuery;
import com.alterel.cleancloud.KCleanCloudGlue;
import com.alterel.cleancloud.core.base.CleanCloudNetWorkBase;
import com.alterel.cleancloud.core.base.ConnectionTypeUtil;
import com.alterel.cleancloud.core.base.KNetWorkHelper;
import com.alterel.cleancloud.core.commondata.KPostConfigData;

import java.util.Collection;

class KResidualNetWorkPkgQuery
    extends CleanCloudNetWorkBase<IKResidualCloudQuery.PkgQueryData, IKResidualCloudQuery.IPkgQueryCallback> {
    public KResidualNetWorkPkgQuery(Context ctx, KCleanCloudGlue glue) {
        super(ctx, glue, KResidualDef.PKG_QUERY_URLS, KResidualDef.PKG_ABROAD_QUERY_URLS);
        ConnectionTypeUtil.initialize(ctx);
        // 4: abroad package server, 3: normal package server
        if(isUseAbroadServer()){
        	setQueryType(4);
        }
        else{
        	setQueryType(3);
        }
    }

    @Override
    protected byte[] getPostData(
            KPostConfigData config,
            Collection<IKResidualCloudQuery.PkgQueryData> data_list,
            IKResidualCloudQuery.IPkgQueryCallback callback) {
        // The body carries the whole batch plus the channel id, version, language and uuid from
        // config, encoded with config's post key.
        return KPkgQueryDataEnDeCode.getPostData(
                data_list,
                config.mChannelId,
                config.mVersion,
                config.mLang,
                config.mUuid,
                config.mPostDataEnCodeKey);
    }

    @Override
    protected boolean decodeResultData(
            KPostConfigData config,
            Collection<IKResidualCloudQuery.PkgQueryData> data_list,
            KNetWorkHelper.PostResult post_result)
    {
        // Decodes the response with config's response key and stores each result in the matching
        // query object in data_list. The returned boolean reports whether decoding succeeded.
        return KPkgQueryDataEnDeCode.decodeAndsetResultToQueryData(
                post_result.mResponse,
                config.mResponseDecodeKey,
                data_list);
    }
};
