/*
 * Drives NMALib against an AdConfigServer that serves one configuration for "rog-app" and the
 * SAMSUNG store. That configuration has three placements, on the local, playhaven and samsung
 * providers. setUp points the library at the server through a system property, gives it a layout,
 * inits it, and waits for both the AdHub manager and the delegate's placement map. The tests check
 * the request path and offline reuse of the saved configuration, interstitial routing and the
 * local cooldown, more-games and banner routing through the "AdHubManager" log, and reading an
 * empty providers object.
 */
package com.zenlelor.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlelor.host.AdConfigServer;
import com.zenlelor.nusdk.NuTestSupport;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NMALibTest {

	/**
	 * Delegate events in arrival order, for example "display null" then "dismiss null" for the
	 * local interstitial.
	 */
	private final List<String> heard = new CopyOnWriteArrayList<String>();
	/**
	 * Volatile, so waits on other threads see the map the callback stores. It is null until a
	 * configuration loads, and a test resets it to null to detect the next load.
	 */
	private volatile Map<String, Placement> placements;
	private AdConfigServer server;
	private Activity activity;

	private final NMALibDelegate delegate = new NMALibDelegate() {
		public void onConfigurationListLoaded(Map<String, Placement> placementList, Placement defaultPlacement) {
			placements = placementList;
			// For this configuration the entry reads "configuration, default menu".
			heard.add("configuration, default " + defaultPlacement.getPlacementName());
		}

		public void onInterstitialDisplay(String placementName) {
			heard.add("display " + placementName);
		}

		public void onInterstitialDismiss(String placementName) {
			heard.add("dismiss " + placementName);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = new AdConfigServer();
		// Set before init, so the library fetches its configuration from the local server.
		System.setProperty(NMALib.CONFIG_URL_PROPERTY, server.url(""));
		JSONObject config = new JSONObject().put("defaultPlacement", "menu").put("localInterstitialsFolder", "nma_local")
				.put("providers", new JSONObject()
						.put("playhaven", new JSONObject().put("token", "ph-token").put("secret", "ph-secret"))
						.put("samsung", new JSONObject().put("bannerInventoryID", "banner-1")
								.put("interstitialInventoryID", "inter-1").put("sellerDetail", "seller-7")))
				.put("placements", new JSONArray()
						.put(new JSONObject().put("name", "menu").put("provider", "local").put("cooldown", 60000))
						.put(new JSONObject().put("name", "level_end").put("provider", "playhaven").put("cooldown", 0))
						.put(new JSONObject().put("name", "more").put("provider", "samsung").put("cooldown", 0)));
		server.setConfiguration("rog-app", NMALib.Store.SAMSUNG.ordinal(), config.toString());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout layout = new RelativeLayout(activity);
		activity.setContentView(layout);
		// As the game starts it.
		NMALib.setAdLayout(layout);
		NMALib.init(activity, "rog-app", NMALib.Store.SAMSUNG, delegate);
		// setUp waits for two things: the AdHub manager built for the samsung provider, and the
		// delivered placement map.
		NuTestSupport.waitFor(() -> SamsungAdHubManager.getInstance().isInitialised() && placements != null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void theConfigurationArrivesIsSavedAndIsUsedAgainOffline() throws Exception {
		// The keys come back in the server's order, so the map keeps insertion order.
		assertEquals(List.of("menu", "level_end", "more"), List.copyOf(placements.keySet()));
		assertEquals("playhaven", placements.get("level_end").getProvider());
		assertEquals(60000, placements.get("menu").getCoolDownTimeInMS());
		assertTrue(PlayhavenManager.getInstance().isInitialised());
		String path = server.requests().get(0).path;
		// Only the prefix up to "/i/" is checked, and the rest of the path is not.
		assertTrue(path, path.startsWith("/nma/Api/Response/protocol/2/store/4/appId/rog-app/country/USA/i/"));

		// The next start, with the configuration server out of reach.
		server.stop();
		placements = null;
		heard.clear();
		// The assertions follow without any wait, so with the server stopped the callback must run
		// before init returns, using the saved configuration.
		NMALib.init(activity, "rog-app", NMALib.Store.SAMSUNG, delegate);
		assertEquals(List.of("configuration, default menu"), heard);
		assertEquals(3, placements.size());
	}

	@Test
	public void interstitialsGoToTheirProviderAndTheLocalOneCoolsDown() throws Exception {
		heard.clear();
		NMALib.launchInterstitial(activity, "level_end");
		NuTestSupport.waitFor(() -> heard.contains("dismiss null")); // PlayHaven had no content to show
		// The playhaven placement starts no activity.
		assertNull(shadowOf(activity).peekNextStartedActivity());

		heard.clear();
		NMALib.launchInterstitial(activity, "menu");
		// The local provider starts LocalInterstitialActivity from the given activity.
		Intent local = shadowOf(activity).getNextStartedActivity();
		assertEquals(LocalInterstitialActivity.class.getName(), local.getComponent().getClassName());
		// The screen is built from the captured intent, so it receives the same extras.
		ActivityController<LocalInterstitialActivity> screen = Robolectric
				.buildActivity(LocalInterstitialActivity.class, local).setup();
		ViewGroup content = screen.get().findViewById(android.R.id.content);
		// The image is the first child of the first child of the content view.
		ImageView image = (ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		NuTestSupport.waitFor(() -> image.getBackground() != null); // the image of the assets folder
		image.performClick();
		assertTrue(screen.get().isFinishing());
		// heard is checked only after the screen has been paused, stopped and destroyed.
		screen.pause().stop().destroy();
		assertEquals(List.of("display null", "dismiss null"), heard);

		// The menu placement's cooldown is 60000 ms, so a second launch right away starts nothing.
		NMALib.launchInterstitial(activity, "menu"); // inside the placement's cooldown
		assertNull(shadowOf(activity).peekNextStartedActivity());
	}

	@Test
	public void moreGamesAndTheBannerGoThroughTheSamsungManager() throws Exception {
		NMALib.launchMoreGames(activity, "more");
		// The sellerDetail value "seller-7" from the configuration is placed into the store URI.
		assertEquals("samsungapps://SellerDetail/seller-7", shadowOf(activity).getNextStartedActivity().getDataString());

		ShadowLog.setLoggable("AdHubManager", Log.DEBUG);
		// Without the Samsung Apps store, more games falls back to an interstitial, asked without an activity too.
		shadowOf(activity.getApplication()).checkActivities(true);
		// A null activity is passed here, and the call must still reach the AdHub interstitial.
		NMALib.launchMoreGames(null, "more");
		NuTestSupport.waitFor(() -> messages().contains("no ad")); // the AdHub interstitial had none
		shadowOf(activity.getApplication()).checkActivities(false);
		NMALib.onBannerVisibilityChange(true);
		NuTestSupport.waitFor(() -> messages().contains("Banner Ad Failed")); // the network had no banner
		NMALib.onBannerVisibilityChange(false);
		List<String> messages = messages();
		// Compares only from the first "onBannerVisibilityChange(true)" onward, so earlier AdHub
		// lines from setUp and from the interstitial are ignored.
		assertEquals(List.of("onBannerVisibilityChange(true)", "Banner Ad Failed",
				"Samsung (Banner) Ad failed.Exception : no ad", "onBannerVisibilityChange(false)"),
				messages.subList(messages.indexOf("onBannerVisibilityChange(true)"), messages.size()));
	}

	@Test
	public void aConfigurationWithAnEmptyProvidersObjectIsRead() throws Exception {
		server.setConfiguration("rog-app", NMALib.Store.SAMSUNG.ordinal(), new JSONObject()
				.put("providers", new JSONObject()).put("placements", new JSONArray()
						.put(new JSONObject().put("name", "menu").put("provider", "local")))
				.toString());
		NMALib.init(activity, "rog-app", NMALib.Store.SAMSUNG, delegate);
		// Waits until the one-placement configuration replaces the three placements from setUp.
		NuTestSupport.waitFor(() -> placements.size() == 1);
	}

	private static List<String> messages() {
		// Messages logged under "AdHubManager", in order. DEBUG lines appear only after
		// setLoggable has been called for that tag.
		return ShadowLog.getLogsForTag("AdHubManager").stream().map(log -> log.msg).toList();
	}
}
