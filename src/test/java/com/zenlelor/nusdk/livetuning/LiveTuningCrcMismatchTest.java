/*
 * Marks the zip in the levels pack as corrupt and checks that the whole update fails: the busy
 * screen shows the pack error, the zip's entry is not extracted, no file is recorded, and the
 * pack's row is left at version -1.
 */
package com.zenlelor.nusdk.livetuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LiveTuningCrcMismatchTest extends LiveTuningTestBase {

	@Test
	public void aPackFileWhoseCrcDiffersFailsTheUpdateAndNothingIsInstalled() throws Exception {
		content.putPackFile("levels", 1, "packs/levels.zip", zip("levels/1.txt", "level one"), true);
		content.corrupt("packs/levels.zip");
		// The intact file in the same pack is not recorded either.
		content.putPackFile("levels", 1, "packs/bonus.txt", "bonus".getBytes(StandardCharsets.UTF_8), false); // fine
		check();

		failsWith(openBusyScreen(), "Pack download failed.");
		assertFalse(new File(activity.getFilesDir(), "live/packs/levels/1.txt").exists());
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
				new File(activity.getFilesDir(), "database.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
			assertEquals(0, rows(db, "SELECT * FROM files"));
			assertEquals(1, rows(db, "SELECT * FROM packs WHERE pack_name='levels' AND ver=-1"));
		}
	}
}
