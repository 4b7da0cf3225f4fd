/*
 * With the server stopped, waits for NuCore's Initialize error, then runs a check with the busy
 * screen shown and expects the no-connectivity message.
 */
package com.zenlelor.nusdk.livetuning;

import com.zenlelor.nusdk.NuTestSupport;
import com.zenlelor.nusdk.core.CoreErrors;

import org.junit.Test;

public class LiveTuningServerDownTest extends LiveTuningTestBase {

	@Test
	public void withoutTheUniteServerTheCheckReportsNoConnectivity() throws Exception {
		server.stop();
		NuTestSupport.initCore(activity);
		// The check starts only after init has failed.
		NuTestSupport.waitFor(() -> NuTestSupport.errors.stream().anyMatch(e -> e instanceof CoreErrors.Initialize));
		check();
		LiveTuningUpdateManager.startBusyState(); // the game shows the busy screen while it checks

		failsWith(openBusyScreen(), "No connectivity!\nPlease check your settings.");
	}
}
