/*
 * Groups static native entry points whose parameters include paths, a depth, an IProgressCtrl, and
 * lists, long arrays or callbacks, plus one Java helper that decodes bytes as UTF-8.
 */
package com.alterel.util;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class FileScanner {

	public static native boolean a(String basePath, int depth,
			IProgressCtrl ctrl, List<String> paths, List<String> filters);

	public static native void a(String basePath, int depth,
			IProgressCtrl ctrl, long[] total, List<String> exts);

	public static native void b(String basePath, int depth,
			IProgressCtrl ctrl, long[] total, List<String> exts,
			IPathSizeCallback callback);

	public static native NativeEntryList a(String path,
			INameFilter filter);

	/**
	 * utf-8
	 */
	public static String decodeUtf8(byte[] buff) {
		// Returns null only if the charset is unsupported; Java platforms are required to support
		// UTF-8, so the normal result is the decoded string.
		String string = null;
		try {
			string = new String(buff, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		}
		return string;
	}

	public static native boolean a(String path);
}
