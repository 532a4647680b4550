/*
 * Shows the first-start screen, where the user picks a setup choice, skips, or imports period
 * start dates from an external calendar app. Each choice button sets a numeric result and closes
 * the screen, leaving the caller to act on it. The import path opens the other app's activity for
 * a result, saves each returned date as a period start, and refreshes the next period and the
 * alarms. A progress dialog is then dismissed after a short delay, which opens a success or
 * failure dialog that closes the screen. importedCount and importDone are shared between the
 * import loop and that dialog's dismiss listener.
 */
package com.privinex.selene;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privinex.selene.alarm.AlarmReceiver;
import com.privinex.selene.setting.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FirstStartActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the import activity; onActivityResult acts only on this code.
     */
    private final int requestCodeStart = 1;

    private ProgressDialog progressDialog = null;
    private Context context = null;
    /**
     * Counted by the import loop and read by the progress dialog's dismiss listener to pick the
     * result dialog.
     */
    private int importedCount = 0;
    /**
     * Set true when the progress dialog is dismissed, which stops the import loop early; reset to
     * false after each import.
     */
    private boolean importDone = false;

    private TextView headerText = null;
    private TextView descriptionText = null;
    private TextView twoTimesButton = null;
    private TextView onceCycleButton = null;
    private TextView petattoButton = null;
    private LinearLayout skipButton = null;
    private TextView skipLabel = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_first_start);

        context = this;

        FlurryWrap.onEvent("EVENT_ACTIVITY_FIRST_START");

        setHeader();

        skipButton = (LinearLayout)findViewById(R.id.btn_skip);
        skipButton.setOnClickListener(this);

        skipLabel = (TextView)findViewById(R.id.label_skip);
        skipLabel.setTypeface(SeleneApplication.fontUzura);

        descriptionText = (TextView)findViewById(R.id.txt_description);
        descriptionText.setTypeface(SeleneApplication.fontUzura);

        twoTimesButton = (TextView)findViewById(R.id.btn_two_times);
        twoTimesButton.setTypeface(SeleneApplication.fontUzura);
        twoTimesButton.setOnClickListener(this);

        onceCycleButton = (TextView)findViewById(R.id.btn_once_cycle);
        onceCycleButton.setTypeface(SeleneApplication.fontUzura);
        onceCycleButton.setOnClickListener(this);

        petattoButton = (TextView)findViewById(R.id.btn_petatto);
        // The import button is wired and shown only on a Japanese locale with com.privinex.calendar
        // version 75 or later installed. Otherwise it stays hidden and has no listener.
        if (AppUtil.isLocalJPN() == true){
            petattoButton.setTypeface(SeleneApplication.fontUzura);
            petattoButton.setOnClickListener(this);
            if (isInstalledPackage("com.privinex.calendar", 75) == true) {
                petattoButton.setVisibility(View.VISIBLE);
            } else {
                petattoButton.setVisibility(View.GONE);
            }
        } else {
            petattoButton.setVisibility(View.GONE);
        }

    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * 別アクティビティの呼び出し処理及び、呼び出し先から帰ってきた際に呼ばれるメソッド
     * @param requestCode
     * @param resultCode
     * @param data 呼び出し先アクティビティで返した値がBundleオブジェクト化されてある
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A result with no Intent ends here, with no import and no dialog whatever the request
        // code, and super is not called.
        if (data == null) {
            return;
        }
        Bundle extras = data.getExtras();
        switch (requestCode) {
            case requestCodeStart:
                //正常
                if (resultCode == RESULT_OK) {
                    // The background callback only passes on to onExecute, which opens the
                    // progress dialog on the main thread.
                    STWorker.post(new STWorker.ExecuteListener() {
                        @Override
                        public void onExecute() {
                            startProgDialog();
                        }
                        @Override
                        public boolean onExecuteInBackground() {
                            return true;
                        }
                    });

                    // 取得した生理開始日を取り込む
                    ArrayList<Long> seleneDataList = (ArrayList<Long>)extras
                            .get("seleneDataList");
                    // Reset here because the dismiss listener reads this count to choose between
                    // the success and failure dialogs.
                    importedCount = 0;
                    HashMap<String, String> param = new HashMap<String, String>();
                    param.put("EVENT_APP_RECORD_START_ADD_PARAM", "PETATTO");
                    for (int i = 0; i < seleneDataList.size(); i++) {
                        // Ends the import once the progress dialog has been dismissed, because its
                        // listener sets importDone.
                        if (importDone == true) break;
                        // Each date is moved to noon of its day, the same normalization
                        // CalendarUtil uses for comparing dates.
                        Long startDate = CalendarUtil.getMidnoon((Long)seleneDataList.get(i));
                        // Only a non-negative insert result counts as an import; any other result
                        // skips the count, the analytics event and the refresh below.
                        if (SeleneApplication.scheduleDao.insertStartDate(startDate) >= 0 ) {
                            importedCount++;
                            FlurryWrap.onEvent("EVENT_APP_RECORD_START_ADD", param);
                            // After every inserted date, the saved default cycle, or 28 when none
                            // is stored, is passed through getCircle and the next period is saved
                            // from it.
                            SeleneApplication.scheduleDao.saveNextPeriod(
                                    SeleneApplication.scheduleDao.getCircle(
                                            SeleneApplication.settingDao.loadInt(
                                                    "KEY_DEFAULT_CYCLE", 28)));
                            // The alarms are set again after each insert, once the next period has
                            // been saved.
                            AlarmReceiver.setPeriod(this.getApplicationContext());
                            AlarmReceiver.setCurrentPeriod(this.getApplicationContext());
                            AlarmReceiver.setAfterPeriod(this.getApplicationContext());

                            // ペタッともちゃんだったらフラグを立てる
                            SeleneApplication.petattoImported = true;
                        }
                    }
                    // Closing the dialog 500 ms later triggers its dismiss listener, which shows
                    // the success or failure dialog.
                    STWorker.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeDialog();
                        }}, 500);
                    // Cleared so that a later import starts with the loop enabled.
                    importDone = false;
                }
                break;
            default:   // 未知のrequestCodeの場合処理なし
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Swallows the Back key on press, so Back cannot close this screen; other keys and actions
     * pass through.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        // The result codes 2, 3 and 0 tell the starting activity which choice was made; the import
        // button does not finish and waits for onActivityResult instead.
        switch(v.getId()) {
            case R.id.btn_two_times:
                setResult(2);
                finish();
                break;

            case R.id.btn_once_cycle:
                setResult(3);
                finish();
                break;

            case R.id.btn_petatto:
                // Targets the other app's import activity by explicit class name and asks for its
                // result under requestCodeStart, sending the startdate extra as 0.
                Intent intent = new Intent();
                intent.setAction("petacal.selene.import");
                intent.putExtra("startdate", 0);
                intent.setClassName("com.privinex.calendar", "com.privinex.calendar.connect.SeleneImportActivity");
                startActivityForResult(intent, requestCodeStart);
                break;

            case R.id.btn_skip:
                FlurryWrap.onEvent("EVENT_SKIP_FIRST_STEP");
                // The skip choice is also saved as a flag, in addition to the analytics event.
                SeleneApplication.eventFlagDao
                    .save("EVENT_SKIP_FIRST_STEP", true);
                setResult(0);
                finish();
                break;
        }
    }

    private void setHeader() {
        // Looks up and styles the header only on the first call.
        if (headerText == null) {
            headerText = (TextView)findViewById(R.id.header_text);
            headerText.setTypeface(SeleneApplication.fontBernard);
            headerText.setText(R.string.activity_first_start_title);
        }
    }

    /**
     * 指定アプリのインストール確認
     * @param pkgName    アプリのパッケージ名
     * @param versionlimit バージョン番号。ここで指定した番号以上のバージョンであるかチェックする
     */
    public boolean isInstalledPackage(String pkgName, int versionlimit){
        // Only packages with a launcher activity are found, so an installed app without one counts
        // as not installed.
        boolean installed = false;

        ArrayList<String> listPkgs = new ArrayList<String>();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(mainIntent, 0);
        for (ResolveInfo resolveInfo : pkgAppsList) {
            if (resolveInfo.activityInfo.packageName.equals(pkgName)){
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(pkgName, PackageManager.GET_META_DATA);
                    // Example: with versionlimit 75, version code 74 gives false and 75 gives
                    // true.
                    if(pInfo.versionCode >= versionlimit)
                        installed = true;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Stops at the first matching launcher entry; a failed lookup leaves the result
                // false.
                break;
            }
        }

        return installed;
    }

    /**
     * プログレスダイアログを閉じる
     */
    private void closeDialog() {
        // Does nothing when no progress dialog was created or it is no longer showing.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    private void startProgDialog() {
        // A new dialog is created for each import; its dismiss listener ends the import loop and
        // opens the result dialog.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(this.getResources().getString(R.string.networking_msg));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                importDone = true;
                //ポップアップメッセージ(インポート終了時)
                if (importedCount == 0) {
                    // Zero imported dates, including an empty returned list, lead to the failure
                    // dialog.
                    setTapImportFailure();
                } else {
                    setTapImportSuccess(importedCount);
                }
            }
        });
        progressDialog.show();
    }

    /**
     * Shows the success dialog with the count in its text; pressing OK saves a flag that an import
     * happened, then closes the dialog and this screen.
     */
    private void setTapImportSuccess(int importCount){
        final Dialog dlg = new Dialog(this);
        // The no-title feature must be requested before setContentView, or the window rejects it.
        dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dlg.setContentView(R.layout.dialog_common);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //ヘッダテキスト設定
        TextView header_txt = (TextView)dlg.findViewById(R.id.header_text);
        header_txt.setTypeface(SeleneApplication.fontUzura);
        header_txt.setText(R.string.petatto_import_success_title);
        //ダイアログテキスト設定
        TextView dialog_txt = (TextView)dlg.findViewById(R.id.dialog_txt);
        dialog_txt.setTypeface(SeleneApplication.fontUzura);
        dialog_txt.setText(this.getResources().getString(R.string.petatto_import_success_txt, importCount));

        TextView btn_no = (TextView)dlg.findViewById(R.id.btn_no);
        // The shared layout's No button and close icon are hidden, leaving OK as the only button.
        btn_no.setVisibility(View.GONE);

        TextView btn_yes = (TextView)dlg.findViewById(R.id.btn_yes);
        btn_yes.setTypeface(SeleneApplication.fontUzura);
        btn_yes.setText(R.string.ok);
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                 if(dlg.isShowing()){
                     SeleneApplication.eventFlagDao.save("IS_IMPORTED_FROM_PETATTO", true);
                     dlg.dismiss();
                     finish();
                 }
            }
        });

        ImageView closeButton = (ImageView)dlg.findViewById(R.id.close_button);
        closeButton.setVisibility(View.GONE);

        if(!this.isFinishing())
            dlg.show();
    }

    /**
     * Uses the same layout as the success dialog but with failure text and no flag saved; OK
     * closes the dialog and this screen.
     */
    private void setTapImportFailure(){
        final Dialog dlg = new Dialog(this);
        dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dlg.setContentView(R.layout.dialog_common);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //ヘッダーテキスト設定
        TextView header_txt = (TextView)dlg.findViewById(R.id.header_text);
        header_txt.setTypeface(SeleneApplication.fontUzura);
        header_txt.setText(R.string.petatto_import_failure_title);
        //ダイアログテキスト設定
        TextView dialog_txt = (TextView)dlg.findViewById(R.id.dialog_txt);
        dialog_txt.setTypeface(SeleneApplication.fontUzura);
        dialog_txt.setText(R.string.petatto_import_failure_txt);

        TextView btn_no = (TextView)dlg.findViewById(R.id.btn_no);
        btn_no.setVisibility(View.GONE);

        TextView btn_yes = (TextView)dlg.findViewById(R.id.btn_yes);
        btn_yes.setTypeface(SeleneApplication.fontUzura);
        btn_yes.setText(R.string.ok);
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                 if(dlg.isShowing()){
                      dlg.dismiss();
                       finish();
                 }
            }
        });

        ImageView closeButton = (ImageView)dlg.findViewById(R.id.close_button);
        closeButton.setVisibility(View.GONE);

        if(!this.isFinishing())
            dlg.show();
    }
}
