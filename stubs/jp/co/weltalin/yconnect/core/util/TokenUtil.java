// Stands in for the sign-in SDK core's token store; it never signs in, so there is no token to delete.
package jp.co.weltalin.yconnect.core.util;

import android.content.Context;

public class TokenUtil {

    public static void deleteToken(Context context) {
    }
}
