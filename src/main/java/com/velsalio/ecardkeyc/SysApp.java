/*
 * Application subclass that holds one shared app state: the config, the current user and the list
 * of keys, all reached through the static getMe. onCreate stores the instance first, so getMe
 * returns it from then on. It also passes SndApi.Auth the DataCrypto.getMD5 digest of SndApi's
 * salt followed by its auth key.
 */
package com.velsalio.ecardkeyc;

import android.app.Application;

import com.velsalio.ecardkeyc.data.KeyObj;
import com.velsalio.ecardkeyc.data.UserInfo;
import com.velsalio.ecardkeyc.libs.DataCrypto;
import com.key18.sndapi.SndApi;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SysApp extends Application {

	@SuppressWarnings("unused")
	private static final String TAG = "SysApp";
	private static SysApp mMe;

	private AppConfig mConfig;
	private UserInfo mUser;
	private List<KeyObj> mKeys = new ArrayList<KeyObj>();

	@Override
	public void onCreate() {
		mMe = this;
		mConfig = new AppConfig(mMe);
		mUser = new UserInfo();
		
		byte[] s = SndApi.Salt();
		ByteBuffer buf = ByteBuffer.allocate(s.length+SndApi.sndApiAuthKey.length);
		buf.put(s);
		buf.put(SndApi.sndApiAuthKey);
		SndApi.Auth(DataCrypto.getMD5(buf.array()));
		
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public static SysApp getMe() {
		return mMe;
	}
	
	public AppConfig getConfig() {
		return mConfig;
	}
	
	public UserInfo getUserInfo() {
		return mUser;
	}

	public void setUser(UserInfo mUser) {
		this.mUser = mUser;
	}

	public List<KeyObj> getKeys() {
		return mKeys;
	}

	public void setKeys(List<KeyObj> mKeys) {
		this.mKeys = mKeys;
	}

	/**
	 * Clears the current list in place, so a list obtained earlier from getKeys is emptied too;
	 * setKeys instead swaps in a different list.
	 */
	public void empty() {
		mKeys.clear();
	}
}
