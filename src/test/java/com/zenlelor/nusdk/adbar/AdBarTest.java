/*
 * Runs the ad bar against an AdBarService on the server NuCore uses, starting it as the game does
 * and reading its private static web view by reflection. Three ads are queued: two HTML ads and,
 * between them, an entry with id 3 and empty HTML. That entry fails, is reported as an
 * NAB.AD_FAILED event, and the bar moves on to the second HTML ad. The test then hides the bar,
 * stops it and starts it again, and expects a new web view showing the first ad.
 */
package com.zenlelor.nusdk.adbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.zenlelor.host.AdBarService;
import com.zenlelor.host.ServerEvents;
import com.zenlelor.host.UniteServer;
import com.zenlelor.nusdk.NuTestSupport;
import com.zenlelor.nusdk.core.NuCore;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdBarTest {

	private UniteServer server;

	@After
	public void tearDown() {
		// AdBar's state is static, so visibility is reset before the server goes away.
		AdBar.setAdVisible(false);
		server.stop();
	}

	private static String shownHtml(WebView web) {
		// Null until the shadow has recorded a loadDataWithBaseURL call.
		return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null
				: shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void htmlAdsRotateInTheAdLayoutAndAnAdMobNoFillIsReported() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		server = NuTestSupport.startCore(activity);
		AdBarService ads = new AdBarService(server);
		ServerEvents events = new ServerEvents(server);
		ads.add(100, "<b>first</b>", 1);
		ads.add(3, "", 1);
		ads.add(101, "<b>second</b>", 1);
		RelativeLayout layout = new RelativeLayout(activity);
		activity.setContentView(layout);

		// As NUSDKManager starts it once the core is ready.
		AdBar.init(activity, layout);
		AdBar.enableEncryption(NuCore.getGameKey());
		AdBar.setPosition(AdBar.AdAlign.BOTTOM | AdBar.AdAlign.RIGHT);
		AdBar.setAdVisible(true);
		AdBar.start();

		// namcoCrossView is a private static field of AdBar; reading it gives the web view AdBar
		// creates once started.
		Field field = AdBar.class.getDeclaredField("namcoCrossView");
		field.setAccessible(true);
		NuTestSupport.waitFor(() -> field.get(null) != null);
		WebView web = (WebView) field.get(null);
		// Robolectric loads nothing on its own, so the client callbacks are fired for the page to
		// count as loaded.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks(); // the page loads, as a device's web view does
		RelativeLayout adLayout = (RelativeLayout) layout.getChildAt(0);
		NuTestSupport.waitFor(() -> "<b>first</b>".equals(shownHtml(web)) && adLayout.getChildCount() == 1
				&& AdBar.isAdVisible());
		assertEquals(web, adLayout.getChildAt(0));

		NuTestSupport.waitFor(() -> "<b>second</b>".equals(shownHtml(web)));
		assertEquals("NAB.AD_FAILED", events.types().get(0));
		assertEquals("3", events.first("NAB.AD_FAILED").get("values[adid]"));
		// The query of the first /AdBar request, cut at its signature, holds only ca=0 and json=1.
		assertEquals("ca=0&json=1", server.requests().stream().filter(r -> r.path.equals("/AdBar")).findFirst()
				.get().query.replaceAll("&sig=.*", ""));

		AdBar.setAdVisible(false);
		NuTestSupport.waitFor(() -> adLayout.getVisibility() != View.VISIBLE);
		assertFalse(AdBar.isAdVisible());

		// Stopped, then started again as the game does: the ads come back.
		AdBar.stop();
		NuTestSupport.waitFor(() -> !AdBar.isRunning());
		AdBar.init(activity, layout);
		AdBar.enableEncryption(NuCore.getGameKey());
		AdBar.setAdVisible(true);
		AdBar.start();
		// A restart creates a new web view, so the wait is for one other than the old view.
		NuTestSupport.waitFor(() -> field.get(null) != null && field.get(null) != web);
		WebView again = (WebView) field.get(null);
		shadowOf(again).performSuccessfulPageLoadClientCallbacks();
		NuTestSupport.waitFor(() -> "<b>first</b>".equals(shownHtml(again)) && AdBar.isAdVisible());
	}
}
