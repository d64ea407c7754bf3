/*
 * Copies bundled asset files into the app's data directory whenever the version listed in a
 * resource INI is higher than the version of the file already installed, after first deleting a
 * fixed list of old database files once per stored marker value. One shared instance serves all
 * callers. controllVersion runs the work on a new thread, while controllVersionSync runs it on the
 * caller's thread. Both lead into doVersionCtrl, which holds mMutex so only one pass runs at a
 * time. mIsCompleteVersionControll is cleared when a pass starts and set only when it reaches the
 * end, so callers can poll getControllVersionState.
 */
package com.ixvatra.security.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.alterel.configmanager.ServiceConfigManager;
import com.ijinshan.cleaner.dbmanager.DBFileVersionControll;
import com.ixvatra.security.AlteRelSDK;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

public class AssetsFileVersionControll 
{    
    private IniResolver     mResVersionIni          = null;
    private boolean         mIsCompleteVersionControll = false;
    /**
     * Lock that serializes passes of doVersionCtrl started from any thread.
     */
    private Object          mMutex                  = new Object();
    private static AssetsFileVersionControll    mInstance     = null;   
    
    /**
     * Marker saved in the service config after old databases are removed; a stored value different
     * from this one makes the next pass run the cleanup again.
     */
    private static final String VER_DELTE_OLD_DB   = "3";
    
    /**
     * Creates the instance lazily; synchronized on the class so concurrent first calls get the
     * same object.
     */
    synchronized public static AssetsFileVersionControll getInstance()
    {
        if (null == mInstance) 
        {
            mInstance = new AssetsFileVersionControll();                   
        }
        
        return mInstance;
    }
    
    private AssetsFileVersionControll()
    {
        mResVersionIni = null;
        mIsCompleteVersionControll = false;
    }
    
    /**
     * 
     * @param resVersionIni Assets目录下的.res文件
     */
    public void controllVersion(IniResolver resVersionIni)
    {        
    	// A null INI starts no thread and leaves the completion flag unchanged.
    	if (null == resVersionIni) 
        {
            return;
        }        
        
        // Returns at once; the caller can learn that the pass has finished only through
        // getControllVersionState.
        new Thread()
            {
                public void run()
                {
                    doVersionCtrl(resVersionIni);
                }
            }.start();
    }
    
    public void controllVersionSync(IniResolver resVersionIni)
    {       
        if (null == resVersionIni) 
        {
            return;
        }        
        doVersionCtrl(resVersionIni);
    }
    
    public boolean getControllVersionState()
    {
        return mIsCompleteVersionControll;
    }
    
    private void doVersionCtrl(IniResolver resVersionIni)
    {
        synchronized (mMutex) 
        {
        	mResVersionIni = resVersionIni;
        	mIsCompleteVersionControll = false;
        	
        	Context context = AlteRelSDK.getInstance().getApplicationContext();
            ServiceConfigManager cfgMan = ServiceConfigManager.getInstanse(context);
                        
            // The marker is written after deletion, so later passes skip the cleanup until the
            // constant changes.
            if (!VER_DELTE_OLD_DB.equals(cfgMan.GetCMVersionDelOlderDB())) {
                deleteOlderVersionDB(context);
                cfgMan.SetCMVersionDelOlderDB(VER_DELTE_OLD_DB);
            }
            // Database files are passed to DBFileVersionControll before the asset loop below runs.
            DBFileVersionControll.getInstance().controllVersion(mResVersionIni, false);
            
            Collection<String> itemList = mResVersionIni.getAllSection();
            Iterator<String> itemIter = itemList.iterator();

            ApplicationInfo appInfo = null;
            try {
                appInfo = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // Returning here ends the pass without setting the completion flag, so
                // getControllVersionState keeps reporting false.
                return;
            }
            // Destination root is the app data directory joined with the [data] path_data value
            // through FileUtils.addSlash; each item's dataPath is appended to it.
            String dataDir = FileUtils.addSlash(FileUtils.addSlash(appInfo.dataDir) + mResVersionIni.getValue("data", "path_data"));
            
            while(itemIter.hasNext())
            {
                String id = itemIter.next();
                // These sections hold settings rather than file entries.
                if (id.equals("data") || id.equals("config")) 
                {
                    continue;
                }
                
                UpdateManager.Item item = new UpdateManager.Item();
                item.initFromIni(mResVersionIni, id);
                if (3 == item.fileType) {
                    /* 如果是脚本文件,不需要安装到目标目录中 */
                    continue;
                }
                // The item is registered before the version check, so UpdateManager knows every
                // non-script item even when no copy happens.
                UpdateManager.getInstance().putItem(id, item);
                
                /* 完整路径 */
                String dstPath = dataDir + item.dataPath;
                String resVersion = mResVersionIni.getValue(id, "version");
                String locVersion = FileUtils.getFileVersion(item.fileType, dstPath);
                
                /* 比较版本号，如果需要，从ASSETS中拷贝文件到目标文件 */
                if(VersionUtils.compare(resVersion, locVersion) > 0)
                {
                    // Removes any leftover temporary file for the destination before copying.
                    UpdateManager.deleteTmpFile(dstPath);
                    
                    String resPath = mResVersionIni.getValue(id, "path_res");
                    boolean isCopySuccess = UpdateManager.copyFileFromApk(resPath, dstPath);             
                    /* 如果目标是DB, 不再记入SETTINGS */
                    if (isCopySuccess && 2 != item.fileType) {
                        ServiceConfigManager.getInstanse(AlteRelSDK.getInstance().getApplicationContext()).setFileVersion(dstPath, resVersion);
                    }
                }
            }
            
            mIsCompleteVersionControll = true;
        }
    }
    
    /**
     * Deletes only regular files with these names in the files directory; absent names or a
     * missing directory are skipped, and delete results are ignored.
     */
    private void deleteOlderVersionDB(Context ctx) {
        File dir = FileUtils.getFilesDir(ctx);
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }
        String[] olderDBArray = {
                "strings.db", 
                "clearpath3.edb",
                "clearpath3.db",
                "clearpath2.db",
                "strings.db-journal",
                "clearpath4.edb",
                "strings2.db",
                "strings2.db-journal",
                "clearpath4_cache.edb",
                "clearpath4_other.edb",
                "clearpath4_softdetail.edb",
                "clearpath5_softdetail.db",
                "clearpath5_cache.db",
                "strings2_softdetail.db",
                "privacy_cache.db"
        };
        for (String db : olderDBArray) {
            File olderDbFile = new File(dir, db);
            if (olderDbFile.exists() && olderDbFile.isFile()) {
                olderDbFile.delete();
            }
        }
    }
}
