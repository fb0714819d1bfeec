/*
 * Shows the usage help layout with its title set from a string resource; ButtonClick handles only
 * the return view, which closes the screen, and ignores any other view.
 */
package com.velsalio.ecardkeyc.about;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velsalio.ecardkeyc.R;

public class UsinghelpActivity extends Activity {
	private TextView titlestr,cardattribute;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usinghelp);
		
		titlestr=(TextView)findViewById(R.id.titlestr);
		titlestr.setText(getResources().getString(R.string.usinghelp));
	}
	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.returnview:
			finish();
			break;
		}
	}

}
