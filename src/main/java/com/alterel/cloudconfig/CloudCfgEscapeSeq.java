package com.alterel.cloudconfig;

public class CloudCfgEscapeSeq {
	/**
	 * Replaces literal "\n" sequences with CRLF line breaks.
	 * */
	public static String escape(String value){
		if(null == value || value.length() <= 0){
			return "";
		}
        // The regex matches a literal backslash then 'n', not a newline character.
        return value.replaceAll("\\\\n", "\r\n");
	}
}
