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
	
	public Progress getProgress()
	{
		return progress;
	}
	
	public UpdateApk()
	{
		super(2);
	}
	
	public void setUpdateIni(IniResolver versionIni, IniResolver infoIni)
	{
		this.versionIni = versionIni;
		this.infoIni = infoIni;
	}
	
	public void run()
	{
		setLastError(0);
		triggerMonitor(3);
	
		if (!checkStopped())
			processApk();
		
		triggerMonitor(8);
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
				setLastError(5);
				return;
			}
		
			String apkVersion = mgr.getApkVersion();
			String apkBranch = UpdateIni.matchWildcard(infoIni, "alterel.apk", apkVersion);
			UpdateIni.Item updateItem = new UpdateIni.Item();
			updateItem.initFromIni(infoIni, apkBranch);

			progress.totalBytes = updateItem.size;
			triggerMonitor(4);
			
			if (mgr.checkApkExisted(versionIni.getValue("version", "alterel.apk"))) {
				progress.recvedBytes = updateItem.size;
				triggerMonitor(5);
			} else {
				if (!mgr.hasEnoughDiskForApk(updateItem.evaluateSize())) {
					setLastError(8);
					return;
				}
				
				// 从网络上下载APK文件到缓存目录
				FileOutputStream os = null;
				try {
					os = new FileOutputStream(mgr.getApkDownPath());
					final FileOutputStream stream = os;
										
					UrlNotify notify = new UrlNotify() {
						public int urlDown(byte[] buffer, int length) {
							try {
								stream.write(buffer, 0, length);
								progress.recvedBytes += length;
								triggerMonitor();
							} catch (IOException e) {
								return 6;
							}
							return isStopped() ? 2 : 0;
						}
					};
					
					triggerMonitor(5);
					int ret = urlDownloadPath2(updateItem, notify);
					if (ret != 0) {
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
					setLastError(7);
					return;
				}
			}
			
			triggerMonitor(7);
		} catch (Exception e) {
			setLastError(3);
		} finally {
			if (getLastError() != 0) {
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
