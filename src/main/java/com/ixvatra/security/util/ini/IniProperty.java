package com.ixvatra.security.util.ini;

/** section 下的一个配置项: key = value, 及其在 section 内容中的行号 */
class IniProperty {
	private final String key;
	private final String value;
	private final int position;

	IniProperty(String key, String value, int position) {
		this.key = key;
		this.value = value;
		this.position = position;
	}

	String getKey() {
		return key;
	}

	String getValue() {
		return value;
	}

	/** section 内容中的行号 */
	int getPosition() {
		return position;
	}
}
