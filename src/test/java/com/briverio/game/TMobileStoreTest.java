/*
 * Runs ROG_OTP purchases for BUILD_TYPE_TMOBILE3PG against the Device's portal, with every listed
 * product priced at 2.99 before the game starts. Results are read from alert dialog titles,
 * through a counter of titles already consumed, and from engineHears. The test buys CAMPAIGN2
 * first unpaid and then paid, buys AP4, and tries the full version. It then refunds CAMPAIGN2 and
 * revalidates, expecting ROG_1 to be cleared while ROG_5 stays set.
 */
package com.briverio.game;

import static com.briverio.game.GoogleStoreTest.MARKET;
import static com.briverio.game.GoogleStoreTest.command;
import static com.briverio.game.GoogleStoreTest.engineHears;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.zenlelor.nusdk.NuTestSupport;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The T-Mobile build's store: ROG_OTP against the portal stand-in. (One test: ROG_OTP keeps its portal.) */
@RunWith(RobolectricTestRunner.class)
public class TMobileStoreTest {
	/**
	 * Also used by TMobilePortalDownTest to build its expected engine call.
	 */
	static final String CAMPAIGN2 = "com.vellafen.riseofglory.campaign2";

	private Device device;
	private GameActivity game;
	/**
	 * Number of alert titles that nextAlert has already returned.
	 */
	private int alertsSeen = 0;

	@Before
	public void setUp() throws Exception {
		AppConfig.buildType = AppConfig.BUILD_TYPE_TMOBILE3PG;
		device = new Device();
		for (String iid : new String[] { ROG_OTP.TMOBILE_OTP_IID_FULL, ROG_OTP.TMOBILE_OTP_IID_CAMP2,
				ROG_OTP.TMOBILE_OTP_IID_AP1, ROG_OTP.TMOBILE_OTP_IID_AP2, ROG_OTP.TMOBILE_OTP_IID_AP3,
				ROG_OTP.TMOBILE_OTP_IID_AP4, ROG_OTP.TMOBILE_OTP_IID_AP5, ROG_OTP.TMOBILE_OTP_IID_AP6 }) {
			// Prices are set before play(), because the game validates and prices at start.
			device.portal.setPrice(iid, "2.99");
		}
		game = device.play();
		// A non-empty buyAP6 price is taken as the sign that pricing has finished.
		NuTestSupport.waitFor(() -> ROG_OTP.buyAP6.length() > 0); // validated and priced at start
	}

	@After
	public void tearDown() {
		device.stop();
	}

	private static List<String> alerts() {
		// Titles of every AlertDialog shown so far, excluding progress dialogs, in the order they
		// were shown. The list only grows during a test.
		return ShadowDialog.getShownDialogs().stream()
				.filter(dialog -> dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog))
				.map(dialog -> String.valueOf(shadowOf((AlertDialog) dialog).getTitle())).toList();
	}

	/** The title of the next alert the game shows. */
	private String nextAlert() throws Exception {
		// Waits for a title beyond those already seen, then returns the oldest unseen one. For
		// example, with alertsSeen at 1 and two titles shown, it returns index 1.
		NuTestSupport.waitFor(() -> alerts().size() > alertsSeen);
		alertsSeen++;
		return alerts().get(alertsSeen - 1);
	}

	@Test
	public void purchasesAndTheirValidationReachTheEngine() throws Exception {
		assertEquals("2.99", ROG_OTP.priceCamp2);
		command(device, game, NDKJavaLink.CMD_INAPPPURCHASE, CAMPAIGN2);
		// The portal has not marked CAMPAIGN2 paid, so the purchase fails.
		assertEquals("Purchase Failed", nextAlert());

		device.portal.markPaidForTest(ROG_OTP.TMOBILE_OTP_IID_CAMP2);
		command(device, game, NDKJavaLink.CMD_INAPPPURCHASE, CAMPAIGN2);
		assertEquals("Purchase Successful", nextAlert());
		engineHears(CAMPAIGN2, NDKJavaLink.CBPURCHASE_PURCHASED, 1, 1);
		assertTrue(game.getSharedPreferences("ROG_PREFS", 0).getBoolean("ROG_1", false));

		device.portal.markPaidForTest(ROG_OTP.TMOBILE_OTP_IID_AP4);
		command(device, game, NDKJavaLink.CMD_INAPPPURCHASE, ROG_OTP.GOOGLE_IAP_AP4);
		assertEquals("Purchase Successful", nextAlert());
		engineHears(ROG_OTP.GOOGLE_IAP_AP4, NDKJavaLink.CBPURCHASE_PURCHASED, 1, 1);

		// Owning the second campaign does not make the full version "recovered".
		command(device, game, NDKJavaLink.CMD_INAPPPURCHASE, ROG_OTP.GOOGLE_IAP_FULL);
		assertEquals("Purchase Failed", nextAlert());

		device.portal.refund(ROG_OTP.TMOBILE_OTP_IID_CAMP2);
		// Sent directly rather than through command(), so validation runs again after the refund.
		NDKJavaLink.SendCommand(NDKJavaLink.CMD_TMOB_IAP_VALIDATE, null, null, null, 0, 0, 0, 0, 0, 0);
		engineHears(CAMPAIGN2, NDKJavaLink.CBPURCHASE_REFUNDED, 0, 1);
		NuTestSupport.waitFor(() -> !game.getSharedPreferences("ROG_PREFS", 0).getBoolean("ROG_1", true));
		assertTrue(game.getSharedPreferences("ROG_PREFS", 0).getBoolean("ROG_5", false)); // still valid
		// The engine's market callback pointer still holds MARKET after revalidation.
		assertEquals(MARKET, GameRenderer.cbMarketPtr);
	}
}
