/*
 * Card bag menu screen: it registers itself with ExitApplication and sets its title. From
 * ButtonClick it either closes or opens MyShareActivity or MycadeActivity on top of itself. A
 * NetInterface is built around mHandler, whose Submit_Card case finishes the screen on a result of
 * zero or more and otherwise shows the server's error text.
 */
package com.velsalio.ecardkeyc.keymanagement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalio.ecardkeyc.ExitApplication;
import com.velsalio.ecardkeyc.R;
import com.velsalio.ecardkeyc.SysApp;
import com.velsalio.ecardkeyc.libs.JsonGet;
import com.velsalio.ecardkeyc.libs.NetInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CardbagActivity extends Activity {
	
	private TextView titlestr;
    private NetInterface mNetObj;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView, because Android does not allow window features
		// to change once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cardbag);
		
		ExitApplication.getInstance().addActivity(this);
		
		mNetObj = new NetInterface(mHandler);
		titlestr = (TextView) findViewById(R.id.titlestr);
		titlestr.setText(
				String.format(getResources().getString(R.string.binding_card)));
	}
	
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The Net_*_Error codes report network failures; Submit_Card carries the reply to the
			// request of the same code. Other codes are ignored.
			switch (msg.what) {
			case NetInterface.Net_Submit_Data_Error:
				Toast.makeText(CardbagActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_IO_Error:
				Toast.makeText(CardbagActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_URL_Error:
				Toast.makeText(CardbagActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Submit_Card:
				JSONObject r = (JSONObject) msg.obj;
				int result = JsonGet.getInt(r, "result");
				// Unlike the share screen, zero already counts as success here; only a negative
				// result keeps the screen open and shows the "error" string read with getStr.
				if (result >= 0) {
					finish();
				} else {
					String error = JsonGet.getStr(r, "error");
					Toast.makeText(CardbagActivity.this, error, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
	
	Runnable Submit_Card = new Runnable() {
		@Override
		public void run() {
			Map<String, String> datas = new HashMap<String, String>();
			datas.put("cid", String.valueOf(SysApp.getMe().getUserInfo().UID));
			datas.put("card_number", "");
			mNetObj.Common(NetInterface.Submit_Card, datas);
		}
	};
	
	/**
	 * Both navigation cases start their screens without a request code, so nothing is delivered
	 * back to this activity when they close.
	 */
	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.returnview:
			finish();
			break;
		case R.id.share_card:
			Intent intent1 =new Intent(this,MyShareActivity.class);
			startActivity(intent1);
			break;
		case R.id.card_manage:
			Intent intent=new Intent(this,MycadeActivity.class);
			startActivity(intent);
			break;
		}
	}

}
