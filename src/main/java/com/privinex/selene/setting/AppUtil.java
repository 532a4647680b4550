/*
 * Static device checks: whether the default locale equals ja_JP, and whether a package is
 * installed, true when PackageManager finds its application info.
 */
package com.privinex.selene.setting;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;

public class AppUtil {

	/**
	 * True for the ja_JP locale.
	 */
	public static boolean isLocalJPN() {
		return Locale.JAPAN.equals(Locale.getDefault());
	}

	public static boolean isInstalledAppli(Context context, String packageName) {
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
