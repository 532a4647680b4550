/*
 * Tests ScheduleDao's period rules directly through the application's shared DAO instance. Every
 * date is normalised to its midnoon with CalendarUtil, matching how the DAO keys a day. The tests
 * cover the cycle average and the gaps it leaves out, the predicted period, ovulation and fertile
 * days drawn from the latest start, the refusal codes of moving a start, and the merging of a
 * moved start into a day that already has a record.
 */
package com.privinex.selene.db;

import com.privinex.selene.SeleneTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.privinex.selene.CalendarCellItem;
import com.privinex.selene.CalendarUtil;
import com.privinex.selene.SeleneApplication;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The period rules of ScheduleDao that the calendar and history tabs rest on. */
@RunWith(SeleneTestRunner.class)
public class ScheduleDaoTest {

	private static long day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		// Midnoon keeps day offsets whole even when a shift crosses a DST change.
		return CalendarUtil.getMidnoon(c.getTimeInMillis());
	}

	private static long date(int year, int month, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		// Months are passed 1-based here and turned into Calendar's 0-based months.
		c.set(year, month - 1, dayOfMonth);
		return CalendarUtil.getMidnoon(c.getTimeInMillis());
	}

	private static CalendarCellItem item(int offset) {
		return SeleneApplication.scheduleDao.loadCalendarCellItemInDay(day(offset));
	}

	@Test
	public void cycleAverageKeepsGapsOfFifteenToSixtyDaysCountedWholeAcrossDst() {
		ScheduleDao dao = SeleneApplication.scheduleDao;
		TimeZone machine = TimeZone.getDefault();
		// Fixes a zone with a summer-time change so that day counting across it is checked the
		// same on any machine; the finally block restores the machine's zone.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			dao.insertStartDate(date(2024, 2, 20));
			// With one start there is no gap, so the result is 31, the value passed in, and
			// getCircle2 gives 0.
			assertEquals(31, dao.getCircle(31));
			assertEquals(0, dao.getCircle2());
			dao.insertStartDate(date(2024, 3, 1));
			// The first gap is 10 days, too short to count, so nothing changes.
			assertEquals(31, dao.getCircle(31));
			assertEquals(0, dao.getCircle2());
			// 28 days across the change to summer time on March 10, then a 64-day gap left out.
			dao.insertStartDate(date(2024, 3, 29));
			dao.insertStartDate(date(2024, 6, 1));
			// Only the 28-day gap is kept, and the 64-day gap is left out of the average.
			assertEquals(28, dao.getCircle(31));
			assertEquals(28, dao.getCircle2());
		} finally {
			TimeZone.setDefault(machine);
		}
	}

	@Test
	public void predictionsFollowTheLatestStartAndTheNextStartIsTheEarliestPredictedDay() {
		ScheduleDao dao = SeleneApplication.scheduleDao;
		dao.insertStartDate(day(-40));
		dao.saveNextPeriod(30);
		dao.insertStartDate(day(-10));
		dao.saveNextPeriod(30);

		// Every prediction row points back to the latest start, day -10.
		long basic = day(-10);
		for (int cycle = 1; cycle <= 3; cycle++) {
			for (int d = 0; d < 4; d++) {
				// With a 30-day cycle, each predicted period spans 4 days: days 20 to 23, 50 to 53
				// and 80 to 83; the day after each span has no row.
				assertEquals(basic, item(-10 + 30 * cycle + d).getmNextPeriodStart());
			}
			assertNull(item(-10 + 30 * cycle + 4));
		}
		// Ovulation is predicted at day 6, 16 days after the start, and the fertile window covers
		// days 1 to 9.
		assertEquals(basic, item(-10 + 16).getmNextOvula());
		for (int d = 11; d <= 19; d++) {
			assertEquals(basic, item(-10 + d).getmNextPreg());
		}
		assertNull(item(-10 + 10));
		// The earlier start's predictions are gone.
		assertNull(item(-9));

		// Saving a memo on day 20, the first predicted day, turns it into a stored row that is
		// still the next period start.
		CalendarCellItem first = item(20);
		first.setmMemo("memo");
		dao.saveSchedule(first);
		assertEquals(day(20), dao.loadNextPeriodStart().getmTimeInMillis());
	}

	@Test
	public void startMoveIsRefusedIntoTheFutureAfterItsStopOnAStartOrInsideAnotherPeriod() {
		ScheduleDao dao = SeleneApplication.scheduleDao;
		dao.insertStartDate(day(-60));
		dao.replaceStopDate(day(-60), day(-56));
		dao.insertStartDate(day(-30));
		dao.insertStartDate(day(-20));
		dao.replaceStopDate(day(-20), day(-16));

		// Each move is refused with its own negative code and leaves the day -30 start where it
		// was.
		assertEquals(-5, dao.updateStartDate(day(-60), day(-56), day(1)));
		assertEquals(-4, dao.updateStartDate(day(-60), day(-56), day(-55)));
		assertEquals(-2, dao.updateStartDate(day(-30), 1, day(-20)));
		assertEquals(-6, dao.updateStartDate(day(-30), 1, day(-18)));
		assertEquals(-8, dao.updateStartDate(day(-30), 1, day(-57)));
		assertEquals(1, item(-30).getmPeriodStart());
	}

	@Test
	public void startMovedOntoARecordedDayAtAnotherHourBecomesThatDaysStart() {
		ScheduleDao dao = SeleneApplication.scheduleDao;
		dao.insertStartDate(day(-30));
		CalendarCellItem weighed = new CalendarCellItem();
		weighed.setmTimeInMillis(day(-28));
		weighed.setmWeight("52.5");
		dao.saveSchedule(weighed);

		// Three hours before the day's midnoon.
		assertEquals(0, dao.updateStartDate(day(-30), 1, day(-28) - 3 * 3600 * 1000L));
		assertEquals(1, item(-28).getmPeriodStart());
		assertEquals("52.5", item(-28).getmWeight());
	}
}
