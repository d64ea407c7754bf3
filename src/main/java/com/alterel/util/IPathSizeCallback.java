/*
 * Callback contract receiving a path and a long, taken by FileScanner.b.
 */
package com.alterel.util;

public interface IPathSizeCallback {
	public void onPathSize(String path, long attr);
}
