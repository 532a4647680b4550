/*
 * Shows a chat web page inside one tab of the parent TabActivity. The URL is chosen from a
 * notification flag, and the tab's new-item star is hidden on first open. While offline, it shows
 * a progress dialog and polls on Timer threads through checkNetwork and PollingTask, posting UI
 * work to a main-looper Handler and loading the page once a network appears. Once pollCount
 * reaches retryLimit, each further miss also posts an error toast. The WebView lives in a static
 * field so tryGoBack can step back through its history from outside. Links with the app's custom
 * scheme or the chat app's store page are handed to other activities instead of the WebView.
 */
package com.privinex.selene;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.privinex.selene.setting.DateUtil;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class TabChateeActivity extends BaseActivity {

	/**
	 * Static so that tryGoBack can reach it without an instance. loadPage assigns it and onDestroy
	 * clears it, and a null value also tells the progress dialog's dismiss listener that no page
	 * was set up.
	 */
	private static WebView chateeWebView;
	private final int layoutId = R.layout.activity_settings_webview;
	private ProgressDialog progressDialog = null;
	private Timer pollTimer = null;
    private ConnectivityManager connectivityManager = null;
    private Context context = null;
    private Handler handler = null;
    private String chateeUrl = null;
    private ViewGroup headerLayout = null;
    private TextView headerText = null;
    /**
     * Set when enabling JavaScript throws. It is never reset, so from then on every loadPage skips
     * the settings and URL load, and every onResume shows the read error and switches tabs.
     */
    private Boolean jsError = false;



    @Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        setHeader();
        // ネットワークのチェック
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        handler = new Handler(Looper.getMainLooper());
        context = this;

    	// The default page; only flag value 4 switches to the alternate URL below.
    	chateeUrl = "https://talk.example/web/selene";

        // 通知からの起動ページに応じてURLを変更し、フラグをクリア
        String chateePage = SeleneApplication.eventFlagDao.loadString("NOTIFICATION_BOOT_ACTIVITY", "0");

        // Values 1 through 4 each reset the flag to 0 so the next launch uses the default page;
        // any other value is left as stored.
        if("1".equals(chateePage)){
            SeleneApplication.eventFlagDao.save("NOTIFICATION_BOOT_ACTIVITY", "0");
        }else if("2".equals(chateePage)){
            SeleneApplication.eventFlagDao.save("NOTIFICATION_BOOT_ACTIVITY", "0");
        }else if("3".equals(chateePage)){
            SeleneApplication.eventFlagDao.save("NOTIFICATION_BOOT_ACTIVITY", "0");
        }else if("4".equals(chateePage)){
            chateeUrl = "https://talk.example/webpopular/selene";
            SeleneApplication.eventFlagDao.save("NOTIFICATION_BOOT_ACTIVITY", "0");
        }

    	// Defaults to true, so the star on the current tab view is hidden on the first open, and
    	// the stored false keeps this from running again. getParent() must be a TabActivity for
    	// the cast below.
    	if(SeleneApplication.eventFlagDao.loadBoolean("IS_TAB_CHATEE_OPEN", true)){
    		SeleneApplication.eventFlagDao.save("IS_TAB_CHATEE_OPEN", false);
        	TabActivity tabActivity = (TabActivity) getParent();
        	TabHost tabHost = tabActivity.getTabHost() ;
    		tabHost.getCurrentTabView().findViewById(R.id.tab_new_star).setVisibility(View.GONE);
    	}
    }

    @Override
    public void onResume() {
    	super.onResume();

    	// アクティビティ移動のイベント通知
    	FlurryWrap.onEvent("EVENT_ACTIVITY_GIRLS_TALK");

        // Counting starts from zero and the miss in onResume itself counts as 1. The first error
        // toast therefore comes from the ninth poll, about 54 seconds after resume (9 × 6000 ms).
        pollCount = 0;
        if(checkNetwork()){
            loadPage();
        }
        // jsError may have just been set by the loadPage call above, so a JavaScript failure is
        // reported on the same resume. The switch to the first tab is handed to STWorker with zero
        // delay instead of running inline.
        if(jsError) {
        	Toast.makeText(this, R.string.read_error, Toast.LENGTH_SHORT).show();
			STWorker.postDelayed(new Runnable() {
				@Override
				public void run() {
					TabActivity tabActivity = (TabActivity) getParent();
					TabHost tabHost = tabActivity.getTabHost();
					tabHost.setCurrentTab(0);
				}
			}, 0);
        } else {
			// ヘッダーを最前面に表示
			headerLayout.bringToFront();
			// アクティビティ移動のイベント通知
			FlurryWrap.onEvent("EVENT_ACTIVITY_LIKE");
			if (SeleneApplication.firstStart) {
				FlurryWrap.onEvent("EVENT_ACTIVITY_LIKE_FIRST");
			}
		}
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing the dialog and cancelling the pending poll on pause keeps the offline polling
        // from continuing while the activity is in the background.
        closeDialog();
        stopTimer();
        if(chateeWebView != null){
        	chateeWebView.stopLoading();
        	chateeWebView.destroyDrawingCache();
        }
    }

    @Override
    protected void onDestroy() {
        // The static reference is cleared after destroy so that tryGoBack and the dismiss listener
        // see no WebView.
        if(chateeWebView != null){
	    	chateeWebView.stopLoading();
	    	chateeWebView.destroyDrawingCache();
	    	chateeWebView.destroy();
	    	chateeWebView = null;
        }
    	super.onDestroy();
    }

    /**
     * Each miss bumps pollCount and schedules one PollingTask on a new single-shot Timer after
     * pollDelayMillis, cancelling the previous one. onResume resets pollCount.
     */
    private boolean checkNetwork(){
        boolean connected = true;
        // ネットワークのチェック
        NetworkInfo nwinfo = connectivityManager.getActiveNetworkInfo();
        if (nwinfo == null) {
            // ネットワーク未接続
            connected = false;
            startProgDialog();
            pollCount++;
            if(pollTimer != null)
            	pollTimer.cancel();
            pollTimer = new Timer();
            pollTimer.schedule(new PollingTask(), pollDelayMillis);
        }
        return connected;
    }

    /**
     * Runs on the Timer thread. Calling checkNetwork again schedules the next poll while still
     * offline, so polls chain until a network appears or stopTimer runs. A network found loads
     * the page.
     */
    private class PollingTask extends TimerTask {
        @Override
        public void run() {
            boolean connected = checkNetwork();
            // Still offline past the limit: the toast is posted to the main thread, while the next
            // poll, already scheduled by checkNetwork, stays pending.
            if (!connected && pollCount >= retryLimit) {
                showNetworkErrorToast();
            } else if (connected) {
                // The WebView and dialog must be touched on the main thread, so the work is posted
                // from the Timer thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // loadPage first: the dialog's dismiss shows the error while no WebView is set
                        loadPage();
                        closeDialog();
                    }
                });
            }
        }
    };

	/**
	 * Runs on each resume that has a network and from the poll once a network appears. Each call
	 * attaches a new client and reloads chateeUrl.
	 */
	private void loadPage(){
        // WebViewの表示
        chateeWebView = (WebView) findViewById(R.id.settings_webview);

    	chateeWebView.setWebViewClient(new WebViewClient(){

    		@Override
    		public void onPageStarted(WebView view, String url, Bitmap favicon) {
    			// Posted to the main thread. Because of startProgDialog's dialogShowing guard,
    			// only the first call in this activity's life actually builds a dialog.
    			super.onPageStarted(view, url, favicon);
    			// ローディング表示
    			handler.post(new Runnable() {
                    @Override
                    public void run() {
                    	startProgDialog();
                    }
                });
    		}

    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			boolean returnFlag = false;
                // Custom-scheme links are sent to an external activity. On success, the method
                // returns the superclass result, which is false for the default WebViewClient. The
                // WebView therefore also attempts the URL, and the resulting unsupported-scheme
                // error is the one onReceivedError ignores. If no activity handles the scheme,
                // true is returned.
                if(null != url && url.startsWith("com.cf.chatee://")){
                    Uri uri = Uri.parse(url);
                    returnFlag = true;
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                        return super.shouldOverrideUrlLoading(view, url);
                    } catch (ActivityNotFoundException e) {}
                }else if(null != url && url.startsWith("https://play.google.com/store/apps/details?id=com.privinex.chatee")){
                	Uri uri = Uri.parse(url);
                	String referrerString = uri.getQueryParameter("referrer");
                    openGooglePlayChatee(referrerString);
                    returnFlag = true;
                }
				return returnFlag;
            }

    		@Override
            public void onPageFinished(WebView view, String url) {
                // 画面表示完了したらプログレス解除
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    	closeDialog();
                    }
                });
            }

    		@Override
    		public void onReceivedError(WebView view, int errorCode,
    				String description, String failingUrl) {
    			// 未対応スキームのエラーは無視
    			if(errorCode != ERROR_UNSUPPORTED_SCHEME){
    				showNetworkErrorToast();
    			}
    		}
        });

        // Javascript有効化
        try{
        	chateeWebView.getSettings().setJavaScriptEnabled(true);
        }catch (NullPointerException e){
        	FlurryWrap.onError("TabChateeActivity", "setJavaScriptEnabled", e);
        	jsError = true;
        }

        if(!jsError) {

    		// Android 3.0〜4.1 の WebView から searchBoxJavaBridge_ を削除
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
    				Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN){
    			chateeWebView.removeJavascriptInterface("searchBoxJavaBridge_");
    		}

    	chateeWebView.getSettings().setUseWideViewPort(true);
    	chateeWebView.getSettings().setLoadWithOverviewMode(true);
        chateeWebView.setHorizontalScrollBarEnabled(false);  // 横スクロールバー削除
        chateeWebView.getSettings().setDomStorageEnabled(true);
        chateeWebView.setBackgroundColor(0x0);  // 背景なくす
        chateeWebView.setVerticalScrollbarOverlay(true);
        chateeWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);  // スクロールバー表示
        // The URL is loaded only after the client and settings are in place, so onPageStarted
        // fires on the configured client.
        chateeWebView.loadUrl(chateeUrl);
        }
	}

    private void showNetworkErrorToast() {
        // Posted to the main looper because callers include the Timer thread. When no WebView is
        // set, the dismiss inside closeDialog triggers the listener, which posts this again, so
        // the message can appear twice.
        handler.post(new Runnable() {
            @Override
            public void run() {
            	closeDialog();
                Toast toast = Toast.makeText(context,
                		context.getResources().getString(R.string.network_error_msg)
                		, Toast.LENGTH_LONG
                		);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

	private void closeDialog(){
		// Does nothing when no dialog has been created yet or it is already dismissed, so callers
		// need not track dialog state themselves.
		if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
		}
	}
	private boolean dialogShowing = false;
    private void startProgDialog(){
    	// dialogShowing is only ever set to true. Only the first call creates and shows a dialog;
    	// later calls, even after a dismiss, leave progressDialog unchanged.
    	if(!dialogShowing){
    		dialogShowing = true;
	  		progressDialog = new ProgressDialog(context);
	  	    progressDialog.setMessage(getResources().getString(R.string.networking_msg));
	  	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	  	    // However the dialog was dismissed, a null WebView at that moment means no page was
	  	    // set up, so the network error is shown.
	  	    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(chateeWebView == null){
						showNetworkErrorToast();
					}
				}
			});
	  	    progressDialog.show();
    	}
    }

    /**
     * Only the latest Timer needs cancelling: checkNetwork cancels each earlier one when it
     * creates its successor.
     */
    private void stopTimer() {
        if(pollTimer != null)
        	pollTimer.cancel();
        pollTimer = null;
    }

    private void setHeader(){
        // Cached in fields, so the views are looked up, and the header text is set, only once per
        // activity instance.
        if(headerLayout == null){
        	headerLayout = (ViewGroup) findViewById(R.id.header);
        }
        if(headerText == null){
    		headerText = (TextView) findViewById(R.id.header_text);
    		headerText.setTypeface(SeleneApplication.fontUzura);
    		// Each level of the xmlData lookup is null-checked; if any level is missing, the
    		// header keeps its layout text.
    		if(SeleneApplication.xmlData != null &&
    				SeleneApplication.xmlData.getInfo("verinfo") != null &&
    				SeleneApplication.xmlData.getInfo("verinfo").get("head") != null)
    			headerText.setText((CharSequence) SeleneApplication.xmlData.getInfo("verinfo").get("head"));
        }
    }

    /**
     * Returns false when no WebView exists or it has no history left, so the caller can handle
     * back itself.
     */
    public static boolean tryGoBack(){
    	if(chateeWebView != null && chateeWebView.canGoBack()){
    		chateeWebView.goBack();
    		return true;
    	}
    	return false;
    }
    private void openGooglePlayChatee(String referrerString){
    	try{
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		// A referrer taken from the clicked link is URL-encoded into the market URL; without
    		// one, a fixed referrer is used.
    		if(referrerString!=null){
    			intent.setData(Uri.parse("market://details?id=com.privinex.chatee&hl=ja&referrer="+Uri.encode(referrerString)));
    		}else{
    			intent.setData(Uri.parse("market://details?id=com.privinex.chatee&hl=ja&referrer=selene_chatee_post"));
    		}
            startActivity(intent);
    	}catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
    }

    private int retryLimit = 10;
    /**
     * pollCount is incremented on the Timer thread and read both there and in onResume. retryLimit
     * and pollDelayMillis together decide when the toast starts and how often checks run.
     */
    private int pollCount = 0;
    private int pollDelayMillis = 6000;
    private int ignoredErrorCode = -10;

	@Override
	protected String getYSSensBeaconerSpaceID() {
		return "YOUR_SPACE_ID";//SENSBEACON-SPACE-ID
	}

	@Override
	protected HashMap<String, String> getYSSensBeaconerPageParam() {
		 HashMap<String, String> map = new HashMap<String, String>();
		 map.put("pagetype","girlstalk");
		 map.put("conttype","message");
		 // The day count from DateUtil.getDaysFromInitActivate is sent as a decimal string
		 // alongside the fixed page and content types.
		 map.put("days", String.valueOf(DateUtil.getDaysFromInitActivate()));

		 return map;
	}
}
