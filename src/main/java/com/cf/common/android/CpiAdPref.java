/*
 * Wraps the private "common_cpiad_pref" file, which holds the rotation order, the next index and
 * an XML update time, with defaults "", 0 and 0.
 */
package com.cf.common.android;

import android.content.Context;
import android.content.SharedPreferences;

public class CpiAdPref {

	/**
	 * Static, so every constructor call repoints all instances at the file. Setters commit
	 * synchronously and return whether the write succeeded.
	 */
	private static SharedPreferences prefs;

	public CpiAdPref(final Context context) {
		CpiAdPref.prefs = context.getSharedPreferences("common_cpiad_pref", Context.MODE_PRIVATE);
	}

	public String getOrder() {
		return CpiAdPref.prefs.getString("order", "");
	}

	public int getNextIndex() {
		return CpiAdPref.prefs.getInt("nextindex", 0);
	}

	public boolean setOrder(final String value) {
		return CpiAdPref.prefs.edit().putString("order", value).commit();
	}

	public boolean setNextIndex(final int value) {
		return CpiAdPref.prefs.edit().putInt("nextindex", value).commit();
	}

	public boolean setXmlUpTime(final long value) {
		return CpiAdPref.prefs.edit().putLong("unixtime", value).commit();
	}

	public long getXmlUpTime() {
		return CpiAdPref.prefs.getLong("unixtime", 0);
	}
}
