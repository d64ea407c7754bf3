package com.ixvatra.security.util;

public class LibLoader {
	private static final LibLoader sInstance = new LibLoader();

	public static LibLoader getInstance() {
		return sInstance;
	}

	/** Loads lib<name>.so; throws UnsatisfiedLinkError when it cannot be loaded. */
	public void loadLibrary(String name) {
		System.loadLibrary(name);
	}
}
