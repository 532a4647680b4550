/*
 * Persists a referrer message and a referrer timestamp in the private "selene_referrer_pref"
 * SharedPreferences file, through static load/save pairs that take a Context on every call.
 */
package com.privinex.selene.referrer;

import android.content.Context;
import android.content.SharedPreferences;

public class ReferrerPref {

	public static String load(Context context){
		String referrer_message = "";
		
		SharedPreferences pref = context.getSharedPreferences("selene_referrer_pref", Context.MODE_PRIVATE );
		// Returns an empty string until a message has been saved.
		referrer_message = pref.getString("referrer_message", referrer_message);
		
		return referrer_message;
	}

	public static void save(Context context, String referrer_message) {
		SharedPreferences pref = context.getSharedPreferences("selene_referrer_pref", Context.MODE_PRIVATE );
		// commit writes synchronously before returning; its boolean success result is discarded.
		pref.edit().putString("referrer_message", referrer_message).commit();
	}

	
	public static long getTime(Context context) {
		
		long referrer_time = 0;
		
		SharedPreferences pref = context.getSharedPreferences("selene_referrer_pref", Context.MODE_PRIVATE );
		// A result of 0 means no time has been stored yet.
		referrer_time = pref.getLong("referrer_time", 0);
		
		return referrer_time;
	}
	
	public static void putTime(Context context, long referrer_time) {
		SharedPreferences pref = context.getSharedPreferences("selene_referrer_pref", Context.MODE_PRIVATE );
		pref.edit().putLong("referrer_time", referrer_time).commit();
	}
}
