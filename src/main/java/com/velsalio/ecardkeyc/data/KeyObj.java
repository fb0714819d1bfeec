/*
 * Key record, either blank from the no-argument constructor or filled from a server JSON object,
 * with the raw JSON text kept for getInfoStr.
 */
package com.velsalio.ecardkeyc.data;

import com.velsalio.ecardkeyc.libs.JsonGet;

import org.json.JSONObject;

public class KeyObj {
	
	public int ID;
	public int DoorID;
	public int Level;
	public int ManagerID;
	public int EstateID;
	public String EstateName;
	public String LockName;
	public String PassWord;
	public String mInfoStr;
	
	public KeyObj() {
		ID = 0;
		DoorID = 0;
		Level = 0;
		ManagerID = 0;
		EstateID = 0;
		EstateName = "";
		LockName = "";
		PassWord = "";
		mInfoStr = "";
	}
	
	/**
	 * Maps key_id, lid, level, bid, eid, estate_name and lock_name onto the fields; PassWord
	 * always starts empty here because the JSON is not read for it.
	 */
	public KeyObj(JSONObject data) {
		mInfoStr = data.toString();
		ID = JsonGet.getInt(data, "key_id");
		DoorID = JsonGet.getInt(data, "lid");
		Level = JsonGet.getInt(data, "level");
		ManagerID = JsonGet.getInt(data, "bid");
		EstateID = JsonGet.getInt(data, "eid");
		EstateName = JsonGet.getUStr(data, "estate_name");
		LockName = JsonGet.getUStr(data, "lock_name");
		PassWord = "";
	}
	
	public String getInfoStr() {
		return mInfoStr;
	}
}
