/*
 * Plain holders for sign-id lists with a version and a cache lifetime. The package query variant
 * keeps three such lists and the cache package variant keeps one.
 */
package com.alterel.cleancloud.core.commondata;

public class KFalseData {
    //数据类型：sublibId的错误ID
    public static class SignIdData {
        public int mVersion;
        public int mCacheLifeTime;//缓存的时间
        public int[] mFalseIds;
    }

    //查询的signId的的错误数据
    public static class PkgQueryFalseData {
        public SignIdData mFalsePkgIdData;
        public SignIdData mFalseDirIdData;
        public SignIdData mFalseRegexPkgIdData;
    }

    //查询cahce的signId的的错误数据
    public static class CachePkgQueryFalseData {
        public SignIdData mFalsePkgIdData;
    }
}
