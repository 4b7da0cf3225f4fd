/*
 * Reports no free space to the update and checks that it is refused before any content is fetched.
 * Once space is reported, a later check installs it.
 */
package com.zenlelor.nusdk.livetuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.briverio.nusdk.GameSettingsNuSdk;
import com.zenlelor.nusdk.NuTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

public class LiveTuningNoFreeSpaceTest extends LiveTuningTestBase {

	@Test
	public void anUpdateLargerThanTheFreeSpaceIsRefused() throws Exception {
		// registerStats takes total, free and available blocks, so 100000 blocks with 0 free
		// leaves no room for any download.
		ShadowStatFs.registerStats(activity.getFilesDir(), 100000, 0, 0);
		content.putFile("news.txt", "Spring event".getBytes(StandardCharsets.UTF_8), false);
		check();

		failsWith(openBusyScreen(), "Not enough memory");
		assertFalse(new File(activity.getFilesDir(), "live/news.txt").exists());
		// No path under /content/ was requested, so the refusal happens before downloading.
		assertEquals(0, server.requests().stream().filter(r -> r.path.startsWith("/content/")).count());

		// Once there is room, the next check installs it.
		ShadowStatFs.registerStats(activity.getFilesDir(), 100000, 50000, 50000);
		check();
		BusyStateActivity screen = openBusyScreen();
		TextView info = screen.findViewById(GameSettingsNuSdk.BS_INFO_TEXT);
		NuTestSupport.waitFor(() -> info.getText().toString().equals("Update complete.\nYour game is up to date."));
		confirm(screen);
		assertEquals("Spring event", new String(Files.readAllBytes(new File(activity.getFilesDir(), "live/news.txt")
				.toPath()), StandardCharsets.UTF_8));
	}
}
