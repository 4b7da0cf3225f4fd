/*
 * Tests the MarketRating prompt. After enough event increments an alert dialog appears, and its
 * positive, neutral and negative buttons lead to WasRated, ChoseLater and ChoseNotTo, with the
 * first two resetting the count. MarketRating is a shared instance, so setUp resets its data
 * before each test. promptAfterEvents asserts that no dialog shows before the last increment;
 * press clicks a button, runs pending main-looper work and clears the recorded dialog.
 */
package com.zenlelor.nusdk.marketrating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MarketRatingTest {

	private Activity activity;
	private MarketRating rating;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		NuCore.onCreate(activity);
		rating = MarketRating.getInstance();
		rating.resetData();
	}

	private AlertDialog promptAfterEvents(int events) {
		for (int i = 0; i < events; i++) {
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			rating.incrementEventCount(activity);
		}
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		return prompt;
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		// Clearing the recorded dialog lets the next promptAfterEvents assert that none is showing
		// yet.
		ShadowAlertDialog.reset();
	}

	@Test
	public void afterTheSetEventsYesOpensTheStorePageOfTheMarketGiven() {
		rating.init(null, Config.eMarket.Google);
		// Without setEventCountToPrompt, the prompt comes on the third increment.
		AlertDialog prompt = promptAfterEvents(3);
		assertEquals("Market Rating", shadowOf(prompt).getTitle().toString());
		assertEquals("Would you like to rate the game?", shadowOf(prompt).getMessage().toString());

		press(prompt, AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store URI follows the market passed to init.
		assertEquals("market://details?id=com.vellafen.riseofglory", store.getDataString());
		assertEquals(MarketRating.eStatus.WasRated, rating.getStatus());
		assertEquals(0, rating.getEventCount());
	}

	@Test
	public void laterAndNoAreRememberedAndResetTheCount() {
		rating.init(null, Config.eMarket.Amazon);
		// Turns on the neutral button, which is pressed as Later below.
		rating.promptInfo.showButtonLater = true;
		rating.setEventCountToPrompt(2);

		press(promptAfterEvents(2), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(MarketRating.eStatus.ChoseLater, rating.getStatus());
		assertEquals(0, rating.getEventCount());
		SharedPreferences saved = activity.getSharedPreferences(MarketRating.PREF_FILE_NAME, Activity.MODE_PRIVATE);
		assertTrue(saved.getBoolean(MarketRating.PREFKEY_CHOSE_LATER, false));

		// Clears the Later choice so that two more increments prompt again.
		rating.resetUserChoice();
		press(promptAfterEvents(2), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(MarketRating.eStatus.ChoseNotTo, rating.getStatus());
		assertTrue(saved.getBoolean(MarketRating.PREFKEY_CHOSE_NO, false));
		// Once the player has chosen No, incrementing returns this error and shows no dialog.
		assertTrue(rating.incrementEventCount(activity) instanceof MarketRatingErrors.UserChoseNotToRate);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(saved.getBoolean(MarketRating.PREFKEY_WAS_RATED, false));
		// No store page was opened in either case.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
