/*
 * Holds the item-version map from the latest versions response and a list of server ips used as
 * fallback hosts. The constructor loads the ip list from a '|'-separated cache file on a new
 * thread. init, getVersionIps and dataParser are synchronized on the instance, so that load and
 * later reads or updates do not interleave. dataParser replaces the version map on each call and,
 * when the response has a "dns" array, replaces the ip list and rewrites the cache. getVersionIps
 * refills two built-in addresses whenever the list is empty.
 */
package com.ixvatra.security.update.netreqestmanager;

import android.util.ArrayMap;

import com.ixvatra.security.update.UpdateManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class VersionsData {
	/**
	 * Returned directly by getVersionData and cleared and refilled by dataParser, so holders of
	 * the reference see later changes.
	 */
	private ArrayMap<String, String> mItemVersionMap = new ArrayMap<String, String>();
	private ArrayList<String> mStrIps = new ArrayList<String>();
	private static final String mipsCacheFile = "ips_versions";
	
	public ArrayMap<String, String> getVersionData(){
		return mItemVersionMap;
	}
	
	public VersionsData(){
		try{
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					init();			
				}
			}).start();
			
		}catch(Exception e){
			e.printStackTrace();			
		}
		
	}
	
	public synchronized ArrayList<String> getVersionIps()
	{
		// A list left empty, e.g. by an empty "dns" array in dataParser, is refilled here on the
		// next read.
		if (mStrIps != null && mStrIps.size() == 0)
		{
			//记录域名对应的所有ip，若当前所有ip都无法连结，则采用ip直连该域名
			mStrIps.add("203.0.113.10");
			mStrIps.add("203.0.113.11");
		}
		return mStrIps;
	}
	
	public synchronized void init(){
		String sPath = UpdateManager.getInstance().getUpdateDataPath(mipsCacheFile);
		String sIps = null;
		try{
		 	sIps = readFromFile(sPath);
		 	if(null != sIps){
				if(sIps.length() > 0){
					String[] arr = sIps.split("\\|");
					if(null != arr && arr.length > 0){
						// Keeps at most the first 20 entries and appends to the list. For example,
						// "a|b|c" adds three ips.
						for(int i = 0;i < arr.length && i < 20;i++){
							mStrIps.add(arr[i]);
						}
					}
				}
		 	}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/*
	 * 解析json,并将结果插入到mItemVersionMap中
	 */
	public synchronized boolean dataParser(String sJson){
		boolean bFlag = false;
		// Cleared first. A failed parse, including a missing "data" object, which throws on
		// keys(), returns false with the map left empty or partly filled.
		mItemVersionMap.clear();
		try{
			JSONObject object = new JSONObject(sJson);
			JSONObject dataobject = object.optJSONObject("data");
			Iterator<?> iterator = dataobject.keys();
			while(iterator.hasNext()){
				String key = iterator.next().toString();
				String value = dataobject.optString(key);
				mItemVersionMap.put(key, value);
			}
			
			// "dns" is optional; without it the current ip list is kept.
			JSONArray array = object.optJSONArray("dns");
			if(null != array){
				int nCount = array.length();
				String sIp = null;
				boolean bChanged = false;
				mStrIps.clear();
				for(int i = 0;i < nCount;i++){
					sIp = array.getString(i);
					mStrIps.add(sIp);
					bChanged = true;
				}
				// The cache is rewritten only when the array held at least one ip.
				if(bChanged){
					serializeIps2File();
				}
				
			}
			bFlag = true;
		}catch(Exception e){
			bFlag = false;
			e.printStackTrace();
		}
		return bFlag;
	}
	
	/**
	 * Example: ips ["a","b"] become "a|b", the same format init splits on.
	 */
	private void serializeIps2File(){
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < mStrIps.size();i++){
			sb.append(mStrIps.get(i));
			if(i + 1 < mStrIps.size()){
				sb.append("|");
			}
		}
		String sPath = UpdateManager.getInstance().getUpdateDataPath(mipsCacheFile);
		// Deleted first because write2File opens the file in append mode.
		new File(sPath).delete();
		write2File(sb.toString(), sPath);
	}
	
	/**
	 * Appends sData using the default charset. If the file cannot be opened, the method returns
	 * without writing.
	 */
	public static void write2File(String sData, String sFilePath){
		File file = new File(sFilePath);
		OutputStream stream = null;
		try {
			stream = new FileOutputStream(file, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (stream == null) {
			return;
		}
		
		try {
			byte[] by = sData.getBytes();
			stream.write(by);
			stream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Returns "" for a null or empty path and null on any read error such as a missing file; init
	 * treats both as no cache. Each byte becomes one char, which suits single-byte text such as ip
	 * lists.
	 */
	public static String readFromFile(String sFilePath){
		StringBuilder sBuilder = new StringBuilder();
		if(null == sFilePath || 0 >= sFilePath.length()){
			return sBuilder.toString();
		}
		FileInputStream fis = null;
		try {
			File file = new File(sFilePath);
			fis = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			int nCount = 0;
			while((nCount = fis.read(buffer)) > 0){
				for(int i = 0; i < nCount;i++){
					sBuilder.append((char)buffer[i]);
				}
			}
			fis.close();
		} catch (Exception e) {			
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ioe) {
				}
			}
			return null;
		}
		return sBuilder.toString();
	}
}
