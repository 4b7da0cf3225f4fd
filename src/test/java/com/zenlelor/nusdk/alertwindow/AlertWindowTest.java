package com.zenlelor.nusdk.alertwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlelor.host.AlertWindowService;
import com.zenlelor.host.UniteServer;
import com.zenlelor.nusdk.NuTestSupport;
import com.zenlelor.nusdk.core.Config;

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
		return new JSONObject().put("type", AlertWindow.AT_MODAL).put("title", title).put("body", body).put("buttons",
				new JSONArray().put(new JSONObject().put("label", "OK").put("type", 1))
						.put(new JSONObject().put("label", "Later").put("type", 2)));
	}

	private static AlertDialog dialogTitled(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString()) ? dialog
				: null;
	}

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void modalAlertsOfTheEntryPointShowOneAfterAnother() throws Exception {
		alerts.addAlert(90, 7, modal("Welcome", "First news"));
		alerts.addAlert(91, -1, modal("Elsewhere", "Another entry point"));
		alerts.addAlert(90, 1, modal("Google", "Another market"));
		alerts.addAlert(90, -1, modal("Again", "Second news"));
		AlertWindow.getAlerts(layout, null, 90, 0, 0);

		NuTestSupport.waitFor(() -> dialogTitled("Welcome") != null);
		AlertDialog first = dialogTitled("Welcome");
		assertEquals("First news", shadowOf(first).getMessage().toString());
		assertEquals("OK", first.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Later", first.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		NuTestSupport.waitFor(() -> dialogTitled("Again") != null);
		assertFalse(first.isShowing());
		assertEquals("Second news", shadowOf(dialogTitled("Again")).getMessage().toString());
		dialogTitled("Again").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		NuTestSupport.waitFor(() -> !AlertWindow.isUpdating());
		for (android.app.Dialog shown : ShadowAlertDialog.getShownDialogs()) {
			String title = shadowOf((AlertDialog) shown).getTitle().toString();
			assertTrue(title, title.equals("Welcome") || title.equals("Again"));
		}
	}

	@Test
	public void mngListShowsItsGamesWithTheirImagesAndBackClosesIt() throws Exception {
		JSONArray games = new JSONArray()
				.put(new JSONObject().put("mng_type", 7).put("mng_game_name", "Game A")
						.put("mng_image", alerts.imageUrl("a")).put("mng_text", "Text A").put("mng_info", "111"))
				.put(new JSONObject().put("mng_type", 7).put("mng_game_name", "Game B")
						.put("mng_image", alerts.imageUrl("b")).put("mng_text", "Text B").put("mng_info", "222"));
		alerts.addAlert(90, 7, new JSONObject().put("type", AlertWindow.AT_MNG).put("mng_alert",
				new JSONObject().put("mng_image_header", alerts.imageUrl("header"))
						.put("mng_background", alerts.imageUrl("background")).put("mng_bg_flag", "2")
						.put("mng_games_title_color", "ff0000").put("mng_array", games)));
		AlertWindow.getAlerts(layout, null, 90, 0, 0, true);

		NuTestSupport.waitFor(() -> find(layout, NAWMngView.class) != null);
		NAWMngView mng = find(layout, NAWMngView.class);
		ImageView header = (ImageView) mng.findViewById(1);
		NuTestSupport.waitFor(() -> header.getDrawable() != null);
		ListView list = (ListView) mng.findViewById(3);
		assertEquals(2, list.getAdapter().getCount());
		RelativeLayout item = (RelativeLayout) list.getAdapter().getView(1, null, list);
		assertEquals("Game B", ((TextView) item.findViewById(2)).getText().toString());
		assertEquals("Text B", ((TextView) item.findViewById(3)).getText().toString());
		ImageView picture = (ImageView) item.findViewById(1);
		NuTestSupport.waitFor(() -> picture.getDrawable() != null && item.getBackground() != null);
		assertTrue(AlertWindow.alertWindowIsShown());
		assertEquals(Boolean.TRUE, visibility.get(0));

		assertTrue(AlertWindow.handleBackButton());
		NuTestSupport.waitFor(() -> find(layout, NAWMngView.class) == null);
		assertEquals(Boolean.FALSE, visibility.get(visibility.size() - 1));
	}

	@Test
	public void anEmptyAlertListShowsTheConnectionError() throws Exception {
		AlertWindow.getAlerts(layout, null, 90, 0, 0, true);

		NuTestSupport.waitFor(() -> dialogTitled("Error") != null);
		AlertDialog error = dialogTitled("Error");
		assertEquals("There was a problem with your Internet Connection", shadowOf(error).getMessage().toString());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		NuTestSupport.waitFor(() -> !AlertWindow.alertWindowIsShown());
		assertEquals(Boolean.FALSE, visibility.get(visibility.size() - 1));

		// A later request, once the server has an alert, shows it.
		alerts.addAlert(90, -1, modal("Back online", "News"));
		AlertWindow.getAlerts(layout, null, 90, 0, 0, true);
		NuTestSupport.waitFor(() -> dialogTitled("Back online") != null);
		dialogTitled("Back online").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
}
