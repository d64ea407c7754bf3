/*
 * Update task that downloads a newer application package when the version INI allows it, reporting
 * progress through the monitor. run emits begin and end states around processApk. processApk
 * checks the switch and version, picks the info-INI branch matching the current package version,
 * and reuses a cached package of the target version if one exists. Otherwise it streams the
 * download into UpdateManager's download path and calls updateApk. setUpdateIni must be called
 * before run, and any error left set at the end deletes the download file.
 */
package com.ixvatra.security.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UpdateApk extends UpdateTask {

	/* ---------------------------public class and methods- start------------------------- */
	public static class Progress
	{
		public int totalBytes; // 文件总字节数
		public int recvedBytes; // 已下载字节数
	}
	
	/**
	 * Returns the live object this task updates during the download, so readers see changing
	 * values.
	 */
	public Progress getProgress()
	{
		return progress;
	}
	
	public UpdateApk()
	{
		super(TYPE_UPDATE_APK);
	}
	
	public void setUpdateIni(IniResolver versionIni, IniResolver infoIni)
	{
		this.versionIni = versionIni;
		this.infoIni = infoIni;
	}
	
	public void run()
	{
		setLastError(ERROR_SUCCESS);
		triggerMonitor(STATE_UPDATE_BEGIN);
	
		// A task that is already stopped still emits begin and end states but does no work.
		if (!checkStopped())
			processApk();
		
		triggerMonitor(STATE_UPDATE_END);
	}
	/* ----------------------------public class and methods- end-------------------------- */
	
	/* ----------------------------update main logic- start------------------------------- */
	private void processApk()
	{
		try {
			if (!needToUpdate())
				return;
			
			UpdateManager mgr = UpdateManager.getInstance();
		
			// 检查SD卡中是否有APK下载缓存的目录, 没有则创建
			if (!mgr.initApkDownDir()) {
				setLastError(ERROR_FILE_SYSTEM);
				return;
			}
		
			String apkVersion = mgr.getApkVersion();
			// Chooses the infoIni section for the package that matches the current version; its
			// size fields drive progress and the disk check.
			String apkBranch = UpdateIni.matchWildcard(infoIni, "alterel.apk", apkVersion);
			UpdateIni.Item updateItem = new UpdateIni.Item();
			updateItem.initFromIni(infoIni, apkBranch);

			progress.totalBytes = updateItem.size;
			triggerMonitor(STATE_FILE_BEGIN);
			
			// When a package of the target version is already cached, progress jumps to full and
			// processing goes straight to STATE_FILE_END.
			if (mgr.checkApkExisted(versionIni.getValue("version", "alterel.apk"))) {
				progress.recvedBytes = updateItem.size;
				triggerMonitor(STATE_FILE_DOWNING);
			} else {
				// The size estimate is checked against free space before the output file is
				// opened.
				if (!mgr.hasEnoughDiskForApk(updateItem.evaluateSize())) {
					setLastError(ERROR_NOT_ENOUGH_DISK);
					return;
				}
				
				// 从网络上下载APK文件到缓存目录
				FileOutputStream os = null;
				try {
					os = new FileOutputStream(mgr.getApkDownPath());
					final FileOutputStream stream = os;
										
					UrlNotify notify = new UrlNotify() {
						// Called for each received chunk: writes it, adds length to recvedBytes
						// and notifies the monitor; a write failure yields ERROR_FILE_IO and a
						// stop request ERROR_USER_ABORT.
						public int urlDown(byte[] buffer, int length) {
							try {
								stream.write(buffer, 0, length);
								progress.recvedBytes += length;
								triggerMonitor();
							} catch (IOException e) {
								return ERROR_FILE_IO;
							}
							return isStopped() ? ERROR_USER_ABORT : ERROR_SUCCESS;
						}
					};
					
					triggerMonitor(STATE_FILE_DOWNING);
					int ret = urlDownloadPath2(updateItem, notify);
					if (ret != ERROR_SUCCESS) {
						setLastError(ret);
						return;
					}
				} finally {
					if (os != null) {
						try {
							os.close();
						} catch (Exception e) {
							e.printStackTrace();
						} catch (Error e) {
							e.printStackTrace();
						}
					}
				}
				if (!mgr.updateApk(updateItem)) {
					setLastError(ERROR_FILE_PATCH);
					return;
				}
			}
			
			triggerMonitor(STATE_FILE_END);
		} catch (Exception e) {
			setLastError(ERROR_INVALID_INI);
		} finally {
			// On any error, including a user abort, the downloaded file is removed so a later run
			// does not find it.
			if (getLastError() != ERROR_SUCCESS) {
				try {
					UpdateManager mgr = UpdateManager.getInstance();
			    	File downFile = new File(mgr.getApkDownPath());
			        if (downFile.exists()) {
			            downFile.delete();
			        }
				} catch (Exception e) {
					// pass
				}
			}
		}
	}
	/* ----------------------------update main logic- end--------------------------------- */
	
	/* ---------------------------------stages- start------------------------------------- */
	private boolean needToUpdate()
	{
		// Without a version INI there is nothing to compare, so no update runs.
		if (versionIni == null)
			return false;
		
		UpdateManager mgr = UpdateManager.getInstance();
		String apkVersion = mgr.getApkVersion();
		
		// 检查APK升级开关
		if (!canUpdateApk(UpdateIni.parseUpdateSwitch(versionIni, apkVersion)))
			return false;
		
		// 判断是否需要升级
		if (!needToUpdate(versionIni, "alterel.apk", apkVersion))
			return false;
		
		return true;
	}
	/* ---------------------------------stages- end--------------------------------------- */
	
	/* ---------------------------class member--------------- */
	private IniResolver versionIni;
	private IniResolver infoIni;
	private Progress progress = new Progress();
}
