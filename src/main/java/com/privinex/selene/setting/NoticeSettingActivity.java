/*
 * Screen with only a header titled from a string resource; its back button, wired by setHeader,
 * reaches onClick, which finishes the activity.
 */
package com.privinex.selene.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinex.selene.BaseActivity;
import com.privinex.selene.R;
import com.privinex.selene.SeleneApplication;

/**
 * Notices screen. No setting is read from it, so it holds only the header.
 */
public class NoticeSettingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Null until setHeader runs; headerText doubles as the guard so a second setHeader call
	 * changes nothing.
	 */
	private TextView headerText = null;
	private ImageView headerBackButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_notice);
		setHeader();
	}

	@Override
	public void onClick(View view) {
		// Only the header back button has this listener, so every other id falls to the empty
		// default.
		switch (view.getId()) {
		case R.id.header_btn_left://バックボタン
			finish();
			break;
		default:
			break;
		}
	}

	private void setHeader() {
		if (headerText == null) {
			headerText = (TextView) findViewById(R.id.header_text);
			headerText.setTypeface(SeleneApplication.fontUzura);
			headerText.setText(R.string.setting_item_0_1);
			headerBackButton = (ImageView) findViewById(R.id.header_btn_left);
			headerBackButton.setImageResource(R.drawable.header_btn_back);
			headerBackButton.setVisibility(View.VISIBLE);
			headerBackButton.setOnClickListener(this);
		}
	}
}
