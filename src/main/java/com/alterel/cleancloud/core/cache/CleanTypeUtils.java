/*
 * Decides whether one path item matches a requested scan clean type, using the item's privacy
 * type, clean type and clean time.
 */
package com.alterel.cleancloud.core.cache;

import com.alterel.cleancloud.IKCacheCloudQuery;

public final class CleanTypeUtils {
    public static final int CAREFUL_SCAN_CLEANTIME_DEFAULT_VALUE = 0xFFFF;
    public static boolean accept(int scanClealType, IKCacheCloudQuery.PkgQueryPathItem data) {
        if (data == null) {
            return false;
        }
        // A value of -1 on either side rejects the item before any other rule is checked, even for
        // type 0.
        if (-1 == scanClealType
                || -1 == data.mPrivacyType) {
            return false;
        }

        // Type 3 takes items with positive privacy type, type 0 takes every remaining item, and
        // any type takes an exact clean-type match.
        if (3 == scanClealType && data.mPrivacyType > 0) {
            return true;
        } else if (0 == scanClealType) {
            return true;
        } else if ((data.mCleanType == scanClealType)) {
            return true;
        } else {
            // Type 4 also accepts clean type 1, or clean type 2 whose clean time is not the 0xFFFF
            // default.
            if (4 != scanClealType) {
                return false;
            }
            if (data.mCleanType == 1
                    || (data.mCleanType == 2
                        && data.mCleanTime != CAREFUL_SCAN_CLEANTIME_DEFAULT_VALUE)) {
                return true;
            }
        }

        return false;
    }
}
