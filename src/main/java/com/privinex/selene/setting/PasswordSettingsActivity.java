package com.privinex.selene.setting;

import android.os.Bundle;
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
 * Turns the password lock on with a password, or off. The header back button leaves without
 * saving.
 */
public class PasswordSettingsActivity extends BaseActivity implements View.OnClickListener {

	private TextView headerText = null;
	private ImageView headerBackButton = null;
	private CheckBox useCheck = null;
	private EditText passwordEdit = null;
	private TextView okButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_password);
		setHeader();
		// The home band stops asking for a password once this screen has been opened.
		SeleneApplication.eventFlagDao.save("FLAG_NEVER_START_PASSWORD", false);

		useCheck = (CheckBox) findViewById(R.id.setting_password_use);
		useCheck.setTypeface(SeleneApplication.fontUzura);
		// The inquiry code clears the password but leaves KEY_PASSWORD_IS_USE.
		useCheck.setChecked(SeleneApplication.settingDao.loadBoolean("KEY_PASSWORD_IS_USE", false)
				&& SeleneApplication.settingDao.loadString("KEY_PASSWORD_TEXT", "").length() > 0);
		passwordEdit = (EditText) findViewById(R.id.setting_password_text);
		passwordEdit.setTypeface(SeleneApplication.fontUzura);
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

	private void save() {
		if (useCheck.isChecked()) {
			String password = passwordEdit.getText().toString();
			if (password.length() == 0) {
				ToastUtil.show(this, R.string.setting_password_error_empty, Gravity.CENTER_VERTICAL);
				return;
			}
			SeleneApplication.settingDao.save("KEY_PASSWORD_TEXT", password);
			SeleneApplication.settingDao.save("KEY_PASSWORD_CHANGED", true);
			AlarmReceiver.cancelNotifiPassword(getApplicationContext());
			// The password was just typed here: no lock on the way back, only from the next start.
			setLockNeeds(false);
		}
		SeleneApplication.settingDao.save("KEY_PASSWORD_IS_USE", useCheck.isChecked());
		finish();
	}

	private void setHeader() {
		if (headerText == null) {
			headerText = (TextView) findViewById(R.id.header_text);
			headerText.setTypeface(SeleneApplication.fontUzura);
			headerText.setText(R.string.setting_item_0_0);
			headerBackButton = (ImageView) findViewById(R.id.header_btn_left);
			headerBackButton.setImageResource(R.drawable.header_btn_back);
			headerBackButton.setVisibility(View.VISIBLE);
			headerBackButton.setOnClickListener(this);
		}
	}
}
