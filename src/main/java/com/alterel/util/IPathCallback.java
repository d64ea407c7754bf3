/*
 * Callback contract receiving one file name per onFile call.
 */
package com.alterel.util;

public interface IPathCallback {
	public void onFile(String fileName);
}
