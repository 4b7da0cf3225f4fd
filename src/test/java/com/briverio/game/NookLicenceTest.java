package com.briverio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The Nook build's licence: the Nook's authorisation service (the test plays it) refuses, as every licence stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NookLicenceTest {

	private Device device;

	@Before
	public void setUp() throws Exception {
		// The build type is static and is set before the Device is built, so the start routes to
		// BNLicense.
		AppConfig.buildType = AppConfig.BUILD_TYPE_NOOK;
		device = new Device();
	}

	@After
	public void tearDown() {
		device.stop();
	}

	/**
	 * Marks both the mobile and the wifi network as disconnected in the ConnectivityManager
	 * shadow. Tests that never call this keep Robolectric's default network state.
	 */
	private static void offline() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
	}

	/** From the launcher to the Nook's licence screen, with the grace runs an earlier run left, if any. */
	private BNLicense licenceScreen(Integer graceRunsLeft) throws Exception {
		Activity startup = device.open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.vellafen.riseofglory", StartupActivity.class.getName()));
		Activity drm = device.openNext(startup);
		// With null, the preferences keep whatever they already hold. With a number, for example
		// 0, the static count is set and saved between the DRM screen and the licence screen, so
		// the licence screen reads that count.
		if (graceRunsLeft != null) {
			BNLicense.m_nGraceRuns = graceRunsLeft;
			BNLicense.savePrefs(drm.getApplication());
		}
		return device.openNext(drm);
	}

	/** The Nook's authorisation service answers the request: not authorised. */
	private static void refuse() {
		// Takes the last authorisation request broadcast so far, so a repeated check, as in the
		// retry test, gets the answer. get() throws if no request was sent.
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(intent -> intent.getAction().equals("com.bn.nook.intent.action.APP_AUTHORIZATION_CHECK_REQUEST"))
				.reduce((first, last) -> last).get();
		assertEquals(BNLicense.ROG_NOOK_EAN, request.getStringExtra("com.bn.nook.intent.extra.APP_EAN"));
		// The response action is the response prefix followed by the request's APP_CLASS extra, so
		// it reaches the requesting screen. APP_AUTHORIZATION 0 is the refusal.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(
				"com.bn.nook.intent.action.APP_AUTHORIZATION_CHECK_RESPONSE."
						+ request.getStringExtra("com.bn.nook.intent.extra.APP_CLASS"))
				.putExtra("com.bn.nook.intent.extra.APP_AUTHORIZATION", 0));
	}

	private static int graceRunsSaved(Activity screen) throws Exception {
		return Integer.parseInt(DRMLicensing.obfuscator.unobfuscate(
				screen.getSharedPreferences("BN_DRM", Context.MODE_PRIVATE).getString("GraceRunOne", "")));
	}

	@Test
	public void offlineWithGraceRunsLeftTheGameOpensAndUsesOne() throws Exception {
		offline();
		BNLicense licence = licenceScreen(null);
		TextView text = licence.findViewById(ActivityUtils.getIdentifier("drm_menu_text", "id"));
		assertEquals("Checking the licence…", text.getText().toString());
		refuse();
		assertTrue(device.openNext(licence) instanceof GameActivity);
		// With nothing saved beforehand, the count starts at Nook_GraceRuns and this run spends
		// one of them.
		assertEquals(BNLicense.Nook_GraceRuns - 1, graceRunsSaved(licence));
	}

	@Test
	public void onlineTheRetryScreenShowsAndItsButtonsWork() throws Exception {
		BNLicense licence = licenceScreen(null);
		refuse();
		BNLicense retry = device.openNext(licence);
		assertTrue(retry.findViewById(ActivityUtils.getIdentifier("bn_error", "id")) != null);
		((Button) retry.findViewById(ActivityUtils.getIdentifier("retry_button", "id"))).performClick();
		// Retry opens a new BNLicense checking screen, which sends a second request for the next
		// refuse() to answer.
		BNLicense again = device.openNext(retry); // the check again
		assertTrue(again.findViewById(ActivityUtils.getIdentifier("drm_menu_text", "id")) != null);
		refuse();
		BNLicense retryAgain = device.openNext(again);
		((Button) retryAgain.findViewById(ActivityUtils.getIdentifier("exit_button", "id"))).performClick();
		assertTrue(retryAgain.isFinishing());
	}

	@Test
	public void offlineWithTheGraceRunsUsedUpTheNoNetworkScreenShows() throws Exception {
		offline();
		BNLicense licence = licenceScreen(0);
		refuse();
		BNLicense retry = device.openNext(licence);
		assertTrue(retry.findViewById(ActivityUtils.getIdentifier("retry_text", "id")) != null);
		((Button) retry.findViewById(ActivityUtils.getIdentifier("exit_button", "id"))).performClick();
		assertTrue(retry.isFinishing());
		// After exit, the saved count is still 0.
		assertEquals(0, graceRunsSaved(retry));
	}
}
