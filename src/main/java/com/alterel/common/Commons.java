/*
 * Static helpers the SDK uses to read device and package state: SIM operator codes,
 * installed-package checks, random numbers, locale, Android ID, channel id, app flags, campaign
 * tracking time, file dumping, CPU count and system properties. Several methods read the
 * AlteRelSDK singleton's application context or ServiceConfigManager, so the SDK must be
 * initialised first. getMCC and getMNC split the same operator string. getCompeteProductMask
 * builds its bits from repeated isHasPackage calls, and the CPU count is cached in a static field.
 */
package com.alterel.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alterel.configmanager.ServiceConfigManager;
import com.alterel.func.cache.LocalStringDBUtil;
import com.ixvatra.security.AlteRelSDK;
import com.ixvatra.security.update.Base64;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Random;
import java.util.regex.Pattern;

public final class Commons {
	public static final int START_INTENT_SUCCESS = 0;
	public static final int START_INTENT_FAILED_NO_ACTIVITY_FOUND = -1;
	public static final int START_INTENT_FAILED_NOT_EXPORTED = -2;

	/**
	 * 获得SIM卡运营商的MCC码，即前3位数字；不可用时返回null
	 */
	public static String getMCC(Context context) {
		if (context == null)
			return null;
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String mcc_mnc = tm.getSimOperator();
		StringBuilder mcc = null;
		// The operator string is MCC followed by MNC, so a value such as "12345" yields "123";
		// strings shorter than 3 characters give null.
		if (null != mcc_mnc && mcc_mnc.length() >= 3) {
			mcc = new StringBuilder();
			mcc.append(mcc_mnc, 0, 3);
			return mcc.toString();
		} else {
			return null;
		}
	}

	/**
	 * 获得SIM卡运营商的MNC码，即第4、5位数字；不可用时返回null
	 */
	public static String getMNC(Context context) {
		if (context == null)
			return null;
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String mcc_mnc = tm.getSimOperator();
		StringBuilder mnc = null;
		// Characters at index 3 and 4 form the MNC, e.g. "12345" gives "45"; anything shorter than
		// 5 characters gives null.
		if (null != mcc_mnc && mcc_mnc.length() >= 5) {
			mnc = new StringBuilder();
			mnc.append(mcc_mnc, 3, 5);
			return mnc.toString();
		} else {
			return null;
		}
	}

	public static boolean isHasPackage(Context c, String packageName) {
		if (null == c || null == packageName) {
			return false;
		}

		// getPackageInfo throws when the package is absent; any exception counts as not installed,
		// and GET_GIDS does not affect the existence test.
		boolean bHas = true;
		try {
			c.getPackageManager().getPackageInfo(packageName, PackageManager.GET_GIDS);
		} catch (Exception e) {
			bHas = false;
		}

		return bHas;
	}

	/**
	 * Clock-seeded at class load and shared by all random() callers; the lock serialises access,
	 * giving values in [0.0, 1.0).
	 */
	private static Random mRandObj = new Random(System.currentTimeMillis());

	public static double random() {
		double d = 0;
		synchronized (mRandObj) {
			d = mRandObj.nextDouble();
		}
		return d;
	}

	public static String getLocalStringResourceOfDatabaseStringData(
			String dbFileName, String resName, int rawResType,
			String ourResPkgName) {
		return LocalStringDBUtil
				.getInstance()
				.getLocalStringResourceOfDatabaseStringDataWithCacheDB(dbFileName,
						resName, rawResType, ourResPkgName, null);
	}

	// 语言_国家
	public static String getPhoneLanguage() {
		// Joins language and country with an underscore, e.g. "en" and "US" give "en_US"; an empty
		// country leaves a trailing "_".
		String mStrPhoneLanguage = AlteRelSDK.getInstance().GetPhoneLocale()
				.getLanguage();
		mStrPhoneLanguage += "_";
		mStrPhoneLanguage += AlteRelSDK.getInstance().GetPhoneLocale()
				.getCountry();

		return mStrPhoneLanguage;
	}

	public static String GetAndroidID() {
		try {
			ContentResolver cr = AlteRelSDK.getInstance()
					.getApplicationContext().getContentResolver();
			// Any failure, including an unavailable SDK context, yields an empty string rather
			// than an exception.
			return Settings.System.getString(cr, "android_id");
		} catch (Exception e) {
			return "";
		}
	}

	public static int GetSDKLevel() {
		return Build.VERSION.SDK_INT;
	}

	public static String getChannelIdString() {
		Integer cn = getChannelId();
		return cn.toString();
	}

	public static String getChannelId2String() {
		return getChannelIdString();
	}

	public static synchronized int getChannelId() {

		return 203003;
	}


	/**
	 * 返回该app是否是用户app
	 * @param info
	 * @return
	 */
	public static boolean isUserApp(ApplicationInfo info) {
		// The two flag tests are exact complements: neither FLAG_SYSTEM nor
		// FLAG_UPDATED_SYSTEM_APP means a user app, either one means a system app.
		return (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0
				&& (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
	}

	/**
	 * 返回该app是否是系统app（含已更新的系统app）
	 * @param info
	 * @return
	 */
	public static boolean isSystemApp(ApplicationInfo info) {
		return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0
				|| (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
	}

	// 活动跟踪时间（秒）：未设置返回-1，负值返回-2，超出int范围时取Integer.MAX_VALUE
	public static int getCampaignTrackingTimeSeconds() {
		ServiceConfigManager serviceConfigMgr = ServiceConfigManager
				.getInstanse(AlteRelSDK.getInstance()
						.getApplicationContext());

		// Stored in milliseconds: -1 (not set) stays -1, other negatives give -2, and division
		// truncates, e.g. 90500 ms gives 90 seconds.
		long time = serviceConfigMgr.getCampaignTrackingTime();
		if (-1 == time) {
			return -1;
		}

		if (time < 0) {
			return -2;
		}
		time = time / 1000;

		// Seconds can still exceed int range, and a plain cast would wrap to a wrong value.
		if (time > Integer.MAX_VALUE) {

			return Integer.MAX_VALUE;
		}

		return (int) time;
	}

	public static boolean beInstalledInSystem(Context context) {
		return true;
	}

	public static boolean dump(String string, File to) {
		return dump(string, to, false);
	}

	public static boolean dump(String string, File to,
			boolean bAppend) {
		// Missing parent directories are created first; if that fails nothing is written and false
		// is returned.
		File toDir = to.getParentFile();
		if (!toDir.exists()) {
			if (!toDir.mkdirs()) {
				return false;
			}
		}
		FileWriter fw = null;
		try {
			fw = new FileWriter(to, bAppend);
			fw.write(string);
		} catch (IOException e) {
			e.printStackTrace();
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e1) {
				}
			}
			return false;
		}
		// Once the write succeeded, a failing flush or close is only logged and the method still
		// returns true.
		try {
			fw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Cached CPU count; 0 means not yet computed, so the first call scans sysfs and later calls
	 * return the stored value.
	 */
	private static int mCpuNum = 0;

	/**
	 * get cpu num, counted from the cpuN entries under /sys/devices/system/cpu
	 * 
	 * @return
	 */
	public static int getCpuNum() {
		if (mCpuNum > 0) {
			return mCpuNum;
		}
		File cpuDev = new File("/sys/devices/system/cpu");
		if (!cpuDev.exists() || 
				!cpuDev.isDirectory()) {
			mCpuNum = 1;
			return mCpuNum;
		}
		
		// Lists only names of the form cpu plus digits, so cpu0..cpu3 give 4 while cpufreq or
		// cpuidle are skipped; a null or empty listing falls back to 1, as a missing directory
		// does.
		String[] cpuInfo = cpuDev.list(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				if (TextUtils.isEmpty(filename)) {
					return false;
				}
				return Pattern.matches("cpu\\d+", filename);
			}
		});
		if (null == cpuInfo ||
				0 == cpuInfo.length) {
			mCpuNum = 1;
			return mCpuNum;
		}
		mCpuNum = cpuInfo.length;
		return mCpuNum;
	}

	/**
	 * 
	 * (标记)与当前正版有竞争关系的产品.每拥有其中一款产品的时候，bit就会变成1.
	 * 
	 * @param ctx
	 * @return
	 */
	public static int getCompeteProductMask(Context ctx) {
		if (null == ctx) {
			return 0;
		}
		// Base64-encoded package names; index i decides bit i of the result, so entry order must
		// not change. The 21 entries use bits 0 to 20.
		final String[] pkgNamesBase64 = {
				"Y29tLnFpaG9vMzYwLm1vYmlsZXNhZmU=",
				"Y29tLnFpaG9vMzYwLm1vYmlsZXNhZmVfbXRrNjU3Mw==",
				"Y29tLnFpaG9vMzYwLm1vYmlsZXNhZmUub3B0aQ==",
				"Y29tLnRlbmNlbnQucXFwaW1zZWN1cmU=",
				"Y24ub3BkYS5hLnBob25vYWxidW1zaG91c2hvdQ==",
				"Y29tLnFpaG9vLnNlY3VyaXR5",
				"Y29tLnJlY2hpbGQuYWR2YW5jZWR0YXNra2lsbGVy",
				"Y29tLmxvb2tvdXQ=",
				"Y29tLnRydXN0Z28ubW9iaWxlLnNlY3VyaXR5",
				"Y29tLmFudGl2aXJ1cw==",
				"Y29tLmF2YXN0LmFuZHJvaWQubW9iaWxlc2VjdXJpdHk=",
				"Y29tLmxiZS5zZWN1cml0eQ==",
				"Y29tLmRyd2ViLnBybw==",
				"Y29tLmRyd2Vi",
				"Y29tLnFpaG9vLm1zYWZlX3R3",
				"Y29tLnBzYWZlLm1zdWl0ZQ==",
				"Y29tLmRpYW54aW5vcy5vcHRpbWl6ZXIuZHVwbGF5",
				"Y29tLmF2Zy5jbGVhbmVy",
				"Y29tLnBpcmlmb3JtLmNjbGVhbmVy",
				"Y29tLmFuZHJvaWQudmVuZGluZw==",
				"Y29tLnFpaG9vLmNsZWFuZHJvaWQ=",
				};
		
		int rst = 0;
		for (int i = 0; i < pkgNamesBase64.length; ++i) {
			if (isHasPackage(ctx, new String(Base64.decode(pkgNamesBase64[i])))) {
				// Each installed package sets its own bit, e.g. finding entries 0 and 2 gives
				// binary 101, i.e. 5; none installed gives 0.
				rst |= (1 << i);
			}
		}
		return rst;
	}
	
	static Random randomG = null;
	public static int random(int i) {
		if (randomG == null) {
			randomG = new Random(System.currentTimeMillis());
		}
		return randomG.nextInt(i);
	}
	
	public static int random(int startNo, int endNo) {
		if (randomG == null) {
			randomG = new Random(System.currentTimeMillis());
		}
		// Result lies in [startNo, endNo); endNo must exceed startNo, e.g. (5, 8) yields 5, 6 or
		// 7. Both bounded methods share a lazily created generator.
		return startNo + randomG.nextInt(endNo - startNo);
	}

	public static String getSystemProperty(String sp, String def) {
		String s = SystemProperties.get(sp);

		return TextUtils.isEmpty(s) ? def : s;
	}

	public static String brand() {
		return getSystemProperty("ro.product.brand", Build.BRAND).replace("&", "_");
	}

	public static String model() {
		return getSystemProperty("ro.product.model", Build.MODEL).replace("&", "_");
	}

	public static String SERIAL() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return Build.SERIAL;
		}
		return "";
	}
	
}
