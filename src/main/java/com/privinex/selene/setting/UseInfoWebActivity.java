/*
 * Shows one document in a WebView, chosen by a page-type extra, once a network connection exists.
 * onCreate reads the page type and fills the header. onResume resets the poll counter, then either
 * loads the page at once or, when no active network exists, shows a progress dialog and starts a
 * Timer that re-checks every six seconds through PollingTask. Polling gives up after maxPollCount
 * checks with an error toast that finishes the activity, while a successful check loads the page
 * on the main thread. The progress dialog, the timer and the WebView are shared fields that
 * onPause and onDestroy tear down.
 */
package com.privinex.selene.setting;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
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
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.privinex.selene.BaseActivity;
import com.privinex.selene.R;
import com.privinex.selene.SeleneApplication;

import java.util.Timer;
import java.util.TimerTask;

public class UseInfoWebActivity extends BaseActivity implements View.OnClickListener {
	private WebView webview;
	private final int layoutId = R.layout.activity_settings_webview;
	/**
	 * The check in onResume counts as the first poll, so the tenth check comes about 9 × 6 = 54
	 * seconds after resume; if the device is still offline then, the error shows and the screen
	 * finishes.
	 */
	private int maxPollCount = 10;
	private int pollDelayMillis = 6 * 1000;

	// Yahoo! JAPAN No.2898 Seleneについてのお問い合わせ
	private final String applisReportUrl = "https://m.yahoo-help.jp/app/ask/p/2898/form/applis-report";

	// ヤフーの利用規約
	private final String termsUrl = "https://docs.weltalin.co.jp/docs/info/terms/";

	// プライバシーポリシー
	private final String privacyUrl = "https://docs.weltalin.co.jp/docs/info/terms/chapter1.html#cf2nd";

	// ソフトウエア使用許諾
	private final String softwareUrl = "https://docs.weltalin.co.jp/docs/info/terms/chapter1.html#cf5th";

	// Seleneの著作権
	private final String copyrightUrl = "https://app.example/index.php/copyright";

	//ヤフーのコミュニティーガイド
	private final String communityGuideUrl = "https://docs.weltalin.co.jp/docs/info/terms/chapter1.html#cf3rd";

	public final static String INTENT_KEY_PAGE_TYPE = "intent_key_page_type";

	public final static int PAGE_TYPE_WISH = 0;
	public final static int PAGE_TYPE_TERMS = 1;
	public final static int PAGE_TYPE_PRIVACY = 2;
	public final static int PAGE_TYPE_SOFTWARE = 3;
	public final static int PAGE_TYPE_COPYRIGHT = 4;
	public final static int PAGE_TYPE_COMMUNITYGUIDE = 5;

	private ProgressDialog progressDialog = null;

	private Timer pollingTimer = null;

	private int pollCount = 0;

	/**
	 * Set on the first startProgDialog call and not cleared in this class, so each activity
	 * instance builds and shows at most one progress dialog; later calls, including those from
	 * onPageStarted, do nothing.
	 */
	private boolean dialogPending = false;

	private ConnectivityManager connectivityManager = null;

	private Context context = null;

	private Handler handler = null;

	private int pageType = PAGE_TYPE_TERMS;

	// ヘッダ
	private ViewGroup header = null;
	private TextView headerText = null;
	private ImageView headerBackButton = null;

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
		connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		handler = new Handler(Looper.getMainLooper());
		context = this;

		// Without extras pageType stays PAGE_TYPE_TERMS; with extras that lack the key,
		// Bundle.getInt returns 0, which is PAGE_TYPE_WISH.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pageType = extras.getInt(INTENT_KEY_PAGE_TYPE);
		}
		setHeader();
		// bringToFront raises the header above its sibling views in the same parent.
		header.bringToFront();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resetting here gives each resume a fresh run of maxPollCount checks.
		pollCount = 0;
		boolean isOnline = checkNetwork();
		if (isOnline) {
			loadPage();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closing the dialog and cancelling the timer here drops pending polls while the activity
		// is paused; onResume starts the check over.
		closeDialog();
		stopTimer();
		if (webview != null) {
			webview.stopLoading();
			webview.destroyDrawingCache();
		}
	}

	@Override
	protected void onDestroy() {
		// The WebView is stopped, destroyed and cleared before super.onDestroy.
		if (webview != null) {
			webview.stopLoading();
			webview.destroyDrawingCache();
			webview.destroy();
			webview = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 戻るボタン
		case R.id.header_btn_left:
			finish();
			break;
		}
	}

	private boolean checkNetwork() {
		boolean networkAvailable = true;
		// ネットワーク環境のチェック
		NetworkInfo nwInfo = connectivityManager.getActiveNetworkInfo();
		// A null active network means no connection, so the method counts one poll, replaces any
		// pending timer with a new one-shot Timer and returns false.
		if (nwInfo == null) {
			networkAvailable = false;
			startProgDialog();
			pollCount++;
			// ポーリング時間待った後に、ポーリング処理を行う
			if (pollingTimer != null) {
				pollingTimer.cancel();
			}
			pollingTimer = new Timer();
			pollingTimer.schedule(new PollingTask(), pollDelayMillis);
			return false;
		}
		return networkAvailable;
	}

	@SuppressLint("NewApi")
	private void loadPage() {
		// Reached from onResume and from PollingTask's posted runnable; each call looks up the
		// view and attaches a new client.
		webview = (WebView) findViewById(R.id.settings_webview);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// オーバーレイ・ローディング画面を表示
				handler.post(new Runnable() {
					@Override
					public void run() {
						startProgDialog();
					}
				});
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				boolean urlLoading = false;
				// For example, a link with path "/store/apps/details" and encoded query "id=x"
				// becomes a market-scheme URI "details?id=x" sent as ACTION_VIEW, and returning
				// true keeps the WebView from loading the web page. If no app handles it, the
				// exception is logged and the WebView still does not navigate.
				if (uri.getHost() != null && uri.getHost().startsWith("play.google.com")) {
					if (uri.getPath().startsWith("/store/apps/")) {
						// 遷移先が「play.google.com/store/apps/」で始まる場合

						// intent を作成する。
						try {
							// path の文字列を「play.google.com/store/apps/」の右側に置き換える。
							String marketURL = uri.getPath().substring(
									"/store/apps/".length());
							// クエリがあれば、クエリの文字列を結合する。
							if (uri.getEncodedQuery() != null) {
								marketURL += "?" + uri.getEncodedQuery();
							}
							// 遷移先URLをセットする
							Uri marketUri = Uri.parse("market://" + marketURL);
							Intent intent = new Intent(Intent.ACTION_VIEW,
									marketUri);

							UseInfoWebActivity.this.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}

						urlLoading = true;
					}
				}
				// For all other links the base class decides, which leaves loading to the WebView.
				if (urlLoading == false) {
					urlLoading = super.shouldOverrideUrlLoading(view, url);
				}

				return urlLoading;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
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
				// Any error reported through this callback ends the screen with the network error
				// toast.
				showNetworkErrorToast();
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			// remove the JavaScript interface these versions expose by default
			webview.removeJavascriptInterface("searchBoxJavaBridge_");
		}
		webview.setWebChromeClient(new WebChromeClient());
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webview.getSettings().setJavaScriptEnabled(true); // jsを有効にする
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(false);
		webview.loadUrl(getUrl());
	}

	private String getUrl() {
		// Unknown page types fall back to the terms document through this initial value.
		String loadUrl = termsUrl;
		switch (pageType) {
		case PAGE_TYPE_WISH:
			loadUrl = applisReportUrl;
			break;
		case PAGE_TYPE_TERMS:
			loadUrl = termsUrl;
			break;
		case PAGE_TYPE_PRIVACY:
			loadUrl = privacyUrl;
			break;
		case PAGE_TYPE_SOFTWARE:
			loadUrl = softwareUrl;
			break;
		case PAGE_TYPE_COPYRIGHT:
			loadUrl = copyrightUrl;
			break;
		case PAGE_TYPE_COMMUNITYGUIDE:
			loadUrl = communityGuideUrl;
			break;
		default:
			break;
		}
		return loadUrl;
	}

	private int getTitleRid() {
		// Terms and unknown page types keep this rule title.
		int titleRid = R.string.setting_useinfo_rule;
		switch (pageType) {
		case PAGE_TYPE_WISH:
			titleRid = R.string.setting_useinfo_wish;
			break;
		case PAGE_TYPE_TERMS:
			break;
		case PAGE_TYPE_PRIVACY:
			titleRid = R.string.setting_useinfo_privacy;
			break;
		case PAGE_TYPE_SOFTWARE:
			titleRid = R.string.setting_useinfo_software;
			break;
		case PAGE_TYPE_COPYRIGHT:
			titleRid = R.string.setting_useinfo_copyright;
			break;
		case PAGE_TYPE_COMMUNITYGUIDE:
			titleRid = R.string.setting_useinfo_community_gide;
			break;
		default:
			break;
		}
		return titleRid;
	}

	private int getTitleSize() {
		int size = 35;
		switch (pageType) {
		case PAGE_TYPE_WISH:
			break;
		case PAGE_TYPE_TERMS:
			break;
		case PAGE_TYPE_PRIVACY:
			size = 25;
			break;
		case PAGE_TYPE_SOFTWARE:
			size = 20;
			break;
		case PAGE_TYPE_COPYRIGHT:
			break;
		case PAGE_TYPE_COMMUNITYGUIDE:
			size = 15;
			break;
		default:
			break;
		}
		return size;
	}

	private void showNetworkErrorToast() {
		// It is posted to the main-looper handler because it is reached from the timer thread and
		// from WebView callbacks; the dialog is closed before the toast is shown and the activity
		// finishes.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Toastを出す
				closeDialog();
				// 通信エラーを表示し、アプリを終了させる

				Toast toast = Toast.makeText(
						context,
						context.getResources().getString(
								R.string.network_error_msg), Toast.LENGTH_LONG);

				toast.setGravity(Gravity.CENTER, 0, 0);

				toast.show();
				finish();
			}
		});
	}

	/**
	 * プログレスダイアログを閉じる。
	 */
	private void closeDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void startProgDialog() {
		if (dialogPending == false) {
			dialogPending = true;
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(this.getResources().getString(
					R.string.networking_msg));
			progressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface paramDialogInterface) {
							// A dismiss while no WebView has been set means the page was never
							// loaded, so the network error is shown; once loadPage has set
							// webview, dismissals stay silent.
							if (webview == null) {
								showNetworkErrorToast();
							}
						}
					});
			progressDialog.show();
		}
	}

	/**
	 * タイマーを止める。
	 */
	private void stopTimer() {
		if (pollingTimer != null) {
			pollingTimer.cancel();
		}
		// A cancelled Timer cannot schedule again, and checkNetwork always creates a new one when
		// it needs to poll.
		pollingTimer = null;
	}

	private void setHeader() {
		// Each view is looked up only while its field is null, so repeated calls keep the first
		// setup.
		if (header == null) {
			header = (ViewGroup) findViewById(R.id.header);
		}
		if (headerText == null) {
			headerText = (TextView) findViewById(R.id.header_text);
			headerText.setTypeface(SeleneApplication.fontUzura);
			headerText.setText(getTitleRid());
			headerText.setTextSize(getTitleSize());
		}
		if (headerBackButton == null) {
			headerBackButton = (ImageView) findViewById(R.id.header_btn_left);
			headerBackButton.setImageResource(R.drawable.header_btn_back);
			headerBackButton.setOnClickListener(this);
			headerBackButton.setVisibility(View.VISIBLE);
		}
	}

	private class PollingTask extends TimerTask {
		@Override
		public void run() {
			// checkNetwork itself increments pollCount and schedules the next poll when offline,
			// so this task only decides whether the limit has been reached.
			boolean isOnline = checkNetwork(); // オンライン判定処理
			if (isOnline == false) {
				if (pollCount >= maxPollCount) {
					showNetworkErrorToast();
				}
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// loadPage first: the dialog's dismiss closes the page while no WebView is set
						loadPage();
						closeDialog();
					}
				});
			}
		}
	}
}
