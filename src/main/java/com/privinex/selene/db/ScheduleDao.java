/*
 * Stores one row per calendar day in the SHCEDULE table, keyed by DATE as a getMidnoon value, and
 * keeps period starts, stops, daily entries and predictions there. A start row holds PERIOD_START
 * 1 while the period is open, or the stop date once it is closed, and the days strictly between a
 * closed period's start and stop carry PERIOD_STOP 1. The period-editing methods check the new
 * date against today and the neighbouring periods, return a negative code when they refuse, and
 * then rewrite rows, mostly through saveSchedule, which drops any row left with no data. getCircle
 * averages the gaps between starts, and saveNextPeriod turns a cycle length into prediction rows.
 */
package com.privinex.selene.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.privinex.selene.CalendarCellItem;
import com.privinex.selene.CalendarUtil;
import com.privinex.selene.FlurryWrap;
import com.privinex.selene.SeleneApplication;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every query and write here goes through the database handle inherited from BaseDao. Each method
 * that writes sets SeleneApplication.petattoImported to true.
 */
public class ScheduleDao extends BaseDao {
    // コンストラクタ
    public ScheduleDao(Context context) {
        super(context);
    }

    /**
     * 開始日からの全取得（降順）
     *
     * @return
     */
    public Map<Long, Long> loadAllPeriodDESC() {
        Cursor c = null;
        // Keys are the DATE of each start row and values its PERIOD_START, 1 for an open period or
        // the stop date for a closed one. The LinkedHashMap keeps the newest-first order of the
        // query.
        Map<Long, Long> calItems = new LinkedHashMap<Long, Long>();

        try {
            long dayDate;
            long startdate;
            // PERIOD_START > 0 selects start rows only, so day rows holding just weight, stamps or
            // memos are left out.
            c = database.rawQuery("select * from SHCEDULE where PERIOD_START > 0 order by DATE DESC", null);

            if (c == null)
                return calItems;

            c.moveToFirst();
            while (!c.isAfterLast()) {
                dayDate = c.getLong(c.getColumnIndex("DATE"));
                startdate = c.getLong(c.getColumnIndex("PERIOD_START"));
                calItems.put(dayDate, startdate);

                c.moveToNext();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return calItems;
    }


    /**
     * 生理開始痕追加
     *
     * @param insertDate
     * @return
     */
    public int insertStartDate(long insertDate) {
        // Return codes: -5 for a future day, -2 for a day already a start or inside a closed
        // period, -10 when the write fails, 16 when an existing day row was updated and 0 when a
        // new row was inserted.
        Cursor c = null;
        int complete = -10;
        // Today is reduced to its midnoon before comparing, so any time of day on today's date is
        // accepted and tomorrow returns -5.
        if (CalendarUtil.compareDate(CalendarUtil.getMidnoon(Calendar.getInstance().getTimeInMillis()), insertDate) < 0)
            return -5;

        // The map's keys are midnoon values, so the lookup also uses the midnoon of insertDate to
        // find a start already on that day.
        Map<Long, Long> calItmes = loadAllPeriodDESC();
        if (calItmes.containsKey(CalendarUtil.getMidnoon(insertDate)))
            return -2;

        try {
            long dayDate;
            long startdate;
            // PERIOD_START > 1 keeps only closed periods, since only those hold a stop date to
            // test against.
            c = database.rawQuery("select * from SHCEDULE where PERIOD_START > 1 order by DATE DESC", null);
            if (c != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    dayDate = c.getLong(c.getColumnIndex("DATE"));
                    startdate = c.getLong(c.getColumnIndex("PERIOD_START"));
                    // The day is refused when it lies from the start day through the stop day.
                    // Example: a period from the 1st to the 5th gives -2 for the 1st, the 3rd or
                    // the 5th, but not for the 6th.
                    if (CalendarUtil.compareDate(dayDate, insertDate) <= 0 &&
                            CalendarUtil.compareDate(startdate, insertDate) >= 0) {
                        return -2;
                    }
                    c.moveToNext();
                }
                c.moveToFirst();
            }
        } finally {
            if (c != null)
                c.close();
        }

        SeleneApplication.petattoImported = true;

        try {
            // A row for that day can already exist holding only weight, stamps or a memo, so it is
            // updated rather than duplicated.
            c = database.rawQuery("select ID from SHCEDULE where DATE = " + CalendarUtil.getMidnoon(insertDate), null);

            ContentValues values = new ContentValues();
            values.put("DATE", CalendarUtil.getMidnoon(insertDate));
            // PERIOD_START 1 marks the new period as open, with no stop date yet.
            values.put("PERIOD_START", 1L);

            // Only PERIOD_START and DATE are written on update, so the day's other data is kept.
            if (c.getCount() != 0) {
                long update = database.update(
                        "SHCEDULE",
                        values,
                        "DATE=?",
                        new String[]{"" + CalendarUtil.getMidnoon(insertDate)}
                );
                if (update < 0) {
                    return complete;
                }
                return 16;
            }

            long ins = database.insert("SHCEDULE", null, values);
            if (ins < 0)
                return complete;

        } finally {
            if (c != null)
                c.close();
        }

        return 0;    //成功
    }


    /**
     * 生理開始更新
     *
     * @param updateStartDate
     * @return
     */
    public int updateStartDate(long dbStartDate, long dbStopDate, long updateStartDate) {
        Cursor c = null;
        // -9 comes back only when the cursor is null; every other refusal returns its own code
        // before any write.
        int result = -9;

        // Unlike insertStartDate, the current time is passed without getMidnoon here. Returns -5
        // for a start after today.
        if (CalendarUtil.compareDate(Calendar.getInstance().getTimeInMillis(), updateStartDate) < 0)
            return -5;
        // For a closed period, a new start after its stop day would leave the range reversed, so
        // it returns -4.
        if (dbStopDate > 1 && CalendarUtil.compareDate(updateStartDate, dbStopDate) > 0)
            return -4;

        try {
            long dayDate;
            long startdate;
            // Start rows newest first; the same cursor is walked three times below, so its order
            // matters for the neighbour checks.
            c = database.rawQuery("select * from SHCEDULE where PERIOD_START > 0 order by DATE DESC", null);
            if (c != null) {
                c.moveToFirst();
                // Any start already on the new day returns -2. This includes the period's own
                // start, so passing an unchanged start date is refused.
                while (!c.isAfterLast()) {
                    dayDate = c.getLong(c.getColumnIndex("DATE"));
                    if (CalendarUtil.compareDate(dayDate, updateStartDate) == 0)
                        return -2;
                    c.moveToNext();
                }
                // Finds this period's own start row by exact DATE. The later moveToPrevious then
                // lands on the next-later period because the rows run newest first.
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    if (c.getLong(c.getColumnIndex("DATE")) == CalendarUtil.getMidnoon(dbStartDate)) {
                        break;
                    }
                    c.moveToNext();
                }
                if (c.moveToPrevious()) {
                    startdate = c.getLong(c.getColumnIndex("PERIOD_START"));
                    // PERIOD_START above 1 is that period's stop date; exactly 1 is a start with
                    // no stop yet. If the new start is on or after the later period's start day,
                    // the result is -6 when that period is closed and -7 when it is open.
                    if (startdate > 1) {
                        if (CalendarUtil.compareDate(c.getLong(c.getColumnIndex("DATE")), updateStartDate) <= 0) {
                            return -6;
                        }
                    } else {
                        if (CalendarUtil.compareDate(
                                updateStartDate,
                                c.getLong(c.getColumnIndex("DATE"))
                        ) >= 0
                                ) {
                            return -7;
                        }
                    }
                }
                // Whether moveToPrevious succeeded or fell to before-first, these two moves land
                // one row past this period's own start, on the next-earlier period. Example: own
                // row at position 0, moveToPrevious fails and goes to -1, then 0, then 1.
                c.moveToNext();
                if (c.moveToNext()) {
                    startdate = c.getLong(c.getColumnIndex("PERIOD_START"));
                    // A closed earlier period must stop before the new start day, and an open one
                    // must start before it; otherwise -8. Example: earlier period stops on the
                    // 10th, a new start on the 10th gives -8, on the 11th passes.
                    if (startdate > 1) {
                        if (CalendarUtil.compareDate(updateStartDate, startdate) <= 0) {
                            return -8;
                        }
                    } else {
                        if (CalendarUtil.compareDate(
                                updateStartDate,
                                c.getLong(c.getColumnIndex("DATE"))
                        ) <= 0) {
                            return -8;
                        }
                    }
                }

                // The old range is cleared first, so the new start row is not cleared with it.
                deletePeriod(
                        CalendarUtil.getMidnoon(dbStartDate),
                        CalendarUtil.getMidnoon(dbStopDate)
                );
                // The status is read after deletePeriod because that call may have deleted the row
                // for this day.
                Map<String, Boolean> mapStatus = getStatusMap(CalendarUtil.getMidnoon(updateStartDate));

                ContentValues values = new ContentValues();
                values.put("DATE", CalendarUtil.getMidnoon(updateStartDate));
                // dbStopDate becomes the new row's PERIOD_START, so a closed period keeps its stop
                // date on its moved start row.
                values.put("PERIOD_START", dbStopDate);

                // getStatusMap always fills every key, so unboxing this Boolean cannot meet a
                // missing key.
                if (mapStatus.get("DATE")) {// DBに存在する
                    SeleneApplication.petattoImported = true;
                    long update = database.update(
                            "SHCEDULE",
                            values,
                            "DATE=?",
                            new String[]{"" + CalendarUtil.getMidnoon(updateStartDate)}
                    );
                } else {
                    SeleneApplication.petattoImported = true;
                    // DBに存在しない
                    values.put("DATE", CalendarUtil.getMidnoon(updateStartDate));
                    database.insert("SHCEDULE", null, values);
                }
                // A closed period gets its middle and stop marks again.
                if (dbStopDate > 1) {
                    // Marks only the days strictly between the new start and the stop day with
                    // PERIOD_STOP 1.
                    setPeriodMiddle(updateStartDate, dbStopDate);
                    // The stop day may have had its row deleted by deletePeriod, so a fresh item
                    // is built when none is found.
                    CalendarCellItem stopItem = loadCalendarCellItemInDay(dbStopDate);
                    if (stopItem == null) {
                        stopItem = new CalendarCellItem();
                        stopItem.setmTimeInMillis(dbStopDate);
                    }
                    // The stop day's PERIOD_STOP is set to the midnoon of the new start, pointing
                    // it back at that start.
                    stopItem.setmPeriodStop(CalendarUtil.getMidnoon(updateStartDate));
                    saveSchedule(stopItem);
                }
                result = 0;

            } else {
                return result;
            }
        } finally {
            if (c != null)
                c.close();
        }

        return result;
    }


    /**
     * 期間削除（生理開始または生理終了入力削除時）
     */
    public void deletePeriod(long startDate, long stopDate) {
        // Both parameters are expected as midnoon values, since they are compared to and stepped
        // from day rows stored that way.
        SeleneApplication.petattoImported = true;
        // deleteStartDate begins equal to startDate; cal is kept so each pass can step one day
        // forward.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startDate);
        long deleteStartDate = cal.getTimeInMillis();

        HashMap<String, String> map = new HashMap<String, String>();
        // The analytics event is sent on every call, before any row changes.
        map.put("EVENT_APP_RECORD_START_DELETE_PARAM", "HISTORY");
        FlurryWrap.onEvent("EVENT_APP_RECORD_START_DELETE", map);

        // A second event is added only while SeleneApplication.firstStart is true.
        if (SeleneApplication.firstStart) {
            HashMap<String, String> firstMap = new HashMap<String, String>();
            firstMap.put("EVENT_FIRST_RECORD_START_DELETE_PARAM", "HISTORY");
            FlurryWrap.onEvent("EVENT_FIRST_RECORD_START_DELETE", firstMap);
        }

        // When stopDate is getMidnoon(1), an open period, only the start day is cleared and a
        // stop-delete event is logged as well.
        if (stopDate == CalendarUtil.getMidnoon(1)) {
            FlurryWrap.onEvent("EVENT_APP_RECORD_STOP_DELETE", map);
            stopDate = startDate;
        }

        // 記録の無い日に達したら終了
        while (CalendarUtil.compareDate(stopDate, deleteStartDate) >= 0
                && getStatusMap(deleteStartDate).get("DATE")) {
            // Both marks are zeroed, so start, middle and stop markers go while the weight,
            // stamps, memo and predictions on the day stay.
            ContentValues values = new ContentValues();
            values.put("PERIOD_START", 0);
            values.put("PERIOD_STOP", 0);
            long update = database.update(
                    "SHCEDULE",
                    values,
                    "DATE=?",
                    new String[]{"" + CalendarUtil.getMidnoon(deleteStartDate)}
            );
            // The row is deleted only when, after the reset, nothing else is left on it. Example:
            // period 1st to 3rd with a memo on the 2nd deletes the 1st and 3rd rows and keeps the
            // 2nd with its marks zeroed.
            if (isDelete(deleteStartDate)) {
                long delete = database.delete(
                        "SHCEDULE",
                        "DATE=?",
                        new String[]{"" + CalendarUtil.getMidnoon(deleteStartDate)}
                );
            }

            // Calendar.add rolls over month and year ends, and keeps the time of day of startDate,
            // so each step is another midnoon value.
            cal.add(Calendar.DAY_OF_MONTH, 1);
            deleteStartDate = cal.getTimeInMillis();
        }
    }


    /**
     * 生理終了更新
     *
     * @param updateStopDate
     * @return
     */
    public int replaceStopDate(long dbStartDate, long updateStopDate) {
        Cursor c = null;
        // Return codes: -5 for a future stop, -7 for a stop before the start day, -8 when it
        // reaches the next period, -9 for a null cursor, 0 once the update is issued.
        int result = -9;

        if (CalendarUtil.compareDate(Calendar.getInstance().getTimeInMillis(), updateStopDate) < 0)
            return -5;
        if (CalendarUtil.compareDate(updateStopDate, dbStartDate) < 0)
            return -7;

        try {
            // Ascending order puts the nearest later start first, the only one the stop date must
            // stay before.
            c = database.rawQuery(
                    "select * from SHCEDULE where DATE > " + dbStartDate +
                            " and PERIOD_START > 0 order by DATE ASC ", null
            );
            if (c == null)
                return result;

            if (c.getCount() != 0) {
                c.moveToFirst();
                // Example: this period starts on the 1st and the next on the 20th; a stop on the
                // 20th returns -8, on the 19th passes.
                if (CalendarUtil.compareDate(
                        c.getLong(c.getColumnIndex("DATE")),
                        updateStopDate
                ) <= 0
                        ) {
                    return -8;
                }
            }

            SeleneApplication.petattoImported = true;
            ContentValues values = new ContentValues();
            // The stop date is stored in the start row's PERIOD_START; middle days and the stop
            // day's own marks are not changed here.
            values.put("PERIOD_START", updateStopDate);
            long update = database.update(
                    "SHCEDULE",
                    values,
                    "DATE=?",
                    new String[]{"" + CalendarUtil.getMidnoon(dbStartDate)}
            );

        } finally {
            if (c != null)
                c.close();
        }

        return 0;
    }


    /**
     * ステータスマップを返す関数
     *
     * @param target
     * @return
     */
    public Map<String, Boolean> getStatusMap(Long target) {
        Cursor c = null;
        // Every key starts false, so a day with no row comes back with all ten flags false.
        Map<String, Boolean> status = initMap();

        try {
            // DATE is matched exactly, so callers must pass the midnoon value of the day.
            c = database.rawQuery("select * from SHCEDULE where DATE = " + target, null);

            if (c == null)
                return status;

            if (c.getCount() == 0)
                return status;

            // DATE true means only that a row exists for the day.
            status.put("DATE", true);
            c.moveToFirst();
            // Numeric columns count as set when non-zero, text columns when not null or empty.
            if (c.getLong(c.getColumnIndex("PERIOD_START")) != 0)
                status.put("PERIOD_START", true);
            if (c.getLong(c.getColumnIndex("PERIOD_STOP")) != 0)
                status.put("PERIOD_STOP", true);
            if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("WEIGHT"))))
                status.put("WEIGHT", true);
            if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("EVENT_STAMP"))))
                status.put("EVENT_STAMP", true);
            if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("EMOTION_STAMP"))))
                status.put("EMOTION_STAMP", true);
            if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("MEMO"))))
                status.put("MEMO", true);
            if (c.getLong(c.getColumnIndex("NEXT_PERIOD_START")) != 0)
                status.put("NEXT_PERIOD_START", true);
            if (c.getInt(c.getColumnIndex("NEXT_OVULA")) != 0)
                status.put("NEXT_OVULA", true);
            if (c.getInt(c.getColumnIndex("NEXT_PREG")) != 0)
                status.put("NEXT_PREG", true);
        } finally {
            if (c != null)
                c.close();
        }
        return status;
    }


    /**
     * 削除可能か判定
     *
     * @param target
     * @return
     */
    public boolean isDelete(Long target) {
        // Returns true when the day holds no data beyond its DATE, including when no row exists.
        // Example: a row with only a memo returns false.
        Map<String, Boolean> status = getStatusMap(target);

        // Every key is read with unboxing, which relies on initMap filling all of them.
        return !(
                status.get("PERIOD_START") ||
                        status.get("PERIOD_STOP") ||
                        status.get("WEIGHT") ||
                        status.get("EVENT_STAMP") ||
                        status.get("EMOTION_STAMP") ||
                        status.get("MEMO") ||
                        status.get("NEXT_PERIOD_START") ||
                        status.get("NEXT_OVULA") ||
                        status.get("NEXT_PREG")
        );
    }


    /**
     * 記録削除
     */
    public void deleteRecord(long dbDate) {
        SeleneApplication.petattoImported = true;
        // Deletes the whole row for that day without checking what it holds; saveSchedule calls
        // this only after isDelete says the row is empty.
        long delete = database.delete(
                "SHCEDULE",
                "DATE=?",
                new String[]{"" + CalendarUtil.getMidnoon(dbDate)}
        );
    }


    /**
     * 全セル内容取得（日指定）
     *
     * @return
     */
    public CalendarCellItem loadCalendarCellItemInDay(long targetDay) {
        Cursor c = null;
        CalendarCellItem calItem = null;

        try {
            // Returns null when there is no row for that day; callers then build a new item
            // themselves.
            c = database.rawQuery("select * from SHCEDULE where DATE =" + CalendarUtil.getMidnoon(targetDay), null);

            if (c == null)
                return calItem;
            if (c.getCount() == 0)
                return calItem;

            c.moveToFirst();
            calItem = new CalendarCellItem();
            calItem.setmTimeInMillis(c.getLong(c.getColumnIndex("DATE")));
            calItem.setmPeriodStart(c.getLong(c.getColumnIndex("PERIOD_START")));
            calItem.setmPeriodStop(c.getLong(c.getColumnIndex("PERIOD_STOP")));
            calItem.setmWeight(c.getString(c.getColumnIndex("WEIGHT")));
            calItem.setmEventStamp(c.getString(c.getColumnIndex("EVENT_STAMP")));
            calItem.setmEmotionStamp(c.getString(c.getColumnIndex("EMOTION_STAMP")));
            calItem.setmMemo(c.getString(c.getColumnIndex("MEMO")));
            calItem.setmNextPeriodStart(c.getLong(c.getColumnIndex("NEXT_PERIOD_START")));
            calItem.setmNextOvula(c.getLong(c.getColumnIndex("NEXT_OVULA")));
            calItem.setmNextPreg(c.getLong(c.getColumnIndex("NEXT_PREG")));


        } finally {
            if (c != null)
                c.close();
        }
        return calItem;
    }


    /**
     * 全セル内容取得
     *
     * @return
     */
    public SparseArray<CalendarCellItem> loadAllDay() {
        Cursor c = null;
        CalendarCellItem calItem = null;
        // Keys are the DATE value cast to int, which keeps only the low 32 bits of the
        // milliseconds, so lookups must use the same cast.
        SparseArray<CalendarCellItem> calItems = new SparseArray<CalendarCellItem>();

        try {
            Calendar cal = Calendar.getInstance();
            c = database.rawQuery("select * from SHCEDULE", null);

            if (c == null)
                return null;
            // An empty table gives null, not an empty array.
            if (c.getCount() == 0)
                return null;

            c.moveToFirst();
            while (!c.isAfterLast()) {
                calItem = new CalendarCellItem();
                calItem.setmTimeInMillis(c.getLong(c.getColumnIndex("DATE")));
                calItem.setmPeriodStart(c.getLong(c.getColumnIndex("PERIOD_START")));
                calItem.setmPeriodStop(c.getLong(c.getColumnIndex("PERIOD_STOP")));
                calItem.setmWeight(c.getString(c.getColumnIndex("WEIGHT")));
                calItem.setmEventStamp(c.getString(c.getColumnIndex("EVENT_STAMP")));
                calItem.setmEmotionStamp(c.getString(c.getColumnIndex("EMOTION_STAMP")));
                calItem.setmMemo(c.getString(c.getColumnIndex("MEMO")));
                calItem.setmNextPeriodStart(c.getLong(c.getColumnIndex("NEXT_PERIOD_START")));
                calItem.setmNextOvula(c.getLong(c.getColumnIndex("NEXT_OVULA")));
                calItem.setmNextPreg(c.getLong(c.getColumnIndex("NEXT_PREG")));
                calItems.put((int)c.getLong(c.getColumnIndex("DATE")), calItem);
                cal.add(Calendar.DAY_OF_MONTH, 1);
                c.moveToNext();
            }
        } finally {
            if (c != null)
                c.close();
        }
        return calItems;

    }


    /**
     * スケジュールを保存する関数
     *
     * @param schedule
     * @return
     */
    public boolean saveSchedule(CalendarCellItem schedule) {
        SeleneApplication.petattoImported = true;
        ContentValues values = new ContentValues();
        // The date is normalised to midnoon so the row lands on the same key every other method
        // uses.
        values.put("DATE", CalendarUtil.getMidnoon(schedule.getmTimeInMillis()));
        values.put("PERIOD_START", schedule.getmPeriodStart());
        values.put("PERIOD_STOP", schedule.getmPeriodStop());
        values.put("WEIGHT", schedule.getmWeight());
        values.put("EVENT_STAMP", schedule.getmEventStamp());
        values.put("EMOTION_STAMP", schedule.getmEmotionStamp());
        values.put("MEMO", schedule.getmMemo());
        values.put("NEXT_PERIOD_START", schedule.getmNextPeriodStart());
        values.put("NEXT_OVULA", schedule.getmNextOvula());
        values.put("NEXT_PREG", schedule.getmNextPreg());

        // All columns are rewritten from the item, so any field left unset on it overwrites what
        // was stored.
        database.replace("SHCEDULE", null, values);

        // A row that ends up with no data is removed straight away, so saving a cleared item
        // deletes the day.
        if (isDelete(CalendarUtil.getMidnoon(schedule.getmTimeInMillis()))) {
            deleteRecord(CalendarUtil.getMidnoon(schedule.getmTimeInMillis()));
        }

        // Returns true whether the row was kept or deleted.
        return true;
    }


    /**
     * 直前の日付付きのセル内容取得
     *
     * @return
     */
    public CalendarCellItem loadPrevPeriodStart(long targetMillis) {
        Cursor c = null;
        CalendarCellItem calItem = null;

        try {
            // DATE <= the target day, newest first, gives the latest start on or before that day.
            // Example: a start on the 10th is returned for a target of the 10th.
            c = database.rawQuery(
                    "select * from SHCEDULE where PERIOD_START > 0 and DATE <="
                            + CalendarUtil.getMidnoon(targetMillis) + " order by DATE DESC", null
            );

            if (c == null)
                return calItem;

            c.moveToFirst();

            if (c.getCount() == 0) {
                return calItem;
            }

            c.moveToFirst();
            calItem = new CalendarCellItem();
            calItem.setmTimeInMillis(c.getLong(c.getColumnIndex("DATE")));
            calItem.setmPeriodStart(c.getLong(c.getColumnIndex("PERIOD_START")));
            calItem.setmPeriodStop(c.getLong(c.getColumnIndex("PERIOD_STOP")));
            calItem.setmWeight(c.getString(c.getColumnIndex("WEIGHT")));
            calItem.setmEventStamp(c.getString(c.getColumnIndex("EVENT_STAMP")));
            calItem.setmEmotionStamp(c.getString(c.getColumnIndex("EMOTION_STAMP")));
            calItem.setmMemo(c.getString(c.getColumnIndex("MEMO")));
            calItem.setmNextPeriodStart(c.getLong(c.getColumnIndex("NEXT_PERIOD_START")));
            calItem.setmNextOvula(c.getLong(c.getColumnIndex("NEXT_OVULA")));
            calItem.setmNextPreg(c.getLong(c.getColumnIndex("NEXT_PREG")));
        } finally {
            if (c != null)
                c.close();
        }
        return calItem;
    }


    /**
     * 直前の日付付きのセル内容取得(start date should be eariler than target date.)
     *
     * @return
     */
    public CalendarCellItem loadPrevPeriodStart2(long targetMillis) {
        Cursor c = null;
        CalendarCellItem calItem = null;

        try {
            // DATE < strictly: with a start on the 10th and a target of the 10th, the previous
            // start is returned instead.
            c = database.rawQuery(
                    "select * from SHCEDULE where PERIOD_START > 0 and DATE <"
                            + CalendarUtil.getMidnoon(targetMillis) + " order by DATE DESC", null
            );

            if (c == null)
                return calItem;

            c.moveToFirst();

            if (c.getCount() == 0) {
                return calItem;
            }

            c.moveToFirst();
            calItem = new CalendarCellItem();
            calItem.setmTimeInMillis(c.getLong(c.getColumnIndex("DATE")));
            calItem.setmPeriodStart(c.getLong(c.getColumnIndex("PERIOD_START")));
            calItem.setmPeriodStop(c.getLong(c.getColumnIndex("PERIOD_STOP")));
            calItem.setmWeight(c.getString(c.getColumnIndex("WEIGHT")));
            calItem.setmEventStamp(c.getString(c.getColumnIndex("EVENT_STAMP")));
            calItem.setmEmotionStamp(c.getString(c.getColumnIndex("EMOTION_STAMP")));
            calItem.setmMemo(c.getString(c.getColumnIndex("MEMO")));
            calItem.setmNextPeriodStart(c.getLong(c.getColumnIndex("NEXT_PERIOD_START")));
            calItem.setmNextOvula(c.getLong(c.getColumnIndex("NEXT_OVULA")));
            calItem.setmNextPreg(c.getLong(c.getColumnIndex("NEXT_PREG")));
        } finally {
            if (c != null)
                c.close();
        }
        return calItem;
    }


    /**
     * 次回の生理日セル内容取得
     *
     * @return
     */
    public CalendarCellItem loadNextPeriodStart() {
        Cursor c = null;
        CalendarCellItem calItem = null;

        try {
            // The earliest day flagged with NEXT_PERIOD_START is the first day of the nearest
            // predicted period window.
            c = database.rawQuery("select * from SHCEDULE where NEXT_PERIOD_START > 0 order by DATE ASC", null);

            if (c == null)
                return calItem;

            c.moveToFirst();

            if (c.getCount() == 0) {
                return calItem;
            }

            c.moveToFirst();
            calItem = new CalendarCellItem();
            calItem.setmTimeInMillis(c.getLong(c.getColumnIndex("DATE")));
            calItem.setmPeriodStart(c.getLong(c.getColumnIndex("PERIOD_START")));
            calItem.setmPeriodStop(c.getLong(c.getColumnIndex("PERIOD_STOP")));
            calItem.setmWeight(c.getString(c.getColumnIndex("WEIGHT")));
            calItem.setmEventStamp(c.getString(c.getColumnIndex("EVENT_STAMP")));
            calItem.setmEmotionStamp(c.getString(c.getColumnIndex("EMOTION_STAMP")));
            calItem.setmMemo(c.getString(c.getColumnIndex("MEMO")));
            calItem.setmNextPeriodStart(c.getLong(c.getColumnIndex("NEXT_PERIOD_START")));
            calItem.setmNextOvula(c.getLong(c.getColumnIndex("NEXT_OVULA")));
            calItem.setmNextPreg(c.getLong(c.getColumnIndex("NEXT_PREG")));
        } finally {
            if (c != null)
                c.close();
        }
        return calItem;
    }


    /**
     * 1 period
     */
    public void setPeriodMiddle(long startDate, long stopDate) {
        Calendar cal = Calendar.getInstance();
        // Starts at the day after the start, so the start row's own marks are left alone.
        cal.setTimeInMillis(CalendarUtil.getMidnoon(startDate));
        cal.add(Calendar.DAY_OF_MONTH, 1);
        // Stops before the stop day. Example: start on the 1st, stop on the 4th marks the 2nd and
        // 3rd.
        while (CalendarUtil.compareDate(stopDate, cal.getTimeInMillis()) > 0) {
            CalendarCellItem todayCellItem = loadCalendarCellItemInDay(cal.getTimeInMillis());
            if (todayCellItem == null) {
                todayCellItem = new CalendarCellItem();
                todayCellItem.setmTimeInMillis(cal.getTimeInMillis());
            }
            // PERIOD_STOP 1 marks a day inside a closed period; existing day data is kept because
            // the loaded item is saved back.
            todayCellItem.setmPeriodStop(1);
            saveSchedule(todayCellItem);
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
    }


    /**
     * 期間取り消し
     *
     * @param startDate
     * @param stopDate
     */
    public void delPeriodMiddle(long startDate, long stopDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(CalendarUtil.getMidnoon(startDate));
        cal.add(Calendar.DAY_OF_MONTH, 1);
        // Unlike setPeriodMiddle this includes the stop day itself. Example: start on the 1st,
        // stop on the 4th clears the 2nd, 3rd and 4th.
        while (CalendarUtil.compareDate(stopDate, cal.getTimeInMillis()) >= 0) {
            CalendarCellItem todayCellItem = loadCalendarCellItemInDay(cal.getTimeInMillis());
            if (todayCellItem == null) {
                todayCellItem = new CalendarCellItem();
                todayCellItem.setmTimeInMillis(cal.getTimeInMillis());
            }
            // Days left with no other data are deleted by saveSchedule.
            todayCellItem.setmPeriodStop(0);
            saveSchedule(todayCellItem);
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
    }


    /**
     * 生理周期の平均を返す関数（15日未満・60日超の間隔は除外）
     *
     * @return
     */
    public int getCircle(int normalAverage) {
        Cursor c = null;
        // Returns -9 for a null cursor and normalAverage when fewer than two starts exist or no
        // gap is usable.
        int returnData = 0;
        int sum = 0;
        int differentPeriod = 0;

        try {
            c = database.rawQuery("select DATE from SHCEDULE where PERIOD_START > 0 order by DATE ASC", null);
            if (c == null)
                return -9;

            if (c.getCount() < 2)
                return normalAverage;

            c.moveToFirst();

            long diffdt = 0;
            long previousDate = 0;
            long lastdt = 0;
            long dt = 0;

            // The first start only seeds previousDate; each later start adds one gap.
            lastdt = c.getLong(c.getColumnIndex("DATE"));
            previousDate = lastdt;

            c.moveToNext();
            while (!c.isAfterLast()) {
                dt = c.getLong(c.getColumnIndex("DATE"));
                diffdt = CalendarUtil.diffDay(previousDate, dt);
                // Gaps under 15 or over 60 days are counted in differentPeriod and left out of
                // sum.
                if (diffdt < 15) {
                    differentPeriod++;
                } else if (diffdt > 60) {
                    differentPeriod++;
                } else {
                    sum += diffdt;
                }
                c.moveToNext();
                // previousDate moves on even after a skipped gap, so the next gap is measured from
                // the skipped start.
                previousDate = dt;
            }
            if (c.getCount() - 1 - differentPeriod <= 0) {
                return normalAverage;
            }
            // Example: starts on 1 Jan, 29 Jan and 10 Feb give gaps of 28 and 12; 12 is skipped,
            // so 28 / (3 - 1 - 1) = 28.
            returnData = Math.round((float) sum / (c.getCount() - 1 - differentPeriod));

        } finally {
            if (c != null)
                c.close();
        }

        return returnData;
    }


    /**
     * 生理周期の平均を返す関数（算出できない場合は0）
     *
     * @return
     */
    public int getCircle2() {
        Cursor c = null;
        int returnData = 0;
        int sum = 0;
        int differentPeriod = 0;

        try {
            // Same averaging as getCircle, but every case that cannot give a result returns 0.
            c = database.rawQuery("select DATE from SHCEDULE where PERIOD_START > 0 order by DATE ASC", null);
            if (c == null)
                return returnData;
            if (c.getCount() < 2)
                return returnData;

            c.moveToFirst();

            long diffdt = 0;
            long previousDate = 0;
            long lastdt = 0;
            long dt = 0;

            lastdt = c.getLong(c.getColumnIndex("DATE"));
            previousDate = lastdt;

            c.moveToNext();
            while (!c.isAfterLast()) {
                dt = c.getLong(c.getColumnIndex("DATE"));
                diffdt = CalendarUtil.diffDay(previousDate, dt);
                if (diffdt < 15) {
                    differentPeriod++;
                } else if (diffdt > 60) {
                    differentPeriod++;
                } else {
                    sum += diffdt;
                }
                c.moveToNext();
                previousDate = dt;
            }
            if (c.getCount() - 1 - differentPeriod <= 0) {
                return returnData;
            }
            // Example: gaps 30 and 27 give 57 / 2 = 28.5, which Math.round makes 29.
            returnData = Math.round((float) sum / (c.getCount() - 1 - differentPeriod));

        } finally {
            if (c != null)
                c.close();
        }
        return returnData;
    }


    /**
     * 予測の保存
     *
     * @param circle
     * @return
     */
    public boolean saveNextPeriod(int circle) {
        Cursor c = null;
        Cursor c2 = null;
        try {
            // 既存の予測をクリア
            c = database.rawQuery("select * from SHCEDULE where NEXT_PERIOD_START > 0 or (NEXT_OVULA > 0 or NEXT_PREG > 0) order by DATE DESC", null);
            // Returns false on a null cursor before anything is cleared.
            if (c == null)
                return false;

            c.moveToFirst();
            for (int i = 0; c.getCount() > i; i++) {
                // The copy leaves NEXT_PERIOD_START, NEXT_OVULA and NEXT_PREG unset, so
                // saveSchedule overwrites the stored predictions, and a row holding only
                // predictions is deleted.
                CalendarCellItem item = new CalendarCellItem();

                item.setmTimeInMillis(c.getLong(c.getColumnIndex("DATE")));
                item.setmPeriodStart(c.getLong(c.getColumnIndex("PERIOD_START")));
                item.setmPeriodStop(c.getLong(c.getColumnIndex("PERIOD_STOP")));
                item.setmWeight(c.getString(c.getColumnIndex("WEIGHT")));
                item.setmEventStamp(c.getString(c.getColumnIndex("EVENT_STAMP")));
                item.setmEmotionStamp(c.getString(c.getColumnIndex("EMOTION_STAMP")));
                item.setmMemo(c.getString(c.getColumnIndex("MEMO")));

                this.saveSchedule(item);

                c.moveToNext();
            }

            c2 = database.rawQuery("select DATE from SHCEDULE where PERIOD_START > 0 order by DATE DESC", null);
            c2.moveToFirst();
            // With no start recorded, the old predictions are already cleared and no new ones are
            // written.
            if (c2.getCount() == 0) {
                return false;
            }

            // The newest start is the base for every prediction, and its date is stored in each
            // predicted row's NEXT_* column.
            long basicdate = c2.getLong(c2.getColumnIndex("DATE"));
            Calendar mycal = Calendar.getInstance();
            // Three cycles ahead, each marked as a four-day window beginning circle * week days
            // after the base.
            for (int week = 1; week < 4; week++) {
                for (int day = 0; day < 4; day++) {
                    mycal.setTimeInMillis(basicdate);
                    // Example: with circle 28 the windows are days 28–31, 56–59 and 84–87 after
                    // the base start.
                    mycal.add(Calendar.DAY_OF_MONTH, circle * week + day);
                    CalendarCellItem todayCellItem = loadCalendarCellItemInDay(mycal.getTimeInMillis());
                    if (todayCellItem == null) {
                        todayCellItem = new CalendarCellItem();
                        todayCellItem.setmTimeInMillis(mycal.getTimeInMillis());
                    }
                    todayCellItem.setmNextPeriodStart(basicdate);
                    this.saveSchedule(todayCellItem);
                }
            }

            //OVULA
            mycal.setTimeInMillis(basicdate);
            // Ovulation is placed 14 days before the next predicted start; circle 28 gives day 14
            // after the base.
            mycal.add(Calendar.DAY_OF_MONTH, circle - 14);
            CalendarCellItem todayCellItem = loadCalendarCellItemInDay(mycal.getTimeInMillis());
            if (todayCellItem == null) {
                todayCellItem = new CalendarCellItem();
                todayCellItem.setmTimeInMillis(mycal.getTimeInMillis());
            }
            todayCellItem.setmNextOvula(basicdate);
            this.saveSchedule(todayCellItem);

            //PREGNANT
            for (int day = 0; day < 9; day++) {
                mycal.setTimeInMillis(basicdate);
                // Nine days from circle - 19 onward; circle 28 marks days 9 through 17 after the
                // base.
                mycal.add(Calendar.DAY_OF_MONTH, circle - 19 + day);
                CalendarCellItem todayCellItem2 = loadCalendarCellItemInDay(mycal.getTimeInMillis());
                if (todayCellItem2 == null) {
                    todayCellItem2 = new CalendarCellItem();
                    todayCellItem2.setmTimeInMillis(mycal.getTimeInMillis());
                }
                todayCellItem2.setmNextPreg(basicdate);
                this.saveSchedule(todayCellItem2);
            }

        } finally {
            if (c != null)
                c.close();
            if (c2 != null)
                c2.close();
        }
        return true;
    }


    /**
     * マップ初期化用関数
     *
     * @return
     */
    public Map<String, Boolean> initMap() {
        // Keys match the column names getStatusMap checks; getStatusMap and isDelete depend on
        // every key being present.
        Map<String, Boolean> status = new LinkedHashMap<String, Boolean>();
        status.put("DATE", false);
        status.put("PERIOD_START", false);
        status.put("PERIOD_STOP", false);
        status.put("WEIGHT", false);
        status.put("EVENT_STAMP", false);
        status.put("EMOTION_STAMP", false);
        status.put("MEMO", false);
        status.put("NEXT_PERIOD_START", false);
        status.put("NEXT_OVULA", false);
        status.put("NEXT_PREG", false);
        return status;
    }


    public void checkUser() {
        int startCount = 0;
        int stopCount = 0;
        int weightCount = 0;
        int stampCount = 0;
        int memoCount = 0;

        // Counts rows per kind of entry across the whole table and sends one analytics event per
        // kind with a non-zero count.
        Cursor c = database.rawQuery("select * from SHCEDULE", null);
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                if (c.getLong(c.getColumnIndex("PERIOD_START")) > 0) {
                    startCount++;
                }

                // PERIOD_STOP > 0 counts the middle days marked 1 as well as any stop day.
                if (c.getLong(c.getColumnIndex("PERIOD_STOP")) > 0) {
                    stopCount++;
                }

                if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("WEIGHT")))) {
                    weightCount++;
                }

                if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("EVENT_STAMP")))
                        || !TextUtils.isEmpty(c.getString(c.getColumnIndex("EMOTION_STAMP")))) {
                    stampCount++;
                }

                if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("MEMO")))) {
                    memoCount++;
                }

                c.moveToNext();
            }
            c.close();

            if (startCount > 0) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("USER_PERIOD_START_PARAM", "" + startCount);
                // Start and stop counts share the USER_PERIOD event name and differ only by their
                // parameter key.
                FlurryWrap.onEvent("USER_PERIOD", params);
            }

            if (stopCount > 0) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("USER_PERIOD_STOP_PARAM", "" + stopCount);
                FlurryWrap.onEvent("USER_PERIOD", params);
            }

            if (weightCount > 0) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("USER_WEIGHT_PARAM", "" + weightCount);
                FlurryWrap.onEvent("USER_WEIGHT", params);
            }

            if (stampCount > 0) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("USER_STAMP_PARAM", "" + stampCount);
                FlurryWrap.onEvent("USER_STAMP", params);
            }

            if (memoCount > 0) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("USER_MEMO_PARAM", "" + memoCount);
                FlurryWrap.onEvent("USER_MEMO", params);
            }
        }
    }


    /**
     * 未来か判定
     *
     * @param dbDate
     * @return
     */
    public boolean IsFuture(long dbDate) {
        // True when dbDate is on a later day than today's midnoon.
        return CalendarUtil.compareDate(
                CalendarUtil.getMidnoon(Calendar.getInstance().getTimeInMillis()),
                dbDate
        ) < 0;
    }


    /**
     * DBが空か調べる
     *
     * @return
     */
    public boolean isEmptyDB(){

        Cursor c;
        // Only ID is selected, since only the row count matters.
        c = database.rawQuery("select ID from SHCEDULE", null);
        if (c == null) {
            return true;
        }
        // A null cursor or zero rows counts as empty.
        if (c.getCount() != 0) {
            c.close();
            return false;
        }
        c.close();
        return true;
    }
}
