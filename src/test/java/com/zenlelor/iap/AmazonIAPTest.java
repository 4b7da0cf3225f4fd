/*
 * Drives IAPManager from an install saved with iap.type AMAZON and two products, rog.full and
 * rog.pack1. The PurchasingManager catalogue holds only rog.full, so pricing gives a null price
 * for the pack. A request for rog.full is reported with state 1. After rog.pack1 is marked paid, a
 * restore reports it with state 2 and does not report rog.full. The library is set up with
 * onCreate, the delegate, Init and onStart, in that order, before any request.
 */
package com.zenlelor.iap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.zenlelor.nusdk.NuTestSupport;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonIAPTest {

	@Test
	public void thePricesComeFromTheCatalogueAnUnpaidPurchaseFailsAndAPaidItemIsRestored() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		IAPTestSupport game = new IAPTestSupport();
		// The files are written before onCreate, so the library starts from these settings and
		// products.
		IAPTestSupport.earlierInstall(activity, Map.of("iap.type", "AMAZON", "tmobile.gameid", "0",
				"tmobile.mrc.index", "-1", "tmobile.fullgame.index", "0"), "rog.full", "rog.pack1");
		IAPManager.onCreate(activity);
		IAPManager.setResponseDelegate(game);
		IAPManager.Init(false);
		// onStart is given a null layout here, whereas startLibrary passes one.
		IAPManager.onStart(null);
		assertEquals(AppConfig.IAPType.AMAZON, IAPManager.getIAPType());

		PurchasingManager.addItem("rog.full", "$4.99", "Rise of Glory", "The whole game");
		IAPManager.GetPricingInfo();
		NuTestSupport.waitFor(() -> game.prices != null);
		assertArrayEquals(new String[] { "$4.99", null }, game.prices); // the store doesn't offer the pack

		IAPManager.RequestProduct("rog.full");
		NuTestSupport.waitFor(() -> game.purchases.contains("rog.full 1"));

		PurchasingManager.markPaidForTest("rog.pack1");
		IAPManager.RestorePurchases();
		NuTestSupport.waitFor(() -> game.purchases.contains("rog.pack1 2"));
		// rog.full was never marked paid, so the restore does not report it.
		assertFalse(game.purchases.contains("rog.full 2"));
	}
}
