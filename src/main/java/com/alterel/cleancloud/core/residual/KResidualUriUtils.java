/*
 * Builds the base content URIs for the two residual caches from a provider authority. A null or
 * empty authority yields null instead of a URI.
 */
package com.alterel.cleancloud.core.residual;

import android.net.Uri;
import android.text.TextUtils;

public class KResidualUriUtils {
    public static Uri getDirCacheBaseUri(String strProviderAuthorities){
        if(TextUtils.isEmpty(strProviderAuthorities)){
            return null;
        }
        
        String strUri = "content://" + strProviderAuthorities + "/" + "cm_cleancloud" + "/" + "residual" + "/" + "residual_dircache";
        return Uri.parse(strUri);
    }

    public static Uri getPkgCacheBaseUri(String strProviderAuthorities){
        if(TextUtils.isEmpty(strProviderAuthorities)){
            return null;
        }
        
        // Same prefix as the directory URI. Only the last path segment differs, and that segment
        // lets the bridge tell the two caches apart.
        String strUri =  "content://" + strProviderAuthorities + "/" + "cm_cleancloud" + "/" + "residual" + "/" + "residual_pkgcache";
        return Uri.parse(strUri);
    }
}
