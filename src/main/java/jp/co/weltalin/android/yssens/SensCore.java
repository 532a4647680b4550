/*
 * Process-wide singleton that holds SDK settings, adds device and app parameters to each log, and
 * routes it to an immediate send, a buffer or a direct asynchronous send. start must run first: it
 * sets the application context, LogSender and ParamRegistry and applies the Properties config.
 * Then, on a background thread, it creates the B cookie, picks a SQLite or in-memory EventBuffer,
 * reads the install time, logs automatic events and sets up DUIDs. Until that buffer exists,
 * logEvent sends each log directly and flush returns false. flush drains the buffer through
 * LogSender, guarded by LogSender's static sending flag, and moves the work off the main thread
 * when called there.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SDKの中核クラス。
 * 設定値の保持、共通パラメータの付与、ログのバッファリングと送信を行う。
 */
@SuppressWarnings("deprecation")
class SensCore {

	// context
	protected Context context;
	
	// 送信インターフェース
	private LogSender sender = null;
	// JSONオブジェクト通知用のsubject（オブザーバパターン）
	private JsonObservable observable;

	protected ParamRegistry storage = null;
	
	// private ゲッターで取得する設定値
	private String appSpaceId = "";
	private String customUserAgent = "";
	/**
	 * Batch send interval in seconds. setFlushFrequency accepts only values from flushLowerBound
	 * to flushUpperBound inclusive; otherwise this stays 20.
	 */
	private long minFlushFrequency = 20;
	private long flushLowerBound = 0;
	private long flushUpperBound = 40;
	/**
	 * No setter exists here, so the send timeout stays 60.
	 */
	private long sendTimeout = 60;
	private Integer maxDatabaseRows = 256;		// デフォルトでは 256 に設定しています.
	/**
	 * Passed to prepareToFlush as the size cap for one flush batch, 10 * 1024 = 10240.
	 */
	private Integer maxBufferSize = 10 * 1024; // 10 kb
	private Integer compressionMode = Deflater.DEFAULT_COMPRESSION;
	
	private boolean secureTransport = true;
	private String yqlServer = "production";
	private boolean yqlDebug = false;
	private boolean consoleLog = false;
	private boolean logReport = false;
	
	/**
	 * Read on start's background thread, so it is 0 until that thread reaches it.
	 */
	private long cookieTimestamp = 0L;
	
	// Timestamp of the last send attempt.
	private volatile long lastSendTime = 0L;
	
	// Keeps track of whether the SDK has been successfully initialized.
	private volatile boolean started = false;

	/**
	 * Volatile because start's background thread assigns it while logEvent and flush read it on
	 * other threads. Null means no buffer is available.
	 */
	private volatile EventBuffer sendStrategy = null;
	
	protected SensCore(){
	}
	
    /**
     * Set lazily by getInstance, which is synchronized so concurrent first calls share one
     * instance.
     */
    protected static SensCore instance = null;
    
    /**
     * インスタンス取得
     * @return インスタンス
     */
    static synchronized SensCore getInstance() {
        if (instance == null) {
            instance = new SensCore();
        }
        
        return instance;
    }

    /**
     * 外部からの設定のセット
     * @param configs 外部からの設定のセット
     */
	@SuppressWarnings("boxing")
	private void applyConfig(Properties configs){
		// The setters run in order inside one try, so a value that throws skips every setter after
		// it; those settings keep their earlier values. For example, a non-numeric row count fails
		// in Integer.valueOf. setYqlServer needs sender, which start assigns before calling this.
		if(configs != null){
		    try {
			    setMaxDatabaseRows(configs.get("CONFIG_KEY_MAX_DATABASE_BUFFER_ROWS"));
			    setFlushFrequency(configs.get("CONFIG_KEY_FLUSH_FREQUENCY_SECONDS"));
			    setConsoleLog(configs.get("CONFIG_KEY_CONSOLE_LOG"));
			    setAppSpaceId(configs.get("CONFIG_KEY_APP_SPACEID"));
				setCustomUserAgent(configs.get("CONFIG_KEY_CUSTOMUSERAGENT"));
				setCompression(configs.get("CONFIG_KEY_COMPRESSION"));
				setYqlServer(configs.get("CONFIG_KEY_YQL_SERVER_PRODUCTION"));
				setSecureTransport(configs.get("CONFIG_KEY_SECURE_TRANSPORT"));
				setYqlDebug(configs.get("CONFIG_KEY_YQL_DEBUG"));
				setLogReport(configs.get("CONFIG_KEY_LOG_REPORT"));
		    } catch(Exception e) {
		    	SdkUtils.logException("YSSensPrivate.setSDKConfigs", e);
		    }
		}
	}

	/**
	 * A missing key keeps the current value; hasAppSpaceId treats the empty default as unset.
	 */
	private String setAppSpaceId(Object appSpaceId) {
		if(appSpaceId != null) this.appSpaceId = appSpaceId.toString();
		return this.appSpaceId;
	}
	
	private String setCustomUserAgent(Object customUserAgent) {
		if(customUserAgent != null) this.customUserAgent = customUserAgent.toString();
		return this.customUserAgent;
	}
	
	// 圧縮レベルを設定する（9, 1 以外の値や未指定の場合は -1）
	private Integer setCompression(Object compressionMode) {
		// Unlike the other setters, a missing key resets this to the default instead of keeping
		// the old value. Non-numeric text throws NumberFormatException up to applyConfig.
		if(compressionMode != null){
			Integer compMode = Integer.valueOf(compressionMode.toString());
			if(compMode == Deflater.BEST_COMPRESSION){
				this.compressionMode = Deflater.BEST_COMPRESSION;
			}else if(compMode == Deflater.BEST_SPEED){
				this.compressionMode = Deflater.BEST_SPEED;
			}else{
				this.compressionMode = Deflater.DEFAULT_COMPRESSION;
			}
		}else{
			this.compressionMode = Deflater.DEFAULT_COMPRESSION;
		}
		
		return this.compressionMode;
	}
	
	private String setYqlServer(Object yqlServer) {
		if(yqlServer != null) this.yqlServer = yqlServer.toString();
		// Pushes the host to LogSender even when the key is absent, so the sender always gets the
		// current value, "production" by default.
		sender.setHost(this.yqlServer);
		return this.yqlServer;
	}
	
	// SDK設定にて調整を可能とするーイベントログ送信バッチの送信頻度を指定
	private long setFlushFrequency(Object flushFrequency){
		if(flushFrequency != null){
			long flush = Long.valueOf(flushFrequency.toString());// 範囲内の値のみ採用する
			// With bounds 0..40, "30" sets 30, while "50" or "-1" is ignored and the interval
			// stays 20. Non-numeric text throws up to applyConfig.
			if(flushLowerBound <= flush && flush <= flushUpperBound) minFlushFrequency = flush;
		}
		return minFlushFrequency;
	}
	
	// バッファに保持するイベントログの最大行数を設定
	private long setMaxDatabaseRows(Object maxDatabaseRows){
		// No range check is applied; the value only takes effect when initStrategy later builds a
		// buffer.
		if(maxDatabaseRows != null) this.maxDatabaseRows = Integer.valueOf(maxDatabaseRows.toString());
		return this.maxDatabaseRows;
	}
	
	private boolean setYqlDebug(Object flag){
		// => 1 ならばデバッグ発動
		if(flag != null && flag.toString().equals("1")){
			// This flag, like logReport and consoleLog, only ever switches on: a later "0" or a
			// missing key leaves an earlier true in place.
			yqlDebug = true;
		}
		return yqlDebug;
	}
	
	// ログレポートのフラグを設定（1 の場合に有効）
	private boolean setLogReport(Object logReport) {
		if(logReport != null && logReport.toString().equals("1")){
			this.logReport = true;
		}
		return this.logReport;
	}
	    
	// バッファされているイベントログを送信
	private void sendBufferedLogs(){
		// 送信するJSONオブジェクト配列を作る
		JSONArray logs = new JSONArray();

		// 送信後に消去するイベントログの ＩＤリスト
		ArrayList<Integer> rowIds = new ArrayList<Integer>();

		// 送信する JSONオブジェクト配列を用意
		sendStrategy.prepareToFlush(logs, rowIds, maxBufferSize);

		// 送信対象があれば送信、なければ送信中フラグを戻す
		if (hasEntries(logs)) {
			// The timestamp is kept in whole seconds, like every other write to lastSendTime.
			sender.sendAsync(logs, rowIds);
			lastSendTime = (System.currentTimeMillis() / 1000);
		} else {
			// flush set the sending flag before calling here. With nothing to send the flag must
			// be cleared, or every later flush would stop at isSending.
			LogSender.setSending(false);
		}
	}

	/**
	 * アクティブなネットワークの種別名を取得する
	 * @return ネットワーク種別名（取得できない場合は空文字列）
	 */
	private String getNetworkType(){
		
		String network = "";
		
		try {
			// The result stays "" unless the network is available, the ACCESS_NETWORK_STATE check
			// passes and an active network exists. Otherwise it is NetworkInfo's type name, such
			// as WIFI or MOBILE.
			if(isNetworkAvailable()){
				// ACCESS_NETWORK_STATE パーミッションの確認
				PackageManager pm = context.getPackageManager();
				if(pm != null){
					if(PackageManager.PERMISSION_DENIED == pm.checkPermission("android.permission.ACCESS_NETWORK_STATE", context.getPackageName())){
						SdkUtils.logError("ACCESS_NETWORK_STATE が許可されていません");
						return network;
					}else{
						
						//
						// WiFi と 携帯網のステータスが取れる
						//
						ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
						if(cm != null){
							NetworkInfo ni = cm.getActiveNetworkInfo();
							if(ni != null){
								
								// 接続方式
								network = ni.getTypeName();
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			network = "";
			SdkUtils.logError(SdkUtils.getStackTraceString(e));
		}
		
		return network;		
	}
	
	/**
	 * パラメータ群を内部セット「 "_" が頭に付く 」
	 * @param page ページパラメータ
	 */
	void addCommonParams(YSSensPageParams page){
		
		// network 接続状況
		boolean isOnline = isNetworkAvailable();
		String online = (isOnline) ? "on" : "off";
		// _put skips validation and drops empty values, so a null app name or version simply
		// leaves that key out of the page.
		page._put("_ol", online);
		
		if(isOnline){
			String networkType = getNetworkType();
			// _ct is added only when the device is online and the type name is non-empty.
			if(networkType != null && !networkType.equals(""))
				page._put("_ct", networkType);
		}
	
		// 端末向き
		String orientation = getOrientation();
		// Orientation is sent as the code "0", "1" or "9" produced by getOrientation.
		page._put("_do", orientation);
		
		// アプリ名
		String appName = UltUtil.getAppName(context);
		page._put("_an", appName);
		
		// アプリバージョン
		String versionCode = UltUtil.getAppVersionCode(context);
		page._put("_av", versionCode);
		String versionName = UltUtil.getAppVersion();
		page._put("appv", versionName);
		
		// OSバージョン
		String osVersion = Build.VERSION.RELEASE;
		page._put("_osv", osVersion);
	}

	// 監視者にJSONオブジェクトを通知する
	protected void notifyListeners(JSONObject jsonObj) {
		// observable is created by start, so notifications sent before start are dropped.
		if (observable != null) {
			observable.notifyListeners(jsonObj);
		}
	}

	/**
	 * ログを登録または送信する。
	 * <p>
	 * 即時送信の指定があれば即時に送信し、バッファが使える場合はバッファに登録、
	 * 使えない場合は即時に送信する。
	 * </p>
	 * @param type イベント種別
	 * @param spaceId スペースID
	 * @param pageParams ページパラメータ
	 * @param linkData リンクデータ
	 * @param keys 固有リンクパラメータ
	 * @param isImmediate 即時、送信を行うか否かのフラグ
	 * @return 登録・送信したEventがある場合は true、無い時はfalseを戻す。
	 */
	boolean logEvent(Event.EventType type, long spaceId, YSSensPageParams pageParams, 
		ParamsList linkData, ClickParams keys, boolean isImmediate) {
		boolean ret = false;
		
		try {
			// A null page gets a fresh YSSensPageParams so the common parameters are still
			// attached; otherwise the caller's own object receives the underscore keys.
			if(pageParams == null) {
				pageParams = new YSSensPageParams();
			}
			addCommonParams(pageParams);
			Event log = new Event();
			log.init(type, spaceId, pageParams, linkData, keys);
			
			if(isImmediate){
				// Immediate logs bypass the buffer, and ret is whatever sendLogs reports.
				JSONArray logArray = new JSONArray();
				logArray.put(log.toJson());
				ret = sender.sendLogs(logArray, null, true);
				SdkUtils.logDebug("新規ログ即時送信 : " + log.toJson().toString());
				
				// バッファに登録
			} else if(sendStrategy != null && sendStrategy.isAvailable()){
				sendStrategy.enqueue(log);
				ret = true;
				SdkUtils.logDebug("新規ログ登録 : " + log.toJson().toString());
				
				// バッファが使えなければ即時に送信（データ削除なし）
			} else {
				// Reached when no buffer exists yet, for example right after start before
				// initStrategy, or after clearStrategy or failed initialisation. Returns true once
				// the send is handed off, not when it is delivered.
				JSONArray logArray = new JSONArray();
				logArray.put(log.toJson());
				sender.sendAsync(logArray, null);
				lastSendTime = (System.currentTimeMillis() / 1000);
				SdkUtils.logDebug("新規ログ即時送信（バッファリングエラー） : " + log.toJson().toString());
				ret = true;
			}
		} catch (Exception e) {
			// Any failure, including one in addCommonParams or Event.init, is logged and reported
			// as false.
			SdkUtils.logError(SdkUtils.getStackTraceString(e));
		}
		return ret;
	}

	/**
	 * A null or zero-length array counts as empty, which makes sendBufferedLogs clear the sending
	 * flag.
	 */
	boolean hasEntries(JSONArray logs) {
		return logs != null && logs.length() != 0;
	}
	
	// 送信用のパラメータを登録する
	boolean storeKeyValue(String key, String value) {
		return sender.addBatchParam(key, value);
	}
	
	// Bクッキーがなければ生成する
	@SuppressWarnings("boxing")
	boolean ensureBCookie(Context context) {
		boolean ret = false;
		
		// Returns true only when YSSensPvRequest had no B cookie and a new one was generated by
		// this call.
		YSSensPvRequest pv = new YSSensPvRequest(context);

		if (pv.getBcookie() == null) {
			long spaceId = 2080370568L;
			pv.generateBCookie(Long.toString(spaceId));
			ret = true;
		}
		
		return ret;
	}

	/**
	 * SDKの起動処理。
	 * <ul>
	 *   <li>外部設定を適用し、バックグラウンドで初期化処理を行う。</li>
	 * </ul>
	 * @param context コンテキスト
	 * @param config 外部設定
	 */
	synchronized boolean start(Context context, Properties config){
		
		// Keeps the application context rather than the passed one, since this singleton outlives
		// any single component.
		this.context = context.getApplicationContext();
		// sender must be set before applyConfig, because setYqlServer calls sender.setHost.
		sender = LogSender.getInstance();
		storage = ParamRegistry.getInstance();
		
		// 外部設定を適用
		applyConfig(config);
		
		// Asynchronously generate BCookie (SDK) if necessary.
		Executors.newSingleThreadExecutor().execute(new Runnable() {
            public void run() {
				// These steps run after applyConfig, so initStrategy sees the configured
				// maxDatabaseRows. Any Throwable stops the remaining steps and is only logged,
				// which can leave sendStrategy null.
				try {
					// bCookiesを作成
					ensureBCookie(SensCore.this.context);
					
					// 送信ストラテジーを初期化
					initStrategy();
					
					// インストール時刻をセット
					cookieTimestamp = SdkUtils.getInstallTime(SensCore.this.context);
					
					// 自動イベントログを発行
					AutoEventLogger autoLog = new AutoEventLogger();
					autoLog.logAutoEvent();
					
	            	// DUIDの初期化
					DuidManager duids = new DuidManager(SensCore.this.context);
					duids.initDuid();
					
				} catch(Throwable th) {
			    	SdkUtils.logException("YSSensPrivate.start.thread.run", th);
				}
            };
        });
		
		// 最終送信時刻を現在時刻で初期化
		lastSendTime = System.currentTimeMillis()/1000;
		
		// started becomes true before the background initialisation finishes, so isStarted does
		// not mean a buffer is ready.
		observable = new JsonObservable();
		started = true;

		return true;
	}
	
	//コンソールログ設定
	protected boolean setConsoleLog(Object flag){
		if(flag != null && flag.toString().equals("1")){
			consoleLog = true;
		}
		return consoleLog;
	}
	
	boolean isStarted() {
		return started;
	}

	/**
	 * Initializes SQLite strategy.
	 * @return Returns true if strategy was created or false if failed to initialize SQLite or fallback strategy.
	 */
	boolean initStrategy() {
		// Tries the SQLite buffer first, then the in-memory one, both capped at maxDatabaseRows.
		// Returns false only when neither reports isAvailable, leaving sendStrategy null.
		sendStrategy = new SqliteEventBuffer(maxDatabaseRows);
		
		return (sendStrategy.isAvailable()) ? true : initFallbackStrategy();
	}
	
	boolean initFallbackStrategy() {
		sendStrategy = new InMemoryEventBuffer(maxDatabaseRows);
		boolean ret = true;
		
		if(sendStrategy.isAvailable()){
			ret = true;
		}else{
			sendStrategy = null;
			ret = false;
		}
		
		return ret;
	}

	/**
	 * After this call, logEvent sends each event directly and flush returns false until
	 * initStrategy runs again.
	 */
	void clearStrategy() {
		sendStrategy = null;
	}
	
	/**
	 * 送信処理。
	 * <p>
	 * 送信中でなければ送信中フラグを立て、バッファされたログを送信する。
	 * </p>
	 * @return ネットワークに接続されていて、送信ストラテジーがある場合 true
	 */
	synchronized boolean flush() {
		// Returns true when online with a buffer, even if a send is already running and nothing is
		// done. Returns false when offline, when there is no buffer, or on error.
		boolean ret = false;
		
		try {
			if (isNetworkAvailable()){
				if(sendStrategy != null) {
					ret = true;
					
					// flushが実行中の場合はなにもしない
					if (LogSender.isSending()) {
						// 送信中なので処理をやめる
						SdkUtils.logWarning("送信中です");
					// not flushing yet - set true to prevent others from reentrancy
					} else {
						// The flag is set under this method's lock before any thread starts, so a
						// second flush sees it at once. sendBufferedLogs clears it when there is
						// nothing to send, and the catch blocks clear it on failure.
						LogSender.setSending(true);
						
						// Network I/O is not allowed on Android's main thread, so sends started
						// there run on a one-off executor.
						if (Looper.myLooper() == Looper.getMainLooper()){

							// send using a background thread
							ExecutorService executor = Executors.newSingleThreadExecutor();
							executor.execute(new Runnable() {
					            public void run() {
					                try {
					                	sendBufferedLogs();
					                } catch(Throwable th) {
					                	LogSender.setSending(false);
					                    SdkUtils.logError(SdkUtils.getStackTraceString(th));
					                }
					            };
					        });
							// shutdown lets the already accepted task finish and then releases the
							// executor's thread.
							executor.shutdown();

						// the publisher’s thread is not running on the main thread, send synchronously
						} else {
							// Off the main thread, the send runs on the caller's thread while this
							// synchronized method still holds the lock.
							sendBufferedLogs();
						}
					}
				}
			}
		} catch (Throwable th) {
			LogSender.setSending(false);
            SdkUtils.logError(SdkUtils.getStackTraceString(th));
            ret = false;
		}
		return ret;
	}

	boolean hasAppSpaceId() {
		return SdkUtils.isNotEmpty(getAppSpaceId());
	}

	long getLastSendTime() {
		return lastSendTime;
	}
	
	// 端末の向き（縦持ち "0"、横持ち "1"、それ以外 "9"）
	protected String getOrientation(){
		// Any other orientation, or a failure reading resources (for example before start sets
		// context), leaves "9".
		String ret = "9";
		try {
			int configOri = context.getResources().getConfiguration().orientation;
			
			if (configOri == Configuration.ORIENTATION_PORTRAIT) {
				ret = "0"; // 縦持ち
			} else if (configOri == Configuration.ORIENTATION_LANDSCAPE) {
				ret = "1"; // 横持ち
			}
		} catch (Exception e) {
			SdkUtils.logError(SdkUtils.getStackTraceString(e));
		}
		return ret;
	}
	
	long getFlushFrequency(){
		return minFlushFrequency;
	}
	
	long getSendTimeout() {
		return sendTimeout;
	}

	Integer getCompression() {
		return compressionMode;
	}
	
	String getYqlDebugFlag() {
		return yqlDebug ? "true" : "false";
	}

	boolean isSecureTransport() {
		return secureTransport;
	}
	
	protected boolean setSecureTransport(Object flag){
		
		// 1 以外が指定された場合は false
		if(flag != null && !flag.toString().equals("1")){
			secureTransport = false;
		}
		else{
			// A missing key resets secure transport to true.
			secureTransport = true;
		}
		
		return secureTransport;
	}

	boolean isConsoleLog() {
		return consoleLog;
	}

	boolean isLogReport() {
		return logReport;
	}
	
	String getYqlServer() {
		return yqlServer;
	}
	
	String getAppSpaceId() {
		return appSpaceId;
	}

	String getCustomUserAgent() {
		return customUserAgent;
	}

	long getCookieTimestamp(){
		return cookieTimestamp;
	}

	Object getSendStrategy() {
		return sendStrategy; 
	}

	/**
	 * ネットワーク接続されているか判定する。
	 * @return ネットワークに接続されているか true   接続されていない時 false
	 */
	@SuppressWarnings("static-method")
	protected boolean isNetworkAvailable()
	{
		// Needs the context set by start; before that, the NullPointerException is caught and
		// false is returned. A denied ACCESS_NETWORK_STATE permission also gives false, and only
		// an active network that reports isConnected gives true.
		boolean ret = false;

		try{

			PackageManager pm = context.getPackageManager();
			if(pm != null){
				
				// ACCESS_NETWORK_STATE パーミッションの確認
				if(PackageManager.PERMISSION_DENIED == pm.checkPermission("android.permission.ACCESS_NETWORK_STATE", context.getPackageName())){
					SdkUtils.logError("ACCESS_NETWORK_STATE が許可されていません");
					return ret;
				}

				// ネットワークの設定状況を取得
				ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if(cm != null){
					NetworkInfo ni = cm.getActiveNetworkInfo();

					if (ni != null && ni.isConnected()) {
						return true;
					}
					else{
						ret = false;
					}
				}
			}
		}catch(Exception e){
			SdkUtils.logError(SdkUtils.getStackTraceString(e));
			ret = false;
		}
		
		return ret;
	}
}
