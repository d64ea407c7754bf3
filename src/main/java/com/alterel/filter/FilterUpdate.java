/*
 * Throttles filter-list refreshes so that at most one starts every 30 minutes, and runs each
 * refresh on its own thread. asyncUpdateFilterList checks the isUpdating flag and the last start
 * time, which is loaded lazily from ServiceConfigManager and saved back before the thread starts.
 * The worker calls FilterHelper.updateFilterList and, only when that returns true, reinitialises
 * DBColumnFilterManager. It then clears isUpdating and wakes any caller blocked in waitForUpdate
 * on lock. getFilterVersionInt packs the stored dotted version into one decimal int.
 */
package com.alterel.filter;

import android.content.Context;

import com.alterel.configmanager.ServiceConfigManager;
import com.ixvatra.security.AlteRelSDK;

public class FilterUpdate {
    private static volatile boolean isUpdating = false;
    private static byte[] lock = new byte[0];
    private static final long TIME_OUT_FOR_WAIT = 5 * 1000;

    /**
     * A value of 0 means the time has not been loaded yet. If the stored value is also 0, it is
     * re-read on each call.
     */
    private static long lastUpdateTime = 0; 

    public synchronized static long getLastUpdateTime() {
        if (lastUpdateTime == 0) {
            lastUpdateTime = ServiceConfigManager.getInstanse(AlteRelSDK.getInstance().getApplicationContext()).getLastFilterUpdateTime();            
        }
        return lastUpdateTime;
    }

    public synchronized static void saveLastUpdateTime() {
        ServiceConfigManager.getInstanse(AlteRelSDK.getInstance().getApplicationContext()).saveLastFilterUpdateTime(lastUpdateTime);
    }

    public synchronized static void asyncUpdateFilterList() {
        //如果正在更新，或者小于30分钟，略过刷新操作
        long now = System.currentTimeMillis();
        if (isUpdating || now - getLastUpdateTime() < 30 * 60 * 1000) {
            return;
        }
        isUpdating = true;
        // The start time is recorded, not the finish time, so a refresh that fails still blocks
        // the next one for 30 minutes. For example, after a start at time t, a call at t+29 min
        // returns early and a call at t+31 min starts a new refresh.
        lastUpdateTime = now;
        
        saveLastUpdateTime();
        Thread updateThread = new Thread() {
            @Override
            public void run() {
                String error = null; 
                // Exceptions are caught so that the code below always clears isUpdating and wakes
                // waiters.
                try {
                    if (FilterHelper.updateFilterList()) {
                        DBColumnFilterManager.getInstance().init();
                    }
                } catch (Exception e) {
                    error = e.getMessage();
                }
                
                // isUpdating is cleared before lock is taken, and waitForUpdate reads it while
                // holding lock. Either the waiter sees false and does not wait, or it is already
                // waiting when notifyAll runs.
                isUpdating = false;
                synchronized (lock) {
                    lock.notifyAll();
                }
                
                return;
            }
        };
        updateThread.start();
    }
    
    /**
     * Blocks only while a refresh is running, and returns on notify or after 5000 ms, whichever
     * comes first. If interrupted, it prints the trace and returns.
     */
    public static void waitForUpdate() {
        synchronized (lock) {
            if (isUpdating) {
                try {
                    lock.wait(TIME_OUT_FOR_WAIT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void reportDBVersion(Context appContext) {
    }

    public static int getFilterVersionInt(Context appContext) {
        // Null means no version has been stored, which gives 0.
        String str = ServiceConfigManager.getInstanse(appContext).getFilterListVersion(null);
        
        if (null == str) {
            return 0;
        }
        
        // 版本号 a.b.c.d 按十进制编码：2位[a] 2位[b] 2位[c] 4位[d]
        String[] ver = str.split("\\.");
        // Only a version with exactly four dot-separated parts is encoded. Any other shape gives
        // 0, and a non-numeric part throws NumberFormatException.
        if (null == ver || 4 != ver.length) {
            return 0;
        }
        
        int rst = 0;
        
        rst = Integer.valueOf(ver[0]) % 100;
        rst *= 100;
        rst += Integer.valueOf(ver[1]) % 100;
        rst *= 100;
        rst += Integer.valueOf(ver[2]) % 100;
        
        rst *= 10000;
        rst += Integer.valueOf(ver[3]) % 10000;
        
        return rst;
    }
}
