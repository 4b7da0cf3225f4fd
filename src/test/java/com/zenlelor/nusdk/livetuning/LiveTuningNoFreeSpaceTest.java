package com.zenlelor.nusdk.livetuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

public class LiveTuningNoFreeSpaceTest extends LiveTuningTestBase {

	@Test
	public void anUpdateLargerThanTheFreeSpaceIsRefused() throws Exception {
		ShadowStatFs.registerStats(activity.getFilesDir(), 100000, 0, 0);
		content.putFile("news.txt", "Spring event".getBytes(StandardCharsets.UTF_8), false);
		check();

		failsWith(openBusyScreen(), "Not enough memory");
		assertFalse(new File(activity.getFilesDir(), "live/news.txt").exists());
		assertEquals(0, server.requests().stream().filter(r -> r.path.startsWith("/content/")).count());
	}
}
