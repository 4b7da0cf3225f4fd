/*
 * Launches the game from the start and checks the launcher path. The screens must be
 * StartupActivity, DRMLicensing and GameActivity, in that order. The test also checks the unpacked
 * settings file under the app's data directory, the write folder, and the build type the engine is
 * told.
 */
package com.briverio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlelor.host.EngineStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameLaunchTest {

	private Device device;

	@Before
	public void setUp() throws Exception {
		device = new Device();
	}

	@After
	public void tearDown() {
		device.stop();
	}

	@Test
	public void theLauncherUnpacksTheDataAndOpensTheGameThroughTheLicenceGate() throws Exception {
		GameActivity game = device.launch();

		assertEquals(List.of("StartupActivity", "DRMLicensing", "GameActivity"), device.screens);
		File settings = new File(game.getApplicationInfo().dataDir, "rog/settings.cfg");
		assertTrue(new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8).contains("music=on"));
		// The write folder is the data directory itself, which is why the settings are read from
		// dataDir/rog/settings.cfg.
		assertEquals(GameActivity.writeFolderPath, game.getApplicationInfo().dataDir);
		assertTrue(EngineStandIn.calls().contains("InputMgr.SetBuildType(0)"));
	}
}
