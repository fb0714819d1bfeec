/*
 * Turns the scanned code passed in the "result" extra into an on-screen QR image and, on submit,
 * sends it as a card number for the current user. onCreate reads the extra and draws it with
 * createQRImage. ButtonClick posts Submit_Card to mHandler, which parses the code and sends the
 * request through mNetObj. Replies and network errors come back to mHandler as messages. On
 * success, the handler stores the card details in SysApp's user info and config, returns RESULT_OK
 * with "result" set to "ok", and finishes.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalio.ecardkeyc.ExitApplication;
import com.velsalio.ecardkeyc.R;
import com.velsalio.ecardkeyc.SysApp;
import com.velsalio.ecardkeyc.libs.JsonGet;
import com.velsalio.ecardkeyc.libs.NetInterface;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class CapshowActivity extends Activity {
	private ImageView scan;
	private TextView titlestr;
	private EditText name;
	private String resultstr;
	/**
	 * Both the encoded matrix and the bitmap use this size, so the pixel array holds 100 * 100 =
	 * 10000 entries.
	 */
	private int QR_WIDTH = 100, QR_HEIGHT = 100;
	private NetInterface mNetObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_capshow);
		ExitApplication.getInstance().addActivity(this);
		// mNetObj is given mHandler, so its replies and errors reach handleMessage below.
		mNetObj = new NetInterface(mHandler);
		scan = (ImageView) findViewById(R.id.scan);
		titlestr = (TextView) findViewById(R.id.titlestr);
		titlestr.setText(String.format(getResources().getString(R.string.binding_card)));
		name = (EditText) findViewById(R.id.name);
		// If the extra is missing, resultstr is null: no image is drawn, and a later submit fails
		// the hex parse.
		resultstr = getIntent().getStringExtra("result");
		createQRImage(resultstr);

	}

	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.submit:
			// Posting queues Submit_Card on the handler's thread instead of running it inside the
			// click callback.
			mHandler.post(Submit_Card);
			break;
		case R.id.returnview:
			finish();
			break;
		}
	}

	/**
	 * The Handler is built during activity construction, so it binds to the main thread's looper
	 * and can show toasts and finish the activity.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NetInterface.Net_URL_Error:
				Toast.makeText(CapshowActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_IO_Error:
				Toast.makeText(CapshowActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_Submit_Data_Error:
				Toast.makeText(CapshowActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
				break;

			case NetInterface.Submit_Card:
				JSONObject recRoot = (JSONObject) msg.obj;
				// A result of zero or more is success; a negative result shows the server's
				// "error" text instead.
				int result = JsonGet.getInt(recRoot, "result");
				if (result >= 0) {
					// the scanned card number is hexadecimal; it is stored in decimal
					SysApp.getMe().getUserInfo().carry_card = String.valueOf(Long.parseLong(resultstr, 16));
					SysApp.getMe().getConfig().saveData("carry_card", SysApp.getMe().getUserInfo().carry_card);
					// A stored passphrase of exactly 7 characters marks the card sort as "1"; any
					// other length gives "2".
					if (SysApp.getMe().getConfig().getData("passphrase").length() == 7) {
						SysApp.getMe().getUserInfo().carry_card_sort = "1";
						SysApp.getMe().getConfig().saveData("carry_card_sort",
								SysApp.getMe().getUserInfo().carry_card_sort);
					} else {
						SysApp.getMe().getUserInfo().carry_card_sort = "2";
						SysApp.getMe().getConfig().saveData("carry_card_sort",
								SysApp.getMe().getUserInfo().carry_card_sort);
					}
					// Milliseconds are truncated to whole seconds, so 5250 ms is stored as 5.
					SysApp.getMe().getUserInfo().sync_time = System.currentTimeMillis() / 1000;
					SysApp.getMe().getConfig().saveData("sync_time", SysApp.getMe().getUserInfo().sync_time);
					Intent resultIntent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("result", "ok");
					resultIntent.putExtras(bundle);
					// setResult must run before finish so the calling activity receives RESULT_OK
					// and the "ok" extra.
					setResult(RESULT_OK, resultIntent);
					finish();
					Toast.makeText(CapshowActivity.this, R.string.add_cade_ok, Toast.LENGTH_SHORT).show();
				} else {
					String error = JsonGet.getStr(recRoot, "error");
					Toast.makeText(CapshowActivity.this, error, Toast.LENGTH_SHORT).show();
				}
				break;

			}
		}
	};

	Runnable Submit_Card = new Runnable() {
		@Override
		public void run() {
			// resultstr must be a hex string that fits a signed long; for example "1A2B" is sent as
			// card_number 6699. Any other code, or none, is a data format error and sends nothing.
			long cardint;
			try {
				cardint = Long.parseLong(resultstr, 16);
			} catch (NumberFormatException e) {
				Toast.makeText(CapshowActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
				return;
			}
			Map<String, String> datas = new HashMap<String, String>();
			datas.put("cid", String.valueOf(SysApp.getMe().getUserInfo().UID));
			datas.put("card_number", String.valueOf(cardint));
			// The request code must match the Submit_Card case in mHandler, which receives the reply
			// as a JSONObject in msg.obj.
			mNetObj.Common(NetInterface.Submit_Card, datas);
		}
	};

	public void createQRImage(String url) {
		try {
			// Null or empty input returns early and leaves the image view unchanged.
			if (url == null || "".equals(url) || url.length() < 1) {
				return;
			}
			Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
			// The UTF-8 hint lets characters outside ASCII be encoded.
			hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
			QRCodeWriter writer = new QRCodeWriter();
			// The loop below reads the matrix as QR_WIDTH by QR_HEIGHT cells.
			BitMatrix bitMatrix = writer.encode(url, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hst);
			int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
			for (int y = 0; y < QR_HEIGHT; y++) {
				for (int x = 0; x < QR_WIDTH; x++) {
					if (bitMatrix.get(x, y)) {
						// Pixels are stored row by row, so x=3, y=2 lands at index 2 * 100 + 3 =
						// 203; set cells become opaque black and clear cells opaque white.
						pixels[y * QR_WIDTH + x] = 0xff000000;
					} else {
						pixels[y * QR_WIDTH + x] = 0xffffffff;
					}

				}
			}

			Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
			// The stride equals QR_WIDTH because each row of the pixel array is exactly one bitmap
			// row wide.
			bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
			scan.setImageBitmap(bitmap);
		} catch (WriterException e) {
			// An encoding failure is only logged, and the image view keeps its previous content.
			e.printStackTrace();
		}
	}
}
