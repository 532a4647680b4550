/*
 * Collects the start dates of the two most recent periods and stores them in the schedule. Each
 * date button opens its own picker dialog, which is prefilled 28 days from the other date when
 * that date is already set. On confirm, a future date is rejected and the picker reopens;
 * otherwise the date is kept and shown on its button. The OK button needs both dates and rejects a
 * pair on the same day. It then inserts each date, and only when at least one insert counts as new
 * does it recompute the next period from the stored default cycle and reset the alarms. Back, the
 * header arrow and cancel end with result 1, and OK ends with result 0 once the dates pass its
 * checks.
 */
package com.privinex.selene;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.privinex.selene.alarm.AlarmReceiver;

import java.util.Calendar;
import java.util.HashMap;

public class InputTwoPeriodActivity extends BaseActivity implements OnClickListener {

    private TextView      headerText       = null;
    private ImageView     headerBackButton = null;
    private TextView      lastOneButton    = null;
    private TextView      lastButOneButton = null;
    private TextView      okButton         = null;
    private TextView      cancelButton     = null;
    private TextView      prePeriodLabel   = null;
    private TextView      prePrePeriodLabel  = null;

    /**
     * The more recent start date, null until confirmed in its picker. It also sets the default
     * date of the other picker.
     */
    private Calendar      lastOneDate      = null;
    /**
     * The earlier start date, null until confirmed in its picker. OK needs both dates to be
     * non-null.
     */
    private Calendar      lastButOneDate   = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryWrap.onEvent("EVENT_ACTIVITY_INPUT_TWO_PERIOD");
        setContentView(R.layout.activity_two_period);
        setHeader();
        prePeriodLabel = (TextView) findViewById(R.id.label_pre_period);
        prePeriodLabel.setTypeface(SeleneApplication.fontUzura);
        prePrePeriodLabel = (TextView) findViewById(R.id.label_pre_pre_period);
        prePrePeriodLabel.setTypeface(SeleneApplication.fontUzura);
        lastOneButton = (TextView) findViewById(R.id.btn_last_one);
        lastOneButton.setTypeface(SeleneApplication.fontUzura);
        lastOneButton.setOnClickListener(this);
        lastButOneButton = (TextView) findViewById(R.id.btn_last_but_one);
        lastButOneButton.setTypeface(SeleneApplication.fontUzura);
        lastButOneButton.setOnClickListener(this);
        okButton = (TextView) findViewById(R.id.btn_ok);
        okButton.setTypeface(SeleneApplication.fontUzura);
        okButton.setOnClickListener(this);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        cancelButton.setTypeface(SeleneApplication.fontUzura);
        cancelButton.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled, so each press acts once. Other keys and actions go to
        // the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                // Back closes with result 1 and writes nothing.
                setResult(1);
                finish();
                return true;
            default:
                break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_last_one:
            setLastOnePickerDialog();
            return;
        case R.id.btn_last_but_one:
            setLastButOnePickerDialog();
            return;
        case R.id.header_btn_left:
        case R.id.btn_cancel:
            setResult(1);
            finish();
            return;
        case R.id.btn_ok:
            // The flag is saved before any check, so it is set even when this press is then
            // rejected.
            SeleneApplication.eventFlagDao.save("EVENT_ACTIVITY_INPUT_TWO_PERIOD", true);
            if (lastOneDate == null || lastButOneDate == null) {
                Toast.makeText(InputTwoPeriodActivity.this, getResources().getString(R.string.please_input), Toast.LENGTH_LONG).show();
            } else {
                // Two dates on the same day are rejected with their own message.
                if(CalendarUtil.diffDay(lastOneDate.getTimeInMillis(), lastButOneDate.getTimeInMillis()) == 0 ){
                    Toast.makeText(InputTwoPeriodActivity.this, getResources().getString(R.string.please_different_input), Toast.LENGTH_LONG).show();
                }else{
                    HashMap<String, String> eventParameters = new HashMap<String, String>();
                    eventParameters.put("EVENT_APP_RECORD_START_ADD_PARAM", "TWO_PERIOD");

                    // Each flag records whether its insert call returned 0, which this code counts
                    // as a new record. The event is logged once per such insert, so two new dates
                    // give two events.
                    boolean isInsert1 = false;
                    boolean isInsert2 = false;
                    int numDeletedRows1 = SeleneApplication.scheduleDao.insertStartDate(lastOneDate.getTimeInMillis());
                    if (numDeletedRows1 == 0) {
                        // Flurry Record Start
                        FlurryWrap.onEvent("EVENT_APP_RECORD_START_ADD", eventParameters);
                        isInsert1 = true;
                    }

                    // The second date goes through the same call on its own, and the result of the
                    // first insert does not affect it.
                    int numDeletedRows2 = SeleneApplication.scheduleDao .insertStartDate(lastButOneDate.getTimeInMillis());
                    if (numDeletedRows2 == 0) {
                        isInsert2 = true;
                        FlurryWrap.onEvent("EVENT_APP_RECORD_START_ADD", eventParameters);
                    }

                    // Report the user's first recorded period only once
                    if(isInsert1 || isInsert2) {
                        // This check sits inside the branch for new records, so the first-period
                        // event fires only when at least one date was new. The flag reads as true
                        // when never stored and is cleared before the event is sent.
                        if(SeleneApplication.firstStart && SeleneApplication.eventFlagDao.loadBoolean("USER_FIRST_PERIOD", true)) {
                            SeleneApplication.eventFlagDao.save("USER_FIRST_PERIOD", false);
                            FlurryWrap.onEvent("USER_FIRST_PERIOD", eventParameters);
                        }

                        // No cycle is entered on this screen, so the calculation reads the stored
                        // default cycle, with 28 as the fallback passed to the read.
                        SeleneApplication.scheduleDao.saveNextPeriod(SeleneApplication.scheduleDao.getCircle(SeleneApplication.settingDao.loadInt("KEY_DEFAULT_CYCLE", 28)));

                        // The alarms are updated only in this branch. When neither insert counted
                        // as new, the schedule calculation and the alarms are left as they were.
                        AlarmReceiver.setPeriod(getApplicationContext());
                        AlarmReceiver.setCurrentPeriod(getApplicationContext());
                        AlarmReceiver.setAfterPeriod(getApplicationContext());
                    }
                    // Reached whether or not anything was new, so result 0 means the dates passed
                    // the checks, not that stored data changed.
                    setResult(0);
                    finish();
                }
            }
            return;
        default:
            break;
        }
    }

    private void setHeader() {
        // Guarded on headerText, so the header views are looked up and given their listener only
        // once.
        if (headerText == null) {
            headerText = (TextView) findViewById(R.id.header_text);
            headerText.setTypeface(SeleneApplication.fontBernard);
            headerText.setText(R.string.activity_input_two_period_title);
            headerBackButton = (ImageView) findViewById(R.id.header_btn_left);
            headerBackButton.setImageResource(R.drawable.header_btn_back);
            headerBackButton.setVisibility(View.VISIBLE);
            headerBackButton.setOnClickListener(this);
        }
    }

    /**
     * Picker for the more recent date. It builds a new dialog on every call, including the retry
     * after a future date.
     */
    private void setLastOnePickerDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.setContentView(R.layout.dialog_datepicker);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView headerView = (TextView) dialog.findViewById(R.id.header_text);
        headerView.setTypeface(SeleneApplication.fontUzura);
        headerView.setText(getString(R.string.first_start_dialog_add_start));

        Calendar calendar = Calendar.getInstance();
        final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.my_picker);
        // Example: an earlier start on day 1 of a 31-day month opens this picker on day 29 of that
        // month. With no earlier date set, it opens on today.
        if (lastButOneDate != null) {
            calendar.setTimeInMillis(lastButOneDate.getTimeInMillis());
            calendar.add(Calendar.DATE, +28);
        }
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);

        TextView yesButton = (TextView) dialog.findViewById(R.id.btn_yes);
        yesButton.setTypeface(SeleneApplication.fontUzura);
        yesButton.setText(getString(R.string.enter));
        yesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (dialog.isShowing())
                    dialog.dismiss();

                // Build the selected date from the picker
                Calendar previousDate = lastOneDate;
                // A new Calendar is created instead of editing the old one, so previousDate still
                // holds the earlier pick for the restore.
                lastOneDate = Calendar.getInstance();
                lastOneDate.set(Calendar.YEAR, datePicker.getYear());
                lastOneDate.set(Calendar.MONTH, datePicker.getMonth());
                lastOneDate.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

                // Reject dates in the future
                long diff = CalendarUtil.getMidnoon(Calendar.getInstance().getTimeInMillis());
                if (CalendarUtil.signedDiffDay(diff, lastOneDate.getTimeInMillis()) < 0) {
                    Toast.makeText(InputTwoPeriodActivity.this, getResources().getString(R.string.registered_future_error), Toast.LENGTH_LONG).show();
                    // The date picked before is kept.
                    lastOneDate = previousDate;
                    // The picker is rebuilt and shown again, so the user must choose another date
                    // or cancel.
                    setLastOnePickerDialog();
                } else {
                    // DatePicker months are zero-based, so month index 2 is shown as 3. The label
                    // reads year/month/day.
                    lastOneButton.setText(String.format("%d/%d/%d", datePicker.getYear(),
                            datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
                }
            }           
        });
        
        TextView noButton = (TextView) dialog.findViewById(R.id.btn_no);
        noButton.setText(getString(R.string.cancel));
        noButton.setTypeface(SeleneApplication.fontUzura);
        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Cancel only closes the dialog, and the date and label keep their earlier values.
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        });
        ImageView closeBtn = (ImageView) dialog.findViewById(R.id.close_button);
        closeBtn.setVisibility(View.GONE);
        // Not cancelable, so back or a touch outside cannot close it. Only the two buttons close
        // it, since the close icon is hidden.
        dialog.setCancelable(false);
        // The dialog is not shown once the activity is finishing, which also covers a retry opened
        // as the screen closes.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Picker for the earlier date. It mirrors the other picker but writes lastButOneDate and its
     * button.
     */
    private void setLastButOnePickerDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.setContentView(R.layout.dialog_datepicker);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView headerView = (TextView) dialog.findViewById(R.id.header_text);
        headerView.setTypeface(SeleneApplication.fontUzura);
        headerView.setText(getString(R.string.first_start_dialog_add_start));
        Calendar calendar = Calendar.getInstance();
        final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.my_picker);
        // Example: a more recent start on day 29 of a month opens this picker on day 1 of the same
        // month. With no recent date set, it opens on today.
        if (lastOneDate != null) {
            calendar.setTimeInMillis(lastOneDate.getTimeInMillis());
            calendar.add(Calendar.DATE, -28);
        }
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);

        TextView yesButton = (TextView) dialog.findViewById(R.id.btn_yes);
        yesButton.setTypeface(SeleneApplication.fontUzura);
        yesButton.setText(getString(R.string.enter));
        yesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (dialog.isShowing())
                    dialog.dismiss();

                // Build the selected date from the picker
                Calendar previousDate = lastButOneDate;
                // A new Calendar is created, so previousDate keeps the earlier value for the
                // restore below.
                lastButOneDate = Calendar.getInstance();
                lastButOneDate.set(Calendar.YEAR, datePicker.getYear());
                lastButOneDate.set(Calendar.MONTH, datePicker.getMonth());
                lastButOneDate.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

                // Reject dates in the future
                long diff = CalendarUtil.getMidnoon(Calendar.getInstance().getTimeInMillis());
                if (CalendarUtil.signedDiffDay(diff, lastButOneDate.getTimeInMillis()) < 0) {
                    Toast.makeText(InputTwoPeriodActivity.this, getResources().getString(R.string.registered_future_error), Toast.LENGTH_LONG).show();
                    // A rejected date reopens the picker so another must be chosen; the date
                    // picked before is kept.
                    lastButOneDate = previousDate;
                    setLastButOnePickerDialog();
                } else {
                    // The month is shown one higher than the picker's zero-based value, in
                    // year/month/day order.
                    lastButOneButton.setText(String.format("%d/%d/%d", datePicker.getYear(),
                            datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
                }
            }
        });
        TextView noButton = (TextView) dialog.findViewById(R.id.btn_no);
        noButton.setTypeface(SeleneApplication.fontUzura);
        noButton.setText(getString(R.string.cancel));
        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Cancel leaves lastButOneDate and its label unchanged.
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        });
        ImageView closeBtn = (ImageView) dialog.findViewById(R.id.close_button);
        closeBtn.setVisibility(View.GONE);
        // Not cancelable, so only the two buttons close it; the close icon is hidden.
        dialog.setCancelable(false);
        // The dialog is not shown while the activity is finishing.
        if (!isFinishing()) {
            dialog.show();
        }
    }
}
