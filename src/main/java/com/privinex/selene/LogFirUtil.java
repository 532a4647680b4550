/*
 * Sends small HTTP GET beacons for named measurement points and keeps per-day state in the default
 * SharedPreferences. accessFir checks the user kind and connectivity, builds a pair of unq/cnt
 * URLs through getUrlByUserKind, and hands each chosen URL to sendFirThread, which fires it on a
 * thread of its own. The preference "first_day" records the day the first check ran. Each
 * measurement key stores the last yyyyMMdd on which its unq URL went out, so unq is sent at most
 * once per key per day.
 */
package com.privinex.selene;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LogFirUtil {

    final String baseUrl = "https://rdsig.weltalin.co.jp/smartphone/app/android/selene/";
    final String urlSuffix = "/RV=1/RU=aHR0cDovL2kueWltZy5qcC9pL3NwYWNlLmdpZg--";
    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /** コンストラクタ */
    public LogFirUtil(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // One editor is reused for every write, and each put is followed by commit, so changes are
        // written synchronously.
        this.prefsEditor = prefs.edit();
    }

    /**
     * FIRの計測したい箇所に記述
     * @return true:計測できた(計測対象機能を実行して良い)
     */
    public boolean accessFir(String key) {
        // The one-argument form uses mode 6: it measures only on the user's first day and sends
        // cnt on every call plus unq once a day.
        return accessFir(key, null, IPREF_BOTH_CALL);
    }

    private static final int IPREF_BOTH_CALL = 0x0006;//初日のみ、unq(1日1回)とcntを送る

    /**
     * iPel chooses what is sent: 1 and 4 skip cnt, 2 and 5 skip unq, and 4, 5 and 6 count only
     * first-day users. Any other value, such as 0 or 3, sends both for every user. For example,
     * iPel 5 on a later day returns false and sends nothing. The result is true once the gate
     * passes, even if the request fails later, because sending is asynchronous.
     */
    public boolean accessFir(String key, String additionalParam, int iPel) {
        boolean result = false;

        // 4, 5, 6 は初日のユーザーのみ計測する
        if ((isNewUser() || (iPel != 4 && iPel != 5 && iPel != IPREF_BOTH_CALL)) && isOnline()) {
            String[] urlArray = getUrlByUserKind(key, additionalParam);

            // cnt パラメータを送る
            if (iPel != 1 && iPel != 4) {
                sendFirThread(urlArray[1]);
            }

            // unq パラメータは1日1回だけ送る
            if (iPel != 2 && iPel != 5) {
                String thisTimeDate = getCurrentDate();
                boolean refreshFlag;
                // A key never sent before, or last sent on another day, differs from today, so it
                // is stamped and unq goes out; a second call on the same day sends nothing.
                if (thisTimeDate.equals(prefs.getString(key, ""))) {
                    refreshFlag = false;
                } else {
                    // The date is committed before the request starts, so a failed unq request is
                    // not retried that day.
                    prefsEditor.putString(key, thisTimeDate);
                    prefsEditor.commit();
                    refreshFlag = true;
                }
                if (refreshFlag) {
                    sendFirThread(urlArray[0]);
                }
            }

            result = true;
        }
        return result;
    }

    /**
     * Each call starts a new thread with its own DefaultHttpClient. The response is not used and
     * any exception, such as no network, is ignored, so the caller never learns the outcome.
     */
    private void sendFirThread(final String url) {
        new Thread("accessFIR") {
            @Override
            public void run() {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                try {
                    HttpGet httpGet = new HttpGet(url);
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    httpResponse.getStatusLine().getStatusCode();
                } catch (Exception e) {
                    // 通信が失敗したときに例外が発生する
                } finally {
                    // Shutting down in finally releases the connection whether the request
                    // succeeded or threw.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }.start();
    }

    private String[] getUrlByUserKind(String category, String additionalParam) {
        // Example: category "top", default locale ja_JP, first day and no extra param give baseUrl
        // + "top/ja/firstDay/unq" + urlSuffix at index 0, and the same with /cnt at index 1.
        // Locale.equals compares language, country and variant, so only exactly ja_JP gets /ja.
        String url = baseUrl;
        // ユーザー区分
        url += category;

        // 言語
        url += (Locale.JAPAN.equals(Locale.getDefault()) ? "/ja" : "/ot");
        // 初日かどうか
        url += (isNewUser() ? "/firstDay" : "/existing");
        // unq or cnt
        url += "[unqORcnt]";

        // 追加パラメータ
        if (additionalParam != null && !additionalParam.equals("")) {
            // Null or empty extras add nothing; otherwise the value becomes one more path segment
            // before urlSuffix.
            url += "/" + additionalParam;
        }

        // その他パラメータ
        url += urlSuffix;

        // replace swaps every occurrence of the placeholder. Index 0 is the unq URL and index 1
        // the cnt URL, which accessFir relies on.
        String[] urlArray = {url.replace("[unqORcnt]", "/unq"), url.replace("[unqORcnt]", "/cnt")};
        return urlArray;
    }

    private String getCurrentDate() {
        // Uses the default time zone, so the day that resets unq follows local midnight.
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    /**
     * @return true:初日。false:初日以外。
     */
    private boolean isNewUser() {
        // The first call ever stores today and returns true. Later calls are true only while today
        // still equals that stored date, so a user counts as new for the rest of that first
        // calendar day.
        String format = "yyyyMMdd";
        String firstDay = prefs.getString("first_day", null);
        if (firstDay == null) {
            prefsEditor.putString("first_day", new SimpleDateFormat(format).format(new Date()));
            prefsEditor.commit();
            return true;
        }
        return new SimpleDateFormat(format).format(new Date()).equals(firstDay);
    }

    /** @return true:オンライン。false:オフライン。 */
    private boolean isOnline() {
        boolean result = false;
        // Returns false when the service or the active network info is missing; otherwise it
        // reports NetworkInfo.isConnected.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {// コネクションマネージャが取得できない
            result = false;
        } else {// コネクションマネージャが取得できた
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null) {// ネットワーク情報が取得できない
                result = false;
            } else {// ネットワーク情報が取得できた
                result = info.isConnected();
            }
        }
        return result;
    }

}
