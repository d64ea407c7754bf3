/*
 * Immutable pair, stored exactly as passed, with no case change or null check.
 */
package com.alterel.settings;

/** 语言 + 国家（如 zh / CN），国家可以为空 */
public class LanguageCountry {
	private final String mLanguage;
	private final String mCountry;

	public LanguageCountry(String language, String country) {
		mLanguage = language;
		mCountry = country;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public String getCountry() {
		return mCountry;
	}
}
