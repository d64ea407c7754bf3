/*
 * Static facade that installs the host glue into the cloud factory and hands out the SDK's
 * application context.
 */
package com.alterel.cleancloud;

import android.content.Context;

import com.alterel.cleancloud.core.KCleanCloudFactroy;
import com.ixvatra.security.AlteRelSDK;

public class KCleanCloudManager {
	public static void setCleanCloudGlue(KCleanCloudGlue glue) {
		KCleanCloudFactroy.setCleanCloudGlue(glue);
	}

	public static Context getApplicationContext() {
		return AlteRelSDK.getInstance().getApplicationContext();
	}
}
