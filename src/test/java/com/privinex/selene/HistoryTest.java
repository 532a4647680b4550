/*
 * Records periods through the CalendarTest helpers, opens the history tab with "tab:2" and reads
 * each row back as one "start~stop interval" string built by row(). The expected strings come from
 * day() offsets formatted by ymd(), while pick() formats the day typed into the date picker. The
 * move-and-delete check runs once per default time zone, so day arithmetic and display are tested
 * away from the machine's own zone.
 */
package com.privinex.selene;

import static com.privinex.selene.CalendarTest.day;
import static com.privinex.selene.CalendarTest.assertIcon;
import static com.privinex.selene.CalendarTest.icon;
import static com.privinex.selene.CalendarTest.record;
import static com.privinex.selene.CalendarTest.startWithLastPeriod;
import static com.privinex.selene.CalendarTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.ListActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The history tab: the list of periods, deleting a period and moving a start. */
@RunWith(SeleneTestRunner.class)
public class HistoryTest {

	/**
	 * Zero-padded, as the rows show dates; Calendar months count from 0, so a month field of 2
	 * prints as "03".
	 */
	static String ymd(Calendar c) {
		return String.format("%04d/%02d/%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Unpadded and hyphen-joined for the "date:my_picker=" step, again with the month shifted by
	 * one.
	 */
	static String pick(Calendar c) {
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Throws ClassCastException unless the history tab's ListActivity is the current screen.
	 */
	static ListView list(AppDriver app) {
		return ((ListActivity) app.screen()).getListView();
	}

	/** A row's start, stop and interval as shown. */
	static String row(AppDriver app, int i) {
		// getChildAt counts laid-out child views, so index 0 is the top row; an empty stop or
		// interval leaves nothing after "~" or the space.
		View row = list(app).getChildAt(i);
		return ((TextView) row.findViewById(R.id.period_start)).getText() + "~"
				+ ((TextView) row.findViewById(R.id.period_stop)).getText() + " "
				+ ((TextView) row.findViewById(R.id.interval)).getText();
	}

	@Test
	public void listShowsEachPeriodWithItsStopAndCycleAndTheAverage() {
		AppDriver app = startWithLastPeriod(day(-10), 1);
		record(app, day(-68), "input_period_start");
		record(app, day(-64), "input_period_stop");
		record(app, day(-38), "input_period_start");
		record(app, day(-35), "input_period_stop");
		record(app, day(-6), "input_period_stop");
		app.step("tab:2");

		// Three periods: day -68 to -64, -38 to -35 and -10 to -6, newest first.
		assertEquals(3, list(app).getCount());
		// 28 is the gap from start -38 to start -10; likewise 30 from -68 to -38, and the oldest
		// row has no earlier start, so no interval.
		assertEquals(ymd(day(-10)) + "~" + ymd(day(-6)) + " 28", row(app, 0));
		assertEquals(ymd(day(-38)) + "~" + ymd(day(-35)) + " 30", row(app, 1));
		assertEquals(ymd(day(-68)) + "~" + ymd(day(-64)) + " ", row(app, 2));
		// The average of the two intervals: (28 + 30) / 2 = 29.
		assertEquals("29", ((TextView) app.screen().findViewById(R.id.neko_period)).getText().toString());
		assertEquals(View.GONE, app.screen().findViewById(R.id.neko_default).getVisibility());
	}

	@Test
	public void startMovesAndPeriodDeletesInNewYork() {
		moveStartAndDeleteIn("America/New_York");
	}

	@Test
	public void startMovesAndPeriodDeletesInTokyo() {
		moveStartAndDeleteIn("Asia/Tokyo");
	}

	/** A closed period's start moved later keeps its days; an open one's moved and then deleted. */
	private void moveStartAndDeleteIn(String zone) {
		// Saved so the finally block can put the machine's zone back for later tests.
		TimeZone machine = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone(zone));
		try {
			AppDriver app = startWithLastPeriod(day(-10), 1);
			record(app, day(-40), "input_period_start");
			record(app, day(-36), "input_period_stop");
			app.step("tab:2");

			// Row 1 is the closed period -40 to -36; moving its start to -38 keeps the stop at
			// -36.
			list(app).getChildAt(1).findViewById(R.id.period_start).performClick();
			app.steps("date:my_picker=" + pick(day(-38)) + ";tap:btn_yes");
			assertEquals(ymd(day(-38)) + "~" + ymd(day(-36)) + " ", row(app, 1));

			// Row 0 is the period opened at day -10; moved to -12 it gives the interval 26, from
			// -38 to -12.
			list(app).getChildAt(0).findViewById(R.id.period_start).performClick();
			app.steps("date:my_picker=" + pick(day(-12)) + ";tap:btn_yes");
			assertEquals(2, list(app).getCount());
			assertEquals(ymd(day(-12)) + "~ 26", row(app, 0));

			tap(app, "header_btn_right_left");
			app.step("tap:close_button");
			list(app).getChildAt(0).findViewById(R.id.delete_button).performClick();
			app.step("tap:btn_yes");
			assertEquals(1, list(app).getCount());
			assertEquals(ymd(day(-38)) + "~" + ymd(day(-36)) + " ", row(app, 0));

			app.step("tab:1");
			// The deleted period leaves no icon on its day.
			assertNull(icon(app, day(-12), 0));
			// The prediction now comes from the one period left.
			assertIcon(R.drawable.moon2_icon, icon(app, day(-10), 0));
			// Days -40 and -39 dropped out of the period when its start moved to -38.
			assertNull(icon(app, day(-40), 0));
			assertNull(icon(app, day(-39), 0));
			for (int d = -38; d <= -36; d++) {
				assertIcon(R.drawable.moon_icon, icon(app, day(d), 0));
			}
		} finally {
			TimeZone.setDefault(machine);
		}
	}
}
