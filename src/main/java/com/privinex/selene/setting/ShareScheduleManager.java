/*
 * Lists which of a fixed set of messaging and mail apps are installed, and builds the send intent
 * for whichever one the user picks. getShareApplicationList turns the package names into display
 * entries and appends an "others" entry. getShareScheduleIntent later receives one of those
 * package names, or "others", along with text such as getSendMessage returns. Every intent built
 * here is a plain-text ACTION_SEND; the per-package builders differ only in which package they try
 * to pin the intent to.
 */
package com.privinex.selene.setting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.privinex.selene.R;

import java.util.ArrayList;
import java.util.List;

public class ShareScheduleManager {
	private static final String lineSeparator = System
			.getProperty("line.separator");
	/**
	 * The order here is the order of entries in the returned list; packages that are not installed
	 * are dropped, not reported.
	 */
	private static String[] sharePackageNames = { "jp.naver.line.android",
			"com.twitter.android", "jp.ne.biglobe.twipple",
			"jp.ne.biglobe.twipple_pro", "com.echofon",
			"com.levelup.touiteur", "net.sinproject.android.tweecha",
			"net.sinproject.android.tweecha.prime", "jp.jig.jigtwi.android",
			"com.handlerexploit.tweedle", "jp.r246.twicca",
			"com.handmark.tweetcaster", 
			"com.google.android.gm",
			};
	private static String[] weekdayNames = { "Sat", "Sun", "Mon", "Tue", "Wed",
			"Thu", "Fri" };

	public static String getSendMessage(Context context) {
		StringBuffer strBuffer = new StringBuffer();

		// Writes the formatted app-name line and two separators, then a platform label, the store
		// listing address and two more separators, leaving a blank line between the parts.
		strBuffer
				.append(context.getString(R.string.share_mail,
						context.getString(R.string.app_name))
						+ lineSeparator + lineSeparator);
		strBuffer
				.append("Android"
						+ lineSeparator
						+ "https://market.android.com/details?id=com.privinex.selene&referrer=selene_ad_friend"
						+ lineSeparator + lineSeparator);
		return strBuffer.toString();
	}

	public static ArrayList<ShareApplicationData> getShareApplicationList(
			Context context) {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo app;
		ArrayList<ShareApplicationData> list = new ArrayList<ShareApplicationData>();
		for (String sharePackageName : sharePackageNames) {
			try {
				// Throws NameNotFoundException when the package is absent, and the catch below
				// turns that into a skip, so one missing app never stops the scan.
				app = pm.getApplicationInfo(sharePackageName, 0);
				list.add(new ShareApplicationData(pm.getApplicationIcon(app), (String) pm.getApplicationLabel(app), app.packageName));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		// The "others" entry is added only when at least one listed app was found, so an empty
		// result means none of them is installed; its key "others" matches the fallback branch in
		// getShareScheduleIntent.
		if (list.size() > 0) {
			list.add(new ShareApplicationData(context.getResources()
					.getDrawable(android.R.drawable.ic_menu_more), context
					.getString(R.string.share_application_others), "others"));
		}
		return list;
	}

	public static Intent getShareScheduleIntent(Context context,
			String pckagename, String msg, String imagePath) {
		Intent intent = null;
		// pckagename must not be null, since each branch calls equals on it.
		if (pckagename.equals("jp.naver.line.android")) {
			intent = getIntentLine(msg, imagePath, context);
		}
		else if (pckagename.equals("com.google.android.gm")) {
			intent = getIntentGmail(msg, imagePath, context);
		} else if (pckagename.equals("others") || pckagename.equals("other")) {
			intent = getIntentOthers(msg, imagePath);
		} else {
			intent = getIntentExtract(context, pckagename, msg);
		}
		return intent;
	}

	private static Intent getIntentExtract(Context context, String pckagename,
			String msg) {
		// Queries the activities that accept a plain-text send with MATCH_DEFAULT_ONLY and pins
		// the intent to the first one whose package equals pckagename; if none matches, the intent
		// stays implicit and the system picks the receiver.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, msg);
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> targets = pm.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo target : targets) {
			if (pckagename.equals(target.activityInfo.packageName)) {
				intent.setClassName(target.activityInfo.packageName,
						target.activityInfo.name);
				break;
			}
		}
		return intent;
	}

	private static Intent getIntentLine(String msg, String imagePath,
			Context context) {
		// Same steps as getIntentExtract, with the package fixed to the one this branch was chosen
		// for.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, msg);
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> targets = pm.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo target : targets) {
			if ("jp.naver.line.android".equals(target.activityInfo.packageName)) {
				intent.setClassName(target.activityInfo.packageName,
						target.activityInfo.name);
				break;
			}
		}
		return intent;
	}

	private static Intent getIntentGmail(String msg, String imagePath,
			Context context) {
		// Same steps as getIntentExtract with a fixed package; if that app declares no matching
		// activity, the intent falls back to implicit.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, msg);
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> targets = pm.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo target : targets) {
			if ("com.google.android.gm".equals(target.activityInfo.packageName)) {
				intent.setClassName(target.activityInfo.packageName,
						target.activityInfo.name);
				break;
			}
		}
		return intent;
	}



	public static Intent getIntentOthers(String msg, String imagePath) {
		// No component is set, so the system decides which apps may receive the text.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, msg);
		intent.setType("text/plain");
		return intent;
	}


}
