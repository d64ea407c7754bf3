/*
 * String identifiers for network-control items; the database update id is also the key
 * ItemDbDataReqVer looks up in the cloud version-index map.
 */
package com.ixvatra.security.update.updateitem;

public class CItemIDs
{
    public static final String NET_CONTROL_CLOUDCFG_REQ_ITEM_ID = "cloudCfg";
    public static final String NET_CONTROL_PUSH_ITEM_ID = "net_control_push_item_id";
    
    public static final String NET_CONTROL_APK_UPDATE_ITEM_ID = "upApk";
    public static final String NET_CONTROL_DB_UPDATE_ITEM_ID = "upDatabase";
    public static final String NET_CONTROL_SDK_SWITCH = "sdkswitch";
    public static final String NET_CONTROL_DOWNLOAD_ZIP_FILES = "adresource";
}
