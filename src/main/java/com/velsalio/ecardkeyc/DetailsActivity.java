package com.velsalio.ecardkeyc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velsalio.ecardkeyc.about.OpinionActivity;
import com.velsalio.ecardkeyc.about.UsinghelpActivity;
import com.velsalio.ecardkeyc.data.UserInfo;
import com.velsalio.ecardkeyc.keymanagement.MykeyActivity;

/**
 * The "me" page: shows the account, opens my key, using help and opinion, and logs out.
 */
public class DetailsActivity extends Activity {
	private TextView titlestr, cardattribute;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		ExitApplication.getInstance().addActivity(this);

		titlestr = (TextView) findViewById(R.id.titlestr);
		titlestr.setText(getResources().getString(R.string.my_possessive));
		cardattribute = (TextView) findViewById(R.id.cardattribute);
		cardattribute.setText(String.format(getResources().getString(R.string.account_show),
				SysApp.getMe().getUserInfo().Account));
	}

	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.returnview:
			finish();
			break;
		case R.id.cardkey:
			startActivity(new Intent(this, MykeyActivity.class));
			break;
		case R.id.usinghelp:
			startActivity(new Intent(this, UsinghelpActivity.class));
			break;
		case R.id.opinion:
			startActivity(new Intent(this, OpinionActivity.class));
			break;
		case R.id.submit:
			// Log out: the saved account and the in-memory user and keys are dropped, every open
			// screen closes and the login screen opens.
			SysApp.getMe().getConfig().emptydata();
			SysApp.getMe().setUser(new UserInfo());
			SysApp.getMe().empty();
			ExitApplication.getInstance().exit();
			startActivity(new Intent(this, LoginActivity.class));
			break;
		}
	}
}
