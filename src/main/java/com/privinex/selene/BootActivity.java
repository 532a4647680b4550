/*
 * Startup screen: it records which notification launched it, starts the alarm reset service and
 * runs two server fetches in parallel. Every fetch callback, success or failure, ends in
 * fetched(), which counts down on the UI thread; the second answer picks the next screen.
 * First-run screens chain through onActivityResult, and all paths end in openMain.
 */
package com.privinex.selene;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cf.common.android.XmlData;
import com.cf.common.android.XmlGetterFromWeb;
import com.privinex.selene.alarm.AlarmResetService;
import com.privinex.selene.server.NekoJsonData;
import com.privinex.selene.server.NekoJsonGetter;
import com.privinex.selene.server.SeleneXmlData;
import com.privinex.selene.server.SeleneXmlGetter;

/**
 * 起動画面。サーバーの情報を取得し、初回は初期入力画面を、以降はタブ画面を開く。
 * Notifications open this activity too.
 */
public class BootActivity extends BaseActivity {

	private static final int REQUEST_FIRST_START = 1;
	private static final int REQUEST_INPUT = 2;

	/** The application whose first-run screens were already shown: a later launch of it opens the tabs. */
	private static Context firstRunShownIn = null;

	/** Server fetches still running: the next screen opens when both have answered, whatever the answer. */
	private int fetching = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// この画面自身はロックしない
		setLockOnDemand(false);
		super.onCreate(savedInstanceState);

		// Keys 6-9 of AlarmReceiver open the chatee page ("1".."4"); any other launch clears the value.
		String schedule = getIntent().getStringExtra("EVENT_START_APP_SCHEDULE_NOTIFICATION");
		String bootIndex = "0";
		if (schedule != null && schedule.startsWith("ALARM_NOTIF_CHATEE")) {
			// E.g. ALARM_NOTIF_CHATEE3 gives "3"; a missing or other extra saves "0".
			bootIndex = schedule.substring("ALARM_NOTIF_CHATEE".length());
		}
		SeleneApplication.eventFlagDao.save("NOTIFICATION_BOOT_ACTIVITY", bootIndex);

		startService(new Intent(this, AlarmResetService.class));

		SeleneXmlGetter.getInstance(getApplicationContext()).getXmlData(new XmlGetterFromWeb.XmlDataReceiver() {
			@Override
			public void onParseData(XmlData data) {
				// Kept for the rest of the app; on any error the earlier value stays.
				SeleneApplication.xmlData = (SeleneXmlData) data;
				fetched();
			}
			@Override
			public void onParseDataError() { fetched(); }
			@Override
			public void onSaveDataError() { fetched(); }
			@Override
			public void onGetDataError(int responseCode) { fetched(); }
		});
		NekoJsonGetter.getInstance().getNekoJson(getApplicationContext(), new NekoJsonGetter.NekoJsonReceiver() {
			@Override
			public void onParseData(NekoJsonData data) {
				// Saves the raw JSON held statically in NekoJsonData, not the data argument.
				SeleneApplication.settingDao.save("KEY_NEKO_BALLOON", NekoJsonData.rawJson);
				fetched();
			}
			@Override
			public void onParseDataError() { fetched(); }
			@Override
			public void onSaveDataError() { fetched(); }
			@Override
			public void onGetDataError(int errCode) { fetched(); }
		}, true);
	}

	/** Called on the fetch threads. */
	private void fetched() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only touched here on the UI thread, so the two fetch threads cannot race on it;
				// the first answer returns at 1, the second reaches 0.
				if (--fetching > 0) {
					return;
				}
				// Compared by identity with the current Application, so within one process the
				// first-run screens open at most once.
				if (SeleneApplication.firstStart && firstRunShownIn != getApplication()) {
					firstRunShownIn = getApplication();
					startActivityForResult(new Intent(BootActivity.this, FirstStartActivity.class), REQUEST_FIRST_START);
				} else {
					openMain();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results 2 and 3 from the first-start screen pick an input screen, result 1 from an input
		// screen returns to first start, and any other pair, such as a cancel, opens the tabs.
		if (requestCode == REQUEST_FIRST_START && resultCode == 2) {
			startActivityForResult(new Intent(this, InputTwoPeriodActivity.class), REQUEST_INPUT);
		} else if (requestCode == REQUEST_FIRST_START && resultCode == 3) {
			startActivityForResult(new Intent(this, InputPeriodCycleActivity.class), REQUEST_INPUT);
		} else if (requestCode == REQUEST_INPUT && resultCode == 1) {
			startActivityForResult(new Intent(this, FirstStartActivity.class), REQUEST_FIRST_START);
		} else {
			openMain();
		}
	}

	private void openMain() {
		// コールドスタート時はパスワードロックを表示する
		setLockNeeds(true);
		// CLEAR_TOP drops activities above an existing tab screen and finish() removes this one,
		// so Back does not return here.
		startActivity(new Intent(this, TabMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}
}
