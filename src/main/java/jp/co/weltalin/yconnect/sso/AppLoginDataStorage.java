/*
 * Keeps app-login bookkeeping strings in a private SharedPreferences file named
 * YconnectAppLoginData. Named wrappers forward fixed key strings to the generic save and delete
 * methods. Each write or removal uses its own editor and apply(), then logs the key.
 */
package jp.co.weltalin.yconnect.sso;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.weltalin.yconnect.core.util.YConnectLogger;

/**
 * AppLoginのデータ保持の実装
 */
public class AppLoginDataStorage {

    /**
     * ログ用タグ名
     */
    private static final String logTag = AppLoginDataStorage.class.getSimpleName();

    private String prefsName;
    private SharedPreferences preferences;

    /**
     * AppLoginDataStorageのコンストラクター
     */
    public AppLoginDataStorage(Context context)  {
        prefsName = "YconnectAppLoginData";
        // Every instance, built from any Context of the app, opens the same named preferences
        // file, so instances share stored values.
        preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * 最終ログアウト日時を保存する
     *
     * @param lastLogoutTime 保存するログアウト日時
     */
    public void saveLastLogoutTime(String lastLogoutTime) {
        save("last_logout_time", lastLogoutTime);
    }

    /**
     * 最終ログアウト日時を削除
     */
    public void deleteLastLogoutTime() {
        delete("last_logout_time");
    }

    /**
     * ログイン促進ダイアログ表示日時を保存する
     *
     * @param dialogDisplayTime 保存するダイアログ表示日時
     */
    public void saveLoginPromotionDialogDisplayTime(String dialogDisplayTime) {
        save("login_promotion_dialog_display_time", dialogDisplayTime);
    }

    /**
     * ログイン促進ダイアログ表示時間を削除
     */
    public void deleteLoginPromotionDialogDisplayTime() {
        delete("login_promotion_dialog_display_time");
    }

    /**
     * クレデンシャル未存在状態のアプリ起動回数を削除
     */
    public void deleteNumOfLaunchAppLogoutState() {
        delete("num_of_launched_app_with_no_credentials");
    }

    /**
     * 指定したキーで値を保存
     *
     * @param key 保存するキーと値のキー
     * @param value 保存する値
     */
    public void save(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // apply() updates memory at once and writes to disk in the background without reporting
        // failure. Values are stored as given, so callers choose the time format.
        editor.apply();

        // Only the key name is logged, not the value.
        YConnectLogger.info(logTag,"saved " + key + ".");
    }

    /**
     * 指定したキーのキーと値を削除
     *
     * @param key 削除するキーと値のキー
     */
    public void delete(String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();

        // Removing an absent key changes nothing, but it is still logged as deleted.
        YConnectLogger.info(logTag,"deleted " + key + ".");
    }
}
