/*
 * Performs the same download as HttpDownload. When paramObject is a non-null hex MD5 string, it
 * hashes the body as it reads and returns ERROR_MD5_MISMATCH if the digest differs, ignoring case.
 */
package com.ixvatra.security.update.netreqestmanager;

import com.ixvatra.security.update.Miscellaneous;
import com.ixvatra.security.update.updateitem.downloadzip.ZipLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public class HttpMd5CheckDownload extends HttpDownload {

	protected int urlDownloadImpl(String urlDownload,
			HttpDownload.ReqNotify notify, Object parObject) {
		InputStream is = null;
		// This cast is outside the try, so a non-String parameter throws ClassCastException out of
		// downloadData.
		String sMd5 = (String) parObject;
		try {
			URL url = new URL(urlDownload);
			
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(HTTP_TIMEOUT);
			conn.setReadTimeout(HTTP_TIMEOUT);
			conn.setUseCaches(false);
			conn.connect();
			
			if (conn instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) conn;
				int nErrorCode = http.getResponseCode();
				
				if (nErrorCode >= 400) {
					return ERROR_NETWORK;
				}
			}
			is = conn.getInputStream();
			
			MessageDigest md5 = null;
			if(sMd5!=null)
			{
				// DigestInputStream updates the digest with every byte read, so the hash covers
				// exactly the bytes written to the file.
				md5 = MessageDigest.getInstance("MD5");
				is = new DigestInputStream(is, md5);
			}
			
			int BUF_SIZE = 8192;
			byte[] buffer = new byte[BUF_SIZE];
			int bytes = -1;
			
			while ((bytes = is.read(buffer)) > 0) {
				int retVal = notify.urlDown(buffer,bytes); 
				if (retVal != ERROR_SUCCESS) {
				    return retVal;
				}
				mRecved += bytes;
				mDownObserver.downloadObserver( TYPE_PROGRESS_DOWNLOAD,ERROR_SUCCESS, mRecved,null);
			}
			// The check runs only after the whole body is written, so a mismatching file stays on
			// disk.
			if(md5!=null)
			{
				String md5String = Miscellaneous.encodeHex(md5.digest());

				if(md5String.compareToIgnoreCase(sMd5)!=0)
				{
			        ZipLog.getLogInstance().log(" md5 is not match");
					return ERROR_MD5_MISMATCH;
				}
				ZipLog.getLogInstance().log(" md5 is  match");
			}
			
			return ERROR_SUCCESS;
		} catch(Exception e) {
			return ERROR_NETWORK;
		} finally {
			if (is != null) {
				try {
				    is.close();
				} catch (IOException e) {}
		}
	  }
   }
	

}
