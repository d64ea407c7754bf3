/*
 * Maps the SDK's phone locale to the language code used in cloud queries.
 */
package com.alterel.scanengin;

import com.ixvatra.security.AlteRelSDK;

import java.util.Locale;

public class CleanCloudScanHelper {
	/**
	 * 云端查询用的语言: 简体中文 "cn", 繁体中文 "tw", 其余为语言代码 ("en", "de"...)。
	 * 取自SDK的locale, 不能走glue (glue.getCurrentLanguage() 调用的就是这里)
	 */
	public static String getCurrentLanguage() {
		Locale locale = AlteRelSDK.getInstance().GetPhoneLocale();
		String lang = locale.getLanguage().toLowerCase(Locale.US);
		if (lang.equals("zh")) {
			String country = locale.getCountry().toUpperCase(Locale.US);
			// E.g. zh_HK and zh_MO give tw, zh_SG gives cn, and de_DE gives de. Only the country
			// decides, not the script.
			if (country.equals("TW") || country.equals("HK") || country.equals("MO")) {
				return "tw";
			}
			return "cn";
		}
		return lang;
	}
}
