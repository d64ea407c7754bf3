/*
 * Lists installed packages through the SDK application context's PackageManager, with flag 0 so
 * that only basic package fields are filled.
 */
package com.alterel.func.cache;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ixvatra.security.AlteRelSDK;

import java.util.ArrayList;
import java.util.List;

/** 已安装应用列表(SDK context 的 PackageManager) */
public class PackageManagerWrapper {
	private static final PackageManagerWrapper sInstance = new PackageManagerWrapper();

	public static PackageManagerWrapper getInstance() {
		return sInstance;
	}

	/** 已安装的包, 出错时为空列表, 不会返回null */
	public List<PackageInfo> getPkgInfoList() {
		List<PackageInfo> list = null;
		try {
			PackageManager pm = AlteRelSDK.getInstance().getApplicationContext().getPackageManager();
			list = pm.getInstalledPackages(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list != null ? list : new ArrayList<PackageInfo>();
	}
}
