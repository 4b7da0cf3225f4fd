/*
 * Shared fixture for the LiveTuning tests. setUp starts NuCore against a UniteServer, wraps that
 * server in the LiveTuningService the tests fill with content, loads the SDK strings and reports
 * free internal space. check() configures LiveTuningUpdateManager and sends it the start command.
 * Listener callbacks are recorded as strings in heard, and a found update starts the busy state,
 * whose activity openBusyScreen builds from the started intent. confirm and failsWith press the
 * screen's confirm button and wait for the service thread to end, so each later check starts with
 * none running.
 */
package com.zenlelor.nusdk.livetuning;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briverio.game.ActivityUtils;
import com.briverio.nusdk.GameSettingsNuSdk;
import com.zenlelor.host.LiveTuningService;
import com.zenlelor.host.UniteServer;
import com.zenlelor.nusdk.NuTestSupport;
import com.zenlelor.util.LocalizedString.LocalizedStringManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** A game's use of LiveTuning, with the stand-in content server and the busy screen the device opens. */
@RunWith(RobolectricTestRunner.class)
public abstract class LiveTuningTestBase {

	/**
	 * Copy-on-write because callbacks arrive from another thread while a test reads the list;
	 * state changes are stored by their enum name.
	 */
	protected final List<String> heard = new CopyOnWriteArrayList<String>();
	protected Activity activity;
	protected UniteServer server;
	protected LiveTuningService content;

	private final LiveTuningUpdateListener listener = new LiveTuningUpdateListener() {
		public void onFailed(boolean closeActivity) {
			heard.add("failed");
		}

		public void onSuccess() {
			heard.add("success");
		}

		public void onStart() {
			heard.add("start");
		}

		public void onProgressChange(long totalBytes) {
		}

		public void onUpdateFound() {
			heard.add("update found");
			LiveTuningUpdateManager.startBusyState(); // the game shows the busy screen for the update
		}

		public void onStateChange(BusyStateActivity.eNLTStates state) {
			heard.add(state.name());
		}
	};

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityUtils.init(activity); // as the game's StartupActivity does
		server = NuTestSupport.startCore(activity);
		content = new LiveTuningService(server);
		LocalizedStringManager.init(activity, null);
		LocalizedStringManager.loadStringFile("nusdk_strings.xml", null);
		// 100000 blocks with 50000 free and available; tests that need a full or roomier device
		// register other stats.
		ShadowStatFs.registerStats(activity.getFilesDir(), 100000, 50000, 50000); // the device's free memory
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** As a game starts an update check, with the game's busy state views. */
	protected void check() {
		// Each check repeats the whole setup, so a later check in the same test runs with the same
		// folder and listener.
		LiveTuningUpdateManager.init(activity, "live");
		LiveTuningUpdateManager.setListener(listener);
		LiveTuningUpdateManager.setBusyStateProps(1, "Rise of Glory", "Back skips", true,
				new BusyStateActivity.BusyStateConfigInfo(GameSettingsNuSdk.BS_LAYOUT, GameSettingsNuSdk.BS_TITLE,
						GameSettingsNuSdk.BS_INFO_TEXT, GameSettingsNuSdk.BS_ACTION_TEXT,
						GameSettingsNuSdk.BS_PROGRESS_TEXT, GameSettingsNuSdk.BS_ICON, GameSettingsNuSdk.BS_PROGRESS,
						GameSettingsNuSdk.BS_HLAYOUT, GameSettingsNuSdk.BS_BUTTON_INTERNAL,
						GameSettingsNuSdk.BS_BUTTON_EXTERNAL, GameSettingsNuSdk.BS_BUTTON_CONFIRM));
		LiveTuningUpdateManager.getAndExecuteCommands("start");
	}

	/** The device opens the busy screen that was asked for. */
	protected BusyStateActivity openBusyScreen() throws Exception {
		// The busy activity is started asynchronously. peek waits without consuming it, and get
		// then takes it so that the next call sees only a newer intent.
		NuTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(BusyStateActivity.class.getName(), intent.getComponent().getClassName());
		// Built from the captured intent so the screen receives whatever the intent carries.
		return Robolectric.buildActivity(BusyStateActivity.class, intent).setup().get();
	}

	protected void confirm(BusyStateActivity screen) throws Exception {
		Button ok = screen.findViewById(GameSettingsNuSdk.BS_BUTTON_CONFIRM);
		NuTestSupport.waitFor(() -> ok.getVisibility() == View.VISIBLE);
		ok.performClick();
		NuTestSupport.waitFor(() -> !serviceRunning());
	}

	protected static boolean serviceRunning() {
		// The service thread is found by its name; if no live thread has that name, including
		// before any check, the method returns false.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("LiveTuningUpdateManager-ServiceThread") && thread.isAlive()) {
				return true;
			}
		}
		return false;
	}

	protected static byte[] zip(String entry, String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream finishes the archive, so the bytes are read only after the try block.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	/** A file the update installed on the SD card. */
	protected String installed(String path) throws Exception {
		// Reads from the external files dir, where choosing the card puts the update.
		return new String(Files.readAllBytes(new File(activity.getExternalFilesDir(null), "live/" + path).toPath()),
				StandardCharsets.UTF_8);
	}

	protected static int rows(SQLiteDatabase db, String sql) {
		try (Cursor cursor = db.rawQuery(sql, null)) {
			return cursor.getCount();
		}
	}

	/** The check fails on the busy screen with the message, the listener hears it, and it is confirmed. */
	protected void failsWith(BusyStateActivity screen, String message) throws Exception {
		TextView info = screen.findViewById(GameSettingsNuSdk.BS_INFO_TEXT);
		NuTestSupport.waitFor(() -> info.getText().toString().equals("Error\n" + message));
		confirm(screen);
		// The last of success or failed heard must be failed; get() throws if neither was heard.
		assertEquals("failed", heard.stream().filter(h -> h.equals("failed") || h.equals("success"))
				.reduce((first, last) -> last).get());
	}
}
