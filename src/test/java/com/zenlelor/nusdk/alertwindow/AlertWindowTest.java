/*
 * Tests the alert window against an AlertWindowService. Alerts are keyed by entry point and a
 * market number and shown in a layout set as the activity's content. setUp initialises AlertWindow
 * for the Nook market and records each visibility change. tearDown waits until no update runs and
 * idles the main looper before the server stops. The tests cover modal alerts shown one after
 * another, a web alert that times out into the next alert, and the error dialog for an empty list
 * or an unreachable server.
 */
package com.zenlelor.nusdk.alertwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.zenlelor.host.AlertWindowService;
import com.zenlelor.host.UniteServer;
import com.zenlelor.nusdk.NuTestSupport;
import com.zenlelor.nusdk.core.Config;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertWindowTest {

	/**
	 * Each value passed to onAlertVisibilityChanged, in order; copy-on-write because the listener
	 * may be called off the test thread.
	 */
	private final List<Boolean> visibility = new CopyOnWriteArrayList<Boolean>();
	private UniteServer server;
	private AlertWindowService alerts;
	private RelativeLayout layout;

	@Before
	public void setUp() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		server = NuTestSupport.startCore(activity);
		alerts = new AlertWindowService(server);
		layout = new RelativeLayout(activity);
		activity.setContentView(layout);
		// As NUSDKManager.JInitAlertWindow and JShowAlertWindow do for the MNG list.
		AlertWindow.init(activity, true, null, null, Config.eMarket.Nook);
		AlertWindow.setInGameActionListener(new AlertWindowListener() {
			public void onAlertVisibilityChanged(boolean visible) {
				visibility.add(visible);
			}

			public void onInGameActionReceived(String actionName) {
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		NuTestSupport.waitFor(() -> !AlertWindow.isUpdating());
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
	}

	private static JSONObject modal(String title, String body) throws Exception {
		// A modal alert with two buttons of types 1 and 2, which the dialog shows as positive OK
		// and negative Later.
		return new JSONObject().put("type", AlertWindow.AT_MODAL).put("title", title).put("body", body).put("buttons",
				new JSONArray().put(new JSONObject().put("label", "OK").put("type", 1))
						.put(new JSONObject().put("label", "Later").put("type", 2)));
	}

	private static AlertDialog dialogTitled(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the latest dialog counts, and only while it is showing with this title; otherwise
		// null, so the waits keep polling.
		return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString()) ? dialog
				: null;
	}

	@Test
	public void modalAlertsOfTheEntryPointShowOneAfterAnother() throws Exception {
		alerts.addAlert(90, 7, modal("Welcome", "First news"));
		alerts.addAlert(91, -1, modal("Elsewhere", "Another entry point"));
		alerts.addAlert(90, 1, modal("Google", "Another market"));
		alerts.addAlert(90, -1, modal("Again", "Second news"));
		// Asks for entry point 90; of the four alerts, only those for 90 with market 7 or -1 end
		// up shown.
		AlertWindow.getAlerts(layout, null, 90, 0, 0);

		NuTestSupport.waitFor(() -> dialogTitled("Welcome") != null);
		AlertDialog first = dialogTitled("Welcome");
		assertEquals("First news", shadowOf(first).getMessage().toString());
		assertEquals("OK", first.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Later", first.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		NuTestSupport.waitFor(() -> dialogTitled("Again") != null);
		// The first dialog is closed before the next one opens.
		assertFalse(first.isShowing());
		assertEquals("Second news", shadowOf(dialogTitled("Again")).getMessage().toString());
		dialogTitled("Again").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		NuTestSupport.waitFor(() -> !AlertWindow.isUpdating());
		// Every dialog shown carries one of the two expected titles, so the alerts for the other
		// entry point and the other market never appeared.
		for (android.app.Dialog shown : ShadowAlertDialog.getShownDialogs()) {
			String title = shadowOf((AlertDialog) shown).getTitle().toString();
			assertTrue(title, title.equals("Welcome") || title.equals("Again"));
		}
	}

	@Test
	public void aWebAlertWithoutHeightShowsAndItsTimeoutLeadsToTheNextAlert() throws Exception {
		alerts.addAlert(90, -1, new JSONObject().put("type", AlertWindow.AT_WEBVIEW_SKIP).put("body", "<b>Sale</b>")
				.put("timeout", 1));
		alerts.addAlert(90, -1, modal("After", "The next news"));
		Field field = AlertWindow.class.getDeclaredField("m_WebView");
		field.setAccessible(true);
		// The web view already exists after init, so its load callbacks can be fired before any
		// alert uses it.
		WebView web = (WebView) field.get(null);
		shadowOf(web).performSuccessfulPageLoadClientCallbacks(); // its pages load, as a device's web view does
		AlertWindow.getAlerts(layout, null, 90, 0, 0);

		NuTestSupport.waitFor(() -> web.isShown());
		// The alert gives no height, yet its container gets a positive one.
		assertTrue(((View) web.getParent()).getLayoutParams().height > 0);
		// A timeout of 1 ends the web alert with no click, and the modal queued after it opens.
		NuTestSupport.waitFor(() -> dialogTitled("After") != null);
		dialogTitled("After").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void anEmptyAlertListShowsTheConnectionError() throws Exception {
		// Called with the trailing true and nothing queued for entry point 90, which yields the
		// connection error dialog.
		AlertWindow.getAlerts(layout, null, 90, 0, 0, true);

		NuTestSupport.waitFor(() -> dialogTitled("Error") != null);
		AlertDialog error = dialogTitled("Error");
		assertEquals("There was a problem with your Internet Connection", shadowOf(error).getMessage().toString());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		NuTestSupport.waitFor(() -> !AlertWindow.alertWindowIsShown());
		// Closing the error reports the window as hidden in the last visibility change.
		assertEquals(Boolean.FALSE, visibility.get(visibility.size() - 1));

		// A later request, once the server has an alert, shows it.
		alerts.addAlert(90, -1, modal("Back online", "News"));
		AlertWindow.getAlerts(layout, null, 90, 0, 0, true);
		NuTestSupport.waitFor(() -> dialogTitled("Back online") != null);
		dialogTitled("Back online").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// With the server out of reach, the loading bar gives way to the error too.
		NuTestSupport.waitFor(() -> !AlertWindow.isUpdating());
		server.stop();
		AlertWindow.getAlerts(layout, null, 90, 0, 0, true);
		NuTestSupport.waitFor(() -> dialogTitled("Error") != null);
		dialogTitled("Error").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
}
