/*
 * Holds the recorded and predicted data for one day cell of a calendar: a day timestamp, period
 * start and stop marks, weight, event and emotion stamps, a memo, and the next predicted period
 * start, ovulation and next-phase dates. Callers fill it through the setters and read it back.
 * getRecordStamp is the one method with logic: it reports whether a memo or weight is present, and
 * it logs a one-time analytics event the first time a weight is seen during a first start.
 */
package com.privinex.selene;

import android.text.TextUtils;

public class CalendarCellItem {
    private long timeInMillis;
    /**生理開始日**/
    private long periodStart;
    /**生理終了日**/
    private long periodStop;
    /**体重記録**/
    private String weight;
    /**スタンプイベント**/
    private String eventStamp;
    /**スタンプ気持ち**/
    private String emotionStamp;
    /**メモ**/
    private String memo;
    /**次の生理開始日**/
    private long nextPeriodStart;
    /**次の排卵日**/
    private long nextOvula;
    /**次章期**/
    private long nextPreg;

    /**
     * Zero in a long field and null in a String field both mean that nothing is set for the day.
     */
    public CalendarCellItem() {
        timeInMillis = 0l;
        periodStart = 0l;
        periodStop = 0l;
        weight = null;
        eventStamp = null;
        emotionStamp = null;
        memo = null;
        nextPeriodStart = 0l;
        nextOvula = 0l;
        nextPreg = 0l;
    }

    /**
     * メモまたは体重の記録があるかを返す
     */
    public boolean getRecordStamp() {
        // Null and empty strings both count as no record, because TextUtils.isEmpty treats them
        // alike.
        boolean ret = false;

        // 体重記録を初めてつけた時にフラグを立てる
        if (!TextUtils.isEmpty(weight) == true && SeleneApplication.firstStart == true) {
            // An unsaved flag reads as true, so the event fires once; saving false stops it on
            // later calls, even for other cells.
            if (SeleneApplication.eventFlagDao.loadBoolean("USER_FIRST_WEIGHT", true) == true) {
                SeleneApplication.eventFlagDao.save("USER_FIRST_WEIGHT", false);
                FlurryWrap.onEvent("USER_FIRST_WEIGHT");
            }
        }

        // A memo or a weight alone is enough to return true; the stamps are not checked.
        if (!TextUtils.isEmpty(memo) == true || !TextUtils.isEmpty(weight) == true) {
            ret = true;
        }

        return ret;
    }

    public long getmTimeInMillis() {
        return timeInMillis;
    }

    public void setmTimeInMillis(final long mTimeInMillis) {
        this.timeInMillis = mTimeInMillis;
    }

    public long getmPeriodStart() {
        return periodStart;
    }

    public void setmPeriodStart(final long mPeriodStart) {
        this.periodStart = mPeriodStart;
    }

    public long getmPeriodStop() {
        return periodStop;
    }

    public void setmPeriodStop(final long mPeriodStop) {
        this.periodStop = mPeriodStop;
    }

    public String getmWeight() {
        return weight;
    }

    public void setmWeight(final String mWeight) {
        this.weight = mWeight;
    }

    public String getmEventStamp() {
        return eventStamp;
    }

    public void setmEventStamp(final String mEventStamp) {
        this.eventStamp = mEventStamp;
    }

    public String getmEmotionStamp() {
        return emotionStamp;
    }

    public void setmEmotionStamp(final String mEmotionStamp) {
        this.emotionStamp = mEmotionStamp;
    }

    public String getmMemo() {
        return memo;
    }

    public void setmMemo(final String mMemo) {
        this.memo = mMemo;
    }

    public long getmNextPeriodStart() {
        return nextPeriodStart;
    }

    public void setmNextPeriodStart(final long mNextPeriodStart) {
        this.nextPeriodStart = mNextPeriodStart;
    }

    public long getmNextOvula() {
        return nextOvula;
    }

    public void setmNextOvula(final long mNextOvula) {
        this.nextOvula = mNextOvula;
    }

    public long getmNextPreg() {
        return nextPreg;
    }

    public void setmNextPreg(final long mNextPreg) {
        this.nextPreg = mNextPreg;
    }
}
