/*
 * Loads the native library named by LIB_NAME through LibLoader and returns false instead of
 * throwing when any Exception or Error occurs.
 */
package com.alterel.common;

import com.ixvatra.security.util.LibLoader;

public class KcmutilSoLoader {
	public static final String LIB_NAME = "kcmutil";
	
	public synchronized static boolean doLoad(boolean rptFailInfo) {
		boolean success = false;
		try {
			LibLoader.getInstance().loadLibrary(LIB_NAME);
			success = true;
		} catch (Exception e) {
			success = false;
		} catch (java.lang.Error er) {
			success = false;
		}
		return success;
	}
}
