/*
 * Keeps an in-memory map from phone number to display name, built from the device contacts, and
 * answers name lookups against it. Only getContacts fills the map, so getContactName finds nothing
 * until getContacts has run; clear empties the map again. Numbers are stored and looked up with
 * spaces and dashes removed, and a lookup can bridge a country-code prefix that only one side has.
 */
package com.alterel.cleanhelper;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.HashMap;
import java.util.Map;

public class GetContactsInfo
{
	private Context mContext = null;
	private Map<String, String> mContactsMap = null;
	
	private static GetContactsInfo instance = null;
	private GetContactsInfo(Context context)
	{
		mContext = context.getApplicationContext();
		mContactsMap = new HashMap<String, String>();
	}
	
	/**
	 * Only the first call's context is kept, as its application context. Once the instance exists,
	 * later contexts are ignored.
	 */
	public static GetContactsInfo getInstance(Context context)
	{
		if( instance == null )
		{
			instance = new GetContactsInfo(context);
		}
		return instance;
	}
	
	@SuppressLint("NewApi")
	public void getContacts()
	{
		// On API levels below ECLAIR the method returns early and leaves the map as it was,
		// without clearing it.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR )
		{
			return;
		}
				
		mContactsMap.clear();
		
        ContentResolver cr = null;
        Cursor phone = null;
        
        String[] projection = new String[] {
        		Phone.DISPLAY_NAME, Phone.NUMBER
        	};
        try
        {
        	cr = mContext.getContentResolver();
        	phone = cr.query(Phone.CONTENT_URI,projection, null, null, null);
        
        	if (phone != null && phone.moveToFirst()){
        		do{
        			String strName = phone.getString(0);
        			String strNum = phone.getString(1);
        			// Rows without a number are skipped; inside this do-while, continue still
        			// advances through moveToNext. If two numbers normalize to the same key, the
        			// later row's name wins.
        			if (null == strNum) {
        				continue;
        			}
        			strNum = strNum.replace(" ", "");
        			strNum = strNum.replace("-", "");
        			mContactsMap.put(strNum, strName);
        			
        		}while(phone.moveToNext());
        	}
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        finally
        {
        	try {
                if ( null != phone) {
                    phone.close();
                }
            }catch (Exception e) {
                e.printStackTrace();
            }catch (Error e) {
                e.printStackTrace();
            }finally{
                phone = null;
            }
        }
    }
	
	public void clear()
	{
		mContactsMap.clear();
	}
	// 号码可能带有国家码前缀，也可能不带
	public String getContactName( String strPhoneNum, boolean bFindCountryCode )
	{
		
		// strPhoneNum must be non-null, and it is normalized the same way as the stored keys.
		String strNum = strPhoneNum.replace(" ", "");
		strNum = strNum.replace("-", "");
		String strName = mContactsMap.get( strNum );

		// 处理通讯录与待查号码中只有一方带国家码的情况
		if( null == strName && bFindCountryCode && strNum.length()>8 ) {
            if ( strNum.startsWith("+") ) { 
                // Tries ever shorter suffixes, from two characters shorter than the number down to
                // 9 characters, and returns the first hit or an empty string. Example:
                // '+8613800001111' (14 chars) tries '613800001111', then '13800001111', and so on
                // down to 9 characters.
                for(int length = strNum.length() - 2; length > 8 ; length --) {

                    strName = mContactsMap.get( strNum.substring(strNum.length()-length, strNum.length()) );
                    
                    if( strName != null ) {
                        break;
                    }
                }
                
                if( strName == null )
                    strName = "";
                
                return strName;
            } else {
                for(String key: mContactsMap.keySet() ) {
                    // For a number without '+', any stored '+' key that ends with the number and
                    // is 2 to 5 characters longer matches; if several keys qualify, HashMap
                    // iteration order picks one. Example: '13800001111' matches the key
                    // '+8613800001111'.
                    if( key.startsWith("+") && (key.length() - strNum.length() <= 5) && (key.length() - strNum.length() >= 2) && key.endsWith(strNum) ) {
                        strName = mContactsMap.get(key);
                        break;
                    }
                }
            }
		}

		// A miss comes back as an empty string, never as null.
		if( strName == null )
		{
			strName = "";
		}
		
		return strName;
	}
}
