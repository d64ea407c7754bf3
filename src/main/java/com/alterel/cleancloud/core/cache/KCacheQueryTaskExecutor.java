/*
 * Declares an executor class that has no fields or methods.
 */
package com.alterel.cleancloud.core.cache;

public class KCacheQueryTaskExecutor {

}
