/*
 * Two-argument filter contract, taken by one FileScanner native method.
 */
package com.alterel.util;

public interface INameFilter {

	boolean accept(String path, String name);

}
