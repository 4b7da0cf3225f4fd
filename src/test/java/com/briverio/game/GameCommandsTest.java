/*
 * Drives the playing game with engine commands through NDKJavaLink.SendCommand and checks that
 * each reaches its part. The commands cover links opening as view intents, keep-screen-on, the end
 * of loading, the NuSDK ad bar, interstitials and the MNG list. They also cover OpenFeint being
 * off, the network status, the folder helpers and shutdown. Many effects land on another thread or
 * on the next frame, so the test either polls with NuTestSupport.waitFor or runs a frame with
 * device.frames before asserting.
 */
package com.briverio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.briverio.mnglist.MNGListActivity;
import com.zenlelor.ads.LocalInterstitialActivity;
import com.zenlelor.ads.SamsungAdHubManager;
import com.zenlelor.host.EngineStandIn;
import com.zenlelor.nusdk.NuTestSupport;
import com.zenlelor.nusdk.core.NuCore;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameCommandsTest {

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

	/** A command from the engine, as the native code sends it. */
	private static int command(int cmd, String text, int number) {
		// Sends only the command, its text and one number; the other text and numeric slots are
		// null or 0.
		return NDKJavaLink.SendCommand(cmd, text, null, null, number, 0, 0, 0, 0, 0);
	}

	@Test
	public void theEngineCommandsAndUpcallsReachTheirParts() throws Exception {
		// Opening a link returns -1 and starts an ACTION_VIEW intent for exactly that URL.
		assertEquals(-1, command(NDKJavaLink.CMD_OPENLINK, "http://www.example.com/rise", 0));
		Intent link = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.example.com/rise", link.getDataString());

		command(NDKJavaLink.CMD_SET_KEEPSCREENON, null, 1);
		// The keep-screen-on flag is applied asynchronously, so the test waits on the view instead
		// of asserting at once.
		NuTestSupport.waitFor(() -> game.gameView.getKeepScreenOn());
		command(NDKJavaLink.CMD_SET_KEEPSCREENON, null, 0);
		NuTestSupport.waitFor(() -> !game.gameView.getKeepScreenOn());

		command(NDKJavaLink.CMD_LOADING_ENDED, null, 0);
		device.frames(game, 1);
		// The loading-end command takes effect on the next frame, which tells the engine it is not
		// silent (0).
		assertTrue(EngineStandIn.calls().contains("Utils.SetIsSilent(0)"));

		// The ad bar commands are sent only after NuSDK is enabled and its core initialised, so
		// showing and hiding are checked against a ready SDK.
		NuTestSupport.waitFor(() -> NUSDKManager.bNuEnabled && NuCore.isInitSuccessfull());
		command(NDKJavaLink.CMD_SHOW_NAB, null, 0);
		NuTestSupport.waitFor(() -> NUSDKManager.advertViewVisible);
		command(NDKJavaLink.CMD_HIDE_NAB, null, 0);
		NuTestSupport.waitFor(() -> !NUSDKManager.advertViewVisible);

		// Interstitials wait for the ad configuration. The plain one opens the local interstitial
		// activity, and the more-games one opens the seller's page in the Samsung store.
		NuTestSupport.waitFor(() -> SamsungAdHubManager.getInstance().isInitialised()); // the ad configuration
		command(NDKJavaLink.CMD_LAUNCH_INTERSTITIAL, "menu", 0);
		NuTestSupport.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
		assertEquals(LocalInterstitialActivity.class.getName(),
				shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		command(NDKJavaLink.CMD_LAUNCH_MORE_GAMES_INTERSTITIAL, "more", 0);
		NuTestSupport.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
		assertEquals("samsungapps://SellerDetail/seller-7", shadowOf(game).getNextStartedActivity().getDataString());

		command(NDKJavaLink.CMD_SHOW_MNG, null, 0);
		// The MNG list opens only after a frame has run, so one is run before waiting for the
		// activity.
		device.frames(game, 1);
		NuTestSupport.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
		assertEquals(MNGListActivity.class.getName(),
				shadowOf(game).getNextStartedActivity().getComponent().getClassName());

		// OpenFeint is disabled: nobody is logged in, and its dashboard opens nothing.
		assertEquals(0, command(NDKJavaLink.CMD_OF_LOGGEDIN, null, 0));
		assertEquals(-1, command(NDKJavaLink.CMD_OF_SHOWDASH, null, 0));
		assertNull(shadowOf(game).peekNextStartedActivity());

		WifiManager wifi = (WifiManager) game.getSystemService(Context.WIFI_SERVICE);
		TelephonyManager phone = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		wifi.setWifiEnabled(true);
		// Network status is 2 with Wi-Fi on, 1 with Wi-Fi off and an LTE mobile network, and 0
		// with neither.
		assertEquals(2, command(NDKJavaLink.CMD_NETWORKSTATUS, null, 0));
		wifi.setWifiEnabled(false);
		shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		assertEquals(1, command(NDKJavaLink.CMD_NETWORKSTATUS, null, 0));
		shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
		assertEquals(0, command(NDKJavaLink.CMD_NETWORKSTATUS, null, 0));

		assertEquals(game.getFilesDir().getAbsolutePath(), NUSDKManager.JGetInternalPath());
		assertTrue(NUSDKManager.JCreateFolder(NUSDKManager.JGetInternalPath(), "saves"));
		assertTrue(new File(game.getFilesDir(), "saves").isDirectory());
		// Creating a folder that already exists returns false.
		assertFalse(NUSDKManager.JCreateFolder(NUSDKManager.JGetInternalPath(), "saves"));

		// Shutting the renderer down must finish the activity and stop and destroy the engine.
		GameRenderer.appDestroy();
		NuTestSupport.waitFor(() -> game.isFinishing());
		assertTrue(EngineStandIn.calls().contains("Game.Stop()"));
		assertTrue(EngineStandIn.calls().contains("Utils.DestroyAll()"));
	}
}
