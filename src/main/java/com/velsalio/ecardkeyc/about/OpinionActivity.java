/*
 * Shows the opinion layout under a title taken from a string resource; in ButtonClick both the
 * return view and the submit_operation view just close the screen.
 */
package com.velsalio.ecardkeyc.about;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velsalio.ecardkeyc.R;

public class OpinionActivity extends Activity {
	private TextView titlestr,cardattribute;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opinion);
		
		titlestr=(TextView)findViewById(R.id.titlestr);
		titlestr.setText(getResources().getString(R.string.submit_operation));
	}
	
	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.returnview:
			finish();
			break;
		case R.id.submit_operation:
			this.finish();
			break;
		}
	}

}
