package com.alterel.cleancloud.core.cache;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;

public class KCacheUriUtils {
    public static Uri getCachPkgeBaseUri(String providerAuthorities) {

        if (TextUtils.isEmpty(providerAuthorities)) {
            return null;
        }

        String strUri = new StringBuilder().append(ContentResolver.SCHEME_CONTENT).append("://").append(providerAuthorities).append("/").append("cm_cleancloud").append("/").append("cache").append("/").append("cache_pkg").toString();
        return Uri.parse(strUri);
    }


}
