package com.alterel.scanengin;

/**
 * 扫描任务接口
 */
public interface IScanTask {

	public void setPCCallTimeReportFlag(boolean bReport);

	/**
	 * 执行扫描, 结果通过绑定的 IScanTaskCallback 回调
	 * @param ctrl 停止控制, 可为 null
	 */
	public boolean scan(IScanTaskController ctrl);

	public String getTaskDesc();

	public void setCaller(byte caller);

	public static abstract class BaseStub implements IScanTask {
		// 扫描结果回调
		protected IScanTaskCallback mCB = null;

		// 扫描前绑定回调对象
		public void bindCallbackObj(IScanTaskCallback cb) {
			mCB = cb;
		}
	}
}
