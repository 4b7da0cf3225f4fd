package com.zenlelor.nusdk.livetuning;

import com.zenlelor.nusdk.NuTestSupport;

import org.junit.Test;

public class LiveTuningCheckFailsTest extends LiveTuningTestBase {

	@Test
	public void aCheckAnsweredWithAServerErrorOrWithoutTheServerFailsOnTheBusyScreen() throws Exception {
		check(); // a first check, with nothing to update
		// Waits for the service thread to end, so the next check starts on its own.
		NuTestSupport.waitFor(() -> heard.contains("success") && !serviceRunning());

		heard.clear();
		// A server error and no server at all must both give the same message.
		content.failChecks();
		LiveTuningUpdateManager.startBusyState(); // the game shows the busy screen while it checks
		BusyStateActivity screen = openBusyScreen();
		check();
		failsWith(screen, "Download file error. Please retry.");

		heard.clear();
		server.stop();
		LiveTuningUpdateManager.startBusyState();
		screen = openBusyScreen();
		check();
		failsWith(screen, "Download file error. Please retry.");
	}
}
