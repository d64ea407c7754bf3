/*
 * Compares dotted version strings segment by segment, numerically where possible.
 */
package com.ixvatra.security.update;

public class VersionUtils {
	/**
	 * 比较点分版本号（如 1.0.0.12），逐段按数字比较，缺少的段当作 0。
	 * null 或空串是最低的版本。
	 * @return >0: a 比 b 新；0: 相同；<0: a 比 b 旧
	 */
	public static int compare(String a, String b) {
		boolean noA = Miscellaneous.isEmpty(a), noB = Miscellaneous.isEmpty(b);
		if (noA || noB)
			return noA == noB ? 0 : (noA ? -1 : 1);
		String[] pa = a.trim().split("\\."), pb = b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			// Missing segments count as 0, so "1.0" equals "1.0.0".
			String sa = i < pa.length ? pa[i].trim() : "0", sb = i < pb.length ? pb[i].trim() : "0";
			int r;
			try {
				r = Long.compare(Long.parseLong(sa), Long.parseLong(sb));
			} catch (NumberFormatException e) {
				// Non-numeric segments fall back to lexical order, e.g. "1a" against "1b" gives a
				// negative result.
				r = sa.compareTo(sb);
			}
			if (r != 0)
				return r;
		}
		return 0;
	}
}
