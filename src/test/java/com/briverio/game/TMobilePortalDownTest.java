/*
 * With the BUILD_TYPE_TMOBILE3PG portal stopped before the game starts, checks a purchase already
 * stored as ROG_1 in "ROG_PREFS". The engine must still hear CAMPAIGN2 as purchased, must never
 * hear it refunded, and ROG_1 must still be set after the validation fails. The wait on the
 * pricing log marks that validation has already run.
 */
package com.briverio.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenlelor.host.EngineStandIn;
import com.zenlelor.nusdk.NuTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The T-Mobile build with its portal down: the purchases kept on the device stand. */
@RunWith(RobolectricTestRunner.class)
public class TMobilePortalDownTest {

	private Device device;

	@Before
	public void setUp() throws Exception {
		AppConfig.buildType = AppConfig.BUILD_TYPE_TMOBILE3PG;
		device = new Device();
		// The portal is stopped before play(), so the validation at start cannot reach it.
		device.portal.stop();
	}

	@After
	public void tearDown() {
		device.stop();
	}

	@Test
	public void aFailedValidationTakesNothingAway() throws Exception {
		// commit writes synchronously, so the flag is on disk before play() reads the preferences.
		RuntimeEnvironment.getApplication().getSharedPreferences("ROG_PREFS", 0).edit().putBoolean("ROG_1", true)
				.commit();
		GameActivity game = device.play();
		// validate() runs first, then pricing()
		NuTestSupport.waitFor(() -> ShadowLog.getLogsForTag("ROG_OTP").stream()
				.anyMatch(log -> log.msg.contains("pricing(): request_url")));

		// Prefix of the engine call for CAMPAIGN2. With a state code and ", 0)" appended, it
		// matches the call text recorded by EngineStandIn.
		String campaign2 = "Utils.PurchaseResponse(0, " + TMobileStoreTest.CAMPAIGN2 + ", ";
		assertTrue(EngineStandIn.calls().contains(campaign2 + NDKJavaLink.CBPURCHASE_PURCHASED + ", 0)"));
		assertFalse(EngineStandIn.calls().contains(campaign2 + NDKJavaLink.CBPURCHASE_REFUNDED + ", 0)"));
		assertTrue(game.getSharedPreferences("ROG_PREFS", 0).getBoolean("ROG_1", false));
	}
}
