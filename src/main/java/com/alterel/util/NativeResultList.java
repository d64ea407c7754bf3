/*
 * Wraps an int handle fixed at construction; every other member is native, taking an int position
 * or nothing.
 */
package com.alterel.util;

public class NativeResultList {
	protected final int handle;
	public NativeResultList (int handle) {
		this.handle = handle;
	}
	public native int a();
	public native String a(int index); 
	public native void a(int index, String val);
	public native void b(int index);
	public native void b();
}
