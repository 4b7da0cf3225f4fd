/*
 * Runs the game as the Amazon in-app build and checks purchases through the engine's recorded
 * calls. One item is marked paid before play, so the owned purchases must reach the engine at
 * start. A second item is then bought twice: it fails while unpaid and succeeds once marked paid.
 * The command and engineHears helpers come from GoogleStoreTest.
 */
package com.briverio.game;

import static com.briverio.game.GoogleStoreTest.FULL;
import static com.briverio.game.GoogleStoreTest.command;
import static com.briverio.game.GoogleStoreTest.engineHears;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.zenlelor.host.EngineStandIn;
import com.zenlelor.nusdk.NuTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Amazon build's store: the purchases the user owns at start, and the engine's purchases. */
@RunWith(RobolectricTestRunner.class)
public class AmazonStoreTest {
	private Device device;

	@Before
	public void setUp() throws Exception {
		// Set first, ahead of creating the Device and playing, so the whole run is an Amazon
		// build.
		AppConfig.buildType = AppConfig.BUILD_TYPE_AMAZON_IAP;
		device = new Device();
	}

	@After
	public void tearDown() {
		device.stop();
	}

	@Test
	public void theOwnedPurchasesArriveAtStartAndAPurchaseAnswersOnceItIsPaid() throws Exception {
		PurchasingManager.markPaidForTest(FULL); // bought on an earlier install
		GameActivity game = device.play();
		// the user id, then the purchase updates
		NuTestSupport.waitFor(() -> EngineStandIn.calls().contains("Utils.PurchaseResponse(0, " + FULL + ", "
				+ NDKJavaLink.CBPURCHASE_PURCHASED + ", 1)"));
		assertTrue(EngineStandIn.calls().contains("Utils.SetFreemium(1)")); // not a Kindle

		command(device, game, NDKJavaLink.CMD_INAPPPURCHASE, TMobileStoreTest.CAMPAIGN2);
		// Each answer must be heard exactly once, with flag 1 both times.
		engineHears(TMobileStoreTest.CAMPAIGN2, NDKJavaLink.CBPURCHASE_FAILED, 1, 1);
		PurchasingManager.markPaidForTest(TMobileStoreTest.CAMPAIGN2);
		command(device, game, NDKJavaLink.CMD_INAPPPURCHASE, TMobileStoreTest.CAMPAIGN2);
		engineHears(TMobileStoreTest.CAMPAIGN2, NDKJavaLink.CBPURCHASE_PURCHASED, 1, 1);
	}
}
