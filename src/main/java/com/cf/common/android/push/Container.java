/*
 * Wraps a private SharedPreferences file opened by name; getString gives an empty string for a
 * missing key.
 */
package com.cf.common.android.push;

import android.content.Context;
import android.content.SharedPreferences;

public class Container {

	private SharedPreferences prefs;

	public Container(String name, Context context) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getString(String key) {
		return prefs.getString(key, "");
	}
}
