/*
 * Runs a silent login inside a WebView. onCreate requires the Y/T cookies from YTcookieChecker,
 * deletes any stored token, and then loads an authorization URI built with prompt "none". The
 * WebViewClient watches each page start for the custom URI scheme. The first match sets
 * redirected, parses code and state from that URL, and starts loader 0 with the code and the
 * stored nonce. Setup or parsing failures, and every loader result, end in finishedYconnectLogin,
 * which dismisses the "progress" dialog, calls finishedLogin(null) on field a when it is set, and
 * finishes the activity.
 */
package jp.co.weltalin.yconnect.sso;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import jp.co.weltalin.yconnect.AppLoginExplicit;
import jp.co.weltalin.yconnect.core.util.TokenUtil;
import jp.co.weltalin.yconnect.core.util.YConnectLogger;
import jp.co.weltalin.yconnect.data.DataManager;
import jp.co.weltalin.yconnect.sdk.R;

public class YConnectLoginActivity extends FragmentActivity implements
        LoaderManager.LoaderCallbacks<String> {

    // ログ出力用TAG
    private static final String logTag = YConnectLoginActivity.class
            .getSimpleName();

    /**
     * Copied from field e of the shared AppLoginExplicit in reqAuthorizationEndpoint and later
     * handed to the loader; it stays null if onCreate fails before that point.
     */
    private String clientId;

    /**
     * Prefix compared with every started URL to spot the redirect back to the app; onPageStarted
     * checks it for null before using it.
     */
    private String customUriScheme;

    private WebView webView;

    private Context context;

    /**
     * Set in onCreateLoader, but finishedYconnectLogin looks the dialog up again by its "progress"
     * tag, so it can dismiss the dialog even when this field was never set.
     */
    private SSODialogFragment ssoDialogFragment;

    private AppLoginExplicit appLoginExplicit;

    /**
     * Makes the callback URL be handled once: onPageStarted only acts while this is false, and
     * once it is true onPageFinished stops any further loading.
     */
    private boolean redirected;

    /**
     * Checked in onPageFinished. The alpha prefix only counts when AppLoginExplicit.u is true,
     * while the grant prefix is checked in every case.
     */
    private String grantUrl = "https://auth.login.weltalin.co.jp/yconnect/v1/grant";
    private String alphaGrantUrl = "https://alpha.auth.login.weltalin.co.jp/yconnect/v1/grant";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            context = getApplicationContext();

            // The activity reads its settings from this shared instance and writes results back to
            // it, so it must be configured before the activity starts.
            appLoginExplicit = AppLoginExplicit.getInstance();
            // WebViewログイン処理の種別をセット
            appLoginExplicit.d = "webview_yconnect";

            // Y/Tcookie情報が存在しない場合は、エラー
            if (!YTcookieChecker.chkYTcookie(context)) {
                // Thrown only to reach the catch below, so a missing cookie ends the login the
                // same way as any other setup error.
                throw new Exception("not have Y/Tcookie");
            }

            // 既に取得済みのtokenがあれば、削除する
            TokenUtil.deleteToken(context);

            // 認証エンドポイントにリクエスト
            reqAuthorizationEndpoint();

        } catch (Exception e) {
            YConnectLogger.error(logTag, "error=" + e.getMessage());
            e.printStackTrace();
            // ログイン処理終了
            finishedYconnectLogin();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // resumeTimers restarts JavaScript timers that all WebViews in the process share. The
            // null check covers a resume after onCreate failed before the view was created.
            webView.resumeTimers();
        }
    }

    // 認証エンドポイントにリクエスト
    @SuppressLint("NewApi")
    private void reqAuthorizationEndpoint() throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        YConnectLogger.debug(logTag, "Request authorization");

        Toast.makeText(context, "Yahoo! JAPAN IDログイン情報の同期中", Toast.LENGTH_LONG)
                .show();

        // パラメータセット
        String[] prompts = { "none" };
        // In OpenID Connect, prompt "none" asks the server to show no login screen, so the flow
        // can only succeed with an existing session.
        appLoginExplicit.setPrompt(prompts);

        // Taken from fields e and f of the shared instance and passed straight to init.
        clientId = appLoginExplicit.e;
        customUriScheme = appLoginExplicit.f;

        // AppLoginの初期化
        appLoginExplicit.init(clientId, customUriScheme, context);

        // 認可エンドポイントにリクエストするためのURIを生成
        final Uri uri = appLoginExplicit.generateAuthorizationUri();

        // redirect済みではないとする
        redirected = false;

        // Defined before setContentView but attached to the view below, before loadUrl, so that
        // the first navigation is already observed.
        WebViewClient webViewClient = new WebViewClient() {
            // ブラウザロード完了時のコールバック
            @Override
            public void onPageFinished(WebView view, String url) {
            	// Because || binds after &&, a grant URL stops loading whatever the value of u is.
            	// The alpha grant URL only stops loading when u is true.
            	if ( (AppLoginExplicit.u == true && url.startsWith(alphaGrantUrl)) ||
                    url.startsWith(grantUrl)) {
                    view.stopLoading();
                }
                if (redirected) {
                    // ブラウザのロードを中止
                    view.stopLoading();
                }
            }

            // ブラウザロード開始時のコールバック
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                YConnectLogger.verbose(logTag, "url=" + url);

                // customUriSchemeが呼び出された場合
                if (customUriScheme != null
                        && url.startsWith(customUriScheme) && !redirected) {
                    // The redirected check means the token request starts once, even if the scheme
                    // URL begins loading a second time.
                    YConnectLogger.info(logTag, "url is customUriScheme.");
                    // 処理実行済み状態に変更
                    redirected = true;
                    // IDトークン取得の処理を実行
                    reqYConnectLoginAsyncTask(url);
                }
            }

            @Override
            public void onReceivedSslError(WebView view,
                    SslErrorHandler handler, SslError error) {
                // Any SSL error cancels that load rather than proceeding, so the page is never
                // shown over a failed certificate.
                handler.cancel();
            }

        };

        // Webviewに認可リクエスト用のURI読み込み
        setContentView(R.layout.appsso_webview_yconnect_login_view);
        webView = findViewById(R.id.webview_yconnect_login_view);

        webView.setWebViewClient(webViewClient);

        // Passing true also clears disk files, so earlier cached pages are not reused.
        webView.clearCache(true);

        webView.setWebChromeClient(new WebChromeClient());

        // JavaScriptを許可する
        webView.getSettings().setJavaScriptEnabled(true);

        // 認可エンドポイントにリクエストするためのURIを生成されたuri
        webView.loadUrl(uri.toString());

        // searchBoxJavaBridge_ を削除
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            // Only on API 11 through 16 does the platform register this object in WebViews, so it
            // is removed only within that range.
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        }
    }

    private void reqYConnectLoginAsyncTask(String url) {
        YConnectLogger.verbose(logTag, "reqYConnectLoginAsyncTask");
        try {
            // state、nonce情報の取得
            DataManager dataManager = DataManager.getInstance();
            dataManager.init(getApplicationContext());
            // Read back from DataManager. The state goes to parseAuthorizationResponse with the
            // callback, and the nonce travels to the loader.
            String state = dataManager.loadState();
            String nonce = dataManager.loadNonce();
            // callbackURLのパラメータ取得
            appLoginExplicit.parseAuthorizationResponse(genCallbackUri(url),
                    customUriScheme, state);
            String code = appLoginExplicit.getAuthorizationCode();

            Bundle bundle = new Bundle();
            bundle.putString("code", code);
            bundle.putString("nonce", nonce);
            // With id 0, a later initLoader call reuses the existing loader and ignores the new
            // bundle; onCreateLoader only runs when no such loader exists yet.
            getSupportLoaderManager().initLoader(0, bundle, this);

        } catch (Exception e) {
            YConnectLogger.error(logTag, "error=" + e.getMessage());
            e.printStackTrace();
            // ログイン処理終了
            finishedYconnectLogin();
        }
    }

    // redirectURIのパラメーター取得用にUriを生成する処理
    private Uri genCallbackUri(String url) {
        Uri gembaUri = Uri.parse(url);
        Uri.Builder builder = new Uri.Builder();

        builder.scheme(gembaUri.getScheme());
        builder.authority(gembaUri.getAuthority());
        builder.path(gembaUri.getPath());
        builder.appendQueryParameter("code",
                gembaUri.getQueryParameter("code"));
        builder.appendQueryParameter("state",
                gembaUri.getQueryParameter("state"));

        return builder.build();
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        YConnectLogger.verbose(logTag, "onCreateLoader");

        Bundle bundle = new Bundle();
        bundle.putString("Message", "読み込み中...");

        ssoDialogFragment = SSODialogFragment.newInstance();

        ssoDialogFragment.setArguments(bundle);

        // The "progress" tag must match the lookup in finishedYconnectLogin, which dismisses this
        // dialog.
        ssoDialogFragment.show(getSupportFragmentManager(), "progress");

        String code = args.getString("code");
        String nonce = args.getString("nonce");
        return new AppLoginExplicitAsyncTask(this, code, nonce, clientId,
                customUriScheme);
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String idToken) {
        YConnectLogger.verbose(logTag, "onLoadFinished");
        // A null, empty or whitespace-only result counts as failure, and both branches then finish
        // the login.
        if (idToken == null || idToken.trim().length() == 0) {
            YConnectLogger.error(logTag, "Failed to get IdToken.");
        } else {
            YConnectLogger.info(logTag, "Successed get IdToken.");
            clearNumOfLaunchAppLogoutState();
        }
        finishedYconnectLogin();
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {

    }

    private void finishedYconnectLogin() {
        ssoDialogFragment = (SSODialogFragment) getSupportFragmentManager()
                .findFragmentByTag("progress");
        if (ssoDialogFragment != null) {
            // dismissAllowingStateLoss does not throw if the activity state has already been
            // saved, which would make a plain dismiss fail.
            ssoDialogFragment.dismissAllowingStateLoss();
        }
        if (appLoginExplicit.a != null) {
            // The argument passed is null in every case, whether or not an ID token was obtained.
            appLoginExplicit.a
                    .finishedLogin(null);
        }
        finish();
    }

    /**
     * Y!ログイン促進ダイアログ表示の制御用データを削除
     */
    private void clearNumOfLaunchAppLogoutState() {
        // Storage errors are printed and swallowed, so finishedYconnectLogin still runs after a
        // successful token fetch.
        try {
            AppLoginDataStorage appLoginDataStorage = new AppLoginDataStorage(
                    getApplicationContext());
            appLoginDataStorage.deleteLastLogoutTime();
            appLoginDataStorage.deleteLoginPromotionDialogDisplayTime();
            appLoginDataStorage.deleteNumOfLaunchAppLogoutState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
