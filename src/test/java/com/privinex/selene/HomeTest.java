/*
 * Launches the app through AppDriver, passes the first-run screens with fixed taps and then checks
 * the home tab's text, dialogs, the activity on top and the alarms held by Robolectric's
 * ShadowAlarmManager. State saved by one app.start() is read by the next, so the hint, neko, band
 * and review checks run over several starts within a test. The version tests write an edited copy
 * of the served XML into a temporary folder and point the "standin.dir" system property at it. The
 * @After method clears that property again, so the next test reads the default file.
 */
package com.privinex.selene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;

import com.privinex.selene.setting.AlarmSettingActivity;
import com.privinex.selene.setting.PasswordSettingsActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The home tab: next period and countdown, recording a start, the band, the hint, the neko, the version and review dialogs. */
@RunWith(SeleneTestRunner.class)
public class HomeTest {

	/**
	 * Gives each test a fresh folder, which JUnit deletes after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void restoreServerData() {
		// Runs even when a test fails, so a served version cannot carry over into another test.
		System.clearProperty("standin.dir");
	}

	/**
	 * Space-padded, unlike HistoryTest's zero padding: a month field of 2 and day 5 give " 3/ 5".
	 */
	static String shown(Calendar c) {
		return String.format("%4d/%2d/%2d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	/** Taps a view of the home tab: AppDriver finds only the views of the tab screen's own window. */
	private static void tapHome(AppDriver app, int id) {
		// settle() lets the click's work finish before the caller reads the screen.
		app.screen().findViewById(id).performClick();
		app.settle();
	}

	/** Opens the start picker on the home tab, picks the day and taps OK. */
	private static void recordStart(AppDriver app, Calendar day) {
		// The picker views are looked up on the tab screen after this click, so the click must
		// have opened them there.
		tapHome(app, R.id.btn_start);
		((DatePicker) app.screen().findViewById(R.id.pic)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH));
		tapHome(app, R.id.pic_ok);
	}

	@Test
	public void recordingAStartMovesNextPeriodAndRefusesFutureAndSameDay() {
		AppDriver app = AppDriver.launch();
		app.steps("tap:btn_skip;tap:btn_close;tap:btn_yes");
		assertTrue(app.screen() instanceof TabHomeActivity);
		// Before any start is recorded, the date and the countdown show only question marks.
		assertTrue(app.text(), app.text().contains("????/??/??\n"));
		assertTrue(app.text(), app.text().contains("\n??\n"));

		Calendar last = CalendarTest.day(-10);
		recordStart(app, last);
		Calendar next = (Calendar) last.clone();
		// The prediction is the recorded start plus 28 days.
		next.add(Calendar.DAY_OF_MONTH, 28);
		String text = app.text();
		assertTrue(text, text.contains(shown(next) + "\n"));
		// 18 days left: the next start is day 18, and today is day 0.
		assertTrue(text, text.contains("\n18\n"));
		assertTrue(text, text.contains("[toast] Period start saved"));
		// the alarm before the period (3 days ahead, 20:00) follows the new prediction
		Calendar alarm = (Calendar) next.clone();
		// Seconds and milliseconds are zeroed too, since the trigger times below are compared to
		// the millisecond.
		alarm.add(Calendar.DAY_OF_MONTH, -3);
		alarm.set(Calendar.HOUR_OF_DAY, 20);
		alarm.set(Calendar.MINUTE, 0);
		alarm.set(Calendar.SECOND, 0);
		alarm.set(Calendar.MILLISECOND, 0);
		boolean found = false;
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			// The |= keeps found true once any scheduled alarm matches, whatever follows it.
			found |= a.triggerAtTime == alarm.getTimeInMillis();
		}
		assertTrue(found);

		// A start one day ahead is refused with a toast.
		recordStart(app, CalendarTest.day(1));
		assertTrue(app.text(), app.text().contains("[toast] A future date cannot be saved"));
		// Recording the same start again is refused, and the shown prediction stays as it was.
		recordStart(app, last);
		assertTrue(app.text(), app.text().contains("[toast] This day is already saved"));
		assertTrue(app.text(), app.text().contains(shown(next) + "\n"));
	}

	@Test
	public void dateAreaShowsTheHintOnceEver() {
		AppDriver app = AppDriver.launch();
		app.steps("tap:btn_skip;tap:btn_close;tap:btn_yes");
		tapHome(app, R.id.txt_date);
		assertTrue(app.text(), app.text().contains("[dialog]\nNotice\nTap the date or the countdown"));
		app.step("tap:btn_yes");
		assertNull(app.dialog());
		tapHome(app, R.id.txt_countdown_set);
		assertNull(app.dialog());
		// A new start keeps the hint from reappearing when the date area is tapped.
		app.start();
		tapHome(app, R.id.txt_next);
		assertNull(app.dialog());
	}

	@Test
	public void tappingTheNekoCyclesItsAnimationAcrossStarts() {
		AppDriver app = AppDriver.launch();
		app.steps("tap:btn_skip;tap:btn_close;tap:btn_yes");
		assertTrue(app.text(), app.text().contains("Tap me!"));
		// the state is kept: each new start's home goes on with the next reaction
		int[] shown = { R.drawable.anime_neko_sit_tap, R.drawable.anime_neko_walk_default, R.drawable.anime_neko_walk_tap,
				R.drawable.anime_neko_stretch_tap, R.drawable.anime_neko_sit_tap };
		for (int drawable : shown) {
			View neko = app.screen().findViewById(R.id.mov_neko);
			neko.performClick();
			assertEquals(drawable, shadowOf(neko.getBackground()).getCreatedFromResId());
			app.start();
			// The prompt appears only until the neko is first tapped.
			assertFalse(app.text(), app.text().contains("Tap me!"));
		}
	}

	@Test
	public void reviewDialogOnJapaneseStartsWithDataEveryFourthDayUntilAccepted() throws Exception {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.JAPAN);
		try {
			// The third argument sets the review flag to "1".
			serveVersion("1.0.0", "0", "1");
			AppDriver app = AppDriver.launch();
			app.steps("tap:btn_skip;tap:btn_close");
			// No dialog follows the first-run screens while no period is recorded.
			assertNull(app.dialog()); // no data yet (and no overseas dialog)
			recordStart(app, CalendarTest.day(-10));
			app.start();
			assertTrue(app.text(), app.text().contains("[dialog]\nDo you like this app? Please rate it."));
			// Postponing makes the dialog wait for a later day.
			app.step("tap:btn_shilly_shally");
			app.start();
			assertNull(app.dialog()); // once a day
			for (int day = 1; day <= 4; day++) {
				// Saving yesterday's time as the last showing opens the once-a-day check; the
				// dialog only comes back on the fourth such day.
				SeleneApplication.eventFlagDao.save("TIME_SHOW_REVIEW_DIALOG", CalendarTest.day(-1).getTimeInMillis());
				app.start();
				assertEquals("day " + day, day == 4, app.dialog() != null);
			}
			app.step("tap:btn_yes");
			assertNull(app.dialog());
			// Accepting sends the last outside intent to the store page.
			assertEquals("market://details?id=com.privinex.selene",
					app.externalIntents.get(app.externalIntents.size() - 1).getDataString());
			// accepted: never again
			SeleneApplication.eventFlagDao.save("TIME_SHOW_REVIEW_DIALOG", CalendarTest.day(-1).getTimeInMillis());
			// With the day check open and the count set to 3, an accepted review still keeps the
			// dialog away.
			SeleneApplication.eventFlagDao.save("TIME_SHOW_REVIEW_DIALOG_COUNT", 3);
			app.start();
			assertNull(app.dialog());
		} finally {
			// Restores the locale even when an assertion fails.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void bandOpensAlarmThenPasswordSettingAndStopsOnceOpened() {
		AppDriver app = AppDriver.launch();
		app.steps("tap:btn_skip;tap:btn_close;tap:btn_yes");
		// The band offers the alarm setting first.
		assertTrue(app.text(), app.text().contains("Set an alarm for your next period"));
		tapHome(app, R.id.txt_free_area);
		assertEquals(AlarmSettingActivity.class, app.top().getClass());
		app.step("back");
		assertTrue(app.screen() instanceof TabHomeActivity);
		// After that the band moves on to the password offer.
		assertTrue(app.text(), app.text().contains("Protect your diary with a passcode"));
		tapHome(app, R.id.txt_free_area);
		assertEquals(PasswordSettingsActivity.class, app.top().getClass());
		app.step("back");
		// Once both settings have been opened, neither offer is shown.
		assertFalse(app.text(), app.text().contains("Set an alarm for your next period"));
		assertFalse(app.text(), app.text().contains("Protect your diary with a passcode"));
	}

	/** Serves the stand-in XML with another version name, forced flag and review flag. */
	private void serveVersion(String vername, String forced, String review) throws Exception {
		// Read relative to the working directory, so the test must run from the project root.
		String xml = new String(Files.readAllBytes(new File("stubs/standin/content.example/selene.xml").toPath()),
				StandardCharsets.UTF_8);
		// Each pattern replaces only the text up to the closing tag's "<", which is kept:
		// "<vername>x</vername>" becomes "<vername>1.0.1</vername>".
		xml = xml.replaceFirst("<vername>[^<]*<", "<vername>" + vername + "<")
				.replaceFirst("<forceverup>[^<]*<", "<forceverup>" + forced + "<")
				.replaceFirst("<reviewflag>[^<]*<", "<reviewflag>" + review + "<");
		// newFolder throws if the name already exists, so serveVersion can be called only once per
		// test.
		File dir = tmp.newFolder("content.example");
		Files.write(new File(dir, "selene.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		// The property names the root, under which content.example/selene.xml repeats the layout
		// of stubs/standin.
		System.setProperty("standin.dir", tmp.getRoot().getPath());
	}

	@Test
	public void newerVersionShowsTheNoticeOnceOnTheFirstStart() throws Exception {
		serveVersion("1.0.1", "0", "0");
		AppDriver app = AppDriver.launch();
		app.step("tap:btn_skip");
		assertEquals(NoticeDialogActivity.class, app.top().getClass());
		assertTrue(app.text(), app.text().contains("A new version is available. Update now?"));
		app.step("tap:btn_no");
		assertTrue(app.screen() instanceof TabHomeActivity);

		// told once: the next start goes on to the guide
		app.start();
		// Declining marks the notice as shown, so the next start opens the guide instead.
		assertEquals(GuideHomeActivity.class, app.top().getClass());
	}

	@Test
	public void forcedVersionUpFinishesTheAppOnCancel() throws Exception {
		serveVersion("2.0.0", "1", "0");
		AppDriver app = AppDriver.launch();
		app.step("tap:btn_skip");
		assertEquals(NoticeDialogActivity.class, app.top().getClass());
		// With the forced flag "1", declining leaves no activity on top.
		app.step("tap:btn_no");
		// the home tab finishes the tab screen it runs in: the app is closed
		assertNull(app.top());
	}
}
