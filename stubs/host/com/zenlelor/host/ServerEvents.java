// Stand-in for the Unite ServerEvents endpoint (SDR[ServerEvents]): records each event the SDK sends, with its
// values, and answers how many it holds.
package com.zenlelor.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ServerEvents {
	private final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public ServerEvents(UniteServer server) {
		server.handle("/ServerEvents", request -> {
			if (!request.params.containsKey("type")) {
				return new UniteServer.Response(400, "{\"result\":false}");
			}
			events.add(request.params);
			return new UniteServer.Response(200, "{\"result\":true,\"events\":" + events.size() + "}");
		});
	}

	/** The types of the events received, in order. */
	public List<String> types() {
		List<String> types = new ArrayList<String>();
		synchronized (events) {
			for (Map<String, String> event : events) {
				types.add(event.get("type"));
			}
		}
		return types;
	}

	/** The first event of the type, or null. */
	public Map<String, String> first(String type) {
		synchronized (events) {
			for (Map<String, String> event : events) {
				if (type.equals(event.get("type"))) {
					return event;
				}
			}
		}
		return null;
	}
}
