package com.zenlelor.util.notification;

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

public class NotificationUtil {
	class Type {
		public static final int SILENT = -1;
		public static final int DIALOG = 0;
		public static final int TOAST = 1;
		public static final int STATUSBAR = 2;
	}

	private NotificationUtil() {
	}
	/**
	 * The dialog cannot be cancelled, so only OK closes it. A null listener falls back to a plain
	 * dismiss.
	 */
	public static void showOKDialog(Activity activity, int iconId, String title, String message, final DialogInterface.OnClickListener clickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		if (clickListener != null) {
			builder.setNeutralButton("OK", clickListener);
		} else {
			builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		AlertDialog alert = builder.create();
		// -1 means no icon.
		if (iconId != -1) {
			alert.setIcon(iconId);
		}
		alert.setTitle(title);
		// The message goes in its own TextView so it can be centred horizontally.
		TextView tv = new TextView(activity);
		tv.setText(message);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		alert.setView(tv);
		alert.show();
	}
	public static void showOKDialog(final Activity activity, int iconId, String title, String message, final boolean exitOnOK) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		// With exitOnOK, OK finishes the whole activity instead of just closing the dialog.
		if (exitOnOK) {
    		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
    			@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			});
		} else {
    		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		AlertDialog alert = builder.create();
		if (iconId != -1) {
			alert.setIcon(iconId);
		}
		alert.setTitle(title);
		TextView tv = new TextView(activity);
		tv.setText(message);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		alert.setView(tv);
		alert.show();
	}

    public static void showStatusBar(Context context, Class<?> onClickActivity, int icon, String tickerText, String contentTitle, String contentText) {
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	Intent notificationIntent = new Intent(context.getApplicationContext(), onClickActivity);
        notificationIntent.putExtra("onClick", 0);
        // Request code 0 and the fixed notify id 1 make each call replace the previous status-bar
        // notification rather than adding another.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
        notification.setLatestEventInfo(context.getApplicationContext(), contentTitle, contentText, contentIntent);
        // Auto-cancel removes the notification once tapped. Plain assignment clears any other
        // flags.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(1, notification);    	
    }
    public static void showStatusBar(Context context, Class<?> onClickActivity, int icon, String contentTitle, String contentText) {
    	// Supplies the default ticker text.
    	showStatusBar(context, onClickActivity, icon, "New Alert, Click me!", contentTitle, contentText);
    }
    
    public static void showToast(Context context, String text) {
    	Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
