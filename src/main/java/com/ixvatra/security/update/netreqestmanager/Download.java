/*
 * Base for downloaders that fetch a URL into a file path and report to a DownloadObserver. It
 * holds the state they share: URL, path, error description, stop flag and received byte count.
 * Subclasses supply downloadData.
 */
package com.ixvatra.security.update.netreqestmanager;

public abstract class Download  {
	protected String mUrl = null;
	protected String mPath = null;
	protected String mErrorDes;
	/**
	 * It is volatile so that setStop from another thread is seen by the read loop, which asks
	 * isStopped after each chunk.
	 */
	protected volatile boolean mStop = false;
	
	
	public void setStop(boolean bFlag) {
		this.mStop = bFlag;
	}
	
	public  boolean isStopped() {
		return mStop;
	}
	
	public String getPath() {
		return mPath;
	}
		 
	public String getUrl() {
		return mUrl;
	}
	protected DownloadObserver mDownObserver;
	/**
	 * Counts the bytes written so far and is reported with progress and end events.
	 */
	protected int mRecved = 0;
	
	public int getReceivedSize() {
		return mRecved;
	}
	
	public abstract void downloadData(String sUrl, String sPath, DownloadObserver observer, Object paramObject);
	
	public interface DownloadObserver {
		/**
		 * For an end event, nParam1 is a result code, nParam2 is the byte count and obj is an
		 * error description or null.
		 */
		public void downloadObserver(int nType, int nParam1, int nParam2, Object obj);
	}
	
	public final static int TYPE_BEGIN_DOWNLOAD    = 1;
	public final static int TYPE_PROGRESS_DOWNLOAD = 2;
	public final static int TYPE_END_DOWNLOAD      = 3;
	
	/**
	 * Result codes are negative and ERROR_SUCCESS is -1000, not 0, so compare results with the
	 * constant.
	 */
	public final static int ERROR_SUCCESS 						= -1000;
	public final static int ERROR_FAILED 						= -1001;
	public final static int ERROR_USER_ABORT 					= -1002;
	
	public final static int ERROR_INVALID_ZIP = -1004;
	public final static int ERROR_FILE_SYSTEM = -1005;
	public final static int ERROR_FILE_IO = -1006;
	public final static int ERROR_FILE_PATCH = -1007;
	public final static int ERROR_NOT_ENOUGH_DISK = -1008;


	public final static int ERROR_MD5_MISMATCH = -1009;
	public final static int ERROR_NETWORK = -1010;
	public final static int ERROR_NETWORK_UN_KNOW_HOST=-1011;
	public final static int ERROR_SERVER = -1012;
	
	

}
