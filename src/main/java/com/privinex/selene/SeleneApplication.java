/*
 * Sets up process-wide state when the app starts: the analytics and crash SDKs, the three DAOs,
 * typefaces, screen size, cached day cells, and the firstStart and versionUpdated flags. All of it
 * sits in public static fields that other screens read directly, so the fields are filled before
 * any activity is created. The DAOs are built first because the day-cell load and both flag checks
 * go through them.
 */
package com.privinex.selene;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;

import com.privinex.selene.db.EventFlagDao;
import com.privinex.selene.db.ScheduleDao;
import com.privinex.selene.db.SettingDao;
import com.privinex.selene.server.SeleneXmlData;
import com.flurry.android.FlurryAgent;
import com.smrtbeat.SmartBeat;

import java.util.Locale;
import java.util.Properties;
import java.util.zip.Deflater;

import jp.co.weltalin.android.yssens.YSmartSensor;

public class SeleneApplication extends MultiDexApplication {

	public static Typeface fontBernard = null;
	public static Typeface fontUzura = null;
	public static Typeface fontBroadway = null;

	public static SeleneXmlData xmlData = null;
	
	public static boolean firstStart = false;

	public static boolean versionUpdated = false; 

	public static int screenWidth = 0;
	public static int screenHeight = 0;

    public static EventFlagDao eventFlagDao = null;
    public static ScheduleDao scheduleDao = null;
    public static SettingDao settingDao = null;

    public static SparseArray<CalendarCellItem> dayCellItems = null;

    public static boolean petattoImported = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		initSmartSensor();

		SmartBeat.initAndStartSession(this, "YOUR_SMARTBEAT_API_KEY");
		FlurryAgent.init(this, FlurryWrap.apiKey);
		
		eventFlagDao = new EventFlagDao(getApplicationContext());
        scheduleDao = new ScheduleDao(getApplicationContext());
        settingDao = new SettingDao(getApplicationContext());

		//フォントをインスタンス化
		fontBernard = Typeface.createFromAsset(getAssets(), "bernard.ttf");
		// For fontUzura below, every locale except exactly ko_KR loads uzura.ttf. Locale.equals
		// needs language and country to match, so plain ko also gets uzura.ttf.
		fontBroadway = Typeface.createFromAsset(getAssets(), "broadw.ttf");
		// アプリの言語に合わせてフォントを変更
		if (Locale.JAPAN.equals(Locale.getDefault())) {
			fontUzura = Typeface.createFromAsset(getAssets(), "uzura.ttf");
		} else if (Locale.KOREA.equals(Locale.getDefault())) {
			fontUzura = Typeface.DEFAULT;
		} else if (Locale.CHINA.equals(Locale.getDefault())) {
			fontUzura = Typeface.createFromAsset(getAssets(), "uzura.ttf");
		} else if (Locale.TAIWAN.equals(Locale.getDefault())) {
			fontUzura = Typeface.createFromAsset(getAssets(), "uzura.ttf");
		} else if (Locale.ENGLISH.equals(Locale.getDefault())) {
			fontUzura = Typeface.createFromAsset(getAssets(), "uzura.ttf");
		} else {
			fontUzura = Typeface.createFromAsset(getAssets(), "uzura.ttf");
		}

		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		// getWidth and getHeight give the pixel size in the orientation at startup; this class
		// never refreshes them.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

        // Needs scheduleDao, so it must stay after the DAOs are built.
        dayCellItems = scheduleDao.loadAllDay();

		// 初回起動フラグ
		firstStart =false;
		// The flag defaults to true when absent, so only the first launch after install or a data
		// clear sets firstStart; the flag is saved as false right away.
		if(SeleneApplication.eventFlagDao.loadBoolean("FLAG_FIRST_START_APP", true)){
            SeleneApplication.eventFlagDao.save("FLAG_FIRST_START_APP", false);
			firstStart = true;
		}

		// バージョンアップ判定
		PackageManager packageManager = getPackageManager();
		int newVersionCode = 0;
		PackageInfo packageInfo;

		// If the package lookup fails, newVersionCode stays 0.
		try {
			packageInfo = packageManager.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
			newVersionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionUpdated = false;

		int prevVersionCode = SeleneApplication.settingDao.loadInt("KEY_APP_VERSION", 0);
		// A stored 0 means no version has been recorded, so the current code is saved without
		// flagging an update. Example: stored 12 and installed 13 saves 13 and sets
		// versionUpdated; an equal or lower code changes nothing.
		if( prevVersionCode == 0){
            SeleneApplication.settingDao.save("KEY_APP_VERSION", newVersionCode);
		}else if( prevVersionCode < newVersionCode){
            SeleneApplication.settingDao.save("KEY_APP_VERSION", newVersionCode);
			versionUpdated = true;
		}

	}

	private void initSmartSensor() {
		YSmartSensor sensor = YSmartSensor.getInstance();
				
		// The compression level goes in as a string; Deflater.BEST_COMPRESSION is 9.
		Properties config = new Properties();
		config.setProperty("CONFIG_KEY_APP_SPACEID", "YOUR_SPACE_ID");
		config.setProperty("CONFIG_KEY_COMPRESSION",
				Integer.toString(Deflater.BEST_COMPRESSION));

		// SmartSensor の開始
		sensor.start(this, config);
		
		// バッチデータの設定
			sensor.setBatchParam("service", "com.privinex.selene");			// サービス名を文字列指定
			sensor.setBatchParam("opttype", "smartphone");					// 端末種別を文字列指定
			sensor.setBatchParam("status", "logout");						// 現在はログアウトしている事を指定
	}

	/**
	 * マルチデックス対応用
	 */
	@Override
	protected void attachBaseContext(Context base) {
		// MultiDex.install must run here, before onCreate, so classes in secondary dex files can
		// load on platforms without built-in multidex.
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

}
