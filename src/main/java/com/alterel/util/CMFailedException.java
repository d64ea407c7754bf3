/*
 * Unchecked exception with the four standard constructors; the top-level KCMSQLiteStmt rethrows it
 * from its bind calls instead of printing and swallowing it like other exceptions.
 */
package com.alterel.util;

public class CMFailedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CMFailedException() {
		super();
	}

	public CMFailedException(String detailMessage) {
		super(detailMessage);
	}

	public CMFailedException(Throwable throwable) {
		super(throwable);
	}

	public CMFailedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
