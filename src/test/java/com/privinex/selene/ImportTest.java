/*
 * Builds PetattoToSeleneIntentService with Robolectric and calls onHandleIntent directly, so the
 * import finishes on the test thread before the single reply broadcast is read. The tests then
 * check the reply code, the rescheduled start-day alarm, the home text after a restart and
 * scheduleDao's state. One test instead delivers a list of starts to the first-run screen through
 * onActivityResult.
 */
package com.privinex.selene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** A period start sent by the companion app to PetattoToSeleneIntentService. */
@RunWith(SeleneTestRunner.class)
public class ImportTest {

	/**
	 * The starts, alarms and broadcasts all go through this one Robolectric application context.
	 */
	private final Application context = RuntimeEnvironment.getApplication();

	/** Sends the start as the companion app does; returns the code broadcast back. */
	private int importStart(Calendar start) {
		// Cleared first, so the size check below counts only this call's reply.
		shadowOf(context).clearBroadcastIntents();
		Intent intent = new Intent(context, PetattoToSeleneIntentService.class)
				.putExtra("period_start_date", start.getTimeInMillis()).putExtra("period_import_code", 1);
		Robolectric.buildService(PetattoToSeleneIntentService.class, intent).create().get().onHandleIntent(intent);
		List<Intent> sent = shadowOf(context).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertEquals("action_put_selene_response", sent.get(0).getAction());
		// 99 is returned when the reply has no code, which keeps it apart from -1, 0 and 1.
		return sent.get(0).getIntExtra("PetattoToSeleneErrorCode", 99);
	}

	@Test
	public void importedStartIsSavedAndPredictsTheNextPeriod() {
		Calendar last = CalendarTest.day(-30);
		AppDriver app = CalendarTest.startWithLastPeriod(last);

		// 1 means the start was saved.
		assertEquals(1, importStart(CalendarTest.day(-2)));

		// the start-day reminder moves to the new prediction, 28 days after the imported start
		Calendar next = CalendarTest.day(26);
		long startDayAlarm = 0;
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			// Selects the alarm whose ALARM_KEY extra is 2; an alarm without the extra reads as 0
			// and is skipped.
			if (shadowOf(a.operation).getSavedIntent().getIntExtra("ALARM_KEY", 0) == 2) {
				startDayAlarm = a.getTriggerAtMs();
			}
		}
		Calendar alarm = Calendar.getInstance();
		alarm.setTimeInMillis(startDayAlarm);
		// Only the day of the year is compared, not the time of day.
		assertEquals(next.get(Calendar.DAY_OF_YEAR), alarm.get(Calendar.DAY_OF_YEAR));

		// A new start rebuilds the home tab, so it shows the imported prediction.
		app.start();
		String text = app.text();
		assertTrue(text, text.contains(HomeTest.shown(next)));
	}

	@Test
	public void startsReturnedToTheFirstRunScreenAreImportedAndReported() {
		AppDriver app = AppDriver.launch();
		ArrayList<Long> starts = new ArrayList<Long>();
		starts.add(CalendarTest.day(-30).getTimeInMillis());
		starts.add(CalendarTest.day(-2).getTimeInMillis());
		// The result carries request code 1, RESULT_OK and the start times in milliseconds.
		shadowOf(app.screen()).callOnActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("seleneDataList", starts));
		app.settle();

		String text = app.text();
		assertTrue(text, text.contains("2 period starts were imported."));
		app.step("tap:btn_yes");
		assertTrue(SeleneApplication.eventFlagDao.loadBoolean("IS_IMPORTED_FROM_PETATTO", false));
	}

	@Test
	public void futureStartAnswersMinusOneAndARepeatedStartAnswersZero() {
		// A future start is answered with -1 and leaves no predicted start.
		assertEquals(-1, importStart(CalendarTest.day(1)));
		assertEquals(null, SeleneApplication.scheduleDao.loadNextPeriodStart());

		assertEquals(1, importStart(CalendarTest.day(-3)));
		// The same start sent twice is answered with 0 the second time.
		assertEquals(0, importStart(CalendarTest.day(-3)));
	}
}
