/*
 * Installs a first update through a full check, then starts a second update whose downloads the
 * content service holds, and presses Back on its busy screen while the download is stalled. The
 * screen first shows the interrupt message. Once downloads are released it fails with the pack
 * error, and the file from the first update stays as it was.
 */
package com.zenlelor.nusdk.livetuning;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.briverio.nusdk.GameSettingsNuSdk;
import com.zenlelor.nusdk.NuTestSupport;
import com.zenlelor.util.LocalizedString.LocalizedStringManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class LiveTuningCancelTest extends LiveTuningTestBase {

	@Test
	public void backWhileALaterUpdateDownloadsCancelsIt() throws Exception {
		content.putFile("news.txt", "Spring event".getBytes(StandardCharsets.UTF_8), false);
		check();
		BusyStateActivity screen = openBusyScreen();
		TextView info = screen.findViewById(GameSettingsNuSdk.BS_INFO_TEXT);
		NuTestSupport.waitFor(() -> info.getText().toString().equals("Update complete.\nYour game is up to date."));
		confirm(screen);

		// A later update, which the player may cancel while it downloads.
		content.putFile("news.txt", "Summer event".getBytes(StandardCharsets.UTF_8), false);
		// Holding downloads keeps the second update in progress long enough for the Back press to
		// land mid-download.
		content.holdDownloads();
		LiveTuningUpdateManager.resumeAfterNLT();
		LiveTuningUpdateManager.startBusyState(); // the game shows the busy screen while it checks
		BusyStateActivity later = openBusyScreen();
		check();
		TextView action = later.findViewById(GameSettingsNuSdk.BS_ACTION_TEXT);
		NuTestSupport.waitFor(() -> action.getVisibility() == View.VISIBLE);
		// Both halves of the key press are sent, as the device would deliver them.
		later.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		later.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TextView laterInfo = later.findViewById(GameSettingsNuSdk.BS_INFO_TEXT);
		NuTestSupport.waitFor(() -> laterInfo.getText().toString()
				.equals("Error\n" + LocalizedStringManager.getLocalizedString("NLT_UPDATE_INTERRUPT")));
		// Once released, the held transfer ends and the screen settles on its final error.
		content.releaseDownloads();
		failsWith(later, "Pack download failed.");
		assertEquals("Spring event", new String(Files.readAllBytes(new File(activity.getFilesDir(), "live/news.txt")
				.toPath()), StandardCharsets.UTF_8));
	}
}
