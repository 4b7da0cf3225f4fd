// Stand-in for the Unite push endpoint (SDR[PushNotification]): keeps the C2DM registration ids that games
// register (action=register) and drops those they unregister (action=unregister).
package com.zenlelor.host;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class PushService {
	private final Set<String> registrations = Collections.synchronizedSet(new LinkedHashSet<String>());

	public PushService(UniteServer server) {
		server.handle("/PushNotification", request -> {
			String id = request.params.get("registration_id");
			String action = request.params.get("action");
			if (id == null || id.isEmpty()) {
				return new UniteServer.Response(400, "{\"result\":false}");
			}
			if ("register".equals(action)) {
				registrations.add(id);
			} else if ("unregister".equals(action)) {
				registrations.remove(id);
			} else {
				return new UniteServer.Response(400, "{\"result\":false}");
			}
			return new UniteServer.Response(200, "{\"result\":true,\"registered\":" + registrations.size() + "}");
		});
	}

	public Set<String> registrations() {
		return registrations;
	}
}
