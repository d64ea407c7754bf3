/*
 * Stop-query contract passed to each scanning method in FileScanner.
 */
package com.alterel.util;

public interface IProgressCtrl {
	public boolean isStop();
}
