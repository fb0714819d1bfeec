/*
 * Robolectric tests for the screens reached after login: the main screen's pop-up menu, sharing a
 * key, the me page and its log-out, my key and the card bag, and the paged lists of shares and
 * cards. Each test starts a fresh server. Most log in through AppHost.loggedIn, so the requests
 * made at login have finished before the test acts. Some tests fill the server with extra cards or
 * shares through post before opening a list. rows reads what a list shows, and
 * stopTwiceOnTheFooter checks that reaching the footer twice loads the next page only once.
 */
package com.velsalio.ecardkeyc;

import static com.velsalio.ecardkeyc.AppHost.loggedIn;
import static com.velsalio.ecardkeyc.AppHost.nextStarted;
import static com.velsalio.ecardkeyc.AppHost.open;
import static com.velsalio.ecardkeyc.AppHost.saved;
import static com.velsalio.ecardkeyc.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velsalio.ecardkeyc.about.OpinionActivity;
import com.velsalio.ecardkeyc.about.UsinghelpActivity;
import com.velsalio.ecardkeyc.keymanagement.CardbagActivity;
import com.velsalio.ecardkeyc.keymanagement.MyShareActivity;
import com.velsalio.ecardkeyc.keymanagement.MycadeActivity;
import com.velsalio.ecardkeyc.keymanagement.MykeyActivity;
import com.velsalio.ecardkeyc.libs.HttpClient;
import com.velsalio.ecardkeyc.libs.NetInterface;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Pop-up menu, sharing, the me page, my key, card bag, the lists. */
@RunWith(RobolectricTestRunner.class)
public class KeyScreensTest {

	/**
	 * A fresh server per test, so cards and shares posted by one test do not show up in another.
	 */
	@Before
	public void server() throws Exception {
		AppHost.startServer();
	}

	/** The texts of a list's rows, as it shows them. */
	private static List<String> rows(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		// populateItems lays the rows out so getChildAt can reach them.
		shadowOf(list).populateItems();
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.textView2);
			// A row without textView2, such as the footer, is skipped, so the result holds data
			// rows only.
			if (text != null) {
				texts.add(text.getText().toString());
			}
		}
		return texts;
	}

	private static ShareKeyActivity share(Activity from, String phone) {
		// open waits for the screen the caller started and checks that it is ShareKeyActivity. The
		// phone is then submitted once, without waiting for the reply.
		ShareKeyActivity share = open(from, ShareKeyActivity.class);
		((EditText) share.findViewById(R.id.editText1)).setText(phone);
		share.findViewById(R.id.Submitbutton).performClick();
		return share;
	}

	@Test
	public void thePopUpMenuOpensShareKeyAndScan() {
		MainActivity main = loggedIn("13800000001", "123456");
		// Menu position 0 opens share key and position 1 opens scan. Each pick starts its screen
		// and closes the menu, so the menu is reopened on every turn.
		for (Class<?> expected : new Class<?>[] { ShareKeyActivity.class, CaptureActivity.class }) {
			main.findViewById(R.id.add_operation).performClick();
			PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(menu.isShowing());
			ListView items = (ListView) menu.getContentView().findViewById(R.id.MenulistView);
			int position = expected == ShareKeyActivity.class ? 0 : 1;
			items.performItemClick(null, position, 0);
			assertEquals(expected.getName(), nextStarted(main).getComponent().getClassName());
			assertFalse(menu.isShowing());
		}
	}

	@Test
	public void sharingAKeyReturnsOkAndAnEmptyPhoneToasts() {
		MainActivity main = loggedIn("13800000001", "123456");
		main.findViewById(R.id.add_operation).performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.MenulistView)).performItemClick(null, 0, 0);
		// An empty phone is refused on the device: an error toast appears and the screen stays
		// open.
		ShareKeyActivity share = share(main, "");
		assertEquals(main.getString(R.string.str_error_phone), ShadowToast.getTextOfLatestToast());
		assertFalse(share.isFinishing());

		((EditText) share.findViewById(R.id.editText1)).setText("13900000001");
		share.findViewById(R.id.Submitbutton).performClick();
		// A valid phone is shared: the screen finishes with RESULT_OK and a success toast.
		until(share::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
		assertEquals(main.getString(R.string.str_share_ok), ShadowToast.getTextOfLatestToast());

		// A new ShareKeyActivity sends the same phone again. The server refuses the duplicate
		// share, its text is toasted, and the screen stays open.
		share = Robolectric.buildActivity(ShareKeyActivity.class).setup().get();
		((EditText) share.findViewById(R.id.editText1)).setText("13900000001");
		share.findViewById(R.id.Submitbutton).performClick();
		until(() -> "对方已有该门锁的钥匙".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(share.isFinishing());
	}

	@Test
	public void theMePageLinksAndLogsOut() {
		MainActivity main = loggedIn("13800000001", "123456");
		main.findViewById(R.id.list_operation).performClick();
		DetailsActivity details = open(main, DetailsActivity.class);
		// The me page shows the logged-in account through the account_show format.
		assertEquals(details.getString(R.string.account_show, "13800000001"),
				((TextView) details.findViewById(R.id.cardattribute)).getText().toString());
		details.findViewById(R.id.cardkey).performClick();
		open(details, MykeyActivity.class);
		details.findViewById(R.id.usinghelp).performClick();
		open(details, UsinghelpActivity.class);
		details.findViewById(R.id.opinion).performClick();
		open(details, OpinionActivity.class);

		// Log-out finishes every registered screen, main included, clears the saved account and
		// passphrase along with the in-memory user and keys, and opens login.
		details.findViewById(R.id.submit).performClick();
		open(details, LoginActivity.class);
		assertTrue(main.isFinishing() && details.isFinishing());
		assertEquals("", saved("Account"));
		assertEquals("", saved("passphrase"));
		assertEquals("", SysApp.getMe().getUserInfo().Account);
		assertTrue(SysApp.getMe().getKeys().isEmpty());
		// A later start shows the login screen.
		open(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActivity.class);
	}

	@Test
	public void myKeyShowsTheEstateAndOpensTheCardBagOnlyWithAKey() {
		loggedIn("13800000001", "123456");
		MykeyActivity mykey = Robolectric.buildActivity(MykeyActivity.class).setup().get();
		// The estate name and address shown are those of the logged-in resident's estate in the
		// seed data.
		assertEquals("翠湖花园", ((TextView) mykey.findViewById(R.id.estate_name)).getText().toString());
		assertEquals("滨江路88号", ((TextView) mykey.findViewById(R.id.address)).getText().toString());
		// With a key, keydetails opens the card bag, whose buttons open the share list and card
		// management.
		mykey.findViewById(R.id.keydetails).performClick();
		CardbagActivity bag = open(mykey, CardbagActivity.class);

		bag.findViewById(R.id.share_card).performClick();
		open(bag, MyShareActivity.class);
		bag.findViewById(R.id.card_manage).performClick();
		open(bag, MycadeActivity.class);
	}

	@Test
	public void myKeyWithNoKeyShowsNoKeys() {
		// This phone logs in with no key, so the address field shows no_keys and keydetails starts
		// nothing.
		AppHost.logIn("13900000002");
		MykeyActivity mykey = Robolectric.buildActivity(MykeyActivity.class).setup().get();
		assertEquals(mykey.getString(R.string.no_keys),
				((TextView) mykey.findViewById(R.id.address)).getText().toString());
		mykey.findViewById(R.id.keydetails).performClick();
		assertNull(shadowOf(mykey).getNextStartedActivity());
	}

	@Test
	public void mySharesListsThePhonesAndReloadsAfterASharedKey() {
		loggedIn("13800000001", "123456");
		MyShareActivity shares = Robolectric.buildActivity(MyShareActivity.class).setup().get();
		// The footer goes once the empty first page has arrived. Waiting for that ensures loading
		// is done before the rows are checked.
		until(() -> ((ListView) shares.findViewById(R.id.listView1)).getFooterViewsCount() == 0);
		assertTrue(rows(shares).isEmpty());
		shares.findViewById(R.id.share_key).performClick();
		ShareKeyActivity share = share(shares, "13900000003");
		until(share::isFinishing);
		// Robolectric does not pass the result back on its own, so the share's result is handed to
		// MyShareActivity by hand. The list then reloads and shows the new phone.
		shadowOf(shares).receiveResult(share.getIntent(), shadowOf(share).getResultCode(),
				shadowOf(share).getResultIntent());
		until(() -> rows(shares).contains("13900000003"));
	}

	@Test
	public void myCardsShowsABoundCardInHexAndScansForMore() {
		loggedIn("13800000001", "123456");
		// carry binds card FF through CapshowActivity. The card list shows it in lower-case hex as
		// ff.
		AppHost.carry("FF");
		MycadeActivity cards = Robolectric.buildActivity(MycadeActivity.class).setup().get();
		until(() -> rows(cards).contains("ff"));
		cards.findViewById(R.id.share_key).performClick();
		Intent scan = nextStarted(cards);
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// The scan is started for a result with request code 110001.
		assertEquals(110001, shadowOf(cards).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void myCardsListsACardNumberItCantShowInHexAsAFormatError() throws Exception {
		loggedIn("13800000001", "123456");
		AppHost.carry("FF");
		// FF plus cards 1 to 18 make 19 good cards. The oversized number is the 20th, so it falls
		// on the first page, after all the good rows.
		for (int i = 1; i <= 18; i++) {
			post("242", "card_number", String.valueOf(i));
		}
		post("242", "card_number", "99999999999999999999"); // more than a long holds
		MycadeActivity cards = Robolectric.buildActivity(MycadeActivity.class).setup().get();
		until(() -> cards.getString(R.string.str_error_data_format).equals(ShadowToast.getTextOfLatestToast()));
		// The list was told of the rows before the bad one: 19 and the footer.
		assertEquals(20, ((ListView) cards.findViewById(R.id.listView1)).getCount());
		List<String> shown = rows(cards);
		assertEquals(19, shown.size());
		assertEquals("ff", shown.get(0));
	}

	@Test
	public void myCardsAddTheNextPageOnceWhenTheFooterIsReached() throws Exception {
		loggedIn("13800000001", "123456");
		// Twenty posted cards fill the first page. The next page holds one more row, giving 21
		// once it has been added exactly once.
		for (int i = 1; i <= 20; i++) {
			post("242", "card_number", String.valueOf(i));
		}
		MycadeActivity cards = Robolectric.buildActivity(MycadeActivity.class).setup().get();
		ListView list = (ListView) cards.findViewById(R.id.listView1);
		until(() -> rows(cards).size() == 20); // the 20 cards; the key is on the next page
		AppHost.stopTwiceOnTheFooter(cards, list);
		List<String> shown = rows(cards);
		assertEquals(21, shown.size());
		assertEquals("1", shown.get(0));
		assertEquals("14", shown.get(19));
	}

	@Test
	public void aFullPageKeepsTheFooterAndAnEmptyNextPageKeepsTheRows() throws Exception {
		loggedIn("13800000001", "123456");
		// Phones 13900000010 to 13900000029 give 20 shares, exactly one page, so the footer stays.
		// The next page is empty: it removes the footer, which stopTwiceOnTheFooter waits for, and
		// leaves the 20 rows in place.
		for (int i = 10; i < 30; i++) {
			post("341", "phone", "139000000" + i);
		}
		MyShareActivity shares = Robolectric.buildActivity(MyShareActivity.class).setup().get();
		ListView list = (ListView) shares.findViewById(R.id.listView1);
		until(() -> rows(shares).size() == 20);
		assertEquals(1, list.getFooterViewsCount());
		AppHost.stopTwiceOnTheFooter(shares, list);
		assertEquals(20, rows(shares).size());
	}

	/** Sends one request of the logged-in resident straight to the server. */
	private static void post(String code, String name, String value) throws Exception {
		// Uses the CKey stored at login, so the server takes this as the logged-in resident's
		// request. A reply other than 200 throws and fails the test.
		Map<String, String> para = new HashMap<>();
		para.put("code", code);
		para.put("time", "1");
		para.put("ckey", SysApp.getMe().getUserInfo().CKey);
		para.put(name, value);
		// The reply body is ignored. Only the server-side change, such as a new card or share,
		// matters to the caller.
		HttpClient.postFromHttpClient(NetInterface.ServerUrl, para);
	}
}
