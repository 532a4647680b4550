package com.privinex.selene.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privinex.selene.BaseActivity;
import com.privinex.selene.R;
import com.privinex.selene.SeleneApplication;

public class UseInfoActivity extends BaseActivity implements View.OnClickListener{
	private final String tag = "RuleSettingsActivity";
	private final int layoutId = R.layout.activity_setting_useinfo;
	private TextView headerText = null;
	private ImageView headerBackButton = null;

	public UseInfoActivity() {
		super();
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		TextView ruleTextView = (TextView)findViewById(R.id.setting_userinfo_rule_label);
		ruleTextView.setTypeface(SeleneApplication.fontUzura);
		ruleTextView.setTextSize(20);
		TextView privacyTextView = (TextView)findViewById(R.id.setting_userinfo_privacy_label);
		privacyTextView.setTypeface(SeleneApplication.fontUzura);
		privacyTextView.setTextSize(20);
		TextView softwareTextView = (TextView)findViewById(R.id.setting_userinfo_software_label);
		softwareTextView.setTypeface(SeleneApplication.fontUzura);
		softwareTextView.setTextSize(20);
		TextView copyrightTextView = (TextView)findViewById(R.id.setting_userinfo_copyright_label);
		copyrightTextView.setTypeface(SeleneApplication.fontUzura);
		copyrightTextView.setTextSize(20);
		TextView communityGide = (TextView)findViewById(R.id.setting_useinfo_community_gide_label);
		communityGide.setTypeface(SeleneApplication.fontUzura);
		communityGide.setTextSize(18);
		//トランザクションボタン
		RelativeLayout ll = (RelativeLayout)findViewById(R.id.setting_useinfo_rule);
		ll.setOnClickListener(this);
		ll = (RelativeLayout)findViewById(R.id.setting_useinfo_privacy);
		ll.setOnClickListener(this);
		ll = (RelativeLayout)findViewById(R.id.setting_useinfo_software);
		ll.setOnClickListener(this);
		ll = (RelativeLayout)findViewById(R.id.setting_useinfo_community_gide);
		ll.setOnClickListener(this);
		ll = (RelativeLayout)findViewById(R.id.setting_useinfo_copyright);
		ll.setOnClickListener(this);
		ll.setVisibility(View.GONE);
		setHeader();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View view) {
		Intent intent = null;
		// Each row case targets the same class and differs only in the PAGE_TYPE constant, which
		// UseInfoWebActivity reads back under INTENT_KEY_PAGE_TYPE in its onCreate.
		switch (view.getId()) {
		case R.id.setting_useinfo_rule:
			intent = new Intent(this, UseInfoWebActivity.class);
			intent.putExtra(UseInfoWebActivity.INTENT_KEY_PAGE_TYPE, UseInfoWebActivity.PAGE_TYPE_TERMS);
			startActivity(intent);
			break;
		case R.id.setting_useinfo_privacy:
			intent = new Intent(this, UseInfoWebActivity.class);
			intent.putExtra(UseInfoWebActivity.INTENT_KEY_PAGE_TYPE, UseInfoWebActivity.PAGE_TYPE_PRIVACY);
			startActivity(intent);
			break;
		case R.id.setting_useinfo_community_gide:
			intent = new Intent(this, UseInfoWebActivity.class);
			intent.putExtra(UseInfoWebActivity.INTENT_KEY_PAGE_TYPE, UseInfoWebActivity.PAGE_TYPE_COMMUNITYGUIDE);
			startActivity(intent);
			break;
		case R.id.setting_useinfo_software:
			intent = new Intent(this, UseInfoWebActivity.class);
			intent.putExtra(UseInfoWebActivity.INTENT_KEY_PAGE_TYPE, UseInfoWebActivity.PAGE_TYPE_SOFTWARE);
			startActivity(intent);
			break;
		case R.id.setting_useinfo_copyright:
			intent = new Intent(this, UseInfoWebActivity.class);
			intent.putExtra(UseInfoWebActivity.INTENT_KEY_PAGE_TYPE, UseInfoWebActivity.PAGE_TYPE_COPYRIGHT);
			startActivity(intent);
			break;
		case R.id.header_btn_left://バックボタン
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs its setup once per activity, guarded by headerText still being null; it sets a fixed
	 * title resource and makes the back image visible and clickable, so a tap reaches onClick and
	 * calls finish().
	 */
	private void setHeader() {
		if (headerText == null) {
			headerText = (TextView) findViewById(R.id.header_text);
			headerText.setTypeface(SeleneApplication.fontUzura);
			headerText.setText(R.string.setting_item_0_3);
			headerBackButton = (ImageView) findViewById(R.id.header_btn_left);
			headerBackButton.setImageResource(R.drawable.header_btn_back);
			headerBackButton.setVisibility(View.VISIBLE);
			headerBackButton.setOnClickListener(this);
		}
	}
}
