/*
 * Walks a directory tree one level per regex segment and collects the paths whose every segment
 * fully matches, turning a regular-expression cache path into real files and folders.
 */
package com.alterel.cleancloud.core.cache;

import com.alterel.scanengin.IScanTaskController;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** 找出目录下与正则子路径匹配的子路径；子路径按 '/' 分级，每级是一个匹配名字的正则 */
class KCacheFindRegSubPaths {

	ArrayList<File> matchSubPath(File dir, String regexSubPath, IScanTaskController ctrl) {
		ArrayList<File> result = new ArrayList<File>();
		if (dir == null || regexSubPath == null || regexSubPath.length() == 0) {
			return result;
		}
		// Example: "cache/img_\d+" gives two patterns, so "cache" must match a child of dir and
		// "img_\d+" a child of that folder.
		String[] levels = regexSubPath.split("/");
		Pattern[] patterns = new Pattern[levels.length];
		try {
			for (int i = 0; i < levels.length; ++i) {
				patterns[i] = Pattern.compile(levels[i]);
			}
		} catch (PatternSyntaxException e) {
			e.printStackTrace();
			return result;
		}
		match(dir, patterns, 0, ctrl, result);
		return result;
	}

	private void match(File dir, Pattern[] patterns, int level, IScanTaskController ctrl, ArrayList<File> result) {
		String[] names = dir.list();
		if (names == null) {
			return;
		}
		for (String name : names) {
			if (ctrl != null && ctrl.checkStop()) {
				return;
			}
			// matches() requires the whole name to fit, so the pattern "cache" does not accept a
			// folder named "cache2".
			if (!patterns[level].matcher(name).matches()) {
				continue;
			}
			File sub = new File(dir, name);
			// Only the last segment may yield plain files; earlier matches that are not
			// directories are dropped.
			if (level == patterns.length - 1) {
				result.add(sub);
			} else if (sub.isDirectory()) {
				match(sub, patterns, level + 1, ctrl, result);
			}
		}
	}
}
