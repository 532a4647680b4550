// Stands in for the sign-in SDK core's web login cookie check; it never signs in, so there are no Y/T cookies.
package jp.co.weltalin.yconnect.sso;

import android.content.Context;

public class YTcookieChecker {

    public static boolean chkYTcookie(Context context) {
        return false;
    }
}
