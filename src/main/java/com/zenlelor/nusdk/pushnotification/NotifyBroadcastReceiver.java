/*
 * Routes a notify intent by its action to one of three displays. A toast shows ALERT_body; an
 * alert dialog starts NotificationActivityDialog with all extras copied; a status-bar notification
 * opens the configured main class with the main icon. It does not extend BroadcastReceiver, so the
 * system never delivers to it, and callers must invoke the static onReceive directly.
 */
package com.zenlelor.nusdk.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenlelor.nusdk.core.NuCore;

//**************************************************************************************************/
// CLASS: NotifyBroadcastReceiver
//
// 
//**************************************************************************************************/
public class NotifyBroadcastReceiver {
	public static final String NOTIFY_ALERT_DIALOG = "namco.wireless.push.notify.ALERT_DIALOG";
	public static final String NOTIFY_STATUS_BAR = "namco.wireless.push.notify.STATUS_BAR";
	public static final String NOTIFY_TOAST = "namco.wireless.push.notify.TOAST";
	
	//**********************************************************************************************/
	// METHOD: onReceive(Context, Intent)
	//
	// 
	//**********************************************************************************************/
	public static void onReceive(Context context, Intent intent) {
		String strAction = intent.getAction();
		Bundle extras = intent.getExtras();
		
		// An intent whose action matches none of the three constants shows nothing.
		if (strAction.equals(NOTIFY_TOAST)) {
			NotificationMessage.showToast(context, extras.getString("ALERT_body"));
		} else if (strAction.equals(NOTIFY_ALERT_DIALOG)) {
			
			Intent dialogIntent = new Intent(context, NotificationActivityDialog.class);
			// NEW_TASK is required because the context may not be an activity, and starting an
			// activity from a non-activity context needs it.
			dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			dialogIntent.putExtras(intent.getExtras());
			context.startActivity(dialogIntent);
		} else if (strAction.equals(NOTIFY_STATUS_BAR)) {
			NotificationMessage.showStatusBar(context, NuCore.getConfigInfo().MAIN_CLASS
					,NuCore.getConfigInfo().MAIN_ICON, 
					extras.getString("ALERT_title"), 
					extras.getString("ALERT_body"));
		}

	}
}
