/*
 * Picks an endpoint from a list. Index 0, or a list with one entry, gives the first entry. Any
 * other index rotates through the remaining entries, starting from an offset seeded by the clock
 * at construction.
 */
package com.alterel.cleancloud.core.util;

/**
 * 用于获取真实的接口地址
 */
public class KCleanCloudUrlUtil {

    protected int mBakQueryIpBegPos = 0;

    /**
     * @param urls 地址列表
     */
    public KCleanCloudUrlUtil(String[] urls) {
        mUrls = urls;

        long t = System.currentTimeMillis();
        int nt = (int) t;
        if (nt < 0) {
            nt *= -1;
        }

        mBakQueryIpBegPos = (nt % urls.length);
    }

    private String loopGetData(String[] urls, int n) {
        // Worked example: 4 urls, offset 2 and idx 1 give (1+2)%3+1 = 1. The +1 keeps entry 0 out
        // of the rotation.
        int num = ((n + mBakQueryIpBegPos) % (urls.length - 1)) + 1;
        return urls[num];
    }

    private String[] mUrls = null;

    /**
     * @param idx 序号0时为主地址，非0时为备用地址。只有一个地址时始终返回该地址。
     */
    public String getUrl(int idx) {
        String url = null;
        if (0 == idx || mUrls.length == 1 /* 只有一个地址时没有备用地址 */) {
            url = mUrls[0];
        } else {
            url = loopGetData(mUrls, idx);
        }

        return url;
    }

}
