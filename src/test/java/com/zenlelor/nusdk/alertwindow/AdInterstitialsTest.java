/*
 * Tests the interstitial lists. setUp initialises NuCore against a server and registers a callback
 * that records each download and list result as text. One test lets updateAds fetch three
 * interstitials and checks the AdMob and featured-app lists saved to files. It then clears the
 * in-memory maps as a restart would, reloads from the files and asks for ads. The other test stops
 * the server first and expects the list to fail with a network error.
 */
package com.zenlelor.nusdk.alertwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenlelor.host.AlertWindowService;
import com.zenlelor.host.ServerEvents;
import com.zenlelor.host.UniteServer;
import com.zenlelor.nusdk.NuTestSupport;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdInterstitialsTest {

	/**
	 * Copy-on-write, since the callbacks can arrive on a thread other than the test's.
	 */
	private final List<String> callbacks = new CopyOnWriteArrayList<String>();
	private Activity activity;
	private UniteServer server;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		server = NuTestSupport.startCore(activity);
		AdInterstitials.init(activity, new AdInterstitials.InterstitialCallBack() {
			public void onAdDownload(boolean bSuccess) {
				callbacks.add("download " + bSuccess);
			}

			public void onAdListPopulated(boolean bSuccess) {
				callbacks.add("list " + bSuccess);
			}
		}, true);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String saved(String file) throws Exception {
		try (FileInputStream in = activity.openFileInput(file)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** What a restart of the game loses: the lists held in memory. */
	private static void forgetListsInMemory() throws Exception {
		// Both fields must be static Maps; once they are cleared, loadAds can only rebuild them
		// from the saved files.
		for (String name : new String[] { "m_ads", "m_featApp" }) {
			Field field = AdInterstitials.class.getDeclaredField(name);
			field.setAccessible(true);
			((Map<?, ?>) field.get(null)).clear();
		}
	}

	@Test
	public void listsAreSavedReloadedAfterARestartAndAnAdIsAsked() throws Exception {
		AlertWindowService service = new AlertWindowService(server);
		ServerEvents events = new ServerEvents(server);
		service.addInterstitial(1, true, "unit-1");
		service.addInterstitial(2, false, "unit-2");
		service.addInterstitial(1, true, null);

		AdInterstitials.updateAds();
		// Polls with plain sleeps rather than NuTestSupport.waitFor, so the main looper never
		// runs; a list result that still arrives came from another thread.
		for (long end = System.currentTimeMillis() + 30000; !callbacks.contains("list true");) {
			assertTrue(System.currentTimeMillis() < end); // the UI thread, left idle here, is not the one asking
			Thread.sleep(20);
		}
		JSONArray adMob = new JSONArray(saved("InterstitialSave.dat"));
		// Of the three entries, the saved AdMob list holds two, starting with unit-1.
		assertEquals(2, adMob.length());
		assertEquals("unit-1", adMob.getJSONObject(0).getString("admobid"));
		assertEquals(1, new JSONArray(saved("FeaturedAppSave.dat")).getJSONObject(0).getInt("entryPointId"));

		forgetListsInMemory();
		AdInterstitials.loadAds();
		// AdMob first: its network has no ad, then the featured app of the same entry point has none either.
		AdInterstitials.getAd(1);
		// Entry point 1 gets no ad from either source, so the download reports false and an
		// INTERSTITIAL.FAILED event carries source 1.
		NuTestSupport.waitFor(() -> callbacks.contains("download false"));
		NuTestSupport.waitFor(() -> events.types().contains("INTERSTITIAL.FAILED"));
		assertEquals("1", events.first("INTERSTITIAL.FAILED").get("values[interstitialSource]"));

		// Entry point 2 was added as not active, so asking for it ends in NoAdSourceProvided as
		// the newest error.
		AdInterstitials.getAd(2); // listed, but not active
		assertTrue(NuTestSupport.errors.get(NuTestSupport.errors.size() - 1)
				instanceof AdInterstitialsErrors.NoAdSourceProvided);
	}

	@Test
	public void withTheServerDownTheListIsNotPopulatedAndTheErrorIsReported() throws Exception {
		// Stopped before updateAds, so the fetch cannot connect.
		server.stop();
		AdInterstitials.updateAds();
		NuTestSupport.waitFor(() -> callbacks.contains("list false"));
		assertTrue(NuTestSupport.errors.get(NuTestSupport.errors.size() - 1)
				instanceof AdInterstitialsErrors.NetworkConnection);
	}
}
