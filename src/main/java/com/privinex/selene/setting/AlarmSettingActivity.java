/*
 * Settings screen for the two alarms: onCreate fills each widget from settingDao, using the stored
 * value or a default, and the OK button's save() validates the day count, writes all seven keys,
 * re-arms the alarms through AlarmReceiver and closes. Opening it also clears a home-screen flag.
 * Both the OK button and the header back button route through onClick.
 */
package com.privinex.selene.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinex.selene.BaseActivity;
import com.privinex.selene.R;
import com.privinex.selene.SeleneApplication;
import com.privinex.selene.alarm.AlarmReceiver;

/**
 * The alarm before the next period (on/off, days before, message) and the alarm on its start day
 * (on/off, message). Saving re-arms both alarms. The header back button leaves without saving.
 */
public class AlarmSettingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Set by setHeader; its null state is the guard that makes the header set up only once.
	 */
	private TextView headerText = null;
	private ImageView headerBackButton = null;
	/**
	 * Widgets read in save(); all are found in onCreate after setContentView, so they are null
	 * before it.
	 */
	private CheckBox enableCheck = null;
	private EditText whenEdit = null;
	private EditText messageEdit = null;
	private CheckBox currentEnableCheck = null;
	private EditText currentMessageEdit = null;
	private TextView okButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_alarm);
		setHeader();
		// The home band stops pointing here once this screen has been opened.
		SeleneApplication.eventFlagDao.save("FLAG_NEVER_START_ALARM", false);

		// Defaults are those AlarmReceiver uses.
		enableCheck = (CheckBox) findViewById(R.id.setting_alarm_enable);
		enableCheck.setTypeface(SeleneApplication.fontUzura);
		enableCheck.setChecked(SeleneApplication.settingDao.loadBoolean("KEY_ALARM_ENABLE", true));
		whenEdit = (EditText) findViewById(R.id.setting_alarm_when);
		whenEdit.setTypeface(SeleneApplication.fontUzura);
		// The day count is shown as text, 3 when nothing is saved; save() parses it back.
		whenEdit.setText(String.valueOf(SeleneApplication.settingDao.loadInt("KEY_ALARM_WHEN", 3)));
		messageEdit = (EditText) findViewById(R.id.setting_alarm_message);
		messageEdit.setTypeface(SeleneApplication.fontUzura);
		messageEdit.setText(loadMessage("KEY_ALARM_MESSAGE", R.string.setting_alarm_massage_edit_text_default));
		currentEnableCheck = (CheckBox) findViewById(R.id.setting_alarm_current_enable);
		currentEnableCheck.setTypeface(SeleneApplication.fontUzura);
		currentEnableCheck.setChecked(SeleneApplication.settingDao.loadBoolean("KEY_ALARM_CURRENT_ENABLE", true));
		currentMessageEdit = (EditText) findViewById(R.id.setting_alarm_current_message);
		currentMessageEdit.setTypeface(SeleneApplication.fontUzura);
		currentMessageEdit.setText(loadMessage("KEY_ALARM_CURRENT_MESSAGE", R.string.setting_alarm_massage_period));
		okButton = (TextView) findViewById(R.id.btn_ok);
		okButton.setTypeface(SeleneApplication.fontUzura);
		okButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.header_btn_left://バックボタン
			finish();
			break;
		case R.id.btn_ok:
			save();
			break;
		default:
			break;
		}
	}

	/**
	 * A missing or empty stored message both fall back to the string resource, so a message saved
	 * empty shows the default again next time.
	 */
	private String loadMessage(String key, int defaultId) {
		String message = SeleneApplication.settingDao.loadString(key, null);
		if (TextUtils.isEmpty(message)) {
			message = getString(defaultId);
		}
		return message;
	}

	private void save() {
		int when = 0;
		try {
			// Non-numeric or too large text throws and leaves when at 0.
			when = Integer.parseInt(whenEdit.getText().toString());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// Any count below 1 is refused with a toast and the screen stays open with nothing saved:
		// "" or "99999999999" give 0 and "-2" stays -2, all rejected, while "5" passes. There is
		// no upper bound.
		if (when < 1) {
			ToastUtil.show(this, R.string.setting_alarm_when_error, Gravity.CENTER_VERTICAL);
			return;
		}
		SeleneApplication.settingDao.save("KEY_ALARM_ENABLE", enableCheck.isChecked());
		SeleneApplication.settingDao.save("KEY_ALARM_WHEN", when);
		SeleneApplication.settingDao.save("KEY_ALARM_MESSAGE", messageEdit.getText().toString());
		// The CHANGED flags are set on every save, even when the message text is unchanged.
		SeleneApplication.settingDao.save("KEY_ALARM_MESSAGE_CHANGED", true);
		SeleneApplication.settingDao.save("KEY_ALARM_CURRENT_ENABLE", currentEnableCheck.isChecked());
		SeleneApplication.settingDao.save("KEY_ALARM_CURRENT_MESSAGE", currentMessageEdit.getText().toString());
		SeleneApplication.settingDao.save("KEY_ALARM_CURRENT_MESSAGE_CHANGED", true);
		// The AlarmReceiver calls follow all the writes and run only after validation passed, so a
		// refused count neither saves nor re-arms anything.
		AlarmReceiver.setPeriod(getApplicationContext());
		AlarmReceiver.setCurrentPeriod(getApplicationContext());
		AlarmReceiver.cancelNotifiAlarm(getApplicationContext());
		finish();
	}

	private void setHeader() {
		if (headerText == null) {
			headerText = (TextView) findViewById(R.id.header_text);
			headerText.setTypeface(SeleneApplication.fontUzura);
			headerText.setText(R.string.setting_item_1_0);
			headerBackButton = (ImageView) findViewById(R.id.header_btn_left);
			headerBackButton.setImageResource(R.drawable.header_btn_back);
			headerBackButton.setVisibility(View.VISIBLE);
			headerBackButton.setOnClickListener(this);
		}
	}
}
