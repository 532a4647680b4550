/*
 * Persists the encoded UUID with its creation and last-update times, in seconds, in a private
 * preferences file. The SharedPreferences field is static, so each construction rebinds it for all
 * instances.
 */
package com.cf.common.android;

import android.content.Context;
import android.content.SharedPreferences;

public class UuidPref {
	private static SharedPreferences prefs = null;
	
	public UuidPref(Context context) {
		prefs = context.getSharedPreferences("common_uuid_pref", Context.MODE_PRIVATE);
	}
	
	public void clear(){
		prefs.edit().clear().commit();
	}
	
	public boolean setUuuid(String _encUuid){
		long currTime = System.currentTimeMillis()/1000;
		// Each value is committed separately and the chain stops at the first failed commit, so
		// false can mean the UUID was saved without its times.
		boolean bReturn = prefs.edit().putString("uuid", _encUuid).commit() == true;
		bReturn = bReturn && prefs.edit().putLong("create_time", currTime).commit() == true;
		bReturn = bReturn && prefs.edit().putLong("last_update_time", currTime).commit() == true;
		return bReturn;
	}
	
	public String getUuid(){
		return prefs.getString("uuid", "");
	}
        
       public long getLastupdateTimeUnix(){
	       long updateUnixTime = prefs.getLong("last_update_time", 0);
	       // A missing time is set to now and saved, so the first read fixes the value that
	       // UuidManager hashes into the ID.
	       if(updateUnixTime == 0){
		       updateUnixTime = System.currentTimeMillis() / 1000;
		       prefs.edit().putLong("last_update_time", updateUnixTime).commit();
	       }
	       return updateUnixTime;
        }
       
       public void updateLastUpdateTimeUnix(){
           long updateUnixTime = System.currentTimeMillis() / 1000;
           prefs.edit().putLong("last_update_time", updateUnixTime).commit();
       }
}
