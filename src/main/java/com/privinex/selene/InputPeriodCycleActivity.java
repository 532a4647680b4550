/*
 * Collects a period start date and a cycle length, then stores them and resets the reminders.
 * onCreate wires the labels and buttons to onClick. The date button opens a picker dialog whose
 * confirm handler sets startDate. The OK button reads the cycle text, checks it, saves the date
 * and cycle, recomputes the next period and sets the alarms. The back key, the header back arrow
 * and the cancel button all end the screen with result 1, and a completed save ends it with result
 * 0. The Enter key only validates the typed cycle and hides the keyboard; it saves nothing.
 */
package com.privinex.selene;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.privinex.selene.alarm.AlarmReceiver;

import java.util.Calendar;
import java.util.HashMap;

public class InputPeriodCycleActivity extends BaseActivity implements OnClickListener {

    private TextView      headerText       = null;
    private ImageView     headerBackButton = null;
    private TextView      lastOneButton    = null;
    private EditText      cycleInput       = null;
    private TextView      okButton         = null;
    private TextView      cancelButton     = null;
    private TextView      periodLabel      = null;
    private TextView      cycleLabel      = null;

    /**
     * Null until a date is confirmed in the picker, and the OK button refuses to save while it is
     * null. Only year, month and day come from the picker, so the time of day is that of the
     * moment the date was confirmed.
     */
    private Calendar      startDate        = null;
    /**
     * Set from the text field on each OK press that passes the empty check. Zero is treated the
     * same as missing input.
     */
    private int           cycleLength      = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_period_cycle);
        FlurryWrap.onEvent("EVENT_ACTIVITY_INPUT_PERIOD_CYCLE");
        // Fills the header views before the rest of the screen is wired.
        setHeader();
        periodLabel = (TextView) findViewById(R.id.label_period);
        periodLabel.setTypeface(SeleneApplication.fontUzura);
        cycleLabel = (TextView) findViewById(R.id.label_cycle);
        cycleLabel.setTypeface(SeleneApplication.fontUzura);
        lastOneButton = (TextView) findViewById(R.id.btn_last_one);
        lastOneButton.setTypeface(SeleneApplication.fontUzura);
        lastOneButton.setOnClickListener(this);
        cycleInput = (EditText) findViewById(R.id.edit_cycle);
        cycleInput.setTypeface(SeleneApplication.fontUzura);
        // Clicks on the field reach onClick but match no case there, so they do nothing beyond
        // normal editing.
        cycleInput.setOnClickListener(this);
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
        // Only key-down events are handled, so each press acts once instead of again on key-up.
        // Other keys and actions fall through to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                // Back uses the same result code as cancel and closes without saving.
                setResult(1);
                finish();
                return true;
            // Enter checks the text but neither saves nor closes. It returns true on every path,
            // so the key never reaches the default dispatch.
            case KeyEvent.KEYCODE_ENTER:
                try {
                    if (TextUtils.isEmpty(cycleInput.getText().toString())) {
                        Toast.makeText(InputPeriodCycleActivity.this, getResources().getString(R.string.please_input), Toast.LENGTH_LONG).show();
                    } else {
                        // Cycle length must be between 15 and 60 days
                        if(Integer.parseInt(cycleInput.getText().toString()) < 15 || 60 < Integer.parseInt(cycleInput.getText().toString())){
                            Toast.makeText(InputPeriodCycleActivity.this, getResources().getString(R.string.invalid_value), Toast.LENGTH_SHORT).show();

                        }else{
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            // When the value is in range the soft keyboard is hidden, and the user
                            // still has to press OK to save.
                            inputMethodManager.hideSoftInputFromWindow(cycleInput.getWindowToken(), 0);
                        }
                    }
                } catch (NumberFormatException e) {
                    // Text that is not a whole number lands here, such as "abc" or a value beyond
                    // int range like "99999999999". The field is then reset to 28, which lies
                    // inside the accepted range.
                    FlurryWrap.onError("InputPeriodCycleActivity", "KeyEvent.KEYCODE_ENTER", e);
                    cycleInput.setText("28");
                    Toast.makeText(InputPeriodCycleActivity.this, getResources().getString(R.string.invalid_value), Toast.LENGTH_SHORT).show();
                }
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
        case R.id.header_btn_left:
        // The header back arrow and the cancel button share the exit path with result 1.
        case R.id.btn_cancel:
            setResult(1);
            finish();
            return;
        case R.id.btn_ok:
            // The flag is saved before any check, so it is set even when this press is then
            // rejected.
            SeleneApplication.eventFlagDao.save("EVENT_ACTIVITY_INPUT_PERIOD_CYCLE", true);
            if (TextUtils.isEmpty(cycleInput.getText().toString())) {
                Toast.makeText(InputPeriodCycleActivity.this, getResources().getString(R.string.please_input), Toast.LENGTH_LONG).show();
            } else {
                cycleLength = Integer.parseInt(cycleInput.getText().toString());
                // A typed 0 is caught here together with a missing date, and gets the please-input
                // message rather than the invalid-value one.
                if (startDate == null || cycleLength == 0) {
                    Toast.makeText(InputPeriodCycleActivity.this, getResources().getString(R.string.please_input), Toast.LENGTH_LONG).show();
                } else {
                    // Example: 14 or 61 shows the invalid-value toast and returns with nothing
                    // stored, while 15 and 60 are both accepted.
                    if(Integer.parseInt(cycleInput.getText().toString()) < 15 || 60 < Integer.parseInt(cycleInput.getText().toString())){
                        Toast.makeText(InputPeriodCycleActivity.this, getResources().getString(R.string.invalid_value), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    //Flurry Record Start
                    HashMap<String, String> eventParameters = new HashMap<String, String>();
                    eventParameters.put("EVENT_APP_RECORD_START_ADD_PARAM", "PERIOD_CYCLE");
                    FlurryWrap.onEvent("EVENT_APP_RECORD_START_ADD", eventParameters);

                    // Report the user's first recorded period only once
                    if(SeleneApplication.firstStart && SeleneApplication.eventFlagDao.loadBoolean("USER_FIRST_PERIOD", true)) {
                        // The flag reads as true when never stored, and it is cleared before the
                        // event is sent. A later save during a first start therefore finds it
                        // false and does not report again.
                        SeleneApplication.eventFlagDao.save("USER_FIRST_PERIOD", false);
                        FlurryWrap.onEvent("USER_FIRST_PERIOD", eventParameters);
                    }

                    //Insert data and calculate
                    SeleneApplication.scheduleDao.insertStartDate(startDate.getTimeInMillis());
                    // The cycle is saved before the next-period calculation reads the same key
                    // back, so that calculation uses the value just entered. 28 is only the
                    // fallback given to the read.
                    SeleneApplication.settingDao.save("KEY_DEFAULT_CYCLE", cycleLength);
                    SeleneApplication.scheduleDao.saveNextPeriod(SeleneApplication.scheduleDao.getCircle(SeleneApplication.settingDao.loadInt("KEY_DEFAULT_CYCLE", 28)));

                    //Set Alarm
                    AlarmReceiver.setPeriod(getApplicationContext());
                    // These alarm updates come after the start date and cycle have been written
                    // above.
                    AlarmReceiver.setCurrentPeriod(getApplicationContext());
                    AlarmReceiver.setAfterPeriod(getApplicationContext());

                    // Result 0 marks a completed save, as opposed to 1 for every exit without one.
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
            headerText.setText(R.string.activity_input_period_cycle_title);
            headerBackButton = (ImageView) findViewById(R.id.header_btn_left);
            headerBackButton.setImageResource(R.drawable.header_btn_back);
            headerBackButton.setVisibility(View.VISIBLE);
            headerBackButton.setOnClickListener(this);
        }
    }

    /**
     * Builds a new dialog on every call. Its own confirm handler also calls it again when a future
     * date is chosen.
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
        // The picker always opens on today's date, not on a date picked earlier.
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
                Calendar previousDate = startDate;
                // A new Calendar is created instead of editing the old one, so previousDate still
                // holds the earlier pick for the restore below.
                startDate = Calendar.getInstance();
                startDate.set(Calendar.YEAR, datePicker.getYear());
                startDate.set(Calendar.MONTH, datePicker.getMonth());
                startDate.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

                // Reject dates in the future
                long diff = CalendarUtil.getMidnoon(Calendar.getInstance().getTimeInMillis());
                if (CalendarUtil.signedDiffDay(diff, startDate.getTimeInMillis()) < 0) {
                    Toast.makeText(InputPeriodCycleActivity.this, getResources().getString(R.string.registered_future_error), Toast.LENGTH_LONG).show();
                    // On a rejected date the date picked before is kept and the picker is shown
                    // again so the user must choose anew.
                    startDate = previousDate;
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
        noButton.setTypeface(SeleneApplication.fontUzura);
        noButton.setText(getString(R.string.cancel));
        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Cancel only closes the dialog, and startDate and the label keep their earlier
                // values.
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
        // as the screen is closing.
        if (!isFinishing()) {
            dialog.show();
        }
    }
}
