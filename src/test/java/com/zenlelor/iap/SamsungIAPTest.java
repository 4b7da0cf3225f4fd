/*
 * Drives the Samsung purchase flow under Robolectric in two rounds. First a product request runs
 * with no Samsung IAP app installed, and the test checks the alert shown and the single purchase
 * entry. Then SamsungApp installs an app whose service lists the product. The test plays each
 * screen the activity starts by handing its result back to IAPManager.onActivityResult. The order
 * matters: SamsungApp.screen only finds a screen once it has been started, and the second request
 * waits until a version code is stored in the activity's preferences.
 */
package com.zenlelor.iap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.zenlelor.nusdk.NuTestSupport;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SamsungIAPTest {

	/**
	 * Product id used for every request here; each purchases entry is this id, a space and a
	 * numeric code.
	 */
	private static final String FULL_VERSION = "000000100001";

	@Test
	public void withoutTheAppAPurchaseIsCancelledAndWithItsScreensPlayedItIsPurchased() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		IAPTestSupport game = new IAPTestSupport();
		game.startLibrary(activity);
		assertEquals(AppConfig.IAPType.SAMSUNG, IAPManager.getIAPType());

		IAPManager.RequestProduct(FULL_VERSION);
		NuTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(IAPManager.getIdentifier("msg_iap_is_not_installed", "string")),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The request made before the app existed leaves exactly one entry, with code 0.
		assertEquals(List.of(FULL_VERSION + " 0"), game.purchases);

		// The user installs the genuine Samsung IAP app and comes back to the game.
		SamsungApp.install(activity, List.of(FULL_VERSION), List.of());
		IAPManager.onResume();
		assertEquals("com.sec.android.iap.activity.AccountActivity", SamsungApp.screen(activity, 2).getComponent().getClassName());
		// Request code 2 is the account screen, as SamsungApp.screen checked; the version-code
		// wait below follows this answer.
		IAPManager.onActivityResult(2, Activity.RESULT_OK, null); // the restore's account check

		NuTestSupport.waitFor(() -> activity.getPreferences(0).getInt(IAPManager.SP_KEY_VERSION_CODE, 0) != 0);
		// Cleared so the last assertion sees only what the second request records.
		game.purchases.clear();
		IAPManager.RequestProduct(FULL_VERSION);
		SamsungApp.screen(activity, 2);
		IAPManager.onActivityResult(2, Activity.RESULT_OK, null);
		Intent payment = SamsungApp.screen(activity, 1);
		assertEquals(FULL_VERSION, payment.getStringExtra("ITEM_ID"));
		IAPManager.onActivityResult(1, Activity.RESULT_OK, SamsungApp.paid(FULL_VERSION));
		NuTestSupport.waitFor(() -> game.purchases.contains(FULL_VERSION + " 2"));
		// The bought item is stored as 1 under its own id in the IAP_SAMSUNG preferences.
		assertEquals(1, activity.getSharedPreferences("IAP_SAMSUNG", Activity.MODE_PRIVATE).getInt(FULL_VERSION, 0));
		assertEquals(List.of(FULL_VERSION + " 2"), game.purchases);
	}
}
