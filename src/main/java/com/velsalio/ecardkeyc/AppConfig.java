/*
 * Holds the device's screen metrics and Wi-Fi MAC address, read once in the constructor, and
 * stores app settings as strings in the default shared preferences. Every typed saveData overload
 * turns its value into text with String.valueOf and hands it to the String overload, so readers
 * must parse what getData returns. getData gives an empty string for an empty key or a missing
 * entry. The int constants are message codes shared with other screens.
 */
package com.velsalio.ecardkeyc;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.velsalio.ecardkeyc.libs.ComUtils;
import com.velsalio.ecardkeyc.libs.DataCrypto;

public class AppConfig {
	final private String DESKEY="YOUR_DES_KEY";
	final private String CONFIG_FNAME = "appcon.dat";
	private Context mContext;

	private SharedPreferences mSharePre;

	public int DesktopW=0;
	public int DesktopH=0;
	public float Density=0;
	public int DensityDpi=0;
	public float Xdpi=0;
	public float Ydpi=0;
	public String DeviceMAC=null;
	
	static private final String TAG="AppConfig";

	public static final int ADD_CARD_WHAT=100001;
	public static final int ADD_DOOR_WHAT=100002;
	public static final int AP_DOWN_OVER=110002;
	public static final int SCAN_QR_RESULT=110001;
	
	public AppConfig(Context context) {
		// mContext must be set first, because getLocalMacAddress at the end of the constructor
		// reads it.
		mContext=context;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
	    mSharePre=PreferenceManager.getDefaultSharedPreferences(mContext);
		DesktopW=dm.widthPixels;
		DesktopH=dm.heightPixels;
		Density=dm.density;
		DensityDpi=dm.densityDpi;
		Xdpi=dm.xdpi;
		Ydpi=dm.ydpi;
		
		//获取mac
		DeviceMAC=getLocalMacAddress();
	}
	
	/**
	 * commit writes synchronously before returning; writes are skipped silently when no
	 * preferences object was obtained.
	 */
	public void saveData(String key,String val){
		if(mSharePre!=null){
			SharedPreferences.Editor e=mSharePre.edit();
			e.putString(key,val);
			e.commit();
		}
	}
	/**
	 * 存INT数据类型的值
	 * @param key
	 * @param val
	 */
	public void saveData(String key,int val){
		// For example, saveData("UID", 42) stores the text "42", and getData("UID") returns "42",
		// not an int.
		saveData(key,String.valueOf(val));
	}
	/**
	 * 存LONG数据类型的值
	 * @param key
	 * @param val
	 */
	public void saveData(String key,long val){
		saveData(key,String.valueOf(val));
	}
	/**
	 * 存BOOLEAN 数据类型的值
	 * @param key
	 * @param val
	 */
	public void saveData(String key,boolean val){
		// true is stored as the text "true".
		saveData(key,String.valueOf(val));
	}
	/**
	 * 存FLOAT数据类型的值
	 * @param key
	 * @param val
	 */
	public void saveData(String key,float val){
		saveData(key,String.valueOf(val));
	}
	/**
	 * 读取SaveData存入的变量
	 * @param key
	 * @return
	 */
	public String getData(String key){
		// Starts as the empty string, so an empty key or missing preferences also return "".
		String reStr="";
		if(!ComUtils.StrIsEmpty(key)){
			if(mSharePre!=null){
				reStr=mSharePre.getString(key,"");
			}
		}
		return reStr;
	}
	/**
	 * 返回通信的DES加密key
	 * @return
	 */
	public String getDESKey(){
		// Passes the constant through DataCrypto.MD5Encrypts on every call rather than returning
		// it directly.
		return DataCrypto.MD5Encrypts(DESKEY);
	}
	/**
	 * 取本机的MAC地址
	 * @return
	 */
	public String getLocalMacAddress() {
		WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}
	/**
	 * 清空保存的数据
	 */
	public void emptydata(){
		// Removes every key in the default preferences, including all values written through
		// saveData.
		mSharePre.edit().clear().commit();
	}
}
