/*
 * Holds the app behind the stored password until it is entered. When KEY_PASSWORD_TEXT is empty,
 * the screen finishes at once. Otherwise the select button accepts either the exact password or a
 * numeric inquiry code checked by InquiryUtil. A valid inquiry code removes the password entirely
 * and resets the inquiry code; any other input shows a toast and the screen stays. Back sends the
 * task to the background instead of closing the lock.
 */
package com.privinex.selene;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.privinex.selene.setting.AppUtil;
import com.privinex.selene.setting.InquiryUtil;
import com.privinex.selene.setting.ToastUtil;

public class PasswordLockActivity extends BaseActivity {

	EditText passwordEdit = null;
	String password = null;
	
	private TextView headerText = null;
	private TextView contactText = null;
	private TextView enterPasswordText = null;
	private Button selectButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_lock);
		setHeader();
		
		contactText = (TextView)findViewById(R.id.password_contact);
		contactText.setTypeface(SeleneApplication.fontUzura);
		enterPasswordText = (TextView)findViewById(R.id.password_lock_enter_password);
		enterPasswordText.setTypeface(SeleneApplication.fontUzura);
		selectButton = (Button)findViewById(R.id.password_select_button);
		selectButton.setTypeface(SeleneApplication.fontUzura);
		
		setLockOnDemand(false);
		setLockNeeds(false);
		
		passwordEdit = (EditText)findViewById(R.id.password_lock_text);

		// A missing setting reads as the empty default and takes the finish branch below.
		password = SeleneApplication.settingDao.loadString("KEY_PASSWORD_TEXT", "");

		if( password != null &&!"".equals(password)){
			passwordEdit.requestFocus();
			//キーボードを表示する
			this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

			findViewById(R.id.password_select_button).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					

					String checkinPass = passwordEdit.getText().toString();
					if( checkinPass!=null && checkinPass.equals(password) ){
						finish();
					}else{
						boolean changePassworSuccessFlg = true;

						//問い合わせ用パスワードで開くなら、その処理
						try {
							// Input that is not a base-10 int, including empty input, throws
							// NumberFormatException and counts as a failed code. For example,
							// "abc" shows the mismatch toast and "" shows the empty toast.
							int code = Integer.valueOf(checkinPass, 10);
							if( !InquiryUtil.checkInquiryPass(PasswordLockActivity.this, code)){
								changePassworSuccessFlg = false;
							}
						}catch (Exception e) {
							e.printStackTrace();
							changePassworSuccessFlg = false;
						}

						// Only a code accepted by checkInquiryPass gets here. If any step throws,
						// the catch only logs it: the screen stays, no toast appears, and steps
						// already done are not undone.
						if(changePassworSuccessFlg){
							try {
								InquiryUtil.resetInquiryPass(PasswordLockActivity.this);
								//パスワードチェッカーフラグの解除
								SeleneApplication.settingDao.save("KEY_PASSWORD_CHANGED", false);
								//パスワードの消去
								SeleneApplication.settingDao.save("KEY_PASSWORD_TEXT", "");
								finish();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else {
							
							if(checkinPass != null && checkinPass.length() > 0){
								ToastUtil.show(PasswordLockActivity.this, R.string.password_lock_error_diff, Gravity.CENTER_VERTICAL);
							}else{
								ToastUtil.show(PasswordLockActivity.this, R.string.setting_password_error_empty, Gravity.CENTER_VERTICAL);
							}
						}

					}
				}
			});

			// The contact link works only when AppUtil.isLocalJPN() is true; otherwise it is
			// hidden.
			if(AppUtil.isLocalJPN()){
				contactText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickContact();
					}
				});
			}else{
				contactText.setVisibility(View.GONE);
			}
			
		}else{
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean intercept = false;
		// Back moves the whole task behind other apps and returns false. The activity is not
		// finished, so the lock is still there when the user comes back.
		if ( keyCode == KeyEvent.KEYCODE_BACK ){
			moveTaskToBack(true);
		}else {
			intercept = super.onKeyDown(keyCode, event);
		}
		return intercept;
	}

	@Override
	protected void onResume() {
		// Both flags are reset before super.onResume runs, on every return to this screen.
		setLockNeeds(false);
		setLockOnDemand(false);
		super.onResume();
	}

	private void setHeader() {
		// The null check makes repeat calls do nothing once the header is set up.
		if (headerText == null) {
			headerText = (TextView) findViewById(R.id.header_text);
			headerText.setTypeface(SeleneApplication.fontBernard);
			headerText.setText(R.string.activity_password_lock_title);
		}
	}
	
	private void onClickContact() {
		try {
			// An IllegalArgumentException from starting the mail is logged and otherwise ignored.
			InquiryUtil.startInquiryMail(this);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}
