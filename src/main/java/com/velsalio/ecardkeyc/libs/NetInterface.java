/*
 * Posts requests to one server URL and hands each reply to the Handler given at construction.
 * Every call starts its own thread, builds a parameter map with the request code and the time in
 * seconds, posts it through HttpClient and parses the reply as JSON. The Message it sends has what
 * set to the request code and obj set to the JSONObject. Any exception on the way becomes a
 * Net_Exception_Error message whose obj is the exception text. The ckey in SysApp's user info is
 * shared state: Common sends it, and both Common and Login replace it with any ckey the server
 * returns.
 */
package com.velsalio.ecardkeyc.libs;

import android.os.Handler;
import android.os.Message;

import com.velsalio.ecardkeyc.SysApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NetInterface {
	/// -------------------------------- 服务通信错误码 --------------------------------
	public static final int Net_Submit_Data_Error   = 20096;	///< 终端向服务提交数据错误
    public static final int Net_Exception_Error     = 20095; 	///< 终端异常错误
    public static final int Net_IO_Error            = 20097; 	///< 通信连接失败
    public static final int Net_URL_Error           = 20098; 	///< 通信地址有误
    public static final int Net_Get_Data_Error      = 20099; 	///< 获取数据失败
	/// -------------------------------- 客户端请求服务代码 --------------------------------
    public static final int Net_Card_GetList		= 212;		///< 获取用户并卡列表 
    public static final int Net_Door_GetList		= 216;		///< 获取门锁信息列表
    public static final int Net_Select_Door			= 266;		///< 选择门锁信息
    public static final int Net_Select_Card			= 291;		///< 选择并卡信息
    public static final int Net_Key_Pass	        = 282;		///< 发送平台密码 
    public static final int Net_Key_CurPass	     	= 281; 		///< 输入当前密码 
    
    public static final int Net_Key_GetList			= 211;		///< 获取钥匙列表 
    public static final int Net_Key_GetInfo			= 231;		///< 获取钥匙信息列表 
    public static final int Net_Key_ShareAdd		= 341;		///< 添加钥匙分享 
    public static final int Net_Key_ShareList		= 311;		///< 获取钥匙分享信息列表 
    public static final int Net_Key_ShareInfo		= 331;		///< 获取钥匙分享详细信息 
    public static final int Net_Key_UserInfo		= 332;		///< 获取钥匙使用人信息
    
    public static final int Submit_Card				= 242;		///< 提交并卡信息 
    public static final int Net_Client_UpdateCard	= 262;		///< 更新并卡信息 
    
    public static final int Net_Client_RefreshLogin = 401;		///< 刷新登录 
    
    // -------------------------------- 账户信息服务代码 ----------------------------------
    public static final int Net_Accout_GetVerCode	= 181;			///< 获取登陆验证码 
    public static final int Net_Accout_Login	   	= 182;  		///< 用户登陆 
    // ------------------------------ 服务器连接地址 --------------------------------------
    public static final String ServerUrl= System.getProperty("ServerUrl", "https://www.service.example/f/customer/");	///< 服务器请求主链接 (the ServerUrl property replaces it)
    // ---------------------------------- 其他代码 -------------------------------------
	public static final int Net_Interface_Init       = 100; 	///< 服务通信初始信息
	public static final int PatchUI                 = 88;
	
	
	private static final String TAG = "NetInterface";
	/**
	 * Receives every reply and error; sendMessage is called from worker threads, and handleMessage
	 * runs on the Handler's own thread.
	 */
	private Handler _handler = null;

	public NetInterface(Handler pHandler) {
		_handler = pHandler;
	}
	
//   ---------------------------------- 私有函数区 -------------------------------------					
	/**
	 * 功能: 发送错误代码
	 * @param msgCode 错误代码
	 * @param msgStr 错误信息
	 */
	private void sendErrorMsg(int msgCode, String msgStr){
		// obj is a String here but a JSONObject on success, so handlers must check what before
		// casting obj.
		Message msg = new Message();
		msg.what = msgCode;
		msg.obj  = msgStr;
		
		_handler.sendMessage(msg);
	}
	
//   ---------------------------------- 公共function -------------------------------------			
	/**
	 * 功能: 通用请求接口
	 * @param Code 操作代码
	 * @param datas 发送数据
	 */
	public void Common(final int Code, final Map<String, String> datas){
		new Thread(new Runnable(){
			@Override
			public void run() {
				try{												
					// The fixed fields go in first and putAll comes last, so an entry in datas
					// keyed code, time or ckey replaces the fixed one.
					Map<String, String> para = new HashMap<String, String>();
					para.put("code", String.valueOf(Code));										
					// Unix time in seconds, e.g. 1700000000123 ms becomes 1700000000.
					para.put("time", String.valueOf(System.currentTimeMillis() / 1000));
					para.put("ckey", SysApp.getMe().getUserInfo().CKey);
					para.putAll(datas);
					String restr = HttpClient.postFromHttpClient(ServerUrl, para);
					// A reply that is not a JSON object throws here and reaches the handler as
					// Net_Exception_Error.
					JSONObject recRoot = new JSONObject(restr);
					if(!recRoot.isNull("ckey")){
						// Stored before the message is sent, so the handler and the next request
						// already see the new key.
						SysApp.getMe().getUserInfo().CKey = recRoot.getString("ckey");
					}					
					
					Message msg = new Message();
                	msg.what = Code;
                	msg.obj = recRoot;
                	_handler.sendMessage(msg);
				}catch(Exception e){
					sendErrorMsg(NetInterface.Net_Exception_Error, e.toString()); 
				}
			} 		
		}).start();		
	}
	
//   ---------------------------------- 公共function -------------------------------------			
	/**
	 * 功能: 获取短信验证码
	 * @param phone 手机号
	 */
	public void GetVerCode(final String phone){
		new Thread(new Runnable(){
			@Override
			public void run() {
				try{												
					// Unlike Common, no ckey is sent and any ckey in the reply is not stored.
					Map<String, String> para = new HashMap<String, String>();
					para.put("code", String.valueOf(NetInterface.Net_Accout_GetVerCode));										
					para.put("time", String.valueOf(System.currentTimeMillis() / 1000));
					para.put("phone", phone);
					
					String restr = HttpClient.postFromHttpClient(ServerUrl, para);
					JSONObject recRoot = new JSONObject(restr);
					
					Message msg = new Message();
                	msg.what = NetInterface.Net_Accout_GetVerCode;
                	msg.obj = recRoot;
                	_handler.sendMessage(msg);
				}catch(Exception e){
					sendErrorMsg(NetInterface.Net_Exception_Error, e.toString()); 
				}
			} 		
		}).start();		
	}
	
	/**
	 * 功能: 用户登陆
	 * @param phone 手机号
	 * @param pass 密码
	 */
	public void Login(final String phone, final String pass){
		new Thread(new Runnable(){
			@Override
			public void run() {
				try{												
					Map<String, String> para = new HashMap<String, String>();
					para.put("code", String.valueOf(NetInterface.Net_Accout_Login));										
					para.put("time", String.valueOf(System.currentTimeMillis() / 1000));
					para.put("phone", phone);
					
					// The password goes through DataCrypto.getMD5, and the result is sent as
					// captcha.
					para.put("captcha", DataCrypto.getMD5(pass));
					
					String restr = HttpClient.postFromHttpClient(ServerUrl, para);
					JSONObject recRoot = new JSONObject(restr);
					// Like Common, keeps the key the server returns for later requests.
					if(!recRoot.isNull("ckey")){
						SysApp.getMe().getUserInfo().CKey = recRoot.getString("ckey");
					}
					
					Message msg = new Message();
                	msg.what = NetInterface.Net_Accout_Login;
                	msg.obj = recRoot;
                	_handler.sendMessage(msg);
				}catch(Exception e){
					sendErrorMsg(NetInterface.Net_Exception_Error, e.toString()); 
				}
			} 		
		}).start();		
	}
}
