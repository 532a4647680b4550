// Stands in for the sign-in SDK core's logger (writes to logcat); the stand-in SDK never signs in.
package jp.co.weltalin.yconnect.core.util;

import android.util.Log;

public class YConnectLogger {

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
