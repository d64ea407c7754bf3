/*
 * NativeResultList subtype over the same int handle, adding two native methods returning
 * NativeResultList.
 */
package com.alterel.util;

public class NativeEntryList extends NativeResultList {
	public NativeEntryList(int handle) {
		super(handle);
	}
	public native NativeResultList c();
	public native NativeResultList d();
}
