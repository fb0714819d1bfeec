/*
 * Holds the signed-in user's profile and counters. The constructor gives every field a non-null
 * default, with SSIDTag starting as "KEY18". setInfo then overwrites the estate-related fields
 * from a server JSON object and keeps its raw text for getInfoStr.
 */
package com.velsalio.ecardkeyc.data;

import com.velsalio.ecardkeyc.libs.JsonGet;
import com.velsalio.ecardkeyc.libs.xLog;

import org.json.JSONObject;

public class UserInfo {

	public int UID;
	public long sync_time;
	public String carry_card;
	public String carry_card_sort;
	public String Account;
	public String CKey;
	public String PassWord;
	private String mInfoStr;
	
	private int Eid;
	
	private int LoginNum;

	public String Business;
	public String Estate;
	public String SSIDTag;
	public String WifiPass;
	public String Address;
	
	public int PhoneCardNum;
	public int RFIDCardNum;
	public int AccountNum;
	public int UserNum;
	public int Gate;
	public int DoorNum;

	public  UserInfo() {
		UID = 0;
		sync_time = 0;
		carry_card = "";
		carry_card_sort = "";
		Account = "";
		CKey = "";
		PassWord = "";
		mInfoStr = "";
		Eid = 0;
		LoginNum = 0;
		Business = "";
		Estate = "";
		SSIDTag = "KEY18";
		this.WifiPass = "";
		this.Address = "";
		this.PhoneCardNum = 0;
		this.RFIDCardNum = 0;
		this.AccountNum = 0;
		this.UserNum = 0;
		this.Gate = 0;
		this.DoorNum = 0;
	}

	/**
	 * Logs and stores the whole JSON text, then copies the counts and names. UID, sync_time, the
	 * carry_card fields, Account, CKey and PassWord are not touched and keep whatever they held
	 * before. Business and WifiPass are read with getUStr, the other strings with getStr.
	 */
	public void setInfo(JSONObject data) {
		mInfoStr = data.toString();
		xLog.i("", "mInfoStr:" + mInfoStr);
		Eid = JsonGet.getInt(data, "eid");
		LoginNum = JsonGet.getInt(data, "loginnum");
		this.Gate = JsonGet.getInt(data, "gate_num");
		this.DoorNum = JsonGet.getInt(data, "door_num");
		this.AccountNum = JsonGet.getInt(data, "b_num");
		this.PhoneCardNum = JsonGet.getInt(data, "key_num");
		this.RFIDCardNum = JsonGet.getInt(data, "card_num");
		this.Business = JsonGet.getUStr(data, "business_name");
		this.Estate = JsonGet.getStr(data, "estate_name");
		this.SSIDTag = JsonGet.getStr(data, "ssid_pre");
		this.Address = JsonGet.getStr(data, "address");
		this.WifiPass = JsonGet.getUStr(data, "pass_pre");
	}

	public String getInfoStr() {
		return mInfoStr;
	}
}
