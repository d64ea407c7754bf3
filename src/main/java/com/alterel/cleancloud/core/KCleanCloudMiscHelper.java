/*
 * Static helpers for values sent with cloud queries: a device id that is derived once and cached,
 * the app version code, and the current network type. All three are read through the SDK's
 * application context.
 */
package com.alterel.cleancloud.core;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.alterel.cleancloud.core.base.ConnectionTypeUtil;
import com.ixvatra.security.AlteRelSDK;
import com.ixvatra.security.Env;

import java.security.MessageDigest;
import java.util.UUID;

public class KCleanCloudMiscHelper {
	private static String sUuid = null;

	/** 设备标识: ANDROID_ID 的 md5, 32位小写十六进制 */
	public static synchronized String GetUuid() {
		if (sUuid != null) {
			return sUuid;
		}
		String androidId = null;
		Context ctx = AlteRelSDK.getInstance().getApplicationContext();
		if (ctx != null) {
			androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (TextUtils.isEmpty(androidId)) {
			androidId = UUID.randomUUID().toString();
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(androidId.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				// Masking with 0xff turns the signed byte into 0 to 255, so %02x gives exactly two
				// digits; for example, byte -1 becomes ff and not ffffffff.
				sb.append(String.format("%02x", b & 0xff));
			}
			sUuid = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return UUID.randomUUID().toString().replace("-", "");
		}
		return sUuid;
	}

	public static int getCurrentVersion() {
		return Env.getVersionCode(AlteRelSDK.getInstance().getApplicationContext());
	}

	public static int getConnectionType() {
		// initialize stores only the first non-null context, so repeating it on each call is
		// cheap.
		ConnectionTypeUtil.initialize(AlteRelSDK.getInstance().getApplicationContext());
		return ConnectionTypeUtil.getConnectionType();
	}
}
