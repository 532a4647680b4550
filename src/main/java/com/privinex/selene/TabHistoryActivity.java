/*
 * Shows the saved list of periods as a scrollable history, and lets the user add, edit and delete
 * start and stop dates through date-picker dialogs. onResume loads every period from
 * SeleneApplication.scheduleDao, turns the map into HistoryData rows and binds them through
 * HistoryAdapter. Each dialog writes to scheduleDao and then refreshes the same historyItems list
 * in place, calls notifyDataSetChanged and setCircle, so the rows and the cycle text stay in step
 * with storage. The header minus button switches delete mode, and the plus button opens the
 * add-start dialog.
 */
package com.privinex.selene;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.privinex.selene.db.EventFlagDao;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import jp.co.weltalin.android.yssens.YSSensBeaconer;
import jp.co.weltalin.android.yssens.YSSensPvRequest;

/**
 * Tab screen built on ListActivity, so getListView and setListAdapter are used for the rows, and
 * the class itself handles clicks on both header buttons.
 */
public class TabHistoryActivity extends ListActivity implements OnClickListener {
	/**
	 * Replaced by a new adapter on each onResume; dialog callbacks read this field when they are
	 * clicked, so they always refresh the adapter that is currently shown.
	 */
	HistoryAdapter adapter;

	private YSSensBeaconer beaconer = null;
	// page view beacon
	private YSSensPvRequest pvRequest = null;

	/**
	 * One instance is shared by every row: getView overwrites its fields on each call, so it only
	 * points at the row being bound at that moment.
	 */
	public HistoryViewHolder viewHolder;

	ListView listView;
	/**
	 * Also the list the adapter displays, so refreshes clear and refill it in place instead of
	 * assigning a new list.
	 */
	ArrayList<HistoryData> historyItems;

	/**
	 * startDate 0 marks the single placeholder row built for an empty history; stopDate 1 makes
	 * the stop field open the add-stop dialog, and only values above 1 are shown as a date.
	 */
	class HistoryData {
		long startDate;
		long stopDate;
	}

	class HistoryViewHolder {
		TextView timesText = null;
		TextView periodStartText;
		TextView tildeText = null;
		TextView periodStopText;
		TextView intervalText;
		ImageView deleteButton;
	}

	// header
	private TextView headerTitle = null;
	private ImageView headerAddButton = null;
	private ImageView headerRemoveButton = null;

	private TextView startText = null;
	private TextView stopText = null;
	private TextView periodText = null;
	private TextView nekoText = null;
	private TextView nekoPeriodText = null;
	private TextView nekoDayText = null;
	private TextView nekoDefaultText = null;
	private ImageView nekoImage = null;

	/**
	 * Set to true by the first minus-button press and never set back to false; getView's show/hide
	 * animation block is skipped until then.
	 */
	private boolean deleteMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setHeader and getLayouStaticId must run before setTypeface, because setTypeface and
		// later setCircle use the views they look up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_history);

		setHeader();
		getLayouStaticId();

		setTypeface();
	}

	@Override
	protected void onResume() {
		super.onResume();

		EventFlagDao eventFlagDao = SeleneApplication.eventFlagDao;

		FlurryWrap.onEvent("EVENT_ACTIVITY_HISTORY");

		// The row order is whatever order the returned map iterates in, since toArray copies
		// entries as they come.
		historyItems = toArray(SeleneApplication.scheduleDao
				.loadAllPeriodDESC());

		// The adapter is rebuilt on every resume, so showDeleteButtons is false again after
		// returning to this screen.
		adapter = new HistoryAdapter(getApplicationContext(), historyItems);

		setListAdapter(adapter);

		// Runs after the list is set so the cycle text reflects the same data just loaded.
		setCircle();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// Minus button: toggles the delete buttons on every row.
		case R.id.header_btn_right_left: {

			EventFlagDao eventFlagDao = SeleneApplication.eventFlagDao;
			
			// The flag defaults to true, so the first press ever shows the explanation dialog and
			// turns delete buttons on; the saved false makes later presses take the toggle branch.
			if (eventFlagDao.loadBoolean("FLAG_NEVER_HISTORY_DELETE",
					true)) {
				eventFlagDao.save("FLAG_NEVER_HISTORY_DELETE", false);
				setFirstDelete();
				deleteMode = true;
				adapter.showDeleteButtons = true;
			} else {
				// Each later press flips showDeleteButtons; the toast only appears when the
				// buttons are turned on, not when they are hidden.
				deleteMode = true;
				if (adapter.showDeleteButtons) {
					adapter.showDeleteButtons = false;
				} else {
					adapter.showDeleteButtons = true;

					Toast.makeText(
							this,
							getResources().getString(
									R.string.activity_history_dialog_txt),
							Toast.LENGTH_LONG).show();
				}
			}
			// Turned off while the rows rebind so that getView leaves the show/hide animations
			// running instead of replacing them with no_anim.
			adapter.animationEnabled = false;
			adapter.notifyDataSetChanged();
			// After 200 ms rows bound later, for example while scrolling, get no_anim again and do
			// not replay the toggle animation.
			STWorker.postDelayed(new Runnable() {
				@Override
				public void run() {
					adapter.animationEnabled = true;
				}
			}, 200);
			break;
		}

		case R.id.header_btn_right_right:
			// Plus button: the add-start picker opens on today's date.
			setInsertStartDatePickerDialog(Calendar.getInstance()
					.getTimeInMillis());
			break;

		}
	}

	/**
	 * Converts each key/value pair into a row with the key as startDate and the value as stopDate;
	 * the result is never empty.
	 */
	public ArrayList<HistoryData> toArray(Map<Long, Long> periodMap) {
		ArrayList<HistoryData> list = new ArrayList<HistoryData>();

		// An empty map still yields one row with both dates 0, so the list always shows a tappable
		// entry for adding the first start date.
		if (periodMap.isEmpty()) {
			HistoryData historyData = new HistoryData();
			historyData.startDate = 0;
			historyData.stopDate = 0;
			list.add(historyData);

		} else {
			for (Map.Entry<Long, Long> entry : periodMap.entrySet()) {
				HistoryData historyData = new HistoryData();
				historyData.startDate = entry.getKey();
				historyData.stopDate = entry.getValue();
				list.add(historyData);
			}
		}
		return list;
	}

	private void setHeader() {
		// Null guard means the header is set up only once even if this is called again.
		if (null == headerTitle) {
			headerTitle = (TextView) findViewById(R.id.header_text);
			headerTitle.setTypeface(SeleneApplication.fontBernard);
			headerTitle.setText(R.string.activity_history_title);

			// get add button
			headerAddButton = (ImageView) findViewById(R.id.header_btn_right_right);
			headerAddButton.setImageResource(R.drawable.header_btn_plus);
			headerAddButton.setVisibility(View.VISIBLE);
			headerAddButton.setOnClickListener(this);
			headerRemoveButton = (ImageView) findViewById(R.id.header_btn_right_left);
			headerRemoveButton.setImageResource(R.drawable.header_btn_minus);
			headerRemoveButton.setVisibility(View.VISIBLE);
			headerRemoveButton.setOnClickListener(this);
		}
	}

	public void getLayouStaticId() {

		// Rows are not clickable as a whole; the date fields and delete button inside each row
		// carry their own listeners.
		if (null == listView) {
			listView = getListView();
			listView.setItemsCanFocus(false);
			listView.setClickable(false);
		}
		if (null == startText) {
			startText = (TextView) findViewById(R.id.history_start);
		}
		if (null == stopText) {
			stopText = (TextView) findViewById(R.id.history_stop);
		}
		if (null == periodText) {
			periodText = (TextView) findViewById(R.id.history_period);
		}
		if (null == nekoText) {
			nekoText = (TextView) findViewById(R.id.neko_txt);
		}
		if (null == nekoPeriodText) {
			nekoPeriodText = (TextView) findViewById(R.id.neko_period);
		}
		if (null == nekoDayText) {
			nekoDayText = (TextView) findViewById(R.id.neko_day);
		}
		if (null == nekoDefaultText) {
			nekoDefaultText = (TextView) findViewById(R.id.neko_default);
		}
		if (null == nekoImage) {
			nekoImage = (ImageView) findViewById(R.id.neko_img);
		}
	}

	/**
	 * Needs every text field found by getLayouStaticId first, or these calls throw on null.
	 */
	public void setTypeface() {

		startText.setTypeface(SeleneApplication.fontUzura);
		stopText.setTypeface(SeleneApplication.fontUzura);
		periodText.setTypeface(SeleneApplication.fontUzura);
		nekoText.setTypeface(SeleneApplication.fontUzura);
		nekoPeriodText.setTypeface(SeleneApplication.fontBroadway);
		nekoDayText.setTypeface(SeleneApplication.fontUzura);
		nekoDefaultText.setTypeface(SeleneApplication.fontUzura);
	}

	/**
	 * サイクルをセットします
	 */
	public void setCircle() {
		// A result of 0 falls back to the stored KEY_DEFAULT_CYCLE setting, itself 28 when nothing
		// is saved, and shows the nekoDefaultText label; any other value is shown as it is and the
		// label is hidden.
		int circle = SeleneApplication.scheduleDao.getCircle2();

		if (circle == 0) {
			nekoPeriodText.setText("" + SeleneApplication.settingDao.loadInt("KEY_DEFAULT_CYCLE", 28));
			nekoDefaultText.setVisibility(View.VISIBLE);
		} else {
			nekoPeriodText.setText("" + circle);
			nekoDefaultText.setVisibility(View.GONE);
		}
	}

	private void setFirstDelete() {

		final Dialog dialog = new Dialog(this);
		// requestFeature has to come before setContentView on a window, so this order must be kept
		// in every dialog below.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		dialog.setContentView(R.layout.dialog_first_history_delete);
		// A transparent background lets the dialog layout draw its own shape without the default
		// window frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		TextView title = (TextView) dialog.findViewById(R.id.header_text);
		title.setTypeface(SeleneApplication.fontUzura);
		title.setText(R.string.activity_history_dialog_title);
		ImageView closeButton = (ImageView) dialog
				.findViewById(R.id.close_button);

		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (dialog.isShowing())
					dialog.dismiss();
			}
		});

		// Showing a dialog on an activity that is finishing can fail, so it is only shown while
		// the activity is live.
		if (isFinishing() != true) {
			dialog.show();
		}
	}

	private void setDeleteDialog(final HistoryData historyData) {

		String dateTxt;

		// The placeholder row (startDate 0) gets no dialog, so pressing its delete button does
		// nothing.
		if (historyData.startDate != 0) {

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(historyData.startDate);

			// Calendar.MONTH counts from 0, hence the +1: a start in March gives MONTH 2 and
			// prints 03.
			dateTxt = String.format("%04d/%02d/%02d", calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH) + 1,
					calendar.get(Calendar.DATE));

			final Dialog dialog = new Dialog(this);
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			dialog.setContentView(R.layout.dialog_common);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

			TextView headerText = (TextView) dialog
					.findViewById(R.id.header_text);
			headerText.setTypeface(SeleneApplication.fontUzura);
			headerText.setText(dateTxt);

			TextView dialogText = (TextView) dialog
					.findViewById(R.id.dialog_txt);
			dialogText
					.setText(getString(R.string.activity_history_dialog_delete_txt));

			TextView yesButton = (TextView) dialog.findViewById(R.id.btn_yes);
			yesButton.setTypeface(SeleneApplication.fontUzura);
			yesButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (dialog.isShowing())
						dialog.dismiss();

					// Both ends are passed through CalendarUtil.getMidnoon, the same normalization
					// the pickers use when saving dates.
					SeleneApplication.scheduleDao.deletePeriod(CalendarUtil.getMidnoon(historyData.startDate),
							CalendarUtil.getMidnoon(historyData.stopDate));
					// Refilling the existing list keeps the adapter bound to it, so
					// notifyDataSetChanged is enough to redraw.
					historyItems.clear();
					historyItems.addAll(toArray(SeleneApplication
							.scheduleDao.loadAllPeriodDESC()));

					adapter.notifyDataSetChanged();
					// Sets the shared application flag after any deletion.
					SeleneApplication.petattoImported = true;
					setCircle();
				}
			});

			TextView noButton = (TextView) dialog.findViewById(R.id.btn_no);
			noButton.setTypeface(SeleneApplication.fontUzura);
			noButton.setText(getString(R.string.cancel));
			noButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (dialog.isShowing())
						dialog.dismiss();
				}
			});

			ImageView closeButton = (ImageView) dialog
					.findViewById(R.id.close_button);
			closeButton.setVisibility(View.GONE);
			dialog.setCancelable(false);

			if (isFinishing() != true) {
				dialog.show();
			}

		}

	}

	/**
	 * Add-start dialog; the picker opens on the given day, which is today from the header or the
	 * rejected date when reopened after an error.
	 */
	private void setInsertStartDatePickerDialog(long timeInMillis) {

		final Dialog dialog = new Dialog(this);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		dialog.setContentView(R.layout.dialog_datepicker);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		TextView headerText = (TextView) dialog.findViewById(R.id.header_text);
		headerText.setTypeface(SeleneApplication.fontUzura);
		headerText.setText(getString(R.string.dialog_add_start));

		final DatePicker datePicker = (DatePicker) dialog
				.findViewById(R.id.my_picker);
		Calendar calendar = Calendar.getInstance();
		// The picker receives the day from the midnoon-normalized time; DatePicker months are
		// 0-based like Calendar, so no adjustment is needed.
		calendar.setTimeInMillis(CalendarUtil.getMidnoon(timeInMillis));

		datePicker.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		
		TextView yesButton = (TextView) dialog.findViewById(R.id.btn_yes);
		yesButton.setTypeface(SeleneApplication.fontUzura);
		yesButton.setText(getString(R.string.enter));
		yesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				
				// Starts from today normalized by getMidnoon, then replaces year, month and date
				// with the picker values, so the stored time keeps the normalized time of day.
				Calendar registerDate = Calendar.getInstance();
				registerDate.setTimeInMillis(CalendarUtil.getMidnoon(registerDate
						.getTimeInMillis()));
				registerDate.set(Calendar.YEAR, datePicker.getYear());
				registerDate.set(Calendar.MONTH, datePicker.getMonth());
				registerDate.set(Calendar.DATE, datePicker.getDayOfMonth());

				int ret = SeleneApplication.scheduleDao.insertStartDate(
						registerDate.getTimeInMillis());

				// -2 shows the already_registered message and -5 the registered_future_error
				// message; any other value is handled as success.
				if (ret == -2) {
					Toast.makeText(
							TabHistoryActivity.this,
							TabHistoryActivity.this.getResources().getString(
									R.string.already_registered),
							Toast.LENGTH_LONG).show();
					// On failure a fresh dialog reopens on the date just picked, so the user can
					// correct it without re-entering it.
					setInsertStartDatePickerDialog(registerDate.getTimeInMillis());
					dialog.dismiss();
				} else if (ret == -5) {
					Toast.makeText(
							TabHistoryActivity.this,
							TabHistoryActivity.this.getResources().getString(
									R.string.registered_future_error),
							Toast.LENGTH_LONG).show();
					setInsertStartDatePickerDialog(registerDate.getTimeInMillis());
					dialog.dismiss();
				} else {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("EVENT_APP_RECORD_START_ADD_PARAM", "HISTORY");
					FlurryWrap.onEvent("EVENT_APP_RECORD_START_ADD", params);

					// 初回生理開始時のロギング
					if (SeleneApplication.firstStart) {
						// The USER_FIRST_PERIOD flag defaults to true and is saved as false, so
						// this event is logged at most once, and only while
						// SeleneApplication.firstStart is set.
						if (SeleneApplication.eventFlagDao.loadBoolean(
								"USER_FIRST_PERIOD", true)) {
							SeleneApplication.eventFlagDao.save(
									"USER_FIRST_PERIOD", false);
							// log
							FlurryWrap.onEvent("USER_FIRST_PERIOD", params);
						}
					}

					// The cycle text is refreshed before the list so both show the data as it is
					// after the insert.
					setCircle();

					historyItems.clear();
					historyItems.addAll(toArray(SeleneApplication
							.scheduleDao.loadAllPeriodDESC()));
					adapter.notifyDataSetChanged();

				}
			}
		});

		TextView noButton = (TextView) dialog.findViewById(R.id.btn_no);
		noButton.setTypeface(SeleneApplication.fontUzura);
		noButton.setText(getString(R.string.cancel));
		noButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (dialog.isShowing())
					dialog.dismiss();
			}
		});

		ImageView closeButton = (ImageView) dialog
				.findViewById(R.id.close_button);
		closeButton.setVisibility(View.GONE);
		dialog.setCancelable(false);

		if (isFinishing() != true) {
			dialog.show();
		}
	}

	/**
	 * Edit-start dialog for an existing row; oldStartDate and stopDate identify the period and are
	 * passed unchanged to every retry.
	 */
	private void setUpdateStartDatePickerDialog(final long oldStartDate,
			final long stopDate) {

		final Dialog dialog = new Dialog(this);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		dialog.setContentView(R.layout.dialog_datepicker);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		TextView headerText = (TextView) dialog.findViewById(R.id.header_text);
		headerText.setTypeface(SeleneApplication.fontUzura);
		headerText.setText(getString(R.string.dialog_update_start));

		final DatePicker datePicker = (DatePicker) dialog
				.findViewById(R.id.my_picker);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(CalendarUtil.getMidnoon(oldStartDate));

		datePicker.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);

		TextView yesButton = (TextView) dialog.findViewById(R.id.btn_yes);
		yesButton.setTypeface(SeleneApplication.fontUzura);
		yesButton.setText(getString(R.string.enter));
		yesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}

				Calendar updateDate = Calendar.getInstance();
				updateDate.setTimeInMillis(CalendarUtil
						.getMidnoon(updateDate.getTimeInMillis()));
				updateDate.set(Calendar.YEAR, datePicker.getYear());
				updateDate.set(Calendar.MONTH, datePicker.getMonth());
				updateDate.set(Calendar.DATE, datePicker.getDayOfMonth());

				// Picking the same day as the current start closes the dialog without calling
				// updateStartDate or refreshing anything.
				if (CalendarUtil.compareDate(updateDate.getTimeInMillis(),
						oldStartDate) != 0) {
					int ret = SeleneApplication.scheduleDao
							.updateStartDate(oldStartDate, stopDate,
									updateDate.getTimeInMillis());
					// Codes -6, -7, -4 and -8 share the registered_error message; -5 and -2 get
					// their own messages, and every other code counts as success.
					if (ret == -6
							|| ret == -7
							|| ret == -4
							|| ret == -8) {
						Toast.makeText(
								TabHistoryActivity.this,
								TabHistoryActivity.this.getResources()
										.getString(R.string.registered_error),
								Toast.LENGTH_LONG).show();
						// Retries always reopen on the original start date, not the rejected one;
						// the current dialog was already dismissed at the top of the handler.
						setUpdateStartDatePickerDialog(oldStartDate, stopDate);
					} else if (ret == -5) {
						Toast.makeText(
								TabHistoryActivity.this,
								TabHistoryActivity.this.getResources()
										.getString(R.string.registered_future_error),
								Toast.LENGTH_LONG).show();
						setUpdateStartDatePickerDialog(oldStartDate, stopDate);
						dialog.dismiss();
					} else if (ret == -2) {
						Toast.makeText(
								TabHistoryActivity.this,
								TabHistoryActivity.this.getResources()
										.getString(R.string.already_registered),
								Toast.LENGTH_LONG).show();
						setUpdateStartDatePickerDialog(oldStartDate, stopDate);
						dialog.dismiss();
					} else {
						FlurryWrap.onEvent("EVENT_APP_RECORD_START_UPDATE");
						
						setCircle();

						historyItems.clear();
						historyItems.addAll(toArray(SeleneApplication
								.scheduleDao.loadAllPeriodDESC()));
						adapter.notifyDataSetChanged();
					}
				}
			}
		});

		TextView noButton = (TextView) dialog.findViewById(R.id.btn_no);
		noButton.setTypeface(SeleneApplication.fontUzura);
		noButton.setText(getString(R.string.cancel));
		noButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (dialog.isShowing())
					dialog.dismiss();
			}
		});

		ImageView closeButton = (ImageView) dialog
				.findViewById(R.id.close_button);
		closeButton.setVisibility(View.GONE);
		dialog.setCancelable(false);

		if (isFinishing() != true) {
			dialog.show();
		}
	}

	/**
	 * Add-stop dialog, used when the row's stopDate is 1; periodStart identifies the period and
	 * oldPeriodStop is kept for retries.
	 */
	private void setInsertStopDatePickerDialog(final long periodStart,
			final long oldPeriodStop) {

		final Dialog dialog = new Dialog(this);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		dialog.setContentView(R.layout.dialog_datepicker);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		TextView headerText = (TextView) dialog.findViewById(R.id.header_text);
		headerText.setTypeface(SeleneApplication.fontUzura);
		headerText.setText(getString(R.string.dialog_add_stop));

		final DatePicker datePicker = (DatePicker) dialog
				.findViewById(R.id.my_picker);
		Calendar calendar = Calendar.getInstance();

		// Only a real stored date (above 1) seeds the picker; otherwise it stays on today.
		if (oldPeriodStop > 1) {
			calendar.setTimeInMillis(CalendarUtil.getMidnoon(oldPeriodStop));
		}

		datePicker.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);

		TextView yesButton = (TextView) dialog.findViewById(R.id.btn_yes);
		yesButton.setTypeface(SeleneApplication.fontUzura);
		yesButton.setText(getString(R.string.enter));
		yesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}

				Calendar registerDate = Calendar.getInstance();
				registerDate.setTimeInMillis(CalendarUtil
						.getMidnoon(registerDate.getTimeInMillis()));
				registerDate.set(Calendar.YEAR, datePicker.getYear());
				registerDate.set(Calendar.MONTH, datePicker.getMonth());
				registerDate.set(Calendar.DATE, datePicker.getDayOfMonth());

				// Rejects a picked day that IsFuture reports, before any range check or write.
				if (SeleneApplication.scheduleDao.IsFuture(
						registerDate.getTimeInMillis())) {
					Toast.makeText(
							TabHistoryActivity.this,
							TabHistoryActivity.this.getResources().getString(
									R.string.registered_future_error),
							Toast.LENGTH_LONG).show();
					setInsertStopDatePickerDialog(periodStart, oldPeriodStop);
					dialog.dismiss();
				} else {
					long diffDays = CalendarUtil.diffDay(periodStart,
							registerDate.getTimeInMillis());
					// A stop 30 or more days from the start by CalendarUtil.diffDay is rejected
					// with a short toast and the dialog reopens.
					if (diffDays >= 30) {
						Toast.makeText(
								TabHistoryActivity.this,
								TabHistoryActivity.this.getResources()
										.getString(R.string.registered_error),
								Toast.LENGTH_SHORT).show();
						setInsertStopDatePickerDialog(periodStart,
								oldPeriodStop);
						dialog.dismiss();
					} else {
						// replaceStopDate returning -7 or -8 shows registered_no_start_error and
						// reopens the picker; any other value continues with the writes below.
						int ret = SeleneApplication.scheduleDao
								.replaceStopDate(periodStart,
										registerDate.getTimeInMillis());

						if (ret == -7) {
							Toast.makeText(
									TabHistoryActivity.this,
									TabHistoryActivity.this.getResources()
											.getString(
													R.string.registered_no_start_error),
									Toast.LENGTH_LONG).show();
							setInsertStopDatePickerDialog(periodStart,
									oldPeriodStop);
							dialog.dismiss();

						} else if (ret == -8) {
							Toast.makeText(
									TabHistoryActivity.this,
									TabHistoryActivity.this.getResources()
											.getString(
													R.string.registered_no_start_error),
									Toast.LENGTH_LONG).show();
							setInsertStopDatePickerDialog(periodStart,
									oldPeriodStop);
							dialog.dismiss();
						} else {

							// delPeriodMiddle runs only when a previous stop date exists, and
							// always before setPeriodMiddle marks the range up to the new stop.
							if (oldPeriodStop > 1) {
								SeleneApplication.scheduleDao
										.delPeriodMiddle(periodStart,
												oldPeriodStop);
							}

							SeleneApplication.scheduleDao
									.setPeriodMiddle(periodStart,
											registerDate.getTimeInMillis());

							// The stop day's cell is reused if one is stored, or created for that
							// time, and its period-stop field is pointed at the period's start
							// before saving.
							CalendarCellItem stopItem = SeleneApplication
									.scheduleDao
									.loadCalendarCellItemInDay(
											registerDate.getTimeInMillis());
							if (stopItem == null) {
								stopItem = new CalendarCellItem();
								stopItem.setmTimeInMillis(registerDate
										.getTimeInMillis());
								stopItem.setmPeriodStop(periodStart);
							} else {
								stopItem.setmPeriodStop(periodStart);
							}
							SeleneApplication.scheduleDao.saveSchedule(
									stopItem);

							setCircle();

							historyItems.clear();
							historyItems.addAll(toArray(SeleneApplication
									.scheduleDao.loadAllPeriodDESC()));
							adapter.notifyDataSetChanged();
							

							/**
							 * Flurry用ログ
							 */
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("EVENT_APP_RECORD_STOP_ADD_PARAM",
									"HISTORY");
							FlurryWrap.onEvent("EVENT_APP_RECORD_STOP_ADD",
									params);
							

						}
					}
				}
			}
		});

		TextView noButton = (TextView) dialog.findViewById(R.id.btn_no);
		noButton.setTypeface(SeleneApplication.fontUzura);
		noButton.setText(getString(R.string.cancel));
		noButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (dialog.isShowing())
					dialog.dismiss();
			}
		});

		ImageView closeButton = (ImageView) dialog
				.findViewById(R.id.close_button);
		closeButton.setVisibility(View.GONE);
		dialog.setCancelable(false);

		if (isFinishing() != true) {
			dialog.show();
		}
	}

	/**
	 * Edit-stop dialog; its validation and retries match the add-stop dialog, but a successful
	 * save also updates the cell returned by loadPrevPeriodStart.
	 */
	private void setUpdateStopDatePickerDialog(final long periodStart,
			final long oldPeriodStop) {

		final Dialog dialog = new Dialog(this);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		dialog.setContentView(R.layout.dialog_datepicker);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		TextView headerText = (TextView) dialog.findViewById(R.id.header_text);
		headerText.setTypeface(SeleneApplication.fontUzura);
		headerText.setText(getString(R.string.dialog_update_stop));

		final DatePicker datePicker = (DatePicker) dialog
				.findViewById(R.id.my_picker);
		Calendar calendar = Calendar.getInstance();

		if (oldPeriodStop > 1) {
			calendar.setTimeInMillis(CalendarUtil.getMidnoon(oldPeriodStop));
		}

		datePicker.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);

		TextView yesButton = (TextView) dialog.findViewById(R.id.btn_yes);
		yesButton.setTypeface(SeleneApplication.fontUzura);
		yesButton.setText(getString(R.string.enter));
		yesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}

				Calendar registerDate = Calendar.getInstance();
				registerDate.setTimeInMillis(CalendarUtil
						.getMidnoon(registerDate.getTimeInMillis()));
				registerDate.set(Calendar.YEAR, datePicker.getYear());
				registerDate.set(Calendar.MONTH, datePicker.getMonth());
				registerDate.set(Calendar.DATE, datePicker.getDayOfMonth());

				if (SeleneApplication.scheduleDao.IsFuture(
						registerDate.getTimeInMillis())) {
					Toast.makeText(
							TabHistoryActivity.this,
							TabHistoryActivity.this.getResources().getString(
									R.string.registered_future_error),
							Toast.LENGTH_LONG).show();
					setUpdateStopDatePickerDialog(periodStart, oldPeriodStop);
					dialog.dismiss();
				} else {
					long diffDays = CalendarUtil.diffDay(periodStart,
							registerDate.getTimeInMillis());
					if (diffDays >= 30) {
						Toast.makeText(
								TabHistoryActivity.this,
								TabHistoryActivity.this.getResources()
										.getString(R.string.registered_error),
								Toast.LENGTH_SHORT).show();
						setUpdateStopDatePickerDialog(periodStart,
								oldPeriodStop);
						dialog.dismiss();
					} else {
						int ret = SeleneApplication.scheduleDao
								.replaceStopDate(periodStart,
										registerDate.getTimeInMillis());

						if (ret == -7) {
							Toast.makeText(
									TabHistoryActivity.this,
									TabHistoryActivity.this.getResources()
											.getString(
													R.string.registered_no_start_error),
									Toast.LENGTH_LONG).show();
							setUpdateStopDatePickerDialog(periodStart,
									oldPeriodStop);
							dialog.dismiss();
						} else if (ret == -8) {
							Toast.makeText(
									TabHistoryActivity.this,
									TabHistoryActivity.this.getResources()
											.getString(
													R.string.registered_no_start_error),
									Toast.LENGTH_LONG).show();
							setUpdateStopDatePickerDialog(periodStart,
									oldPeriodStop);
							dialog.dismiss();

						} else {
							// The cell looked up from the picked date gets the picked time as its
							// period start and is saved before the middle days and stop cell are
							// rewritten; this call's result is used without a null check.
							CalendarCellItem startItem;
							startItem = SeleneApplication.scheduleDao
									.loadPrevPeriodStart(
											registerDate.getTimeInMillis());

							startItem.setmPeriodStart(registerDate
									.getTimeInMillis());
							SeleneApplication.scheduleDao.saveSchedule(
									startItem);

							if (oldPeriodStop > 1) {
								SeleneApplication.scheduleDao
										.delPeriodMiddle(periodStart,
												oldPeriodStop);
							}

							SeleneApplication.scheduleDao
									.setPeriodMiddle(periodStart,
											registerDate.getTimeInMillis());

							CalendarCellItem stopItem = SeleneApplication
									.scheduleDao
									.loadCalendarCellItemInDay(
											registerDate.getTimeInMillis());
							if (stopItem == null) {
								stopItem = new CalendarCellItem();
								stopItem.setmTimeInMillis(registerDate
										.getTimeInMillis());
								stopItem.setmPeriodStop(periodStart);
							} else {
								stopItem.setmPeriodStop(periodStart);
							}
							SeleneApplication.scheduleDao.saveSchedule(
									stopItem);

							setCircle();

							historyItems.clear();
							historyItems.addAll(toArray(SeleneApplication
									.scheduleDao.loadAllPeriodDESC()));
							adapter.notifyDataSetChanged();


							/**
							 * Flurry用ログ
							 */
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("EVENT_APP_RECORD_STOP_ADD_PARAM",
									"HISTORY");
							FlurryWrap.onEvent("EVENT_APP_RECORD_STOP_ADD",
									params);
							
						}
					}
				}
			}
		});

		TextView noButton = (TextView) dialog.findViewById(R.id.btn_no);
		noButton.setTypeface(SeleneApplication.fontUzura);
		noButton.setText(getString(R.string.cancel));
		noButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (dialog.isShowing())
					dialog.dismiss();
			}
		});

		ImageView closeButton = (ImageView) dialog
				.findViewById(R.id.close_button);
		closeButton.setVisibility(View.GONE);
		dialog.setCancelable(false);

		if (isFinishing() != true) {
			dialog.show();
		}
	}

	/**
	 * Binds HistoryData rows; delete-button visibility and animation are driven by the two public
	 * flags the header click handler sets.
	 */
	public class HistoryAdapter extends ArrayAdapter<HistoryData> {
		/**
		 * Flipped by the minus button; only read inside getView while deleteMode is true.
		 */
		public boolean showDeleteButtons = false;
		/** アニメーション設定(不要なアニメーションを抑制する) */
		public boolean animationEnabled = true;
		private LayoutInflater inflater;

		public HistoryAdapter(Context context, ArrayList<HistoryData> history) {
			super(context, 0, history);
			inflater = (LayoutInflater) context
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			// Creates the activity's single shared holder that every getView call fills in.
			viewHolder = new HistoryViewHolder();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Recycled row views are reused, but their child views are looked up again and their
			// listeners replaced on every bind.
			if (view == null) {
				view = inflater.inflate(
						R.layout.activity_tab_history_list_item, parent, false);

			}

			// Captured by the listeners below, so each click acts on the data of the row as bound
			// at that moment.
			final HistoryData item = getItem(position);

			viewHolder.timesText = (TextView) view.findViewById(R.id.times);
			viewHolder.timesText.setTypeface(SeleneApplication.fontUzura);
			
			viewHolder.periodStartText = (TextView) view.findViewById(R.id.period_start);
			viewHolder.periodStartText
					.setTypeface(SeleneApplication.fontUzura);
			// A row without a start (placeholder, startDate 0) opens the add-start dialog on
			// today; any other row opens the edit-start dialog with its current dates.
			viewHolder.periodStartText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.startDate == 0) {
						Calendar calendar = Calendar.getInstance();
						setInsertStartDatePickerDialog(calendar
								.getTimeInMillis());
					} else {
						setUpdateStartDatePickerDialog(item.startDate,
								item.stopDate);
					}
				}
				
			});
			
			
			STWorker.post(new STWorker.ExecuteListener() {

				@Override
				public boolean onExecuteInBackground() {
					
					return true;
				}

				@Override
				public void onExecute() {
				}
				
			});

			viewHolder.tildeText = (TextView) view.findViewById(R.id.tilde);
			viewHolder.periodStopText = (TextView) view.findViewById(R.id.period_stop);
			viewHolder.periodStopText
					.setTypeface(SeleneApplication.fontUzura);
			viewHolder.periodStopText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only stopDate exactly 1 opens the add-stop dialog; every other value,
						// including the placeholder's 0, opens the edit-stop dialog.
						if (item.stopDate == 1) {
							setInsertStopDatePickerDialog(item.startDate,
									item.stopDate);
						} else {
							setUpdateStopDatePickerDialog(item.startDate,
									item.stopDate);
						}
					}
				});

			viewHolder.intervalText = (TextView) view.findViewById(R.id.interval);
			viewHolder.intervalText.setTypeface(SeleneApplication.fontUzura);
			viewHolder.deleteButton = (ImageView) view
					.findViewById(R.id.delete_button);
			viewHolder.deleteButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					setDeleteDialog(item);
				}
			});

			// The first row uses the fixed activity_history_time text; others show the 1-based
			// count, so position 2 gives 3 followed by the activity_history_times text.
			if (position == 0) {
				viewHolder.timesText
						.setText(R.string.activity_history_time);
			} else {
				viewHolder.timesText.setText((position +1) + getResources().getString(R.string.activity_history_times));

			}

			Calendar calendar = Calendar.getInstance();
			String period = "";

			// The placeholder row shows empty start and stop fields.
			if (item.startDate == 0) {
				period = "";
			} else {

				calendar.setTimeInMillis(item.startDate);

				period = String.format("%04d/%02d/%02d",
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH) + 1,
						calendar.get(Calendar.DATE),
						CalendarUtil.weekdaysEnglish[calendar
								.get(Calendar.DAY_OF_WEEK) - 1]);
			}

			String periodStop = "";

			// Values of 0 or 1 are not dates and leave the stop field empty.
			if (item.stopDate > 1) {
				calendar.clear();
				calendar.setTimeInMillis(item.stopDate);

				periodStop = String.format("%04d/%02d/%02d",
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH) + 1,
						calendar.get(Calendar.DATE),
						CalendarUtil.weekdaysEnglish[calendar
								.get(Calendar.DAY_OF_WEEK) - 1]);
			} else {
				viewHolder.periodStartText.setText("");
			}

			viewHolder.periodStartText.setText(period);
			viewHolder.periodStopText.setText(periodStop);

			// The interval is the CalendarUtil.diffDay result between this row's start and the
			// cell returned by loadPrevPeriodStart2; if there is no such cell the field stays
			// blank.
			CalendarCellItem calendarCellItem = SeleneApplication
					.scheduleDao.loadPrevPeriodStart2(item.startDate);

			if (calendarCellItem == null) {
				viewHolder.intervalText.setText("");
			} else {
				viewHolder.intervalText.setText(CalendarUtil.diffDay(
						item.startDate, calendarCellItem.getmTimeInMillis())
						+ "");
			}
			// Showing delete buttons hides the interval column and the header periodText; hiding
			// them brings both back, each with its own animation.
			if (deleteMode) {
				if (showDeleteButtons) {

					Animation showAnimation = AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.show_btn_delete);
					viewHolder.deleteButton.startAnimation(showAnimation);
					viewHolder.deleteButton.setVisibility(View.VISIBLE);

					Animation hideAnimation = AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.hide_btn_delete);

					viewHolder.intervalText.startAnimation(hideAnimation);
					viewHolder.intervalText.setVisibility(View.GONE);
					// periodText belongs to the activity layout, not the row, so every row bound
					// here animates and sets that same header view.
					periodText.startAnimation(hideAnimation);
					periodText.setVisibility(View.INVISIBLE);

				} else {
					Animation hideAnimation = AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.hide_btn_delete);
					viewHolder.deleteButton.startAnimation(hideAnimation);
					viewHolder.deleteButton.setVisibility(View.GONE);
					Animation showAnimation = AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.show_btn_delete);

					viewHolder.intervalText.startAnimation(showAnimation);
					viewHolder.intervalText.setVisibility(View.VISIBLE);
					periodText.startAnimation(showAnimation);
					periodText.setVisibility(View.VISIBLE);
				}
			}
			// Outside the 200 ms window after a toggle, no_anim replaces the show/hide animations,
			// so rebinding does not replay them.
			if (animationEnabled) {
				Animation noAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.no_anim);
				periodText.startAnimation(noAnimation);
				viewHolder.deleteButton.startAnimation(noAnimation);
				viewHolder.intervalText.startAnimation(noAnimation);

			}
			return view;

		}
	}
}
