package com.ixvatra.security.update;

/**
 * The update inis (server side) and how they are read.
 *
 * Version ini (UpdateManager.getVersionDataIni(), under getUrlRoot()):
 *   [version]  data=<data-set version>, data_switch=<int: 1,2,4,6,8 allow the data update; else off>,
 *              <item id>=<version>, optional <item id>_minvercode=<lowest Env version code>
 *              (item ids are the item sections of the assets resource ini)
 *   [info]     the info ini as an Item (keys below; path is relative to getUrlRoot())
 *   optional for the apk: [version] apk_switch=<int>, or [apk_switch] <apk version>=<int> for one apk version.
 * Info ini:
 *   [global]   description=<text>
 *   one section per branch: "<item id>" = the whole file, whatever the local version is;
 *   "<item id>@<pattern>" = only for a local version matching <pattern>, a dotted version whose parts may be "*"
 *   (a last "*" matches the remaining parts; a missing local version matches no pattern). First matching section in file order wins.
 * Item keys (info section and branches): path (relative to the root URL), path2 (absolute URL), size (bytes
 *   downloaded), md5 (of the downloaded bytes), compressed (1 = a zip whose first entry is the file),
 *   md5_target (of the final file), delta (1 = a bspatch patch of the local file).
 */
public class UpdateIni {

	public static class Item {
		public String path;
		public String path2;
		public String md5;
		public int size;
		public boolean compressed;
		public String md5Target;
		public String version;
		public int delta;

		public void init() {
			path = null;
			path2 = null;
			md5 = null;
			size = 0;
			compressed = false;
			md5Target = null;
			version = null;
			delta = 0;
		}

		public void initFromIni(IniResolver ini, String section) {
			init();
			path = ini.getValue(section, "path");
			path2 = ini.getValue(section, "path2");
			md5 = emptyToNull(ini.getValue(section, "md5"));
			size = toInt(ini.getValue(section, "size"), 0);
			compressed = 1 == toInt(ini.getValue(section, "compressed"), 0);
			md5Target = emptyToNull(ini.getValue(section, "md5_target"));
			delta = toInt(ini.getValue(section, "delta"), 0);
		}

		/** 所需磁盘空间：下载的文件，解压或打补丁时再加上生成的文件 */
		public int evaluateSize() {
			return (compressed || 1 == delta) ? size * 3 : size;
		}
	}

	public static int switchTranslate(String dataSwitch) {
		return toInt(dataSwitch, 0);
	}

	public static int parseUpdateSwitch(IniResolver versionIni, String apkVersion) {
		String value = versionIni.getValue("apk_switch", apkVersion);
		return switchTranslate(value != null ? value : versionIni.getValue("version", "apk_switch"));
	}

	/** 第一个适用于 fileId 与本地版本的分支 */
	public static String matchWildcard(IniResolver infoIni, String fileId, String localVersion) {
		return match(infoIni, fileId, localVersion, -1);
	}

	/** 第一个适用的完整文件（非补丁）分支 */
	public static String matchFullUpdateBranch(IniResolver infoIni, String fileId, String localVersion) {
		return match(infoIni, fileId, localVersion, 0);
	}

	/** 适用的补丁分支，没有时用完整文件分支 */
	public static String matchPreferDelta(IniResolver infoIni, String fileId, String localVersion) {
		String branch = match(infoIni, fileId, localVersion, 1);
		return branch != null ? branch : matchFullUpdateBranch(infoIni, fileId, localVersion);
	}

	/** delta: -1 any, 0 whole files only, 1 patches only */
	private static String match(IniResolver infoIni, String fileId, String localVersion, int delta) {
		for (String section : infoIni.getAllSection()) {
			boolean matches = section.equals(fileId) || (section.startsWith(fileId + "@")
					&& versionMatches(section.substring(fileId.length() + 1), localVersion));
			if (matches && (delta < 0 || (1 == toInt(infoIni.getValue(section, "delta"), 0)) == (1 == delta)))
				return section;
		}
		return null;
	}

	private static boolean versionMatches(String pattern, String version) {
		if (version == null)
			return false;
		String[] p = pattern.split("\\."), v = version.split("\\.");
		for (int i = 0; i < p.length; i++) {
			if (p[i].equals("*") && i == p.length - 1)
				return true;
			if (i >= v.length || !(p[i].equals("*") || p[i].equals(v[i])))
				return false;
		}
		return p.length == v.length;
	}

	private static String emptyToNull(String s) {
		return Miscellaneous.isEmpty(s) ? null : s;
	}

	private static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}
}
