/*
 * Tests NuCore's startup against a local UniteServer, and separately the WebConnection and
 * CrypterSession helpers it relies on. Each init test points NuCore at the server's /init URL
 * through a system property, calls onCreate and then init, and blocks on a one-shot latch that the
 * listener releases on the first notify event or on a CoreErrors.Initialize error. Events and
 * errors go into copy-on-write lists because the listener runs while the test thread waits.
 * tearDown stops the server and clears the property, so the next test starts without either.
 */
package com.zenlelor.nusdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenlelor.host.LoopbackServer;
import com.zenlelor.host.UniteServer;
import com.zenlelor.util.net.CrypterSession;
import com.zenlelor.util.net.WebConnection;
import com.zenlelor.util.net.WebConnectionErrors;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NuCoreTest {

	// NUSDKManager's key: NuCore cuts it to the 16-character AES key "YOUR_NUSDK_GAME_".
	private static final String GAME_KEY = "YOUR_NUSDK_GAME_KEY";

	/**
	 * Counts down once, on any notify event or on an Initialize error; other errors, such as a
	 * response error, are recorded without releasing it, so init() waits for the final outcome.
	 */
	private final CountDownLatch answered = new CountDownLatch(1);
	private final List<NuNotifyEvent> events = new CopyOnWriteArrayList<NuNotifyEvent>();
	private final List<NuError> errors = new CopyOnWriteArrayList<NuError>();
	private final NuListener listener = new NuListener() {
		public void onNotify(NuNotifyEvent event) {
			events.add(event);
			answered.countDown();
		}

		public void onError(NuError error) {
			errors.add(error);
			if (error instanceof CoreErrors.Initialize) {
				answered.countDown();
			}
		}
	};

	private UniteServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = new UniteServer("YOUR_NUSDK_GAME_");
		activity = Robolectric.buildActivity(Activity.class).create().get();
	}

	@After
	public void tearDown() {
		server.stop();
		// Clearing the property keeps a later test from inheriting this test's init URL.
		System.clearProperty(NuCore.INIT_URL_PROPERTY);
	}

	private void init() throws InterruptedException {
		NuCore.onCreate(activity);
		NuCore.init(new NuCore.ConfigInfo(Activity.class, 0, "1.0.0-test", GAME_KEY, Config.eMarket.Google), activity,
				listener);
		assertTrue(answered.await(30, TimeUnit.SECONDS));
	}

	@Test
	public void initReachesCoreInitSuccessWithTheDirectory() throws Exception {
		System.setProperty(NuCore.INIT_URL_PROPERTY, server.url("/init"));
		init();

		assertEquals(1, events.size());
		assertTrue(events.get(0) instanceof CoreEvents.CoreInitSuccess);
		assertTrue(NuCore.isInitSuccessfull());
		assertEquals(server.gameId, NuCore.getGameId());
		assertEquals(server.sessionId, NuCore.getSessionId());
		// Each directory key resolves to the server URL with the key as its path, so key K gives
		// server.url("/K").
		for (String key : UniteServer.DIRECTORY_KEYS) {
			assertEquals(server.url("/" + key), NuCore.Servers.getServerUrl(key));
		}
		// A module id maps to a directory key, and for AdBar that key resolves to the /AdBar URL.
		assertEquals(server.url("/AdBar"), NuCore.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.AdBar)));
		// The first recorded request is the init call: app_ver echoes the version passed in
		// ConfigInfo, and unite_ver is fixed at 2.0.
		UniteServer.Request request = server.requests().get(0);
		assertEquals("1.0.0-test", request.params.get("values[app_ver]"));
		assertEquals("2.0", request.params.get("values[unite_ver]"));
	}

	@Test
	public void initWithTheServerDownReportsTheErrorAndStaysOff() throws Exception {
		System.setProperty(NuCore.INIT_URL_PROPERTY, server.url("/init"));
		server.stop();
		init();

		assertTrue(events.isEmpty());
		assertFalse(NuCore.isInitSuccessfull());
		assertTrue(errors.get(errors.size() - 1) instanceof CoreErrors.Initialize);
		// get() throws if no ReceivingResponseError was reported, so its presence is part of the
		// check.
		NuError received = errors.stream().filter(e -> e instanceof WebConnectionErrors.ReceivingResponseError)
				.findFirst().get();
		assertNotEquals(WebConnectionErrors.ERROR_UndefinedError, received.code); // told apart by its id
	}

	@Test
	public void aRequestCompletesToItsCallbackWithItsOwnHeadersAndAnEncryptedOneKeepsItsPath() throws Exception {
		server.handle("/plain", request -> new LoopbackServer.Response(200, "plain"));
		WebConnection first = new WebConnection();
		CountDownLatch completed = new CountDownLatch(1);
		first.sendRequest(server.url("/init?type=UNITE.INIT"), error -> completed.countDown());
		assertTrue(completed.await(20, TimeUnit.SECONDS));
		WebConnection second = new WebConnection();
		second.enableEncryption(true);
		second.setEncryptionKey("YOUR_NUSDK_GAME_");
		second.sendRequest(server.url("/plain")); // no query: the protocol's parameters make one
		second.waitForServerResponse();

		assertEquals("plain", second.getResponseBody());
		// Index 1 is the second connection's request, after the init at index 0; encryption leaves
		// its path as /plain.
		assertEquals("/plain", server.requests().get(1).path);
		// The init answer carries a cookie header and the plain answer does not, so each
		// connection reports only its own response headers.
		assertTrue(first.getResponseHeaders().containsKey("set-cookie"));
		assertFalse(second.getResponseHeaders().containsKey("set-cookie"));
		first.stopConnection();
		second.stopConnection();
	}

	@Test
	public void aBusyConnectionRefusesADownloadAndAStoppedOneEndsItsThread() throws Exception {
		CountDownLatch arrived = new CountDownLatch(2); // the second request's arrival
		server.handle("/slow", request -> {
			arrived.countDown();
			Thread.sleep(500);
			return new LoopbackServer.Response(200, "slow");
		});
		WebConnection connection = new WebConnection();
		// While paused, the connection holds the queued request and counts as busy, so
		// downloadFile returns false without writing to the stream.
		connection.pauseConnection();
		connection.sendRequest(server.url("/slow"));
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		assertFalse(connection.downloadFile(server.url("/slow"), file));
		connection.resumeConnection();
		connection.waitForServerResponse();
		assertEquals("slow", connection.getResponseBody());
		assertEquals(0, file.size());

		connection.sendRequest(server.url("/slow"));
		// The count reaches zero only when the second /slow request reaches the handler, so the
		// stop lands during its 500 ms sleep.
		assertTrue(arrived.await(20, TimeUnit.SECONDS));
		connection.stopConnection(); // while the request runs
		// WebConnection is a thread, and stopping it mid-request must let it end within the
		// 5-second join.
		connection.join(5000);
		assertFalse(connection.isAlive());
	}

	@Test
	public void sessionStreamsEncryptAndDecrypt() throws Exception {
		// The key is given here as raw bytes and to the stream methods as a string; the two round
		// trips show that both forms agree.
		byte[] key = "YOUR_NUSDK_GAME_".getBytes(StandardCharsets.UTF_8);
		CrypterSession session = new CrypterSession();
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		try (OutputStream out = session.encryptOutputStream(sink, "YOUR_NUSDK_GAME_")) {
			out.write("Rise of Glory".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("Rise of Glory", new String(session.decrypt(key, sink.toByteArray()), StandardCharsets.UTF_8));
		byte[] encrypted = session.encrypt(key, "Rise of Glory".getBytes(StandardCharsets.UTF_8));
		assertEquals("Rise of Glory", new String(session.decryptInputStream(new ByteArrayInputStream(encrypted),
				"YOUR_NUSDK_GAME_").readAllBytes(), StandardCharsets.UTF_8));
	}
}
