/*
 * Shows a version-up notice as a dialog that must be answered with one of two buttons, each of
 * which closes the dialog and finishes this activity. The yes button opens the store details page
 * from createIntentByActionCode, when checkIntent finds an activity for it, and always returns
 * RESULT_OK with extras_app_finish set to true. The cancel button returns that same result only
 * when the caller passed action code 100.
 */
package com.privinex.selene;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class NoticeDialogActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent preActivityIntent = getIntent();
		final String alertMsg = getString(R.string.versionup_msg);
		// A caller that omits the extra gets 101, so cancel then sets no result.
		final int returnActionCode = preActivityIntent.getIntExtra("extras_action_code_key", 101);
		final Intent actionIntent = createIntentByActionCode(returnActionCode);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_common,(ViewGroup) findViewById(R.id.version_up));

        final Dialog errDlg = new Dialog(this);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay above it.
        errDlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        errDlg.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        );
        errDlg.setContentView(R.layout.dialog_common);

        // Color 0 is fully transparent, so only what the layout itself draws is visible.
        errDlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        {
            TextView header_txt = ((TextView) errDlg.findViewById(R.id.header_text));
            header_txt.setTypeface(SeleneApplication.fontUzura);
        }

        TextView tv = ((TextView) errDlg.findViewById(R.id.dialog_txt));
        {
            tv.setTypeface(SeleneApplication.fontUzura);
            tv.setText(getString(R.string.versionup_msg));
        }

        TextView yesButton = ((TextView) errDlg.findViewById(R.id.btn_yes));
        {
            yesButton.setTypeface(SeleneApplication.fontUzura);
            yesButton.setText(getString(R.string.enter));
            yesButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The store intent starts only when something can handle it; the result and
                    // finish still happen when nothing can.
                    if (checkIntent(getApplicationContext(), actionIntent)) {
                        startActivity(actionIntent);
                    }
                    Intent intent = new Intent();
                    intent.putExtra("extras_app_finish", true);
                    setResult(RESULT_OK, intent);
                    errDlg.dismiss();
                    finish();
                }

            });
        }

        // tv is reused for the cancel button, and the listener below is attached to that view.
        tv = ((TextView) errDlg.findViewById(R.id.btn_no));
        {
            tv.setText(getString(R.string.cancel));
            tv.setTypeface(SeleneApplication.fontUzura);
        }

        tv.setText(getString(R.string.cancel));
        {
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only code 100 makes cancel ask the caller to finish too; with any other
                    // code, finish() leaves the default RESULT_CANCELED.
                    if(returnActionCode == 100){
                        Intent intent = new Intent();
                        intent.putExtra("extras_app_finish", true);
                        setResult(RESULT_OK, intent);
                    }

                    errDlg.dismiss();
                    finish();
                }
            });
        }

		ImageView closeButton = (ImageView)errDlg.findViewById(R.id.close_button);
		closeButton.setVisibility(View.GONE);//バージョンアップダイアログは閉じるボタンはいらない

		// Not cancelable, so back presses and outside touches don't close it; the two buttons are
		// the only way out.
		errDlg.setCancelable(false);
		// Skips showing when the activity is already finishing, since the dialog needs a live
		// activity window.
		if (!this.isFinishing()){
			errDlg.show();
		}
	}

	/**
	 * Every screenCode yields the same intent, a view of this package's market details page with
	 * extras_skip_splash set to 3, because the switch has only a default branch.
	 */
	public Intent createIntentByActionCode(int screenCode){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		try {
			intent.setData(Uri.parse("market://details?id=" + this.getPackageName()));
			intent.putExtra("extras_skip_splash", 3);
			switch (screenCode) {
			default:
				break;
			}
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		return intent;
	}

	/**
	 * True when at least one activity resolves the intent, which keeps startActivity from throwing
	 * ActivityNotFoundException on a device with no store app.
	 */
	public boolean checkIntent(Context context, Intent intent){
		boolean isResolved = context.getPackageManager().queryIntentActivities(
				intent, 0).size() > 0;
		return isResolved;
	}
}
