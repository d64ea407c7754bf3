/*
 * Saves editor changes with apply: in memory at once, and to disk in the background.
 */
package com.alterel.util;

import android.content.SharedPreferences;

public class SharePreferenceUtil {
	/** 异步写入修改 */
	public static void applyToEditor(SharedPreferences.Editor editor) {
		editor.apply();
	}
}
