/*
 * Shared static helpers for the SDK. Console logging is gated by SensCore's console-log flag.
 * Exception reporting both logs the full trace and sends a shortened copy as an event through
 * YSmartSensor. Other helpers join, split and format strings and read device data: install time
 * from preferences, time zone offset, package signatures, an access token, build info and a user
 * agent. The user agent and build info are cached in static fields after the first successful
 * lookup, and both use the context held by SensCore.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import jp.co.weltalin.buildinfo.SdkInfo;
import jp.co.weltalin.yconnect.AppLoginExplicit;

/**
 * SmartSensor SDK内部の共通モジュール
 *
 */
class SdkUtils {
    /**
     * UserAgent
     */
    private static String userAgent = null;

    /**
     * BuildInfo
     */
    private static String buildInfo = null;

    /**
     * エラーの種類
     */
    enum ErrorCategory {
        /** 初期設定 */
        CONFIG,

        /** 実行順序 */
        ORDER,

        /** 必須パラメーター */
        MSTPARAM,

        /** パラメータフォーマット */
        PRMCONTEXT,
        ;

        /**
         * Each constant maps to a bracketed Japanese label that logUsageError places second in its
         * message. The default branch returns "" and is not reached by the listed constants.
         */
        @Override
        public String toString() {
            String result = "";
            switch (this) {
            case CONFIG:
                result = "[初期設定]";
                break;

            case ORDER:
                result = "[メソッド実行順序]";
                break;

            case MSTPARAM:
                result = "[必須パラメータ]";
                break;

            case PRMCONTEXT:
                result = "[パラメータフォーマット]";
                break;

            default:
                break;
            }

            return result;
        }
    }

    /**
     * Single-constant kind whose toString gives the bracketed label placed first in
     * logUsageError's message.
     */
    enum UsageErrorKind {
        /** SDK利用方法エラー */
        USAGE,
        ;

        @Override
        public String toString() {
            String result = "";
            switch (this) {
            case USAGE:
                result = "[SDK利用方法エラー]";
                break;

            default:
                break;
            }

            return result;
        }
    }

    /**
     * インストール時間を取得する
     * 
     * @param context
     *            アプリケーションコンテキスト
     * @return インストールされた時間
     */
    static long getInstallTime(Context context) {
        // Reads the "time" long from the private "YSSensInstallEvent" preferences, returning 0
        // when the context is null or nothing is stored.
        long result = 0L;
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("YSSensInstallEvent", Context.MODE_PRIVATE);
            result = pref.getLong("time", 0L);
        }
        return result;
    }

    /**
     * 現在のタイムゾーンを取得する
     * 
     * @return 小数点まで含んだ形式のタイムゾーン
     */
    static String getTimezoneOffset() {
        Date now = new Date();
        TimeZone tz = TimeZone.getDefault();
        // getOffset gives milliseconds including daylight saving. Dividing by 36000 gives
        // hundredths of an hour, which are rounded and then divided by 100. For UTC+9 (32,400,000
        // ms) that is 900, then 9.00, printed "9.00"; for UTC-3:30 it is -350, giving "-3.50".
        double offset = tz.getOffset(now.getTime()) / 36000.0d;
        offset = Math.round(offset) / 100d;
        return String.format("%.2f", offset);
    }

    /**
     * 例外のスタックトレースを取り出す
     * 
     * @param ex
     *            例外
     * @return スタックトレースを文字列化したもの
     */
    static String getStackTraceString(Throwable ex) {

        // Returns "" if printing the trace fails. A null ex makes printStackTrace throw inside the
        // try, so null also yields "".
        String result = "";

        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            pw.flush();
            result = sw.toString();
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }

        return result;
    }

    /**
     * 配列操作の補助メソッド
     * 
     * @param collection
     *            Set,Listなどのコレクション
     * @param delimiter
     *            デリミタ
     * @return 結合された文字列
     */
    static String join(Collection<?> collection, char delimiter) {
        // A null collection gives "". The delimiter goes only between elements, each converted
        // with toString, e.g. [a, b, c] with ',' gives "a,b,c".
        String result = "";

        if (collection == null) {
            return result;
        }

        StringBuilder sb = new StringBuilder("");

        int size = collection.size();
        int cnt = 0;

        for (Object value : collection) {
            sb.append(value.toString());

            if (cnt + 1 < size) {
                sb.append(delimiter);
            }

            cnt++;
        }

        result = sb.toString();
        return result;
    }

    /**
     * BASE64文字列に変換する
     *
     * @param src 元のバイト列
     * @return BASE64文字列
     */
    static String toEncodedString(byte[] src) {
        // Null input gives "" without reaching the encoder; Base64.NO_WRAP is passed as the flag.
        if (src == null) {
            return "";
        }
        return Base64Coder.encodeToString(src, Base64.NO_WRAP);
    }

    /**
     * スタックトレースのログを送信する上限付きで配列操作
     *
     * @param elements 配列
     * @return 結果の文字列
     */
    static String joinLimited(String[] elements) {
        if (elements == null) {
            return "";
        }

        // At most 10 elements are kept. Scanning stops once the running length, counting each
        // element plus one for its "|", exceeds 1000. With three 600-character lines the length is
        // 601 after the first and 1202 after the second, so "line1|line2|" is returned.
        final int ELEMENT_LIMIT = 10; // 最大10レコードまでに短縮
        final int MSG_LIMIT = 1000; // 送信上限は1000文字とする

        StringBuilder builder = new StringBuilder();
        int msgSize = 0;
        for (int i = 0; i < elements.length; i++) {
            if (i >= ELEMENT_LIMIT) {
                break;
            }
            builder.append(elements[i]).append("|");
            msgSize += elements[i].length() + 1;

            // The size check runs after appending, so the element that crosses 1000 is still
            // included. The output ends with "|" whenever any element was added.
            if (msgSize > MSG_LIMIT) {
                break;
            }
        }

        return builder.toString();
    }

    /**
     * 情報レベルのログ出力
     * 
     * @param message
     *            ログ文字列
     */
    static void logDebug(String message) {
        // Like logWarning and logError, this writes to Logcat under the tag "YSmartSensor" only
        // while console logging is on in SensCore.
        SensCore config = SensCore.getInstance();
        if (config.isConsoleLog()) {
            Log.d("YSmartSensor", message);
        }
    }

    /**
     * SDK内部のエラーをイベント送信する
     * 
     * @param methodName
     *            メソッド名
     * @param stacktrace
     *            スタックトレース
     * @param sensor
     *            SmartSensorのInstance
     */
    static void logErrorEvent(String methodName, String stacktrace, YSmartSensor sensor) {
        if (sensor != null) {

            // The method name and trace travel as page params _err_mtd and _err_st of an event
            // named "smartsensor_exception". The event goes to a fixed space ID rather than the
            // app's own; a null sensor sends nothing.
            YSSensPageParams pageParams = new YSSensPageParams();
            pageParams._put("_err_mtd", methodName);
            pageParams._put("_err_st", stacktrace);

            sensor.logEvent("smartsensor_exception", 2080370568L, pageParams);
        }
    }

    /**
     * 例外のスタックトレースを出力する
     * 
     * @param methodName
     *            例外の発生した箇所のメソッド名
     * @param ex
     *            例外インスタンス
     */
    static void logException(String methodName, Throwable ex) {
        if (ex != null) {
            try {
                // The full trace goes to the console, but the event carries a shortened copy. Tabs
                // become spaces, the trace is split into lines, and joinLimited keeps at most 10
                // lines joined by "|". Failures while reporting are only printed, so this method
                // never throws to its caller.
                String stacktrace = SdkUtils.getStackTraceString(ex);

                SdkUtils.logError("StackTrace MethodName : " + methodName);
                SdkUtils.logError(stacktrace);

                stacktrace = SdkUtils.joinLimited(SdkUtils.splitLines(stacktrace));
                logErrorEvent(methodName, stacktrace, YSmartSensor.getInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * SDK利用上の間違いを出力する
     * 
     * @param usageKind
     *            SDK使用間違いの種類
     * @param category
     *            渡したパラメータのカテゴリ
     * @param message
     *            エラーメッセージ
     */
    static void logUsageError(UsageErrorKind usageKind, ErrorCategory category, String message) {
        // The message is the kind, the category and the text separated by spaces, e.g.
        // "[SDK利用方法エラー] [必須パラメータ] message".
        SensCore config = SensCore.getInstance();
        if (config.isConsoleLog()) {
            StringBuilder builder = new StringBuilder();
            builder.append(usageKind.toString()).append(' ').append(category.toString()).append(' ').append(message);

            Log.e("YSmartSensor", builder.toString());
        }
    }

    /**
     * 指定した2つのパッケージの署名が同じかを判定する
     * 
     * @param context
     *            Applicationコンテキスト
     * @param packageName1
     *            パッケージ名1
     * @param packageName2
     *            パッケージ名2
     * @return 同じ署名の場合true,他false
     */
    static boolean isSameSignature(Context context, String packageName1, String packageName2) {
        boolean result = false;

        try {
            // Only each package's first signature is compared, as a character string. Any
            // exception, such as a package that is not installed, gives false.
            PackageManager manager = context.getPackageManager();

            PackageInfo pkgInfo1 = manager.getPackageInfo(packageName1, PackageManager.GET_SIGNATURES);
            PackageInfo pkgInfo2 = manager.getPackageInfo(packageName2, PackageManager.GET_SIGNATURES);

            // 署名比較
            result = pkgInfo1.signatures[0].toCharsString().equals(pkgInfo2.signatures[0].toCharsString());
        } catch (Exception ex) {
            // NameNotFoundExceptionの可能性が高い
            result = false;
        }
        return result;
    }

    /**
     * BuildInfoのデータを取得する
     *
     * @return BuildInfoのデータ
     */
    static HashMap<String, String> getBuildInfoParams() {
        HashMap<String, String> buildParams = new HashMap<>();

        // Build info is fetched lazily. While the fetch keeps failing the map stays empty and the
        // next call retries; once obtained, the value is sent under key "B".
        if (buildInfo == null) {
            fetchBuildInfo();
        }

        if (buildInfo != null) {
            buildParams.put("B", buildInfo);
        }

        return buildParams;
    }

    /**
     * 自アプリと同じ署名のパッケージ一覧を取得する
     * 
     * @param context
     *            コンテキスト
     * @return 署名されたパッケージ名のリスト
     */
    static List<String> getSignedPackages(Context context) {

        // Collects every installed package whose first signature equals this app's first
        // signature, including this app itself. Any exception ends the scan and returns the
        // packages matched so far, so the list can be partial.
        List<String> result = new ArrayList<String>();

        try {

            String ownSignature = "";

            PackageManager manager = context.getPackageManager();

            // 一覧の取得
            List<ApplicationInfo> pkgList = manager.getInstalledApplications(PackageManager.GET_META_DATA);

            // 自アプリの署名を取得
            PackageInfo pkgInfo = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            ownSignature = pkgInfo.signatures[0].toCharsString();

            // 個別探索
            for (ApplicationInfo info : pkgList) {
                String pkgName = info.packageName;
                // パッケージに対して情報を取得する
                PackageInfo packageInfo = manager.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);

                // 同じ署名の場合はリストに加える
                String checkSignature = packageInfo.signatures[0].toCharsString();
                if (ownSignature.equals(checkSignature)) {
                    result.add(pkgName);
                }
            }
        } catch (Exception ex) {
            // 権限が無い場合など
        }

        return result;
    }

    /**
     * 警告レベルのログ出力
     * 
     * @param message
     *            ログ出力文字列
     */
    static void logWarning(String message) {
        SensCore config = SensCore.getInstance();
        if (config.isConsoleLog()) {
            Log.w("YSmartSensor", message);
        }
    }

    /**
     * エラーログ出力
     * 
     * @param message
     *            エラーの文字列
     */
    static void logError(String message) {
        SensCore config = SensCore.getInstance();
        if (config.isConsoleLog()) {
            Log.e("YSmartSensor", message);
        }
    }

    /**
     * 文字列が空か否かを判定
     * 
     * @param value
     *            処理対象の文字列
     * @return false:空, true:空ではない
     */
    static boolean isNotEmpty(String value) {
        if (value != null && !value.equals("")) {
            return true;
        }

        return false;
    }

    /**
     * アクセストークンを取得する
     * 
     * @return アクセストークン
     */
    static String getAccessToken() {
        // NoClassDefFoundError is caught separately because it is an Error, not an Exception. This
        // lets the SDK run and return "" when the AppLoginExplicit library is absent at runtime.
        String result = "";
        try {
            // 取得の保障はできない
            result = AppLoginExplicit.getInstance().getAccessToken(SensCore.getInstance().context);
        } catch (NoClassDefFoundError e) {
            // Yconnectが存在しない場合
        } catch (Exception e) {
            // 何か実行時例外が起きた場合
        }
        return result;
    }

    /**
     * 整数値判定
     *
     * @param value 検査対象文字列
     * @return true:整数, false:それ以外
     */
    static boolean isInteger(String value) {
        // "0" passes, as does an optional minus followed by a nonzero digit and any further
        // digits. "7" and "-12" pass; "007", "-0", "+5" and "" fail.
        return value.equals("0") ? true : Pattern.compile("^[-]?[1-9][0-9]*$").matcher(value).find();
    }

    /**
     * UserAgentを取得する
     *
     * @return UserAgent
     */
    synchronized static String getUserAgent() {

        // The result is computed once and cached in the static field. The method is synchronized
        // so concurrent first calls do not compute it twice.
        if (userAgent == null) {
            // 取得を試みる
            final CountDownLatch latch = new CountDownLatch(1);
            final AtomicReference<String> webAgent = new AtomicReference<String>();
            // A WebView must be created on the main thread, so the lookup is posted to the main
            // looper and the caller waits up to one second on the latch. If this method runs on
            // the main thread itself, the posted task cannot run during the wait, so the wait
            // times out and buildUserAgent is used.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        SensCore config = SensCore.getInstance();
                        WebView web = new WebView(config.context);
                        String agent = web.getSettings().getUserAgentString();
                        web.destroy();
                        webAgent.set(agent);
                    } catch (Throwable ex) {
                        SdkUtils.logError(SdkUtils.getStackTraceString(ex));
                    } finally {
                        // countDown in finally releases the waiting caller even when WebView
                        // creation throws.
                        latch.countDown();
                    }
                }
            });

            // 1秒だけ待機する.
            try {
                latch.await(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                SdkUtils.logException("YSSensCommon.getUserAgent(2nd)", e);
            }
            // After a timeout the reference is still null. A value set later by the task is
            // ignored, because userAgent is already fixed by then.
            userAgent = webAgent.get();

            // だめならDefaultのUserAgentを取得する
            if (userAgent == null) {
                userAgent = buildUserAgent();
            }

            // SdkVersionも追加してフォーマットする
            String customUA = "";
            if (SdkUtils.isNotEmpty(SensCore.getInstance().getCustomUserAgent())) {
                customUA = " " + SensCore.getInstance().getCustomUserAgent();
            }
            // The final form is the base agent, an optional space plus the custom agent, then "
            // YSmartSensor/" and the SDK version. The suffix is added only once because this block
            // runs only while userAgent is null.
            userAgent += customUA + " YSmartSensor/" + YSmartSensor.getSdkVersion();
        }

        return userAgent;
    }

    /**
     * BuildInfoを取得する
     */
    static void fetchBuildInfo() {
        // Fetches when either buildInfo or userAgent is still null, so an existing buildInfo is
        // fetched again while userAgent is unset. Exceptions are logged and leave buildInfo
        // unchanged.
        if (buildInfo == null || userAgent == null) {
            // 取得を試みる
            try {
                buildInfo = SdkInfo.getInstance().getBuildInfo(SensCore.getInstance().context);
            } catch (Exception ex) {
                logError(SdkUtils.getStackTraceString(ex));
            }
        }
    }

    /**
     * 改行で文字列を分割する
     * 
     * @param data
     *            文字列
     * @return 分割後の文字列配列(行単位)
     */
    static String[] splitLines(String data) {
        if (data == null) {
            data = "";
        }
        // Tabs become spaces before the text is split on newlines. A null value gives a
        // one-element array holding "", and String.split drops trailing empty lines.
        String[] result = data.replaceAll("\t", " ").split("\n");

        return result;
    }

    /**
     * UserAgentを生成する Androidの生成ユーザーエージェント
     * 
     * @return User-Agent
     */
    static String buildUserAgent() {
        // Produces text like "Mozilla/5.0 (Linux; U; Android <release>; en-us; <model>
        // Build/<id>)". An empty release becomes "1.0", a null language becomes "ja-jp", and an
        // empty model or build ID leaves out its part. On exception the result is "".
        String result = "";
        try {
            StringBuffer sb = new StringBuffer();
            // Androidのバージョン
            String version = Build.VERSION.RELEASE;
            if (version.length() > 0) {
                sb.append(version);
            } else {
                sb.append("1.0");
            }
            sb.append("; ");

            // 言語
            Locale locale = Locale.getDefault();
            String language = locale.getLanguage();
            if (language != null) {
                sb.append(language.toLowerCase());
                String country = locale.getCountry();
                if (country != null) {
                    sb.append("-");
                    sb.append(country.toLowerCase());
                }
            } else {
                sb.append("ja-jp");
            }

            // モデル名
            String model = Build.MODEL;
            if (model.length() > 0) {
                sb.append("; ");
                sb.append(model);
            }

            // デバイスのビルドID
            String id = Build.ID;
            if (id.length() > 0) {
                sb.append(" Build/");
                sb.append(id);
            }

            String format = "Mozilla/5.0 (Linux; U; Android %s)";
            result = String.format(format, sb);
        } catch (Exception ex) {
            logError(SdkUtils.getStackTraceString(ex));
        }

        return result;
    }

    /**
     * UUIDを生成する
     * 
     * @return 一意なUUID
     */
    static String generateUuid() {
        String uuid;
        try {
            uuid = UUID.randomUUID().toString();
        } catch (Exception ex) {
            // On failure the ID becomes the current time in milliseconds as decimal text.
            uuid = Long.toString(System.currentTimeMillis());
        }
        return uuid;
    }
}
