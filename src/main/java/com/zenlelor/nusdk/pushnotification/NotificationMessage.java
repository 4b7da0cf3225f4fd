/*
 * Static helpers that show push content as a modal dialog on an activity, a status-bar
 * notification or a short toast. showDialog chooses its buttons from the type code, reports clicks
 * through NuCore and finishes the hosting activity. showStatusBar posts a notification that opens
 * a given activity class, using localized ticker text unless one is passed in. The nested classes
 * hold the integer codes, and the private constructor keeps the class from being instantiated.
 */
package com.zenlelor.nusdk.pushnotification;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.util.LocalizedString.LocalizedStringManager;
import com.zenlelor.util.log.UtilLog;

//**************************************************************************************************/
// CLASS: NotificationMessage
//
// 
//**************************************************************************************************/
class NotificationMessage {
	class Type {
		public static final int DIALOG = 0;
		public static final int TOAST = 1;
		public static final int STATUSBAR = 2;
		public static final int SILENT = -1;
	}
	
	public class DialogButtonType {
		public static final int CLOSE = 0;
		public static final int CLOSE_AND_VIEW = 1;
	}



	//**************************************************************************************************/
	// CONSTRUCTOR: NotificationMessage()
	//
	// 
	//**************************************************************************************************/
	private NotificationMessage() {
	}

	//**************************************************************************************************/
	// METHOD: showDialog(Activity, int, String, String, int)
	//
	// 
	//**************************************************************************************************/

	public static void showDialog(final Activity activity, int iconId, String errorTitle, String errorMsg, int type) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		// Not cancelable, so the back key cannot dismiss it; only the buttons close it, and each
		// one finishes the activity.
		alertBuilder.setCancelable(false);	

		int dialogButtonType = type;
		// The one-button setting applies only while in application; otherwise the type passed in
		// decides the buttons.
		if(NuCore.isInApplication() && AbstractC2DMPushNotificationReceiver.oneButtonPush())
			dialogButtonType = DialogButtonType.CLOSE;

		switch(dialogButtonType) {
		case DialogButtonType.CLOSE_AND_VIEW:
			alertBuilder.setPositiveButton(LocalizedStringManager.getLocalizedString("VIEW_BUTTON"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					UtilLog.d("test", "Button 'View' pressed");
					// Targets the configured MAIN_CLASS with an onClick extra of 0, the same extra
					// that the status-bar notification uses.
					Intent intent = new Intent(activity, NuCore.getConfigInfo().MAIN_CLASS); // Intent for activity to launch. 
					intent.putExtra("onClick", 0);

					// Check if in or out of app
					if(NuCore.isInApplication()){
						UtilLog.d("test", "IN app");
						NuCore.sendPushClickEvent();
						activity.finish();
					} else{
						UtilLog.d("test", "OUT app");						
						NuCore.sendPushClickEvent();
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						activity.startActivity(intent);	
						activity.finish();
					} 							
				}
			});

			alertBuilder.setNegativeButton(LocalizedStringManager.getLocalizedString("CLOSE_BUTTON"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					UtilLog.d("test", "Button 'Close' pressed");

					// Close reports the click request only when the app is in application and
					// NuCore's init has succeeded.
					if(NuCore.isInApplication() && NuCore.isInitSuccessfull()){	
						NuCore.sendPushClickEventRequest();
					}

					activity.finish();
				}
			});

			break;

		case DialogButtonType.CLOSE:
			alertBuilder.setNeutralButton(LocalizedStringManager.getLocalizedString("OK_BUTTON"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					UtilLog.d("test", "Button 'OK' pressed");

					if(NuCore.isInApplication()){
						UtilLog.d("test", "IN app");
					}else{
						UtilLog.d("test", "OUT app");						
					}

					if(NuCore.isInApplication() && NuCore.isInitSuccessfull()){	
						NuCore.sendPushClickEventRequest();
					}

					activity.finish();
				}
			});
			break;
		}




		AlertDialog alertDialog = alertBuilder.create();
		// -1 means no icon is set.
		if (iconId != -1) alertDialog.setIcon(iconId);
		alertDialog.setTitle(errorTitle);
		// The message is placed in a TextView as the dialog's view so it can be centred
		// horizontally.
		TextView textView = new TextView(activity);
		textView.setText(errorMsg);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		alertDialog.setView(textView);
		alertDialog.show();

	}

	//**************************************************************************************************/
	// METHOD: showStatusBar(Context, Class<?>, int, String, String, String)
	//
	// 
	//**************************************************************************************************/
	public static void showStatusBar(Context context, Class<?> activityClass, int iconId, String tickerText, String contentTitle, String contentText) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = iconId;
		Intent notificationIntent = new Intent(context.getApplicationContext(), activityClass); // Intent for activity to launch. 
		notificationIntent.putExtra("onClick", 0);
		long when = System.currentTimeMillis();

		// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the latest extras are the
		// ones delivered.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		Notification notification = new Notification(icon, tickerText, when);
		notification.setLatestEventInfo(context.getApplicationContext(), contentTitle, contentText, contentIntent);
		// The notification removes itself once the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		// The fixed id 1 makes each new notification replace the previous one instead of stacking.
		final int SUVY_ID = 1;
		mNotificationManager.notify(SUVY_ID, notification);
	}
	
	//**************************************************************************************************/
	// METHOD: showStatusBar(Context, Class<?>, int, String, String)
	//
	// 
	//**************************************************************************************************/
	public static void showStatusBar(Context context, Class<?> activityClass, int iconId, String contentTitle, String contentText) {
		
		// The ticker text is the localized ALERT_TEXT string.
		String tickerText = LocalizedStringManager.getLocalizedString("ALERT_TEXT");
		
		NotificationMessage.showStatusBar(context, activityClass, iconId, tickerText, contentTitle, contentText);
	}

	//**************************************************************************************************/
	// METHOD: showToast(Context, String)
	//
	// 
	//**************************************************************************************************/

	public static void showToast(Context context, String msg) {
		// The toast uses the short display duration.
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
