/*
 * Robolectric tests for asking for an SMS code, logging in, logging in again from saved data, and
 * choosing a lock. They run against an in-process estate server that AppHost restarts before each
 * test. Each test builds activities, clicks their views, and uses AppHost.until to run the main
 * looper while replies arrive. It then checks toasts, started intents, and the values saved in the
 * app's config. The code a test logs in with is read from the server's SMS log, so a code must be
 * requested before the submit button is pressed.
 */
package com.velsalio.ecardkeyc;

import static com.velsalio.ecardkeyc.AppHost.logIn;
import static com.velsalio.ecardkeyc.AppHost.open;
import static com.velsalio.ecardkeyc.AppHost.saved;
import static com.velsalio.ecardkeyc.AppHost.smsCode;
import static com.velsalio.ecardkeyc.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velsalio.ecardkeyc.data.UserInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import estate.EstateServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** SMS code, log in, auto login, choosing a lock; against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * A new server per test starts from the seed data with an empty SMS log, so a code sent during
	 * an earlier test is not found.
	 */
	@Before
	public void server() throws Exception {
		AppHost.startServer();
	}

	@Test
	public void askingForACodeCountsDownAndABadNumberToasts() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText phone = (EditText) login.findViewById(R.id.PhoneeditText);
		Button button = (Button) login.findViewById(R.id.VerCodebutton);
		// A seven-digit number is refused on the device. The error toast is checked at once,
		// without waiting, and the button stays enabled.
		phone.setText("1380000");
		button.performClick();
		assertEquals(login.getString(R.string.str_error_phone), ShadowToast.getTextOfLatestToast());
		assertTrue(button.isEnabled());

		phone.setText("13800000001");
		button.performClick();
		// Waiting until the server logs a code for this number means the request went through
		// before the button is checked.
		until(() -> smsCode("13800000001") != null);
		assertFalse(button.isEnabled());
		// The button shows 90 seconds left, and 89 after one second of looper time, so the
		// countdown ticks once per second.
		assertEquals(login.getString(R.string.bnt_reget_vercode, 90), button.getText().toString());
		shadowOf(login.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(login.getString(R.string.bnt_reget_vercode, 89), button.getText().toString());
	}

	@Test
	public void logInSavesTheAccountAndOpensTheMainScreen() throws Exception {
		// logIn returns the intent that LoginActivity started. For this resident it is
		// MainActivity, with the extra login set to "login".
		Intent next = logIn("13800000001");
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("login", next.getStringExtra("login"));
		// The config now holds the account, the SMS code as PassWord, the UID, and the estate info
		// as JSON.
		assertEquals("13800000001", saved("Account"));
		assertEquals(smsCode("13800000001"), saved("PassWord"));
		assertEquals(String.valueOf(SysApp.getMe().getUserInfo().UID), saved("UID"));
		assertEquals("翠湖花园", new JSONObject(saved("Info")).getString("estate_name"));

		// Starting MainActivity with the login intent leads to the passphrase being fetched and
		// saved. 123456 is the value expected for this resident.
		Robolectric.buildActivity(MainActivity.class, next).setup();
		until(() -> saved("passphrase").equals("123456"));
	}

	@Test
	public void aShortOrWrongCodeIsRefused() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.PhoneeditText)).setText("13800000001");
		login.findViewById(R.id.VerCodebutton).performClick();
		until(() -> smsCode("13800000001") != null);
		EditText code = (EditText) login.findViewById(R.id.VerCodeeditText);
		// A three-digit code is refused on the device with an immediate toast, before any request
		// is sent.
		code.setText("123");
		login.findViewById(R.id.Submitbutton).performClick();
		assertEquals(login.getString(R.string.str_error_vercode), ShadowToast.getTextOfLatestToast());

		// Whichever code was sent, this picks a different one (1111 if the code was 0000,
		// otherwise 0000), so the server must reject it.
		code.setText(smsCode("13800000001").equals("0000") ? "1111" : "0000");
		login.findViewById(R.id.Submitbutton).performClick();
		until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// After the rejection, no screen starts and the saved account stays empty.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", saved("Account"));
	}

	@Test
	public void aSavedAccountLogsInAgainAndFetchesKeyAndPassphrase() {
		// A full login first, so that the config holds a saved account.
		logIn("13800000001");
		// As after a restart: the account is saved, nothing is in memory.
		SysApp.getMe().setUser(new UserInfo());
		SysApp.getMe().empty();
		// The passphrase is emptied so that waiting for 123456 proves it was fetched again, not
		// left over from the first login.
		SysApp.getMe().getConfig().saveData("passphrase", "");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		until(() -> saved("passphrase").equals("123456"));
		// The saved login restores the account, one key, and the passphrase, without leaving
		// MainActivity for another screen.
		assertEquals(1, SysApp.getMe().getKeys().size());
		assertEquals("南大门", SysApp.getMe().getKeys().get(0).LockName);
		assertEquals("13800000001", SysApp.getMe().getUserInfo().Account);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aRefusedSavedLoginClearsTheAccountAndOpensLogin() throws Exception {
		// Saved credentials that the fresh server refuses.
		SysApp.getMe().getConfig().saveData("UID", "1");
		SysApp.getMe().getConfig().saveData("Account", "13800000001");
		SysApp.getMe().getConfig().saveData("PassWord", "123456");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity must open login, clear the saved account and UID, and finish itself.
		open(main, LoginActivity.class);
		assertEquals("", saved("Account"));
		assertEquals("", saved("UID"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void aResidentWithTwoLocksChoosesOne() {
		// The second resident has two locks, so login leads to SelectActivity instead of
		// MainActivity.
		Intent next = logIn("13800000002");
		assertEquals(SelectActivity.class.getName(), next.getComponent().getClassName());
		SelectActivity select = Robolectric.buildActivity(SelectActivity.class, next).setup().get();
		ListView list = (ListView) select.findViewById(R.id.listView1);
		until(() -> list.getAdapter().getCount() == 2); // a short page: no footer
		shadowOf(list).populateItems();
		// Clicking the second row asks for confirmation in a dialog naming that lock. Confirming
		// saves that lock's passphrase (7654321), starts MainActivity and finishes the selection
		// screen.
		list.getChildAt(1).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("1栋单元门"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent main = AppHost.nextStarted(select);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("7654321", saved("passphrase"));
		assertTrue(select.isFinishing());
	}

	@Test
	public void theLockListAddsTheNextPageOnceWhenItsEndIsReached() throws Exception {
		// Adds the 19 locks with lids 104 to 122 to the second resident, then writes the changed
		// seed to a temp file for a new server.
		JSONObject data = new JSONObject(new String(Files.readAllBytes(EstateServer.DATA), StandardCharsets.UTF_8));
		JSONArray mine = data.getJSONArray("residents").getJSONObject(1).getJSONArray("locks");
		for (int lid = 104; lid <= 122; lid++) { // 21 locks in all
			data.getJSONArray("locks").put(new JSONObject().put("lid", lid).put("name", "门" + lid));
			mine.put(lid);
		}
		Path seed = Files.createTempFile("estate", ".json");
		Files.write(seed, data.toString().getBytes(StandardCharsets.UTF_8));
		AppHost.startServer(seed);
		SelectActivity select = Robolectric.buildActivity(SelectActivity.class, logIn("13800000002")).setup().get();
		ListView list = (ListView) select.findViewById(R.id.listView1);
		until(() -> list.getAdapter().getCount() == 21); // 20 rows and the footer
		// Before the next page arrives, 20 rows plus the footer count 21. Afterwards 21 rows and
		// no footer also count 21. A second request would have added the last lock twice, giving
		// 22.
		AppHost.stopTwiceOnTheFooter(select, list);
		assertEquals(21, list.getAdapter().getCount());
		shadowOf(list).populateItems();
		// The first row is still the first seeded lock, so the new page was appended after the
		// existing rows.
		assertEquals("南大门", ((TextView) list.getChildAt(0).findViewById(R.id.lock_name)).getText().toString());
	}

	@Test
	public void aRefusedChoiceKeepsTheSavedPassphrase() throws Exception {
		logIn("13800000002");
		// As after a restart, with no lock chosen: the saved login opens the choice again, and the
		// first key's passphrase is saved meanwhile.
		SysApp.getMe().setUser(new UserInfo());
		SysApp.getMe().empty();
		// This login chose no lock, so the saved login from MainActivity opens SelectActivity
		// again.
		Intent next = AppHost.nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertEquals(SelectActivity.class.getName(), next.getComponent().getClassName());
		until(() -> saved("passphrase").equals("123456"));
		SelectActivity select = Robolectric.buildActivity(SelectActivity.class, next).setup().get();
		ListView list = (ListView) select.findViewById(R.id.listView1);
		until(() -> list.getAdapter().getCount() == 2);
		AppHost.startServer(); // the server restarts, so the session is gone
		shadowOf(list).populateItems();
		// Confirming now meets the server's session-refused message. The passphrase saved earlier
		// stays, and the choice screen stays open for another try.
		list.getChildAt(1).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("123456", saved("passphrase"));
		assertFalse(select.isFinishing());
	}
}
