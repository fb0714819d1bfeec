/*
 * Tests binding a card by QR code. The main menu's second item opens CaptureActivity, and frame()
 * builds an NV21 preview image carrying the code. The camera's preview callback is expected to
 * start CapshowActivity with the decoded text as its result extra, and submit there binds the card
 * on the server. Other tests cover a frame with no code, a card bound to another phone, and text
 * that is no card number.
 */
package com.velsalio.ecardkeyc;

import static com.velsalio.ecardkeyc.AppHost.loggedIn;
import static com.velsalio.ecardkeyc.AppHost.nextStarted;
import static com.velsalio.ecardkeyc.AppHost.open;
import static com.velsalio.ecardkeyc.AppHost.saved;
import static com.velsalio.ecardkeyc.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velsalio.ecardkeyc.keymanagement.MycadeActivity;
import com.zxing.activity.CapshowActivity;
import com.zxing.activity.CaptureActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A camera frame with a card's QR code, CapshowActivity, binding the card (242). */
@RunWith(RobolectricTestRunner.class)
public class ScanCardTest {

	@Before
	public void server() throws Exception {
		AppHost.startServer();
	}

	/** An NV21 preview frame of the camera's preview size, white, with text's QR code if any. */
	private static byte[] frame(Camera camera, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 is a full-size luma plane followed by a half-size interleaved chroma plane, so
		// 640x480 takes 307200 + 153600 = 460800 bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(nv21, (byte) 0xff);
		// Chroma 0x80 is neutral, so the image stays grey and only luma carries the code.
		Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 0x80);
		if (text != null) {
			// The code spans three quarters of the shorter edge and is centred: in 640x480 it is
			// 360 pixels wide, at left 140 and top 60.
			int side = Math.min(size.width, size.height) * 3 / 4;
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
			int left = (size.width - side) / 2, top = (size.height - side) / 2;
			for (int y = 0; y < side; y++) {
				for (int x = 0; x < side; x++) {
					// Dark modules become near-black luma 0x10, and light ones near-white 0xf0.
					nv21[(top + y) * size.width + left + x] = code.get(x, y) ? (byte) 0x10 : (byte) 0xf0;
				}
			}
		}
		return nv21;
	}

	private static CaptureActivity scanFromTheMenu(MainActivity main) {
		// The menu opens in a popup, and its item at position 1 is taken as the scan entry.
		main.findViewById(R.id.add_operation).performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.MenulistView)).performItemClick(null, 1, 0);
		return open(main, CaptureActivity.class);
	}

	private static Camera camera(CaptureActivity capture) {
		// This name must match CaptureActivity's private camera field.
		return ReflectionHelpers.getField(capture, "mCamera");
	}

	@Test
	public void aScannedCardIsShownBoundAndListedInHex() throws Exception {
		MainActivity main = loggedIn("13800000001", "123456");
		CaptureActivity capture = scanFromTheMenu(main);
		Camera camera = camera(capture);
		shadowOf(camera).invokePreviewCallback(frame(camera, "1A2B3C"));
		Intent shown = nextStarted(capture);
		assertEquals(CapshowActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals("1A2B3C", shown.getStringExtra("result"));
		// With FORWARD_RESULT, the result CapshowActivity sets goes to whoever started
		// CaptureActivity, which finishes at once.
		assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		assertTrue(capture.isFinishing());

		CapshowActivity show = Robolectric.buildActivity(CapshowActivity.class, shown).setup().get();
		assertNotNull(((BitmapDrawable) ((ImageView) show.findViewById(R.id.scan)).getDrawable()).getBitmap());
		show.findViewById(R.id.submit).performClick();
		until(show::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(show).getResultCode());
		assertEquals(show.getString(R.string.add_cade_ok), ShadowToast.getTextOfLatestToast());
		// The stored card is the hex code read as decimal: 0x1A2B3C = 1715004. The card list shows
		// it back as lower-case hex.
		assertEquals("1715004", saved("carry_card"));
		assertEquals("2", saved("carry_card_sort"));
		long syncTime = Long.parseLong(saved("sync_time"));
		// sync_time is in seconds, and a minute's slack covers the test's run time.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - syncTime) < 60);

		MycadeActivity cards = Robolectric.buildActivity(MycadeActivity.class).setup().get();
		ListView list = (ListView) cards.findViewById(R.id.listView1);
		until(() -> list.getFooterViewsCount() == 0); // the reply came: a short page
		// Populating lays out the rows, so getChildAt(0) is not null.
		shadowOf(list).populateItems();
		assertEquals("1a2b3c", ((TextView) list.getChildAt(0).findViewById(R.id.textView2)).getText().toString());
	}

	@Test
	public void aFrameWithNoCodeOpensNothing() throws Exception {
		CaptureActivity capture = scanFromTheMenu(loggedIn("13800000001", "123456"));
		Camera camera = camera(capture);
		shadowOf(camera).invokePreviewCallback(frame(camera, null));
		assertNull(shadowOf(capture).getNextStartedActivity());
		assertFalse(capture.isFinishing());
		assertTrue(shadowOf(camera).isPreviewing());
	}

	@Test
	public void aCardBoundToAnotherPhoneIsRefusedAndTheScreenStays() {
		loggedIn("13800000003", "7654321");
		AppHost.carry("ABC");
		SysApp.getMe().getConfig().emptydata(); // logged out, as the me page does
		// Another phone bound ABC first, so this login's submit is expected to get the server's
		// refusal as a toast, with nothing saved.
		loggedIn("13800000001", "123456");
		CapshowActivity show = Robolectric.buildActivity(CapshowActivity.class,
				new Intent().putExtra("result", "ABC")).setup().get();
		show.findViewById(R.id.submit).performClick();
		until(() -> "该卡已被其他手机绑定".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(show.isFinishing());
		assertEquals("", saved("carry_card"));
	}

	@Test
	public void aCodeThatIsNoCardNumberToastsAndTheScreenStays() {
		CapshowActivity show = Robolectric.buildActivity(CapshowActivity.class,
				new Intent().putExtra("result", "www.example.com")).setup().get();
		show.findViewById(R.id.submit).performClick();
		// Idling runs the posted work that shows the toast before the toast is read.
		shadowOf(show.getMainLooper()).idle();
		assertEquals(show.getString(R.string.str_error_data_format), ShadowToast.getTextOfLatestToast());
		assertFalse(show.isFinishing());
	}
}
