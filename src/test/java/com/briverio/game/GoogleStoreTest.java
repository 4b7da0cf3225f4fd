/*
 * Tests Google in-app purchases driven by engine commands, and provides the command and
 * engineHears helpers used by the Amazon and restore tests. An unpaid item answers user-cancelled,
 * and a paid item answers purchased on every request. The full-version Flurry event is logged only
 * once.
 */
package com.briverio.game;

import static org.junit.Assert.assertEquals;

import com.android.vending.billing.BillingService;
import com.zenlelor.host.EngineStandIn;
import com.zenlelor.nusdk.NuTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The Google build's store: the engine's purchases through the Market stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoogleStoreTest {
	static final String FULL = "com.vellafen.riseofglory.fullversion";
	/**
	 * The number passed with each store command; it comes back as the first argument of
	 * PurchaseResponse, which ties each answer to this test's requests.
	 */
	static final int MARKET = 77;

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

	/** A store command from the engine, then the frame that runs it. */
	static void command(Device device, GameActivity game, int cmd, String sku) {
		NDKJavaLink.SendCommand(cmd, sku, null, null, MARKET, 0, 0, 0, 0, 0);
		device.frames(game, 1);
	}

	/** Waits until the engine has heard the answer the given number of times. */
	static void engineHears(String sku, int state, int flag, long times) throws Exception {
		String call = "Utils.PurchaseResponse(" + MARKET + ", " + sku + ", " + state + ", " + flag + ")";
		// The count must equal times, so an answer heard more often than expected does not satisfy
		// the wait.
		NuTestSupport.waitFor(() -> EngineStandIn.calls().stream().filter(call::equals).count() == times);
	}

	@Test
	public void aPurchaseIsCancelledWhileUnpaidAndBoughtOnceMarkedPaid() throws Exception {
		command(device, game, NDKJavaLink.CMD_INAPPPURCHASE, FULL);
		engineHears(FULL, NDKJavaLink.CBPURCHASE_USERCANCELLED, 1, 1);

		BillingService.markPaidForTest(FULL);
		command(device, game, NDKJavaLink.CMD_INAPPPURCHASE, FULL);
		engineHears(FULL, NDKJavaLink.CBPURCHASE_PURCHASED, 1, 1);
		command(device, game, NDKJavaLink.CMD_INAPPPURCHASE, FULL);
		// Buying an owned item again answers purchased again, making two answers in all.
		engineHears(FULL, NDKJavaLink.CBPURCHASE_PURCHASED, 1, 2);
		// The full-version event reaches Flurry once even though the purchase was answered twice.
		assertEquals(1, ShadowLog.getLogsForTag("Flurry").stream()
				.filter(log -> log.msg.equals("isFull_event {FULL=Google}")).count());
	}
}
