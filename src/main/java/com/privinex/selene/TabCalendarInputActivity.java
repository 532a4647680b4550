/*
 * Shows and edits the record for one calendar day: period start and stop marks, a weight entry,
 * one event stamp, one emotion stamp, and a link to a memo screen. The day comes from the long
 * extra WHAT_TIME_IS_IT_NOW. onCreate binds views and listeners, and onResume loads that day's
 * CalendarCellItem from SeleneApplication.scheduleDao, or makes a new one, and paints it through
 * reflectDB. The click, focus and key handlers change that shared cellItem and write it back with
 * saveSchedule; the period marks also read and rewrite the record returned by loadPrevPeriodStart.
 * Analytics events go through FlurryWrap.
 */
package com.privinex.selene;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Registers itself as the click listener for the header back button, period buttons, stamp areas
 * and memo button, and as the focus listener for the weight field, so all of them are routed
 * through onClick and onFocusChange.
 */
public class TabCalendarInputActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

	/**
	 * The record for the selected day that every handler edits and saves. It is replaced on each
	 * onResume, so any change not yet saved is lost at that point.
	 */
	private CalendarCellItem cellItem = null;
	/**
	 * Holds the day passed in the WHAT_TIME_IS_IT_NOW extra. It is rebuilt in onResume from the
	 * same extra, so it always names the day this screen was opened for.
	 */
	private Calendar selectedCalendar = null;
	/**
	 * Captured once in onCreate and never refreshed, so the "future day" checks compare against
	 * the moment the screen was created.
	 */
	private Calendar todayCalendar = null;

	private TextView headerText = null;
	private ImageView headerBackButton = null;

	// VIEW アイテム
	private RelativeLayout[] eventStampAreas = null;
	/**
	 * Five tappable areas per stamp kind. Index i lines up with the tag set in setOnClickListener,
	 * with the image at the same index and with the analytics name at that index.
	 */
	private RelativeLayout[] emotionStampAreas = null;
	private TextView dateText = null;
	private TextView periodStartButton = null;
	private TextView periodStopButton = null;
	private EditText weightInput = null;
	/**
	 * Marks drawn over the stamp areas. Only the image whose index matches the stored stamp digit
	 * is VISIBLE.
	 */
	private ImageView[] eventStampImages = null;
	private ImageView[] emotionStampImages = null;
	private TextView memoButton = null;

	private TextView otomeText = null;
	private TextView weightText = null;
	private TextView kgText = null;
	private TextView eventText = null;
	private TextView memoText = null;
	/**
	 * Brought to the front at the end of onCreate so that it draws above the rest of the layout.
	 */
	private ViewGroup headerView = null;
	private ImageView stampGuide = null;
	private TextView eventLabel = null;
	private TextView emotionLabel = null;


	/**
	 * Reads the intent extras directly, so the starting intent must carry a Bundle; a missing
	 * WHAT_TIME_IS_IT_NOW reads as 0 through Bundle.getLong.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_calendar_input);

		setHeader();


		// Only the DOUBLE_TAP and EDIT_TAP entry routes send an EVENT_ACTIVITY_RECORD event; any
		// other value, or a missing one, sends nothing.
		String bootRoot = getIntent().getExtras().getString("BOOT_ROOT");
		HashMap<String, String> emptyParams = new HashMap<String, String>();
		if("DOUBLE_TAP".equals(bootRoot)) {
			emptyParams.put("EVENT_ACTIVITY_RECORD_PARAM", "DOUBLE_TAP");
			FlurryWrap.onEvent("EVENT_ACTIVITY_RECORD", emptyParams);
		} else if("EDIT_TAP".equals(bootRoot)) {
			emptyParams.put("EVENT_ACTIVITY_RECORD_PARAM", "EDIT_TAP");
			FlurryWrap.onEvent("EVENT_ACTIVITY_RECORD", emptyParams);
		}

		// CALNEDAR選択時
		this.todayCalendar = Calendar.getInstance();
		this.selectedCalendar = Calendar.getInstance();
		this.selectedCalendar.setTimeInMillis(getIntent().getExtras().getLong("WHAT_TIME_IS_IT_NOW"));
		cellItem = SeleneApplication.scheduleDao.loadCalendarCellItemInDay(selectedCalendar.getTimeInMillis());
		// A day with no stored record gets a fresh item stamped with the selected time, so the
		// saves that follow create the row.
		if (cellItem == null) {
			cellItem = new CalendarCellItem();
			cellItem.setmTimeInMillis(selectedCalendar.getTimeInMillis());
		}

		// getLayoutId must run first, because the listener, text and typeface setup and the
		// future-day check below all dereference the view fields it fills.
		getLayoutId();
		setOnClickListener();
		setText();
        setTypeface();

		// 当日より先は、枠をグレーに;
		if(CalendarUtil.compareDate(todayCalendar.getTimeInMillis(), selectedCalendar.getTimeInMillis()) < 0){
			// A selected day after today gets gray period buttons; taps on them are also refused
			// later with registered_future_error.
			periodStartButton.setBackgroundResource(R.drawable.round_corner_gray);
			periodStopButton.setBackgroundResource(R.drawable.round_corner_gray);
		}

		headerView.bringToFront();
	}

	/**
	 * Reloads the record on every resume, so changes made on the memo screen, which receives the
	 * same time extra, show up when the user returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		selectedCalendar = Calendar.getInstance();
		selectedCalendar.setTimeInMillis(getIntent().getExtras().getLong("WHAT_TIME_IS_IT_NOW"));
		cellItem = SeleneApplication.scheduleDao.loadCalendarCellItemInDay(selectedCalendar.getTimeInMillis());
		if (cellItem == null) {
			cellItem = new CalendarCellItem();
			cellItem.setmTimeInMillis(selectedCalendar.getTimeInMillis());
		}

		// Must follow the reload, since reflectDB paints from cellItem, including the weight text
		// and memo label.
		reflectDB();
		// Asks for focus on the unit label rather than the weight field. If the field held focus
		// and the label can take it, the field's onFocusChange fires and saves the weight.
		kgText.requestFocus();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume reloads the record, so a typed weight is stored before the screen is left.
		cellItem.setmWeight(this.weightInput.getText().toString());
		SeleneApplication.scheduleDao.saveSchedule(cellItem);
	}

	// ===================================================================
	// リスナー関連
	// ===================================================================

	@Override
	public void onClick(View v) {
		// Any id not matched below falls to default, which treats the tapped view as a stamp area
		// and relies on its tag.
		switch (v.getId()) {

			// Typed weight is stored on focus loss and on pause; leaving by the header button saves
			// it first.
			case R.id.header_btn_left:
				cellItem.setmWeight(this.weightInput.getText().toString());
				SeleneApplication.scheduleDao.saveSchedule(cellItem);
				finish();

				break;

			// Period fields as the handlers use them: mPeriodStart is 0 for no start, 1 for a
			// start with no stop yet, or the stop day's time in millis once closed. On the stop
			// day, mPeriodStop holds the start day's millis, or 0.
			case R.id.input_period_start:

				// Refuses marks on days after today without touching the database.
				if (CalendarUtil.compareDate(todayCalendar.getTimeInMillis(), selectedCalendar.getTimeInMillis()) < 0) {
					Toast.makeText(this, getResources().getString(R.string.registered_future_error), Toast.LENGTH_SHORT).show();
				} else {

					// The start record that this tap is judged against; every branch below depends
					// on where the selected day falls relative to it.
					CalendarCellItem prevPeriodStartItem = SeleneApplication.scheduleDao.loadPrevPeriodStart(this.selectedCalendar.getTimeInMillis());

					// No earlier start exists, so the selected day becomes an open start (value
					// 1).
					if (prevPeriodStartItem == null) {
						HashMap<String, String> emptyParams = new HashMap<String, String>();
						emptyParams.put("EVENT_APP_RECORD_START_ADD_PARAM", "CALENDAR");
						FlurryWrap.onEvent("EVENT_APP_RECORD_START_ADD", emptyParams);
						// The USER_FIRST_PERIOD event is sent at most once: the flag defaults to
						// true and is set false before the event is logged.
						if (SeleneApplication.firstStart) {
							if(SeleneApplication.eventFlagDao.loadBoolean("USER_FIRST_PERIOD", true)) {
								SeleneApplication.eventFlagDao.save("USER_FIRST_PERIOD", false);
								FlurryWrap.onEvent("USER_FIRST_PERIOD", emptyParams);
							}
						}

						this.cellItem.setmPeriodStart(1);
						this.cellItem.setmTimeInMillis(this.selectedCalendar.getTimeInMillis());
						SeleneApplication.scheduleDao.saveSchedule(this.cellItem);
						periodStartButton.setBackgroundResource(R.drawable.round_corner_red);
						Toast.makeText(this, getResources().getString(R.string.registered_start), Toast.LENGTH_SHORT).show();

					} else if (CalendarUtil.compareDate(prevPeriodStartItem.getmTimeInMillis(), this.selectedCalendar.getTimeInMillis()) == 0) {
						// Tapping start on the day that already is the start removes it, and also
						// tears down any stop already linked to it.
						HashMap<String, String> emptyParams = new HashMap<String, String>();
						emptyParams.put("EVENT_APP_RECORD_START_DELETE_PARAM", "CALENDAR");
						FlurryWrap.onEvent("EVENT_APP_RECORD_START_DELETE", emptyParams);
						if (SeleneApplication.firstStart) {
							HashMap<String, String> firstParams = new HashMap<String, String>();
							firstParams.put("EVENT_FIRST_RECORD_START_DELETE_PARAM", "CALENDAR");
							FlurryWrap.onEvent("EVENT_FIRST_RECORD_START_DELETE", firstParams);
						}

						// 期間中、始まりを消す場合は
						// PeriodStopを消してPeriodStartを消す
						if (prevPeriodStartItem.getmPeriodStart() > 1) {

							// A closed period whose stop value equals the selected day is a
							// one-day period, so the stop mark lives on this same record and is
							// cleared here.
							if (CalendarUtil.compareDate(prevPeriodStartItem.getmPeriodStart(), this.selectedCalendar.getTimeInMillis()) == 0) {
								// PeriodStopを消す
								this.cellItem.setmPeriodStop(0);
								periodStopButton.setBackgroundResource(R.drawable.round_corner_red);
							} else {
								// 中日を消す
								SeleneApplication.scheduleDao.delPeriodMiddle(prevPeriodStartItem.getmTimeInMillis(),
										prevPeriodStartItem.getmPeriodStart());
								// For longer periods the stop day has its own record, found by the
								// stop time stored in the start's mPeriodStart, and its
								// mPeriodStop is reset there.
								CalendarCellItem item = SeleneApplication.scheduleDao.loadCalendarCellItemInDay(prevPeriodStartItem.getmPeriodStart());
								if (item != null) {
									// PeriodStopを消す
									item.setmPeriodStop(0);
									SeleneApplication.scheduleDao.saveSchedule(item);
								}
							}
						}

						// Saving cellItem with start 0 removes the mark. The earlier deletes have
						// already cleared the middle days and the separate stop record.
						this.cellItem.setmPeriodStart(0);
						this.cellItem.setmTimeInMillis(this.selectedCalendar.getTimeInMillis());
						SeleneApplication.scheduleDao.saveSchedule(this.cellItem);
						periodStartButton.setBackgroundResource(R.drawable.round_corner_gray);
						periodStopButton.setBackgroundResource(R.drawable.round_corner_gray);
						Toast.makeText(this, getResources().getString(R.string.unregistered_start), Toast.LENGTH_SHORT).show();

					} else if (prevPeriodStartItem.getmPeriodStart() == 1) {
						// The latest start on an earlier day is still open (no stop yet), and a
						// new start is still recorded on the selected day.
						HashMap<String, String> emptyParams = new HashMap<String, String>();
						emptyParams.put("EVENT_APP_RECORD_START_ADD_PARAM", "CALENDAR");
						FlurryWrap.onEvent("EVENT_APP_RECORD_START_ADD", emptyParams);
						if (SeleneApplication.firstStart) {
							if(SeleneApplication.eventFlagDao.loadBoolean("USER_FIRST_PERIOD", true)) {
								SeleneApplication.eventFlagDao.save("USER_FIRST_PERIOD", false);
								FlurryWrap.onEvent("USER_FIRST_PERIOD", emptyParams);
							}
						}

						this.cellItem.setmPeriodStart(1);
						this.cellItem.setmTimeInMillis(this.selectedCalendar.getTimeInMillis());
						SeleneApplication.scheduleDao.saveSchedule(this.cellItem);
						periodStartButton.setBackgroundResource(R.drawable.round_corner_red);
						Toast.makeText(this, getResources().getString(R.string.registered_start), Toast.LENGTH_SHORT).show();

					} else if (CalendarUtil.compareDate(prevPeriodStartItem.getmPeriodStart(), this.selectedCalendar.getTimeInMillis()) < 0) {
						// The latest period's stop day is before the selected day, so that period
						// is closed and a new start can begin here.
						HashMap<String, String> emptyParams = new HashMap<String, String>();
						emptyParams.put("EVENT_APP_RECORD_START_ADD_PARAM", "CALENDAR");
						FlurryWrap.onEvent("EVENT_APP_RECORD_START_ADD", emptyParams);
						if (SeleneApplication.firstStart) {
							if(SeleneApplication.eventFlagDao.loadBoolean("USER_FIRST_PERIOD", true)) {
								SeleneApplication.eventFlagDao.save("USER_FIRST_PERIOD", false);
								FlurryWrap.onEvent("USER_FIRST_PERIOD", emptyParams);
							}
						}

						this.cellItem.setmPeriodStart(1);
						this.cellItem.setmTimeInMillis(this.selectedCalendar.getTimeInMillis());
						SeleneApplication.scheduleDao.saveSchedule(this.cellItem);
						periodStartButton.setBackgroundResource(R.drawable.round_corner_red);
						Toast.makeText(this, getResources().getString(R.string.registered_start), Toast.LENGTH_SHORT).show();

					} else {
						// Reached when the selected day falls inside a closed period after its
						// start day, so no start is written and registered_error is shown.
						HashMap<String, String> emptyParams = new HashMap<String, String>();
						emptyParams.put("EVENT_APP_RECORD_START_ADD_PARAM", "CALENDAR");
						FlurryWrap.onEvent("EVENT_APP_RECORD_START_ADD", emptyParams);
						if (SeleneApplication.firstStart) {
							if(SeleneApplication.eventFlagDao.loadBoolean("USER_FIRST_PERIOD", true)) {
								SeleneApplication.eventFlagDao.save("USER_FIRST_PERIOD", false);
								FlurryWrap.onEvent("USER_FIRST_PERIOD", emptyParams);
							}
						}

						Toast.makeText(this, getResources().getString(R.string.registered_error), Toast.LENGTH_SHORT).show();
					}
				}

			break;

		// Stop handling uses the same encoding and the same lookup as start: it can close an open
		// period or remove an existing stop.
		case R.id.input_period_stop:

			if (CalendarUtil.compareDate(todayCalendar.getTimeInMillis(), selectedCalendar.getTimeInMillis()) < 0) {
				Toast.makeText(this, getResources().getString(R.string.registered_future_error), Toast.LENGTH_SHORT).show();
			} else {

				CalendarCellItem prevPeriodStartItem = SeleneApplication.scheduleDao.loadPrevPeriodStart(this.selectedCalendar.getTimeInMillis());

				// A stop needs an earlier start; with none, nothing is saved.
				if (prevPeriodStartItem == null) {
					Toast.makeText(this, getResources().getString(R.string.registered_no_start_error), Toast.LENGTH_SHORT).show();

				} else {

					// The found start is open, so this tap closes the period at the selected day.
					if (prevPeriodStartItem.getmPeriodStart() == 1) {
						if (CalendarUtil.compareDate(prevPeriodStartItem.getmTimeInMillis(), this.selectedCalendar.getTimeInMillis()) == 0) {
							// Start and stop on one day: this record is the start record, so its
							// start value becomes its own time and the save below writes both
							// marks together.
							this.cellItem.setmPeriodStart(this.selectedCalendar.getTimeInMillis());
							HashMap<String, String> emptyParams = new HashMap<String, String>();
							emptyParams.put("EVENT_APP_RECORD_STOP_ADD_PARAM", "CALENDAR");
							FlurryWrap.onEvent("EVENT_APP_RECORD_STOP_ADD", emptyParams);

						} else if (CalendarUtil.diffDay(prevPeriodStartItem.getmTimeInMillis(), this.selectedCalendar.getTimeInMillis()) >= 30) {
							// Reached when CalendarUtil.diffDay reports 30 or more between the
							// start and the selected day; for example, 29 passes and 30 is
							// refused.
							Toast.makeText(this, getResources().getString(R.string.registered_error), Toast.LENGTH_SHORT).show();
							// Leaves the whole switch, so neither record is saved for the rejected
							// stop.
							break;

						} else {
							HashMap<String, String> emptyParams = new HashMap<String, String>();
							emptyParams.put("EVENT_APP_RECORD_STOP_ADD_PARAM", "CALENDAR");
							FlurryWrap.onEvent("EVENT_APP_RECORD_STOP_ADD", emptyParams);
							// Closing a multi-day period stores the stop day's time in the start
							// record, then marks the days in between.
							prevPeriodStartItem.setmPeriodStart(this.selectedCalendar.getTimeInMillis());
							SeleneApplication.scheduleDao.saveSchedule(prevPeriodStartItem);
							SeleneApplication.scheduleDao.setPeriodMiddle(prevPeriodStartItem.getmTimeInMillis(), prevPeriodStartItem.getmPeriodStart());
						}

						// The stop record points back at its start through the start day's millis,
						// which is what makes the value larger than 1 for reflectDB.
						this.cellItem.setmPeriodStop(prevPeriodStartItem.getmTimeInMillis());
						SeleneApplication.scheduleDao.saveSchedule(this.cellItem);
						periodStopButton.setBackgroundResource(R.drawable.round_corner_red);
						Toast.makeText(this, getResources().getString(R.string.registered_stop), Toast.LENGTH_SHORT).show();

					} else if (CalendarUtil.compareDate(prevPeriodStartItem.getmPeriodStart(), this.selectedCalendar.getTimeInMillis()) == 0) {
						// The selected day is the recorded stop of the latest period, so this tap
						// removes the stop and reopens the period.
						HashMap<String, String> emptyParams = new HashMap<String, String>();
						emptyParams.put("EVENT_APP_RECORD_STOP_DELETE_PARAM", "CALENDAR");
						FlurryWrap.onEvent("EVENT_APP_RECORD_STOP_DELETE", emptyParams);

						// 始まり日から消す場合
						if (CalendarUtil.compareDate(prevPeriodStartItem.getmTimeInMillis(), this.selectedCalendar.getTimeInMillis()) == 0) {
							// One-day period: the start value on this same record goes back to 1
							// (open) instead of pointing at itself.
							this.cellItem.setmPeriodStart(1);

						} else {
							// 中日を消す
							SeleneApplication.scheduleDao.delPeriodMiddle(prevPeriodStartItem.getmTimeInMillis(),
									prevPeriodStartItem.getmPeriodStart());
							// Multi-day period: the middle marks are deleted first, then the
							// separate start record is reopened.
							prevPeriodStartItem.setmPeriodStart(1);
							SeleneApplication.scheduleDao.saveSchedule(prevPeriodStartItem);
						}

						// Written last, so that on a one-day period the start reset above lands in
						// the same save.
						this.cellItem.setmPeriodStop(0);
						SeleneApplication.scheduleDao.saveSchedule(this.cellItem);
						periodStopButton.setBackgroundResource(R.drawable.round_corner_gray);
						Toast.makeText(this, getResources().getString(R.string.unregistered_stop), Toast.LENGTH_SHORT).show();

					} else {
						// The selected day is neither on an open period nor the stop of the latest
						// closed one, so a stop cannot be set or removed here.
						Toast.makeText(this, getResources().getString(R.string.registered_no_start_error), Toast.LENGTH_SHORT).show();
					}
				}
			}

			break;

		case R.id.input_memo:
			// The weight is saved before the memo screen opens; when this screen resumes it
			// reloads the record from the database.
			cellItem.setmWeight(this.weightInput.getText().toString());
			SeleneApplication.scheduleDao.saveSchedule(cellItem);
			if (SeleneApplication.firstStart) {
				if(SeleneApplication.eventFlagDao.loadBoolean("USER_FIRST_MEMO", true)) {
					SeleneApplication.eventFlagDao.save("USER_FIRST_MEMO", false);
					FlurryWrap.onEvent("USER_FIRST_MEMO");
				}
			}
			// Stores IS_SLIDE_BOTTOM_START as 1 in settingDao before the memo screen opens.
			SeleneApplication.settingDao.save("IS_SLIDE_BOTTOM_START", 1);

			// The memo screen receives the same day's time under the same extra key that this
			// screen reads.
			Intent i = new Intent(this, TabCalendarInputMemoActivity.class);
			i.putExtra("WHAT_TIME_IS_IT_NOW", this.selectedCalendar.getTimeInMillis());
			startActivity(i);
			break;

		// Both stamp handlers run on every stamp tap; each returns early when the tag is not one
		// of its own, so only the matching kind changes before the single save.
		default:
			if (SeleneApplication.firstStart) {
				if(SeleneApplication.eventFlagDao.loadBoolean("USER_FIRST_STAMP", true)) {
					SeleneApplication.eventFlagDao.save("USER_FIRST_STAMP", false);
					FlurryWrap.onEvent("USER_FIRST_STAMP");
				}
			}
			// 感情スタンプ
			clickEmotionStamp(v);
			// 出来事スタンプ
			clickEventStamp(v);
			// DBに保存
			SeleneApplication.scheduleDao.saveSchedule(cellItem);
			break;
		}
	}

	/**
	 * Only ACTION_UP of the back key is consumed here; every other key event, including
	 * ACTION_DOWN of back, goes to the superclass.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getAction()) {
		case KeyEvent.ACTION_UP:
			switch (event.getKeyCode()) {
			// Leaving by the back key saves the typed weight first, as the header button does.
			case KeyEvent.KEYCODE_BACK:
				// 体重DB保存
				cellItem.setmWeight(this.weightInput.getText().toString());
				// カレンダーDB更新
				SeleneApplication.scheduleDao.saveSchedule(cellItem);
				finish();
				return true;
			default:
				break;
			}
			break;
		default:
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	// ===================================================================
	// Override
	// ===================================================================

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only the weight field is registered for focus changes. Losing focus hides the keyboard,
		// saves the current text as the weight and shows a toast.
		switch (v.getId()) {
		case R.id.input_weight:
			if (!hasFocus) {
				// hideSoftInputFromWindow needs the field's window token; a flag value of 0 means
				// no hide flags.
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(this.weightInput.getWindowToken(), 0);
				cellItem.setmWeight(this.weightInput.getText().toString());
				SeleneApplication.scheduleDao.saveSchedule(cellItem);
				Toast.makeText(this, getResources().getString(R.string.registered), Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	// ===================================================================
	// 各種セットアップ
	// ===================================================================

	public void getLayoutId() {
		// Binds every view field; the other setup methods and reflectDB assume this has run, or
		// they dereference null.
		this.dateText = (TextView) findViewById(R.id.input_date);
		this.periodStartButton = (TextView) findViewById(R.id.input_period_start);
		this.periodStopButton = (TextView) findViewById(R.id.input_period_stop);
		this.weightInput = (EditText) findViewById(R.id.input_weight);

		// The five ids per group are listed by hand, so the array size, these ids, the loops of
		// five and the name arrays must change together.
		this.eventStampAreas = new RelativeLayout[5];
		this.eventStampAreas[0] = (RelativeLayout) findViewById(R.id.input_event_stamp_0_erea);
		this.eventStampAreas[1] = (RelativeLayout) findViewById(R.id.input_event_stamp_1_erea);
		this.eventStampAreas[2] = (RelativeLayout) findViewById(R.id.input_event_stamp_2_erea);
		this.eventStampAreas[3] = (RelativeLayout) findViewById(R.id.input_event_stamp_3_erea);
		this.eventStampAreas[4] = (RelativeLayout) findViewById(R.id.input_event_stamp_4_erea);

		this.emotionStampAreas = new RelativeLayout[5];
		this.emotionStampAreas[0] = (RelativeLayout) findViewById(R.id.input_emotion_stamp_0_erea);
		this.emotionStampAreas[1] = (RelativeLayout) findViewById(R.id.input_emotion_stamp_1_erea);
		this.emotionStampAreas[2] = (RelativeLayout) findViewById(R.id.input_emotion_stamp_2_erea);
		this.emotionStampAreas[3] = (RelativeLayout) findViewById(R.id.input_emotion_stamp_3_erea);
		this.emotionStampAreas[4] = (RelativeLayout) findViewById(R.id.input_emotion_stamp_4_erea);

		this.eventStampImages = new ImageView[5];
		this.eventStampImages[0] = (ImageView) findViewById(R.id.input_event_stamp_0);
		this.eventStampImages[1] = (ImageView) findViewById(R.id.input_event_stamp_1);
		this.eventStampImages[2] = (ImageView) findViewById(R.id.input_event_stamp_2);
		this.eventStampImages[3] = (ImageView) findViewById(R.id.input_event_stamp_3);
		this.eventStampImages[4] = (ImageView) findViewById(R.id.input_event_stamp_4);

		this.emotionStampImages = new ImageView[5];
		this.emotionStampImages[0] = (ImageView) findViewById(R.id.input_emotion_stamp_0);
		this.emotionStampImages[1] = (ImageView) findViewById(R.id.input_emotion_stamp_1);
		this.emotionStampImages[2] = (ImageView) findViewById(R.id.input_emotion_stamp_2);
		this.emotionStampImages[3] = (ImageView) findViewById(R.id.input_emotion_stamp_3);
		this.emotionStampImages[4] = (ImageView) findViewById(R.id.input_emotion_stamp_4);

		this.memoButton = (TextView) findViewById(R.id.input_memo);

		this.otomeText = (TextView) findViewById(R.id.input_text_otome);
		this.weightText = (TextView) findViewById(R.id.input_text_weight);
		this.kgText = (TextView) findViewById(R.id.input_text_kg);
		this.eventText = (TextView) findViewById(R.id.input_text_event);
		this.memoText = (TextView) findViewById(R.id.input_text_memo);

		headerView = (ViewGroup) findViewById(R.id.header);
		stampGuide = (ImageView) findViewById(R.id.stamp_guide);

		emotionLabel = (TextView) findViewById(R.id.emotion_label);
		eventLabel = (TextView) findViewById(R.id.event_label);

	}

	/**
	 * Tags are set as event_stamp_i and emotion_stamp_i; the stamp handlers find the tapped index
	 * by matching these strings.
	 */
	public void setOnClickListener() {
		this.periodStartButton.setOnClickListener(this);
		this.periodStopButton.setOnClickListener(this);

		// Each area gets the activity as listener, so stamp taps reach the default branch of
		// onClick.
		for (int i = 0; i < 5; i++) {
			// 出来事スタンプ;
			eventStampAreas[i].setOnClickListener(this);
			this.eventStampAreas[i].setTag("event_stamp_" + i);

			// 感情スタンプ;
			emotionStampAreas[i].setOnClickListener(this);
			this.emotionStampAreas[i].setTag("emotion_stamp_" + i);
		}

		this.memoButton.setOnClickListener(this);
		this.weightInput.setOnFocusChangeListener(this);

	}

	/**
	 * Shows the selected day as year, month and day separated by commas. The month gets 1 added
	 * because Calendar.MONTH counts from 0, and month and day are padded to width 2 with spaces.
	 */
	public void setText() {
		this.dateText.setText(String.format("%1$4d,%2$2d,%3$2d", this.selectedCalendar.get(Calendar.YEAR),
				this.selectedCalendar.get(Calendar.MONTH) + 1, this.selectedCalendar.get(Calendar.DATE)));

	}

	/**
	 * Relies on the typefaces held in SeleneApplication and on the views bound in getLayoutId.
	 */
	public void setTypeface() {
		dateText.setTypeface(SeleneApplication.fontBroadway);
		otomeText.setTypeface(SeleneApplication.fontUzura);

		periodStartButton.setTypeface(SeleneApplication.fontBroadway);
		periodStopButton.setTypeface(SeleneApplication.fontBroadway);

		weightText.setTypeface(SeleneApplication.fontUzura);
		weightInput.setTypeface(SeleneApplication.fontUzura);
		kgText.setTypeface(SeleneApplication.fontUzura);

		eventText.setTypeface(SeleneApplication.fontUzura);
		memoText.setTypeface(SeleneApplication.fontUzura);

		memoButton.setTypeface(SeleneApplication.fontUzura);

		emotionLabel.setTypeface(SeleneApplication.fontUzura);
		eventLabel.setTypeface(SeleneApplication.fontUzura);

	}

	/**
	 * Toggles the single event stamp stored as one digit string, "0" to "4", or empty for none,
	 * then redraws the five images and logs the shown stamp.
	 */
	public void clickEventStamp(View view) {
		String tag = (String) view.getTag();
		// Index-aligned with eventStampImages and the event_stamp_i tags; used only as the
		// analytics value.
		String[] eventStampImagesName = { "HEART", "HOSPITAL", "DRUG", "TEAR", "THUNDER" };
		// 押されたスタンプと一致しなかった数
		int notClickCount = 0;

		// Counts tags that do not match each index. A tap on an emotion area leaves all five
		// unmatched, so the count reaches 5.
		for (int i = 0; i < 5; i++) {
			if (!tag.contains("event_stamp_" + i)) {
				notClickCount++;
				continue;
			} else if (TextUtils.isEmpty(cellItem.getmEventStamp())) {
				// Nothing stored yet, so the tapped index becomes the stamp.
				cellItem.setmEventStamp("" + i);
			} else if (Integer.toString(i).contains(cellItem.getmEventStamp())) {
				// Tapping the stored stamp clears it; for example, stored "2" and tapped index 2
				// gives "2".contains("2"), so the stamp becomes empty.
				cellItem.setmEventStamp("");
			} else {
				// A different stamp was stored, so the tapped one replaces it; for example, stored
				// "2" and tapped 3 becomes "3".
				cellItem.setmEventStamp("" + i);
			}
		}

		// A count of 5 means this tap was not an event stamp, so the images and cellItem stay
		// unchanged.
		if (notClickCount == 5) {
			return;
		} else {
			// Shows only the image whose index matches the stored digit and logs an event for it;
			// with an empty stamp all five are hidden.
			for (int i = 0; i < 5; i++) {
				if (!TextUtils.isEmpty(cellItem.getmEventStamp())) {
					if (Integer.toString(i).contains(cellItem.getmEventStamp())) {
						this.eventStampImages[i].setVisibility(View.VISIBLE);
						HashMap<String, String> emptyParams = new HashMap<String, String>();
						emptyParams.put("EVENT_RECORD_BTN_STAMP_EVENT_PARAM", eventStampImagesName[i]);
						FlurryWrap.onEvent("EVENT_RECORD_BTN_STAMP_EVENT", emptyParams);
					} else {
						this.eventStampImages[i].setVisibility(View.INVISIBLE);
					}
				} else {
					this.eventStampImages[i].setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Same toggle as clickEventStamp, applied to the emotion stamp field and images and logged
	 * under the emotion event names.
	 */
	public void clickEmotionStamp(View view) {
		String tag = (String) view.getTag();
		String[] emotionStampImagesName = { "GREAT", "GOOD", "NEUTRAL", "BAD", "TERRIBLE" };
		// 押されたスタンプと一致しなかった数
		int notClickCount = 0;

		for (int i = 0; i < 5; i++) {
			// An event-stamp tag never contains emotion_stamp_i, so event taps leave the count at
			// 5 and return below.
			if (!tag.contains("emotion_stamp_" + i)) {
				notClickCount++;
				continue;
			} else if (TextUtils.isEmpty(cellItem.getmEmotionStamp())) {
				// Empty means no emotion stored, so the tapped index is stored.
				cellItem.setmEmotionStamp("" + i);
			} else if (Integer.toString(i).contains(cellItem.getmEmotionStamp())) {
				// Tapping the already stored emotion clears it.
				cellItem.setmEmotionStamp("");
			} else {
				cellItem.setmEmotionStamp("" + i);
			}
		}

		// Returns without redrawing when the tapped view was not an emotion area.
		if (notClickCount == 5) {
			return;
		} else {
			for (int i = 0; i < 5; i++) {
				if (!TextUtils.isEmpty(cellItem.getmEmotionStamp())) {
					if (Integer.toString(i).contains(cellItem.getmEmotionStamp())) {
						this.emotionStampImages[i].setVisibility(View.VISIBLE);
						HashMap<String, String> emptyParams = new HashMap<String, String>();
						emptyParams.put("EVENT_RECORD_BTN_STAMP_EMOTION_PARAM", emotionStampImagesName[i]);
						FlurryWrap.onEvent("EVENT_RECORD_BTN_STAMP_EMOTION", emptyParams);
					} else {
						this.emotionStampImages[i].setVisibility(View.INVISIBLE);
					}
				} else {
					this.emotionStampImages[i].setVisibility(View.INVISIBLE);
				}
			}
		}
	}




	// 保存されているスケジュールの印をセットする
	public void reflectDB() {

		//カレンダーの日付が今日以前の場合グレーにならない
		if(CalendarUtil.compareDate(CalendarUtil.getMidnoon(Calendar.getInstance().getTimeInMillis()), cellItem.getmTimeInMillis()) < 0) {
			// getMidnoon(now) is before the record's time only when the record's day is after
			// today; those days get dark gray buttons with gray text.
			this.periodStartButton.setBackgroundResource(R.drawable.round_corner_dark_gray);
			this.periodStartButton.setTextColor(getResources().getColor(R.color.base_gray));
			this.periodStopButton.setBackgroundResource(R.drawable.round_corner_dark_gray);
			this.periodStopButton.setTextColor(getResources().getColor(R.color.base_gray));
		}

		// 画面にStart/Stopを表示
		if (cellItem.getmPeriodStart() > 0) {
			// Any start value above 0 (open start, or the stop time of a closed period) paints the
			// start button red.
			this.periodStartButton.setBackgroundResource(R.drawable.round_corner_red);
			this.periodStartButton.setTextColor(getResources().getColor(R.color.base_white));
		}

		// A stop value of exactly 1 paints gray; a value above 1, the start day's millis written
		// by the stop handler, paints red.
		if (cellItem.getmPeriodStop() == 1) {
			this.periodStopButton.setBackgroundResource(R.drawable.round_corner_gray);
			this.periodStopButton.setTextColor(getResources().getColor(R.color.base_white));
		} else if (cellItem.getmPeriodStop() > 1) {
			this.periodStopButton.setBackgroundResource(R.drawable.round_corner_red);
			this.periodStopButton.setTextColor(getResources().getColor(R.color.base_white));
		}

		// 画面に出来事スタンプを表示

		for (int i = 0; i < 5; i++) {
			// Uses the same digit-match test as the stamp handlers, so the drawn stamps match what
			// a later tap will toggle.
			if (!TextUtils.isEmpty(cellItem.getmEventStamp())) {
				if (Integer.toString(i).contains(cellItem.getmEventStamp())) {
					this.eventStampImages[i].setVisibility(View.VISIBLE);
				} else {
					this.eventStampImages[i].setVisibility(View.INVISIBLE);
				}
			} else {
				this.eventStampImages[i].setVisibility(View.INVISIBLE);
			}
		}

		// 画面に感情スタンプを表示
		for (int i = 0; i < 5; i++) {

			// Emotion stamps are drawn the same way: only the stored index is visible, and all
			// five are hidden when the field is empty.
			if (!TextUtils.isEmpty(cellItem.getmEmotionStamp())) {

				if (Integer.toString(i).contains(cellItem.getmEmotionStamp())) {
					this.emotionStampImages[i].setVisibility(View.VISIBLE);
				} else {
					this.emotionStampImages[i].setVisibility(View.INVISIBLE);
				}
			} else {
				this.emotionStampImages[i].setVisibility(View.INVISIBLE);
			}
		}

		// 画面にWeightを表示
		this.weightInput.setText(cellItem.getmWeight());

		// 画面にMemoを表示
		this.memoButton.setText(cellItem.getmMemo());
	}

	/**
	 * Binds the header only on the first call, while headerText is still null, so calling it again
	 * does not attach the listener twice.
	 */
	private void setHeader(){
		if(headerText == null) {
			headerText = (TextView) findViewById(R.id.header_text);
			headerText.setTypeface(SeleneApplication.fontBernard);
			headerText.setText(R.string.activity_record_title);

			headerBackButton = (ImageView) findViewById(R.id.header_btn_left);
			headerBackButton.setImageResource(R.drawable.header_btn_back);
			headerBackButton.setVisibility(View.VISIBLE);
			headerBackButton.setOnClickListener(this);
		}
	}

}
