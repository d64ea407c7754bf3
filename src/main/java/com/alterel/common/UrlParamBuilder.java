/*
 * Builds the query-string suffixes for the SDK's request URLs. getUrlParam assembles the shared
 * fields from locale, the selected language, SIM codes, update versions, build info, network type,
 * channel id, package name and current time. Every other public method either returns it unchanged
 * or appends feature-specific fields after it. Values come from the AlteRelSDK context,
 * ServiceConfigManager, UpdateManager and Commons, so the SDK must be initialised before any call.
 */
package com.alterel.common;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alterel.configmanager.ServiceConfigManager;
import com.alterel.settings.LanguageCountry;
import com.ixvatra.security.AlteRelSDK;
import com.ixvatra.security.update.UpdateManager;
import com.ixvatra.security.util.NetworkUtil;

public final class UrlParamBuilder {

	public static String getPushUrlParam() {
		return getUrlParam();
	}

	public static String getAdMobUrlParam(String adMobType) {
		String strUrlParam = getUrlParam();

		strUrlParam += "&adtype=";
		strUrlParam += adMobType;

		return strUrlParam;
	}

	public static String getCloudCfgUrlParam(String cloudType) {
		ServiceConfigManager serviceConfigMgr = ServiceConfigManager
				.getInstanse(AlteRelSDK.getInstance()
						.getApplicationContext());
		// cloudType selects both the stored file version and the cloudcfgtype value, e.g.
		// "&cloudcfgtype=x&fileversion=3".
		String version = serviceConfigMgr.getCloudCfgVersion(cloudType);

		return getUrlParam() + "&cloudcfgtype=" + cloudType + "&fileversion="
				+ version;
	}

	public static String getGiftBoxUrlParam() {
		String strUrlParam = getUrlParam();

		// Removes every "?", so the result starts with "phonelanguage=" when a language is
		// present.
		return strUrlParam.replace("?", "");
	}

	public static String getMainRecommendedUrlParam() {
		return getUrlParam() + "&recommendedtype=" + "mainrecommendation";
	}

	public static String getFuncRecommendedUrlParam() {
		return getUrlParam() + "&recommendedtype=" + "funcrecommendation";
	}

	public static String getVersionApkNewUrlParam() {
		return getUrlParam();
	}

	public static String getVersionData2UrlParam() {
		return getUrlParam();
	}
	
	public  static String getInternalPushUrlParam(){
		return getUrlParam();
	}
	
	public static String getRepPrivateDataUrlParam(){
		return getUrlParam() + "&recommendedtype=" + "dpr";
	}

	public static String getFilterListUrlParam() {

		// Each version is appended only when non-null; an empty string still adds its field name
		// with no value.
		String strDbVersion = UpdateManager.getInstance().getDataVersion();
		Context context = AlteRelSDK.getInstance().getApplicationContext();
		String strJsonVersion = ServiceConfigManager.getInstanse(context)
				.getFilterListVersion(null);

		String output = getUrlParam();

		if (strDbVersion != null) {
			output += "&dbversion=";

			output += strDbVersion;
		}

		if (strJsonVersion != null) {
			output += "&jsonversion=";

			output += strJsonVersion;
		}

		return output;
	}

	public static String getUrlParam() {
		Context context = AlteRelSDK.getInstance().getApplicationContext();

		StringBuilder urlParamBuilder = new StringBuilder();
		String str = "";
		// 语言_国家
		str = Commons.getPhoneLanguage();
		// The first field carries the leading "?"; if the phone language is empty, the string
		// begins with "&cmlanguage=" or a later field instead.
		if (!TextUtils.isEmpty(str)) {

			urlParamBuilder.append("?phonelanguage=");
			urlParamBuilder.append(str.replace(" ", ""));
		}

		str = getCMLanguageParam(context);
		if (!TextUtils.isEmpty(str)) {

			urlParamBuilder.append("&cmlanguage=");
			urlParamBuilder.append(str);
		}

		// MCC，MNC
		str = Commons.getMCC(context);
		if (!TextUtils.isEmpty(str)) {

			urlParamBuilder.append("&mcc=");
			urlParamBuilder.append(str);
		}

		str = Commons.getMNC(context);
		if (!TextUtils.isEmpty(str)) {

			urlParamBuilder.append("&mnc=");
			urlParamBuilder.append(str);
		}

		// apkversion
		str = UpdateManager.getInstance().getApkVersion();
		if (!TextUtils.isEmpty(str)) {

			urlParamBuilder.append("&apkversion=");
			// Spaces are removed from free-text values such as versions and model, e.g. a model
			// "Ab C1" becomes "AbC1".
			urlParamBuilder.append(str.replace(" ", ""));
		}


		// dataversion
		str = UpdateManager.getInstance().getDataVersion();
		if (!TextUtils.isEmpty(str)) {

			urlParamBuilder.append("&dataversion=");
			urlParamBuilder.append(str.replace(" ", ""));
		}

		// android版本
		str = Build.VERSION.RELEASE;
		if (!TextUtils.isEmpty(str)) {

			urlParamBuilder.append("&sdkversion=");
			urlParamBuilder.append(str.replace(" ", ""));
		}

		// Phone Model
		str = Build.MODEL;
		if (!TextUtils.isEmpty(str)) {

			urlParamBuilder.append("&device=");
			urlParamBuilder.append(str.replace(" ", ""));
		}

		// 是否联网 - Net state: wifi | normal
		urlParamBuilder.append("&networkstate=");
		urlParamBuilder.append(NetworkUtil.IsWifiNetworkAvailable(context) ? "wifi"
				: "normal");

		// channel id
		str = Commons.getChannelIdString();
		if (!TextUtils.isEmpty(str)) {

			urlParamBuilder.append("&channelid=");
			urlParamBuilder.append(str.replace(" ", ""));
		}

		// package name
		str = "com.alterel.sdk";
		// The package value is fixed, so this branch always runs.
		if (!TextUtils.isEmpty(str)) {

			urlParamBuilder.append("&pkg=");
			urlParamBuilder.append(str.replace(" ", ""));
		}

		// currenttime is always the last field, in milliseconds since the epoch.
		long time = System.currentTimeMillis();

		urlParamBuilder.append("&currenttime=");
		urlParamBuilder.append(Long.toString(time));

		return urlParamBuilder.toString();
	}

	public static String getCMLanguageParam(Context context) {
		LanguageCountry languageCountryInfo = ServiceConfigManager.getInstanse(
				context).getLanguageSelected(context);

		// 语言
		String cmLanguage = languageCountryInfo.getLanguage();
		// Returns language_country, e.g. "pt" and "BR" give "pt_BR", or just the language when
		// country is empty; an empty language returns null, which getUrlParam then omits.
		if (!TextUtils.isEmpty(cmLanguage)) {
			String country = languageCountryInfo.getCountry();
			if (!TextUtils.isEmpty(country)) {
				// 语言_国家
				cmLanguage += "_";
				cmLanguage += country;
			}

			return cmLanguage.replace(" ", "");
		}

		return null;
	}
}
