// The start of the game on this host, doing what a device does and no more: it brings up the stand-in servers
// on 127.0.0.1 with the settings pointing at them, starts StartupActivity from the launcher intent, starts each
// activity that is asked for, gives the game view its surface and a few frames, and prints which screens opened
// and what the engine received. Its main runs the device's part under Robolectric's runner:
//   mvn test-compile exec:exec@device
// The tests start the game through the same steps. (In the game's package, as a device's framework reaches
// the game's view and renderer.) Each test class has its own JVM, as the game its process; the SDK's threads
// outlive a test, so a class starts the game in one test only.
package com.briverio.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zenlelor.host.AdBarService;
import com.zenlelor.host.AdConfigServer;
import com.zenlelor.host.AlertWindowService;
import com.zenlelor.host.EngineStandIn;
import com.zenlelor.host.ServerEvents;
import com.zenlelor.host.TMobilePortal;
import com.zenlelor.host.UniteServer;
import com.zenlelor.nusdk.NuTestSupport;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

public class Device {
	/** The GL context of the surface: a renderer that draws nothing, and whose pixels read black. */
	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, arguments) -> null);

	public final UniteServer unite;
	public final AdBarService adBar;
	public final ServerEvents events;
	public final AlertWindowService alerts;
	public final AdConfigServer adConfig;
	public final TMobilePortal portal;
	/** The screens opened, by class name, in order. */
	public final List<String> screens = new ArrayList<String>();
	private final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

	/** Brings up the stand-in servers, and points the game's settings at them. */
	public Device() throws Exception {
		unite = new UniteServer("YOUR_NUSDK_GAME_");
		adBar = new AdBarService(unite);
		events = new ServerEvents(unite);
		alerts = new AlertWindowService(unite);
		adConfig = new AdConfigServer();
		portal = new TMobilePortal("SALT_PLACEHOLDER");
		System.setProperty("nusdk.init.url", unite.url("/init"));
		System.setProperty("nma.config.url", adConfig.url(""));
		System.setProperty("tmobile.portal.url", portal.url(""));
		adConfig.setConfiguration("com.vellafen.riseofglory", AppConfig.buildType, new JSONObject()
				.put("defaultPlacement", "menu").put("localInterstitialsFolder", "nma_local")
				.put("providers", new JSONObject().put("samsung", new JSONObject().put("sellerDetail", "seller-7")
						.put("interstitialInventoryID", "inter-1").put("bannerInventoryID", "banner-1")))
				.put("placements", new JSONArray()
						.put(new JSONObject().put("name", "menu").put("provider", "local").put("cooldown", 60000))
						.put(new JSONObject().put("name", "more").put("provider", "samsung").put("cooldown", 0)))
				.toString());
	}

	public void stop() {
		unite.stop();
		adConfig.stop();
		portal.stop();
	}

	/** Opens the activity the intent asks for, as the device's activity manager does. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		screens.add(type.getSimpleName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** The user leaves the screen, then comes back to it. */
	public void pause(Activity screen) {
		controllers.get(screen).pause();
	}

	public void resume(Activity screen) {
		controllers.get(screen).resume();
	}

	/** Opens the activity that the activity started next, once it has started one. */
	public <T extends Activity> T openNext(Activity from) throws Exception {
		NuTestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return open(shadowOf(from).getNextStartedActivity());
	}

	/** Starts the game from the launcher, and opens each screen up to the game's. */
	public GameActivity launch() throws Exception {
		Activity screen = open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.vellafen.riseofglory", StartupActivity.class.getName()));
		while (!(screen instanceof GameActivity)) {
			screen = openNext(screen);
		}
		return (GameActivity) screen;
	}

	/** Starts the game, gives it its surface, and draws the frames up to the engine's start. */
	public GameActivity play() throws Exception {
		GameActivity game = launch();
		surface(game);
		frames(game, 8);
		return game;
	}

	/** Gives the game view its surface. */
	public void surface(GameActivity game) {
		game.gameView.mRenderer.onSurfaceCreated(GL, null);
		game.gameView.mRenderer.onSurfaceChanged(GL, 480, 800);
	}

	/** Draws frames. */
	public void frames(GameActivity game, int count) {
		for (int i = 0; i < count; i++) {
			game.gameView.mRenderer.onDrawFrame(GL);
		}
	}

	/** The device's part, under Robolectric's runner. */
	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void startTheGame() throws Exception {
			Device device = new Device();
			try {
				GameActivity game = device.play();
				device.frames(game, 2);
				System.out.println("Screens opened: " + device.screens);
				System.out.println("The engine received:");
				String last = null;
				for (String call : EngineStandIn.calls()) {
					if (!call.equals(last)) {
						System.out.println("  " + call);
					}
					last = call;
				}
			} finally {
				device.stop();
			}
		}
	}

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(Run.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
