/*
 * Drives the settings tab of a freshly set-up app through its grid cells and the screens they
 * open, asserting what each one leaves behind. Every test starts from the same first run, with a
 * period 10 days ago and a 28-day cycle, so the before-period alarm lands at 20:00 on a day
 * counted back from day 18. The tests cover the password lock, the alarm lead time and message,
 * sharing by mail or by an installed share app, the version dialog, and the usage-info web pages.
 * Alarms, packages, connectivity, web views and toasts are all read through or set on Robolectric
 * shadows.
 */
package com.privinex.selene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import com.privinex.selene.setting.AlarmSettingActivity;
import com.privinex.selene.setting.PasswordSettingsActivity;
import com.privinex.selene.setting.UseInfoActivity;
import com.privinex.selene.setting.UseInfoWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The settings tab (tab 3) and the screens its cells open. */
@RunWith(SeleneTestRunner.class)
public class SettingsTest {

	/** First run with the last period 10 days ago and a 28-day cycle, then the settings tab. */
	private static AppDriver settingsTab() {
		// The second argument opens tab 3, the settings tab, once the first-run input is done.
		AppDriver app = CalendarTest.startWithLastPeriod(CalendarTest.day(-10), 3);
		assertEquals(TabSettingActivity.class, app.screen().getClass());
		return app;
	}

	/** The grid cell at this column of line 1..6. */
	private static View cell(AppDriver app, int line, int column) {
		// Cell rows are looked up by their resource name, line1 to line6, so a renamed layout id
		// breaks every lookup.
		int id = app.screen().getResources().getIdentifier("line" + line, "id", app.screen().getPackageName());
		// Cells are every second child of the row, so column 0 is child 0, column 1 is child 2 and
		// column 2 is child 4.
		return ((ViewGroup) app.screen().findViewById(id)).getChildAt(2 * column);
	}

	private static void tapCell(AppDriver app, int line, int column) {
		cell(app, line, column).performClick();
		// Lets posted work and any started activity finish before the next assertion.
		app.settle();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void passwordTurnsTheLockOnForTheNextStartAndAnEmptyOneIsRefused() {
		AppDriver app = settingsTab();
		tapCell(app, 1, 0);
		assertEquals(PasswordSettingsActivity.class, app.screen().getClass());

		// Turns the lock on and confirms with no text, which must give the empty-password toast
		// and keep the screen open.
		app.steps("tap:setting_password_use;tap:btn_ok");
		assertEquals(string(R.string.setting_password_error_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(PasswordSettingsActivity.class, app.screen().getClass());

		app.steps("type:setting_password_text=1234;tap:btn_ok");
		assertEquals(TabSettingActivity.class, app.screen().getClass());
		// The lock takes effect only on a later start, where the lock screen sits on top.
		app.start();
		assertEquals(PasswordLockActivity.class, app.top().getClass());
	}

	/** The before-period alarm (request code 1) at 20:00, this many days before the next start. */
	private static long periodAlarmAt(int daysBefore) {
		// Day 18 is the next start (day -10 plus 28), so a lead of 3 gives day 15 and a lead of 5
		// gives day 13.
		Calendar c = CalendarTest.day(18 - daysBefore);
		c.set(Calendar.HOUR_OF_DAY, 20);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private static Long scheduledPeriodAlarm() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			// Alarms without a PendingIntent are skipped, and the first alarm with request code 1
			// is returned.
			if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == 1) {
				return alarm.triggerAtTime;
			}
		}
		// Null means no before-period alarm is scheduled, which is what the switched-off case
		// expects.
		return null;
	}

	@Test
	public void alarmSavedFiveDaysBeforeWithAMessageMovesTheScheduledAlarm() {
		AppDriver app = settingsTab();
		// Before any edit, the alarm uses the default lead of 3 days.
		assertEquals(Long.valueOf(periodAlarmAt(3)), scheduledPeriodAlarm());
		tapCell(app, 1, 1);
		assertEquals(AlarmSettingActivity.class, app.screen().getClass());

		app.steps("type:setting_alarm_when=5;type:setting_alarm_message=Soon;tap:btn_ok");
		assertEquals(TabSettingActivity.class, app.screen().getClass());
		assertEquals(Long.valueOf(periodAlarmAt(5)), scheduledPeriodAlarm());
		assertEquals("Soon", SeleneApplication.settingDao.loadString("KEY_ALARM_MESSAGE", null));

		// Switched off, the alarm is gone.
		tapCell(app, 1, 1);
		// Tapping the enable control flips it off, and saving then cancels the request-code-1
		// alarm.
		app.steps("tap:setting_alarm_enable;tap:btn_ok");
		assertNull(scheduledPeriodAlarm());
	}

	@Test
	@Config(qualifiers = "ja-rJP")
	public void tellFriendsSendsMailWithoutShareAppsAndListsThemWhenInstalled() {
		AppDriver app = settingsTab();
		tapCell(app, 1, 2);
		// With no share app installed, no chooser dialog appears and a SENDTO mail intent goes out
		// directly.
		assertNull(app.dialog());
		Intent mail = app.externalIntents.get(app.externalIntents.size() - 1);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());

		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Registers a package with an activity that takes ACTION_SEND text/plain, so the app's
		// share lookup finds it.
		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		line.applicationInfo = new ApplicationInfo();
		line.applicationInfo.packageName = line.packageName;
		line.applicationInfo.nonLocalizedLabel = "LINE";
		pm.installPackage(line);
		ComponentName share = new ComponentName(line.packageName, line.packageName + ".Share");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			filter.addDataType("text/plain");
			pm.addActivityIfNotPresent(share);
			pm.addIntentFilterForActivity(share, filter);
		} catch (Exception e) {
			// addDataType declares a checked exception, which is rethrown unchecked so a bad MIME
			// type fails the test.
			throw new IllegalStateException(e);
		}

		tapCell(app, 1, 2);
		ListView list = (ListView) app.view("dialog_list");
		// With the share app present, the dialog lists two entries, and the first one sends to the
		// registered share activity.
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		app.settle();
		assertNull(app.dialog());
		Intent sent = app.externalIntents.get(app.externalIntents.size() - 1);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(share, sent.getComponent());
		// Only the start of the text is compared, so extra text after the formatted share_mail
		// string is allowed.
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(
				RuntimeEnvironment.getApplication().getString(R.string.share_mail, string(R.string.app_name))));
	}

	@Test
	public void versionCellShowsTheVersionNameAndOpensTheVersionDialog() {
		AppDriver app = settingsTab();
		TextView version = (TextView) cell(app, 2, 0).findViewById(R.id.item_text_ver);
		// The cell shows the package's version name.
		assertEquals("1.0.0", version.getText().toString());

		tapCell(app, 2, 0);
		assertNotNull(app.dialog());
		assertTrue(app.text(), app.text().contains(string(R.string.setting_version_title)));
	}

	@Test
	@Config(qualifiers = "ja-rJP")
	public void useInfoListOpensEachPageAndALoadErrorClosesItWithAToast() {
		// The ja-rJP qualifier also sets the JVM default locale, which these page URLs depend on.
		assertEquals(Locale.JAPAN, Locale.getDefault());
		AppDriver app = settingsTab();
		tapCell(app, 3, 1);
		assertEquals(UseInfoActivity.class, app.screen().getClass());

		// Each row pairs the id of a list entry with the URL its web page must load.
		String[][] pages = {
				{"setting_useinfo_rule", "https://docs.weltalin.co.jp/docs/info/terms/"},
				{"setting_useinfo_privacy", "https://docs.weltalin.co.jp/docs/info/terms/chapter1.html#cf2nd"},
				{"setting_useinfo_software", "https://docs.weltalin.co.jp/docs/info/terms/chapter1.html#cf5th"},
				{"setting_useinfo_community_gide", "https://docs.weltalin.co.jp/docs/info/terms/chapter1.html#cf3rd"}};
		for (String[] page : pages) {
			app.step("tap:" + page[0]);
			assertEquals(UseInfoWebActivity.class, app.screen().getClass());
			WebView web = (WebView) app.view("settings_webview");
			assertEquals(page[1], shadowOf(web).getLastLoadedUrl());
			app.step("tap:header_btn_left");
			assertEquals(UseInfoActivity.class, app.screen().getClass());
		}

		app.step("tap:setting_useinfo_rule");
		WebView web = (WebView) app.view("settings_webview");
		// Sends the WebViewClient a load error (-2 is WebViewClient's host-lookup error code),
		// which must close the page and show the network error toast.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", shadowOf(web).getLastLoadedUrl());
		app.settle();
		assertEquals(string(R.string.network_error_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(UseInfoActivity.class, app.screen().getClass());
	}

	@Test
	@Config(qualifiers = "ja-rJP")
	public void offlinePageWaitsForTheNetworkAndLeavingTheWaitClosesItWithAToast() throws InterruptedException {
		AppDriver app = settingsTab();
		tapCell(app, 3, 1);
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Keeps the current network info so it can be restored once the offline wait has been
		// checked.
		NetworkInfo online = ((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		cm.setActiveNetworkInfo(null);

		app.step("tap:setting_useinfo_privacy");
		// The app driver's text dump marks dialog contents with "[dialog]", so this checks that
		// the waiting message is in a dialog.
		assertTrue(app.text(), app.text().contains("[dialog]\n" + string(R.string.networking_msg)));
		// The page polls every 6 s: back online, the next poll loads it.
		cm.setActiveNetworkInfo(online);
		// Real time passes here, 500 ms beyond the 6-second poll, so the next poll sees the
		// network again.
		Thread.sleep(6500);
		app.settle();
		assertNull(app.dialog());
		WebView web = (WebView) app.view("settings_webview");
		assertEquals("https://docs.weltalin.co.jp/docs/info/terms/chapter1.html#cf2nd", shadowOf(web).getLastLoadedUrl());

		app.step("tap:header_btn_left");
		cm.setActiveNetworkInfo(null);
		// Pressing back while the page still waits offline closes it with the network error toast.
		app.steps("tap:setting_useinfo_software;back");
		assertEquals(string(R.string.network_error_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(UseInfoActivity.class, app.screen().getClass());
	}
}
