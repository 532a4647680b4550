/*
 * Checks that saving a first period schedules three period reminders and that launching the app
 * schedules two one-time appeal reminders. Both tests read the alarms from Robolectric's
 * AlarmManager shadow and key them by the ALARM_KEY extra of their PendingIntent. Each alarm is
 * fired by passing its saved intent straight to AlarmReceiver, and the test then inspects the
 * notification that results. In the first test, each notification's tap intent is also replayed
 * through the app driver, and the test checks that the tab screen with home selected opens.
 */
package com.privinex.selene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.privinex.selene.alarm.AlarmReceiver;
import com.privinex.selene.alarm.AlarmResetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Period reminders: the alarms a saved period sets, their notifications and the tap on them. */
@RunWith(SeleneTestRunner.class)
public class ReminderTest {

	/**
	 * One application for the whole test, so the alarm, notification and service shadows read
	 * below all belong to the same context.
	 */
	private final Application context = RuntimeEnvironment.getApplication();

	/** First-run input of a period 10 days ago with a 28-day cycle: the next one is 18 days away. */
	private AppDriver savePeriod() {
		// Day -10 plus the 28-day cycle puts the next start at day 18, the base for every trigger
		// time in the first test.
		return CalendarTest.startWithLastPeriod(CalendarTest.day(-10));
	}

	/** The alarms set, by their ALARM_KEY. */
	private Map<Integer, ScheduledAlarm> alarms() {
		// A later alarm with the same ALARM_KEY replaces an earlier one, and an alarm without the
		// extra is stored under 0.
		Map<Integer, ScheduledAlarm> byKey = new HashMap<Integer, ScheduledAlarm>();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			byKey.put(shadowOf(a.operation).getSavedIntent().getIntExtra("ALARM_KEY", 0), a);
		}
		return byKey;
	}

	/** 20:00 on the day this many days from today. */
	private static long at20(int days) {
		// Starts from the current time, so the result is today's date shifted by the given days
		// with the time of day forced to 20:00:00.000; adding to DATE rolls over month ends.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		c.set(Calendar.HOUR_OF_DAY, 20);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** Fires the alarm as the AlarmManager would; returns the notifications then shown. */
	private List<Notification> fire(ScheduledAlarm alarm) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears earlier notifications so the returned list holds only what this one firing
		// posted.
		nm.cancelAll();
		new AlarmReceiver().onReceive(context, shadowOf(alarm.operation).getSavedIntent());
		return shadowOf(nm).getAllNotifications();
	}

	@Test
	public void savedPeriodSetsBeforeStartAndAfterRemindersWhoseTapOpensTheTabs() {
		AppDriver app = savePeriod();
		// Keys 1 to 3 are the before-start, start-day and week-after reminders, e.g. days 15, 18
		// and 25 at 20:00.
		Map<Integer, ScheduledAlarm> alarms = alarms();
		// default lead time 3 days; start day; a week after the start
		assertEquals(at20(18 - 3), alarms.get(1).getTriggerAtMs());
		assertEquals(at20(18), alarms.get(2).getTriggerAtMs());
		assertEquals(at20(18 + 7), alarms.get(3).getTriggerAtMs());

		// Indexed by key minus one, so texts[0] belongs to alarm 1.
		String[] texts = {"Your next period is due in a few days.", "Your period is due today.",
				"How was your period? Save its end."};
		for (int key = 1; key <= 3; key++) {
			List<Notification> shown = fire(alarms.get(key));
			assertEquals(1, shown.size());
			assertEquals(texts[key - 1], shadowOf(shown.get(0)).getContentText().toString());
			assertEquals("Period Diary", shadowOf(shown.get(0)).getContentTitle().toString());

			// The tap goes through BootActivity, the launcher path, rather than straight to the
			// tabs.
			Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
			assertEquals(BootActivity.class.getName(), tap.getComponent().getClassName());
			app.startIntent(tap);
			assertEquals(TabMainActivity.class, app.top().getClass());
			assertTrue(app.screen() instanceof TabHomeActivity);
		}
	}

	@Test
	public void launchSetsAppealRemindersThatNotifyOnlyOnce() {
		savePeriod();
		// BootActivity starts the reset service on launch
		Intent reset;
		// Skips the other services started during launch until the reset service's intent comes
		// up.
		do {
			reset = shadowOf(context).getNextStartedService();
		} while (!AlarmResetService.class.getName().equals(reset.getComponent().getClassName()));
		AlarmResetService service = Robolectric.buildService(AlarmResetService.class, reset).create().startCommand(0, 1).get();
		// The service does its work on its own looper, held in the mServiceLooper field, so that
		// looper must be idled before the alarms exist.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		Map<Integer, ScheduledAlarm> alarms = alarms();
		// Appeal alarms 4 and 5 go off at 20:00 one and three days after today.
		assertEquals(at20(1), alarms.get(4).getTriggerAtMs());
		assertEquals(at20(3), alarms.get(5).getTriggerAtMs());

		assertEquals("Set an alarm so you never miss your period.",
				shadowOf(fire(alarms.get(4)).get(0)).getContentText().toString());
		assertEquals("Protect your diary with a passcode.",
				shadowOf(fire(alarms.get(5)).get(0)).getContentText().toString());
		// Firing either appeal alarm a second time posts nothing, which is the notify-once rule.
		assertEquals(0, fire(alarms.get(4)).size());
		assertEquals(0, fire(alarms.get(5)).size());
	}
}
