/*
 * Runs at most once per app data: the first call saves the install time and may log an install
 * event.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 自動イベントログ。初回起動時にインストール時刻を保存し、
 * アプリのスペースIDがあればインストールイベントを送る。
 */
class AutoEventLogger {

	void logAutoEvent() {
		SensCore core = SensCore.getInstance();
		// Same prefs as SdkUtils.getInstallTime
		SharedPreferences pref = core.context.getSharedPreferences("YSSensInstallEvent", Context.MODE_PRIVATE);
		if (pref.contains("time")) {
			return;
		}
		// Saved in seconds before the id check, so a missing id does not make a later call retry.
		pref.edit().putLong("time", System.currentTimeMillis() / 1000L).apply();

		// A non-numeric id (e.g. a placeholder) sends nothing.
		String appSpaceId = core.getAppSpaceId();
		if (core.hasAppSpaceId() && SdkUtils.isInteger(appSpaceId)) {
			YSmartSensor.getInstance().logEvent("install", Long.parseLong(appSpaceId), null);
		}
	}
}
