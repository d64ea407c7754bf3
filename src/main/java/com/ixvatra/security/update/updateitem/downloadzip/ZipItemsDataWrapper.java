/*
 * Reads and removes unpacked zip items stored under the update data path in zipfiles/<id>. Each
 * item's content sits in a subdirectory of its id folder, and that subdirectory's des.txt is
 * loaded into an IniResolver that supplies the item version. ZipItemsDownload uses
 * getZipItemVersion to decide whether to download and deleteZipFile to clear the old folder first.
 */
package com.ixvatra.security.update.updateitem.downloadzip;

import com.ixvatra.security.update.IniResolver;
import com.ixvatra.security.update.UpdateManager;

import java.io.File;

public class ZipItemsDataWrapper {
	private static ZipItemsDataWrapper mInstance = null;
	private String mDirPath = UpdateManager.getInstance().getUpdateDataPath(null)
			+ "zipfiles" + File.separator;

	public class ZipItemDes {
		public IniResolver mIniResolver;
		public String mRootPath;
	}
	public static final String OPERATION1 = "op1";
	public static final String ADV1 = "adv1";

	private ZipItemsDataWrapper() {
	}

	/**
	 * Returns the path of the first subdirectory listed in the id folder, or null when the folder
	 * or any subdirectory is missing; if there are several subdirectories, the choice follows
	 * listFiles order, which is unspecified.
	 */
	public String getRootPath(String sID) {
		String sRoot = null;
		File f = new File(mDirPath + sID);
        if (!f.exists() || !f.isDirectory()) {
            return sRoot;
        }
		File[] fs = f.listFiles();
		for (int i = 0; i < fs.length; i++) {
			File fSubFile = fs[i];
			if (fSubFile.isDirectory() && !fSubFile.getName().equals(".")
					&& !fSubFile.getName().equals("..")) {
				sRoot = fSubFile.getPath();
                ZipLog.getLogInstance().log("root path=" + sRoot);
                return sRoot;
			}
		}
		return sRoot;
	}
	public static ZipItemsDataWrapper getInstance() {
		if (mInstance == null) {
			mInstance = new ZipItemsDataWrapper();
		}
		return mInstance;
	}
	
	//return null if not be zip
	public ZipItemDes getZipItemDes(String sID) {
		ZipItemDes item = null;
		String sPth = getRootPath(sID);
		ZipLog.getLogInstance().log(" sid = " + sID);

		// Null also when the id is null or empty.
		if (sID == null || sID.length() == 0 || sPth == null)
			return item;
		File rootDir = null;
		rootDir = new File(sPth);
		if(rootDir != null && rootDir.exists())
			item = readItemDes(new File(sPth));
		
		return item;
	}
	public String getZipItemVersion(String sID) {
		String sVer = null;
		ZipItemDes des = getZipItemDes(sID);
		// Null when no item description exists; otherwise the value IniResolver gives for
		// "version" and "ver" from des.txt.
		if(des != null)
			sVer = des.mIniResolver.getValue("version", "ver");
        ZipLog.getLogInstance().log("the version = " + sVer);
		return sVer;
	}
	public void deleteZipFile(String sId) {
		String spathString = mDirPath + sId;
        ZipLog.getLogInstance().log("deleteZipFile delete sid = " + spathString);
		File fFolderFile = new File(spathString);
		deleteDirectory(fFolderFile);
	}

	/**
	 * Deletes depth-first so that each directory is empty before its own delete; a path that is
	 * not a directory is left alone.
	 */
	public static void deleteDirectory(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				File child = new File(dir, children[i]);
                ZipLog.getLogInstance().log(" delete zip directly "+ child.getPath());
				if(child.isDirectory()) {
					deleteDirectory(child);
					child.delete();
				} else {
					child.delete(); 
				}
				
			}
			dir.delete();
		}
	}
	/**
	 * Returns null for a non-directory; otherwise it returns the root path and a resolver loaded
	 * from des.txt inside it.
	 */
	private ZipItemDes readItemDes(File f) {
		String sPath = null;
		if (f != null && f.isDirectory()) {
			sPath = f.getPath();
			ZipItemDes zipDes = new ZipItemDes();
			zipDes.mRootPath = sPath;
			sPath = sPath + File.separator + "des.txt";
            ZipLog.getLogInstance().log("file path = " + sPath);
			zipDes.mIniResolver = new IniResolver();
			zipDes.mIniResolver.load(new File(sPath));
			zipDes.mIniResolver.description();
			return zipDes;
		}
		return null;
	}
}
