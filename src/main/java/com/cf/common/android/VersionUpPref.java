/*
 * Records a version string, when it last changed and whether it was notified, in a private
 * preferences file held in a static field that each construction rebinds.
 */
package com.cf.common.android;

import android.content.Context;
import android.content.SharedPreferences;

public class VersionUpPref {
    private static SharedPreferences prefs = null;

    public VersionUpPref(Context context) {
        prefs = context.getSharedPreferences("common_vresionup_pref", Context.MODE_PRIVATE);
    }
    
    public String getVersion() {
        return prefs.getString("version","");
    }
    
    public boolean isNotified() {
        return prefs.getBoolean("notify",false);
    }
    
    /**
     * Storing a version clears the notified flag; the three commits run in order and stop at the
     * first failure.
     */
    public boolean setVersion(String _version) {
        long updateUnixTime = System.currentTimeMillis() / 1000;
        boolean bResult = prefs.edit().putString("version", _version).commit() == true;
        bResult = bResult && prefs.edit().putLong("update", updateUnixTime).commit() == true;
        return bResult && prefs.edit().putBoolean("notify", false).commit() == true;
    }
    
    /**
     * Marks the stored version as notified and refreshes the update time, leaving the version
     * itself unchanged.
     */
    public boolean setNotify() {
        long updateUnixTime = System.currentTimeMillis() / 1000;
        boolean bResult = prefs.edit().putLong("update", updateUnixTime).commit() == true;
        return bResult && prefs.edit().putBoolean("notify", true).commit() == true;
    }

}
