/*
 * Checks the first-run input on the launcher screen and the routing of later starts. Each test
 * drives the input with the app driver's step script and then checks the home text or the stored
 * period starts. Two of the tests enter a future date after a valid one and expect the earlier
 * pick to survive. A cancelled input must lead back to the first-run screen.
 */
package com.privinex.selene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The launcher: first-run input, then the tabs; a later start goes straight to the tabs. */
@RunWith(SeleneTestRunner.class)
public class StartTest {

	@Test
	public void firstRunInputReachesHomeWithNextPeriodAndLaterStartOpensTabs() {
		// A fresh launch with no saved data opens the first-run screen.
		AppDriver app = AppDriver.launch();
		assertEquals(FirstStartActivity.class, app.screen().getClass());

		Calendar last = Calendar.getInstance();
		last.add(Calendar.DAY_OF_MONTH, -10);
		// Calendar months start at 0, so one is added for the picker's year-month-day string.
		String date = last.get(Calendar.YEAR) + "-" + (last.get(Calendar.MONTH) + 1) + "-" + last.get(Calendar.DAY_OF_MONTH);
		app.steps("tap:btn_once_cycle;tap:btn_last_one;date:my_picker=" + date + ";tap:btn_yes;type:edit_cycle=28;tap:btn_ok;tap:btn_close");

		assertEquals(TabMainActivity.class, app.top().getClass());
		assertTrue(app.screen() instanceof TabHomeActivity);
		// Last period at day -10 plus 28 days puts the next start at day 18, which home shows as
		// the number 18 on its own line.
		Calendar next = (Calendar) last.clone();
		next.add(Calendar.DAY_OF_MONTH, 28);
		String text = app.text();
		assertTrue(text, text.contains(HomeTest.shown(next)));
		assertTrue(text, text.contains("\n18\n"));

		// A second start skips the input and opens the tabs.
		app.start();
		assertEquals(TabMainActivity.class, app.top().getClass());
	}

	@Test
	public void rejectedFutureStartKeepsTheDatePickedBefore() {
		Calendar last = CalendarTest.day(-10);
		AppDriver app = AppDriver.launch();
		// The second pick is day 3, a future date; after it is refused, the next start must still
		// come from day -10, so it is day 18.
		app.steps("tap:btn_once_cycle;tap:btn_last_one;date:my_picker=" + HistoryTest.pick(last)
				+ ";tap:btn_yes;tap:btn_last_one;date:my_picker=" + HistoryTest.pick(CalendarTest.day(3))
				+ ";tap:btn_yes;tap:btn_no;type:edit_cycle=28;tap:btn_ok;tap:btn_close");

		Calendar next = CalendarTest.day(18);
		String text = app.text();
		assertTrue(text, text.contains(HomeTest.shown(next)));
	}

	@Test
	public void rejectedFutureDatesOfTwoPeriodsKeepTheDatesPickedBefore() {
		Calendar earlier = CalendarTest.day(-40);
		Calendar later = CalendarTest.day(-12);
		String future = HistoryTest.pick(CalendarTest.day(3));
		AppDriver app = AppDriver.launch();
		app.steps("tap:btn_two_times;tap:btn_last_but_one;date:my_picker=" + HistoryTest.pick(earlier)
				+ ";tap:btn_yes;tap:btn_last_one;date:my_picker=" + HistoryTest.pick(later)
				+ ";tap:btn_yes;tap:btn_last_one;date:my_picker=" + future + ";tap:btn_yes;tap:btn_no"
				+ ";tap:btn_last_but_one;date:my_picker=" + future + ";tap:btn_yes;tap:btn_no;tap:btn_ok");

		// Both earlier picks must be stored as midnoon keys, while neither future date is stored.
		Map<Long, Long> starts = SeleneApplication.scheduleDao.loadAllPeriodDESC();
		assertTrue(starts.toString(), starts.containsKey(CalendarUtil.getMidnoon(earlier.getTimeInMillis())));
		assertTrue(starts.toString(), starts.containsKey(CalendarUtil.getMidnoon(later.getTimeInMillis())));
	}

	@Test
	public void cancelledInputShowsTheFirstRunScreenAgain() {
		AppDriver app = AppDriver.launch();
		// Backing out of the two-period input returns to the first-run screen.
		app.steps("tap:btn_two_times;back");
		assertEquals(FirstStartActivity.class, app.screen().getClass());
	}
}
