// Stands in for the sign-in SDK core's login screen; it never signs in and closes at once.
package jp.co.weltalin.yconnect.sso;

import android.app.Activity;
import android.os.Bundle;

public class AppLoginActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
