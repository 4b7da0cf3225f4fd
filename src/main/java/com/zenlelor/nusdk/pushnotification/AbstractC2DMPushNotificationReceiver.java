/*
 * Runs C2DM registration, retry and message intents on an IntentService worker thread and hands
 * the results to abstract hooks that a subclass implements. C2DMBroadcastReceiver calls
 * runIntentInService, which takes a shared partial wake lock and starts PushNotificationReceiver.
 * onHandleIntent then dispatches on the action and releases that lock in finally, so each acquire
 * is paired with one handled intent. register waits on its own thread until NuCore reports a
 * successful init, then asks the gsf package to register with SENDER_ID; the answer comes back as
 * a REGISTRATION intent for handleRegistration. Static fields hold the sender id, package and
 * activity names, the campaign id and the button mode that other classes read.
 */
package com.zenlelor.nusdk.pushnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;

import com.zenlelor.nusdk.core.NuCallBack;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.util.JSONMessagePayload;
import com.zenlelor.util.log.UtilLog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Abstract class.
 * Receives messages and registration events from the C2DM cloud and hands them
 * to the subclass implementation.
 *
 */

public abstract class AbstractC2DMPushNotificationReceiver extends IntentService {
	public static final int BTN_CLOSE = 0;
	public static final int BTN_CLOSE_AND_VIEW = 1;
	
	public static final int ALERT_FAILED = -1;
	public static final int ALERT_DIALOG = 0;
	public static final int ALERT_TOAST = 1;
	public static final int ALERT_STATUSBAR = 2;
	public static final int ALERT_SILENT = 999;
	
	private static final String TAG = "C2DM_REGID";
	
	/**
	 * MAIN_PACKAGE and MAIN_ACTIVITY are set by init from the activity, while mMainPackage and
	 * mMainActivity are set by the constructor and are what the getters return.
	 */
	protected static String MAIN_PACKAGE;
	private static String mMainPackage;
	
	protected static String MAIN_ACTIVITY;
	private static String mMainActivity;
	
	protected static String SENDER_ID = "push.sender@mail.example"; // Use your google account. 
	
	private static final String WAKELOCK_KEY = "namco.wireless.push.C2DMWakeLock";
	private static final String PROCESS_WAKELOCK_KEY_ROOT = "namco.wireless.push.MessageProcWakeLock";
	/**
	 * Created lazily once and shared by all intents. Wake locks are reference-counted by default,
	 * so each acquire in runIntentInService needs the one release in onHandleIntent.
	 */
	private static PowerManager.WakeLock mWakeLock;
	/**
	 * Incremented for each received message and appended to the processing wake-lock tag, so the
	 * third message gets the tag root plus "3".
	 */
	private static int iMessageCount = 0;
	
	public static final String ERR_INVALID_SENDER = "INVALID_SENDER";
	public static final String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
	public static final String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";
	public static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	public static final String ERR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
	public static final String ERR_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";
	public static final String ERR_INVALID_PARAMETERS = "INVALID_PARAMETERS";
	
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String C2DM_RETRY = "com.google.android.c2dm.intent.RETRY";
	private static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	protected static Context m_mainActivity = null;
	
	public static boolean bEnablePush = true;
	
	private static int nCampaignId = 0;
	
	//**************************************************************************************************/
	// METHOD: init(Activity)
	//
	// 
	//**************************************************************************************************/
	public static void init(Activity mainActivity) {
		// A null activity is reported through NuCore's error listener rather than thrown, and the
		// previously stored values stay in place.
		if(mainActivity == null) {
			NuCore.notifyErrorListener(new PushNotificationErrors.Initialize("AbstractC2DMPushNotificationReceiver.init: Passed Activity is null."));
		} else {
			m_mainActivity = mainActivity;
			MAIN_PACKAGE = mainActivity.getPackageName();
			// For an activity class named MainActivity this stores ".MainActivity".
			MAIN_ACTIVITY = "." + mainActivity.getClass().getSimpleName();
		}
	}
	
	static boolean m_bPushNotificationOneButton = false;
	//**************************************************************************************************/
	// METHOD: setOneButtonPush(boolean)
	//
	// 
	//**************************************************************************************************/	
	public static void setOneButtonPush(boolean one) {
		// Read by NotificationMessage.showDialog, which forces a single OK button when NuCore
		// reports the app is in application.
		m_bPushNotificationOneButton = one;
	}
	public static boolean oneButtonPush() {
		return m_bPushNotificationOneButton;
	}
	
	/**
	 * Constructor.
	 * @param senderId name passed on to the IntentService.
	 */
	public AbstractC2DMPushNotificationReceiver(String senderId, String mainPackage, String mainActivity) {
		// The IntentService name given here is also used to name its worker thread.
		super(senderId);

		// These are static, so the most recently constructed instance determines what
		// getMainPackage and getMainActivity return.
		mMainPackage = mainPackage;
		mMainActivity = mainActivity;
	}
	public static int getCampaignId() {
		return nCampaignId;
	}
	public static void setCampaignId(int id) {
		nCampaignId = id;
	}
	public static String getMainPackage() {
		return mMainPackage;
	}
	public static String getMainActivity() {
		return mMainActivity;
	}
	public static String getSenderID() {
		return SENDER_ID;
	}
	
	/**
	 * Processes the custom payload of a received message on a worker thread.
	 */
	protected abstract void onProcessCustomPayloadToImplement(JSONMessagePayload JPayload);
	/**
	 * Handle a message from the C2DM server.
	 */
	private void onMessage(Context context, Intent intent) {
		UtilLog.d(TAG, "onMessage() called");
		iMessageCount++;
		Bundle extras = intent.getExtras();
		// Only messages with a "testdata" extra are processed; any other message is counted and
		// then ignored.
		if (extras != null && extras.get("testdata") != null)
		{
			String msg = (String)extras.get("testdata");
			try {
				// Loads NU strings from this context on first use, before PushLauncherUtils parses
				// the message.
				if (!NuCore.isNUStringsLoaded()) {
					NuCore.initNUStrings(context);
				}
				final JSONObject JObject = new JSONObject(msg);
				UtilLog.d(TAG,"onMessage> " + msg);
				PushLauncherUtils.parseJSONMessage(context, JObject);
				PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
				// A separate lock is needed because processing continues on its own thread after
				// onHandleIntent returns and releases the shared lock.
				final PowerManager.WakeLock procWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,PROCESS_WAKELOCK_KEY_ROOT + iMessageCount);
				procWakeLock.acquire();
				// Keep the device awake until the payload has been processed.
				Thread procWakeLockThread = new Thread(new Runnable() {
					public void run() {
						// The subclass hook runs off the service worker thread, and the lock is
						// released once it returns.
						onProcessCustomPayloadToImplement(new JSONMessagePayload(JObject));
						procWakeLock.release();
					}
				});
				procWakeLockThread.setName("C2DMPushNotificationReceiver-procWakeLockThread");
				procWakeLockThread.start();
			} catch (JSONException e) {
				UtilLog.d(TAG,"parseJSONMessage> EXCEPTION: " + e.getMessage());
			}
		}

	}
	/**
	 * Passes the registration id to the game's server.
	 */
	protected abstract void registerWithServerToImplement(Context context, String deviceRegistrationID);
	protected abstract void unregisterWithServerToImplement(Context context, String deviceRegistrationID);
	
	private void onRegisterFailure(Context context, String error)
	{
		// Only broadcasts a UI-update action; the error string is not passed along.
		context.sendBroadcast(new Intent("com.google.ctp.UPDATE_UI"));
	}

	/**
	 * Handle successful registration from the C2DM server.
	 * @throws IOException 
	 */
	private void onRegisterSuccess(Context context, String registrationId) throws IOException {
		registerWithServerToImplement(context, registrationId);
		
	}

	/**
	 * Handle unregister event from the C2DM server.
	 */
	private void onUnregistered(Context context)
	{
		// The id is read before it is cleared, so the subclass still receives the old registration
		// id.
		String deviceRegistrationID = C2DMessaging.getRegistrationId(context);
        // Remove registration id from preference.
        C2DMessaging.clearRegistrationId(context);
		unregisterWithServerToImplement(context, deviceRegistrationID);
	}

	/**
	 * Handle intent from the operating system.
	 */
	@Override
	public final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		try {
			// Unrecognised actions do nothing, but they still reach the finally block and release
			// the wake lock.
			if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
				handleRegistration(context, intent);
			} else if (C2DM_INTENT.equals(intent.getAction())) {
				onMessage(context, intent);
			} else if (C2DM_RETRY.equals(intent.getAction())) {
				// The retry alarm scheduled in handleRegistration arrives here and restarts the
				// whole registration.
				register(context);
			}
		} finally {
			//Stop the #1 clock (see runIntentInService).
			mWakeLock.release();
		}
	}
	
	/**
	 * Handle incoming broadcasts from operating system.
	 */
	public static void runIntentInService(Context context, Intent intent) {
		//Start the #1 clock.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,WAKELOCK_KEY);
		}
		// Acquired before startService so the device stays awake until onHandleIntent's finally
		// block releases the lock.
		mWakeLock.acquire();

		// Retargets the incoming broadcast to the concrete PushNotificationReceiver service,
		// keeping its action and extras.
		intent.setClassName(context, PushNotificationReceiver.class.getName());
		context.startService(intent);
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(EXTRA_ERROR);
		String removed = intent.getStringExtra(EXTRA_UNREGISTERED);

		UtilLog.d(TAG, "dmControl: registrationId = " + registrationId + ", error = " + error + ", removed = " + removed);

		// An unregistered extra takes precedence over an error, and an error over a registration
		// id.
		if (removed != null) {
			// Remember we are unregistered
			onUnregistered(context);
			return;
		} else if (error != null) {
			// we are not registered, can try again
			C2DMessaging.clearRegistrationId(context);
			// Registration failed
			UtilLog.e(TAG, "Registration error " + error);
			onRegisterFailure(context, error);

			// SERVICE_NOT_AVAILABLE can be retried later.
			if (ERR_SERVICE_NOT_AVAILABLE.equals(error)) {
				// With a stored backoff of 30000 ms, the retry fires 30 s from now and 60000 ms is
				// stored for the next failure.
				long backoffTimeMs = C2DMessaging.getBackoff(context);

				UtilLog.d(TAG, "Scheduling registration retry, backoff = " + backoffTimeMs);

				Intent retryIntent = new Intent(C2DM_RETRY);
				// With the same action, request code and flags, the same PendingIntent is
				// returned, so AlarmManager.set replaces any pending retry instead of adding
				// another.
				PendingIntent retryPIntent = PendingIntent.getBroadcast(context,
						0 /* requestCode */, retryIntent, 0 /* flags */);

				AlarmManager am = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				// Elapsed realtime ignores wall-clock changes, and the WAKEUP type wakes the
				// device to deliver the retry.
				am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + backoffTimeMs,
						retryPIntent);

				// Next retry should wait longer.
				backoffTimeMs *= 2;
				C2DMessaging.setBackoff(context, backoffTimeMs);
			}
		} else {
			try {
				// The id is stored before the hook runs, so C2DMessaging already returns it while
				// the subclass contacts its server.
				C2DMessaging.setRegistrationId(context, registrationId);
				onRegisterSuccess(context, registrationId);
			} catch (IOException ex) {
				UtilLog.e(TAG, "Registration error " + ex.getMessage());
			}
		}
	}

	public static void setPushCallback(NuCallBack cb) {
		NuCore.setPushCallback(cb);
	}
	
	/**
	 * Register device once the core has been initialized.
	 */
	public static void register(final Context context) {
		// Polls every 3 seconds on a new thread until NuCore's init succeeds, so the caller is
		// never blocked.
		new Thread() {
			public void run() {
				while (!NuCore.isInitSuccessfull()) {
					try {
						Thread.sleep(3000);
					} catch (Exception e){}
				}
				// Use the Android 2.2 routine
				if (Build.VERSION.SDK_INT >= 8) {
					Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
					intent.setPackage("com.google.android.gsf");
					// The "app" extra carries a PendingIntent that identifies this application to
					// the registration service.
					intent.putExtra("app", PendingIntent.getBroadcast(context, 0,
							new Intent(), 0));
					intent.putExtra("sender", SENDER_ID);
					context.startService(intent);
				}
			}
		}.start();
	}
	
	/**
	 * Unregister the device.
	 */
	public static void unregister(Context context) {
		// If init has not succeeded the call does nothing and is not retried.
		if(NuCore.isInitSuccessfull()){
			if (Build.VERSION.SDK_INT >= 8) {
				Intent regIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
				regIntent.setPackage("com.google.android.gsf");
				regIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
				context.startService(regIntent);
			}
		}
	}
	
	public static void changePushSenderID (String senderID) {
		// Affects only later register calls; an existing registration is left unchanged.
		SENDER_ID = senderID;
	}
}
