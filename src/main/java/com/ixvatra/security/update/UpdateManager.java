/*
 * Manages data updates: initialize reads the assets resource ini into the data directory, URL
 * roots and version-ini name; callers register items with putItem; and prepareFile turns a
 * downloaded file into a ready one (unzip, bspatch, md5_target check) for both data items and the
 * apk. Intermediate files sit next to their target with the .dwn, .unzip, .patched and .tmp
 * suffixes, which deleteTmpFile removes together. The data version and the prefer-full-update flag
 * live in SharedPreferences. Update tasks run one after another on a single daemon thread.
 * initialize must run first, since most methods read the fields it sets.
 */
package com.ixvatra.security.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.ixvatra.security.Env;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipFile;

/**
 * 数据更新的管理：目录、URL、数据项（来自 assets 中的资源 ini，见 RES_INI）、版本，以及在一个后台线程中依次执行更新任务。
 */
public class UpdateManager {

	/** 资源 ini 中的一个数据项 */
	public static class Item {
		public int fileType;        // 2: 数据库，3: 脚本，其他: 普通文件
		public String dataPath;     // 相对数据目录的路径
		public String description;

		/** section 中的 type、path（缺省为 section 名）、description */
		public void initFromIni(IniResolver ini, String section) {
			// Integer.parseInt throws NumberFormatException for null as well as for non-numeric
			// text, so a missing type key also gives 0.
			try {
				fileType = Integer.parseInt(ini.getValue(section, "type"));
			} catch (NumberFormatException e) {
				fileType = 0;
			}
			dataPath = ini.getValue(section, "path");
			if (dataPath == null)
				dataPath = section;
			description = ini.getValue(section, "description");
		}
	}

	/** assets 中的资源 ini：[data] path_data，[config] url_root/dl_url_root/version_data_ini，每个数据项一个 section */
	private static final String RES_INI = "update_res.ini";
	/**
	 * Asset name of the bspatch binary, and also its file name in the files directory.
	 */
	private static final String BSPATCH = "bspatch";
	/**
	 * SharedPreferences file that holds the data version and the prefer-full-update flag.
	 */
	private static final String PREFS_NAME = "alterel_update";
	private static final String KEY_DATA_VERSION = "data_version";
	private static final String KEY_PREFER_FULL_UPDATE = "prefer_full_update";
	/**
	 * Suffixes appended to a target path for intermediate files; deleteTmpFile removes all four.
	 */
	private static final String SUFFIX_DOWN = ".dwn";
	private static final String SUFFIX_UNZIP = ".unzip";
	private static final String SUFFIX_PATCHED = ".patched";
	private static final String SUFFIX_TMP = ".tmp";

	/**
	 * Created lazily by getInstance under the class lock.
	 */
	private static UpdateManager sInstance = null;

	/**
	 * Set by initialize; initialising again with another Context replaces all of these.
	 */
	private Context mContext = null;
	private SharedPreferences mPrefs = null;
	private String mUpdateDir = null;
	private String mDataDir = null;
	private String mUrlRoot = null;
	private String mDLUrlRoot = null;
	private String mVersionDataIni = null;
	/**
	 * Keyed by item id and wrapped with Collections.synchronizedMap, so each single get or put is
	 * atomic; initialize clears it.
	 */
	private final Map<String, Item> mItems = Collections.synchronizedMap(new HashMap<String, Item>());
	/**
	 * One daemon thread named update: submitted tasks run one at a time in submission order, and
	 * the thread does not keep the process alive.
	 */
	private final ExecutorService mWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "update");
			t.setDaemon(true);
			return t;
		}
	});

	public static synchronized UpdateManager getInstance() {
		if (sInstance == null)
			sInstance = new UpdateManager();
		return sInstance;
	}

	private UpdateManager() {
	}

	/** 只对同一个 Context 执行一次 */
	public synchronized void initialize(Context ctx) {
		// Identity comparison: a different Context, even one from the same app, reruns everything
		// below and clears the registered items.
		if (ctx == mContext)
			return;
		mContext = ctx;
		mPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The update dir is <files dir>/update/, and UpdateCache lives under update/cache.
		mUpdateDir = FileUtils.addSlash(FileUtils.getFilesDir(ctx).getPath()) + "update/";
		new File(mUpdateDir).mkdirs();
		UpdateCache.getInstance().initialize(mUpdateDir + "cache");

		IniResolver resIni = new IniResolver();
		try {
			// A missing resource ini is only logged; resIni then stays empty for the config reads
			// below.
			resIni.load(readAll(ctx.getAssets().open(RES_INI)));
		} catch (IOException e) {
			UpdateLog.getLogInstance().log("no " + RES_INI + " in assets");
		}
		mDataDir = FileUtils.addSlash(FileUtils.addSlash(ctx.getApplicationInfo().dataDir) + resIni.getValue("data", "path_data"));
		new File(mDataDir).mkdirs();
		mUrlRoot = resIni.getValue("config", "url_root");
		mDLUrlRoot = resIni.getValue("config", "dl_url_root");
		mVersionDataIni = resIni.getValue("config", "version_data_ini");
		// Items registered under an earlier Context are dropped and must be put again.
		mItems.clear();
		AssetsFileVersionControll.getInstance().controllVersionSync(resIni);
	}

	/** 数据文件所在目录，以 '/' 结尾 */
	public String getDataDir() {
		return mDataDir;
	}

	public String getSdCardExternalPath() {
		return FileUtils.addSlash(Environment.getExternalStorageDirectory().getPath()) + "alterel/";
	}

	public String getApkVersion() {
		return Env.getVersionNameL(mContext);
	}

	public String getDataVersion() {
		// Null before initialize or when no version has been stored.
		return mPrefs == null ? null : mPrefs.getString(KEY_DATA_VERSION, null);
	}

	public void setDataVersion(String version) {
		// commit writes synchronously, so the value is stored when this returns.
		mPrefs.edit().putString(KEY_DATA_VERSION, version).commit();
	}

	public String getUrlRoot() {
		return Env.serverUrl(mUrlRoot);
	}

	public String getDLUrlRoot() {
		return Env.serverUrl(mDLUrlRoot);
	}

	public String getVersionDataIni() {
		return mVersionDataIni;
	}

	public void putItem(String id, Item item) {
		mItems.put(id, item);
	}

	public boolean hasItem(String fileId) {
		return mItems.containsKey(fileId);
	}

	public String getItemVersion(String fileId) {
		Item item = mItems.get(fileId);
		// The version is read from the data file on disk according to its type, not kept in the
		// item; an unregistered id gives null.
		return item == null ? null : FileUtils.getFileVersion(item.fileType, mDataDir + item.dataPath);
	}

	public String getItemDescription(String fileId) {
		Item item = mItems.get(fileId);
		return item == null ? null : item.description;
	}

	public int getItemFileType(String fileId) {
		Item item = mItems.get(fileId);
		return item == null ? 0 : item.fileType;
	}

	/** 数据项下载的临时文件 */
	public String getDataDownPath(String fileId) {
		// Precondition: fileId was registered with putItem. The path is the data file plus .dwn,
		// for example <dataDir>/a.db.dwn.
		return mDataDir + mItems.get(fileId).dataPath + SUFFIX_DOWN;
	}

	public boolean hasEnoughDiskForData(int totalBytes) {
		// Strictly greater, so exactly totalBytes of usable space answers false.
		return new File(mDataDir).getUsableSpace() > totalBytes;
	}

	public boolean isPreferFullUpdate() {
		return mPrefs.getBoolean(KEY_PREFER_FULL_UPDATE, false);
	}

	public void setPreferFullUpdate(boolean preferFull) {
		mPrefs.edit().putBoolean(KEY_PREFER_FULL_UPDATE, preferFull).commit();
	}

	/**
	 * 准备下载好的数据文件（解压、打补丁、校验 md5Target），结果记入 pair：src 为准备好的文件，des 为数据文件。
	 * 不替换数据文件。
	 * @return 0 或 UpdateTask.ERROR_XXX
	 */
	public int updateData(String fileId, UpdateIni.Item item, UpdateData.PathPair pair) {
		// The data file is both the patch base and the prefix for intermediates, so for a.db these
		// are a.db.unzip and a.db.patched; pair is filled only on success.
		String desPath = mDataDir + mItems.get(fileId).dataPath;
		String[] out = new String[1];
		int ret = prepareFile(getDataDownPath(fileId), desPath, desPath, item, out);
		if (UpdateTask.ERROR_SUCCESS == ret) {
			pair.msSrcPathString = out[0];
			pair.msDesPathString = desPath;
		}
		return ret;
	}

	/** id 为 null 时返回更新目录（以分隔符结尾），否则返回其中的文件 */
	public String getUpdateDataPath(String id) {
		return id == null ? mUpdateDir : mUpdateDir + id;
	}

	public void submitUpdateTask(UpdateTask task) {
		// The task starts on the single update thread after every earlier task has finished.
		mWorker.execute(task);
	}

	public static void deleteTmpFile(String path) {
		// Missing files are ignored, since File.delete just returns false.
		for (String suffix : new String[] { SUFFIX_DOWN, SUFFIX_UNZIP, SUFFIX_PATCHED, SUFFIX_TMP })
			new File(path + suffix).delete();
	}

	/** 从 assets 拷贝文件 */
	public static boolean copyFileFromApk(String assetPath, String dstPath) {
		if (assetPath == null)
			return false;
		// The copy goes to dstPath.tmp and is moved over dstPath only at the end, so a failed copy
		// leaves dstPath untouched and its .tmp deleted.
		File tmp = new File(dstPath + SUFFIX_TMP);
		InputStream is = null;
		OutputStream os = null;
		try {
			is = getInstance().mContext.getAssets().open(assetPath);
			tmp.getParentFile().mkdirs();
			os = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			for (int n; (n = is.read(buffer)) > 0; )
				os.write(buffer, 0, n);
			// Closed before replaceFile so every byte is written; nulling it keeps the finally
			// block from closing it a second time.
			os.close();
			os = null;
			return FileUtils.replaceFile(tmp.getPath(), dstPath);
		} catch (IOException e) {
			UpdateLog.getLogInstance().log("copy " + assetPath + " failed: " + e);
			tmp.delete();
			return false;
		} finally {
			closeQuietly(is);
			closeQuietly(os);
		}
	}

	/** 如 assets 中有 bspatch，拷贝到 files 目录并设为可执行 */
	public void copyBSPatchFromAssert() {
		String path = getBSPatchPath();
		// copyFileFromApk returns false when the asset can't be copied, so setExecutable (owner
		// only) runs only after a successful copy.
		if (copyFileFromApk(BSPATCH, path))
			new File(path).setExecutable(true, true);
	}

	/* ---------------------------- apk（UpdateApk） ---------------------------- */

	public String getApkDownPath() {
		// One fixed name under <external storage>/alterel/download/, shared by every apk version.
		return getSdCardExternalPath() + "download/alterel.apk";
	}

	public boolean initApkDownDir() {
		File dir = new File(getApkDownPath()).getParentFile();
		return dir.isDirectory() || dir.mkdirs();
	}

	/** 下载目录中已有此版本的 apk */
	public boolean checkApkExisted(String version) {
		String path = getApkDownPath();
		if (version == null || !new File(path).isFile())
			return false;
		PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(path, 0);
		// A file that isn't a readable apk gives null info and so false.
		return info != null && version.equals(info.versionName);
	}

	public boolean hasEnoughDiskForApk(int totalBytes) {
		return new File(getApkDownPath()).getParentFile().getUsableSpace() > totalBytes;
	}

	/** 准备下载的 apk（补丁打在已安装的 apk 上），结果放在 getApkDownPath() */
	public boolean updateApk(UpdateIni.Item item) {
		String apkPath = getApkDownPath();
		String[] out = new String[1];
		// The installed apk is the patch base, and the download path is also the prefix for
		// intermediates, for example alterel.apk.unzip.
		if (UpdateTask.ERROR_SUCCESS != prepareFile(apkPath, mContext.getApplicationInfo().sourceDir, apkPath, item, out))
			return false;
		// A plain update (neither compressed nor delta) is already at apkPath; otherwise
		// prepareFile has deleted the download and the prepared file is moved onto apkPath.
		return out[0].equals(apkPath) || FileUtils.replaceFile(out[0], apkPath);
	}

	/* ---------------------------- private ---------------------------- */

	private String getBSPatchPath() {
		return new File(FileUtils.getFilesDir(mContext), BSPATCH).getPath();
	}

	/**
	 * downPath: 下载的文件；oldPath: 打补丁的原文件；tmpPath: 中间文件名的前缀。
	 * 成功时 out[0] 为准备好的文件。
	 */
	private int prepareFile(String downPath, String oldPath, String tmpPath, UpdateIni.Item item, String[] out) {
		if (!new File(downPath).isFile())
			return UpdateTask.ERROR_ZIP_FILE_NOT_FOUND;
		// cur follows the newest file in the chain download -> unzipped -> patched.
		String cur = downPath;
		int ret = UpdateTask.ERROR_SUCCESS;
		// Example with compressed=1 and delta=1: x.dwn is unzipped to x.unzip and patched into
		// x.patched, x.unzip is deleted, md5_target is checked on x.patched, and on success x.dwn
		// is deleted and out[0] is x.patched.
		if (item.compressed) {
			cur = tmpPath + SUFFIX_UNZIP;
			if (!unzipFirstEntry(downPath, cur))
				ret = UpdateTask.ERROR_ZIP_FILE_EXCEPTION;
		}
		if (UpdateTask.ERROR_SUCCESS == ret && 1 == item.delta) {
			String patched = tmpPath + SUFFIX_PATCHED;
			// The unzipped input is deleted whether or not the patch worked, and cur moves to the
			// patched file even on failure, so the cleanup below removes it.
			boolean patchOk = bspatch(oldPath, patched, cur);
			if (!cur.equals(downPath))
				new File(cur).delete();
			cur = patched;
			if (!patchOk)
				ret = UpdateTask.ERROR_FILE_PATCH;
		}
		// An empty md5Target skips the check; fileMd5 returns null on a read error, which never
		// matches, so that counts as a mismatch.
		if (UpdateTask.ERROR_SUCCESS == ret && !Miscellaneous.isEmpty(item.md5Target) && !item.md5Target.equalsIgnoreCase(fileMd5(cur)))
			ret = UpdateTask.ERROR_ZIP_FILE_MD5_NOT_MATCH;
		// When a new file was made, success drops the download and failure drops the new file;
		// when cur is still the download, it is kept either way.
		if (!cur.equals(downPath)) {
			if (UpdateTask.ERROR_SUCCESS == ret)
				new File(downPath).delete();
			else
				new File(cur).delete();
		}
		// Set even on failure, but both callers read it only after a success.
		out[0] = cur;
		return ret;
	}

	private static boolean unzipFirstEntry(String zipPath, String outPath) {
		ZipFile zip = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			zip = new ZipFile(zipPath);
			// Each entries() call returns a new enumeration, so nextElement below yields the first
			// entry; an empty zip fails.
			if (!zip.entries().hasMoreElements())
				return false;
			is = zip.getInputStream(zip.entries().nextElement());
			os = new FileOutputStream(outPath);
			byte[] buffer = new byte[8192];
			for (int n; (n = is.read(buffer)) > 0; )
				os.write(buffer, 0, n);
			// After an exception, a partly written outPath is left for prepareFile to delete.
			return true;
		} catch (IOException e) {
			UpdateLog.getLogInstance().log("unzip " + zipPath + " failed: " + e);
			return false;
		} finally {
			closeQuietly(is);
			closeQuietly(os);
			if (zip != null) try {
				zip.close();
			} catch (IOException e) {
			}
		}
	}

	/** bspatch oldfile newfile patchfile */
	private boolean bspatch(String oldPath, String newPath, String patchPath) {
		String bin = getBSPatchPath();
		// Fails without running anything if the binary isn't executable or the old file is
		// missing.
		if (!new File(bin).canExecute() || !new File(oldPath).isFile())
			return false;
		try {
			Process p = Runtime.getRuntime().exec(new String[] { bin, oldPath, newPath, patchPath });
			// waitFor blocks the calling thread until the process exits; success needs exit code 0
			// and the new file on disk.
			return 0 == p.waitFor() && new File(newPath).isFile();
		} catch (Exception e) {
			UpdateLog.getLogInstance().log("bspatch failed: " + e);
			return false;
		}
	}

	private static String fileMd5(String path) {
		InputStream is = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			is = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			for (int n; (n = is.read(buffer)) > 0; )
				md5.update(buffer, 0, n);
			// Any failure returns null instead of throwing.
			return Miscellaneous.encodeHex(md5.digest());
		} catch (Exception e) {
			return null;
		} finally {
			closeQuietly(is);
		}
	}

	private static byte[] readAll(InputStream is) throws IOException {
		// The stream is closed even when reading fails.
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = is.read(buffer)) > 0; )
				os.write(buffer, 0, n);
			return os.toByteArray();
		} finally {
			is.close();
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) try {
			c.close();
		} catch (IOException e) {
		}
	}
}
