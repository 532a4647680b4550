/*
 * Sends analytics events and errors to FlurryAgent, or, with debugMode on, only logs their names
 * through Debugger. Session start and end always go to FlurryAgent.
 */
package com.privinex.selene;

import android.content.Context;

import com.cf.common.android.Debugger;
import com.flurry.android.FlurryAgent;

import java.util.Map;

public class FlurryWrap {
    /**
     * Nothing in this class sets it, so events and errors go to FlurryAgent.
     */
    private static boolean debugMode = false;
    public static String apiKey = "YOUR_FLURRY_API_KEY";

    public static void onEvent(String actionName) {
        if (debugMode) {
            Debugger.i(actionName);
        } else {
            FlurryAgent.logEvent(actionName);
        }
    }

    public static void onEvent(final String actionName, final Map<String, String> parameters) {
        if (debugMode) {
            Debugger.i(actionName);
        } else {
            FlurryAgent.logEvent(actionName, parameters);
        }
    }

    /**
     * Reported only when the throwable and both name parts are non-null; the name joins them with
     * #, as in GCMIntentService#onMessage.
     */
    public static void onError(String nickSubStr, String nickMethodStr, Throwable throwable) {
        if (throwable != null) {
            if (nickSubStr != null && nickMethodStr != null) {
                String nickStr=nickSubStr+"#"+nickMethodStr;
                if (debugMode) {
                    Debugger.i(nickStr);
                } else {
                    FlurryAgent.onError(nickStr, throwable.getMessage(), throwable);
                }
            }
        }
    }

    public static void onStartSession(Context context) {
        FlurryAgent.onStartSession(context, apiKey);
    }
    public static void onEndSession(Context context) {
        FlurryAgent.onEndSession(context);
    }

}
