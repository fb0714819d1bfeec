/*
 * Lets the user type a phone number, sends a share request for the current user's key, and closes
 * with a result on success. ButtonClick checks the field and posts mSubmitShare to mHandler. The
 * runnable builds the cid and phone parameters and hands them to mNetObj, which was built around
 * mHandler, so the reply and any network error are handled there. On a positive result the screen
 * finishes with RESULT_OK and a "result" extra of "ok", which a caller that used
 * startActivityForResult can react to.
 */
package com.velsalio.ecardkeyc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalio.ecardkeyc.libs.JsonGet;
import com.velsalio.ecardkeyc.libs.NetInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShareKeyActivity extends Activity {

	private TextView titlestr;
	private EditText mPhoneView;
    private NetInterface mNetObj;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_key);
		
		titlestr = (TextView) findViewById(R.id.titlestr);
		titlestr.setText(getResources().getString(R.string.title_share_key));
		
		mPhoneView = (EditText)findViewById(R.id.editText1);
		mNetObj = new NetInterface(mHandler);
	}
	
	/**
	 * Created as a field while the activity is constructed, so it is tied to the main thread's
	 * looper, and the toasts and finish() in handleMessage run on the UI thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// The Net_*_Error codes report network failures; the reply to Net_Key_ShareAdd
				// comes back under the same code. Other codes are ignored.
				switch (msg.what) {
				case NetInterface.Net_Submit_Data_Error:
					Toast.makeText(ShareKeyActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_IO_Error:
					Toast.makeText(ShareKeyActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_URL_Error:
					Toast.makeText(ShareKeyActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_Key_ShareAdd:
					JSONObject r = (JSONObject) msg.obj;
					int result = JsonGet.getInt(r, "result");
					// Only a result above zero counts as success; zero or a negative value shows
					// the server's "error" text and keeps the screen open.
					if (result > 0) {
						Toast.makeText(ShareKeyActivity.this, R.string.str_share_ok, Toast.LENGTH_SHORT).show();
						Intent resultIntent = new Intent();
		                Bundle bundle = new Bundle();
		                bundle.putString("result", "ok");
		                resultIntent.putExtras(bundle);
		                setResult(RESULT_OK,resultIntent);
		                finish();
					} else {
						String error = JsonGet.getUStr(r, "error");
						Toast.makeText(ShareKeyActivity.this, error, Toast.LENGTH_SHORT).show();
					}
					break;
				default:
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Toast.makeText(ShareKeyActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
			}
		}

	};
	
	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.returnview:
			finish();
			break;
		case R.id.Submitbutton:
			// Only an exactly empty field is rejected; spaces or any other text are sent as typed.
			if (mPhoneView.getText().toString().equals("")) {
				Toast.makeText(this, R.string.str_error_phone, Toast.LENGTH_SHORT).show();
				break;
			}
			mHandler.post(mSubmitShare);
			break;
		}
	}
	
	Runnable mSubmitShare = new Runnable() {
		@Override
		public void run() {
			String phone = mPhoneView.getText().toString();
			Map<String, String> datas = new HashMap<String, String>();
			datas.put("cid", String.valueOf(SysApp.getMe().getUserInfo().UID));
			datas.put("phone", phone);
			mNetObj.Common(NetInterface.Net_Key_ShareAdd, datas);
		}
	};
}
