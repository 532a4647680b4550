/*
 * Rebuilds all five AlarmReceiver alarms on IntentService's worker thread; the three period
 * setters set or cancel from stored data, while the two reminder setters always reschedule
 * counting from now.
 */
package com.privinex.selene.alarm;

import android.app.IntentService;
import android.content.Intent;

/**
 * アラームの再設定サービス
 */
public class AlarmResetService extends IntentService {
    //@formatter:off
    public  AlarmResetService(String name) { super(name); }
    /**
     * The system creates the service through this no-arg constructor.
     */
    public  AlarmResetService() { super("AlarmResetService"); }
    //@formatter:on

    @Override
    protected void onHandleIntent(Intent intent) {
        // アラームの再設定
        AlarmReceiver.setPeriod(getApplicationContext());
        AlarmReceiver.setCurrentPeriod(getApplicationContext());
        AlarmReceiver.setAfterPeriod(getApplicationContext());
        AlarmReceiver.setNotifiAlarm(getApplicationContext());
        AlarmReceiver.setNotifiPassword(getApplicationContext());
     }
}
