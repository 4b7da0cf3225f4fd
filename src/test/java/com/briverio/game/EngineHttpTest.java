/*
 * Checks that an HTTP request started through Utils.StartAsyncHttpRequest ends in the engine's
 * RequestEnded call with the response body and the request id. A local server echoes what it
 * received. This shows that the device parameter sent as DEVUUID arrives as Utils.Android_ID and
 * that a security_hash parameter was added.
 */
package com.briverio.game;

import com.briverio.game.natives.Utils;
import com.zenlelor.host.EngineStandIn;
import com.zenlelor.host.LoopbackServer;
import com.zenlelor.nusdk.NuTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineHttpTest {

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

	@Test
	public void anEngineHttpRequestEndsWithItsBodyInTheEngine() throws Exception {
		LoopbackServer scores = new LoopbackServer();
		scores.handle("/scores", request -> new LoopbackServer.Response(200,
				"best=1200;device=" + request.params.get("device") + ";signed=" + request.params.containsKey("security_hash")));
		try {
			// The 5 is the request id, which must come back as RequestEnded's second argument.
			Utils.StartAsyncHttpRequest(scores.url("/scores?device=DEVUUID"), 5);
			String expected = "AsyncHttpRequest.RequestEnded(best=1200;device=" + Utils.Android_ID
					+ ";signed=true, 5)";
			NuTestSupport.waitFor(() -> EngineStandIn.calls().contains(expected));
		} finally {
			scores.stop();
		}
	}
}
