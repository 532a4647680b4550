/*
 * Turns alarm broadcasts into user notifications and schedules those alarms. Each static setter
 * builds a broadcast PendingIntent to this receiver whose request code equals the ALARM_KEY extra
 * it carries (1 to 5), then either cancels it or sets a one-shot RTC_WAKEUP alarm at 20:00:00.000
 * on a chosen day. When an alarm fires, onReceive reads ALARM_KEY, logs a FlurryWrap event, picks
 * a message from settingDao, string resources or SeleneApplication.xmlData, and hands an Intent
 * for BootActivity to NotificationUtil. Rebuilding the same component and request code yields a
 * matching PendingIntent, so calling a setter again replaces the earlier alarm and the cancel
 * methods can remove one set earlier.
 */
package com.privinex.selene.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.privinex.selene.BootActivity;
import com.privinex.selene.CalendarCellItem;
import com.privinex.selene.CalendarUtil;
import com.privinex.selene.FlurryWrap;
import com.privinex.selene.R;
import com.privinex.selene.SeleneApplication;

import java.util.Calendar;

/**
 * アラーム受信用
 *
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Everything runs inside a catch of Throwable that only prints the stack trace, so a
        // missing resource, a null DAO or any other failure drops this one notification and the
        // broadcast still returns normally.
        try {
            // インテントからのデータ取得
            Bundle extras = intent.getExtras();

            // An intent without extras, or whose ALARM_KEY is absent (getInt then gives 0) or
            // outside 1 to 9, falls through every branch and shows nothing.
            if (extras != null) {
                int alarmKey = extras.getInt("ALARM_KEY");
                // Key 1 is the alarm set by setPeriod; it tags BootActivity with BEFORE_PERIOD and
                // uses the saved KEY_ALARM_MESSAGE text, falling back to the default resource
                // string when that is null or empty.
                if(alarmKey == 1) {
                    FlurryWrap.onEvent("ALARM_NOTIF_BEFORE_PERIOD");
                    Intent intentApp = new Intent(context, BootActivity.class);
                    intentApp.putExtra("EVENT_START_APP_SCHEDULE_NOTIFICATION", "BEFORE_PERIOD");
                    String message = SeleneApplication.settingDao.loadString("KEY_ALARM_MESSAGE", null);
                    if(TextUtils.isEmpty(message)) {
                        message = context.getResources().getString(R.string.setting_alarm_massage_edit_text_default);
                    }
                    NotificationUtil notificationUtil = new NotificationUtil();
                    notificationUtil.showNotification(context, intentApp, 1, message);
                }else if(alarmKey == 2){
                    // Key 2 comes from setCurrentPeriod and follows the same pattern with its own
                    // saved-message key, fallback string and notification id.
                    FlurryWrap.onEvent("ALARM_NOTIF_CURRENT_PERIOD");
                    Intent intentApp = new Intent(context, BootActivity.class);
                    intentApp.putExtra("EVENT_START_APP_SCHEDULE_NOTIFICATION", "CURRENT_PERIOD");
                    String message = SeleneApplication.settingDao.loadString("KEY_ALARM_CURRENT_MESSAGE", null);
                    if(TextUtils.isEmpty(message)) {
                        message = context.getResources().getString(R.string.setting_alarm_massage_period);
                    }
                    NotificationUtil notificationUtil = new NotificationUtil();
                    notificationUtil.showNotification(context, intentApp, 2, message);

                }else if(alarmKey == 3){
                    // Key 3, set by setAfterPeriod, has no saved text to check; its message is
                    // always the fixed resource string.
                    FlurryWrap.onEvent("ALARM_NOTIF_AFTER_PERIOD");
                    Intent intentApp = new Intent(context, BootActivity.class);
                    intentApp.putExtra("EVENT_START_APP_SCHEDULE_NOTIFICATION", "AFTER_PERIOD");
                    NotificationUtil notificationUtil = new NotificationUtil();
                    notificationUtil.showNotification(context, intentApp, 3, context.getResources().getString(R.string.setting_alarm_massage_after_period));

                }else if(alarmKey == 4){
                    // まだ通知していない場合のみ一度だけ通知し、以後通知しない。
                    if(SeleneApplication.settingDao.loadBoolean("KEY_ALARM_MESSAGE_CHANGED", false)
                            || SeleneApplication.settingDao.loadBoolean("KEY_ALARM_CURRENT_MESSAGE_CHANGED", false)) {
                        // already changed
                    }else{
                        // Both changed flags are saved before the notification is built, so if
                        // building or posting it throws, later key 4 alarms still take the silent
                        // branch above; once either flag is true nothing is shown here.
                        FlurryWrap.onEvent("ALARM_NOTIF_ALARM");
                        SeleneApplication.settingDao.save("KEY_ALARM_MESSAGE_CHANGED", true);
                        SeleneApplication.settingDao.save("KEY_ALARM_CURRENT_MESSAGE_CHANGED", true);
                        Intent intentApp = new Intent(context, BootActivity.class);
                        // Keys 4 and 5 pass their tag under the APPEAL extra name, while every
                        // other key uses the SCHEDULE extra name.
                        intentApp.putExtra("EVENT_START_APP_APPEAL_NOTIFICATION", "ALARM");
                        NotificationUtil notificationUtil = new NotificationUtil();
                        notificationUtil.showNotification(context, intentApp, 4, context.getResources().getString(R.string.setting_alarm_massage_alarm));
                    }
                }else if(alarmKey == 5){
                    //未設定の場合
                    if(SeleneApplication.settingDao.loadBoolean("KEY_PASSWORD_CHANGED", false)) {
                        // already changed
                    }else{
                        FlurryWrap.onEvent("ALARM_NOTIF_PASSWORD");
                        // Same one-shot pattern as key 4, but guarded by KEY_PASSWORD_CHANGED
                        // alone, which is saved before the notification is posted.
                        SeleneApplication.settingDao.save("KEY_PASSWORD_CHANGED", true);
                        Intent intentApp = new Intent(context, BootActivity.class);
                        intentApp.putExtra("EVENT_START_APP_APPEAL_NOTIFICATION", "PASSWORD");
                        NotificationUtil notificationUtil = new NotificationUtil();
                        notificationUtil.showNotification(context, intentApp, 5, context.getResources().getString(R.string.setting_alarm_massage_password));
                    }
                }else if(alarmKey == 6){
                    // Keys 6 to 9 start from a resource string and switch to the matching msg1 to
                    // msg4 entry of the verinfo map only when xmlData, that map and the entry are
                    // all non-null; an empty entry still replaces the default because only null is
                    // checked.
                    FlurryWrap.onEvent("ALARM_NOTIF_CHATEE1");
                    String notificationMsg = context.getResources().getString(R.string.chatee_notification_msg1);
                    if(SeleneApplication.xmlData != null
                            && SeleneApplication.xmlData.getInfo("verinfo") != null
                            && SeleneApplication.xmlData.getInfo("verinfo").get("msg1")!=null){
                        notificationMsg = SeleneApplication.xmlData.getInfo("verinfo").get("msg1");
                    }
                    Intent intentApp = new Intent(context, BootActivity.class);
                    // Unlike keys 1 to 3, the SCHEDULE extra here carries the same text as the
                    // Flurry event name.
                    intentApp.putExtra("EVENT_START_APP_SCHEDULE_NOTIFICATION", "ALARM_NOTIF_CHATEE1");
                    NotificationUtil notificationUtil = new NotificationUtil();
                    notificationUtil.showNotification(context, intentApp, 6, notificationMsg);

                }else if(alarmKey == 7){
                    // Same as key 6, with msg2, its own resource string and notification id 7.
                    FlurryWrap.onEvent("ALARM_NOTIF_CHATEE2");
                    String notificationMsg = context.getResources().getString(R.string.chatee_notification_msg2);
                    if(SeleneApplication.xmlData != null
                            && SeleneApplication.xmlData.getInfo("verinfo") != null
                            && SeleneApplication.xmlData.getInfo("verinfo").get("msg2")!=null){
                        notificationMsg = SeleneApplication.xmlData.getInfo("verinfo").get("msg2");
                    }
                    Intent intentApp = new Intent(context, BootActivity.class);
                    intentApp.putExtra("EVENT_START_APP_SCHEDULE_NOTIFICATION", "ALARM_NOTIF_CHATEE2");
                    NotificationUtil notificationUtil = new NotificationUtil();
                    notificationUtil.showNotification(context, intentApp, 7, notificationMsg);

                }else if(alarmKey == 8){
                    // Same as key 6, with msg3 and notification id 8.
                    FlurryWrap.onEvent("ALARM_NOTIF_CHATEE3");
                    String notificationMsg = context.getResources().getString(R.string.chatee_notification_msg3);
                    if(SeleneApplication.xmlData != null
                            && SeleneApplication.xmlData.getInfo("verinfo") != null
                            && SeleneApplication.xmlData.getInfo("verinfo").get("msg3")!=null){
                        notificationMsg = SeleneApplication.xmlData.getInfo("verinfo").get("msg3");
                    }
                    Intent intentApp = new Intent(context, BootActivity.class);
                    intentApp.putExtra("EVENT_START_APP_SCHEDULE_NOTIFICATION", "ALARM_NOTIF_CHATEE3");
                    NotificationUtil notificationUtil = new NotificationUtil();
                    notificationUtil.showNotification(context, intentApp, 8, notificationMsg);

                }else if(alarmKey == 9){
                    // Same as key 6, with msg4 and notification id 9.
                    FlurryWrap.onEvent("ALARM_NOTIF_CHATEE4");
                    String notificationMsg = context.getResources().getString(R.string.chatee_notification_msg4);
                    if(SeleneApplication.xmlData != null
                            && SeleneApplication.xmlData.getInfo("verinfo") != null
                            && SeleneApplication.xmlData.getInfo("verinfo").get("msg4")!=null){
                        notificationMsg = SeleneApplication.xmlData.getInfo("verinfo").get("msg4");
                    }
                    Intent intentApp = new Intent(context, BootActivity.class);
                    intentApp.putExtra("EVENT_START_APP_SCHEDULE_NOTIFICATION", "ALARM_NOTIF_CHATEE4");
                    NotificationUtil notificationUtil = new NotificationUtil();
                    notificationUtil.showNotification(context, intentApp, 9, notificationMsg);

                }
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Time of day shared by every scheduled alarm, read through Calendar.getInstance in the
     * device's default time zone. Each setter overwrites hour, minute, second and millisecond
     * after choosing the day, so the time part of the stored start timestamp never matters.
     */
    private static final int ALARM_NOTIF_ALARM_HOUR = 20;
    private static final int ALARM_NOTIF_ALARM_MINUTE = 0;
    private static final int ALARM_NOTIF_ALARM_SECOND = 0;
    private static final int ALARM_NOTIF_ALARM_MILLISECOND = 0;

    /**
     * 次回生理開始日のN日前にアラームを設定する。
     * @param context
     */
    public static void setPeriod(Context context){
        Calendar cal = Calendar.getInstance();
        // Schedules key 1 for 20:00 on the day that lies KEY_ALARM_WHEN days (default 3) before
        // the next period start from scheduleDao, or cancels it.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("ALARM_KEY", 1);

        // Request code 1 plus this receiver's component identify the alarm; extras play no part in
        // PendingIntent matching, and FLAG_UPDATE_CURRENT only refreshes the ALARM_KEY extra of an
        // existing one, so later set or cancel calls with code 1 act on this same alarm.
        PendingIntent pending = PendingIntent.getBroadcast(context,
                1,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        int daysAgo = SeleneApplication.settingDao.loadInt("KEY_ALARM_WHEN", 3);
        boolean enableAlarm = SeleneApplication.settingDao.loadBoolean("KEY_ALARM_ENABLE", true);

        // Turning the setting off cancels any pending key 1 alarm rather than just skipping
        // scheduling, so an alarm set earlier cannot still fire.
        if(!enableAlarm){
            // Cancel Alarm.
            alarmManager.cancel(pending);
            return;
        }else{
            CalendarCellItem cellItem = SeleneApplication.scheduleDao.loadNextPeriodStart();
            // With no next start stored there is no day to count back from, so any old alarm is
            // cancelled.
            if(cellItem == null) {
                alarmManager.cancel(pending);
            }else {
                // Day difference between the stored start and the current time after
                // CalendarUtil.getMidnoon.
                int diffDays = CalendarUtil.signedDiffDay(cellItem.getmTimeInMillis(), CalendarUtil.getMidnoon(cal.getTimeInMillis()));
                // A difference of daysAgo or less cancels, so the alarm is never set for a day
                // already reached; with daysAgo 3, a start 10 days ahead schedules 20:00 seven
                // days from now, while a start 3 days ahead cancels.
                if(diffDays <= daysAgo) {
                    //already notified
                    alarmManager.cancel(pending);
                }else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(cellItem.getmTimeInMillis());
                    // Counting back uses add on DATE, which rolls across month and year ends; a
                    // start on the 10th with daysAgo 3 gives the 7th.
                    calendar.add(Calendar.DATE, - daysAgo);
                    calendar.set(Calendar.HOUR_OF_DAY, ALARM_NOTIF_ALARM_HOUR);
                    calendar.set(Calendar.MINUTE, ALARM_NOTIF_ALARM_MINUTE);
                    calendar.set(Calendar.SECOND, ALARM_NOTIF_ALARM_SECOND);
                    calendar.set(Calendar.MILLISECOND, ALARM_NOTIF_ALARM_MILLISECOND);
                    // RTC_WAKEUP wakes the device at that wall-clock time, and set replaces any
                    // earlier alarm for the same PendingIntent.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
                }
            }
        }

    }

    /**
     * 現在生理中であることをユーザに通知するためのアラームを設定する。
     * @param context
     */
    public static void setCurrentPeriod(Context context){
        // Schedules key 2 for 20:00 on the next start day itself, guarded by
        // KEY_ALARM_CURRENT_ENABLE (default true).
        Calendar cal = Calendar.getInstance();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("ALARM_KEY", 2);

        // Request code 2 keeps this alarm apart from the key 1 and key 3 alarms even though all
        // three target this receiver.
        PendingIntent pending = PendingIntent.getBroadcast(context,
                2,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        boolean currentAlarmEnable = SeleneApplication.settingDao.loadBoolean("KEY_ALARM_CURRENT_ENABLE", true);

        if(!currentAlarmEnable){
            // Cancel Alarm.
            alarmManager.cancel(pending);
            return;
        }else{
            CalendarCellItem cellItem = SeleneApplication.scheduleDao.loadNextPeriodStart();
            if(cellItem == null){
                alarmManager.cancel(pending);
            }else {
                // Here the difference is taken against the raw current time; a difference of 0 or
                // less cancels, so a start 5 days ahead is scheduled for 20:00 on that day while a
                // start counted as today is not.
                int alarmDay = CalendarUtil.signedDiffDay(cellItem.getmTimeInMillis(), cal.getTimeInMillis());
                if(alarmDay <= 0){
                    alarmManager.cancel(pending);
                }else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(cellItem.getmTimeInMillis());
                    calendar.set(Calendar.HOUR_OF_DAY, ALARM_NOTIF_ALARM_HOUR);
                    calendar.set(Calendar.MINUTE, ALARM_NOTIF_ALARM_MINUTE);
                    calendar.set(Calendar.SECOND, ALARM_NOTIF_ALARM_SECOND);
                    calendar.set(Calendar.MILLISECOND, ALARM_NOTIF_ALARM_MILLISECOND);
                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
                }
            }
        }
    }

    /**
     * 次回生理開始日の一週間後にアラームを設定する。
     * @param context
     */
    public static void setAfterPeriod(Context context){
        // Key 3 has no enable setting; whether it is set depends only on the next start from
        // scheduleDao.
        Calendar cal = Calendar.getInstance();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("ALARM_KEY", 3);

        PendingIntent pending = PendingIntent.getBroadcast(context,
                3,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        CalendarCellItem cellItem = SeleneApplication.scheduleDao.loadNextPeriodStart();
        if(cellItem == null) {
            alarmManager.cancel(pending);
        }else {
            int diffDays = CalendarUtil.signedDiffDay(cellItem.getmTimeInMillis(), cal.getTimeInMillis());
            // Cancels once the difference reaches -7; otherwise the alarm goes to 20:00 seven days
            // after the start, e.g. a start 3 days ago fires 4 days from now and a start 6 days
            // ago fires tomorrow.
            if(diffDays <= -7) {
                // 開始日から一週間以上経過している
                alarmManager.cancel(pending);
            }else {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(cellItem.getmTimeInMillis());
                calendar.add(Calendar.DATE, 7);
                calendar.set(Calendar.HOUR_OF_DAY, ALARM_NOTIF_ALARM_HOUR);
                calendar.set(Calendar.MINUTE, ALARM_NOTIF_ALARM_MINUTE);
                calendar.set(Calendar.SECOND, ALARM_NOTIF_ALARM_SECOND);
                calendar.set(Calendar.MILLISECOND, ALARM_NOTIF_ALARM_MILLISECOND);
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
            }
        }
    }

    /**
     * 注意喚起のアラームを設定する。翌日になってまだ通知設定をしていないユーザに対して
     * @param context
     *
     */
    public static void setNotifiAlarm(Context context){
        // Always schedules key 4, with no check of the changed flags; whether anything is shown is
        // decided in onReceive when it fires, and each call replaces the earlier alarm, pushing it
        // forward.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("ALARM_KEY", 4);

        PendingIntent pending = PendingIntent.getBroadcast(context,
                4,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // 翌日の20時にアラームを発行
        Calendar calendar = Calendar.getInstance();
        // Adding a day before fixing the time makes a call at 00:01 or at 23:59 both land at 20:00
        // on the next calendar day, never today.
        calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, ALARM_NOTIF_ALARM_HOUR);
        calendar.set(Calendar.MINUTE, ALARM_NOTIF_ALARM_MINUTE);
        calendar.set(Calendar.SECOND, ALARM_NOTIF_ALARM_SECOND);
        calendar.set(Calendar.MILLISECOND, ALARM_NOTIF_ALARM_MILLISECOND);
        alarmManager.set(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                pending);
    }

    /**
     * 注意喚起のアラームを設定する。三日たってまだパスワード設定をしていないユーザに対して
     * @param context
     *
     */
    public static void setNotifiPassword(Context context){
        // Same as setNotifiAlarm but for key 5 and three calendar days ahead: a call at any time
        // on the 1st fires on the 4th at 20:00; onReceive then checks KEY_PASSWORD_CHANGED.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("ALARM_KEY", 5);

        PendingIntent pending = PendingIntent.getBroadcast(context,
                5,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // 三日後の20時にアラームを発行
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 3);
        calendar.set(Calendar.HOUR_OF_DAY, ALARM_NOTIF_ALARM_HOUR);
        calendar.set(Calendar.MINUTE, ALARM_NOTIF_ALARM_MINUTE);
        calendar.set(Calendar.SECOND, ALARM_NOTIF_ALARM_SECOND);
        calendar.set(Calendar.MILLISECOND, ALARM_NOTIF_ALARM_MILLISECOND);
        alarmManager.set(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                pending);
    }

    /**
     * 注意喚起用アラームのキャンセル
     * @param context
     */
    public static void cancelNotifiAlarm(Context context){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("ALARM_KEY", 4);

        // Matches the PendingIntent from setNotifiAlarm through the same receiver component and
        // request code 4, so cancel removes that alarm; the one-shot flags in settingDao are left
        // unchanged.
        PendingIntent pending = PendingIntent.getBroadcast(context,
                4,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pending);

    }

    /**
     * パスワード注意喚起用アラームのキャンセル
     * @param context
     */
    public static void cancelNotifiPassword(Context context){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("ALARM_KEY", 5);

        // Mirrors cancelNotifiAlarm for request code 5, leaving KEY_PASSWORD_CHANGED as it was.
        PendingIntent pending = PendingIntent.getBroadcast(context,
                5,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pending);

    }

}
