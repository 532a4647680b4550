// Stands in for the client of the page-view (PV) ad library. There is no PV server here: a PV
// request sends nothing and is reported as done at once; the B cookie is made and kept on the device.
package jp.co.weltalin.pv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class SdkInfo {

    private static final SdkInfo instance = new SdkInfo();

    private String bcookie = null;
    private String customUserAgent = null;
    private AdRequestListener listener = null;

    private SdkInfo() {
    }

    public static SdkInfo getInstance() {
        return instance;
    }

    public void setCustomUserAgent(String customUserAgent) {
        this.customUserAgent = customUserAgent;
    }

    public void setPvRequestListener(AdRequestListener listener) {
        this.listener = listener;
    }

    // Makes a new random B cookie and keeps it in memory and on the device.
    public void generateBCookie(Context context, String spaceId, boolean testMode) {
        bcookie = UUID.randomUUID().toString().replace("-", "");
        if (context != null) {
            prefs(context).edit().putString("bcookie", bcookie).apply();
        }
    }

    public String getBcookie() {
        return bcookie;
    }

    public String loadBcookie(Context context) {
        return context == null ? null : prefs(context).getString("bcookie", null);
    }

    // Reports to the listener set at call time, on the calling thread.
    public void pvRequest(Context context, String spaceId, String accessToken, boolean pageless, boolean testMode) {
        AdRequestListener current = listener;
        if (current != null) {
            current.requestStart();
            current.requestSuccess();
        }
    }

    // Nothing to sync with: the B cookie lives only on this device.
    public void startBcookieSync(Context context) {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jp.co.weltalin.pv", Context.MODE_PRIVATE);
    }
}
