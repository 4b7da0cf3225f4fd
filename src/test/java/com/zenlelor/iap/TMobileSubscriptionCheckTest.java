/*
 * Plays the T-Mobile subscription check with the portal stopped, over two starts of the verify
 * screen. The first start spends the one grace run set in FMK_PREFS and lets the game in. The next
 * start has none left, so the check opens a retry screen whose text asks the user to make sure of
 * the connection. A retry leads through two more verify screens to one with a Demo button.
 * Choosing it finishes the check and records tmo.mrc with code 4.
 */
package com.zenlelor.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The T-Mobile subscription check with the portal down, on two starts (a class, and so a process, of its own). */
@RunWith(RobolectricTestRunner.class)
public class TMobileSubscriptionCheckTest {

	@Test
	public void withoutThePortalTheSubscriptionCheckUsesTheGraceRunsThenOffersRetryThenTheDemo() throws Exception {
		IAPTestSupport.tMobilePortal().stop();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		IAPTestSupport.earlierTMobileInstall(activity);
		// Exactly one grace run is left, so the first start below uses it up.
		activity.getSharedPreferences("FMK_PREFS", 0).edit().putInt("FMK_FULL_MRC_GRACE_RUN", 1).commit();
		IAPTestSupport game = new IAPTestSupport();
		game.startLibrary(activity);
		assertTrue(TMobileIAPTest.openVerifyScreen(activity).isFinishing()); // the last grace run starts the game

		// The next start has no grace run left.
		VerifyScreenActivity check = Robolectric.buildActivity(VerifyScreenActivity.class).setup().get();
		VerifyScreenActivity retry = TMobileIAPTest.openVerifyScreen(check);
		int retryText = IAPManager.getIdentifier("retry_text", "id");
		assertTrue(((TextView) retry.findViewById(retryText)).getText().toString().startsWith("Please make sure"));

		((Button) retry.findViewById(IAPManager.getIdentifier("retry_button", "id"))).performClick();
		// The retry opens a new check, which in turn opens the screen that holds the Demo button.
		VerifyScreenActivity again = TMobileIAPTest.openVerifyScreen(TMobileIAPTest.openVerifyScreen(retry));
		Button demo = again.findViewById(IAPManager.getIdentifier("exit_button", "id"));
		assertEquals("Demo", demo.getText().toString());
		demo.performClick();
		assertTrue(again.isFinishing());
		assertTrue(game.purchases.contains("tmo.mrc 4"));
		assertTrue(IAPManager.TMobileStartGameUpdate());
	}
}
