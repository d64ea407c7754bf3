/*
 * Walks a directory tree recursively, adding byte, directory and file counts into the caller's
 * array.
 */
package com.alterel.util;

import java.io.File;

/**
 * 路径操作
 */
public class PathOperFunc {

	public interface PathComputeCallback {
		public void computeDir(String path);
	}

	/**
	 * 递归统计大小, 结果累加到 result: [0] 字节数, [1] 目录数, [2] 文件数
	 * @param ctrl 停止控制, 可为 null
	 */
	public static void computeFileSize(File path, long[] result, IProgressCtrl ctrl) {
		if (null != ctrl && ctrl.isStop()) {
			return;
		}
		File[] files = path.listFiles();
		if (null == files) {
			if (path.isFile()) {
				result[0] += path.length();
				++result[2];
			}
			return;
		}
		for (File file : files) {
			// Only subdirectories are counted, not the starting path: a folder with one subfolder
			// of two files adds 1 directory and 2 files.
			if (file.isDirectory()) {
				++result[1];
			}
			computeFileSize(file, result, ctrl);
		}
	}
}
