package com.privinex.selene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.privinex.selene.setting.InquiryUtil;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The password lock on a cold start and the forgotten-password inquiry. */
@RunWith(SeleneTestRunner.class)
public class LockTest {

	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	/** AppDriver finds only the views of the tab screen's own window, not those of the home tab in it. */
	private static void tapBand(AppDriver app) {
		app.screen().findViewById(R.id.txt_free_area).performClick();
		app.settle();
	}

	/** First start, then a password saved through the home band's password setting, then a new start. */
	private static AppDriver startWithPassword(String password) {
		AppDriver app = AppDriver.launch();
		app.steps("tap:btn_skip;tap:btn_close");
		if (app.dialog() != null) {
			app.step("tap:btn_yes");
		}
		// the home band: the alarm setting first, then the password setting
		tapBand(app);
		app.step("back");
		tapBand(app);
		app.steps("tap:setting_password_use;type:setting_password_text=" + password + ";tap:btn_ok");
		app.start();
		return app;
	}

	@Test
	public void coldStartShowsTheLockWhichOpensOnlyWithThePassword() {
		AppDriver app = startWithPassword("pass1");
		assertEquals(PasswordLockActivity.class, app.top().getClass());
		app.steps("type:password_lock_text=pass2;tap:password_select_button");
		assertTrue(app.text(), app.text().contains("[toast] The passcode is wrong"));
		app.steps("type:password_lock_text=;tap:password_select_button");
		assertTrue(app.text(), app.text().contains("[toast] Please enter a passcode"));
		app.step("back");
		assertEquals(PasswordLockActivity.class, app.top().getClass());
		app.steps("type:password_lock_text=pass1;tap:password_select_button");
		assertEquals(TabMainActivity.class, app.top().getClass());
		assertTrue(app.screen() instanceof TabHomeActivity);
	}

	@Test
	public void inquiryMailCarriesTheIdWhoseCodeUnlocksAndClearsThePassword() {
		Locale.setDefault(Locale.JAPAN);
		AppDriver app = startWithPassword("pass1");
		app.step("tap:password_contact");
		Intent mail = app.externalIntents.get(app.externalIntents.size() - 1);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		Matcher m = Pattern.compile("問い合わせID:([0-9a-f]{40})").matcher(body);
		assertTrue(body, m.find());

		// support's code: hex digits 1, 7, 12 and 17 of the id, in decimal, at most 4 digits
		String id = m.group(1);
		String code = String.valueOf(Integer.parseInt("" + id.charAt(0) + id.charAt(6) + id.charAt(11) + id.charAt(16), 16));
		app.steps("type:password_lock_text=" + code.substring(0, Math.min(4, code.length())) + ";tap:password_select_button");
		assertTrue(app.screen() instanceof TabHomeActivity);

		app.start();
		assertEquals(TabMainActivity.class, app.top().getClass());
	}

	@Test
	public void inquiryCodeIsRefusedWhenTheIdCannotBeRead() {
		Context context = RuntimeEnvironment.getApplication();
		// a stored UUID that cannot be read as text leaves the inquiry ID empty
		context.getSharedPreferences("common_uuid_pref", Context.MODE_PRIVATE).edit().putInt("uuid", 1).commit();
		assertFalse(InquiryUtil.checkInquiryPass(context, 0));
	}
}
