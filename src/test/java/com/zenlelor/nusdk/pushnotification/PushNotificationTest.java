/*
 * Drives the push receiver with broadcast intents and checks what each message type produces.
 * broadcast sends the intent, waits for the receiver to start a service, asserts that it is
 * PushNotificationReceiver and runs that service on the intent. receive wraps a JSON message in a
 * RECEIVE intent under the testdata extra. Types 1, 2 and 0 end as a toast, a notification with id
 * 1 and a dialog activity, while type 999 shows nothing. Registration intents store the id on the
 * device and on the server, and unregistering clears both.
 */
package com.zenlelor.nusdk.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.zenlelor.host.PushService;
import com.zenlelor.host.ServerEvents;
import com.zenlelor.host.UniteServer;
import com.zenlelor.nusdk.NuTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	private Application application;
	private UniteServer server;

	@Before
	public void setUp() throws Exception {
		application = RuntimeEnvironment.getApplication();
		server = NuTestSupport.startCore(Robolectric.buildActivity(Activity.class).setup().get());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The C2DM service broadcasts the intent; the device starts the push service the receiver asks for. */
	private void broadcast(Intent intent) throws Exception {
		intent.addCategory(application.getPackageName());
		application.sendBroadcast(intent);
		// The service start may come after sendBroadcast returns; peek waits for it without
		// consuming it.
		NuTestSupport.waitFor(() -> shadowOf(application).peekNextStartedService() != null);
		Intent service = shadowOf(application).getNextStartedService();
		assertEquals(PushNotificationReceiver.class.getName(), service.getComponent().getClassName());
		// startCommand(0, 1) runs the service with no flags and start id 1.
		Robolectric.buildService(PushNotificationReceiver.class, service).create().startCommand(0, 1);
	}

	private void receive(JSONObject message) throws Exception {
		broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("testdata", message.toString()));
	}

	@Test
	public void eachAlertTypeOfAMessageEndsAsItsNotification() throws Exception {
		receive(new JSONObject().put("type", 1).put("body", "Double glory today"));
		NuTestSupport.waitFor(() -> "Double glory today".equals(ShadowToast.getTextOfLatestToast()));

		receive(new JSONObject().put("type", 2).put("title", "Rise of Glory").put("body", "Your castle is ready"));
		NotificationManager notifications = (NotificationManager) application
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under id 1.
		NuTestSupport.waitFor(() -> shadowOf(notifications).getNotification(1) != null);
		Notification notification = shadowOf(notifications).getNotification(1);
		assertEquals("Rise of Glory", shadowOf(notification).getContentTitle().toString());
		assertEquals("Your castle is ready", shadowOf(notification).getContentText().toString());

		// With buttons set to 1 the dialog has View as its positive button and Close as its
		// negative one.
		receive(new JSONObject().put("type", 0).put("title", "News").put("body", "A new season").put("buttons", 1));
		NuTestSupport.waitFor(() -> shadowOf(application).peekNextStartedActivity() != null);
		Intent dialogIntent = shadowOf(application).getNextStartedActivity();
		assertEquals(NotificationActivityDialog.class.getName(), dialogIntent.getComponent().getClassName());
		NotificationActivityDialog screen = Robolectric.buildActivity(NotificationActivityDialog.class, dialogIntent)
				.setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("News", shadowOf(dialog).getTitle().toString());
		assertEquals("A new season", ((TextView) shadowOf(dialog).getView()).getText().toString());
		assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// Collects the event types the server receives, checked after the click.
		ServerEvents events = new ServerEvents(server);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // View
		// View closes the dialog activity and reports PUSH.CLICKED to the server.
		NuTestSupport.waitFor(() -> screen.isFinishing() && events.types().contains("PUSH.CLICKED"));

		receive(new JSONObject().put("type", 999).put("body", "for the game only"));
		// A fixed wait, because nothing should appear that could be waited for.
		Thread.sleep(500);
		// Only the type 2 notification is present, and no activity was started.
		assertEquals(1, shadowOf(notifications).size());
		assertNull(shadowOf(application).peekNextStartedActivity());

		// A message without its payload is dropped, and its service goes on.
		Intent bare = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("collapse_key", "news");
		// Both the static entry point and the service's handler get the bare intent; the test
		// passes only if neither throws.
		AbstractC2DMPushNotificationReceiver.runIntentInService(application, bare);
		Robolectric.buildService(PushNotificationReceiver.class, bare).create().get().onHandleIntent(bare);
	}

	@Test
	public void aRegistrationIsKeptAndSentToTheServerAndSoIsItsEnd() throws Exception {
		PushService push = new PushService(server);
		broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-123"));

		// The registration id reaches the server and is also stored on the device.
		NuTestSupport.waitFor(() -> push.registrations().contains("reg-123"));
		assertEquals("reg-123", C2DMessaging.getRegistrationId(application));

		broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "true"));
		// Unregistering removes the id from the server and clears the stored id.
		NuTestSupport.waitFor(() -> push.registrations().isEmpty());
		assertEquals("", C2DMessaging.getRegistrationId(application));
	}
}
