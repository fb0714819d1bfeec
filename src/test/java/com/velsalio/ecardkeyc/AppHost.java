package com.velsalio.ecardkeyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.velsalio.ecardkeyc.libs.NetInterface;
import com.zxing.activity.CapshowActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import estate.EstateServer;

import org.robolectric.Robolectric;

/** Test helper: the server stand-in in-process, waiting on the app, logging in through it. */
public class AppHost {
	private static EstateServer server;
	private static ByteArrayOutputStream sms;

	/** A fresh server stand-in, seeded from its data file, where NetInterface.ServerUrl points. */
	public static void startServer() throws Exception {
		startServer(EstateServer.DATA);
	}

	/** The same, seeded from another data file. */
	public static void startServer(Path data) throws Exception {
		if (server != null) {
			server.stop();
		}
		sms = new ByteArrayOutputStream();
		server = new EstateServer(URI.create(NetInterface.ServerUrl).getPort(), data,
				new PrintStream(sms, true, "UTF-8"));
	}

	/** The last code the server "sent" to phone, or null. */
	public static String smsCode(String phone) {
		Matcher m = Pattern.compile("SMS to " + phone + ": (\\d+)")
				.matcher(new String(sms.toByteArray(), StandardCharsets.UTF_8));
		String code = null;
		while (m.find()) {
			code = m.group(1);
		}
		return code;
	}

	/** Runs the main looper, its clock 50 ms on a turn, until condition holds; fails after 10 s. */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Scrolls a list of 20 rows to its footer and stops there twice, the second time before the
	 * next page has come; then waits until a short page has removed the footer.
	 */
	public static void stopTwiceOnTheFooter(AbsListView.OnScrollListener screen, ListView list) {
		screen.onScroll(list, 1, 20, 21);
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		until(() -> list.getFooterViewsCount() == 0);
	}

	public static Intent nextStarted(Activity from) {
		Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	public static <T extends Activity> T open(Activity from, Class<T> expected) {
		Intent next = nextStarted(from);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** Asks for a code on the login screen and logs in with it; the screen that follows. */
	public static Intent logIn(String phone) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.PhoneeditText)).setText(phone);
		login.findViewById(R.id.VerCodebutton).performClick();
		until(() -> smsCode(phone) != null);
		((EditText) login.findViewById(R.id.VerCodeeditText)).setText(smsCode(phone));
		login.findViewById(R.id.Submitbutton).performClick();
		return nextStarted(login);
	}

	/**
	 * The main screen as the login opens it, once the passphrase is saved and its requests are
	 * done: the last, 401, is sent after the card sync's reply is taken.
	 */
	public static MainActivity loggedIn(String phone, String passphrase) {
		int refreshed = server.handled("401");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn(phone)).setup().get();
		until(() -> saved("passphrase").equals(passphrase) && server.handled("401") > refreshed);
		return main;
	}

	/** Binds a card as a scan would: CapshowActivity with the card in hex, then submit (242). */
	public static void carry(String hexCard) {
		CapshowActivity show = Robolectric.buildActivity(CapshowActivity.class,
				new Intent().putExtra("result", hexCard)).setup().get();
		show.findViewById(R.id.submit).performClick();
		until(show::isFinishing);
	}

	public static String saved(String key) {
		return SysApp.getMe().getConfig().getData(key);
	}
}
