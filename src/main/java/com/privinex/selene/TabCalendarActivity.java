/*
 * Shows a six-week by seven-day month grid, with a cat balloon below it whose text and face depend
 * on the user's cycle phase. Each cell is marked with stamps and a background colour taken from
 * the shared SeleneApplication.dayCellItems. onCreate builds the header and then queues the view
 * lookups and listener setup on STWorker. onResume may recalculate the schedule on a plain thread
 * and then queues the redraw on STWorker, which relies on STWorker running tasks in the order they
 * were posted. The displayed month lives in calendar and the current selection in selectedView and
 * selectedDate. Taps, the arrow buttons and horizontal swipes change these and redraw the grid.
 */
package com.privinex.selene;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cf.common.android.CommonException;
import com.privinex.selene.alarm.AlarmReceiver;
import com.privinex.selene.server.NekoJsonData;
import com.privinex.selene.setting.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

/**
 * Registers itself as the click listener for every button and cell and as the touch listener for
 * the cells, so one onClick and one onTouch route all input on this screen.
 */
public class TabCalendarActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Indexed by the event stamp string of a day parsed as an integer, so stored values must be 0
     * to 4.
     */
    private int[] eventStampIcons = new int[]{R.drawable.stamp_1, R.drawable.stamp_2, R.drawable.stamp_3, R.drawable.stamp_4, R.drawable.stamp_5};
    /**
     * Same indexing rule as eventStampIcons, applied to the emotion stamp string.
     */
    private int[] emotionStampIcons = new int[]{R.drawable.stamp_6, R.drawable.stamp_7, R.drawable.stamp_8, R.drawable.stamp_9, R.drawable.stamp_10};

    // カレンダーの選択セルの情報
    private CalendarCellItem selectedCellItem = null;
    // カレンダーオブジェクト（日時）
    private Calendar calendar = null;
    /**
     * Millis of the focused cell, taken from its CalendarTag; 0 means no cell is selected, and
     * onClick then falls back to today's midnoon.
     */
    private long selectedDate = 0;
    /**
     * The cell view that received the last single tap; a second tap on this same view opens the
     * input screen.
     */
    private View selectedView = null;
    /**
     * Drawable chosen by setNekoBalloon and shown by setNekoImage, so switching back to the talk
     * tab restores the face picked for the current phase.
     */
    private int nekoImageRes = 0;

    // View各種の宣言
    private RelativeLayout calendarLayout = null;

    private TextView headerText = null;
    private ImageView headerAddButton = null;
    private ImageView headerEditBadge = null;
    private ImageView scheduleCheckBadge = null;

    private TextView monthLabel = null;
    private RelativeLayout prevMonthButton = null;
    private RelativeLayout nextMonthButton = null;
    /**
     * All four cell arrays are sized [7][6] and indexed [weekday column][week row], matching the
     * j,i order used in setCells.
     */
    private RelativeLayout[][] cellLayouts = null;
    private TextView[][] cellDayTexts = null;
    private ViewStub[][] cellStubs = null;
    private TextView nekoIconTab = null;
    private TextView nekoTalkTab = null;
    private ImageView nekoImage = null;
    private TextView nekoWord = null;
    private ImageView nekoIconBalloon = null;
    /**
     * Caches the root of each inflated ViewStub, because a ViewStub can be inflated only once;
     * null means the cell has never shown a stamp.
     */
    private RelativeLayout[][] inflatedCellLayouts = null;
    private ScrollView nekoWordScroll = null;
    private TextView scheduleCheckButton = null;

    SparseArray<CalendarCellItem> cellItems = null;

    // スワイプ判定用
    float touchStartX = 0;
    /**
     * Holds leftDirection, noDirection or rightDirection, set on each ACTION_MOVE and read on
     * ACTION_UP.
     */
    float swipeDirection = 0;
    /**
     * Horizontal travel in pixels, within the touched view's coordinates, that counts as a swipe.
     */
    final float swipeThreshold = 80.0f;
    final int leftDirection = -1;
    final int noDirection = 0;
    final int rightDirection = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tab_calendar);

        // Runs directly, before the STWorker task, because it does its own findViewById calls and
        // the badge views it assigns are needed by onClick.
        setHeader();

        // 現在日時を元にしてカレンダーを構成
        calendar = Calendar.getInstance();
        // setOnClickListener, setTypeface and setYoubi read calendarLayout and the cell arrays, so
        // they depend on getLayouStaticId having already run. They touch the views, which the
        // window may already show, so they run on the main thread.
        STWorker.post(new STWorker.ExecuteListener() {
            @Override
            public boolean onExecuteInBackground() {
                // View各種のIDを取得
                getLayouStaticId();
                return true;
            }

            @Override
            public void onExecute() {
                // onClickListenerの設定
                setOnClickListener();
                // フォントの設定
                setTypeface();
                // 曜日の設定
                setYoubi();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        FlurryWrap.onEvent("EVENT_ACTIVITY_CALENDAR");

        // The recalculation reads and writes the database, so it runs off the UI thread, and the
        // grid and balloon are redrawn afterwards on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared before recalculating, so one import triggers exactly one
                // recalculation; 28 is the cycle length used when no default is stored.
                if (SeleneApplication.petattoImported) {
                    SeleneApplication.petattoImported = false;
                    // 予定日再計算
                    SeleneApplication.scheduleDao.saveNextPeriod(SeleneApplication.scheduleDao.getCircle(SeleneApplication.settingDao.loadInt("KEY_DEFAULT_CYCLE", 28)));
                    // 再計算された日付情報の取得
                    SeleneApplication.dayCellItems = SeleneApplication.scheduleDao.loadAllDay();
                    // AlarmReceiverを使用して、生理アラーム・排卵日アラームを再設定する
                    AlarmReceiver.setPeriod(getApplicationContext());
                    AlarmReceiver.setCurrentPeriod(getApplicationContext());
                    AlarmReceiver.setAfterPeriod(getApplicationContext());
                }

                // setCells uses monthLabel and the cell arrays filled by onCreate's STWorker task, so
                // it depends on that setup having finished first. STWorker runs its tasks in post
                // order, so the redraw goes through it.
                STWorker.post(new STWorker.ExecuteListener() {
                    @Override
                    public boolean onExecuteInBackground() {
                        return true;
                    }

                    @Override
                    public void onExecute() {
                        // カレンダーの設定
                        setCells(selectedDate);
                        // ねこ吹き出しの設定
                        setNekoBalloon();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View v) {

        // ヘッダーの「＋」ボタン押下時
        switch (v.getId()) {
            case R.id.header_btn_right_right:
                // The badge is shown by setHeader only while this flag is true, and
                // headerEditBadge is assigned only then, so checking the same flag here keeps the
                // view access valid.
                if (SeleneApplication.eventFlagDao.loadBoolean("FLAG_CALENDAR_BADGE_CIRCLE_EDIT", true)) {
                    SeleneApplication.eventFlagDao.save("FLAG_CALENDAR_BADGE_CIRCLE_EDIT", false);
                    headerEditBadge.setVisibility(View.GONE);
                }
                Intent intent = new Intent(this, TabCalendarInputActivity.class);
                intent.putExtra("BOOT_ROOT", "EDIT_TAP");
                // With no selected cell, the input screen opens on today's midnoon.
                if (selectedDate != 0L) {
                    intent.putExtra("WHAT_TIME_IS_IT_NOW", selectedDate);
                } else {
                    intent.putExtra("WHAT_TIME_IS_IT_NOW", CalendarUtil.getMidnoon(Calendar.getInstance().getTimeInMillis()));
                }
                startActivity(intent);
                return;
        }

        // 左右の「＜」「＞」ボタン押下時
        switch (v.getId()) {
            // Each switch block returns once it handles its view, so any view that reaches the end
            // is treated as a date cell.
            case R.id.ctrl_btn_left:
                FlurryWrap.onEvent("EVENT_CALENDAR_BTN_PREV");
                setPrevMonth();
                return;
            case R.id.ctrl_btn_right:
                FlurryWrap.onEvent("EVENT_CALENDAR_BTN_NEXT");
                setNextMonth();
                return;
        }

        // 未来チェックボタン押下時
        switch (v.getId()) {
            case R.id.btn_schedule_check:
                // Same one-time badge rule as the header button, using its own flag and
                // scheduleCheckBadge.
                if (SeleneApplication.eventFlagDao.loadBoolean("FLAG_CALENDAR_BADGE_CIRCLE_EDIT_CHECK", true)) {
                    SeleneApplication.eventFlagDao.save("FLAG_CALENDAR_BADGE_CIRCLE_EDIT_CHECK", false);
                    scheduleCheckBadge.setVisibility(View.GONE);
                }
                SeleneInductionUtil.startAppliIfNoneInduction(this, SeleneInductionPattern.YCAL_INDUCTION_PATTERN_B);
                return;
        }

        // ねこ吹き出しタブ押下時
        switch (v.getId()) {
            // Talk tab: shows the word scroll and reapplies the face chosen for the current phase
            // through setNekoImage.
            case R.id.neko_talk:
                FlurryWrap.onEvent("EVENT_CALENDAR_BTN_CONDITION_TAB");
                nekoTalkTab.setBackgroundResource(R.drawable.calender_tab1_01);
                nekoIconTab.setBackgroundResource(R.drawable.balloon_icon);
                nekoWordScroll.setVisibility(View.VISIBLE);
                nekoIconBalloon.setVisibility(View.GONE);
                setNekoImage();
                return;
            // Icon tab: hides the words and always shows calender_neko2, whatever phase was
            // computed.
            case R.id.neko_icon:
                FlurryWrap.onEvent("EVENT_CALENDAR_BTN_ICON_TAB");
                nekoTalkTab.setBackgroundResource(R.drawable.balloon_condition);
                nekoIconTab.setBackgroundResource(R.drawable.calender_tab2_2);
                nekoImage.setImageResource(R.drawable.calender_neko2);
                nekoWordScroll.setVisibility(View.GONE);
                nekoIconBalloon.setVisibility(View.VISIBLE);
                return;
        }

        // 日にちの選択時
        if (v == selectedView) {
            // 2回目のクリック
            v.setBackgroundResource(R.color.calendar_cell_focused);
            // A second tap on the selected cell opens the input screen for that cell's date; with
            // no tag it uses the displayed month's calendar time instead.
            Intent intent = new Intent(this, TabCalendarInputActivity.class);
            CalendarTag tag = (CalendarTag) v.getTag();
            if (tag != null) {
                intent.putExtra("WHAT_TIME_IS_IT_NOW", tag.cellDate);
            } else {
                intent.putExtra("WHAT_TIME_IS_IT_NOW", CalendarUtil.getMidnoon(calendar.getTimeInMillis()));
            }
            intent.putExtra("BOOT_ROOT", "DOUBLE_TAP");
            startActivity(intent);
        } else {
            // 選択されていたものを戻す
            if (selectedView != null) {
                // Restores the previously selected cell using the same priority as setCells, minus
                // the focus colour: today first, then danger when the day's next-pregnancy value
                // is positive, then default.
                CalendarTag tag = (CalendarTag) selectedView.getTag();
                if (tag != null) {
                    if (SeleneApplication.dayCellItems != null) {
                        // The lookup key is the cell millis cast to int, the same key setCells
                        // uses when it reads dayCellItems.
                        if (SeleneApplication.dayCellItems.get((int) tag.cellDate) == null) {
                            if (CalendarUtil.compareDate(CalendarUtil.getMidnoon(Calendar.getInstance().getTimeInMillis()), tag.cellDate) == 0) {
                                selectedView.setBackgroundResource(R.color.calendar_cell_today);
                            } else {
                                selectedView.setBackgroundResource(R.color.calendar_cell_default);
                            }
                        } else {
                            if (CalendarUtil.compareDate(CalendarUtil.getMidnoon(Calendar.getInstance().getTimeInMillis()), tag.cellDate) == 0) {
                                selectedView.setBackgroundResource(R.color.calendar_cell_today);
                            } else if (SeleneApplication.dayCellItems.get((int) tag.cellDate).getmNextPreg() > 0) {
                                selectedView.setBackgroundResource(R.color.calendar_cell_default_danger);
                            } else {
                                selectedView.setBackgroundResource(R.color.calendar_cell_default);
                            }
                        }
                    } else {
                        if (CalendarUtil.compareDate(CalendarUtil.getMidnoon(Calendar.getInstance().getTimeInMillis()), tag.cellDate) == 0) {
                            selectedView.setBackgroundResource(R.color.calendar_cell_today);
                        } else {
                            selectedView.setBackgroundResource(R.color.calendar_cell_default);
                        }

                    }
                }
            }
            // 選択したものをフォーカスする
            try {
                selectedView = v;
                v.setBackgroundResource(R.color.calendar_cell_focused);
                // For a view without a CalendarTag the cast result is null and the exception is
                // swallowed, but by then selectedView and the focus colour have already been
                // applied, and selectedDate keeps its old value.
                selectedDate = ((CalendarTag) v.getTag()).cellDate;
            } catch (Exception e) {
                // タグが設定されていないViewの場合は何もしない
            }

        }
    }

    /**
     * Each field is looked up only while still null, so calling this again costs nothing;
     * calendarLayout must be found first because every other lookup searches inside it.
     */
    public void getLayouStaticId() {
        // レイアウト
        if (calendarLayout == null) {
            calendarLayout = (RelativeLayout) findViewById(R.id.activity_calendar);
        }

        // 上部の文字
        if (monthLabel == null) {
            monthLabel = (TextView) calendarLayout.findViewById(R.id.ctrl_text);
        }
        if (prevMonthButton == null) {
            prevMonthButton = (RelativeLayout) calendarLayout.findViewById(R.id.ctrl_btn_left);
        }
        if (nextMonthButton == null) {
            nextMonthButton = (RelativeLayout) calendarLayout.findViewById(R.id.ctrl_btn_right);
        }

        // その他
        if (scheduleCheckButton == null) {
            scheduleCheckButton = (TextView) calendarLayout.findViewById(R.id.btn_schedule_check);
        }
        if (nekoIconTab == null) {
            nekoIconTab = (TextView) calendarLayout.findViewById(R.id.neko_icon);
        }
        if (nekoTalkTab == null) {
            nekoTalkTab = (TextView) calendarLayout.findViewById(R.id.neko_talk);
        }
        if (nekoImage == null) {
            nekoImage = (ImageView) calendarLayout.findViewById(R.id.neko_neko);
        }
        if (nekoWord == null) {
            nekoWord = (TextView) calendarLayout.findViewById(R.id.neko_word);
        }
        if (nekoWordScroll == null) {
            nekoWordScroll = (ScrollView) calendarLayout.findViewById(R.id.neko_word_scroll);
        }
        if (nekoIconBalloon == null) {
            nekoIconBalloon = (ImageView) calendarLayout.findViewById(R.id.neko_icon_balloon);
        }

        // 日付
        getTableStaticId();
    }

    /**
     * Each exist flag records whether its array was already present, so only newly allocated
     * arrays are filled and repeat calls leave earlier references in place.
     */
    public void getTableStaticId() {
        boolean existTexts = true;
        boolean existLayouts = true;
        boolean existStubs = true;
        if (cellDayTexts == null) {
            existTexts = false;
            cellDayTexts = new TextView[7][6];
        }
        if (cellLayouts == null) {
            existLayouts = false;
            cellLayouts = new RelativeLayout[7][6];
        }
        if (cellStubs == null) {
            existStubs = false;
            cellStubs = new ViewStub[7][6];
        }
        if (inflatedCellLayouts == null) {
            inflatedCellLayouts = new RelativeLayout[7][6];
        }
        // Walks the table's even-indexed children and skips the odd ones; i/2 must stay below 7
        // and j/2 below 6, so the table's even children act as the seven weekday columns, each
        // holding six week cells.
        LinearLayout l = (LinearLayout) calendarLayout.findViewById(R.id.table);
        for (int i = 0; i < l.getChildCount(); i++) {
            if ((i % 2) == 0) {
                LinearLayout ll = (LinearLayout) l.getChildAt(i);
                for (int j = 0; j < ll.getChildCount(); j++) {
                    if ((j % 2) == 0) {
                        // RelativeLayoutの初期化
                        if (!existLayouts) {
                            cellLayouts[i / 2][j / 2] = (RelativeLayout) ll.getChildAt(j);
                        }
                        if (!existStubs) {
                            // Reads from cellLayouts, so it relies on that array being filled,
                            // either just now or by an earlier call; in each cell, child 0 is the
                            // stamp ViewStub and child 1 is the day-number text.
                            cellStubs[i / 2][j / 2] = (ViewStub) cellLayouts[i / 2][j / 2].getChildAt(0);
                        }
                        if (!existTexts) {
                            cellDayTexts[i / 2][j / 2] = (TextView) cellLayouts[i / 2][j / 2].getChildAt(1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Requires getLayouStaticId to have run, since it dereferences the buttons and all 42 cells
     * without null checks.
     */
    public void setOnClickListener() {
        // 前月・次月
        prevMonthButton.setOnClickListener(this);
        nextMonthButton.setOnClickListener(this);
        // ねこ吹き出し
        nekoTalkTab.setOnClickListener(this);
        nekoIconTab.setOnClickListener(this);
        scheduleCheckButton.setOnClickListener(this);

        // 日付曜日
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 7; j++) {
                // Each cell gets both listeners: onTouch tracks swipes and onClick handles
                // selection.
                cellLayouts[j][i].setOnClickListener(this);
                cellLayouts[j][i].setOnTouchListener(this);
            }
        }
    }

    public void setTypeface() {

        if (monthLabel != null) {
            monthLabel.setTypeface(SeleneApplication.fontBroadway);
        }
        LinearLayout l = (LinearLayout) calendarLayout.findViewById(R.id.youbi);
        for (int i = 0; i < l.getChildCount(); i++) {
            TextView v = (TextView) l.getChildAt(i);
            v.setTypeface(SeleneApplication.fontBernard);
        }

        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 7; j++) {
                cellDayTexts[j][i].setTypeface(SeleneApplication.fontBroadway);
            }
        }
        scheduleCheckButton.setTypeface(SeleneApplication.fontUzura);
        nekoTalkTab.setTypeface(SeleneApplication.fontUzura);
        nekoIconTab.setTypeface(SeleneApplication.fontUzura);
        nekoWord.setTypeface(SeleneApplication.fontUzura);
    }

    public void setPrevMonth() {
        // The month and its label change at once, but the cells are redrawn later through
        // STWorker, behind any redraw already queued there.
        calendar.setTimeInMillis(CalendarUtil.getBeforeMonth(calendar.getTimeInMillis()));
        monthLabel.setText(String.format("%4d,%2d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1));

        STWorker.post(new STWorker.ExecuteListener() {
            @Override
            public boolean onExecuteInBackground() {
                return true;
            }

            @Override
            public void onExecute() {
                // Clearing selectedDate means no cell in the new month is drawn with the focus
                // colour.
                selectedDate = 0;
                setCells(selectedDate);
            }
        });
    }

    public void setNextMonth() {
        calendar.setTimeInMillis(CalendarUtil.getAfterMonth(calendar.getTimeInMillis()));
        monthLabel.setText(String.format("%4d,%2d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1));

        STWorker.post(new STWorker.ExecuteListener() {
            @Override
            public boolean onExecuteInBackground() {
                return true;
            }

            @Override
            public void onExecute() {
                selectedDate = 0;
                setCells(selectedDate);
            }
        });
    }

    /**
     * Labels are assigned by child position from CalendarUtil.weekdaysEnglish, so the youbi layout
     * must not have more children than that array has entries.
     */
    public void setYoubi() {
        LinearLayout l = (LinearLayout) calendarLayout.findViewById(R.id.youbi);
        for (int i = 0; i < l.getChildCount(); i++) {
            TextView v = (TextView) l.getChildAt(i);
            v.setText(CalendarUtil.weekdaysEnglish[i]);
        }
    }

    /**
     * Redraws all 42 cells for the month in calendar; mTargetDay, usually selectedDate, gets the
     * focus colour, and 0 matches no cell in practice.
     */
    public void setCells(long mTargetDay) {
        // 日付の表示
        monthLabel.setText(String.format("%4d,%2d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1));
        // カレンダーセルの取得
        Calendar retCellCal = Calendar.getInstance();

        // Starts at the Sunday-based top-left date, then steps one day per cell. Example: for a
        // month whose 1st is a Wednesday, the first row shows the previous month's last Sunday to
        // Tuesday in the diff_month colour.
        retCellCal.setTimeInMillis(CalendarUtil.getLeftTopCornerDate(calendar.getTimeInMillis(), Calendar.SUNDAY));
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 7; j++) {
                // 日付部分の文字列を変更
                cellDayTexts[j][i].setText("" + retCellCal.get(Calendar.DAY_OF_MONTH));
                // 日付部分の文字列のカラーを変更
                if (retCellCal.get(Calendar.MONTH) != calendar.get(Calendar.MONTH)) {
                    // 月外の日付の場合
                    cellDayTexts[j][i].setTextColor(getResources().getColor(R.color.diff_month));
                } else if (retCellCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    // SUNDAYの場合
                    cellDayTexts[j][i].setTextColor(getResources().getColor(R.color.base_red));
                } else if (retCellCal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                    // SATURDAYの場合
                    cellDayTexts[j][i].setTextColor(getResources().getColor(R.color.base_blue));
                } else {
                    // 平日の場合
                    cellDayTexts[j][i].setTextColor(getResources().getColor(R.color.base_green));
                }

                // With no day data loaded, the else branch only clears stamps already shown and
                // picks among focus, today and default backgrounds.
                if (SeleneApplication.dayCellItems != null) {
                    // Stampの表示
                    if (SeleneApplication.dayCellItems.get((int) retCellCal.getTimeInMillis()) != null) { // nullではない場合のみStamp表示を行う
                        // Stamps are inflated lazily, only for cells that have day data. In the
                        // inflated view, child 0's child 1 is the cycle icon and its child 2 holds
                        // the record, event and emotion icons in that order.
                        if (inflatedCellLayouts[j][i] == null) {
                            inflatedCellLayouts[j][i] = (RelativeLayout) cellStubs[j][i].inflate();
                        }
                        // STAMP: 周期
                        if (SeleneApplication.dayCellItems.get((int) retCellCal.getTimeInMillis()).getmPeriodStart() > 0) {
                            ((ImageView) ((LinearLayout) inflatedCellLayouts[j][i].getChildAt(0)).getChildAt(1)).setImageResource(R.drawable.moon_icon);
                        } else if (SeleneApplication.dayCellItems.get((int) retCellCal.getTimeInMillis()).getmPeriodStop() > 0) {
                            ((ImageView) ((LinearLayout) inflatedCellLayouts[j][i].getChildAt(0)).getChildAt(1)).setImageResource(R.drawable.moon_icon);
                        } else if (SeleneApplication.dayCellItems.get((int) retCellCal.getTimeInMillis()).getmNextPeriodStart() > 0) {
                            ((ImageView) ((LinearLayout) inflatedCellLayouts[j][i].getChildAt(0)).getChildAt(1)).setImageResource(R.drawable.moon2_icon);
                        } else if (SeleneApplication.dayCellItems.get((int) retCellCal.getTimeInMillis()).getmNextOvula() > 0) {
                            ((ImageView) ((LinearLayout) inflatedCellLayouts[j][i].getChildAt(0)).getChildAt(1)).setImageResource(R.drawable.star_icon);
                        } else {
                            ((ImageView) ((LinearLayout) inflatedCellLayouts[j][i].getChildAt(0)).getChildAt(1)).setImageBitmap(null);
                        }

                        // STAMP: 記録
                        if (SeleneApplication.dayCellItems.get((int) retCellCal.getTimeInMillis()).getRecordStamp()) {
                            ((ImageView) ((LinearLayout) ((LinearLayout) inflatedCellLayouts[j][i].getChildAt(0)).getChildAt(2)).getChildAt(0)).setImageResource(R.drawable.stamp_11); // STAMP#0
                        } else {
                            ((ImageView) ((LinearLayout) ((LinearLayout) inflatedCellLayouts[j][i].getChildAt(0)).getChildAt(2)).getChildAt(0)).setImageBitmap(null);
                        }
                        // STAMP: イベント
                        if (!TextUtils.isEmpty(SeleneApplication.dayCellItems.get((int) retCellCal.getTimeInMillis()).getmEventStamp())) {
                            ((ImageView) ((LinearLayout) ((LinearLayout) inflatedCellLayouts[j][i].getChildAt(0)).getChildAt(2)).getChildAt(1))
                                .setImageResource(eventStampIcons[Integer.parseInt(SeleneApplication.dayCellItems.get((int) retCellCal.getTimeInMillis())
                                    .getmEventStamp())]); // STAMP#1
                        } else {
                            ((ImageView) ((LinearLayout) ((LinearLayout) inflatedCellLayouts[j][i].getChildAt(0)).getChildAt(2)).getChildAt(1)).setImageBitmap(null);
                        }
                        // STAMP: 気持ち
                        if (!TextUtils.isEmpty(SeleneApplication.dayCellItems.get((int) retCellCal.getTimeInMillis()).getmEmotionStamp())) {
                            ((ImageView) ((LinearLayout) ((LinearLayout) inflatedCellLayouts[j][i].getChildAt(0)).getChildAt(2)).getChildAt(2))
                                .setImageResource(emotionStampIcons[Integer.parseInt(SeleneApplication.dayCellItems.get((int) retCellCal.getTimeInMillis())
                                    .getmEmotionStamp())]); // STAMP#2
                        } else {
                            ((ImageView) ((LinearLayout) ((LinearLayout) inflatedCellLayouts[j][i].getChildAt(0)).getChildAt(2)).getChildAt(2)).setImageBitmap(null);
                        }

                        // This first pass sets today, danger or default; the chain at the check on
                        // mTargetDay below overrides it, except for a day with data whose
                        // next-pregnancy value is not positive, which keeps the colour set here.
                        if (CalendarUtil.compareDate(retCellCal.getTimeInMillis(), CalendarUtil.getMidnoon(Calendar.getInstance().getTimeInMillis())) == 0) {
                            cellLayouts[j][i].setBackgroundResource(R.color.calendar_cell_today);
                        } else if (SeleneApplication.dayCellItems.get((int) retCellCal.getTimeInMillis()) != null
                            && SeleneApplication.dayCellItems.get((int) retCellCal.getTimeInMillis()).getmNextPreg() > 0) {
                            cellLayouts[j][i].setBackgroundResource(R.color.calendar_cell_default_danger);
                        } else {
                            cellLayouts[j][i].setBackgroundResource(R.color.calendar_cell_default);
                        }
                    } else if (inflatedCellLayouts[j][i] != null) {
                        // Stampの削除
                        cellLayouts[j][i].setBackgroundResource(R.color.calendar_cell_default);
                        // STAMP: 周期
                        ((ImageView) ((LinearLayout) inflatedCellLayouts[j][i].getChildAt(0)).getChildAt(1)).setImageBitmap(null);
                        // STAMP: 記録
                        ((ImageView) ((LinearLayout) ((LinearLayout) inflatedCellLayouts[j][i].getChildAt(0)).getChildAt(2)).getChildAt(0)).setImageBitmap(null); // STAMP#0
                        // STAMP: イベント
                        ((ImageView) ((LinearLayout) ((LinearLayout) inflatedCellLayouts[j][i].getChildAt(0)).getChildAt(2)).getChildAt(1)).setImageBitmap(null); // STAMP#1
                        // STAMP: 気持ち
                        ((ImageView) ((LinearLayout) ((LinearLayout) inflatedCellLayouts[j][i].getChildAt(0)).getChildAt(2)).getChildAt(2)).setImageBitmap(null); // STAMP#2
                    }
                    // Final priority for a cell: focused selection, then today, then danger for
                    // data days with a positive next-pregnancy value, otherwise default.
                    if (CalendarUtil.compareDate(retCellCal.getTimeInMillis(), mTargetDay) == 0) {
                        // 選択された日付を強調
                        cellLayouts[j][i].setBackgroundResource(R.color.calendar_cell_focused);
                    } else if (CalendarUtil.compareDate(retCellCal.getTimeInMillis(),
                        CalendarUtil.getMidnoon(Calendar.getInstance().getTimeInMillis())) == 0) {
                        // 今日を強調
                        cellLayouts[j][i].setBackgroundResource(R.color.calendar_cell_today);
                    } else if (SeleneApplication.dayCellItems.get((int) retCellCal.getTimeInMillis()) != null) {
                        // 周期は特に何もしない
                        if (SeleneApplication.dayCellItems.get((int) retCellCal.getTimeInMillis()).getmNextPreg() > 0) {
                            cellLayouts[j][i].setBackgroundResource(R.color.calendar_cell_default_danger);
                        }
                    } else {
                        // 普通の日
                        cellLayouts[j][i].setBackgroundResource(R.color.calendar_cell_default);
                    }
                } else {
                    // Stampの削除
                    if (inflatedCellLayouts[j][i] != null) {
                        // Stamps already shown are cleared because the cell views are reused from
                        // month to month and may hold icons from an earlier redraw.
                        cellLayouts[j][i].setBackgroundResource(R.color.calendar_cell_default);
                        // STAMP: 周期
                        ((ImageView) ((LinearLayout) inflatedCellLayouts[j][i].getChildAt(0)).getChildAt(1)).setImageBitmap(null);
                        // STAMP: 記録
                        ((ImageView) ((LinearLayout) ((LinearLayout) inflatedCellLayouts[j][i].getChildAt(0)).getChildAt(2)).getChildAt(0)).setImageBitmap(null); // STAMP#0
                        // STAMP: イベント
                        ((ImageView) ((LinearLayout) ((LinearLayout) inflatedCellLayouts[j][i].getChildAt(0)).getChildAt(2)).getChildAt(1)).setImageBitmap(null); // STAMP#1
                        // STAMP: 気持ち
                        ((ImageView) ((LinearLayout) ((LinearLayout) inflatedCellLayouts[j][i].getChildAt(0)).getChildAt(2)).getChildAt(2)).setImageBitmap(null); // STAMP#2
                    }
                    // Same focus, today, default order as the data branch, with no danger colour
                    // since there is no day data to read.
                    if (CalendarUtil.compareDate(retCellCal.getTimeInMillis(), mTargetDay) == 0) {
                        // 選択された日付を強調
                        cellLayouts[j][i].setBackgroundResource(R.color.calendar_cell_focused);
                    } else if (CalendarUtil.compareDate(retCellCal.getTimeInMillis(),
                        CalendarUtil.getMidnoon(Calendar.getInstance().getTimeInMillis())) == 0) {
                        // 今日を強調
                        cellLayouts[j][i].setBackgroundResource(R.color.calendar_cell_today);
                    } else {
                        // 普通の日
                        cellLayouts[j][i].setBackgroundResource(R.color.calendar_cell_default);
                    }
                }

                // タグを設定する（i*7+j, cal）
                cellLayouts[j][i].setTag(new CalendarTag(i * 7 + j, retCellCal.getTimeInMillis()));
                // カレンダーをインクリメントする（1日追加）
                retCellCal.add(Calendar.DATE, 1);
            }
        }
    }

    /**
     * Attached to each cell by setCells. cellId is week*7+weekday, so for example the third row's
     * Tuesday gets 2*7+2 = 16; cellDate is that cell's millis, which onClick reads.
     */
    class CalendarTag {
        public int cellId;
        public long cellDate;

        public CalendarTag(int cellId, long cellDate) {
            this.cellId = cellId;
            this.cellDate = cellDate;
        }
    }

    /**
     * Picks a phase from the next and previous period starts, then shows either the default text
     * or a stored neko word for that phase.
     */
    private void setNekoBalloon() {
        // EXPRESSION values in the stored words index this array, so they must be 0 to 3.
        int[] nekoImages = new int[]{R.drawable.calender_neko1, R.drawable.calender_neko2, R.drawable.calender_neko3, R.drawable.calender_neko4};

        // On first start the icon tab is shown instead of the talk tab; setNekoImage at the end
        // then clears firstStart and replaces the calender_neko3 set here with calender_neko2.
        if (firstStart) {
            nekoTalkTab.setBackgroundResource(R.drawable.balloon_condition);
            nekoIconTab.setBackgroundResource(R.drawable.calender_tab2_2);
            nekoImage.setImageResource(R.drawable.calender_neko3);
            nekoWordScroll.setVisibility(View.GONE);
            nekoIconBalloon.setVisibility(View.VISIBLE);
        } else {
            nekoTalkTab.setBackgroundResource(R.drawable.calender_tab1_01);
            nekoIconTab.setBackgroundResource(R.drawable.balloon_icon);
            nekoWordScroll.setVisibility(View.VISIBLE);
            nekoIconBalloon.setVisibility(View.GONE);
        }

        // フェーズ 4 のときはデフォルトの吹き出しを使う
        int phase = 4;
        // 本日以降の生理
        CalendarCellItem nextItem = SeleneApplication.scheduleDao.loadNextPeriodStart();
        if (nextItem != null) {
            long midNightToday = CalendarUtil.getMidnoon(Calendar.getInstance().getTimeInMillis());
            // Phase by this day difference: 0 or less gives 4, 1 to 7 gives 3, 8 to 14 gives 2;
            // anything larger falls through to the cycle-based check.
            int diff = CalendarUtil.signedDiffDay(nextItem.getmTimeInMillis(), midNightToday);
            // 生理フェーズREADY:本日-7 ~ 本日
            if (diff <= 0) {
                phase = 4;
            } else if (diff <= 7) {
                phase = 3;
            } else if (diff <= 14) {
                phase = 2;
            } else {
                // 周期数値から判定用の日数を取得
                int nextPeriod = SeleneApplication.scheduleDao.getCircle(SeleneApplication.settingDao.loadInt("KEY_DEFAULT_CYCLE", 28))
                    - 14;
                // 本日を元に直近の生理を取得
                CalendarCellItem startItem = SeleneApplication.scheduleDao.loadPrevPeriodStart(CalendarUtil.getMidnoon(Calendar.getInstance().getTimeInMillis()));
                // With no previous period start, phase stays 4 and the default text is used.
                if (startItem != null) {
                    // With a 28-day cycle, nextPeriod is 14, so a difference of 0 to 6 gives phase
                    // 0, 7 to 13 gives phase 1, and 14 or more or a negative value gives phase 4.
                    diff = CalendarUtil.signedDiffDay(CalendarUtil.getMidnoon(Calendar.getInstance().getTimeInMillis()), startItem.getmTimeInMillis());
                    if (diff < 0) {
                        phase = 4;
                    } else if (diff < nextPeriod / 2) {
                        phase = 0;
                    } else if (diff < nextPeriod) {
                        phase = 1;
                    } else {
                        phase = 4;
                    }
                }
            }
        }

        // JSON読み込み
        String word = getResources().getString(R.string.activity_calendar_neko_balloon_default);
        // Default face, index 1, used for phase 4 and whenever no stored word is picked.
        nekoImageRes = nekoImages[1];
        // With no stored neko words, or stored ones that do not parse, the default text stays.
        if (phase != 4 && SeleneApplication.settingDao.loadString("KEY_NEKO_BALLOON", null) != null) {
            HashMap<String, Object> balloon = new HashMap<String, Object>();
            HashMap<String, ArrayList<HashMap<String, Object>>> nekos = new HashMap<String, ArrayList<HashMap<String, Object>>>();
            ArrayList<HashMap<String, Object>> balloonGroup = new ArrayList<HashMap<String, Object>>();
            HashMap<String, Object> balloonIndividual = new HashMap<String, Object>();
            try {
                // Parses the stored words text; a CommonException from here or the casts below
                // leaves the default word and face in place.
                balloon = (HashMap<String, Object>) NekoJsonData.parseNekoBalloon(SeleneApplication.settingDao.loadString("KEY_NEKO_BALLOON", null));
                nekos = (HashMap<String, ArrayList<HashMap<String, Object>>>) balloon.get("NEKOS");
                // phaseNames[phase] picks the list of words for this phase from the NEKOS map.
                balloonGroup = nekos.get(NekoJsonData.phaseNames[phase]);

                // A per-phase counter, stored under phaseKeys[phase], walks the list in order.
                int balloonCount = SeleneApplication.settingDao.loadInt(NekoJsonData.phaseKeys[phase], 0);
                // Example with 3 words and a counter of 1: word 1 is shown, and on a new day the
                // counter is saved as 2, so word 2 shows next time; at 3 the random branch takes
                // over.
                if (balloonGroup.size() > balloonCount) {
                    balloonIndividual = balloonGroup.get(balloonCount);
                    // NEKO_BALLOON_GET stores the midnoon of the last day the counter advanced;
                    // with the 0 default, the first call advances it.
                    long lastBalloonDay = SeleneApplication.eventFlagDao.loadLong("NEKO_BALLOON_GET", 0L);
                    // 日付が変わっていれば次の吹き出しへ進める
                    if (CalendarUtil.signedDiffDay(CalendarUtil.getMidnoon(Calendar.getInstance().getTimeInMillis()), lastBalloonDay) > 0) {
                        SeleneApplication.eventFlagDao.save("NEKO_BALLOON_GET", CalendarUtil.getMidnoon(Calendar.getInstance().getTimeInMillis()));
                        // The word shown now is still the one at the old count; only later calls
                        // see the increment.
                        SeleneApplication.settingDao.save(NekoJsonData.phaseKeys[phase], balloonCount + 1);
                    }
                } else {
                    // フェーズ別のランダム取得
                    Random rand = new Random();
                    // Once the ordered list is used up, a random word from the same phase is shown
                    // on every call.
                    int randomIndex = rand.nextInt(balloonGroup.size());
                    balloonIndividual = balloonGroup.get(randomIndex);
                }
                word = (String) balloonIndividual.get("WORD");
                // EXPRESSION is stored as a string and parsed into an index into nekoImages.
                nekoImageRes = nekoImages[Integer.parseInt((String) balloonIndividual.get("EXPRESSION"))];
            } catch (CommonException e) {
                e.printStackTrace();
            }
        }
        nekoWord.setText(word);
        setNekoImage();
    }

    private void setNekoImage() {
        // Consumes firstStart, so the forced calender_neko2 face applies only to the first call
        // after a start; later calls show nekoImageRes.
        if (firstStart) {
            firstStart = false;
            nekoImageRes = R.drawable.calender_neko2;
        }
        nekoImage.setImageResource(nekoImageRes);
    }

    /**
     * Guarded by headerText, so the header is set up once per activity instance.
     */
    private void setHeader() {
        // ヘッダー
        if (headerText == null) {
            headerText = (TextView) findViewById(R.id.header_text);
            headerText.setTypeface(SeleneApplication.fontBernard);
            headerText.setText(R.string.activity_calendar_title);

            headerAddButton = (ImageView) findViewById(R.id.header_btn_right_right);
            headerAddButton.setImageResource(R.drawable.header_btn_add);
            headerAddButton.setVisibility(View.VISIBLE);
            headerAddButton.setOnClickListener(this);
            // The badge views are looked up only while their flags are true; when a flag is false
            // the field stays null.
            if (SeleneApplication.eventFlagDao.loadBoolean("FLAG_CALENDAR_BADGE_CIRCLE_EDIT", true)) {
                headerEditBadge = (ImageView) findViewById(R.id.badge_circle);
                headerEditBadge.setVisibility(View.VISIBLE);
            }

            if (SeleneApplication.eventFlagDao.loadBoolean("FLAG_CALENDAR_BADGE_CIRCLE_EDIT_CHECK", true)) {
                scheduleCheckBadge = (ImageView) findViewById(R.id.schedule_check_badge_circle);
                scheduleCheckBadge.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent item) {
        // Only ACTION_DOWN, ACTION_MOVE and ACTION_UP are handled; any other action leaves
        // swipeDirection unchanged.
        int action = item.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            // 開始位置の記録
            touchStartX = item.getX();
            Log.d("onTouch", "ACTION DOWN(xpos):" + touchStartX);

            // Each new press clears the previous swipe result, so only movement after this press
            // counts.
            swipeDirection = noDirection;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // スライド方向を左右移動判定
            float direction = touchStartX - item.getX();
            Log.d("onTouch", "ACTION MOVE(xpos):" + item.getX());
            Log.d("onTouch", "ACTION MOVE(direction):" + direction);

            // direction is start minus current X, so a finger moving right gives a negative value.
            // Example: start 200, now 300 gives -100, which selects the previous month; start 300,
            // now 200 gives 100, which selects the next month. Travel under 80 in either direction
            // resets to no swipe.
            if (direction < 0) {
                // 右方向
                if ((direction * -1.0f) >= swipeThreshold) {
                    swipeDirection = leftDirection;
                } else {
                    swipeDirection = noDirection;
                }
            } else {
                // 左方向
                if (direction >= swipeThreshold) {
                    swipeDirection = rightDirection;
                } else {
                    swipeDirection = noDirection;
                }
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // Only the last ACTION_MOVE before release decides, so moving back within 80 pixels of
            // the start cancels the swipe.
            if (swipeDirection == leftDirection) {
                // Set PREV MONTH
                setPrevMonth();
            } else if (swipeDirection == rightDirection) {
                // Set NEXT MONTH
                setNextMonth();
            }
        }

        // Returning false leaves the event to the cell's own handling, so plain taps still reach
        // onClick.
        return false;
    }

    @Override
    protected String getYSSensBeaconerSpaceID() {
        return "YOUR_YSSENS_SPACE_ID";
    }

    /**
     * Page parameters for the beacon, with days computed by DateUtil from the first activation.
     */
    @Override
    protected HashMap<String, String> getYSSensBeaconerPageParam() {
        HashMap<String, String> ret = new HashMap<String, String>();
        ret.put("pagetype", "schedule");
        ret.put("conttype", "condition");
        ret.put("days", String.valueOf(DateUtil.getDaysFromInitActivate()));
        return ret;
    }
}
