/*
 * Plain field holders: DirQueryInnerData carries mLocalQueryKey and mDirNameMd5, PkgQueryInnerData
 * only mPkgNameMd5.
 */
package com.alterel.cleancloud.core.residual;

public class KResidualCommonData {

    public static class DirQueryInnerData {
        public String mLocalQueryKey;
        public String mDirNameMd5;
    }

    static class PkgQueryInnerData {
        public String mPkgNameMd5;
    }
}
