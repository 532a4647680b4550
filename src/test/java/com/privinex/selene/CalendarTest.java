/*
 * Drives the calendar tab, the day record screen and the memo screen through AppDriver, starting
 * from the launcher and the onboarding steps. The static helpers build on one another: day() gives
 * dates, startWithLastPeriod() completes onboarding, cell() pages the grid to a month with the
 * arrow buttons and finds a day's cell, icon() reads the images inside that cell, and
 * openDay()/record() enter a day's record. Private fields of TabCalendarActivity are read with
 * ReflectionHelpers to learn the month shown and the cell grid. Tests check the grid icons, the
 * balloon word, toasts and what the DAOs saved.
 */
package com.privinex.selene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cf.common.android.JsonData;
import com.cf.common.android.JsonGetterFromWeb;
import com.privinex.selene.server.NekoJsonData;
import com.privinex.selene.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The calendar tab, the day record screen and the memo screen, run from the launcher. */
@RunWith(SeleneTestRunner.class)
public class CalendarTest {

	/** Today plus the given days. */
	static Calendar day(int offset) {
		// Calendar.add rolls over months and years, and the time of day is kept. For example, an
		// offset of -10 on 5 March gives 23 February in a non-leap year.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return c;
	}

	/** The README's start with the last period on the given day and a 28-day cycle: the home tab. */
	static AppDriver startWithLastPeriod(Calendar last) {
		AppDriver app = AppDriver.launch();
		// The onboarding steps must run in this order: choose the once-cycle path, choose the last
		// period, set the picker, confirm, type a 28-day cycle, then OK and close. The app ends on
		// the home tab, which the tests check as TabHomeActivity.
		app.steps("tap:btn_once_cycle;tap:btn_last_one;date:my_picker=" + HistoryTest.pick(last)
				+ ";tap:btn_yes;type:edit_cycle=28;tap:btn_ok;tap:btn_close");
		return app;
	}

	/** The same, then the given tab. */
	static AppDriver startWithLastPeriod(Calendar last, int tab) {
		AppDriver app = startWithLastPeriod(last);
		// Tabs count from 0. Tab 1 is the calendar tab, which the tests check as
		// TabCalendarActivity.
		app.step("tab:" + tab);
		return app;
	}

	/** Taps a view of the current tab's screen. */
	static void tap(AppDriver app, String id) {
		// Unlike AppDriver.view, this looks only in the current tab's activity, with no dialog
		// first. The settle lets the tap's work finish.
		app.screen().findViewById(app.screen().getResources().getIdentifier(id, "id", app.screen().getPackageName()))
				.performClick();
		app.settle();
	}

	static String month(Calendar c) {
		// Calendar months start at 0, hence + 1. March 2025 gives "2025, 3", with the month padded
		// to two characters to match ctrl_text.
		return String.format("%4d,%2d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
	}

	/** The day's cell on the calendar tab, after the arrows have moved the grid to the day's month. */
	static RelativeLayout cell(AppDriver app, Calendar day) {
		TabCalendarActivity screen = (TabCalendarActivity) app.screen();
		Calendar shown = ReflectionHelpers.getField(screen, "calendar");
		// This is the month distance from the grid's month to the day's month. With November 2024
		// shown and a day in January 2025: (2025 - 2024) * 12 + 0 - 10 = 2, so the right arrow is
		// tapped twice.
		int months = (day.get(Calendar.YEAR) - shown.get(Calendar.YEAR)) * 12 + day.get(Calendar.MONTH) - shown.get(Calendar.MONTH);
		for (; months < 0; months++) {
			tap(app, "ctrl_btn_left");
		}
		for (; months > 0; months--) {
			tap(app, "ctrl_btn_right");
		}
		// The header must show the day's month before the cells are searched, so a failed paging
		// shows up here and not as a missing cell.
		assertEquals(month(day), ((TextView) app.screen().findViewById(R.id.ctrl_text)).getText().toString());
		RelativeLayout[][] cells = ReflectionHelpers.getField(screen, "cellLayouts");
		for (RelativeLayout[] column : cells) {
			for (RelativeLayout c : column) {
				if (CalendarUtil.compareDate(((TabCalendarActivity.CalendarTag) c.getTag()).cellDate, day.getTimeInMillis()) == 0) {
					return c;
				}
			}
		}
		// Reached only when no cell's tag date matches the day after the grid has been paged.
		throw new AssertionError("no cell for " + day.getTime());
	}

	/** The cycle icon (0) or the record, event, emotion stamp (1..3) shown on the day's cell. */
	static Drawable icon(AppDriver app, Calendar day, int which) {
		// A cell whose first child is not a ViewGroup has nothing inflated in it, so it has no
		// icon.
		View inflated = cell(app, day).getChildAt(0);
		if (!(inflated instanceof ViewGroup)) {
			return null;
		}
		ViewGroup stamps = (ViewGroup) ((ViewGroup) inflated).getChildAt(0);
		// Inside the stamp layout, child 1 is the cycle icon and child 2 holds the stamps. which
		// 1..3 maps to that group's children 0..2.
		ImageView v = (ImageView) (which == 0 ? stamps.getChildAt(1) : ((ViewGroup) stamps.getChildAt(2)).getChildAt(which - 1));
		Drawable d = v.getDrawable();
		// An ImageView can hold a BitmapDrawable with no bitmap. That case counts as no icon, so
		// assertNull works on empty cells.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() == null ? null : d;
	}

	static void assertIcon(int res, Drawable shown) {
		assertTrue("no icon", shown != null);
		// getDrawable returns a new Drawable on each call, so the test compares constant states,
		// which drawables of the same resource share.
		assertEquals(RuntimeEnvironment.getApplication().getDrawable(res).getConstantState(), shown.getConstantState());
	}

	/** Opens the day's record screen by tapping its cell twice. */
	static void openDay(AppDriver app, Calendar day) {
		View c = cell(app, day);
		c.performClick();
		// A settle follows each tap, so the first tap is fully handled before the second. The
		// record screen must then be the top activity, not a tab inside the tab screen.
		app.settle();
		c.performClick();
		app.settle();
		assertEquals(TabCalendarInputActivity.class, app.top().getClass());
	}

	/** Marks a start or a stop (the record screen's button id) on the day through the calendar tab. */
	static void record(AppDriver app, Calendar day, String button) {
		openDay(app, day);
		// header_btn_left leaves the record screen and returns to the calendar tab.
		app.steps("tap:" + button + ";tap:header_btn_left");
	}

	@Test
	public void gridShowsPeriodAndPredictionMovesMonthAndBalloonSpeaksStoredWord() {
		Calendar last = day(-10);
		AppDriver app = startWithLastPeriod(last, 1);
		assertEquals(TabCalendarActivity.class, app.screen().getClass());
		assertEquals(month(day(0)), ((TextView) app.screen().findViewById(R.id.ctrl_text)).getText().toString());

		tap(app, "ctrl_btn_right");
		Calendar next = day(0);
		// The day is set to 1 before the month is added; month() reads only the year and month.
		next.set(Calendar.DAY_OF_MONTH, 1);
		next.add(Calendar.MONTH, 1);
		assertEquals(month(next), ((TextView) app.screen().findViewById(R.id.ctrl_text)).getText().toString());
		tap(app, "ctrl_btn_left");

		// 10 days after a start with a 28-day cycle is the follicular phase: its first stored word.
		assertEquals("You feel light today!", ((TextView) app.screen().findViewById(R.id.neko_word)).getText().toString());

		Calendar predicted = (Calendar) last.clone();
		predicted.add(Calendar.DAY_OF_MONTH, 28);
		Calendar ovulation = (Calendar) last.clone();
		// With the last period 10 days ago, the ovulation mark falls 4 days from today and the
		// predicted start 18 days from today. icon() pages the grid to each of these months
		// itself.
		ovulation.add(Calendar.DAY_OF_MONTH, 14);
		assertIcon(R.drawable.moon_icon, icon(app, last, 0));
		assertIcon(R.drawable.star_icon, icon(app, ovulation, 0));
		assertIcon(R.drawable.moon2_icon, icon(app, predicted, 0));
	}

	@Test
	public void gridIsDrawnWhenTheViewLookupFinishesAfterTheResume() {
		AppDriver app = startWithLastPeriod(day(-10));
		// The shared worker is busy, as on a slow phone, while the calendar tab opens the first time.
		CountDownLatch busy = new CountDownLatch(1);
		// The blocking listener holds the shared worker until the latch opens, so the calendar
		// tab's first open has to wait for it.
		STWorker.post(new STWorker.ExecuteListener() {
			@Override
			public boolean onExecuteInBackground() {
				try {
					busy.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return false;
			}

			@Override
			public void onExecute() {
			}
		});
		try {
			app.step("tab:1");
		} finally {
			// The latch is released even if the step throws, so the worker thread is not left
			// blocked for later tests.
			busy.countDown();
		}
		// After the release, settle lets the work that was queued behind the blocker run. The
		// header and icons then show that the grid was still drawn.
		app.settle();
		assertEquals(month(day(0)), ((TextView) app.screen().findViewById(R.id.ctrl_text)).getText().toString());
		assertIcon(R.drawable.moon_icon, icon(app, day(-10), 0));
	}

	@Test
	public void balloonShowsDefaultTextWhenNoNekoWordsAreStored() {
		StandInServer server = StandInServer.start();
		// The server is set down during this start and up again in finally, so the tab gets no
		// neko words and the balloon falls back to its default string.
		server.setDown(true);
		try {
			AppDriver app = startWithLastPeriod(day(-10), 1);
			assertEquals(app.screen().getString(R.string.activity_calendar_neko_balloon_default),
					((TextView) app.screen().findViewById(R.id.neko_word)).getText().toString());
		} finally {
			server.setDown(false);
		}
	}

	@Test
	public void balloonShowsDefaultTextWhenTheStoredNekoWordsDoNotParse() {
		AppDriver app = startWithLastPeriod(day(-10));
		// Saves a truncated JSON string under the key before the tab opens, so the tab reads words
		// that cannot be parsed.
		SeleneApplication.settingDao.save("KEY_NEKO_BALLOON", "{\"version\":");
		app.step("tab:1");
		assertEquals(app.screen().getString(R.string.activity_calendar_neko_balloon_default),
				((TextView) app.screen().findViewById(R.id.neko_word)).getText().toString());
	}

	@Test
	public void nekoWordsSentWithoutContentLengthAreSavedWhole() throws Exception {
		// This path is read relative to the working directory of the test run.
		final byte[] words = Files.readAllBytes(new File("stubs/standin/content.example/index.php/neko/word/en").toPath());
		// Port 0 lets the OS pick a free loopback port, which is read back when building the URL.
		HttpServer chunked = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		chunked.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0); // no Content-Length: chunked
			ex.getResponseBody().write(words);
			ex.close();
		});
		chunked.start();
		final String url = "http://127.0.0.1:" + chunked.getAddress().getPort() + "/index.php/neko/word/en?type=json";
		// A local subclass supplies the file name, URL and parser. fetch gives the test access to
		// the protected getJsonDataAsync.
		class Getter extends JsonGetterFromWeb {
			protected String getFileName() {
				return "chunkedNeko.json";
			}

			protected String getHttpUrl() {
				return url;
			}

			protected JsonData parseJsonData(String json) {
				return new NekoJsonData(json);
			}

			void fetch(Context context, JsonDataReceiver receiver) {
				getJsonDataAsync(context, receiver, true);
			}
		}
		// Every callback counts the latch down, so a failure ends the wait at once instead of
		// after 30 seconds. The one-element array carries the parsed result out of the anonymous
		// class.
		final CountDownLatch done = new CountDownLatch(1);
		final JsonData[] parsed = new JsonData[1];
		Context context = RuntimeEnvironment.getApplication();
		try {
			new Getter().fetch(context, new JsonGetterFromWeb.JsonDataReceiver() {
				public void onParseData(JsonData data) {
					parsed[0] = data;
					done.countDown();
				}

				public void onParseDataError() {
					done.countDown();
				}

				public void onSaveDataError() {
					done.countDown();
				}

				public void onGetDataError(int code) {
					done.countDown();
				}
			});
			assertTrue(done.await(30, TimeUnit.SECONDS));
		} finally {
			chunked.stop(0);
		}
		// The saved file must equal the served bytes exactly, which proves the whole chunked body
		// was written.
		assertArrayEquals(words, Files.readAllBytes(context.getFileStreamPath("chunkedNeko.json").toPath()));
		assertTrue(parsed[0] != null && parsed[0].getData() != null);
	}

	@Test
	public void dayRecordAndMemoShowOnTheGridAndMoveThePrediction() {
		AppDriver app = startWithLastPeriod(day(-10), 1);
		Calendar start = day(-3);
		Calendar stop = day(-1);

		openDay(app, start);
		// In order: mark the start, type the weight, pick event stamp 0, then open the memo
		// screen. The next line checks that the memo screen is on top.
		app.steps("tap:input_period_start;type:input_weight=52.5;tap:input_event_stamp_0_erea;tap:input_memo");
		assertEquals(TabCalendarInputMemoActivity.class, app.top().getClass());
		// Saving the memo returns to the record screen, where the input_memo view shows the text.
		app.steps("type:edit_text=headache;tap:txt_save");
		assertEquals("headache", ((TextView) app.view("input_memo")).getText().toString());
		app.step("tap:header_btn_left");
		openDay(app, stop);
		app.steps("tap:input_period_stop;tap:header_btn_left");

		assertEquals(TabCalendarActivity.class, app.screen().getClass());
		// The period runs from the start at -3 through the stop at -1, so each of these three days
		// shows the moon icon.
		for (int d = -3; d <= -1; d++) {
			assertIcon(R.drawable.moon_icon, icon(app, day(d), 0));
		}
		assertIcon(R.drawable.stamp_11, icon(app, start, 1));
		assertIcon(R.drawable.stamp_1, icon(app, start, 2));
		// The prediction now follows the latest start: 28 days after it, no longer 28 after the first.
		Calendar predicted = (Calendar) start.clone();
		predicted.add(Calendar.DAY_OF_MONTH, 28);
		assertIcon(R.drawable.moon2_icon, icon(app, predicted, 0));
		// Day 18 is the old prediction, 28 days after the start at -10. It no longer has a cycle
		// icon.
		assertNull(icon(app, day(18), 0));
		CalendarCellItem saved = SeleneApplication.scheduleDao.loadCalendarCellItemInDay(start.getTimeInMillis());
		// The weight is stored and compared as the typed string.
		assertEquals("52.5", saved.getmWeight());
		assertEquals("headache", saved.getmMemo());
	}

	@Test
	public void typedWeightStaysWhenTheRecordScreenIsLeftByHomeAndResumed() {
		AppDriver app = startWithLastPeriod(day(-10), 1);
		openDay(app, day(-2));
		app.step("type:input_weight=51.5");

		Activity record = app.top();
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		// These calls run the record activity through pause, stop, restart, start and resume
		// directly, outside AppDriver's stack. This is the order that leaving by the home button
		// and coming back produces.
		instrumentation.callActivityOnPause(record);
		instrumentation.callActivityOnStop(record);
		instrumentation.callActivityOnRestart(record);
		instrumentation.callActivityOnStart(record);
		instrumentation.callActivityOnResume(record);
		app.settle();

		assertEquals("51.5", ((TextView) app.view("input_weight")).getText().toString());
	}

	@Test
	public void stopWithoutAStartInTheThirtyDaysBeforeIsRefused() {
		AppDriver app = startWithLastPeriod(day(-40), 1);

		// The only start is at -40, which is 35 days before -5 and outside the 30-day window, so
		// the stop is refused with registered_error.
		openDay(app, day(-5));
		app.step("tap:input_period_stop");
		assertEquals(app.top().getString(R.string.registered_error), ShadowToast.getTextOfLatestToast());
		app.step("tap:header_btn_left");
		// Day -45 comes before every start, so there the stop is refused with
		// registered_no_start_error.
		openDay(app, day(-45));
		app.step("tap:input_period_stop");
		assertEquals(app.top().getString(R.string.registered_no_start_error), ShadowToast.getTextOfLatestToast());
		app.step("tap:header_btn_left");

		// Neither refused stop saved anything: day -5 has no record, and the previous start looked
		// up from today still reads as before.
		assertNull(SeleneApplication.scheduleDao.loadCalendarCellItemInDay(day(-5).getTimeInMillis()));
		assertEquals(1L, SeleneApplication.scheduleDao.loadPrevPeriodStart(day(0).getTimeInMillis()).getmPeriodStart());
	}
}
