/*
 * Downloads a zip through an inner downloader and acts as that downloader's observer. The inner
 * one is HttpMd5CheckDownload when an MD5 is given and HttpDownload otherwise. Begin and progress
 * events are forwarded unchanged. A failed end deletes the downloaded file. A successful end
 * extracts the archive into path + ".unzip" before the end event is forwarded, and a failed
 * extraction turns the result into ERROR_INVALID_ZIP.
 */
package com.ixvatra.security.update.netreqestmanager;

import com.ixvatra.security.update.FileUtils;
import com.ixvatra.security.update.updateitem.downloadzip.ZipLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class HttpUnZipDownload extends Download implements Download.DownloadObserver {
	public  HttpUnZipDownload(String md5) {
		msMd5 = md5;
		
		// A null or empty MD5 selects the plain download with no digest check.
		if(msMd5 == null|| msMd5.length()==0) {
			msMd5 = null;
			mDownload = new HttpDownload();
		} else {
			mDownload = new HttpMd5CheckDownload();
		}
	}
	
	private String msMd5 = null;
	protected Download mDownload = null;

	public void downloadData(String sUrl, String sPath,
			DownloadObserver observer, Object paramObject) {
		mUrl  = sUrl;
		mPath = sPath;
		mDownObserver = observer;
		// Passes this as the observer and msMd5 as the parameter; the caller's paramObject is not
		// used.
		mDownload.downloadData(sUrl, sPath, this, msMd5);
	}

	private void removeUnzipFile()
	{
	
	    ZipLog.getLogInstance().log(" remove the logs " + mPath);
		 // This is mPath, the same file the inner downloader wrote to.
		 File f = new File(mPath);
		 if(f!=null&&f.exists()) {
			 f.delete();
		 }
	}


	public void downloadObserver(int nType, int nParam1, int nParam2, Object obj) {
		if(nType==TYPE_BEGIN_DOWNLOAD)	{
         	mDownObserver.downloadObserver( nType, nParam1,nParam2, obj);
		} else if(nType == TYPE_PROGRESS_DOWNLOAD) {
			mRecved = nParam2;
         	mDownObserver.downloadObserver( nType,nParam1, nParam2, obj);
		} else if(nType == TYPE_END_DOWNLOAD) { 
			// On failure the partial file is removed and the inner result code is forwarded
			// unchanged.
			if(nParam1!=ERROR_SUCCESS) {
				
				removeUnzipFile();
             	mDownObserver.downloadObserver( nType, nParam1, nParam2, obj);
				return;
			}
			mRecved = nParam2;
		
			String srcPath = mDownload.getPath();
			// For example, "/data/db.zip" is extracted into "/data/db.zip.unzip".
			String desPath =srcPath+ ".unzip";
         
            ZipLog.getLogInstance().log("srcpath=" + srcPath + " despath = " + desPath);
			
			boolean unZiped = doUnzip(srcPath, desPath);
			int nRet =  unZiped?nParam1:ERROR_INVALID_ZIP;
			
         	mDownObserver.downloadObserver( nType, nRet, nParam2, obj);
		}
	}

	/**
	 * Extracts every entry under destinationDirectory and then calls FileUtils.replaceFile. Any
	 * IOException returns false and leaves whatever was already extracted in place.
	 */
	public boolean doUnzip(String inputZipFile, String destinationDirectory)
	{
		boolean bRet = true;
		int BUFFER = 2048;
		File sourceZipFile = new File(inputZipFile);
		File unzipDestinationDirectory = new File(destinationDirectory);
		// mkdir creates only the last directory level, so the parent of the destination must
		// already exist.
		unzipDestinationDirectory.mkdir();
		
		boolean isHaveSlash = false;//have / or not .
		String dirctlyFullName = destinationDirectory;
		
		ZipFile zipFile=null;
		BufferedInputStream is = null;
		BufferedOutputStream dest = null;

		try {
			// Open Zip file for reading
			zipFile = new ZipFile(sourceZipFile, ZipFile.OPEN_READ);

			// Create an enumeration of the entries in the zip file
			Enumeration<?> zipFileEntries = zipFile.entries();

			// Process each entry
			while (zipFileEntries.hasMoreElements())
			{
				// grab a zip file entry
				ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
				String currentEntry = entry.getName();
				
				// Only the first entry that contains a separator counts: "db/a.xml" appends "/db"
				// to dirctlyFullName.
				if( !isHaveSlash && currentEntry.contains(File.separator))
				{
					ZipLog.getLogInstance().log("currently have seperator");
					
					isHaveSlash =true;
					String subDir = currentEntry.substring(0, currentEntry.indexOf(File.separator));
			    	dirctlyFullName += (File.separator+subDir);
				}
				
				ZipLog.getLogInstance().log("currentEntry is " + currentEntry);
				
				File destFile = new File(unzipDestinationDirectory, currentEntry);
				
				// reject entries that would be written outside the destination directory
				String destRoot = unzipDestinationDirectory.getCanonicalPath() + File.separator;
				// Canonical paths resolve ".." and links. An entry such as "../x" lands outside
				// the root and aborts the whole extraction through the IOException path. The
				// trailing separator also rejects a sibling with the same prefix, such as a
				// directory named "db.zip.unzip2".
				if (!destFile.getCanonicalPath().startsWith(destRoot)) {
					throw new IOException("Invalid zip entry: " + currentEntry);
				}

				//	//Get File Path
				File destinationParent = destFile.getParentFile();
				
				//	Create Path
				destinationParent.mkdirs();

				// Directory entries are not created on their own; their folders appear when a file
				// inside them creates its parents.
				if (!entry.isDirectory())
				{

					
					is = new BufferedInputStream(zipFile.getInputStream(entry));
					int currentByte;
					
					//	Establish Buffer for extraction
					byte data[] = new byte[BUFFER];

					FileOutputStream fos = new FileOutputStream(destFile);
					dest = new BufferedOutputStream(fos, BUFFER);
					//	读出流中的数据全部，并且写到文件中  
					while ((currentByte = is.read(data, 0, BUFFER)) != -1)
					{
						dest.write(data, 0, currentByte);
					}

					// close all the stream
					dest.flush();
					dest.close();
					is.close();
				}
			}
			zipFile.close();
			// Runs only after every entry has been extracted without an IOException.
			FileUtils.replaceFile(destinationDirectory, inputZipFile);
		}
		
		catch (IOException e)
		{
			bRet = false;
			e.printStackTrace();
			try {
				if (dest != null)
					dest.close();
				if (is != null)
					is.close();
				if (zipFile != null)
					zipFile.close();
			} catch (IOException ex) {
			}
		}
		
		return bRet;
	}

}
