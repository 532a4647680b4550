/*
 * Imports a period start date sent by another app and reports the outcome by broadcasting
 * action_put_selene_response with an int PetattoToSeleneErrorCode. IntentService runs
 * onHandleIntent on its worker thread, one intent at a time. Only requests whose
 * period_import_code is 1 do any work. A start date not after today is inserted through
 * scheduleDao; on success, the next period and the alarms are recomputed and petattoImported is
 * set.
 */
package com.privinex.selene;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.privinex.selene.alarm.AlarmReceiver;

import java.util.Calendar;
import java.util.HashMap;

public class PetattoToSeleneIntentService extends IntentService {

	public PetattoToSeleneIntentService(String name) {
		super(name);
	}
	
	/**
	 * The framework creates services through this public no-argument constructor; the string names
	 * the worker thread.
	 */
	public PetattoToSeleneIntentService() {
		super("PetattoToSeleneIntentService");
	}

	@Override
	public void onHandleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		// An intent without extras is ignored and gets no reply.
		if(bundle != null ){
			// Missing extras read as 0, and import code 0 produces no work and no reply.
			long periodDate = bundle.getLong("period_start_date");
			int importCount = bundle.getInt("period_import_code");
			//当日と開始日を比較
			Calendar todayCal = Calendar.getInstance();
			todayCal = Calendar.getInstance();
			todayCal.setTimeInMillis(CalendarUtil.getMidnoon(todayCal.getTimeInMillis()));
			// todayCal's time is first replaced by CalendarUtil.getMidnoon's value, and that value
			// is what is compared with periodDate.
			long nextTime = CalendarUtil.compareDate(todayCal.getTimeInMillis(), periodDate);
			// Only when compareDate returns zero or more. Otherwise nothing is stored and code 1
			// gets -1.
			if (0 <= nextTime){
				if(importCount == 1){
					int returnCode = SeleneApplication.scheduleDao.insertStartDate(periodDate);
					
					Intent responseIntent;
				
					// 0 (new row) and 16 (existing row of the day) store the date, recompute the next
					// period and alarms, then reply 1. -2 replies 0. Other codes from -10 upward
					// reply -1. Codes below -10 get no reply.
					if(returnCode == 0 || returnCode == 16){//成功
						
						final HashMap<String, String> param = new HashMap<String, String>();
						param.put("EVENT_APP_RECORD_START_ADD_PARAM", "PETATTO_YABUMI");
						FlurryWrap.onEvent("EVENT_APP_RECORD_START_ADD", param);
						//周期を取得し、次回予定を保存する
						int circle = SeleneApplication.scheduleDao.getCircle(SeleneApplication.settingDao.loadInt("KEY_DEFAULT_CYCLE", 28));
						SeleneApplication.scheduleDao.saveNextPeriod(circle);

						//アラームを登録する
						AlarmReceiver.setPeriod(getApplicationContext());
						AlarmReceiver.setCurrentPeriod(getApplicationContext());
						AlarmReceiver.setAfterPeriod(getApplicationContext());

                        // A static flag on SeleneApplication, visible to the rest of the process.
                        SeleneApplication.petattoImported = true;

						responseIntent = new Intent();
						responseIntent.putExtra("PetattoToSeleneErrorCode", 1);
						responseIntent.setAction("action_put_selene_response");

						getBaseContext().sendBroadcast(responseIntent);
						
					}else if(returnCode == -2){
						responseIntent = new Intent();
						responseIntent.putExtra("PetattoToSeleneErrorCode", 0);
						responseIntent.setAction("action_put_selene_response");

						getBaseContext().sendBroadcast(responseIntent);
						
					}else if(-10 <= returnCode){//その他のエラー
						responseIntent = new Intent();
						responseIntent.putExtra("PetattoToSeleneErrorCode", -1);
						responseIntent.setAction("action_put_selene_response");

						getBaseContext().sendBroadcast(responseIntent);
					}
				}
			}else if(importCount == 1){// a future day
				Intent responseIntent = new Intent();
				responseIntent.putExtra("PetattoToSeleneErrorCode", -1);
				responseIntent.setAction("action_put_selene_response");

				getBaseContext().sendBroadcast(responseIntent);
			}
		}
	}

}
