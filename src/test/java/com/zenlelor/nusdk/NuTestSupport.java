package com.zenlelor.nusdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zenlelor.host.UniteServer;
import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.core.NuListener;
import com.zenlelor.nusdk.core.NuNotifyEvent;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** For the tests: NuCore initialised against a stand-in Unite server, and waits that keep the main looper running. */
public final class NuTestSupport {

	/** The errors NuCore passed to its listener since the last startCore. */
	public static final List<NuError> errors = new CopyOnWriteArrayList<NuError>();

	private NuTestSupport() {
	}

	/** Starts a Unite server and initialises NuCore against it, with NUSDKManager's game key. */
	public static UniteServer startCore(Activity activity) throws Exception {
		UniteServer server = new UniteServer("YOUR_NUSDK_GAME_");
		// initCore reads the init address from this property, so it must be set first.
		System.setProperty(NuCore.INIT_URL_PROPERTY, server.url("/init"));
		initCore(activity);
		waitFor(() -> NuCore.isInitSuccessfull());
		return server;
	}

	/** Initialises NuCore as NUSDKManager does, against the init server the property names. */
	public static void initCore(Activity activity) {
		// Cleared on every init, so indexes into errors count from this init.
		errors.clear();
		NuCore.onCreate(activity);
		NuCore.init(new NuCore.ConfigInfo(activity.getClass(), 0, "1.0.0-test", "YOUR_NUSDK_GAME_KEY",
				Config.eMarket.Google), activity, new NuListener() {
					public void onNotify(NuNotifyEvent event) {
					}

					public void onError(NuError error) {
						errors.add(error);
					}
				});
	}

	/** Runs the main looper, its clock following the real one, until the condition holds (30 s at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 30 s of real time. An already true condition returns without running the
		// looper.
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting");
			}
			// Each round sleeps 20 ms and advances the looper 20 ms. Background threads and
			// delayed messages then move at about the same pace.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}
