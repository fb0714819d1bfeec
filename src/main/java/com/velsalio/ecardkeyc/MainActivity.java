/*
 * Logs the user in from stored credentials, fetches their keys and the first key's lock
 * passphrase, and opens a door by playing an encoded audio tone while listening on the microphone
 * for the lock's reply. Network requests run on short-lived threads and report back to mHandler,
 * which dispatches on the request code and chains the next request: login, then key list, then
 * passphrase, then card selection or login refresh. Tapping the lock image starts sendOpenDoorCmd
 * and record together. receipt_time resends the tone every two seconds until the recording thread
 * decodes a reply, and PatchUI then stops the spin and vibrates. Flags such as isRecording,
 * cmtTimeMarkStop and returnint are plain fields read and written by both the UI thread and these
 * worker threads.
 */
package com.velsalio.ecardkeyc;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.velsalio.ecardkeyc.data.KeyObj;
import com.velsalio.ecardkeyc.libs.JsonGet;
import com.velsalio.ecardkeyc.libs.NetInterface;
import com.velsalio.ecardkeyc.libs.xLog;
import com.igexin.sdk.PushManager;
import com.key18.sndapi.SndApi;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	protected static final String TAG = "MainActivity";
	/**
	 * Static, so it is shared by every instance: the first back press sets it and a timer clears
	 * it again after 2000 ms.
	 */
	private static Boolean isExit = false;
	
	private ImageView mLockBnt ;
	private PopupWindow menuPop ;
	private NetInterface mNetObj ;
	private String mCurLockPass = "" ;
	/**
	 * mIsOpenDoor decides whether a tap starts or stops an attempt; cmtTimeMarkStop gates decoding
	 * in the record loop; isRecording keeps that loop alive; thefirsttime limits the card sync
	 * check to the first tap of this instance.
	 */
	private boolean mIsOpenDoor = false, station_story = false, cmtTimeMarkStop = false, isRecording = false, thefirsttime = true;
	private Thread runOpenDoorThread = null, runrecordThread = null;
	private Animation operatingAnim;
	private LinearInterpolator lin = new LinearInterpolator();
	/**
	 * Streaming output at 44100 Hz, mono, 16-bit, created once with the activity and reused by
	 * every send thread.
	 */
	AudioTrack mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
			AudioFormat.CHANNEL_CONFIGURATION_MONO,
			AudioFormat.ENCODING_PCM_16BIT, 44100, AudioTrack.MODE_STREAM);
	Intent mStarti;
	/**
	 * Last result from SndApi.OnMic. It starts at -2, which matches neither retry value in
	 * receipt_time, and it keeps its value across taps.
	 */
	int returnint = -2;
	/**
	 * Minimum capture buffer for the same 44100 Hz mono 16-bit format; record() also uses it as
	 * the length of its short read buffer.
	 */
	int bufferSize = AudioRecord.getMinBufferSize(44100,
			AudioFormat.CHANNEL_CONFIGURATION_MONO,
			AudioFormat.ENCODING_PCM_16BIT);
	/**
	 * Created once; record() starts it and its thread stops it when the loop ends.
	 */
	AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
			AudioFormat.CHANNEL_CONFIGURATION_MONO,
			AudioFormat.ENCODING_PCM_16BIT, bufferSize);
	
	/**
	 * msg.what is the request code passed to mNetObj, PatchUI from the record thread, or one of
	 * the Net_*_Error codes for network failures. For server replies msg.obj is the JSON root, and
	 * "result" > 0 means success.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				JSONObject recRoot = null;
				int nResult = 0;
				String errStr;
				switch (msg.what) {	
				
					// Sent by the record thread once a reply is decoded: stops the spinning lock
					// image and vibrates for one second.
					case NetInterface.PatchUI: 
						if (operatingAnim != null && mLockBnt != null) {
							mLockBnt.clearAnimation();
						}
						
						Vibrator vibrator = (Vibrator)MainActivity.this.getSystemService(Service.VIBRATOR_SERVICE);
						vibrator.vibrate(1000);
						break;
//						net business
					case NetInterface.Net_Submit_Data_Error:	// 提交超时
						Toast.makeText(MainActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
						break;
						
					case NetInterface.Net_IO_Error:	// 网络IO错误
						Toast.makeText(MainActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
						break;
						
					case NetInterface.Net_URL_Error:	// URL错误
						Toast.makeText(MainActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
						break;
						
					// On success the key list is fetched and the user info is stored. On failure
					// the saved credentials are blanked, so onCreate will send the user to the
					// login screen next time as well.
					case NetInterface.Net_Accout_Login:	// 登录
						recRoot = (JSONObject)msg.obj;
						nResult = JsonGet.getInt(recRoot, "result");
						if( nResult > 0) {
							getKeyList();
							SysApp.getMe().getUserInfo().setInfo(recRoot.getJSONObject("info"));
							SysApp.getMe().getConfig().saveData("Info",SysApp.getMe().getUserInfo().getInfoStr());
								
							if(JsonGet.getInt(recRoot, "need_choose") ==1){
								mStarti = new Intent(MainActivity.this, SelectActivity.class);
								// Started with a 100 ms delay through showActivety, which also
								// finishes this screen.
								mHandler.postDelayed(showActivety, 100);
									
							}
						}
						else {
							SysApp.getMe().getConfig().saveData("UID", "");
							SysApp.getMe().getConfig().saveData("Account", "");
							SysApp.getMe().getConfig().saveData("PassWord", "");
							mStarti = new Intent(MainActivity.this, LoginActivity.class);
							mHandler.postDelayed(showActivety, 100);
						}
						break;
					case NetInterface.Net_Key_GetList:	// 钥匙列表
						recRoot = (JSONObject)msg.obj;
						nResult = JsonGet.getInt(recRoot, "result");
						if( nResult > 0) {
							// A reply without "infos" leaves the cached keys as they were.
							if(!recRoot.isNull("infos")){
								JSONArray info = recRoot.getJSONArray("infos");
								// The list is emptied and refilled so it mirrors the reply; only
								// the first key's passphrase is then requested.
								SysApp.getMe().empty();
								for (int ii = 0; ii < info.length(); ii++) {
									SysApp.getMe().getKeys().add(new KeyObj((JSONObject)info.get(ii)));
								}
								if (SysApp.getMe().getKeys().size() > 0) {
									getKeyPass(SysApp.getMe().getKeys().get(0).ID);
								}
								SysApp.getMe().getConfig().saveData("Keys", info.toString());
							}
						}
						else {
							errStr = JsonGet.getUStr(recRoot, "error");
							Toast.makeText(MainActivity.this, errStr, Toast.LENGTH_SHORT).show();
						}
						break;
					case NetInterface.Net_Key_Pass:	// 钥匙通断密码
						recRoot = (JSONObject)msg.obj;
						nResult = JsonGet.getInt(recRoot, "result");
						if( nResult > 0) {
							String passphrase = JsonGet.getStr(recRoot, "passphrase");
							// Index 0 matches the key whose passphrase was requested in the
							// key-list branch.
							SysApp.getMe().getKeys().get(0).PassWord = passphrase;
		
							mCurLockPass = passphrase;	
							SysApp.getMe().getConfig().saveData("passphrase", passphrase);
							if(JsonGet.getInt(recRoot, "need_choose") ==1){
								mStarti = new Intent(MainActivity.this, SelectActivity.class);
								mHandler.postDelayed(showActivety, 100);							
							}else{
								// A stored sort of "1" skips card sync. Otherwise sync runs if it
								// never happened (0) or is more than 86400 s old: sync_time 1000
								// at now 90000 gives 89000 > 86400, so getselectcard runs.
								if(SysApp.getMe().getConfig().getData("carry_card_sort").equals("1")){	
									refresh_login();
								}else{
									long sync_time = SysApp.getMe().getUserInfo().sync_time;							
									long sync_timeing = System.currentTimeMillis()/1000 - sync_time;
									if(sync_time ==0 || sync_timeing > 86400){
										getselectcard();
									}else{					
										refresh_login();
									}
								}
							}
						}
						else {
							errStr = JsonGet.getUStr(recRoot, "error");
							Toast.makeText(MainActivity.this, errStr, Toast.LENGTH_SHORT).show();
						}
						break;
						
					case NetInterface.Net_Key_GetInfo:	// 钥匙详情
						recRoot = (JSONObject)msg.obj;
						nResult = JsonGet.getInt(recRoot, "result");
						if( nResult > 0) {
							// Success only blanks the stored "KeyInfo"; the reply's contents are
							// not kept.
							SysApp.getMe().getConfig().saveData("KeyInfo", "");
						}
						else {
							errStr = JsonGet.getUStr(recRoot, "error");
							Toast.makeText(MainActivity.this, errStr, Toast.LENGTH_SHORT).show();
						}
						break;
					case NetInterface.Net_Client_UpdateCard:	// 更新随身卡
						recRoot = (JSONObject)msg.obj;
						nResult = JsonGet.getInt(recRoot, "result");
						if( nResult > 0) {
							xLog.i(TAG, "recRootrecRootrecRoot"+ recRoot);
							// Sort and sync time change only when a non-empty card number comes
							// back.
							SysApp.getMe().getUserInfo().carry_card = JsonGet.getUStr(recRoot, "carry_card");
							if(!SysApp.getMe().getUserInfo().carry_card.equals("")){
								SysApp.getMe().getUserInfo().carry_card_sort = JsonGet.getUStr(recRoot, "carry_card_sort");
								// Seconds since the epoch, the same unit as the one-day checks.
								SysApp.getMe().getUserInfo().sync_time = (System.currentTimeMillis()/1000);
							}
						}
						else {
							errStr = JsonGet.getUStr(recRoot, "error");
							Toast.makeText(MainActivity.this, errStr, Toast.LENGTH_SHORT).show();
						}
						break;
					// Same handling as Net_Client_UpdateCard, followed by a login refresh.
					case NetInterface.Net_Select_Card:	// 选择随身卡
						recRoot = (JSONObject)msg.obj;
						nResult = JsonGet.getInt(recRoot, "result");
						if( nResult > 0) {
							SysApp.getMe().getUserInfo().carry_card = JsonGet.getUStr(recRoot, "carry_card");
							if(!SysApp.getMe().getUserInfo().carry_card.equals("")){
								SysApp.getMe().getUserInfo().carry_card_sort = JsonGet.getUStr(recRoot, "carry_card_sort");
								SysApp.getMe().getUserInfo().sync_time = (System.currentTimeMillis()/1000);
							}
							// Runs whether or not a card number came back.
							refresh_login();
						}
						else {
							errStr = JsonGet.getUStr(recRoot, "error");
							Toast.makeText(MainActivity.this, errStr, Toast.LENGTH_SHORT).show();
						}
						break;
					case NetInterface.Net_Client_RefreshLogin:	// 刷新登录信息
						recRoot = (JSONObject)msg.obj;
						nResult = JsonGet.getInt(recRoot, "result");
						if( nResult > 0) {
							// Replaces the in-memory user info and persists it under "Info".
							SysApp.getMe().getUserInfo().setInfo(recRoot.getJSONObject("info"));
							SysApp.getMe().getConfig().saveData("Info",SysApp.getMe().getUserInfo().getInfoStr());
						}
						else {
							errStr = JsonGet.getUStr(recRoot, "error");
							Toast.makeText(MainActivity.this, errStr, Toast.LENGTH_SHORT).show();
						}
						break;
						
				}
					
			} catch (NumberFormatException e) {
				
				// Raised while reading reply values; a JSONException below is only logged, with no
				// toast.
				e.printStackTrace();
				Toast.makeText(MainActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
				
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
	};
	/**
	 * Starts whatever mStarti holds when it runs, so mStarti must be assigned before this is
	 * posted.
	 */
	Runnable showActivety = new Runnable() {
        public void run () {
        	MainActivity.this.startActivity(mStarti);
        	MainActivity.this.finish();
        }
    };

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		ExitApplication.getInstance().addActivity(this);
	
		// finish() does not end onCreate, so it returns here: one login screen opens.
		if(SysApp.getMe().getConfig().getData("Account").equals("") || SysApp.getMe().getConfig().getData("PassWord").equals("")){
			startActivity(new Intent(MainActivity.this, LoginActivity.class));
			this.finish();
			return;
		}
		
		// post defers mLoginRun until onCreate returns, after mNetObj is created below, so Login
		// is not called on an unset field.
		if ((SysApp.getMe().getUserInfo().UID == 0) ||
				(SysApp.getMe().getUserInfo().Account.equals(""))) {

			mHandler.post(mLoginRun);
		}
		
		// The push SDK is given the application context so it is not tied to this activity.
		PushManager.getInstance().initialize(this.getApplicationContext());
		
		mLockBnt = (ImageView)findViewById(R.id.imageView1);
		mNetObj = new NetInterface(mHandler);
		mCurLockPass = SysApp.getMe().getConfig().getData("passphrase");
		
		// When the caller passes "login" and no passphrase is stored yet, the key list is fetched
		// directly.
		String login = getIntent().getStringExtra("login");
		if (login != null) {
			if (mCurLockPass.equals("")) {
				if (login.equals("login")) {
					getKeyList();
				}
			}
		}
		// The linear interpolator keeps the rotation speed constant; the animation only starts on
		// a tap.
		operatingAnim = AnimationUtils.loadAnimation(this, R.drawable.rotate);		
		operatingAnim.setInterpolator(lin);
				
	}
	
	/**
	 * Runs on the UI thread and rebuilds the user from the config store. A missing or non-numeric
	 * UID sends the user to the login screen instead of logging in.
	 */
	Runnable mLoginRun = new Runnable() {	
		public void run() {
			String phone = SysApp.getMe().getConfig().getData("Account");
			String vercode = SysApp.getMe().getConfig().getData("PassWord");
			String carry_cardstr = SysApp.getMe().getConfig().getData("carry_card");
			String carry_card_sortstr = SysApp.getMe().getConfig().getData("carry_card_sort");
			String sync_timestr = SysApp.getMe().getConfig().getData("sync_time");
			try{
				SysApp.getMe().getUserInfo().UID = Integer.parseInt(SysApp.getMe().getConfig().getData("UID"));	
			}catch(Exception e){
				mStarti = new Intent(MainActivity.this, LoginActivity.class);
				mHandler.post(showActivety);
				return ;
			}
			SysApp.getMe().getUserInfo().carry_card = carry_cardstr;
			SysApp.getMe().getUserInfo().carry_card_sort = carry_card_sortstr;
			if(sync_timestr.equals("")){
				SysApp.getMe().getUserInfo().sync_time = 0;
			}else{
				// Parsed outside the try, so only a bad UID leads to the login screen.
				SysApp.getMe().getUserInfo().sync_time = Long.parseLong(sync_timestr);
			}
			
			SysApp.getMe().getUserInfo().Account = phone;
			SysApp.getMe().getUserInfo().PassWord = vercode;
			mNetObj.Login(phone, vercode);
		}
	};	
	
    // 弹出菜单：分享钥匙、扫描贴卡
    public void showMenuList(View v) {

        View view = LayoutInflater.from(this).inflate(R.layout.view_pop_menu, null);

        ListView userView = (ListView)view.findViewById(R.id.MenulistView);
        userView.setAdapter(new SimpleAdapter(this, getMenuData(),
                R.layout.view_pop_menuitem, new String[] { "title" }, new int[] { R.id.MenuItemtextView }));
        userView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Positions follow the order built in getMenuData: 0 shares a key, 1 opens the
				// scanner.
				switch (arg2) {
				case 0:
					startActivity(new Intent(MainActivity.this,ShareKeyActivity.class));
	                    break;
				case 1:
					startActivity(new Intent(MainActivity.this, CaptureActivity.class));
                    break;
                default:
                    break;
            }
            menuPop.dismiss();
        }
    });

		int popW = (int)getResources().getDimension(R.dimen.pop_menu_width);
		// Created without focus; the calls below make it focusable and dismissable by outside
		// touches.
		menuPop = new PopupWindow(view, popW, LayoutParams.WRAP_CONTENT, false);
			
        ColorDrawable dw = new ColorDrawable(0xff333333);
        menuPop.setBackgroundDrawable(dw);
        menuPop.setOutsideTouchable(true);
        menuPop.update();
        menuPop.setFocusable(true);
        
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int nX = (int)getResources().getDimension(R.dimen.menu_top_padd);
        // Drops the menu below the anchor view by menu_top_padd, which also serves as the offset
        // from the right edge.
        int nY = location[1]+v.getHeight()+nX;
        menuPop.showAtLocation(v, Gravity.RIGHT | Gravity.TOP, nX, nY);

    }

    private List<? extends Map<String, ?>> getMenuData() {
        List<HashMap<String, Object>> mHashMaps = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> map1 = new HashMap<String, Object>();
        map1.put("title", getResources().getString(R.string.title_share_key));
        mHashMaps.add(map1);
        HashMap<String, Object> map11 = new HashMap<String, Object>();
        map11.put("title", getResources().getString(R.string.scan_tieoncard));
        mHashMaps.add(map11);
        return mHashMaps;
    }
    
    /**
     * Like the other request helpers, it sends from a new thread; the reply reaches mHandler with
     * Net_Select_Card as its code.
     */
    private void getselectcard() {
		new Thread(new Runnable() {
			public void run() {
				Map<String, String> datas = new HashMap<String, String>();
				
				datas.put("cid", String.valueOf(SysApp.getMe().getUserInfo().UID));
				mNetObj.Common(NetInterface.Net_Select_Card, datas); 
			}	
		}).start();
	}
    
    private void refresh_login() {
		new Thread(new Runnable() {
			public void run() {
				Map<String, String> datas = new HashMap<String, String>();
				
				datas.put("cid", String.valueOf(SysApp.getMe().getUserInfo().UID));
				mNetObj.Common(NetInterface.Net_Client_RefreshLogin, datas); 
			}	
		}).start();
	}
	 
    /**
     * Requests the first page, at most 20 keys, with status 1.
     */
    private void getKeyList() {
		new Thread(new Runnable() {
			public void run() {
				Map<String, String> datas = new HashMap<String, String>();
				
				datas.put("cid", String.valueOf(SysApp.getMe().getUserInfo().UID));
				datas.put("status", "1");	// 正常状态
				datas.put("offset", "0");
				datas.put("limit", "20");	// 每页中记录的最大条数
				mNetObj.Common(NetInterface.Net_Key_GetList, datas);
			}	
		}).start();
	}
	
//	获取钥匙详情
	private void getKeyInfo(final int keyid) {
		// The reply is handled under Net_Key_GetInfo in mHandler.
		new Thread(new Runnable() {
		
			public void run() {
				Map<String, String> datas = new HashMap<String, String>();
				datas.put("cid", String.valueOf(SysApp.getMe().getUserInfo().UID));
				datas.put("key_id", String.valueOf(keyid));
				mNetObj.Common(NetInterface.Net_Key_GetInfo, datas);
			}	
		}).start();
	}
	
//	获取钥匙的通断密码
	private void getKeyPass(final int keyid) {
		new Thread(new Runnable() {
			
			public void run() {
				Map<String, String> datas = new HashMap<String, String>();
				datas.put("cid", String.valueOf(SysApp.getMe().getUserInfo().UID));
				datas.put("key_id", String.valueOf(keyid));
				mNetObj.Common(NetInterface.Net_Key_Pass, datas);
			}	
		}).start();
	}
	
	/**
	 * sort is the decoder result from record(), sent to the server along with the card number.
	 */
	private void netclientupdateCard(final String card_number, final int sort) {
		
		new Thread(new Runnable() {
			public void run() {
				Map<String, String> datas = new HashMap<String, String>();
				
				datas.put("cid", String.valueOf(SysApp.getMe().getUserInfo().UID));
				datas.put("card_number", card_number);
				datas.put("sort", String.valueOf(sort));
				
				xLog.i("MainActivity", "datas:"+datas.toString());
				mNetObj.Common(NetInterface.Net_Client_UpdateCard, datas);
			}	
		}).start();
	}
	
		
	public void ButtonClick(View v) {
		
		switch (v.getId()) {
		case R.id.imageView1:
			// A second tap cancels the attempt: audio and recording stop, the spin is cleared and
			// the send thread is interrupted if it is still running.
			if (mIsOpenDoor == true) {
				mIsOpenDoor = false;
				isRecording = false;
				cmtTimeMarkStop = false;
				mAudio.stop();
				audioRecord.stop();
				if (operatingAnim != null && mLockBnt != null) {
					mLockBnt.clearAnimation();	
				}
				if (runOpenDoorThread.isAlive()==true) {
					runOpenDoorThread.interrupt();  
					runOpenDoorThread = null;
				}
				
			} else {
				if (operatingAnim != null && mLockBnt != null) {
					mLockBnt.startAnimation(operatingAnim);
				}
				cmtTimeMarkStop = true;
				mIsOpenDoor = true;

				isRecording = true;
				// Sending and listening start together; the two-second retry is scheduled by
				// record().
				sendOpenDoorCmd();
				record();
				
				// Checked once per instance: unless the sort is "1", a card sync is requested if
				// it never happened or is more than a day old.
				if (thefirsttime) {
					if(!SysApp.getMe().getUserInfo().carry_card_sort.equals("1")){
						long sync_time = SysApp.getMe().getUserInfo().sync_time;
						
						long sync_timeing = System.currentTimeMillis()/1000 - sync_time;
						if(sync_time ==0 || sync_timeing > 86400){
							getselectcard();
						}
					}
					thefirsttime = false;
				}
			}
			
			break;
			
		case R.id.list_operation:
			startActivity(new Intent(MainActivity.this,DetailsActivity.class));
			break;
			
		case R.id.add_operation:
			showMenuList(v);
			break;
		}
	}
		
	/**
	 * Builds the frame "5", then either F (7-character passphrase) or E, the sort digit, the
	 * passphrase and the card number as 8 hex digits. Without a card it is one hex digit for the
	 * passphrase length followed by the passphrase. Card "255", sort "2" and passphrase "1234567"
	 * give "5F21234567000000ff"; no card with "123456" gives "56123456".
	 */
	private void sendOpenDoorCmd() {
		runOpenDoorThread = new Thread(new Runnable() {
			char[] HexEnum = {'0','1','2','3','4','5','6','7','8','9','A', 'B', 'C', 'D', 'E', 'F'};
			
			public void run() {
				
				mAudio.play();
								
				String wtmpStr = "5";
				String entrainment = "";
				if(!SysApp.getMe().getUserInfo().carry_card.equals("")){
					// The stored card number is decimal; Long.toHexString gives lowercase digits.
					long card_numshu = Long.parseLong(SysApp.getMe().getUserInfo().carry_card, 10);
					entrainment = Long.toHexString(card_numshu);
					// 卡号补足8位十六进制
					int padCount = 8 - entrainment.length();
					for(int i=0; i<padCount; i++){
						entrainment = 0+entrainment;
					}
					// Any sort other than "1" or "2" is overwritten as "2" in the shared user
					// info.
					if(!(SysApp.getMe().getUserInfo().carry_card_sort.equals("1") || SysApp.getMe().getUserInfo().carry_card_sort.equals("2"))){
						SysApp.getMe().getUserInfo().carry_card_sort = "2";
					}
				}
				if(!SysApp.getMe().getUserInfo().carry_card.equals("")){	
					if(mCurLockPass.length()==7){						
						wtmpStr += "F"+ SysApp.getMe().getUserInfo().carry_card_sort + mCurLockPass + entrainment;
					}else {
						wtmpStr += "E"+ SysApp.getMe().getUserInfo().carry_card_sort+ mCurLockPass + entrainment;
					}
				}else {
					// 密码长度以一位十六进制字符表示
					wtmpStr += HexEnum[mCurLockPass.length()] + mCurLockPass;
				}			
				// SndApi.Make turns the frame into PCM samples; a null result skips the write, but
				// the thread still sleeps and stops the track.
				short[] data = SndApi.Make(wtmpStr, 1);
				if(data !=null){
					mAudio.write(data, 0, data.length);
					mAudio.flush();
				}
				// Re-enables decoding, which receipt_time switches off before each resend.
				cmtTimeMarkStop = true;
				xLog.i(TAG, "SEND OPEN LOCK.... CMD");
				
				try {
					// Short pause before stopping the track after the flush.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mAudio.stop();
			}	
		});
		runOpenDoorThread.start();
	}

	/**
	 * Reads microphone chunks while isRecording holds, copies the samples actually read into tmp
	 * and, while cmtTimeMarkStop is set, passes them to SndApi.OnMic. A result of 1 or more counts
	 * as a reply from the lock.
	 */
	public void record() {  
		runrecordThread = new Thread(new Runnable() {
			public void run() {
				short[] buffer = new short[bufferSize];							  		
		        audioRecord.startRecording();
		        // Schedules the first retry check two seconds after recording starts.
		        mHandler.postDelayed(receipt_time, 2000); 
		        while (isRecording) {
		           	int bufferReadResult = audioRecord.read(buffer, 0, bufferSize); 
		           	short[] tmp = new short[bufferReadResult];
		           	for (int ii = 0; ii < bufferReadResult; ii++){
		        		tmp[ii] = buffer[ii];
		        	}			     
			                	
		           	if (cmtTimeMarkStop){
		           		
		           		//短音APi
		           		returnint = SndApi.OnMic(tmp, 0);
		           		
		           		xLog.i(TAG, "returnint:"+returnint);
		           		station_story = false;
			           	if (returnint >= 1) {
			           		mIsOpenDoor = false;
			           		mHandler.sendEmptyMessage(NetInterface.PatchUI);
			           		//ret > 1 表示更新 注意验证成功 ret!=0 且 ret!=-1
			           		if(!SysApp.getMe().getUserInfo().carry_card.equals("")){
			           			if(SysApp.getMe().getUserInfo().carry_card_sort.equals("1")){
			           				if( returnint==1){
			           					SysApp.getMe().getUserInfo().carry_card_sort = "2";
			           				}
			           			}else {
			           				if(returnint > 1){
			           					netclientupdateCard(SysApp.getMe().getUserInfo().carry_card, returnint);
			           				}
			           			}
			           		}
			           		// Ends the loop so the thread stops the recorder; decoding also stays
			           		// off until the next send.
			           		isRecording = false;
			           		cmtTimeMarkStop = false;
			           	}
		           	}
		           		
		        }
	                
				audioRecord.stop();
			}
		});
		runrecordThread.start();
	}
		
	
	
	
	/**
	 * While recording, a last decode of -1 or 0 pauses decoding, resends the tone and checks again
	 * 2000 ms later. Any other value ends the retries, including the initial -2 and a result of 1
	 * or more left over from an earlier tap.
	 */
	Runnable receipt_time=new Runnable() {
		
		public void run() {
			if( isRecording) {
				if(returnint ==-1 || returnint==0){
					cmtTimeMarkStop = false;
					sendOpenDoorCmd();
					mHandler.postDelayed(receipt_time, 2000);
				}
			}
		}
	};
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Restarts the spin after a configuration change, but only while it is still running.
		if (operatingAnim != null && mLockBnt != null ) {
			if (operatingAnim.hasStarted() && !operatingAnim.hasEnded()) {
				mLockBnt.clearAnimation();
				mLockBnt.startAnimation(operatingAnim);
			}
		}
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first event of a held key counts, so holding back does not trigger exit.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exitBy2Click();
		}
		return false;

	}
	
	//连续按两次退出提示
	private void exitBy2Click(){
		
		// A second press within 2000 ms closes every activity registered with ExitApplication.
		if (isExit == false) {
			isExit = true;
			Toast.makeText(this, "再按一下退出应用",Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);

			} else {
				ExitApplication.getInstance().exit(); 
			}
	}
}
