/*
 * Holds one process-wide glue object behind a lock and builds residual and cache cloud-query
 * implementations from it. Both create methods fetch the application context from the SDK
 * singleton and throw IllegalStateException when it is null. They then pass the context and the
 * current glue to the implementation and hand it a UUID and the current version from the misc
 * helper. setCleanCloudGlue should therefore run before the create methods, since each query is
 * given whatever glue is stored when it is built.
 */
package com.alterel.cleancloud.core;

import android.content.Context;

import com.alterel.cleancloud.IKCacheCloudQuery;
import com.alterel.cleancloud.IKResidualCloudQuery;
import com.alterel.cleancloud.KCleanCloudGlue;
import com.alterel.cleancloud.core.cache.KCacheCloudQueryImp;
import com.alterel.cleancloud.core.residual.KResidualCloudQueryImpl;
import com.ixvatra.security.AlteRelSDK;

public class KCleanCloudFactroy {

	private static KCleanCloudGlue sCleanCloudGlue = null;
	private static Object sCleanCloudGlueLock = new Object();
	public static void setCleanCloudGlue(KCleanCloudGlue cleanCloudGlue) {
		// A null argument is ignored, so once set the glue can be replaced but never cleared.
		if (null == cleanCloudGlue) {
			return;
		}
		synchronized (sCleanCloudGlueLock) {
			if (cleanCloudGlue != sCleanCloudGlue) {
				sCleanCloudGlue = cleanCloudGlue;
			}
		}
	}
	
	public static KCleanCloudGlue getCleanCloudGlue() {
		synchronized (sCleanCloudGlueLock) {
			return sCleanCloudGlue;
		}
	}
	
	
	public static IKResidualCloudQuery createResidualCloudQuery() {
		Context context = AlteRelSDK.getInstance().getApplicationContext();
		if (null == context) {
			throw new IllegalStateException(
					"AppGlobalData.setApplicationContext()  needs to be called" +
					"before KCleanCloudFactroy.createResidualCloudQuery()");
		}
		KResidualCloudQueryImpl residualCloudQueryImpl =
				new KResidualCloudQueryImpl(context, sCleanCloudGlue);
		residualCloudQueryImpl.setOthers(KCleanCloudMiscHelper.GetUuid(),
				KCleanCloudMiscHelper.getCurrentVersion());
		return residualCloudQueryImpl;
	}
	
	public static void closeAllDatabase(){
        
	}
	

    public static IKCacheCloudQuery createCacheCloudQuery() {
        Context context = AlteRelSDK.getInstance().getApplicationContext();
        if (null == context) {
            throw new IllegalStateException(
                    "AppGlobalData.setApplicationContext()  needs to be called" +
                    "before KCleanCloudFactroy.createResidualCloudQuery()");
        }
        KCacheCloudQueryImp cacheCloudQueryImp =
                new KCacheCloudQueryImp(context, sCleanCloudGlue);
        cacheCloudQueryImp.setOthers(KCleanCloudMiscHelper.GetUuid(),
                KCleanCloudMiscHelper.getCurrentVersion());
        return cacheCloudQueryImp;
    }
}
