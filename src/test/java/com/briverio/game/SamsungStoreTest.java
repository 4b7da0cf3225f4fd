package com.briverio.game;

import static com.briverio.game.GoogleStoreTest.FULL;
import static com.briverio.game.GoogleStoreTest.command;
import static com.briverio.game.GoogleStoreTest.engineHears;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.zenlelor.ads.SamsungAdHubManager;
import com.zenlelor.iap.SamsungApp;
import com.zenlelor.nusdk.NuTestSupport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The Samsung build's store: the IAP library, started once loading ends, and the Samsung IAP app a test plays;
 * and its banner, the AdHub one.
 * (One test: the library stays started for the process.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SamsungStoreTest {
	/**
	 * The one Samsung item the IAP app is installed with, and that a payment returns.
	 */
	private static final String FULL_ITEM = "000000100001";

	private Device device;
	private GameActivity game;
	/**
	 * The restore step adds to this list after install and relies on SamsungApp seeing the item.
	 */
	private final List<String> bought = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		AppConfig.buildType = AppConfig.BUILD_TYPE_SAMSUNG;
		// The banner's size and visibility are checked through its debug logs, so DEBUG must be
		// loggable for that tag.
		ShadowLog.setLoggable("AdHubManager", Log.DEBUG);
		device = new Device();
		game = device.play();
		// Drains the activities started for a result before the game, so later answers match only
		// starts made after setup.
		while (shadowOf(game).getNextStartedActivityForResult() != null) {
			// the screens' starts up to the game's
		}
		// Installed only after the game is up and the queue is drained.
		SamsungApp.install(game, List.of(FULL_ITEM), bought);
	}

	@After
	public void tearDown() {
		device.stop();
	}

	/** The user answers the app's screen: the account check (2) or the payment (1). */
	private void answer(int requestCode, Intent result) throws Exception {
		Intent screen = SamsungApp.screen(game, requestCode);
		shadowOf(game).receiveResult(screen, Activity.RESULT_OK, result);
	}

	@Test
	public void theAdBarCommandShowsTheBannerAndTheLibraryStartsOnceLoadingEndsForTheEnginesPurchases() throws Exception {
		// The ad-bar command shows the AdHub banner that fits a 720x1280 phone at density 2.
		NuTestSupport.waitFor(() -> SamsungAdHubManager.getInstance().isInitialised());
		command(device, game, NDKJavaLink.CMD_SHOW_NAB, null);
		command(device, game, NDKJavaLink.CMD_HIDE_NAB, null);
		assertEquals(List.of("AdSize:320x50", "onBannerVisibilityChange(true)", "onBannerVisibilityChange(false)"),
				ShadowLog.getLogsForTag("AdHubManager").stream().map(log -> log.msg)
						.filter(msg -> msg.startsWith("AdSize") || msg.startsWith("onBanner")).toList());

		command(device, game, NDKJavaLink.CMD_LOADING_ENDED, null);
		// Loading ended starts a restore, which asks for the account check first. It is answered
		// with no result data.
		answer(2, null); // the restore's account check

		// A purchase asks for the account check (2), then the payment (1).
		command(device, game, NDKJavaLink.CMD_INAPPPURCHASE, FULL);
		answer(2, null);
		answer(1, SamsungApp.paid(FULL_ITEM));
		engineHears(FULL, NDKJavaLink.CBPURCHASE_PURCHASED, 1, 1);

		bought.add(FULL_ITEM);
		command(device, game, NDKJavaLink.CMD_INAPPPURCHASE_RESTORE, null);
		answer(2, null);
		engineHears(FULL, NDKJavaLink.CBPURCHASE_PURCHASED, 1, 2);

		// An id the app does not list fails at once, with no screen to answer.
		command(device, game, NDKJavaLink.CMD_INAPPPURCHASE, "com.vellafen.riseofglory.unknown");
		engineHears("com.vellafen.riseofglory.unknown", NDKJavaLink.CBPURCHASE_FAILED, 1, 1);
	}
}
