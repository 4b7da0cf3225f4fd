/*
 * Subclasses the abstract C2DM receiver with the game's package and activity, and turns its
 * register and unregister hooks into requests to the push server. Both hooks share sendToServer,
 * which looks up the module's server URL from NuCore. It then sends the action and registration id
 * as query parameters with the Unite header and encryption keyed by the game key, and blocks for
 * the response before closing the connection. Custom payloads are only logged, together with the
 * campaign id the base class holds.
 */
package com.zenlelor.nusdk.pushnotification;

import android.content.Context;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.util.JSONMessagePayload;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.net.WebConnection;

//**************************************************************************************************/
// CLASS: PushNotificationReceiver
//
// The game's C2DM service: keeps the game's registration with the Unite push server.
//**************************************************************************************************/
public class PushNotificationReceiver extends AbstractC2DMPushNotificationReceiver {
	private static final String TAG = "C2DM_REGID";

	public PushNotificationReceiver() {
		super("PushNotificationReceiver", "com.vellafen.riseofglory", ".GameActivity");
	}

	@Override
	protected void onProcessCustomPayloadToImplement(JSONMessagePayload JPayload) {
		UtilLog.d(TAG, "custom payload of campaign " + getCampaignId());
	}

	@Override
	protected void registerWithServerToImplement(Context context, String deviceRegistrationID) {
		sendToServer("register", deviceRegistrationID);
	}

	@Override
	protected void unregisterWithServerToImplement(Context context, String deviceRegistrationID) {
		sendToServer("unregister", deviceRegistrationID);
	}

	private static void sendToServer(String action, String deviceRegistrationID) {
		String url = NuCore.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.PushNotification));
		// A null URL, which the log ties to an uninitialised core, drops the request with an error
		// log; nothing here retries it.
		if (url == null) {
			UtilLog.e(TAG, "No push server to " + action + " with: the core is not initialised.");
			return;
		}
		WebConnection connection = new WebConnection();
		connection.addUniteInitHeader();
		connection.enableEncryption(true);
		connection.setEncryptionKey(NuCore.getGameKey());
		connection.sendRequest(url + "?action=" + action + "&registration_id=" + deviceRegistrationID);
		// The reply is awaited before the connection stops, so the calling thread is held for the
		// whole round trip.
		connection.waitForServerResponse();
		connection.stopConnection();
	}
}
