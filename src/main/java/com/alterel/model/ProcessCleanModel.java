/*
 * Holds the outcome of one background process-cleaning run as a serializable value object: a
 * result code, the memory released and the number of processes killed, each filled in through its
 * setter.
 */
package com.alterel.model;

import java.io.Serializable;

/**
 * 常驻进程清理结果汇总
 *
 */
public class ProcessCleanModel implements Serializable{

    /**
     * A fixed serialization version keeps stored or passed instances readable as long as the field
     * layout stays the same.
     */
    private static final long serialVersionUID = -2089291366515665201L;

    /**
     * 进程清理结果
     */
    public enum CLEAN_RESULT{
        /**
         * 未知进程清理错误
         */
        UNKNOW,
        /**
         * 无法完成清理
         */
        FAIL,
        /**
         * 限制清理时间,停止当前清理
         */
        TIMELIMIT,
        /**
         * 未检测到需要清理的进程，结束清理
         */
        ZERO_PROCESS,
        /**
         * 完成进程清理
         */
        SUCCESS
    };

    private CLEAN_RESULT mResultCode;

    /**
     * Both counters stay at zero until their setters run, so an unfilled model reports nothing
     * released and nothing killed.
     */
    private float mReleaseMemory;
    private int   mKillProcessesCount;

    public ProcessCleanModel() {

        // Starting at UNKNOW means a model that no caller fills reports an unknown result instead
        // of null.
        mResultCode = CLEAN_RESULT.UNKNOW;
    }
    /**
     * 返回进程清理过程中进程返回值！分开处理！
     * @return
     */
    public CLEAN_RESULT getResultCode() {
        return mResultCode;
    }
    /**
     * 设置进程清理返回值！
     * @param mResult
     */
    public void setResultCode(CLEAN_RESULT mResult) {
        this.mResultCode = mResult;
    }

    public int getKillProcessesCount() {
        return mKillProcessesCount;
    }

    public void setKillProcessesCount(int nCount) {
        this.mKillProcessesCount = nCount;
    }
    /**
     * 本机单位M
     */
    public float getReleaseMemory() {
        return mReleaseMemory;
    }
    /**
     * 本机单位M
     * @param nMemory
     */
    public void setReleaseMemory(float nMemory) {
        this.mReleaseMemory = nMemory;
    }
}
