/*
 * Login screen where the user enters a phone number and a verification code. Button taps check the
 * input, then run NetInterface requests on new threads; NetInterface reports back through
 * mHandler, whose handleMessage runs on the main thread because the handler is created with the
 * activity. A successful login fills the user info in SysApp, saves it through AppConfig, and
 * opens SelectActivity or MainActivity before finishing. Asking for a code starts a 90-second
 * countdown on the code button. Pressing back twice within two seconds exits the app through
 * ExitApplication.
 */
package com.velsalio.ecardkeyc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velsalio.ecardkeyc.libs.JsonGet;
import com.velsalio.ecardkeyc.libs.NetInterface;
import com.velsalio.ecardkeyc.libs.Validate;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private EditText mPhoneView;
	private EditText mVerCodeView;
	private Button   mVerCodeBnt;
	private ProgressDialog mWaitDialog;
	Intent mStarti;
	Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			JSONObject recRoot;
			switch(msg.what){
				// The three network failure codes all close the wait dialog and show a matching
				// error message.
				case NetInterface.Net_Submit_Data_Error:
					//提交失败
					mWaitDialog.dismiss();
					Toast.makeText(LoginActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_URL_Error:
					//网址错误
					mWaitDialog.dismiss();
					Toast.makeText(LoginActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_IO_Error:
					//IO错误
					mWaitDialog.dismiss();
					Toast.makeText(LoginActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
					break;
				// Only failures give feedback here; on success the countdown started in
				// mGetVerCode keeps running.
				case NetInterface.Net_Accout_GetVerCode:
					//获取验证码返回
					recRoot=(JSONObject)msg.obj;
					int id;
					String errStr;
					try {
						id=JsonGet.getInt(recRoot, "result");
						// A result of zero or less counts as a failure, and the server's "error"
						// text is shown as is.
						if(id<=0){
							errStr=JsonGet.getUStr(recRoot, "error");
							Toast.makeText(LoginActivity.this, errStr,
									Toast.LENGTH_SHORT).show();
							break;
						}
					} catch (NumberFormatException e) {
						Toast.makeText(LoginActivity.this, R.string.str_error_data_format,
								Toast.LENGTH_SHORT).show();
						break;
					}
					break;
				case NetInterface.Net_Accout_Login:
					//登陆返回
					recRoot=(JSONObject)msg.obj;
					int resid;
					String error;
					boolean isCloseDialog=true;
					try {
						resid=JsonGet.getInt(recRoot, "result");
						if(resid<=0){
							isCloseDialog=true;
							error=JsonGet.getUStr(recRoot, "error");
							Toast.makeText(LoginActivity.this, error,
									Toast.LENGTH_SHORT).show();
							// The dialog is closed here because the break leaves the switch before
							// the dismiss at the end of this case.
							mWaitDialog.dismiss();
							break;
						}
						// The user id comes from the "cid" field; a JSONException from reading
						// "info" is only printed, and login still goes on.
						SysApp.getMe().getUserInfo().UID=JsonGet.getInt(recRoot, "cid");
						try {
							SysApp.getMe().getUserInfo().setInfo(recRoot.getJSONObject("info"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						//保存数据
						SysApp.getMe().getConfig().saveData("UID",SysApp.getMe().getUserInfo().UID);
						// The entered phone number and verification code are saved as "Account"
						// and "PassWord"; the UID is stored as its decimal text.
						SysApp.getMe().getConfig().saveData("Account", SysApp.getMe().getUserInfo().Account);
						SysApp.getMe().getConfig().saveData("PassWord", SysApp.getMe().getUserInfo().PassWord);
						SysApp.getMe().getConfig().saveData("Info", SysApp.getMe().getUserInfo().getInfoStr());
						//登陆成功
						//检查是否需要门选择
						int need=JsonGet.getInt(recRoot, "need_choose");
						// need_choose equal to 1 opens SelectActivity; any other value opens
						// MainActivity with the extra "login".
						if(need==1){
							//显示门选择
							mStarti=new Intent(LoginActivity.this, SelectActivity.class);
						}else{
							//显示主页
							mStarti=new Intent(LoginActivity.this, MainActivity.class);
							mStarti.putExtra("login", "login");
						}
						// The new screen is started 100 ms later through showActivety, so the
						// dismiss below runs first.
						mHandler.postDelayed(showActivety, 100);
					} catch (NumberFormatException e) {
						Toast.makeText(LoginActivity.this, R.string.str_error_data_format,
								Toast.LENGTH_SHORT).show();
					}
					if(isCloseDialog)
					mWaitDialog.dismiss();
					break;
			}
		}
	};
	Runnable showActivety=new Runnable() {
		
		@Override
		public void run() {
			// finish removes the login screen, so back from the next screen does not return here.
			LoginActivity.this.startActivity(mStarti);
			LoginActivity.this.finish();
		}
	};
	Runnable mLoginRun =new Runnable() {
		
		@Override
		public void run() {
			// Runs on a worker thread. Phone and code are put into the user info before the
			// request, so the success branch can save them.
			String phone=mPhoneView.getText().toString();
			String vercode=mVerCodeView.getText().toString();
			SysApp.getMe().getUserInfo().Account=phone;
			SysApp.getMe().getUserInfo().PassWord=vercode;
			NetInterface net=new NetInterface(mHandler);
			net.Login(phone, vercode);
		}
	};
	
	Runnable mGetVerCode = new Runnable() {
		
		@Override
		public void run() {
			// Sets the countdown to 90 and posts mRefreshVerCode to the main thread before the
			// blocking request.
			iStep=90;
			mHandler.post(mRefreshVerCode);
			String phone=mPhoneView.getText().toString();
			NetInterface net=new NetInterface(mHandler);
			net.GetVerCode(phone);
		}
	};
	int iStep=0;
	Runnable mRefreshVerCode=new Runnable() {
		
		@Override
		public void run() {
			// Example: the first run shows 90 and leaves iStep at 89; it reposts every second
			// until the run that shows 1 drops it to 0, which re-enables the button and restores
			// its label.
			mVerCodeBnt.setText(String.format(LoginActivity.this.getResources().getString(R.string.bnt_reget_vercode),iStep));
			iStep--;
			if(iStep>0){
				//wait 1 sec
				mHandler.postDelayed(this, 1000);
			}else{
				//restore
				mVerCodeBnt.setEnabled(true);
				mVerCodeBnt.setText(R.string.bnt_get_vercode);
			}
				
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		//加入任务队列
		ExitApplication.getInstance().addActivity(this);
		mPhoneView=(EditText)findViewById(R.id.PhoneeditText);
		mVerCodeView=(EditText)findViewById(R.id.VerCodeeditText);
		mVerCodeBnt=(Button)findViewById(R.id.VerCodebutton);
	}
	
	public void ButtonClick(View v){
		switch(v.getId()){
		// The button is disabled before the request thread starts, so repeated taps cannot send a
		// second request; the countdown enables it again.
		case R.id.VerCodebutton:
			//1.检查手机号是否合法
			if(Validate.isMobileNO(mPhoneView.getText().toString())){
				//2.开始发送查询消息
				mVerCodeBnt.setEnabled(false);
				new Thread(mGetVerCode).start();
			}else{
				Toast.makeText(LoginActivity.this, R.string.str_error_phone, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.Submitbutton:
			//1.检查参数合法性
			if(!Validate.isMobileNO(mPhoneView.getText().toString())){
				Toast.makeText(LoginActivity.this, R.string.str_error_phone, Toast.LENGTH_SHORT).show();
				break;
			}
			// Codes shorter than 4 characters are rejected before any request is sent.
			if(mVerCodeView.getText().toString().length()<4){
				Toast.makeText(LoginActivity.this, R.string.str_error_vercode, Toast.LENGTH_SHORT).show();
				break;
			}
			// The wait dialog is shown before the thread starts; mHandler closes it when the
			// result arrives.
			mWaitDialog = ProgressDialog.show(LoginActivity.this, getResources().getString(R.string.str_title_wait),
					getResources().getString(R.string.str_login_sys));
			new Thread(mLoginRun).start();
			break;
		}
	}
	//退出控制
	private static Boolean isExit = false;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 ignores auto-repeat events from a held back key.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			this.exitBy2Click(); // 调用双击退出函数
		}
		return false;
	}

	/**
	 * 双击退出函数
	 */
	private void exitBy2Click() {
		Timer tExit = null;
		// The first press sets the static flag and schedules a Timer task that clears it after
		// 2000 ms; a second press while it is still set exits the app.
		if (isExit == false) {
			isExit = true; // 准备退出
			Toast.makeText(this, "在按一下退出应用", Toast.LENGTH_SHORT).show();
			tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 2000); // 2秒后取消退出状态

		} else {
			ExitApplication.getInstance().exit();
		}
	}
}
