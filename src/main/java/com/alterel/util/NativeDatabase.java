/*
 * Holds only native declarations; the one taking a query string returns a NativeStmt.
 */
package com.alterel.util;

public class NativeDatabase {
	public native int a(String path);

	public native void a();

	public native NativeStmt b(String query);

}
