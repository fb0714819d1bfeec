/*
 * Tests three things: the first launch with no saved account, that the help and opinion screens
 * open from DetailsActivity and close by their buttons, and that two back presses finish every
 * open activity.
 */
package com.velsalio.ecardkeyc;

import static com.velsalio.ecardkeyc.AppHost.open;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

import com.velsalio.ecardkeyc.about.OpinionActivity;
import com.velsalio.ecardkeyc.about.UsinghelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Start, the help and opinion screens, leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class StartAndExitTest {

	@Test
	public void launcherWithNoSavedAccountShowsLogin() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(context instanceof SysApp);
		// The launcher activity is found from the manifest rather than named in the test.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity main = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		assertTrue(main instanceof MainActivity);
		// MainActivity is expected to start LoginActivity and finish itself.
		open(main, LoginActivity.class);
		assertTrue(main.isFinishing());
		// A second of idling shows that no later start follows.
		shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void helpAndOpinionOpenAndClose() {
		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class).setup().get();
		details.findViewById(R.id.usinghelp).performClick();
		UsinghelpActivity help = open(details, UsinghelpActivity.class);
		help.findViewById(R.id.returnview).performClick();
		assertTrue(help.isFinishing());

		details.findViewById(R.id.opinion).performClick();
		OpinionActivity opinion = open(details, OpinionActivity.class);
		opinion.findViewById(R.id.submit_operation).performClick();
		assertTrue(opinion.isFinishing());
		assertTrue(!details.isFinishing());
	}

	@Test
	public void backTwiceClosesEveryRegisteredActivity() {
		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class).setup().get();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only toasts. The second finishes login and details alike, though
		// details never received a key.
		login.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(ShadowToast.getTextOfLatestToast() != null);
		assertTrue(!login.isFinishing() && !details.isFinishing());
		login.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(login.isFinishing() && details.isFinishing());
	}
}
