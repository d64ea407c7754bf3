/*
 * Keeps UI-side settings in a private SharedPreferences file named after the app package plus
 * "_ui_preferences", reached through one lazily created shared instance. Public getters and
 * setters map each feature to a fixed key, or to a prefix plus a caller-supplied string, and
 * delegate to typed private helpers. Every helper gets the store through getSharedPreference,
 * which calls RuntimeCheck.CheckUiProcess before returning it, and every write goes through
 * SharePreferenceUtil.applyToEditor. Share-bar counters are not separate keys: they live in one
 * JSON object string that is parsed and rewritten whole on each increment.
 */
package com.alterel.configmanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.alterel.util.SharePreferenceUtil;
import com.ixvatra.security.AlteRelSDK;
import com.ixvatra.security.RuntimeCheck;
import com.ixvatra.security.util.JsonUtil;

import java.util.HashMap;

public final class UIConfigManager {
	/**
	 * Single shared instance, created on the first getInstanse call and kept for the life of the
	 * process.
	 */
	private static UIConfigManager cmSharedPreferenceManager = null;
	private String mSharedPreferenceName=null;
	private Context mContext=null;
	private SharedPreferences mshardPreferences=null;
	
	//--------------------------ui-----------------------------------------
	private static final String PER_SYSTEM_STORAGE_SPACE_WARNING_PERCENT = "per_system_storage_space_warning_percent";
	private static final String PER_INTERNAL_STORAGE_SPACE_WARNING_PERCENT = "per_internal_storage_space_warning_percent";
	private static final String PER_SDCARD_STORAGE_SPACE_WARNING_PERCENT = "per_sdcard_storage_space_warning_percent";
	private static final String LAST_STORAGE_SPACE_WARNING_TIME = "last_storage_space_warning_time";
	private static final String SHOW_CHANGE_NAME_DIALOG = "show_change_name_dialog";
	
	//礼包
	private static final String CM_GIFTBOX_LAST_CHECK="cm_giftbox_last_check";
	private static final String CM_GIFTBOX_KMAPI_LAST_CHECK="cm_giftbox_kmapi_last_check";
    private static final String CM_GIFTBOX_OPEN_FLAG="cm_giftbox_open_flag";
    private static final String CM_GIFTBOX_SHOW_STATE="cm_giftbox_show_state";
    
	private static final String CM_AD_CONTROLLER="cm_ad_controller_";
	private static final String CM_AD_CONTROLLER_LAST_UPDATE="cm_ad_controller_last_update_";
	/*礼包onshow相关配置项*/
    private static final String CM_GIFTBOX_ONSHOW_LAST_UPDATE = "cm_giftbox_onshow_last_update";
    private static final String CM_GIFTBOX_ONSHOW_APPLIST = "cm_giftbox_onshow_applist";
    private static final String CM_GIFTBOX_ONSHOW_RECOMMEND_ID = "cm_giftbox_onshow_recommend_id";
     /*流氓广告控制*/
	private static final String CM_KINGMOB_ADVIEW_FLAG = "cm_kingmob_adview_flag";

    /*引导页*/
    private static final String SHOW_GUIDE_ACTIVITY = "show_guide_activity";
    
    //主页面tips弹框
    private static final String SHOW_MAIN_TIPS_POP="show_main_tips_pop"; 
    
	//节日推广
    private static final String FESTIVAL_GP_RATE_AVAILABLE_TIME = "festival_gp_rate_available_time";
    private static final String FESTIVAL_GP_RATE_ANIMATION = "festival_gp_rate_animation";
	
	//工具箱外链是否NEW
    private static final String NEWRECOMMENDFLAG="NewRecommendFlag";

	private static final String SHAREBAR_SHOW_DESC = "sharebar_show_desc";
	
	//--------------------------ui-----------------------------------------
	
	private UIConfigManager(Context context)
    {
	    mContext=context;
	    // The file name depends only on the package name, so every instance in the app opens the
	    // same preference file.
	    mSharedPreferenceName=context.getPackageName()+"_ui_preferences";
        mshardPreferences = context.getSharedPreferences(mSharedPreferenceName, Context.MODE_PRIVATE);
    }
	
	/**
	 * Builds the instance from the application context, so the singleton never keeps a reference
	 * to the Context the caller passed. Later calls ignore their argument and return the first
	 * instance.
	 */
	public static UIConfigManager getInstanse(Context context)
	{
		if(cmSharedPreferenceManager == null)
		{
			cmSharedPreferenceManager = new UIConfigManager(context.getApplicationContext());
		}
		return cmSharedPreferenceManager;
		
	}
	
	/**
	 * 是否显示引导页面（始终返回 false）
	 */
	
	public boolean isShowGuideActivity() {
	    return false;
	}
	
	public boolean isShowMainTipsPop() {
		return getBooleanValue(SHOW_MAIN_TIPS_POP, true);
	}

	public boolean isShowChangeNameDialog() {
		return getBooleanValue(SHOW_CHANGE_NAME_DIALOG, true);
	}

	/**
	 * type selects the key: 1 is system storage, 2 is internal, 3 is SD card. Any other value
	 * stores nothing.
	 */
	public void setPerStorageSpacePercent(int p, int type)
	{
		if(type == 1)
		{
			setIntValue(PER_SYSTEM_STORAGE_SPACE_WARNING_PERCENT, p);
		}else if(type == 2)
		{
			setIntValue(PER_INTERNAL_STORAGE_SPACE_WARNING_PERCENT, p);
		}else if(type == 3)
		{
			setIntValue(PER_SDCARD_STORAGE_SPACE_WARNING_PERCENT, p);
		}
	}
	
	/**
	 * Uses the same type codes as the setter. A known type that was never stored yields 80, while
	 * an unknown type yields 0. For example, type 2 before any set gives 80, and type 4 gives 0.
	 */
	public int getPerStorageSpacePercent(int type)
	{
		int per = 0;
		if(type == 1)
		{
			per = getIntValue(PER_SYSTEM_STORAGE_SPACE_WARNING_PERCENT, 80);
		}else if(type == 2)
		{
			per = getIntValue(PER_INTERNAL_STORAGE_SPACE_WARNING_PERCENT, 80);
		}else if(type == 3)
		{
			per = getIntValue(PER_SDCARD_STORAGE_SPACE_WARNING_PERCENT, 80);
		}
		
		return per; 
	}
	
	public void setLastStorageSpaceWarning()
	{
		// Stores the current wall-clock time in milliseconds. The getter returns 0 until this has
		// run once.
		setLongValue(LAST_STORAGE_SPACE_WARNING_TIME, System.currentTimeMillis());
	}
	
	public long getLastStorageSpaceWarning()
	{
		return getLongValue(LAST_STORAGE_SPACE_WARNING_TIME, 0);
	}


	public void setShowGuideActivity(boolean show)
	{
	    setBooleanValue(SHOW_GUIDE_ACTIVITY, show);
	}
	
	
	public void setShowMainTipsPop(boolean show) {
		setBooleanValue(SHOW_MAIN_TIPS_POP, show);
	}

	public void setShowChangeNameDialog(boolean show) {
		setBooleanValue(SHOW_CHANGE_NAME_DIALOG, show);
	}
	
	public int getGiftboxOpenFlag()
	{
		// Returns -1 when nothing has been stored under this key.
		return getIntValue(CM_GIFTBOX_OPEN_FLAG, -1);
	}
	
	public void setGiftboxOpenFlag(int flag)
	{
		setIntValue(CM_GIFTBOX_OPEN_FLAG, flag);	
	}

    public long getGiftboxLastCheck()
    {
        return getLongValue(CM_GIFTBOX_LAST_CHECK, 0);
    }
    
    public void setGiftboxLastCheck(long time)
    {
        setLongValue(CM_GIFTBOX_LAST_CHECK, time);
    }

    public long getGiftboxKMAPILastCheck()
    {
        return getLongValue(CM_GIFTBOX_KMAPI_LAST_CHECK, 0);
    }
    
    public void setGiftboxKMAPILastCheck(long time)
    {
        setLongValue(CM_GIFTBOX_KMAPI_LAST_CHECK, time);
    }

	public int getGiftboxShowState()
    {
	    // Like the open flag, this returns -1 when no value was ever written.
	    return getIntValue(CM_GIFTBOX_SHOW_STATE, -1);
    }   

    public void setGiftboxShowState(int state)
    {
        setIntValue(CM_GIFTBOX_SHOW_STATE, state);
    }  
    
    public void setGiftboxOnshowLastUpdate(long time)
    {
        setLongValue(CM_GIFTBOX_ONSHOW_LAST_UPDATE, time);
    }

    public long getGiftboxOnshowLastUpdate()
    {
        return getLongValue(CM_GIFTBOX_ONSHOW_LAST_UPDATE, 0);
    }
    
    public void setGiftboxOnshowAppList(String appList)
    {
        setStringValue(CM_GIFTBOX_ONSHOW_APPLIST, appList);
    }

    public String getGiftboxOnshowAppList()
    {
        // An empty string, not null, means no list has been saved.
        return getStringValue(CM_GIFTBOX_ONSHOW_APPLIST, "");
    }

    public void setGiftboxRecommendID(String appList)
    {
        setStringValue(CM_GIFTBOX_ONSHOW_RECOMMEND_ID, appList);
    }

    public String getGiftboxRecommendID()
    {
        return getStringValue(CM_GIFTBOX_ONSHOW_RECOMMEND_ID, "");
    }
    
    /**
     * 是否开启流氓广告弹窗
     */
    public boolean isShowKingMobAdView()
    {
        return getBooleanValue(CM_KINGMOB_ADVIEW_FLAG, false);
    }
    
    /**
     * 设置是否开启流氓广告弹窗
     */
    public void setKingMobAdViewFlag(boolean flag)
    {
        setBooleanValue(CM_KINGMOB_ADVIEW_FLAG, flag);
    }
    
    public void setAdControllerFlag(String type, boolean isOpen)
    {
        // The key is the prefix plus the caller's type, so type "x" is stored under
        // "cm_ad_controller_x". An unset type reads as closed (false).
        String adType=CM_AD_CONTROLLER+type;
        setBooleanValue(adType, isOpen);
    }
    
    public boolean getAdControllerFlag(String type)
    {
        String adType=CM_AD_CONTROLLER+type;
        return getBooleanValue(adType, false);
    }
    
    public long getAdControllerLastCheck(String type)
    {
        // Kept under a separate prefix from the open flag, so the flag and its timestamp for one
        // type are two independent keys.
        String adType=CM_AD_CONTROLLER_LAST_UPDATE+type;
        return getLongValue(adType, 0);
    }
    
    public void setAdControllerLastCheck(String type, long time)
    {
        String adType=CM_AD_CONTROLLER_LAST_UPDATE+type;
        setLongValue(adType, time);
    }
    
    public void setNewRecommendFlag(String cid,boolean flag)
    {
	    setBooleanValue(NEWRECOMMENDFLAG+cid, flag);
    }
    
    public boolean getNewRecommendFlag(String cid)
    {
    	// The default is true, so a cid that was never cleared counts as new.
    	return getBooleanValue(NEWRECOMMENDFLAG+cid, true);
    }
    
    //节日推广
    
    public long getGPRateAvailableStartTime() {
    	return getLongValue(FESTIVAL_GP_RATE_AVAILABLE_TIME, 0L);
    }
    
    public void setGPRateAvailableTimeStart(long time) {
    	setLongValue(FESTIVAL_GP_RATE_AVAILABLE_TIME, time);
    }
    
    public boolean isFestivalGPRateAnimationBefore() {
    	return getBooleanValue(FESTIVAL_GP_RATE_ANIMATION, false);
    }
    
    public void setFestivalGPRateAnimation(boolean flag) {
    	setBooleanValue(FESTIVAL_GP_RATE_ANIMATION, flag);
    }

    /**
     * JSON used when no share-bar description has been saved: all six counters start at 0. It can
     * refer to constants declared below because they are compile-time String constants, which are
     * inlined.
     */
    private final String DEFAULT_STR = "{" +
            "\"" + ONE_CLEAN_LT_10M + "\": 0," +
            "\"" + ONE_CLEAN_10M_200M + "\": 0," +
            "\"" + ONE_CLEAN_200M_1G + "\": 0," +
            "\"" + ONE_CLEAN_GT_1G + "\": 0," +
            "\"" + TOTAL_CLEAN_2G_3G + "\": 0," +
            "\"" + TOTAL_CLEAN_GT_3G + "\": 0" +
            "}";

    public static final String ONE_CLEAN_LT_10M = "clean_lt_10m";
    public static final String ONE_CLEAN_10M_200M = "clean_10m_200m";
    public static final String ONE_CLEAN_200M_1G = "clean_200m_1g";
    public static final String ONE_CLEAN_GT_1G = "clean_1g_2g";
    public static final String TOTAL_CLEAN_2G_3G = "clean_2g_3g";
    public static final String TOTAL_CLEAN_GT_3G = "clean_gt_3g";
    private void setShareBarShowDesc(String desc) {
    	setStringValue(SHAREBAR_SHOW_DESC, desc);
    }

    private String getShareBarShowDesc() {
    	return getStringValue(SHAREBAR_SHOW_DESC, DEFAULT_STR);
    }

    /**
     * Reads the stored JSON, or DEFAULT_STR when none is saved, and parses it to a map. Only a key
     * already present with a value of at least 0 is incremented, so an unknown type leaves the
     * counts unchanged. The map is then written back either way. For example, the first call with
     * ONE_CLEAN_LT_10M turns its 0 into 1.
     */
    public void incShareBarShowTime(String type) {
    	int showTime = -1;
    	String share = getShareBarShowDesc();
    	HashMap<String, Integer> map = JsonUtil.json2Map(share);
    	if (null != map && map.containsKey(type)) {
    		showTime = map.get(type);
    	}
    	if (showTime >= 0) {
    		map.put(type, showTime + 1);
    	}
    	String newShare = JsonUtil.map2Json(map);
    	setShareBarShowDesc(newShare);
    }

    /**
     * Returns the stored count for type, or -1 when the JSON holds no such key.
     */
    public int getShareBarShowTime(String type) {
        int showTime = -1;
    	String share = getShareBarShowDesc();
    	HashMap<String, Integer> map = JsonUtil.json2Map(share);
    	if (null != map && map.containsKey(type)) {
    		showTime = map.get(type);
    	}
    	return showTime;
    }

    //----------------------------operation-------------------------------------------
	
	private int getIntValue(String key, int defValue) {
		return getSharedPreference().getInt(key, defValue);
	}
	
	private long getLongValue(String key, long defValue) {
		return getSharedPreference().getLong(key, defValue);
	}
	
	private boolean getBooleanValue(String key, boolean defValue) {
		return getSharedPreference().getBoolean(key, defValue);
	}

	/**
	 * These string accessors are public, so callers can read and write arbitrary keys in this file
	 * as well as the named ones.
	 */
	public String getStringValue(String key, String defValue) {
		return getSharedPreference().getString(key, defValue);
	}
	
	private void setBooleanValue(String key, boolean value) {
		// Each setter opens its own editor, so every call writes exactly one key.
		SharedPreferences.Editor localEditor = getSharedPreference().edit();
		localEditor.putBoolean(key, value);
		SharePreferenceUtil.applyToEditor(localEditor);
	}
	
	private void setIntValue(String key, int value) {
		SharedPreferences.Editor localEditor = getSharedPreference().edit();
		localEditor.putInt(key, value);
		SharePreferenceUtil.applyToEditor(localEditor);
	}
	
	private void setLongValue(String key, Long value) {
		SharedPreferences.Editor localEditor = getSharedPreference().edit();
		localEditor.putLong(key, value);
		SharePreferenceUtil.applyToEditor(localEditor);
	}

	public void setStringValue(String key, String value) {
		SharedPreferences.Editor localEditor = getSharedPreference().edit();
		localEditor.putString(key, value);
		SharePreferenceUtil.applyToEditor(localEditor);
	}
	
	/**
	 * Every read and write passes through here, so the process check runs before each access to
	 * the store.
	 */
	private SharedPreferences getSharedPreference() {
		RuntimeCheck.CheckUiProcess();
		return mshardPreferences;
	}
	//-----------------------------------------------------------------------
}
