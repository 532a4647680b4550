/*
 * Starts AppLoginActivity with the current sloginSkip setting, then finishes itself so it does not
 * stay in the back stack.
 */
package jp.co.weltalin.yconnect.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.co.weltalin.yconnect.AppLoginExplicit;
import jp.co.weltalin.yconnect.core.util.YConnectLogger;
import jp.co.weltalin.yconnect.sdk.R;

public class LoginInvisibleActivity extends Activity {

    /**
     * 透明なアクティビティを表示し、AppLoginActivityへ遷移します。
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        YConnectLogger.verbose(TAG, "Webview invisible activity.");
        setContentView(R.layout.appsso_invisible);

        // AppLoginActivityへ遷移
        Intent intent = new Intent(getApplicationContext(), AppLoginActivity.class);
        // sloginSkip is read from the AppLoginExplicit singleton when this activity is created, so
        // AppLoginActivity gets whatever value was set there beforehand.
        intent.putExtra("sloginSkip", AppLoginExplicit.getInstance().sloginSkip);
        startActivity(intent);
        finish();
    }

    private static final String TAG = LoginInvisibleActivity.class.getSimpleName();

} // End of class
