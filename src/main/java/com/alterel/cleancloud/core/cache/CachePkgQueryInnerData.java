/*
 * Per-package query data: a package-name string field plus four collections of path items, split
 * into file and directory entries, each in plain and regular-expression form.
 */
package com.alterel.cleancloud.core.cache;

import com.alterel.cleancloud.IKCacheCloudQuery;

import java.util.Collection;

class CachePkgQueryInnerData {
	public String mPkgNameMd5;
	public Collection<IKCacheCloudQuery.PkgQueryPathItem> mPkgQueryFileItems;
	public Collection<IKCacheCloudQuery.PkgQueryPathItem> mPkgQueryDirItems;
	//正则表达式路径
	public Collection<IKCacheCloudQuery.PkgQueryPathItem> mPkgQueryFileRegItems;
	public Collection<IKCacheCloudQuery.PkgQueryPathItem> mPkgQueryDirRegItems;
}
