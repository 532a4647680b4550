/*
 * Collects log records into a JSON payload, attaches a shared set of device and app attributes,
 * optionally gzips it, wraps it in a query string and POSTs it with HttpURLConnection to a
 * configurable host. sendAsync queues a task on a thread pool that runs sendLogs. sendLogs calls
 * postLogs and, on success, deletes the sent entries from the EventBuffer by their indices, then
 * clears the static sending flag. The attribute object batchParams is static and guarded by
 * batchLock; initBatchParams creates it lazily, and addBatchParam and the ad-id and device-id
 * steps at the start of each post extend it.
 */
package jp.co.weltalin.android.yssens;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtained as a lazily created singleton through getInstance; the host, shared attributes and
 * sending flag are static, so every instance shares them.
 */
class LogSender {
	protected static LogSender instance = null;
	
	/**
	* ログの送信時に付与する付加情報
	*/
	private static JSONObject batchParams = null;
	
	/**
	 * Guards the puts into batchParams and its placement into the outgoing payload; the null
	 * checks that trigger initialization run outside it.
	 */
	private static final Object batchLock = new Object();
	
	/**
	* ログ送信処理が実行中か否か
	*/
	private static volatile boolean sending = false;
	
	/**
	 * Guards the sending flag in setSending and isSending, in addition to its volatile
	 * declaration.
	 */
	private static final Object sendingLock = new Object();
	
	/**
	 * Taken from SensCore at construction; supplies context, transport, debug, compression and
	 * send-strategy settings, and receives the listener callback after a post.
	 */
	private SensCore config = null;
	
	private LinkedBlockingQueue<Runnable> queue = null;
	private ThreadPoolExecutor executor = null;
	
	/**
	* 送信先のYQLサーバーのホスト名
	*/
	private static String host = "log-collector.example";
	
	/**
	* SDKのバージョンを表す文字列
	*/
	private static final String sdkVersion = YSmartSensor.getSdkVersion();
	
	/**
	 * Recreated on each postLogs call on API 14 and above and read by addAdIdParams; below that
	 * level it stays null, so no ad-id keys are added.
	 */
	AdvertisingIdFetcher adIdProvider; 
	
	/**
	* コンストラクタ
	*/
	public LogSender() {
		// If SensCore.getInstance throws, the error is only logged and config, queue and executor
		// stay null; sendAsync then ends up in its catch.
		try {
			this.config = SensCore.getInstance();
			this.queue = new LinkedBlockingQueue<Runnable>();
			// Because the queue is unbounded, ThreadPoolExecutor never starts more than the two
			// core threads; further tasks wait in the queue.
			this.executor = new ThreadPoolExecutor(2, 4, 90, TimeUnit.SECONDS, queue);
		} catch(Exception e) {
			SdkUtils.logError(SdkUtils.getStackTraceString(e));
		}
	}
	
	static LogSender getInstance() {
		if(LogSender.instance == null) {
			LogSender.instance = new LogSender();
		}
		return LogSender.instance;
	}
	
	/**
	* ログ送信処理の実行状態のセットを行う
	* @param isSending ログ送信処理が実行中か否か
	*/
	protected static void setSending(boolean isSending) {
		synchronized(sendingLock) {
			sending = isSending;
		}
	}
	
	/**
	* ログ送信処理の実行状態を取得する
	* @return ログ送信処理が実行中か否か
	*/
	protected static boolean isSending() {
		synchronized(sendingLock) {
			return sending;
		}
	}
	
	/**
	 * initBatchParams後にAdvertisingIDをParamsに追加する
	 */
	private void addAdIdParams(){
		
		// The base attribute set is built first if it does not exist yet, so the ad-id keys are
		// never put into a null reference.
		if(batchParams == null) {
			this.initBatchParams();
		}
		
		synchronized(batchLock) {	
			try {
				String adId = null;
				Boolean isLimitAdTrackingOn = null;
				if(adIdProvider != null){
					adId = adIdProvider.getAdvertisingId();
					isLimitAdTrackingOn = adIdProvider.getLimitAdTracking();
				}
				// Both keys are written only when an id is present and the limit flag is known;
				// otherwise values written by an earlier post remain.
				if (SdkUtils.isNotEmpty(adId) && isLimitAdTrackingOn != null){
					batchParams.put("_diaidu", adId);
					batchParams.put("_diaidoo", UltUtil.onOff(isLimitAdTrackingOn));
				}
			} catch (Exception e) {
				SdkUtils.logError("batch params 作成失敗(GooglePlayService AdvertisingID)（ログの送信処理は継続されます）");
				SdkUtils.logError(SdkUtils.getStackTraceString(e));
			}
		}
	}
	
	/**
	* batchParamsにdUIDを追加する
	*/
	private void addDuidParam() {
		if(batchParams == null) {
			this.initBatchParams();
		}
		
		synchronized(batchLock) {
			try {
				// The device id is read on every post and replaces any earlier _duid value; a
				// failure is logged and the post continues without it.
				DeviceIdStore idStore = new DeviceIdStore(this.config.context);
				batchParams.put("_duid", idStore.getDuid());
			} catch(Exception e) {
				SdkUtils.logError("updateBatchParams 失敗（ログの送信処理は継続されます）");
				SdkUtils.logError(SdkUtils.getStackTraceString(e));
			}
		}
	}
	
	/**
	* HTTPのレスポンスステータスは本メソッドを使用して取得する。
	* @param connection HttpURLConnection
	* @return HTTPのレスポンスステータス
	* @throws IOException IOException
	*/
	int getResponseCode(HttpURLConnection connection) throws IOException {
		// postLogs reads the status only through this method; asking the connection for it also
		// completes the request if it has not been sent yet.
		return connection.getResponseCode();
	}
	
	/**
	* POSTでアクセスするURLを作成する
	* @return POSTでアクセスするURL
	*/
	String buildUrl(String compress) {
		StringBuilder requestUrl = new StringBuilder(256);
		
		if(this.config.isSecureTransport()) {
			requestUrl.append("https://");
		} else {
			requestUrl.append("http://");
		}
		requestUrl.append(LogSender.host);
		requestUrl.append("/v1/public/yql");
		requestUrl.append("?format=json");
		
		// for debug mode
		requestUrl.append("&debug=");
		requestUrl.append(this.config.getYqlDebugFlag());
		requestUrl.append("&diagnostics=");
		requestUrl.append(this.config.getYqlDebugFlag());
		
		requestUrl.append("&yhlCompressed=");
		// compress holds the flag returned by compress(): "1" when the payload was gzipped, "0"
		// when it is plain JSON.
		requestUrl.append(compress);
		requestUrl.append("&yhlURLEncoded=0");
		requestUrl.append("&yhlClient=");
		requestUrl.append("app");
		requestUrl.append("&yhlVer=");
		requestUrl.append(2);
		// Without a context the aid parameter is left out entirely.
		if(this.config.context != null) {
			// パッケージ名を追加
			requestUrl.append("&aid=");
			requestUrl.append(config.context.getPackageName());
		}
		
		return requestUrl.toString();
	}
	
	/**
	* ログの送信時の付加情報にパラメータを追加する
	* @param key Key
	* @param value Value
	* @return 追加したパラメータの送信設定が成功したか否か
	*/
	boolean addBatchParam(String key, String value) {
		boolean ready = false;
		// A pair is accepted only when both strings are non-empty and the key passes both UltUtil
		// checks; a rejected pair returns false and leaves batchParams untouched.
		if(SdkUtils.isNotEmpty(key) && SdkUtils.isNotEmpty(value) && UltUtil.validateKey(key) && UltUtil.validateParamKey(key)) {
			if(LogSender.batchParams == null) {
				// パラメータが存在しない場合は初期化処理を行う
				this.initBatchParams();
			}
			
			try {
				synchronized(batchLock) {
					LogSender.batchParams.put(key, value);
				}
				ready = true;
			} catch (Exception e) {
				SdkUtils.logError("batch params 作成失敗（ログの送信処理は継続されます）");
				SdkUtils.logError(SdkUtils.getStackTraceString(e));
			}
		}
		return ready;
	}
	
	/**
	 * ログの送信処理を非同期に実行する
	 * @param array ログ送信用リクエストパラメータが格納されたJSON配列
	 * @param index 各パラメータのインデックス
	 * @return 送信成功したか否か
	 */
	boolean sendAsync(final JSONArray array, final ArrayList<Integer> index) {
		// Returns as soon as the task is queued; the task calls sendLogs without the login
		// requirement, and anything it throws is logged so the worker thread keeps running.
		try {
			SdkUtils.logDebug("ログ送信処理をキューに追加します");
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try{
						sendLogs(array, index, false);
					}catch(Throwable t){
						SdkUtils.logError(SdkUtils.getStackTraceString(t));
					}
				}
			});
		} catch (Throwable t) {
			// Reached when the executor rejects the task or is null after a failed constructor;
			// sendLogs will not run to clear the flag, so it is cleared here.
			SdkUtils.logError("ログ送信出来ませんでした");
			LogSender.setSending(false);
		}
		// The result is true in every case; the outcome of the send is not reported to the caller.
		return true;
	}
	
	
	/**
	* @param array ログ送信用リクエストパラメータが格納されたJSON配列
	* @param index 各パラメータのインデックス
	* @return リクエスト処理が成功したか否か
	*/
	boolean sendLogs(JSONArray array, ArrayList<Integer> index, boolean requireLogin) {
			boolean isSuccess = false;
			try {	
				// postLogs returns true for status 200 and for 400 to 499; only then are the
				// buffered entries named by index removed.
				if(postLogs(array, requireLogin)) {
					
					// 送信成功したのでインデックスと対応する各ログを削除する。
					SdkUtils.logDebug("ログ送信に成功したのでデータを削除します");
					// Deletion needs both a send strategy and an index list; the strategy is cast
					// to EventBuffer, so a strategy of another type throws here and is caught
					// below.
					if(this.config.getSendStrategy() != null) {
						if(index != null) {
							((EventBuffer)(this.config.getSendStrategy())).delete(index);	
						}
					}
					
				} else {
					SdkUtils.logDebug("ログ送信に失敗したのでデータは削除しません");
				}
				// isSuccess becomes true whether or not postLogs succeeded; it is false only when
				// an exception escapes this block.
				isSuccess = true;
			} catch(Exception e) {
				SdkUtils.logError("ログ送信出来ませんでした");
				isSuccess = false;
			}
			// Runs on every path through this method, so the flag is cleared after success,
			// failure and exceptions alike.
			LogSender.setSending(false);
			return isSuccess;
	}
	
	/**
	* 各種ログのPOST処理を行う
	* @param array ログ送信用リクエストパラメータが格納されたJSON配列
	* @return ログ送信処理が成功したか否か
	*/
	protected boolean postLogs(JSONArray array, boolean requireLogin) {
		boolean isSuccess = false;
		JSONObject result = null;
		String startTime    = Long.toString(System.currentTimeMillis());
		HttpURLConnection connection = null;
		BufferedOutputStream output = null;
		BufferedInputStream input = null;
		try {
			SdkUtils.logDebug("ログ送信処理実行開始 " + startTime);
			SdkUtils.logDebug("送信ログ数: " + Integer.toString(array.length()));
			
			// The advertising id is fetched synchronously on this worker thread for each post, and
			// only on API 14 or newer.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				adIdProvider = new AdvertisingIdFetcher();
				adIdProvider.fetchAdvertisingId();
				addAdIdParams();
			}
			
			addDuidParam();
			
			// 各ログの値とオブジェクトパラメータを設定する。
			JSONObject logs = new JSONObject();
			// r holds the record array and bp the shared attribute object; if a put fails, the
			// error is logged and the payload goes out with whatever keys were already set.
			try {
				logs.put("r", array);
				synchronized(batchLock) {
					logs.put("bp", LogSender.batchParams);
				}
			} catch(Exception e) {
				SdkUtils.logError(SdkUtils.getStackTraceString(e));
			}
			
			// ログを設定値に応じて圧縮する
			String[] compressResult = this.compress(logs.toString(), this.config.getCompression());
			// compress does not throw: on failure it returns the original JSON with flag "0", so
			// the request still goes out uncompressed.
			String compressLog = compressResult[0];
			String compressFlag = compressResult[1];
			
			// YQLクエリーを作成する
			StringBuilder yql = new StringBuilder();
			// The payload sits between single quotes as the value of a; the whole query then
			// becomes the form field q below.
			yql.append("SELECT * FROM s WHERE a = '").append(compressLog).append("'");
			SdkUtils.logDebug("送信ログクエリ: " + yql.toString());
			
			// リクエスト先URLを作成する
			String requestUrl = this.buildUrl(compressFlag);
			SdkUtils.logDebug("送信先URL: " + requestUrl);
			
			// openConnection does not contact the server; the connection is made when the output
			// stream or the response code is first requested.
			connection = (HttpURLConnection)(new URL(requestUrl).openConnection());
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			// ユーザーエージェントを設定する
			String userAgent = SdkUtils.getUserAgent();
			if(userAgent != null) {
				connection.setRequestProperty("User-Agent", userAgent);
			}
			
			String requestHeaders = "";
			
			// クッキーを設定する
			ArrayList<String> cookies = new ArrayList<String>();
			// Each build-info entry becomes key=value, and the entries are joined with ';' into
			// one Cookie header, e.g. entries a=1 and b=2 give a=1;b=2.
			for(Map.Entry<String, String> entry : SdkUtils.getBuildInfoParams().entrySet()) {
				cookies.add(entry.getKey() + "=" + entry.getValue());
			}
			
			if(cookies.size() > 0) {
				connection.setRequestProperty("Cookie", SdkUtils.join(cookies, ';'));
				requestHeaders += "[Cookie] " + cookies + "\n";
			}
			
			// アクセストークンが取得されていれば、アクセストークンを設定する
			String accessToken = SdkUtils.getAccessToken();
			if(SdkUtils.isNotEmpty(accessToken)) {
				connection.setRequestProperty("Authorization", "Bearer " + accessToken);
				// Only a masked form of the token goes into the debug header log.
				requestHeaders += "[Authorization] Bearer ***\n";
			}
			
			SdkUtils.logDebug("送信ヘッダ: " + requestHeaders);
			
			
			// When login is required and no token exists, this returns false before any stream is
			// opened, so nothing is sent; the finally block still disconnects and listeners are
			// not notified.
			if(requireLogin && !SdkUtils.isNotEmpty(accessToken)) {
				connection.disconnect();
				isSuccess = false;
				SdkUtils.logDebug("ログアウト状態なのでログは送信されませんでした。");
				return isSuccess;
			} else {
				result = new JSONObject();
				output = new BufferedOutputStream(connection.getOutputStream());
				// URLEncoder form-encodes the query, e.g. a space becomes + and a single quote
				// %27, so the body is plain ASCII and getBytes gives the same bytes under any
				// default charset.
				String body = "q=" + URLEncoder.encode(yql.toString(), "UTF-8");
				output.write(body.getBytes());
				output.close();
				
				final int responseStatus = this.getResponseCode(connection);
				String response = "";
				SdkUtils.logDebug("HTTPレスポンスステータス : " + Integer.toString(responseStatus));
				// Status mapping: 500 and above fail, so the entries are kept; 400 to 499 count as
				// success, so sendLogs deletes them; 200 succeeds; any other status below 400
				// fails.
				if(responseStatus >= HttpURLConnection.HTTP_BAD_REQUEST) {
					if(responseStatus >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
						isSuccess = false;
						SdkUtils.logError("サーバーでエラーが発生しました");
					} else if(responseStatus >= HttpURLConnection.HTTP_BAD_REQUEST) {
						isSuccess = true;
						SdkUtils.logError("リクエストが不正です");
					}
					// Error responses are read from the error stream, since getInputStream throws
					// for statuses of 400 and above.
					input = new BufferedInputStream(connection.getErrorStream());
				} else {
					if(responseStatus == HttpURLConnection.HTTP_OK) {
						isSuccess = true;
					} else {
						isSuccess = false;
						SdkUtils.logError("リクエストに失敗しました");
					}
					input = new BufferedInputStream(connection.getInputStream());
				}
				
				int readByte = 0;
				byte[] buffer = new byte[1024];
				while((readByte = input.read(buffer)) != -1) {
					response += new String(buffer, 0, readByte);
				}
				input.close();
				SdkUtils.logDebug("HTTPレスポンス内容 : " + response);
				// The status is stored as a string; result reaches listeners only when the request
				// completes without an exception.
				result.put("status", Integer.toString(responseStatus));
				result.put("response", response);
				
			}
			
			SdkUtils.logDebug("ログを送信したのでコールバックを行います");
			this.config.notifyListeners(result);
			
			SdkUtils.logDebug("ログ送信処理実行終了 " + startTime);
		} catch(UnknownHostException e) {
			// Each catch logs and falls through to return isSuccess, which keeps any value set
			// before the exception, so a failure while reading the body after a 200 or 4xx still
			// returns true; listeners are skipped on all these paths.
			SdkUtils.logError("YQLへのデータ送信に失敗しました。存在しないサーバーを指定しています。");
			SdkUtils.logError(SdkUtils.getStackTraceString(e));
		} catch(UnsupportedEncodingException e) {
			SdkUtils.logError("YQLへのデータ送信に失敗しました。サポートしていないエンコーディングが指定されました。");
			SdkUtils.logError(SdkUtils.getStackTraceString(e));
		} catch(SSLException e) {
			SdkUtils.logError("YQLへのデータ送信に失敗しました。SSL証明書が不正です。");
			SdkUtils.logError(SdkUtils.getStackTraceString(e));
		} catch(IOException e) {
			SdkUtils.logError("YQLへのデータ送信に失敗しました");
			SdkUtils.logError(SdkUtils.getStackTraceString(e));
		} catch(JSONException e) {
			SdkUtils.logError("YQLへのデータ送信に失敗しました");
			SdkUtils.logError(SdkUtils.getStackTraceString(e));
		} catch(Exception e) {
			SdkUtils.logError("YQLへのデータ送信に失敗しました");
			SdkUtils.logError(SdkUtils.getStackTraceString(e));
		} finally {
			// Runs on every exit, including the early return when login is required.
			if(connection != null) {
				connection.disconnect();
			}
		}
		return isSuccess;
	}
	
	/**
	* ログを圧縮する
	* @param log ログ文字列
	* @param level 圧縮レベル
	* @return 0番目の要素はログ文字列（圧縮の成功有無に応じて圧縮後と圧縮前の文字列のいずれか）1番目の要素は圧縮の成功有無を表す文字列
	*/
	String[] compress(String log, int level) {
		// Example: at level 9 the UTF-8 bytes of the JSON are gzipped at best compression, encoded
		// by SdkUtils.toEncodedString and returned with flag "1"; if anything throws, the
		// unchanged log is returned with flag "0".
		String[] result = new String[2];
		
		result[0] = log; // デフォルトは圧縮前のログ文字列
		result[1] = "0"; // デフォルトは未圧縮
		
		try {
			ByteArrayOutputStream baos = null;
			GZIPOutputStream      gzos = null;
			
			byte[] b = log.getBytes("UTF-8");
			baos = new ByteArrayOutputStream(b.length);
			
			SdkUtils.logDebug("ログ圧縮レベル: " + Integer.toString(level));
			gzos = new GZIPOutputStream(baos) {
				{
					// GZIPOutputStream takes no level argument, so the anonymous subclass sets it
					// on the protected Deflater field def in its initializer.
					def.setLevel(level);
				}
			};
			
			gzos.write(b);
			// close finishes the deflate stream and writes the gzip trailer; reading toByteArray
			// before this would give incomplete data.
			gzos.close();
			baos.close();
			
			String stringGz = SdkUtils.toEncodedString(baos.toByteArray());
			
			result[0] = stringGz;
			result[1] = "1";
			
			SdkUtils.logDebug("圧縮前送信内容: " + log);
			SdkUtils.logDebug("圧縮後送信内容: " + result[0]);
		} catch(Exception e) {
			SdkUtils.logError("ログの圧縮に失敗しました");
			SdkUtils.logError(SdkUtils.getStackTraceString(e));
		}
		
		return result;
	}
	
	/**
	* ログの送信時の付加情報を初期化する
	*/
	synchronized void initBatchParams() {
		// Holds both the instance monitor and batchLock. It always builds a new object, so keys
		// added earlier by addBatchParam or the ad-id and device-id steps are lost when it runs
		// again.
		synchronized(batchLock) {
			LogSender.batchParams = new JSONObject();
			
			try {
				// 付加情報にタイムオフセットを追加する
				LogSender.batchParams.put("_tzoff", SdkUtils.getTimezoneOffset());
				// 付加情報にSDKのバージョン文字列を追加する
				LogSender.batchParams.put("_v", LogSender.sdkVersion);
				// The SDK version code is stored as a decimal string.
				LogSender.batchParams.put("_vc", Integer.toString(YSmartSensor.getSdkVersionCode()));
				// 付加情報にアプリ識別子(固定文字列app)を追加する
				LogSender.batchParams.put("apptype", "app");
				// 付加情報に端末のOS情報を追加する
				LogSender.batchParams.put("_os", "android");
				// 付加情報に端末のOSバージョンを追加する
				LogSender.batchParams.put("_osv", Build.VERSION.RELEASE);
				
				// 付加情報に端末のアプリパッケージ名を追加する
				if(this.config.context != null) {
					// App name, version code and package name are added only when SensCore holds a
					// context.
					LogSender.batchParams.put("_an", UltUtil.getAppName(this.config.context));
					LogSender.batchParams.put("_av", UltUtil.getAppVersionCode(this.config.context));
					LogSender.batchParams.put("aid", config.context.getPackageName());
				}
				LogSender.batchParams.put("appv", UltUtil.getAppVersion());
				

				// 端末メーカー・モデル・デバイス名を追加
				LogSender.batchParams.put("_dm", Build.MANUFACTURER);
				LogSender.batchParams.put("_dl", Build.MODEL);
				LogSender.batchParams.put("_dv", Build.DEVICE);

				// 画面サイズ
				LogSender.batchParams.put("_sr", UltUtil.getScreenSize());

				// 回線情報
				LogSender.batchParams.put("_mnc", UltUtil.getMnc());
				LogSender.batchParams.put("_mcc", UltUtil.getMcc());
				LogSender.batchParams.put("_nt", UltUtil.getPhoneType());

				// 言語・国
				LogSender.batchParams.put("_lo", Locale.getDefault().getLanguage());
				LogSender.batchParams.put("_dc", Locale.getDefault().getCountry());
				
				LogSender.batchParams.put("_gpv", UltUtil.getGooglePlayVersion());

				// 解像度
				LogSender.batchParams.put("dpr", UltUtil.getDensity());

			} catch (Exception e) {
				// A failure stops the remaining puts and keeps the keys set before it; sending
				// continues with that partial set.
				SdkUtils.logError("batch params 作成失敗（ログの送信処理は継続されます）");
				SdkUtils.logError(SdkUtils.getStackTraceString(e));
			}
		}
	}
	
	/**
	* 送信ホストを設定する
	* @param host 送信ホスト
	*/
	void setHost(String host) {
		// The names production, staging and development map to fixed hosts; any other non-empty
		// string is used as the host name itself, and null or empty restores the production host.
		// The value is static and read by every later buildUrl.
		if(SdkUtils.isNotEmpty(host)) {
			if(host.equals("production")) {
				LogSender.host = "log-collector.example";
			} else if(host.equals("staging")) {
				LogSender.host = "log-collector-staging.example";
			} else if(host.equals("development")) {
				LogSender.host = "log-collector-dev.example";
			} else {
				LogSender.host = host;
			}
		} else {
			LogSender.host = "log-collector.example";
		}
		
	}   
}
