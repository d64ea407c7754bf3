/*
 * Exposes one static entry point. It initializes the SDK with the given context when the SDK has
 * no application context yet. It then has UninstallRemainInfo collect the package's residual
 * directories and returns them as an array.
 */
package com.alterel;

import android.content.Context;

import com.alterel.cleanhelper.UninstallRemainInfo;
import com.ixvatra.security.AlteRelSDK;

public class CleanHelper {

	/**
	 * 查询已卸载应用在sd卡上残留的目录
	 * @param includeAlert 为false时不含需要提示用户的目录
	 * @return 存在的残留目录的绝对路径，不会为null
	 */
	public static String[] getResidualFilePaths(String pkgName, Context context, boolean includeAlert) {
		if (null == AlteRelSDK.getInstance().getApplicationContext()) {
			AlteRelSDK.getInstance().Initialize(context);
		}
		UninstallRemainInfo remainInfo = new UninstallRemainInfo(pkgName, context);
		remainInfo.setIncludeALert(includeAlert);
		remainInfo.getUninstallRemainInfo();
		// toArray with a zero-length array lets the list allocate a String[] of the right size, so
		// an empty list yields an empty array.
		return remainInfo.mFileList.toArray(new String[0]);
	}
}
