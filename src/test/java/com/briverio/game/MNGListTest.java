/*
 * Builds a more-games alert with three entries, queues it with device.alerts, starts the game and
 * sends CMD_SHOW_MNG. Two entries have server images and one has an empty image. The test then
 * checks the MNGListActivity screen that opens: its list holds three entries, the text-only row
 * has its layout, and a click works with no store app installed. It also checks that the header
 * image loads, that volume keys are not consumed, and that Back starts GameActivity and removes
 * the alert window. mngView finds the alert's view by searching the content tree, which the test
 * polls until the view appears.
 */
package com.briverio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.briverio.mnglist.MNGListActivity;
import com.zenlelor.nusdk.NuTestSupport;
import com.zenlelor.nusdk.alertwindow.AlertWindow;
import com.zenlelor.nusdk.alertwindow.NAWMngView;
import com.zenlelor.nusdk.core.NuCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MNGListTest {

	private Device device;

	@Before
	public void setUp() throws Exception {
		device = new Device();
	}

	@After
	public void tearDown() {
		device.stop();
	}

	/**
	 * Depth-first search that checks the view itself, then each child in order, and returns the
	 * first NAWMngView it finds, or null. Because the loop condition re-checks instanceof
	 * ViewGroup, a plain view runs no iterations and gives null.
	 */
	private static NAWMngView mngView(View view) {
		if (view instanceof NAWMngView) {
			return (NAWMngView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			NAWMngView found = mngView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void theMoreGamesScreenShowsTheServersListAndReturnsToTheGame() throws Exception {
		JSONArray games = new JSONArray();
		// Each image entry's URL is made from its name with spaces changed to underscores, so
		// "Glory Tactics" becomes imageUrl("Glory_Tactics").
		for (String name : new String[] { "Glory Tactics", "Sky Legions" }) {
			games.put(new JSONObject().put("mng_type", 7).put("mng_game_name", name)
					.put("mng_image", device.alerts.imageUrl(name.replace(' ', '_'))).put("mng_text", "A game")
					.put("mng_info", "2940000000000"));
		}
		// The third entry has an empty mng_image, and it becomes the text-only row at adapter
		// position 2 below.
		games.put(new JSONObject().put("mng_type", 3).put("mng_game_name", "Tiny Tales").put("mng_image", "")
				.put("mng_text", "Text only").put("mng_info", "market://details?id=com.vellafen.tinytales"));
		device.alerts.addAlert(90, 7, new JSONObject().put("type", 6).put("mng_alert",
				new JSONObject().put("mng_image_header", device.alerts.imageUrl("header")).put("mng_bg_flag", "3")
						.put("mng_array", games)));
		GameActivity game = device.play();
		// The command is sent only after the SDK reports a successful init.
		NuTestSupport.waitFor(() -> NuCore.isInitSuccessfull());

		NDKJavaLink.SendCommand(NDKJavaLink.CMD_SHOW_MNG, null, null, null, 0, 0, 0, 0, 0, 0);
		// One frame lets the game act on the command and start the list screen.
		device.frames(game, 1);
		MNGListActivity mng = device.openNext(game);
		View content = mng.findViewById(android.R.id.content);
		// The alert view is added after the activity opens, so the test waits until it is in the
		// content tree.
		NuTestSupport.waitFor(() -> mngView(content) != null);
		ListView list = (ListView) mngView(content).findViewById(3);
		assertEquals(3, list.getAdapter().getCount());
		ViewGroup textOnly = (ViewGroup) list.getAdapter().getView(2, null, list);
		assertEquals(2, ((RelativeLayout.LayoutParams) textOnly.getChildAt(1).getLayoutParams())
				.getRules()[RelativeLayout.BELOW]); // its text below its title
		shadowOf(mng.getApplication()).checkActivities(true); // no store app on this device
		// The click on the text-only row, whose info is a market link, runs while no activity can
		// handle that link. The test goes on only if this does not throw.
		list.performItemClick(textOnly, 2, 2);
		// Turning the check off again lets the later start of GameActivity be recorded without a
		// matching handler.
		shadowOf(mng.getApplication()).checkActivities(false);
		ImageView header = (ImageView) mngView(content).findViewById(1);
		NuTestSupport.waitFor(() -> header.getDrawable() != null); // the server's image
		assertFalse(mng.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))); // the volume keys still work

		// Back is sent as a key-up event. The test then waits for the started GameActivity intent,
		// and finally checks that the view is gone and the alert window is closed.
		mng.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		NuTestSupport.waitFor(() -> shadowOf(mng).peekNextStartedActivity() != null);
		Intent back = shadowOf(mng).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(mngView(content) == null && !AlertWindow.alertWindowIsShown());
	}
}
