/*
 * Declares only native statement methods; the top-level KCMSQLiteStmt wraps each one, turning its
 * exceptions into the return codes and rethrows documented there.
 */
package com.alterel.util;

public class NativeStmt {

	public native void a();

	public native void c(int n);

	public native void a(int n, long value);

	public native void a(int n, double value);

	public native void a(int n, String stringValue);

	public native void a(int n, byte[] value);

	public native void e();

	public native int b();

	public native int c();

	public native int d();

	public native int a(int n);

	public native String b(int n);

}
