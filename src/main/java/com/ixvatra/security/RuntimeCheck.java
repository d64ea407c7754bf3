/*
 * Throws when UI config is used from a process other than the app's main process, comparing
 * process names; it checks nothing without a Context or below Android P.
 */
package com.ixvatra.security;

import android.app.Application;
import android.content.Context;
import android.os.Build;

public class RuntimeCheck {
	/** UI 配置只能在主（UI）进程中使用：在其他进程中调用时抛出 IllegalStateException */
	public static void CheckUiProcess() {
		Context ctx = AlteRelSDK.getInstance().getApplicationContext();
		// Application.getProcessName exists only from API 28 (P), so older releases skip the
		// check.
		if (ctx == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			return;
		}
		String uiProcess = ctx.getApplicationInfo().processName;
		String process = Application.getProcessName();
		if (uiProcess != null && process != null && !uiProcess.equals(process)) {
			throw new IllegalStateException("UI config used in process " + process + ", not in " + uiProcess);
		}
	}
}
