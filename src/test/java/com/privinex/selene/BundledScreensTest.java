/*
 * Opens screens that the app never opens itself and checks what they do when a person uses them.
 * CpiAdActivity and the induction dialog run inside an app launched by AppDriver. The login
 * activity and the dialog fragments are built directly with Robolectric, the fragments on a bare
 * FragmentActivity. Listener callbacks write into the shared calls list, which each test then
 * compares whole. Static fields and the default Locale are changed only inside try blocks, and
 * each finally block sets them back so later tests start from the usual state.
 */
package com.privinex.selene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.cf.common.android.CpiAdActivity;
import com.privinex.selene.standin.StandInServer;

import jp.co.weltalin.yconnect.AppLoginExplicit;
import jp.co.weltalin.yconnect.sso.AppLogoutAsyncTask;
import jp.co.weltalin.yconnect.sso.LogoutDialogFragment;
import jp.co.weltalin.yconnect.sso.LogoutDialogListener;
import jp.co.weltalin.yconnect.sso.YConnectLoginActivity;
import jp.co.weltalin.yconnect.sso.ZerotapLoginDialogFragment;
import jp.co.weltalin.yconnect.sso.ZerotapLoginDialogListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Screens of the first commit that nothing in the app opens, opened the way their code expects. */
@RunWith(SeleneTestRunner.class)
public class BundledScreensTest {

	/**
	 * JUnit makes a new test instance for each test, so this list starts empty every time. Each
	 * assertion compares the whole list, so an extra or repeated callback fails the test.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Test
	public void cpiAdShowsTheBannerOfTheServedAdAndInstallOpensTheMarket() {
		AppDriver app = AppDriver.launch();
		// startIntent puts the ad screen on top of the launched app and settles. An intent with an
		// explicit component inside the app's package is opened as an activity, not kept as
		// external.
		app.startIntent(new Intent(app.top(), CpiAdActivity.class).putExtra("servicename", "selene").putExtra("hostname", ""));
		Activity cpiAd = app.top();
		assertTrue(cpiAd instanceof CpiAdActivity);
		// dialog() only returns a showing dialog whose activity is the screen or top, so this
		// proves the ad's dialog belongs to CpiAdActivity.
		assertNotNull(app.dialog());
		assertNotNull(((ImageView) app.view("cpiad_main_banner")).getDrawable());

		app.step("tap:cpiad_install_btn");

		// No activity of the app handles the market intent, so AppDriver.open adds it to
		// externalIntents instead of starting anything. The newest entry is the one this tap
		// produced.
		assertEquals("market://details?id=com.example.ycalendar&referrer=selene_cpiad",
				app.externalIntents.get(app.externalIntents.size() - 1).getDataString());
		// Each button sets its own result before finishing: install is RESULT_FIRST_USER + 2,
		// cancel is + 1, and close is RESULT_FIRST_USER itself.
		assertEquals(Activity.RESULT_FIRST_USER + 2, shadowOf(cpiAd).getResultCode());
		assertTrue(cpiAd.isFinishing());
	}

	@Test
	public void cpiAdCancelAndCloseFinishWithTheirResults() {
		AppDriver app = AppDriver.launch();
		Intent intent = new Intent(app.top(), CpiAdActivity.class).putExtra("servicename", "selene").putExtra("hostname", "");
		app.startIntent(intent);
		Activity cpiAd = app.top();
		app.step("tap:cpiad_cancell_btn");
		assertEquals(Activity.RESULT_FIRST_USER + 1, shadowOf(cpiAd).getResultCode());
		assertTrue(cpiAd.isFinishing());

		// The settle after the cancel tap already closed the finished activity. top() is therefore
		// a new CpiAdActivity built from the same intent.
		app.startIntent(intent);
		cpiAd = app.top();
		app.step("tap:cpiad_close_btn");
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(cpiAd).getResultCode());
		assertTrue(cpiAd.isFinishing());
	}

	@Test
	public void backOnTheHomeTabInJapanShowsTheInductionWhoseButtonOpensItsUrl() throws Exception {
		Locale locale = Locale.getDefault();
		// The default locale is switched before launch so the app starts in Japan's locale, and
		// the finally block restores the JVM's locale.
		Locale.setDefault(Locale.JAPAN);
		try {
			AppDriver app = CalendarTest.startWithLastPeriod(CalendarTest.day(-10));
			assertTrue(app.screen() instanceof TabHomeActivity);

			// With no dialog showing, "back" sends a key down and a key up to the top activity.
			// The induction dialog appears and the activity keeps running.
			app.step("back");
			assertTrue(app.dialog() instanceof SeleneInductionDialog);
			assertFalse(app.top().isFinishing());

			app.step("tap:petatto_btn");
			assertEquals(SeleneInductionUtil.ycalPatternAFoxUrl,
					app.externalIntents.get(app.externalIntents.size() - 1).getDataString());
			// The flag is read with a default of 0, so a value of 1 shows that the tap stored it.
			assertEquals(1, SeleneApplication.eventFlagDao.loadInt("BANNER_ENDING_TOUCH_TIMING", 0));
			// the click beacons (their own threads) reach the stand-in over HTTPS
			String beacons = "rdsig.weltalin.co.jp/smartphone/app/android/selene/";
			// The beacons are sent from their own threads, so the test polls up to 100 times at 50
			// ms each, about 5 seconds, until a request under this prefix has arrived.
			for (int wait = 0; wait < 100 && StandInServer.start().received(beacons).isEmpty(); wait++) {
				Thread.sleep(50);
			}
			assertEquals("GET", StandInServer.start().received(beacons).get(0).get("method"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void inductionButtonWithNothingToOpenItsUrlOnlyClosesTheInduction() {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.JAPAN);
		try {
			AppDriver app = CalendarTest.startWithLastPeriod(CalendarTest.day(-10));
			app.step("back");
			assertTrue(app.dialog() instanceof SeleneInductionDialog);
			// a phone with no browser: nothing opens the induction's URL
			shadowOf(app.top().getApplication()).checkActivities(true);

			app.step("tap:petatto_btn");
			// The dialog is gone and the home tab is still the screen, so the tap did nothing more
			// than close the induction.
			assertNull(app.dialog());
			assertTrue(app.screen() instanceof TabHomeActivity);
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void yconnectLoginFinishesAndTellsTheSdkWhenNotSignedIn() {
		// The lambda only appends "finishedLogin" to calls. The finally block sets the field back
		// to null so no later test triggers it.
		AppLoginExplicit.getInstance().a = result -> calls.add("finishedLogin");
		try {
			// The activity is built directly, outside AppDriver, and setup() runs it from create
			// to resume. Finishing inside those callbacks shows up as isFinishing().
			YConnectLoginActivity login = Robolectric.buildActivity(YConnectLoginActivity.class,
					new Intent(Intent.ACTION_MAIN)).setup().get();
			assertTrue(login.isFinishing());
			assertEquals(List.of("finishedLogin"), calls);
		} finally {
			AppLoginExplicit.getInstance().a = null;
		}
	}

	@Test
	public void yconnectLoginPageCancelsACertificateErrorOnTheAlphaServer() throws Exception {
		// The static flag is set before the activity is built, and the finally block resets it.
		AppLoginExplicit.u = true;
		try {
			YConnectLoginActivity login = Robolectric.buildActivity(YConnectLoginActivity.class,
					new Intent(Intent.ACTION_MAIN)).setup().get();
			// the stand-in core has no Y/T cookie, so the login page is loaded as it is with one
			Method loadLoginPage = YConnectLoginActivity.class.getDeclaredMethod("reqAuthorizationEndpoint");
			loadLoginPage.setAccessible(true);
			loadLoginPage.invoke(login);
			WebView web = (WebView) login.findViewById(jp.co.weltalin.yconnect.sdk.R.id.webview_yconnect_login_view);

			// The anonymous handler records which of its two methods the WebViewClient calls. The
			// SslError carries an untrusted certificate for the named host and URL.
			shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
				public void proceed() {
					calls.add("proceed");
				}

				public void cancel() {
					calls.add("cancel");
				}
			}, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("alpha.auth.login.weltalin.co.jp",
					"alpha.auth.login.weltalin.co.jp", "", ""), "https://alpha.auth.login.weltalin.co.jp/yconnect/v1/authorization"));

			// Exactly one "cancel" and no "proceed" means the page refused the certificate.
			assertEquals(List.of("cancel"), calls);
		} finally {
			AppLoginExplicit.u = false;
		}
	}

	@Test
	public void logoutDialogCallsTheListenerOfTheTappedItem() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LogoutDialogFragment dialog = LogoutDialogFragment.newInstance();
		dialog.setListener(new LogoutDialogListener() {
			public void clickedLogout() {
				calls.add("logout");
			}

			public void clickedLoginAnotherAccount() {
				calls.add("another");
			}

			public void clickedCancel() {
				calls.add("cancel");
			}
		});
		// A fragment commit is posted to the main looper, so idling is needed before getDialog()
		// returns a showing dialog.
		dialog.show(activity.getSupportFragmentManager(), "logout");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.getDialog().isShowing());

		// Items count from 0, so item 1 is the second one, which the listener reports as
		// clickedLoginAnotherAccount.
		shadowOf((AlertDialog) dialog.getDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of("another"), calls);
		// getDialog() is null once the fragment has been dismissed and its dialog released.
		assertNull(dialog.getDialog());
	}

	@Test
	public void zerotapLoginDialogShowsItsTextAndCallsTheListener() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ZerotapLoginDialogFragment dialog = ZerotapLoginDialogFragment.newInstance();
		dialog.setListener(new ZerotapLoginDialogListener() {
			public void clickedLogin() {
				calls.add("login");
			}

			public void clickedCancel() {
				calls.add("cancel");
			}
		});
		dialog.show(activity.getSupportFragmentManager(), "zerotap");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = (AlertDialog) dialog.getDialog();
		assertEquals("ログインすることで、より便利な機能が使えるようになります。", shadowOf(alert).getMessage().toString());

		// The positive button maps to clickedLogin. The idle lets the dismissal run before
		// getDialog() is checked.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of("login"), calls);
		assertNull(dialog.getDialog());
	}

	@Test
	public void logoutLoaderRunsThroughTheSupportLoaderManager() throws Exception {
		final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Loader id 0 with null args. onCreateLoader hands the support LoaderManager an
		// AppLogoutAsyncTask bound to this activity.
		activity.getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Boolean>() {
			public Loader<Boolean> onCreateLoader(int id, Bundle args) {
				return new AppLogoutAsyncTask(activity);
			}

			public void onLoadFinished(Loader<Boolean> loader, Boolean done) {
				calls.add("loaded " + done);
			}

			public void onLoaderReset(Loader<Boolean> loader) {
			}
		});
		// The load runs off the main thread and delivers its result through the main looper. The
		// loop therefore sleeps 20 ms and then idles the looper, up to 100 times, about 2 seconds
		// in all.
		for (int i = 0; i < 100 && calls.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(List.of("loaded true"), calls);
	}

	@Test
	public void informationDialogShowsTheNoticeAndItsButtonRecordsTheAgreement() {
		StandInServer.start();
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		InformationDialog dialog = new InformationDialog();
		dialog.show(activity.getSupportFragmentManager(), "info");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("運営会社変更のお知らせ", ((TextView) dialog.getDialog().findViewById(R.id.header_text)).getText().toString());

		dialog.getDialog().findViewById(R.id.info_dialog_owner_changer_agreee_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Mode 0 is MODE_PRIVATE. The button stores true under dialogDisp, and the default false
		// makes a missing key fail the test.
		assertTrue(activity.getSharedPreferences("ownerchangedialog", 0).getBoolean("dialogDisp", false));
		assertNull(dialog.getDialog());
	}
}
