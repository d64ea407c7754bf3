/*
 * Adds a second MD5 check, on extracted content. unzipFile reads only the first entry of the
 * downloaded archive, writes it to mPath + ".unzip" while hashing it, and sends the observer an
 * end event of ERROR_MD5_MISMATCH, ERROR_INVALID_ZIP or ERROR_SUCCESS. The archive's own MD5 goes
 * through the inherited constructor.
 */
package com.ixvatra.security.update.netreqestmanager;

import com.ixvatra.security.update.Miscellaneous;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class HttpUnZipTargetMd5CheckDownload extends HttpUnZipDownload {
	String msTargetMd5 = null;
	
	public HttpUnZipTargetMd5CheckDownload(String sMd5, String sTargetMd5) {
		super(sMd5);
		msTargetMd5 = sTargetMd5;
	}
	
	protected void unzipFile()
	{
		ZipFile zipFile=null;
		InputStream zipStream = null;
		FileOutputStream os = null;
		try
		{
			zipFile = new ZipFile(mDownload.getPath());
			Enumeration entries = zipFile.entries();
			// An archive with no entries is reported as ERROR_INVALID_ZIP.
			if(!entries.hasMoreElements())
			{
             	mDownObserver.downloadObserver( TYPE_END_DOWNLOAD,ERROR_INVALID_ZIP, mDownload.getReceivedSize(),null);
				
				return;
			}
			
			// Only this first entry is extracted and hashed; any later entries are ignored.
			ZipEntry entry = (ZipEntry) entries.nextElement();
			zipStream = zipFile.getInputStream(entry);
			MessageDigest md5 = MessageDigest.getInstance("MD5");

			int bytes = 0;
			int  BUF_SIZE = 4096;
			byte[] buffer = new byte[BUF_SIZE];

			os = new FileOutputStream(mPath + ".unzip");
			while((bytes=zipStream.read(buffer, 0, BUF_SIZE))>0)
			{
				os.write(buffer, 0, bytes);
				// md5 cannot be null here, because getInstance throws rather than return null.
				if(md5!=null)
					md5.update(buffer, 0, bytes);
			}

			os.flush();
			
			if(md5 !=null )	{
				String md5String = Miscellaneous.encodeHex(md5.digest());
				// A null msTargetMd5 makes compareToIgnoreCase throw. The catch below then reports
				// that as ERROR_INVALID_ZIP.
				if(md5String!=null &&md5String.compareToIgnoreCase(msTargetMd5)!=0) {
                 	mDownObserver.downloadObserver( TYPE_END_DOWNLOAD,ERROR_MD5_MISMATCH, getReceivedSize(),null);
					return;
				}
			}
			mDownObserver.downloadObserver( TYPE_END_DOWNLOAD,ERROR_SUCCESS, mDownload.getReceivedSize(),null);
		}	catch (Exception e) {
                e.printStackTrace();
			mDownObserver.downloadObserver( TYPE_END_DOWNLOAD,ERROR_INVALID_ZIP, mDownload.getReceivedSize(),e.getMessage());
		} finally {
			try {
				if(os!=null)
				os.close();
				
				if(zipStream!=null) 
					zipStream.close();
				if(zipFile!=null) 
				zipFile.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
