package com.zenlelor.nusdk.livetuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.zenlelor.nusdk.NuTestSupport;
import com.zenlelor.nusdk.core.CoreErrors;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

/** The failures of an update check, each in a process of its own: a test class runs in its own JVM. */
public class LiveTuningFailureTest {

	/** Fails on the busy screen with the message, and the listener hears it. */
	static void failsWith(LiveTuningTestBase game, BusyStateActivity screen, String message) throws Exception {
		TextView info = screen.findViewById(game.id("tvBusyStateInfoText", "id"));
		NuTestSupport.waitFor(() -> info.getText().toString().equals("Error\n" + message));
		game.confirm(screen);
		assertEquals("failed", game.heard.stream().filter(h -> h.equals("failed") || h.equals("success"))
				.reduce((first, last) -> last).get());
	}

	public static class CrcMismatch extends LiveTuningTestBase {
		@Test
		public void aPackFileWhoseCrcDiffersFailsTheUpdateAndNothingIsInstalled() throws Exception {
			content.putPackFile("levels", 1, "packs/levels.zip", zip("levels/1.txt", "level one"), true);
			content.corrupt("packs/levels.zip");
			check();

			failsWith(this, openBusyScreen(), "Pack download failed.");
			assertFalse(new File(activity.getFilesDir(), "live/packs/levels/1.txt").exists());
			try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
					new File(activity.getFilesDir(), "database.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
				assertEquals(0, rows(db, "SELECT * FROM files"));
				assertEquals(1, rows(db, "SELECT * FROM packs WHERE pack_name='levels' AND ver=-1"));
			}
		}
	}

	public static class NoFreeSpace extends LiveTuningTestBase {
		@Test
		public void anUpdateLargerThanTheFreeSpaceIsRefused() throws Exception {
			ShadowStatFs.registerStats(activity.getFilesDir(), 100000, 0, 0);
			content.putFile("news.txt", "Spring event".getBytes(StandardCharsets.UTF_8), false);
			check();

			failsWith(this, openBusyScreen(), "Not enough memory");
			assertFalse(new File(activity.getFilesDir(), "live/news.txt").exists());
			assertEquals(0, server.requests().stream().filter(r -> r.path.startsWith("/content/")).count());
		}
	}

	public static class ServerDown extends LiveTuningTestBase {
		@Test
		public void withoutTheUniteServerTheCheckReportsNoConnectivity() throws Exception {
			server.stop();
			NuTestSupport.initCore(activity);
			NuTestSupport.waitFor(() -> NuTestSupport.errors.stream().anyMatch(e -> e instanceof CoreErrors.Initialize));
			check();
			LiveTuningUpdateManager.startBusyState(); // the game shows the busy screen while it checks

			failsWith(this, openBusyScreen(), "No connectivity!\nPlease check your settings.");
		}
	}
}
