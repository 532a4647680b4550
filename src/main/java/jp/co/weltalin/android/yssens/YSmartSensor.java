package jp.co.weltalin.android.yssens;

import android.content.Context;

import java.util.Properties;

/**
 * SDKの公開窓口。処理は SensCore に委ねる。
 * No exception reaches the caller; before start every log call returns false.
 */
public class YSmartSensor {

	private static YSmartSensor instance = null;

	private YSmartSensor() {
	}

	public static synchronized YSmartSensor getInstance() {
		if (instance == null) {
			instance = new YSmartSensor();
		}
		return instance;
	}

	// Read by LogSender's static init, so it must not touch LogSender.
	public static String getSdkVersion() {
		return "1.0.0";
	}

	public static int getSdkVersionCode() {
		return 1;
	}

	public static boolean isEmpty(String value) {
		return !SdkUtils.isNotEmpty(value);
	}

	/**
	 * SDKを開始する。
	 * @param context コンテキスト
	 * @param config 外部設定（null 可）
	 * @return 開始できた場合 true
	 */
	public synchronized boolean start(Context context, Properties config) {
		if (context == null) {
			return false;
		}
		try {
			return SensCore.getInstance().start(context, config);
		} catch (Throwable th) {
			SdkUtils.logException("YSmartSensor.start", th);
			return false;
		}
	}

	public boolean isStarted() {
		return SensCore.getInstance().isStarted();
	}

	// 送信時の付加情報を登録する
	public boolean setBatchParam(String key, String value) {
		try {
			return isStarted() && SensCore.getInstance().storeKeyValue(key, value);
		} catch (Throwable th) {
			SdkUtils.logException("YSmartSensor.setBatchParam", th);
			return false;
		}
	}

	// Event has no field for baseUrl, so it is not sent.
	boolean logView(String baseUrl, long spaceId, YSSensPageParams pageParams, ParamsList links) {
		return isStarted() && SensCore.getInstance().logEvent(Event.EventType.LINKVIEWS, spaceId, pageParams, links, null, false);
	}

	boolean logClick(long spaceId, YSSensPageParams pageParams, ClickParams clickParams) {
		return isStarted() && SensCore.getInstance().logEvent(Event.EventType.CLICK, spaceId, pageParams, null, clickParams, false);
	}

	// The event name travels as page param "_en" ("" is left out).
	boolean logEvent(String eventName, long spaceId, YSSensPageParams pageParams) {
		if (!isStarted()) {
			return false;
		}
		if (pageParams == null) {
			pageParams = new YSSensPageParams();
		}
		pageParams._put("_en", eventName);
		return SensCore.getInstance().logEvent(Event.EventType.EVENT, spaceId, pageParams, null, null, false);
	}
}
