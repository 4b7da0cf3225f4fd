/*
 * Runs a complete update through the busy screen, then a second check that finds nothing; a
 * separate test runs Decompress on a present archive and a missing one. The update carries SQL,
 * two loose files and a zipped pack. With an SD card mounted the player picks it, so files land
 * under the external files dir while the database stays in the internal one.
 */
package com.zenlelor.nusdk.livetuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briverio.nusdk.GameSettingsNuSdk;
import com.zenlelor.host.UniteServer;
import com.zenlelor.nusdk.NuTestSupport;
import com.zenlelor.nusdk.file.UniteFiles;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public class LiveTuningTest extends LiveTuningTestBase {

	@Test
	public void anUpdateIsDownloadedCheckedAndInstalledAndASecondCheckFindsNothing() throws Exception {
		// The next check sends this version back as appver.
		content.setVersion("2");
		content.addSql("CREATE TABLE tuning(name TEXT PRIMARY KEY, value TEXT)");
		content.addSql("INSERT INTO tuning VALUES('speed', '2')");
		content.putFile("news.txt", "Spring event".getBytes(StandardCharsets.UTF_8), false);
		content.putFile("config/tuning.txt", "speed=2".getBytes(StandardCharsets.UTF_8), false);
		content.putPackFile("levels", 1, "packs/levels.zip", zip("levels/1.txt", "level one"), true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // an SD card with room too
		// Free space on external storage makes the screen offer the external button.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		check();

		BusyStateActivity screen = openBusyScreen();
		Button card = screen.findViewById(GameSettingsNuSdk.BS_BUTTON_EXTERNAL);
		NuTestSupport.waitFor(() -> card.getVisibility() == View.VISIBLE); // the player chooses where to save
		card.performClick();
		TextView info = screen.findViewById(GameSettingsNuSdk.BS_INFO_TEXT);
		NuTestSupport.waitFor(() -> info.getText().toString().equals("Update complete.\nYour game is up to date."));
		confirm(screen);

		// CHECK_UPDATES is dropped and repeats are collapsed, leaving one entry per distinct
		// callback in the order first heard.
		assertEquals(List.of("update found", "start", "DOWNLOAD", "INSTALL", "COMPLETE", "success"),
				heard.stream().filter(h -> !h.equals("CHECK_UPDATES")).distinct().toList());
		List<String> downloads = server.requests().stream().map(r -> r.path).filter(p -> p.startsWith("/content/"))
				.toList();
		// Downloads go out in the order the files were added, with the pack zip last.
		assertEquals(List.of("/content/news.txt", "/content/config/tuning.txt", "/content/packs/levels.zip"), downloads);
		assertEquals("Spring event", installed("news.txt"));
		assertEquals("speed=2", installed("config/tuning.txt"));
		// The zip at packs/levels.zip is unpacked into packs/, so its entry levels/1.txt becomes
		// packs/levels/1.txt.
		assertEquals("level one", installed("packs/levels/1.txt"));
		assertEquals(activity.getCacheDir(), // no "mnt/sdcard" in the live folder: the app's own cache is the public one
				UniteFiles.createFile(activity, "news.txt", UniteFiles.CACHE_PUBLIC).getParentFile());
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(activity.getFilesDir(), "database.db").getPath(),
				null, SQLiteDatabase.OPEN_READONLY)) {
			// One row for each file downloaded: the two loose files and the zip.
			assertEquals(3, rows(db, "SELECT * FROM files"));
			assertEquals(1, rows(db, "SELECT * FROM packs WHERE pack_name='levels' AND ver=1"));
			assertEquals(0, rows(db, "SELECT * FROM packs WHERE pack_name='null'")); // the loose files' pack is none
			// The update's SQL ran against the same database.
			assertEquals(1, rows(db, "SELECT * FROM tuning WHERE value='2'"));
		}

		// The next check: the files held are up to date.
		heard.clear();
		// Counts the requests made so far, so that only the second check's requests are examined
		// below.
		int requests = server.requests().size();
		LiveTuningUpdateManager.resumeAfterNLT();
		check();
		NuTestSupport.waitFor(() -> heard.contains("success"));
		NuTestSupport.waitFor(() -> !serviceRunning());
		assertFalse(heard.contains("update found"));
		List<UniteServer.Request> later = server.requests().subList(requests, server.requests().size());
		// A single request, the check itself, with no downloads.
		assertEquals(1, later.size());
		// Its json lists the three files held, one entry each.
		assertEquals(3, new JSONArray(later.get(0).params.get("json")).length());
		assertEquals("2", later.get(0).params.get("appver"));
		// A file whose pack has no row gives a CRC of 0.
		assertEquals(0, SQLDBManager.getFilesDB_FileCRC("packs/levels/9.txt", "no-such-pack")); // a pack without a row
	}

	@Test
	public void unzip2MakesTheFoldersOfItsEntriesAndAMissingArchiveFails() throws Exception {
		File archive = new File(activity.getCacheDir(), "levels.zip");
		Files.write(archive.toPath(), zip("levels/1.txt", "level one"));
		File out = new File(activity.getCacheDir(), "out");
		assertTrue(new Decompress(archive.getPath(), out.getPath()).unzip2());
		assertEquals("level one", new String(Files.readAllBytes(new File(out, "levels/1.txt").toPath()),
				StandardCharsets.UTF_8));
		String missing = new File(activity.getCacheDir(), "none.zip").getPath();
		// With ||, the second call runs only if the first returned false, so both must return
		// false for the assertion to pass.
		assertFalse(new Decompress(missing, out.getPath()).unzip2() || new Decompress(missing, out.getPath()).unzip());
	}
}
