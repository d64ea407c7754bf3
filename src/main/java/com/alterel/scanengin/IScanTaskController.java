package com.alterel.scanengin;

/**
 * 扫描任务控制
 */
public interface IScanTaskController {
	// 是否应停止扫描
	public boolean checkStop();

	// 当前状态, 2 表示已取消 (FINISH 回调 arg1 为 1)
	public int getStatus();
}
