/*
 * Keeps running stay-time totals in one shared instance. Each add method adds its argument to an
 * int total and each getter reads that total back. clearStayTime zeroes every total and drops the
 * shared instance, so the next getInstance call builds a fresh object.
 */
package com.alterel.model;

public class StayTimeInfo {

    private static StayTimeInfo instance = null;

    public static StayTimeInfo getInstance() {

        if (instance == null) {
            instance = new StayTimeInfo();
        }
        return instance;
    }

    /**
     * Totals change only through the add methods; adding 30 and then 45 leaves 75, a negative
     * argument lowers the total, and sums past Integer.MAX_VALUE wrap to negative.
     */
    private int mainTime;
    private int junkStdTime;
    private int junkAdvTime;
    private int privacyTime;
    private int taskTime;
    private int uninstallTime;
    private int apkManageTime;
    private int apkMoveTime;

    public int getMainTime() {

        return mainTime;
    }

    public void addMainTime(int mainTime) {

        this.mainTime += mainTime;
    }

    public int getJunkStdTime() {

        return junkStdTime;
    }

    public void addJunkStdTime(int junkStdTime) {

        this.junkStdTime += junkStdTime;
    }

    public int getJunkAdvTime() {

        return junkAdvTime;
    }

    public void addJunkAdvTime(int junkAdvTime) {

        this.junkAdvTime += junkAdvTime;
    }

    public int getPrivacyTime() {

        return privacyTime;
    }

    public void addPrivacyTime(int privacyTime) {

        this.privacyTime += privacyTime;
    }

    public int getTaskTime() {

        return taskTime;
    }

    public void addTaskTime(int taskTime) {

        this.taskTime += taskTime;
    }

    public int getUninstallTime() {

        return uninstallTime;
    }

    public void addUninstallTime(int uninstallTime) {

        this.uninstallTime += uninstallTime;
    }

    public int getApkManageTime() {

        return apkManageTime;
    }

    public void addApkManageTime(int apkManageTime) {

        this.apkManageTime += apkManageTime;
    }

    public int getApkMoveTime() {

        return apkMoveTime;
    }

    public void addApkMoveTime(int apkMoveTime) {

        this.apkMoveTime += apkMoveTime;
    }

    public void clearStayTime() {

        mainTime = 0;
        junkStdTime = 0;
        junkAdvTime = 0;
        privacyTime = 0;
        taskTime = 0;
        uninstallTime = 0;
        apkManageTime = 0;
        apkMoveTime = 0;
        // Zeroing before dropping the instance means a caller still holding the old object reads
        // zeros, while later getInstance callers get a separate new object.
        instance = null;
    }
}
