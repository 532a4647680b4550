/*
 * Base activity that gives subclasses a password lock, analytics sends and a title-less window.
 * onCreate records a one-time first-start flag per class, sets up the YSSens beacon for subclasses
 * that supply a space ID, and registers a receiver for the system close-dialogs broadcast. That
 * receiver sets the static lockNeeds flag, which showLock reads on the next onResume to start
 * PasswordLockActivity. onPause and onResume consume one-shot transition flags from settingDao and
 * keep a per-class alive flag in eventFlagDao. sendFlurryEventsOnDismiss runs on pause and on the
 * broadcast, and stored dates limit its events to once a day or once ever.
 */
package com.privinex.selene;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.privinex.selene.referrer.ReferrerPref;

import java.util.Calendar;
import java.util.HashMap;

import jp.co.weltalin.android.yssens.YSSensBeaconer;
import jp.co.weltalin.android.yssens.YSSensPvRequest;
import jp.co.weltalin.android.yssens.YSSensPvRequestErrorInfo;
import jp.co.weltalin.android.yssens.YSSensPvRequestListener;

/**
 * すべての Activity の基底クラス
 */
public class BaseActivity extends FragmentActivity{

	/** HOMEボタンでバックグランドに送ったのか否か */
	protected static boolean lockNeeds = false;

	/**
	 * When false, onStart and onStop skip the Flurry session start and end calls.
	 */
	protected boolean flurrySessionEnabled = true;
	/**
	 * Stays null until setOnMoveToBackgroundAction registers it, so each instance registers at
	 * most one receiver.
	 */
	OnMoveToBackgroundReceiver moveToBackgroundReceiver = null;

	private boolean isFirstRun = true;
	
	/** オンデマンドロック であるか否か */
	protected boolean lockOnDemand = true;

	/** 初回起動か否か **/
	protected boolean firstStart = false;

	/**ソフトバリューメント*/
	private YSSensBeaconer beaconer = null;
    private YSSensPvRequest pvRequest = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try{
			// Loading the class by name also runs its static initializer on the thread that runs
			// onCreate.
			Class.forName("android.os.AsyncTask");
		}catch(ClassNotFoundException e){
			e.printStackTrace();
		}

		firstStart = false;
		// getClass().toString() gives "class " plus the full class name, so the flag is kept per
		// activity class, not per instance.
		String settingKey = "FIRST_START_"+getClass().toString();
		boolean firstStart = SeleneApplication.eventFlagDao.loadBoolean(settingKey, true);
		if(firstStart){
			// 2回目の起動以降は、ここに入らないようにする。
			SeleneApplication.eventFlagDao.save(settingKey,false);
			this.firstStart = true;
		}
		
		//ソフトバリューメント
        initYSSensBeaconer();

        // Called again in onResume, which registers the receiver there if lockOnDemand was false
        // here and set to true later.
        setOnMoveToBackgroundAction();
		
	}
	
	@Override
	protected void onDestroy() {
		try {
			// Any exception is caught, including the one Android throws when the receiver was
			// never registered because lockOnDemand was false.
			unregisterReceiver(moveToBackgroundReceiver);
			moveToBackgroundReceiver = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The start here pairs with the end call in onStop, so a subclass should set this flag
		// before onStart runs.
		if (flurrySessionEnabled) {
			FlurryWrap.onStartSession(getApplicationContext());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		sendFlurryEventsOnDismiss();

		//トランジションの種類判別
		if(SeleneApplication.settingDao.loadBoolean("IS_NORMAL_TRANTISION", false)){
			//通常トランジションの終了
			SeleneApplication.settingDao.save("IS_NORMAL_TRANTISION", false);
		}else if(SeleneApplication.settingDao.loadBoolean("IS_SLIDE_BOTTOM_FINSH", false)){
			//下の画面にスライド遷移時のpause
			SeleneApplication.settingDao.save("IS_SLIDE_BOTTOM_FINSH", false);
			// Both this branch and the fallback apply the same close animation, so only the
			// clearing of the flag differs.
			overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
		}else{
			overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
		}

		//EventFlagDaoのActivity生存中フラグを非アクティブにする
		String key = "IS_ALIVE_ACTIVITY_" + this.getClass().toString();
		// Paired with the save in onResume, so the flag is true only between this class's resume
		// and pause.
		SeleneApplication.eventFlagDao.save(key, false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// また、各 Activity を resume させる前に、ロックを行うようにする。
		showLock();
		// showLock runs first, so a lockNeeds set by the broadcast while in the background is
		// acted on before the receiver check.
		setOnMoveToBackgroundAction();

		//トランジションの種類判別
		if(SeleneApplication.settingDao.loadBoolean("IS_NORMAL_TRANTISION", false)){
			//通常トランジション
			SeleneApplication.settingDao.save("IS_NORMAL_TRANTISION", 0);
		}else if(SeleneApplication.settingDao.loadBoolean("IS_SLIDE_BOTTOM_START", false)){
			//下の画面にスライド遷移
			SeleneApplication.settingDao.save("IS_SLIDE_BOTTOM_START", 0);
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
		}else{
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
		}

		//EventFlagDaoのActivity生存中フラグをアクティブにする
		String key = "IS_ALIVE_ACTIVITY_" + this.getClass().toString();
		SeleneApplication.eventFlagDao.save(key, true);
	}

	@Override
	protected void onStop() {
		if (flurrySessionEnabled) {
			FlurryWrap.onEndSession(getApplicationContext());
		}
		super.onStop();
	}

	private class OnMoveToBackgroundReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// lockNeeds is static, so a flag set by any instance makes the next showLock on any
			// BaseActivity show the lock.
			if (lockOnDemand) {
				setLockNeeds(true);
			}
			sendFlurryEventsOnDismiss();
		}
	}

	private void setOnMoveToBackgroundAction() {
		if (moveToBackgroundReceiver == null && lockOnDemand) {
			IntentFilter filter = new IntentFilter();
			// The system sends this broadcast when system dialogs close, for example when the HOME
			// key is pressed, which marks a move to the background.
			filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			moveToBackgroundReceiver = new OnMoveToBackgroundReceiver();
			registerReceiver(moveToBackgroundReceiver, filter);
		}
	}

	/**
	 * オンデマンドでロックが必要か否か？
	 * @param lockOnDemand
	 */
	public void setLockOnDemand(boolean lockOnDemand) {
		this.lockOnDemand = lockOnDemand;
	}

	/**
	 * ロックを再表示すべきか否かを設定する。<br>
	 * onResume の折に自動でこのフラグを見て表示が必要ならロックを行う。
	 * @param lockNeeds
	 */
	public void setLockNeeds(boolean lockNeeds) {
		BaseActivity.lockNeeds = lockNeeds;
	}

	/**
	 * パスワードロックが必要か否かを判断して、必要な場合にロック画面を表示させる。<br>
	 * @return ロックが表示された場合は true
	 */
	protected boolean showLock() {

		boolean passwordInUse = SeleneApplication.settingDao.loadBoolean("KEY_PASSWORD_IS_USE", false);

		// All four must hold: password use on, a non-empty stored password, lock on demand enabled
		// and the shared lockNeeds flag set.
		if (passwordInUse && SeleneApplication.settingDao.loadString("KEY_PASSWORD_TEXT", "").length() > 0 && lockOnDemand && lockNeeds) {
			// Cleared before the lock screen starts, so this activity's onResume after unlocking
			// does not launch it again.
			setLockNeeds(false);
			startActivity(new Intent(getApplicationContext(), PasswordLockActivity.class));
			return true;
		}
		return false;
	}
	
	/**
	 * 送信イベントセット
	 */
	protected void sendFlurryEventsOnDismiss() {
		// Bir の PV 送信（1日1回）
		Calendar toDay = Calendar.getInstance();

		// The default 0L makes the first call send. After a send the stored value is today's
		// getMidnoon, so later calls the same day do nothing.
		if (CalendarUtil.compareDate(Long.valueOf(SeleneApplication.eventFlagDao.loadLong("DATE_BIR_DELIVERY", 0L)), toDay.getTimeInMillis()) < 0) {
			SeleneApplication.eventFlagDao.save("DATE_BIR_DELIVERY",
					CalendarUtil.getMidnoon(toDay.getTimeInMillis()));
			BirWrap.onEvent(this, "YOUR_BIR_SPACE_ID");
		}

		// Flurry referral 送信
		long time = ReferrerPref.getTime(getApplicationContext());
		// A stored time of 0 means the referrer has not been sent yet. Storing the time afterwards
		// keeps this block to one run, even when no referrer was saved.
		if (time == 0) {
			String referralParam = ReferrerPref.load(getApplicationContext());
			if (referralParam != null && referralParam.length() > 0) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("EVENT_APP_INSTALL_REFERRER_PARAM", referralParam);
				FlurryWrap.onEvent("EVENT_APP_INSTALL_REFERRER", map);
			}
			// Stored in seconds, not milliseconds.
			ReferrerPref.putTime(getApplicationContext(), toDay.getTimeInMillis() / 1000);
		}

		// FlurryAPPオープン送信
		boolean isFlurrySend = CalendarUtil.compareDate(Long.valueOf(SeleneApplication.eventFlagDao.loadLong("DATE_FLURRY_DELIVERY", 0L)), toDay.getTimeInMillis()) < 0;
		if (isFlurrySend) {
			if (SeleneApplication.settingDao.loadBoolean("KEY_PASSWORD_IS_USE", false))
			{//パスワードロック使用者フラグ送信
				FlurryWrap.onEvent("USER_PASSWORD");
			}

			if (SeleneApplication.settingDao.loadBoolean("KEY_ALARM_ENABLE", true))
			{//アラーム設定送信
				FlurryWrap.onEvent("USER_ALARM");
			}

			SeleneApplication.scheduleDao.checkUser();
			HashMap<String, String> map = new HashMap<String, String>();
			//最初の入力フラグ送信
			if(SeleneApplication.eventFlagDao.loadBoolean("EVENT_SKIP_FIRST_STEP", false))
				map.put("USER_FIRST_ROOT_PARAM", "EVENT_SKIP_FIRST_STEP");
			// All three checks write the same key, so the last true flag wins; with both the skip
			// and the cycle flag set, the value sent is EVENT_ACTIVITY_INPUT_PERIOD_CYCLE.
			if(SeleneApplication.eventFlagDao.loadBoolean("EVENT_ACTIVITY_INPUT_TWO_PERIOD", false))
				map.put("USER_FIRST_ROOT_PARAM", "EVENT_ACTIVITY_INPUT_TWO_PERIOD");
			if(SeleneApplication.eventFlagDao.loadBoolean("EVENT_ACTIVITY_INPUT_PERIOD_CYCLE", false))
				map.put("USER_FIRST_ROOT_PARAM", "EVENT_ACTIVITY_INPUT_PERIOD_CYCLE");
			
			FlurryWrap.onEvent("USER_FIRST_ROOT", map);

			// Writing the date last makes this daily block run at most once per calendar day.
			SeleneApplication.eventFlagDao.save("DATE_FLURRY_DELIVERY", CalendarUtil.getMidnoon(Calendar.getInstance().getTimeInMillis()));
		}
	}

	/**
     * YSSensBeaconer の初期化を行う。
     */
    private void initYSSensBeaconer() {

        String spaceID = getYSSensBeaconerSpaceID();
        // The base getYSSensBeaconerSpaceID returns "", so nothing is set up unless a subclass
        // overrides it.
        if(spaceID == null || spaceID.length() == 0) {
            return;
        }

        // ソフトバリューメント
        if(beaconer == null) {
        	// The null checks here and on pvRequest keep the beaconer and the request to one per
        	// instance.
        	beaconer = new YSSensBeaconer(this, "", spaceID);
            HashMap<String, String> param = getYSSensBeaconerPageParam();
            if(param != null) {
            	beaconer.doEventBeacon("", param);
            }
        }
        if (pvRequest == null) {
	        pvRequest = new YSSensPvRequest(this);
	        pvRequest.setYSSensPvRequestListener(new YSSensPvRequestListener() {
	            @Override
	            public void requestStart() {}
	
	            @Override
	            public void requestSuccess() {
	            	// The Bcookie sync starts only after the page-view request succeeds; start and
	            	// failure are ignored.
	            	pvRequest.startBcookieSync();
	            }
	
	            @Override
	            public void requestFail( YSSensPvRequestErrorInfo ysssensErrorInfo ) {}
	        });
	        pvRequest.pvRequest(spaceID, null);
        }
    }
    
    /**
     * サブクラスでこのメソッドをオーバーライドして、<br>
     * Bcookie同期のスペースIDを返すようにする。<br>
     * nullもしくは長さ0の文字列を返した場合は同期処理は行われない。
     * @return Bcookie同期のスペースID
     */
    protected String getYSSensBeaconerSpaceID() {
        // An empty ID makes initYSSensBeaconer return before creating anything.
        return "";
    }

    /**
     * サブクラスでこのメソッドをオーバーライドして、<br>
     * Bcookie同期のパラメータを返すようにする。<br>
     * 渡したHashMapでイベントビーコン送信を行う。<br>
     * <br>
     * nullを返した場合は初回のBcookie同期は行うものの<br>
     * イベントビーコン送信は行わない。
     * @return パラメータのHashMap
     */
    protected HashMap<String, String> getYSSensBeaconerPageParam() {
        // With null, the beaconer and page-view request are still created, but no event beacon is
        // sent.
        return null;
    }
}
