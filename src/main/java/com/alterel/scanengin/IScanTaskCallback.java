package com.alterel.scanengin;

/**
 * 扫描任务回调
 */
public interface IScanTaskCallback {
	/**
	 * @param what 消息类型, 由各扫描任务定义
	 */
	public void callbackMessage(int what, int arg1, int arg2, Object obj);
}
