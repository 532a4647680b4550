package jp.co.weltalin.buildinfo;

import android.content.Context;

import jp.co.weltalin.android.yssens.YSSensPvRequest;

/**
 * Build info sent by the beacon SDK as cookie "B": the B cookie kept by the PV client.
 */
public class SdkInfo {

    private static final SdkInfo instance = new SdkInfo();

    private SdkInfo() {
    }

    public static SdkInfo getInstance() {
        return instance;
    }

    // null when no B cookie exists yet
    public String getBuildInfo(Context context) {
        return new YSSensPvRequest(context).getBcookie();
    }
}
