/*
 * Downloads a URL through URLConnection into a file and reports begin, per-chunk progress and end
 * to the observer. downloadData opens the output file, wraps it in ReqNotify and runs
 * urlDownloadImpl, which subclasses override. The end event carries the result code, the bytes
 * received and any error message.
 */
package com.ixvatra.security.update.netreqestmanager;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class HttpDownload extends Download{
	/**
	 * 55 seconds, applied separately to connect and to each read.
	 */
	protected final static int HTTP_TIMEOUT=55*1000;
	protected  class ReqNotify {
		FileOutputStream mOs;
		public ReqNotify(FileOutputStream os) {
			mOs =os;
		}
		/**
		 * The stop flag is checked after the write, so the chunk being handled when a stop arrives
		 * is already in the file. A write failure returns ERROR_FILE_IO first.
		 */
		public int urlDown(byte[] buffer,int bytes)
		{
			if(mOs!=null) {
				try {
					mOs.write(buffer,0,bytes);
				} catch (IOException e) {
					return ERROR_FILE_IO;
				}
			}
			return isStopped()?ERROR_USER_ABORT:ERROR_SUCCESS;
		}
	}
	
	@Override
	public void downloadData(String sUrl, String sPath,DownloadObserver observer, Object paramObject) {
		mUrl  = sUrl;
		mPath = sPath;
		FileOutputStream os = null;
		mDownObserver = observer;
		try {
			// If the file cannot be opened, the catch below sends an end event with
			// ERROR_FILE_SYSTEM and no begin event.
			os = new FileOutputStream(sPath);
			ReqNotify notify= new ReqNotify(os);
			
			mDownObserver.downloadObserver( TYPE_BEGIN_DOWNLOAD,ERROR_SUCCESS, 0,null);	
			
			NetLog.getLogInstance().log(sUrl);
			
			int ret = urlDownloadImpl(sUrl, notify, paramObject);
			try {
				// The stream is closed before the end event so the file is complete when the
				// observer reacts.
				os.close();
			} catch (IOException e) {}
			mDownObserver.downloadObserver( TYPE_END_DOWNLOAD,ret, mRecved, mErrorDes);
		} catch (FileNotFoundException e) {
			e.printStackTrace(); 
			NetLog.getLogInstance().log(" download exception " + e.getMessage());
			mErrorDes = e.getMessage();
			mDownObserver.downloadObserver( TYPE_END_DOWNLOAD,ERROR_FILE_SYSTEM, mRecved, mErrorDes);
		} 
	}
	
	/**
	 * A status of 400 or more returns ERROR_NETWORK without reading the body. Non-HTTP connections
	 * skip the status check.
	 */
	protected int urlDownloadImpl(String urlDownload, ReqNotify notify,Object parObject) {
		InputStream is = null;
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
			
			int BUF_SIZE = 8192;
			byte[] buffer = new byte[BUF_SIZE];
			int bytes = -1;
			
			// Progress is cumulative: 20000 bytes read as 8192, 8192 and 3616 give progress values
			// 8192, 16384 and 20000.
			while ((bytes = is.read(buffer)) > 0) {
				int retVal = notify.urlDown(buffer,bytes); 
				if (retVal != ERROR_SUCCESS) {
				    return retVal;
				}
				mRecved += bytes;
				mDownObserver.downloadObserver( TYPE_PROGRESS_DOWNLOAD,ERROR_SUCCESS, mRecved,null);
			}
			return ERROR_SUCCESS;
		} catch(UnknownHostException e) {
			mErrorDes = e.getMessage();
			return ERROR_NETWORK_UN_KNOW_HOST;
		} catch(Exception e) {
			mErrorDes = e.getMessage();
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
