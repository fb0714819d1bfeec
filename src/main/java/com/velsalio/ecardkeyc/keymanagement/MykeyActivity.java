/*
 * Shows the estate and address of the user held in SysApp, and when either is empty the address
 * field shows the no_keys text instead. That text then acts as the flag for ButtonClick: the key
 * details screen opens only while the address shows something else. mGetShareList can fetch the
 * first 20 shared-key entries through a NetInterface bound to mHandler. mHandler turns error
 * replies and network failures into toasts.
 */
package com.velsalio.ecardkeyc.keymanagement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalio.ecardkeyc.R;
import com.velsalio.ecardkeyc.SysApp;
import com.velsalio.ecardkeyc.libs.JsonGet;
import com.velsalio.ecardkeyc.libs.NetInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MykeyActivity extends Activity {

	private LinearLayout returnview;
	private TextView address;
	private TextView estate_name;
	private TextView titlestr;
	private NetInterface mNetObj = null;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_key);	
		
		returnview = (LinearLayout)findViewById(R.id.returnview); 		
        titlestr = (TextView)findViewById(R.id.titlestr);       
        titlestr.setText(getResources().getString(R.string.mykey_title));
        
        estate_name=(TextView)findViewById(R.id.estate_name);        
        String name=SysApp.getMe().getUserInfo().Estate;
        estate_name.setText(SysApp.getMe().getUserInfo().Estate);
        
        address=(TextView)findViewById(R.id.address);    
        String ress=SysApp.getMe().getUserInfo().Address;
        address.setText(SysApp.getMe().getUserInfo().Address);
        
        mNetObj = new NetInterface(mHandler);        
        // Checked after both fields are set, so the no_keys text overrides the address.
        if(name.equals("") || ress.equals("")){
        	address.setText(getResources().getString(R.string.no_keys));
        }
	}
	 
	/**
	 * Calls Common directly, which starts its own thread, so running this on the main thread does
	 * not block it.
	 */
	Runnable mGetShareList = new Runnable(){
		@Override
		public void run() {	
			Map<String, String> datas = new HashMap<String, String>();				
			datas.put("cid", String.valueOf(SysApp.getMe().getUserInfo().UID));
    		datas.put("offset", "0");
    		datas.put("limit", "20");
    		
			mNetObj.Common(NetInterface.Net_Key_ShareList, datas);
		}		
	};
	
	public void ButtonClick(View v) {		
		switch(v.getId()){
		case R.id.keydetails: 		
			 // Compares the shown text with the no_keys string, so changing that string or the
			 // address text changes when details can open.
			 if(!address.getText().toString().equals(getResources().getString(R.string.no_keys))){		
				 startActivity(new Intent(this, CardbagActivity.class));
			 }		
			 break;				
		case R.id.returnview: 
			finish();		
			break;
		}
	}	
	
	Handler mHandler = new Handler() {
    	@Override
		public void handleMessage(final Message msg) {
			try{
				switch(msg.what){
				case NetInterface.Net_Key_ShareList:						
					{
						JSONObject recRoot = (JSONObject)msg.obj;
						int ret = JsonGet.getInt(recRoot, "result");
						if(ret <= 0){
		            		String errStr = JsonGet.getUStr(recRoot, "error");
		            		Toast.makeText(MykeyActivity.this, errStr, Toast.LENGTH_SHORT).show();
		            	}else{		            	
		            		// getJSONArray throws JSONException when infos is missing or not an
		            		// array, and the catch below then only prints the trace, with no
		            		// toast.
		            		recRoot.getJSONArray("infos");
		            		
		            	}
					}
					break;		
				case NetInterface.Net_Submit_Data_Error:
					Toast.makeText(MykeyActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
					break;	
				case NetInterface.Net_IO_Error:
					Toast.makeText(MykeyActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
					break;	
				case NetInterface.Net_URL_Error:
					Toast.makeText(MykeyActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
					break;					
				}
			}catch (NumberFormatException e){
				e.printStackTrace();							
				Toast.makeText(MykeyActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				e.printStackTrace();								
			}			
		}
	};	
}
