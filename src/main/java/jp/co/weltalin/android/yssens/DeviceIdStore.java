package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 端末 ID(DUID) とその生成時のタイムスタンプを端末内に持続的に保存する。
 */
class DeviceIdStore {

	/**
	 * Stays null when no Context is given. Every getter then returns "" or 0, and saveDuid returns
	 * false.
	 */
	private SharedPreferences prefs = null;

	/**
	 * 本クラスの生成。Context を指定する。
	 * @param context コンテキスト。null の場合は何も保存しない
	 */
	DeviceIdStore(Context context) {
		if (context != null) {
			prefs = context.getSharedPreferences("yssens_preferences", Context.MODE_PRIVATE);
		}
	}

	/**
	 * 新しい DUID を保存する。
	 * @param duid DUID
	 * @param timestamp DUID 生成時のタイムスタンプ
	 * @return 保存の結果
	 */
	boolean saveDuid(String duid, long timestamp) {
		if (prefs == null) {
			return false;
		}
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("yssens_duid", duid);
		edit.putLong("yssens_duid_timestamp", timestamp);
		// commit() writes synchronously and returns whether both values were stored together.
		return edit.commit();
	}

	/**
	 * 保存済の DUID を返す。
	 * @return DUID
	 */
	String getDuid() {
		return getString("yssens_duid");
	}

	/**
	 * 保存済文字列を取得する。保存していない場合は空を返す。
	 * @param key キー
	 * @return 文字列
	 */
	String getString(String key) {
		if (prefs != null) {
			return prefs.getString(key, "");
		}
		return "";
	}

	/**
	 * 最後に保存した DUID のタイムスタンプを返す。
	 * @return タイムスタンプ
	 */
	long getDuidTimestamp() {
		return getLong("yssens_duid_timestamp");
	}

	/**
	 * long 値を取得する。保存していない場合は 0 を返す。
	 * @param key キー
	 * @return 保存値
	 */
	long getLong(String key) {
		if (prefs != null) {
			return prefs.getLong(key, 0);
		}
		return 0;
	}

}
