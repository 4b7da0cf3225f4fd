/*
 * Checks a restore in the Google build with the full version marked paid. The full version must be
 * reported purchased twice, once from the store's state change and once from the local database.
 * The two other items must each be reported not bought, once, with flag 0.
 */
package com.briverio.game;

import static com.briverio.game.GoogleStoreTest.FULL;
import static com.briverio.game.GoogleStoreTest.command;
import static com.briverio.game.GoogleStoreTest.engineHears;

import com.android.vending.billing.BillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Google build's restore, through the Market stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoogleRestoreTest {

	private Device device;
	private GameActivity game;

	@Before
	public void setUp() throws Exception {
		device = new Device();
		game = device.play();
	}

	@After
	public void tearDown() {
		device.stop();
	}

	@Test
	public void aRestoreAnswersFromTheStoreThenFromTheLocalDatabase() throws Exception {
		BillingService.markPaidForTest(FULL);
		command(device, game, NDKJavaLink.CMD_INAPPPURCHASE_RESTORE, null);
		engineHears(FULL, NDKJavaLink.CBPURCHASE_PURCHASED, 1, 2); // the store's state change, then the database
		// Not-bought answers carry flag 0, while the purchased answer carries flag 1.
		engineHears("com.vellafen.riseofglory.campaign2", NDKJavaLink.CBPURCHASE_NOT_BOUGHT, 0, 1);
		engineHears("com.vellafen.riseofglory.acespack6", NDKJavaLink.CBPURCHASE_NOT_BOUGHT, 0, 1);
	}
}
