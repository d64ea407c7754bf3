/*
 * Sends residual directory queries to a cloud server and stores the decoded answers in the query
 * objects themselves. The constructor chooses the abroad or the normal URL list and the matching
 * query type. The base class calls getPostData to encode the batch, then decodeResultData to apply
 * the response.
 */
package com.alterel.cleancloud.core.residual;

import android.content.Context;

import com.alterel.cleancloud.IKResidualCloudQuery;
import com.alterel.cleancloud.KCleanCloudGlue;
import com.alterel.cleancloud.core.base.CleanCloudNetWorkBase;
import com.alterel.cleancloud.core.base.KNetWorkHelper;
import com.alterel.cleancloud.core.commondata.KPostConfigData;

import java.util.Collection;

class KResidualNetWorkQuery
    extends CleanCloudNetWorkBase<IKResidualCloudQuery.DirQueryData, IKResidualCloudQuery.IDirQueryCallback> {
    public KResidualNetWorkQuery(Context ctx, KCleanCloudGlue glue) {
        super(ctx, glue, KResidualDef.DIR_QUERY_URLS, KResidualDef.DIR_ABROAD_QUERY_URLS);
        // 2: abroad directory server, 1: normal directory server
        if(isUseAbroadServer()){
        	setQueryType(2);
        }
        else{
        	setQueryType(1);
        }
    }

    @Override
    protected byte [] getPostData(
            KPostConfigData config,
            Collection<IKResidualCloudQuery.DirQueryData> data_list,
            IKResidualCloudQuery.IDirQueryCallback callback) {
        // Encodes the whole directory batch with the channel id, version, language and uuid from
        // config, using config's post-data key.
        return KDirQueryDataEnDeCode.getPostData(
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
            Collection<IKResidualCloudQuery.DirQueryData> data_list,
            KNetWorkHelper.PostResult post_result)
    {
        // Applies the decoded response to the entries in data_list and returns whether decoding
        // succeeded. It uses config's response key, which is separate from the post key.
        return KDirQueryDataEnDeCode.decodeAndsetResultToQueryData(
                post_result.mResponse,
                config.mResponseDecodeKey,
                data_list);
    }
}
