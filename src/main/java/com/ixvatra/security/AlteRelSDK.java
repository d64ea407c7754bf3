/*
 * Keeps one process-wide instance that holds the application context and the phone locale, and
 * connects the clean-cloud library to this app through a glue subclass. Initialize must run first,
 * since getApplicationContext, GetPhoneLocale and getHandler all read mContext. It installs the
 * glue, captures the locale, then starts the update and network request managers. The glue turns
 * reporting and the abroad server off and passes storage path, filter lookup and language queries
 * to Env, DBColumnFilterManager and CleanCloudScanHelper.
 */
package com.ixvatra.security;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alterel.cleancloud.KCleanCloudGlue;
import com.alterel.cleancloud.KCleanCloudManager;
import com.alterel.filter.DBColumnFilterManager;
import com.alterel.scanengin.CleanCloudScanHelper;
import com.ixvatra.security.update.UpdateManager;
import com.ixvatra.security.update.netreqestmanager.NetReqManager;

import java.util.Locale;

import org.apache.http.impl.client.DefaultHttpClient;

public class AlteRelSDK {
	public static AlteRelSDK getInstance() {
		return theApp;
	}

	private AlteRelSDK() {
	}

	private Locale mPhoneLocale = null;
	private Context mContext = null;
	public static class KCMCleanCloudGlue extends KCleanCloudGlue{
		@Override
		public boolean isReportEnable() {
			return false;
		}

		@Override
		public String getDBProviderAuthorities() {
			return null;
		}

		@Override
		public boolean isUseAbroadServer() {
			return false;
		}

		@Override
		public String getExternalStorageDirectory() {
			// The path comes from Env, which also creates the directory before returning it.
			return Env.getExternalStorageDirectoryx();
		}

		@Override
		public boolean isInCloudFilter(String tid, String pkg) {
			return DBColumnFilterManager.getInstance().isFilter(tid, pkg);
		}

		@Override
		public String getCurrentLanguage() {
			return CleanCloudScanHelper.getCurrentLanguage();
		}

		@Override
		public void reportData(String tid, String json) {
		}
	}

	public void Initialize(Context ctx) {
		mContext = ctx;
		// Installs the single glue instance created at class load, so the library calls the
		// overrides above.
		KCleanCloudManager.setCleanCloudGlue(sKCMCleanCloudGlue);

		new DefaultHttpClient();
		// The locale is captured only when resources and configuration exist; otherwise it stays
		// null and GetPhoneLocale reads it later.
		if (mContext.getResources() != null
				&& mContext.getResources().getConfiguration() != null)
			mPhoneLocale = mContext.getResources().getConfiguration().locale;

		UpdateManager.getInstance().initialize(mContext);
		UpdateManager.getInstance().copyBSPatchFromAssert();
		NetReqManager.getInstance();

	}

	public Context getApplicationContext() {
		return mContext;
	}

	public Locale GetPhoneLocale() {
		// Reads the live configuration when Initialize captured no locale.
		if (mPhoneLocale == null)
			return mContext.getResources().getConfiguration().locale;
		return mPhoneLocale;
	}

	/**
	 * Synchronized so that concurrent first calls create just one Handler, bound to the main
	 * looper so posted work runs on the UI thread.
	 */
	public synchronized Handler getHandler() {
		if (mHandler == null) {
			Looper ml = mContext.getMainLooper();
			mHandler = new Handler(ml);
		}
		return mHandler;
	}

	private Handler mHandler = null;

	private static final String DATEBASE_PROVIDER_BASE_NAME = "com.alterel.provider.database";

	/**
	 * Created eagerly, so getInstance never returns null, but its fields stay unset until
	 * Initialize runs.
	 */
	private static AlteRelSDK theApp = new AlteRelSDK();
	private static KCMCleanCloudGlue sKCMCleanCloudGlue = new KCMCleanCloudGlue();
}
