/*
 * Reads Flurry reports from the log lines tagged "Flurry". The version line must appear exactly
 * once and name the Google Play store, even after a second launch in the same process. An engine
 * event with two parameter names and values must arrive as "name {k=v, ...}".
 */
package com.briverio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Flurry reporting: the version once per process (a class, and so a process, of its own), and the engine's events. */
@RunWith(RobolectricTestRunner.class)
public class FlurryReportTest {

	private Device device;

	@Before
	public void setUp() throws Exception {
		device = new Device();
		device.launch();
	}

	@After
	public void tearDown() {
		device.stop();
	}

	private static List<String> flurry() {
		return ShadowLog.getLogsForTag("Flurry").stream().map(log -> log.msg).toList();
	}

	@Test
	public void theVersionIsReportedOnceAndTheEnginesEventsReachFlurry() throws Exception {
		List<String> versions = flurry().stream().filter(message -> message.startsWith("Version ")).toList();
		assertEquals(1, versions.size());
		assertTrue(versions.get(0), versions.get(0).contains("Store=GooglePlay"));
		// A second launch must not report the version again, so the count stays at 1.
		device.launch(); // the game started again in the same process
		assertEquals(1, flurry().stream().filter(message -> message.startsWith("Version ")).count());

		// The 2 is the parameter count: the names "level" and "time" pair with the values "3" and
		// "95", and the null slots are unused.
		NDKJavaLink.FlurryLogEvent("level_complete", 2, "level", "time", null, null, "3", "95", null, null);
		// The newest log line is the event just sent.
		String event = flurry().get(flurry().size() - 1);
		assertTrue(event, event.startsWith("level_complete {") && event.contains("level=3")
				&& event.contains("time=95"));
	}
}
