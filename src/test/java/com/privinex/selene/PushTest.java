/*
 * Hands GCM intents to GCMIntentService through deliver(), which runs the service's worker looper
 * until the intent is handled. Message tests then read the posted notifications from Robolectric's
 * NotificationManager shadow. The registration test polls StandInServer for the request the
 * service sends and checks its form fields.
 */
package com.privinex.selene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import java.util.List;
import java.util.Map;

import com.privinex.selene.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Push: the GCM system's registration and message intents handed to GCMIntentService. */
@RunWith(SeleneTestRunner.class)
public class PushTest {

	/**
	 * The notifications are read through this same application context.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** Hands the intent to the service and waits until its worker has handled it. */
	private static void deliver(Intent intent) {
		// The explicit class lets an intent made only from a system action reach this service.
		intent.setClass(RuntimeEnvironment.getApplication(), GCMIntentService.class);
		// startCommand(0, 1) queues the intent on the service's own worker thread, not the test
		// thread.
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
		// Idling the worker looper from its private field runs the queued intent before deliver()
		// returns.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
	}

	private List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	@Test
	public void messageIsShownAndItsTapOpensTheTabTheStatusNames() {
		AppDriver app = AppDriver.launch();
		// Passes first run with a 28-day cycle, so a tab screen can open later.
		app.steps("tap:btn_once_cycle;tap:btn_last_one;tap:btn_yes;type:edit_cycle=28;tap:btn_ok;tap:btn_close");
		// The payload is "status,text": here the status is 201 and the text is "hello".
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "201,hello"));
		List<Notification> shown = notifications();
		assertEquals(1, shown.size());
		assertEquals("hello", shadowOf(shown.get(0)).getContentText().toString());

		// Starting the notification's saved intent opens the tab that status 201 names, the
		// calendar.
		app.startIntent(shadowOf(shown.get(0).contentIntent).getSavedIntent());
		assertEquals(TabMainActivity.class, app.top().getClass());
		assertTrue(app.screen() instanceof TabCalendarActivity);
		// only once: the start after that opens the home tab
		app.start();
		// The tab choice lasts one start only; the next start is back on home.
		assertTrue(app.screen() instanceof TabHomeActivity);
	}

	@Test
	public void messageWithoutStatusShowsNothingAndTheTextKeepsItsCommas() {
		// With no comma there is no status, and nothing is posted.
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "hello"));
		assertEquals(0, notifications().size());
		// Only the first comma separates the status, so "Hi, Jane" keeps its own comma.
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "200,Hi, Jane"));
		assertEquals("Hi, Jane", shadowOf(notifications().get(0)).getContentText().toString());
	}

	@Test
	public void registrationIdReachesThePushServerWithTheAppsFields() {
		StandInServer server = StandInServer.start();
		// Clears requests kept from earlier tests on the shared server.
		server.clear();
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
		// Polls at most 400 times 25 ms, about 10 seconds, and stops as soon as a notificationkey
		// request arrives.
		for (int i = 0; i < 400 && server.received("notificationkey").isEmpty(); i++) {
			sleep();
		}
		List<Map<String, String>> posts = server.received("platform.example/api/v1nonblock/message2/update/@me/notificationkey");
		assertEquals(1, posts.size());
		assertEquals("POST", posts.get(0).get("method"));
		assertTrue(posts.get(0).get("authorization").contains("oauth_consumer_key=\"YOUR_LINNO_APP_KEY\""));
		// Splits the urlencoded body into a field map.
		Map<String, String> form = StandInServer.form(posts.get(0).get("body"));
		assertEquals("SELENE", form.get("app_name"));
		assertEquals("1.0.0", form.get("app_version"));
		assertEquals("1", form.get("pushversion"));
		assertEquals("reg-42", form.get("device_token"));
		assertEquals(Build.MODEL, form.get("device_name"));
		assertEquals("Android", form.get("device_model"));
		assertEquals(Build.VERSION.RELEASE, form.get("device_system_version"));
		assertEquals("selene", form.get("prefix"));
		assertEquals("false", form.get("isdecopic"));
		assertEquals("enabled", form.get("push_setting"));
	}

	private static void sleep() {
		try {
			Thread.sleep(25);
		} catch (InterruptedException e) {
			// Puts back the interrupt flag that sleep cleared when throwing.
			Thread.currentThread().interrupt();
		}
	}
}
