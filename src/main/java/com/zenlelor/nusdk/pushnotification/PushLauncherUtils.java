package com.zenlelor.nusdk.pushnotification;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

//**************************************************************************************************/
// CLASS: PushLauncherUtils
//
// Turns a push message into the notification its alert type asks for.
//**************************************************************************************************/
public class PushLauncherUtils {
	public static final String KEY_TYPE = "type";
	public static final String KEY_TITLE = "title";
	public static final String KEY_BODY = "body";
	public static final String KEY_BUTTONS = "buttons";
	public static final String KEY_CAMPAIGN_ID = "campaign_id";

	//**************************************************************************************************/
	// METHOD: parseJSONMessage(Context, JSONObject)
	//
	// Reads the alert type, title, body and buttons of the message and hands them to
	// NotifyBroadcastReceiver: a dialog, a toast or a status-bar notification; a silent message shows nothing.
	//**************************************************************************************************/
	public static void parseJSONMessage(Context context, JSONObject message) throws JSONException {
		// Recorded before the enable check, so the campaign id is kept even while push is off; 0
		// when the message has none.
		AbstractC2DMPushNotificationReceiver.setCampaignId(message.optInt(KEY_CAMPAIGN_ID, 0));
		if (!AbstractC2DMPushNotificationReceiver.bEnablePush) {
			return;
		}
		String action;
		// getInt throws JSONException when type is missing or not a number, and the exception goes
		// to the caller.
		switch (message.getInt(KEY_TYPE)) {
		case AbstractC2DMPushNotificationReceiver.ALERT_DIALOG:
			action = NotifyBroadcastReceiver.NOTIFY_ALERT_DIALOG;
			break;
		case AbstractC2DMPushNotificationReceiver.ALERT_TOAST:
			action = NotifyBroadcastReceiver.NOTIFY_TOAST;
			break;
		case AbstractC2DMPushNotificationReceiver.ALERT_STATUSBAR:
			action = NotifyBroadcastReceiver.NOTIFY_STATUS_BAR;
			break;
		// Any type other than the three above shows nothing, not only ALERT_SILENT.
		default:
			return; // ALERT_SILENT: the payload alone
		}
		Intent intent = new Intent(action);
		// The title may be missing and gives an empty string; the body is required and getString
		// throws without it.
		intent.putExtra("ALERT_title", message.optString(KEY_TITLE));
		intent.putExtra("ALERT_body", message.getString(KEY_BODY));
		// Without a buttons value the notification gets BTN_CLOSE.
		intent.putExtra("ALERT_nbuttons", message.optInt(KEY_BUTTONS, AbstractC2DMPushNotificationReceiver.BTN_CLOSE));
		// A direct call rather than a broadcast, so the notification is handled on the caller's
		// thread.
		NotifyBroadcastReceiver.onReceive(context, intent);
	}
}
