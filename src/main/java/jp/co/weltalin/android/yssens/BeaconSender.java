/*
 * Turns view, click and event calls into beacons handed to the YSmartSensor singleton.
 * Construction stores the application context, app ID and numeric space ID, creates a 24-character
 * access ID and starts the sensor if it is not running. Each public send method filters parameter
 * keys, posts a log task when log reporting is on, then calls a private send*Beacon method. That
 * method drops the beacon when the space ID is below 1 and otherwise adds the access ID as A_sid.
 * View links and clicks share one per-section link register, so a link gets the same position
 * number in both.
 */
package jp.co.weltalin.android.yssens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * viewやclickの単位でbeaconの連携をするクラスです。
 *
 */
class BeaconSender {
    /** Applicationのcontext */
    private Context context;
    /** アプリケーションID */
    private String appId;
    /** スペースID */
    private long spaceId;
    /** アクセス単位で付与されるID */
    private String asid;
    /** SmartSensor Instance */
    private YSmartSensor sensor;
    /** コンフィグ Instance */
    private SensCore config;
    /** 公開リスナー(未使用) */
    @SuppressLint("unused")
    private YSSensPublishListener publishListener = null;

    /** 拡張情報 */
    private HashMap<String, String> extraParams = new HashMap<String, String>();

    /** リンク表示回数情報 (key = セクション) */
    private HashMap<String, ArrayList<LinkKey>> linkCounts = new HashMap<String, ArrayList<LinkKey>>();
    /** リンクキーの集合 */
    private HashSet<LinkKey> linkKeys = new HashSet<LinkKey>();

    /** 呼び元パッケージ */
    private String callingPackage = "";

    private String sessionTag = "";

    /**
     * 送信データのキー情報を保持するクラス
     */
    private class LinkKey {
        /**
         * Fields start as empty strings, but the three-argument constructor can set them to null,
         * and equals and hashCode allow for that.
         */
        public String sec = "";
        public String slk = "";
        public String pos = "";

        /**
         * コンストラクタ
         */
        public LinkKey() {
        }

        /**
         * 引数付きコンストラクタ
         * 
         * @param sec
         *            セクション
         * @param slk
         *            リンク
         * @param pos
         *            位置
         */
        public LinkKey(String sec, String slk, String pos) {
            this();
            this.sec = sec;
            this.slk = slk;
            this.pos = pos;
        }

        /**
         * Two keys are equal when each of sec, slk and pos is null on both sides or equal on both
         * sides. The six null checks reject the case where exactly one side is null before any
         * string comparison runs.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            LinkKey other = (LinkKey) obj;
            if (this.sec == null && other.sec != null)
                return false;
            if (this.slk == null && other.slk != null)
                return false;
            if (this.pos == null && other.pos != null)
                return false;
            if (other.sec == null && this.sec != null)
                return false;
            if (other.slk == null && this.slk != null)
                return false;
            if (other.pos == null && this.pos != null)
                return false;

            if (this.sec != null && other.sec != null && !this.sec.equals(other.sec))
                return false;
            if (this.slk != null && other.slk != null && !this.slk.equals(other.slk))
                return false;
            if (this.pos != null && other.pos != null && !this.pos.equals(other.pos))
                return false;
            return true;
        }

        /**
         * Hashes the concatenation of the three fields, with a null field written as "null". Keys
         * that are equal under equals always produce the same concatenation, so hashing agrees
         * with equals. Different keys can still collide, e.g. ("ab", "c", "") and ("a", "bc", "").
         */
        @Override
        public int hashCode() {
            return (this.sec + this.slk + this.pos).hashCode();
        }
    };

    /**
     * デフォルトコンストラクタ
     */
    public BeaconSender() {
        // With no context, init passes null to sensor.start when the sensor is not running. The
        // space ID stays 0, so every send method logs the empty space ID and returns without
        // sending.
        init(null, "", "");
    }

    /**
     * 引数つきのコンストラクタ
     *
     * @param context コンテキスト
     * @param appId アプリID
     */
    public BeaconSender(Context context, String appId) {
        // No space ID is set, so spaceId stays 0 and every beacon is dropped by the space-ID
        // check.
        init(context, appId, "");
    }

    /**
     * 引数つきのコンストラクタ
     * 
     * @param context
     *            アプリケーションコンテキスト
     * @param appId
     *            アプリID
     * @param spaceId
     *            スペースID
     */
    public BeaconSender(Context context, String appId, String spaceId) {
        init(context, appId, spaceId);
    }

    /**
     * 初期化処理
     * 
     * @param context
     *            アプリケーションコンテキスト
     * @param appId
     *            アプリID
     * @param spaceId
     *            スペースID
     * @return 0(正常) 他(異常)
     */
    private int init(Context context, String appId, String spaceId) {
        // An Activity's calling package is read before the context is replaced, because the
        // application context is not an Activity. The application context is stored instead of the
        // Activity itself.
        if (context != null) {
            if (context instanceof Activity) {
                Activity activity = (Activity)context;
                this.callingPackage = activity.getCallingPackage();
            }
            context = context.getApplicationContext();
        }

        // その他諸々初期化
        if (context != null) {
            setContext(context);
        }
        if (!YSmartSensor.isEmpty(appId)) {
            setAppId(appId);
        }
        if (!YSmartSensor.isEmpty(spaceId)) {
            setSpaceId(spaceId);
        }

        // The access ID is generated once per instance, so all beacons from this sender share one
        // A_sid.
        generateAsid();
        sensor = YSmartSensor.getInstance();
        config = SensCore.getInstance();

        // SSの開始
        if (sensor.isStarted() || sensor.start(getContext(), null)) {
            // 正常起動
            return 0;
        } else {
            // 起動出来なかった場合
            return -1;
        }
    }

    //=== 内部処理ここから

    /**
     * リンクカウントを登録する
     * @param sec セクション
     * @param slk リンク
     * @param pos 位置情報
     * @return 表示回数のカウント
     */
    private synchronized int registerLink(String sec, String slk, String pos) {
        // Each section maps to a list of (slk, pos) keys in first-seen order, and the result is
        // the key's 1-based index. The key's sec is left empty because the map key already
        // separates sections. For section "top": (a, 1) gives 1, (b, 2) gives 2, and (a, 1) again
        // gives 1. The method is synchronized because view and click calls update the same map.
        ArrayList<LinkKey> lkeylist = this.linkCounts.get(sec);
        LinkKey linkKey = new LinkKey("",slk,pos);

        if (lkeylist == null) {
            lkeylist = new ArrayList<LinkKey>();
        }

        int cnt;
        if (lkeylist.contains(linkKey)) {
            cnt = lkeylist.indexOf(linkKey) + 1;
        } else {
            // A new list enters the map only when a key is added to it. A hit never changes the
            // list, so the numbers of existing links never shift.
            lkeylist.add(linkKey);
            this.linkCounts.put(sec, lkeylist);
            cnt = lkeylist.size();
        }

        return cnt;
    }


    /**
     * linkDataの正規化処理
     * @param linkInfo リンク情報
     * @return 正規化したlinkdata
     */
    private YSSensList normalizeLinkData(Object linkInfo) {
        // Accepts a list of modules shaped as {mod: name or {name, params}, links: [name or {name,
        // params}]}. It rebuilds the list with each link as a map whose params carry "_p", the
        // link's position from registerLink. Malformed modules and links are logged and skipped,
        // and a module left with no usable links is dropped. A non-list input, including null,
        // returns null rather than an empty list.
        YSSensList linkData = new YSSensList();
        if (linkInfo instanceof YSSensList) {
            YSSensList modules = (YSSensList) linkInfo;
            for (Object moduleObj : modules) {
                String name = ""; //モジュール名
                String pos = ""; //リンクのpos
                Object modObj = null; //モジュール(Object)
                
                if (!(moduleObj instanceof YSSensMap)) {
                    SdkUtils.logError("SmartSensorError: Please check linkData's element.");
                    continue;
                }

                // 1Pageにおける必要データ(1Module)単位でループ
                YSSensMap module =  (YSSensMap)moduleObj;
                // The original mod value, string or map, is copied to the output unchanged so
                // module params reach sendViewBeacon; here only its name is needed, for counting.
                modObj = module.get("mod");
                if (modObj == null) {
                    SdkUtils.logError("SmartSensorError: Please check mod key's value.");
                    continue;
                } else if (modObj instanceof String) {
                    name = (String)modObj;
                } else if (modObj instanceof YSSensMap) {
                    YSSensMap modMap = (YSSensMap)modObj;
                    Object nameObj = modMap.get("name");
                    if (nameObj instanceof String) {
                        name = (String)nameObj;
                    }
                }

                // A map mod without a String name leaves name empty, so the module is skipped just
                // like a missing mod.
                if (name.equals("")) {
                    SdkUtils.logError("SmartSensorError: Please check mod key's format.");
                    continue;
                }
                YSSensList links = new YSSensList();
                Object linksObj = module.get("links");
                if (!(linksObj instanceof YSSensList)) {
                    SdkUtils.logError("SmartSensorError: Please input \"links\" key.");
                    continue;
                }

                // links = [ ... ]が存在しなければ処理を実施しない
                YSSensList linkList =  (YSSensList)linksObj;
                if (linkList.size() <= 0) {
                    SdkUtils.logError("SmartSensorError: Please check links key's value.");
                    continue;
                }

                // 必要データの名前(前のリンクの値を引き継ぐ)
                String slk = "";
                // Link単位でループ
                for (Object link : linkList) {
                    // slk is declared outside the loop, so a link that is neither a String nor a
                    // map keeps the previous link's slk for counting. Such a link is added as a
                    // map holding only params, with no name. pos is reset for each link.
                    YSSensMap slkMap = new YSSensMap();
                    YSSensMap params = new YSSensMap();
                    pos = "";
                    if (link instanceof String) {
                        slk = (String) link;
                        slkMap.put("name", slk);
                    } else if (link instanceof YSSensMap) {
                        // 指定のSecにslkがあった場合の処理
                        slkMap = (YSSensMap)link;
                        // For a map link, slkMap is the caller's own map, so the "params" put
                        // below replaces the params entry inside the caller's linkData.
                        Object slkName = slkMap.get("name");
                        if (slkName instanceof String) {
                            slk = (String) slkName;                       
                            Object paramsMap = slkMap.get("params");
                            if (paramsMap instanceof YSSensMap) {
                                // SlkのParamMapを取得
                                params = (YSSensMap)((YSSensMap) paramsMap).clone();

                                // pos値を取得
                                Object posObj = params.get("pos");
                                // Non-string pos values are converted with toString, e.g. an
                                // Integer 3 becomes "3", so the same link counted as a number or
                                // as text maps to one key.
                                if (posObj instanceof String) {
                                    pos = (String) posObj;
                                } else if (posObj != null) {
                                    pos = posObj.toString();
                                }
                            }
                        } else {
                            // A map link without a String name is skipped before registerLink, so
                            // it takes no position number.
                            SdkUtils.logError("SmartSensorError: Please input link name with \"name\" key.");
                            continue;
                        }
                    }
                    // Click keyにParamMapを使用する場合もpos値は使用する
                    // "_p"に"Imp+Click"数を追加する
                    params.put("_p", String.valueOf(this.registerLink(name, slk, pos)));
                    slkMap.put("params", params);
                    links.add(slkMap);
                }

                if (links.size() <= 0) {
                    // 1件も正常なlinksが無い場合は処理を抜ける
                    continue;
                } else {
                    // { "mod": Object, "links": [ { link情報 }, { link情報 }, ... ] } の構造でdataに入れ込む
                    YSSensMap linkInLineInfo = new YSSensMap();
                    linkInLineInfo.put("mod", modObj);
                    linkInLineInfo.put("links", links);
                    linkData.add(linkInLineInfo);
                }
            }
        } else {
            // LinkDataがYSSensListでない場合
            SdkUtils.logError("SmartSensorError: Please check linkData.");
            linkData = null;
        }

        return linkData;
    }

    /** contextをセットする */
    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * viewのBeacon送信を行う
     * 
     * @param baseUrl
     *            logViewに渡す名前
     * @param keys
     *            全view共通のパラメータキー
     * @param linkData
     *            viewのlink情報
     */
    private void sendViewBeacon(String baseUrl, YSSensMap keys, YSSensList linkData) {
        // Beaconを送る対象を決定する
        long spaceId = this.getSpaceId();
        // A space ID of 0 means none was set at construction. View, click and event beacons all
        // stop at this check with only a log line.
        if (spaceId < 1) {
            SdkUtils.logError("SpaceID is empty. Beacon was not send.");
            return;
        }

        // SdkBeaconの生成準備
        if (linkData == null) {
            // normalizeLinkData returns null for missing or malformed linkData. An empty list
            // still lets the view beacon go out with page keys only.
            linkData = new YSSensList();
        }

        // 既存のkeysをYSSensPageParamsへ移動
        YSSensPageParams sndPageKeys = new YSSensPageParams();
        // Every page key value is sent as text: non-null values go through toString and null
        // becomes an empty string.
        for (Map.Entry<String, Object> entry : keys.entrySet()) {
            sndPageKeys.put(entry.getKey(), (entry.getValue() != null) ? entry.getValue().toString() : "");
        }

        // アクセス単位キーの追加
        sndPageKeys._put("A_sid", getAsid());

        // ProbeLinkDataを組み上げる
        ParamsList sndLinks = new ParamsList();
        // Each module map becomes one LinkModuleCreator. Entries that are not maps, or whose mod
        // is neither a String nor a map, are skipped.
        for (Object element : linkData) {
            if (!(element instanceof YSSensMap)) {
                continue;
            }

            YSSensMap dataLine = (YSSensMap) element;

            // Moduleの設定
            LinkModuleCreator lmc = new LinkModuleCreator();
            Object mod = dataLine.get("mod");

            if (mod instanceof String) {
                lmc.setModule((String) mod);
            } else if (mod instanceof YSSensMap) {
                YSSensMap modObj = (YSSensMap) mod;
                Object nameObj = modObj.get("name");

                if (nameObj instanceof String) {
                    Object modParams = modObj.get("params");

                    if (modParams instanceof YSSensMap) {
                        YSSensPageParams nparams = new YSSensPageParams();
                        for (Map.Entry<String, Object> entry : ((YSSensMap) modParams).entrySet()) {
                            nparams.put(entry.getKey(), entry.getValue());
                        }
                        lmc.setModuleWithParams((String) nameObj, nparams);
                    } else {
                        lmc.setModule((String) nameObj);
                    }
                }
            } else {
                continue;
            }
            // Linkの設定
            Object links = dataLine.get("links");
            if (links instanceof YSSensList) {
                for (Object link : (YSSensList) links) {
                    if (link instanceof String) {
                        lmc.addLink((String) link, null);
                    } else if (link instanceof YSSensMap) {
                        YSSensMap linkObj = (YSSensMap) link;
                        Object nameObj = linkObj.get("name");

                        if (nameObj instanceof String) {
                            Object linkParams = linkObj.get("params");

                            if (linkParams instanceof YSSensMap) {
                                YSSensPageParams lparams = new YSSensPageParams();
                                for (Map.Entry<String, Object> entry : ((YSSensMap) linkParams).entrySet()) {
                                    lparams.put(entry.getKey(), entry.getValue());
                                }
                                lmc.addLink((String) nameObj, lparams);
                            } else {
                                lmc.addLink((String) nameObj, null);
                            }
                        }
                    }
                }
            }
            // Moduleの保存
            sndLinks.add(lmc.build());
        }

        // Beaconの送信
        this.sensor.logView(baseUrl, spaceId, sndPageKeys, sndLinks);
    }

    /**
     * クリックした場合のBeacon送信を行う
     * 
     * @param keys
     *            全view共通のパラメータキー
     * @param clickInfo
     *            クリックのkey情報
     */
    private void sendClickBeacon(HashMap<String, String> keys, HashMap<String, String> clickInfo) {
        // Beaconを送る対象を決定する
        long spaceId = getSpaceId();
        if (spaceId < 1) {
            SdkUtils.logError("SpaceID is empty. Beacon was not send.");
            return;
        }

        // SdkBeaconの生成準備
        // 既存のkeysをYSSensPageParamsへ移動
        YSSensPageParams sndPageKeys = new YSSensPageParams();
        if (keys != null) {
            sndPageKeys.putAll(keys);
        }
        // アクセス単位キーの追加
        sndPageKeys._put("A_sid", getAsid());

        // The registered link number from clickInfo's "_p" goes in as the third argument, which
        // putClickFields stores under "_p".
        ClickParams sndClickParams = new ClickParams();
        // クリック情報を設定する
        sndClickParams.putClickFields(clickInfo.get("sec"), clickInfo.get("slk"), clickInfo.get("_p"));

        // pos is sent only when non-empty. sendClick turns a null pos into "", so a click without
        // a position carries no pos field.
        if (clickInfo.get("pos") != null && !"".equals(clickInfo.get("pos"))) {
            sndClickParams.put("pos", clickInfo.get("pos"));
        }
        // Beaconの送信
        sensor.logClick(spaceId, sndPageKeys, sndClickParams);
    }

    /**
     * アプリIDをセットする
     * 
     * @param appId
     *            アプリケーションID
     */
    private void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * 宛先のスペースIDをセットする
     * 
     * @param spaceId
     *            宛先のスペースID
     */
    private void setSpaceId(String spaceId) {
        // Long.parseLong throws NumberFormatException for non-numeric text such as "12a". It is
        // not caught here, so it propagates out of the constructor.
        if (YSmartSensor.isEmpty(spaceId)) {
            SdkUtils.logError("SpaceID is empty.");
        } else {
            this.spaceId = Long.parseLong(spaceId);
        }
    }

    /**
     * 送信ログ出力タスクを投げる
     *
     * @param subject タスク内容
     * @param body タスク情報
     */
    private void postTask(String subject, String body) {

        // Tasks are posted only after the config has started and log reporting is on. The public
        // callers already check isLogReport, so here the started state is what decides.
        if (!config.isStarted()) {
            return;
        } else if (!config.isLogReport()) {
            return;
        }

        // Posting to the main looper runs ToastLogTask on the UI thread whatever the calling
        // thread. The task receives the stored context and space ID.
        new Handler(Looper.getMainLooper()).post(new ToastLogTask(context, spaceId, subject, body));
    }

    /**
     * イベントのBeacon送信を行う
     * 
     * @param eventName
     *            イベント名
     * @param extra
     *            拡張情報
     */
    private void sendEventBeacon(String eventName, HashMap<String, String> extra) {
        // Beaconを送る対象を決定する
        long spaceId = getSpaceId();
        if (spaceId < 1) {
            SdkUtils.logError("SpaceID is empty. Beacon was not send.");
            return;
        }

        // SdkBeaconの生成準備
        // 既存のkeysをYSSensPageParamsへ移動
        YSSensPageParams sndPageKeys = new YSSensPageParams();
        if (extra != null) {
            sndPageKeys.putAll(extra);
        }

        // アクセス単位キーの追加
        sndPageKeys._put("A_sid", getAsid());

        // Beaconの送信
        sensor.logEvent(eventName, spaceId, sndPageKeys);
    }

    /** アクセス単位IDをセットする */
    private void setAsid(String value) {
        this.asid = value;
    }

    /** contextを取得する */
    private Context getContext() {
        return this.context;
    }

    /** スペースIDを取得する */
    private long getSpaceId() {
        return this.spaceId;
    }

    /** アクセス単位IDを取得する */
    private String getAsid() {
        return this.asid;
    }

    /** アクセス単位IDを生成する */
    private void generateAsid() {
        // Builds 24 characters from a 62-character alphabet: six random non-negative ints, each
        // read as four base-62 digits, lowest first. A chunk of 63 yields digits 1, 1, 0, 0,
        // giving "bbaa". Only the lowest four digits of each chunk are used.
        String value = "";
        try {
            long seed = System.nanoTime() * System.currentTimeMillis();
            seed = seed % Long.MAX_VALUE;

            Random random = new Random();
            random.setSeed(seed);

            String charsets = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            int division = charsets.length();

            for (int i = 0; i < 6; i++) {
                int chunk = random.nextInt(Integer.MAX_VALUE);
                for (int j = 0; j < 4; j++) {
                    int idx = chunk % division;
                    chunk /= division;

                    value += String.valueOf(charsets.charAt(idx));
                }
            }
        } catch (Exception ex) {
            // タイムスタンプにフォールバック
            SdkUtils.logException("YSSensBeaconerImple.genAsid", ex);
            // On any exception the ID falls back to the current time in milliseconds, so A_sid
            // becomes decimal digits instead of 24 mixed characters.
            value = String.valueOf(System.currentTimeMillis());
        }
        this.setAsid(value);

    }

    //=== 内部処理ここまで

    //=== 以降 公開API

    /**
     * クリックした場合のBeacon送信を行う
     * 
     * @param mod
     *            モジュール名
     * @param sec
     *            セクション
     * @param slk
     *            slk
     * @param pos
     *            位置情報
     * @param params
     *            パラメータマップ
     */
    public void sendClick(String mod, String sec, String slk, String pos, HashMap<String, String> params) {
        // A null sec or slk drops the click with a log line. A null pos becomes "", so
        // registerLink and the empty-pos check in sendClickBeacon treat it as no position.
        if (sec == null) {
            SdkUtils.logError("SmartSensorError: Please check sec.");
            return;
        } else if (slk == null) {
            SdkUtils.logError("SmartSensorError: Please check slk.");
            return;
        } else if (pos == null) {
            pos = "";
        }

        // キーのバリデーション
        if (params != null) {
            // Keys are removed through the key-set iterator, which deletes them from the caller's
            // own map, so the caller sees the filtered params afterwards.
            Iterator<String> iter = params.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();

                if (!UltUtil.validateParamKey(key)) {
                    iter.remove();
                }
            }
        }

        // PosParam使用時のimp+Click数を確認
        HashMap<String, String> clickInfo = new HashMap<String, String>();
        clickInfo.put("sec", sec);
        clickInfo.put("slk", slk);
        clickInfo.put("pos", pos);
        // Click counts share the section register with views. If a view registered module "top"
        // with link "a" at pos "1" as its second link, a click with sec "top", slk "a", pos "1"
        // sends _p "2". An unseen pair is appended and gets the next number.
        clickInfo.put("_p", String.valueOf(this.registerLink(sec, slk, pos))); // posが利用された回数を取得してプロパティに設定

        // デバッグログの表示
        if (this.config.isLogReport()) {
            this.postTask("Click", ToastLogTask.formatPageEvent(sec, slk, pos, params));
        }

        // Beaconを送信する
        this.sendClickBeacon(params, clickInfo);
    }

    /**
     * カスタムイベント送信 Beaconを送信する
     * 
     * @param eventName
     *            イベント名
     * @param params
     *            パラメータ
     */
    public void sendEvent(String eventName, HashMap<String, String> params) {
        // Only a null name is rejected; an empty string passes.
        if (eventName == null) {
            SdkUtils.logError("eventName is empty. Beacon was not sent.");
            return;
        }

        // キーのバリデーション
        if (params != null) {
            Iterator<String> iter = params.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();

                // Event keys must pass both validateKey and validateParamKey, unlike click and
                // view keys, which need only validateParamKey. Failing keys are removed from the
                // caller's map.
                if (!UltUtil.validateKey(key) || !UltUtil.validateParamKey(key)) {
                    iter.remove();
                }
            }
        }

        // デバッグログの表示
        if (this.config.isLogReport()) {
            this.postTask("Event", ToastLogTask.formatEvent(eventName, params));
        }
        this.sendEventBeacon(eventName, params);
    }

    /**
     * Module要素配列のView Beaconを送信するAPI
     * 
     * @param spaceId
     *            spaceId
     * @param moduleList
     *            ModuleListを配列で格納する
     * @param params
     *            View要素に付加される任意のパラメータ
     */
    public void sendViewWithLinks(String spaceId, YSSensList moduleList, HashMap<String, String> params) {

        // View要素にパラメータがないならnewする
        if (params == null) {
            // A null params map becomes empty, so the view still sends with A_sid as its only page
            // key.
            params = new HashMap<String, String>();
        }

        // Viewにつけくわえる要素を登録する
        // 値がnullなら空文字が入る
        YSSensMap keys = new YSSensMap();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            keys.put(entry.getKey(), entry.getValue() != null ? entry.getValue() : "");
        }

        YSSensMap viewData = new YSSensMap();
        viewData.put("linkData", moduleList);
        viewData.put("keys", keys);

        // The spaceId text is passed to sendView, which hands it to logView as the name argument.
        // The beacon's destination still comes from the space ID set at construction.
        this.sendView(spaceId, viewData);
    }

    /**
     * View Beaconを送信するAPI
     *
     * @param spaceId spaceId
     * @param viewData ViewDataをmapで格納する
     */
    public void sendView(String spaceId, YSSensMap viewData) {

        // デバッグログ表示
        if (this.config.isLogReport()) {
            // Logging runs before the null check, so formatLinkInfo can receive a null viewData.
            this.postTask("View", ToastLogTask.formatLinkInfo(viewData));
        }

        // Viewにつけくわえる要素を登録する
        YSSensMap keys = new YSSensMap();
        if (viewData == null) {
            viewData = new YSSensMap();
        }
        Object keysobj = viewData.get("keys");
        // When keys is a map, it is used as is and invalid keys are deleted from the caller's map.
        // Any other value leaves an empty keys map.
        if (keysobj instanceof YSSensMap) {
            keys = (YSSensMap) keysobj;

            Iterator<String> iter = keys.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();

                if (!UltUtil.validateParamKey(key)) {
                    iter.remove();
                }
            }
        }

        // A missing linkData reaches normalizeLinkData as null, which logs an error and returns
        // null. sendViewBeacon then sends the view with no modules.
        YSSensList linkData = normalizeLinkData(viewData.get("linkData"));

        // Beacon送信実行
        this.sendViewBeacon(spaceId, keys, linkData);
    }

//=== ここまで 公開API
}
