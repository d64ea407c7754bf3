/*
 * Parses a JSON resource description into a top-level version and a list of zip items, each
 * holding name, version, id, url, allowed network type, validate and md5 strings. getDataArray
 * returns items only after dataParser has run, and each dataParser call clears the previous list
 * first.
 */
package com.ixvatra.security.update.updateitem.downloadzip;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvResourceDataDes {
	public class ZipItem
	{
		public String msVer = null;
		public String msUrl = null;
		public String msAllowType = null;
		public String msId = null;
		public String msName = null;
		public String msValidate = null;
		public String msMd5 = null;
		public void log(){
			ZipLog.getLogInstance().log(
                        "version=" + msValidate
								+ "&" + "msUrl=" + msUrl
								+ "&" + "msAllowType=" + msAllowType
								+ "&" + "msId=" + msId
								+ "&" + "msName=" + msName
								+ "&" + "msValidate=" + msValidate
					);
		}
	}
	private String mVersion = null;
	private String getVersion() {
		return mVersion;
	}
	private ArrayList<ZipItem> mArrayZipfiles = new ArrayList<ZipItem>();
	public ArrayList<ZipItem> getDataArray(){
		return mArrayZipfiles;
    }
	/**
	 * Missing keys become empty strings rather than null.
	 */
	private void parserItem(JSONObject obj) {
		ZipItem item = new ZipItem();
		item.msName = obj.optString("name", "");
		item.msVer = obj.optString("ver", "");
		item.msId = obj.optString("id", "");
		item.msUrl = obj.optString("url", "");
		item.msAllowType = obj.optString("allow", "");
		item.msValidate = obj.optString("validate", "");
		item.msMd5 = obj.optString("md5", "");
		mArrayZipfiles.add(item);
		item.log();
	}
	/**
	 * Returns false when the text is not a JSON object or lacks a "data" array, because
	 * optJSONArray then yields null and length() throws. A non-object entry also ends parsing with
	 * false, and the items parsed before it stay in the list.
	 */
	public  boolean dataParser(String sJson)
	{
		boolean bFlag = true;
		mArrayZipfiles.clear();
		try{
			JSONObject object = new JSONObject(sJson);
			mVersion = object.optString("ver","");
			ZipLog.getLogInstance().log("version = "+ mVersion);
			JSONArray dataArray = object.optJSONArray("data");
			int nCount = dataArray.length();
			for(int i = 0; i < nCount; i++) {
				JSONObject obj = dataArray.optJSONObject(i);
				parserItem(obj);
				
			}
			
			
		}catch(Exception e){
			bFlag = false;
			e.printStackTrace();
		}
		return bFlag;
	}
}
