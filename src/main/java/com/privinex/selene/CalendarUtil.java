/*
 * Does date arithmetic for a month calendar grid on the device's default Calendar. It finds the
 * first of a month and the grid's top-left date for a chosen first weekday, steps a month back or
 * forward, and counts days between dates. Dates are moved to noon before they are compared, so
 * times within one day compare equal and day counts come out whole after rounding.
 */
package com.privinex.selene;

import java.util.Calendar;

public class CalendarUtil {

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday is index 0 in both arrays.
     */
    public final static String[] weekdaysJapanese 
        = new String[]{"日","月","火","水","木","金","土"};

    public final static String[] weekdaysEnglish 
        = new String[]{"Sun","Mon","Tue","Wed","Thu","Fri","Sat"};

    /**
     * Keeps the year and month and moves to day 1 at 12:00:00.000; for a time on 15 March it
     * returns 1 March at noon.
     */
    public static long getFirstOfMonth(long currentDate){
        Calendar currentDateCal = Calendar.getInstance();
        currentDateCal.setTimeInMillis(currentDate);
        currentDateCal.set(Calendar.DAY_OF_MONTH, 1);
        currentDateCal.set(Calendar.HOUR_OF_DAY, 12);
        currentDateCal.set(Calendar.MINUTE, 0);
        currentDateCal.set(Calendar.SECOND, 0);
        currentDateCal.set(Calendar.MILLISECOND, 0);
        return currentDateCal.getTimeInMillis();
    }
    /**
     * 渡した日付の月初日までのオフセット日数（1〜7）を返す
     * 月初日が週の始まりの曜日なら7で、前月の1週を丸ごと表示する
     * @param youbi 週の始まりの曜日（Calendar.SUNDAY:日曜始まり, Calendar.MONDAY:月曜始まり）
     */
    public static int getOffsetOfMonth(long currentDate, int youbi){
        Calendar currentDateCal = Calendar.getInstance();
        currentDateCal.setTimeInMillis(getFirstOfMonth(currentDate));
        // Worked example: with a Sunday start (youbi 1) and the first on a Wednesday (4), the
        // result is (4+5)%7+1 = 3, three days back to Sunday; a first that is itself a Sunday
        // gives 7, not 0.
        int dayOfWeek = currentDateCal.get(Calendar.DAY_OF_WEEK);
        //dayOfWeek: sun=1,sat=7
        return (dayOfWeek + 6 - youbi) % 7 + 1;
    }
    /**
     * 左上角の日付を返す
     * @param youbi 週の始まりの曜日（Calendar.SUNDAY:日曜始まり, Calendar.MONDAY:月曜始まり）
     */
    public static long getLeftTopCornerDate(long currentDate, int youbi){
        Calendar currentDateCal = Calendar.getInstance();
        currentDateCal.setTimeInMillis(getFirstOfMonth(currentDate));
        int offsetOfMonth = getOffsetOfMonth(currentDate, youbi);
        // Stepping back the full offset puts the month's first day in the top row, except when the
        // offset is 7, which moves it to the second row.
        currentDateCal.add(Calendar.DAY_OF_MONTH, -offsetOfMonth);
        return currentDateCal.getTimeInMillis();
    }

    public static long getBeforeMonth(long currentDate){
        Calendar currentDateCal = Calendar.getInstance();
        currentDateCal.setTimeInMillis(currentDate);
        // Calendar.add clamps the day, so 31 March minus one month gives the last day of February.
        currentDateCal.add(Calendar.MONTH, -1);
        return currentDateCal.getTimeInMillis();
    }

    public static long getAfterMonth(long currentDate){
        Calendar currentDateCal = Calendar.getInstance();
        currentDateCal.setTimeInMillis(currentDate);
        currentDateCal.add(Calendar.MONTH, +1);
        return currentDateCal.getTimeInMillis();
    }


    public static long getMidnoon(long currentDate){
        Calendar currentDateCal = Calendar.getInstance();
        currentDateCal.setTimeInMillis(currentDate);
        currentDateCal.set(Calendar.MILLISECOND, 0);
        currentDateCal.set(Calendar.SECOND, 0);
        currentDateCal.set(Calendar.MINUTE, 0);
        currentDateCal.set(Calendar.HOUR_OF_DAY, 12);
        return currentDateCal.getTimeInMillis();
    }

    /**
     * Returns a signed millisecond difference: zero for two times on the same day, positive when
     * date1 is on the later day.
     */
    public static long compareDate(long date1, long date2) {
        long first = getMidnoon(date1);
        long second = getMidnoon(date2);
        return first - second;
    }

    public static int diffDay(long date1, long date2) {
        // The day count is absolute and rounded, as a day across a DST change is 23 or 25 hours.
        return (int) Math.round(Math.abs(compareDate(date1, date2)) / (1000d*3600*24));
    }

    /**
     * For date1 on 3 January and date2 on 1 January this gives 2, and -2 with the arguments
     * swapped.
     */
    public static int signedDiffDay(long date1, long date2) {
        // The day count is signed and rounded.
        return (int) Math.round(compareDate(date1, date2) / (1000d*3600*24));
    }
}
