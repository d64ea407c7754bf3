/*
 * Static helpers for the package name, version strings, server URL redirection, storage
 * directories, install channel and CPU count, plus shared constants. Storage paths come from
 * UpdateManager's SD card path, so AlteRelSDK.Initialize must have set up UpdateManager before the
 * directory helpers run. The no-argument getPkgName uses the context that AlteRelSDK stored. The
 * channel is read from a file and then cached in channel_str.
 */
package com.ixvatra.security;

import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;

import com.ixvatra.security.update.UpdateManager;

import java.io.File;
import java.io.FileInputStream;

public class Env {
	public static String getPkgName(Context wrapper) {
		// The ComponentName is built from the context's own class, so the package reported is that
		// of the context passed in.
		ComponentName name = new ComponentName(wrapper, wrapper.getClass());
		return name.getPackageName();
	}

	public static String getPkgName() {
		Context wrapper = AlteRelSDK.getInstance().getApplicationContext();
		ComponentName name = new ComponentName(wrapper, wrapper.getClass());
		return name.getPackageName();
	}


	public static String getVersionName(Context mContext) {
		// For example, version 5.5.1 with code 50510478 gives "5.5.1(50510478)".
		return getVersionNameL(mContext) + "("
				+ Integer.toString(getVersionCode(mContext)) + ")";
	}

	public static String getVersionNameL(Context mContext) {
		return Env.VERSION_NAME;
	}
	public static int getVersionCode(Context mContext) {
		return VERSION_CODE;
	}

	/** The one setting that points every server URL at another host: the system property alterel.server (host:port). */
	public static String serverUrl(String url) {
		String server = System.getProperty("alterel.server");
		return server == null ? url : url.replaceFirst("^(https?://)[^/]+", "$1" + server);
	}

	public static String GetApkBackUpDir() {
		// Appends "backup/" directly to the storage path and adds no separator of its own.
		return Env.getExternalStorageDirectoryx() + "backup" + "/";
	}
	public static String getExternalStorageDirectoryx() {
		String sdcard = "";
		sdcard=UpdateManager.getInstance().getSdCardExternalPath();
		try {
			
				// The directory is created if it is missing. A failure is only printed, and the
				// path is returned either way.
				new File(sdcard+"/").mkdirs();
			
		}catch(Exception ex){
			ex.printStackTrace();
			
		}
		

		return sdcard;
	}
	public static String channel_str = "";
	public static String getChannel(Context context) {
		// An empty value means not yet read. After a successful parse, later calls return the
		// cached value without touching the file.
		if (channel_str.equals("")) {
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/alterel/";
			File channelFile = new File(path + "channelx.txt");
			new File(path).mkdirs();
			FileInputStream infile = null;
			try {
				infile = new FileInputStream(channelFile);
				// At most 255 bytes are read, and bytes left unfilled stay zero.
				byte[] filebuff = new byte[255];
				infile.read(filebuff);
				String channel = new String(filebuff);
				// the channel name is stored between '<' and '>'
				int l = channel.indexOf("<");
				int r = channel.indexOf(">");
				// If either bracket is missing, the empty value is returned, so the next call
				// reads the file again.
				if (l == -1 || r == -1)
					return channel_str;
				// For example, "<gp>" yields "gp".
				channel_str = channel.substring(l + 1, r);
				return channel_str;
			} catch (Exception ex) {
			} finally {
				if (null != infile)
					try {
						infile.close();
					} catch (Exception ex) {
					}
			}

			return channel_str;
		} else
			return channel_str;

	}

	/**
	 * Evaluated once, when the class loads.
	 */
	public static boolean bIsMultiProc = IsMultiProcessor();

	public static boolean IsMultiProcessor() {
		// A cpu1 entry under sysfs means the device has a second core.
		File cpu1Dir = new File("/sys/devices/system/cpu/cpu1");
		if (cpu1Dir.isDirectory())
			return true;

		return false;
	}

	public static final String	DB_NAME_PROCESS_LIST 	= "alterel_process_list.db";
	public static final String 	CLEARPROCESS_FILTER	  	= "clearprocess.filter";
	public static final String 	PROCESS_SECTIONNAME		= "process";
	public static final String 	ENCODING				= "utf-8";
	public static final String	FILE_PATH				= "file_path";
	public static final String	FLAG					= "flag";
	public static final String	ID	  		= "id";
	public static final String	_ID 				= "_id";
	public static final int 	LONGTIME_UNUSE_NOTIFYID = 263;
	public static final int 	ACTIVE_NOTIFYID  		= 264;
	public static final int 	URL_NOTIFYID			= 265;
	public static final int 	UPDATE_NOTIFY			= 272;
	public static final int		CACHE_NOTIFYID			= 273;
	public static final int		MEM_NOTIFYID			= 274;
	public static final int		APK_NOTIFYID				= 275;
	public static final int		CM_MIN_SDK_VERSION	= 8;
	public static final int		CM_MAX_SDK_VERSION	= -1;
	public static final int VERSION_CODE = 50510478;
	public static final String VERSION_NAME = "5.5.1";
}
