/*
 * Decides whether a promotion dialog should appear and drives it. It checks installed packages,
 * fills the shared SeleneInductionDialog instance from a SeleneInductionPattern, and on a button
 * click either launches an installed app or opens the pattern's URL. Show and touch events are
 * logged along the way. startAppliIfNoneInduction tries the already-installed prompts first, the
 * calendar package and then ycalPackageId, and shows the promotion only when neither is installed.
 * Both click paths act only while the dialog is still showing, and they dismiss it before starting
 * the next activity.
 */
package com.privinex.selene;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import java.util.Locale;

public class SeleneInductionUtil {
	private  static String ycalPackageName = "jp.co.weltalin.android.ycalendar";
	/**
	 * Starts equal to ycalPackageName. inductionYcal compares the two, so the locale and SDK
	 * conditions in needDialogShow apply only while this field still holds that value.
	 */
	public static String ycalPackageId = ycalPackageName;
	private  static String calendarPackageName = "com.privinex.calendar";
	public static String ycalPatternAFoxUrl = "https://app-adforce.jp/ad/p/r?_site=YOUR_SITE_ID&_article=228235&_link=5487238&_image=5042744";
	public static String ycalPatternBFoxUrl = "https://app-adforce.jp/ad/p/r?_site=YOUR_SITE_ID&_article=228235&_link=5487239&_image=5042745";
	public static String unusedFoxUrl = "https://app-adforce.jp/ad/p/r?_site=YOUR_SITE_ID&_article=228235&_link=5487242&_image=5042746";
	public static String ycalPatternCFoxUrl = "https://app-adforce.jp/ad/p/r?_site=YOUR_SITE_ID&_article=228235&_link=5487243&_image=5042747";
	public static String petattoMarketUrl = "market://details?id=com.privinex.calendar&referrer=selene_check_plan";

	public static String ycalPatternAShowEvent = "event_ending_ad_show";
	public static String ycalPatternATouchEvent = "event_ending_ad_touch";
	public static String ycalPatternBShowEvent = "event_schedule_ad_show";
	public static String ycalPatternBTouchEvent = "event_schedule_ad_touch";

	public static String prShowEvent = "event_pr_ad_show";
	public static String prTouchEvent = "event_pr_ad_touch";
	
	public static String seleneShowEvent = "event_selene_ad_show";
	public static String seleneTouchEvent = "event_selene_ad_touch";

	/**
	 * Returns true only when every condition holds: the locale is Japan and the SDK level is above
	 * 14 (both required only while inductionYcal is true), the shared dialog is not showing, and
	 * the ycal package is not installed. If ycalPackageId is reassigned, for example, a
	 * non-Japanese locale no longer blocks the dialog.
	 */
	public static boolean needDialogShow(Activity activity){
		return ((!SeleneInductionUtil.inductionYcal() || isJapan())
				&& (!SeleneInductionUtil.inductionYcal() || (Build.VERSION.SDK_INT > 14))
				&& SeleneInductionDialog.getInstance(activity).isShowing() == false
				&& SeleneInductionUtil.isInstalledPackege(activity, SeleneInductionUtil.ycalPackageName) == false);
	}

	private static boolean inductionYcal(){
		return ycalPackageName.equals(ycalPackageId);
	}

	/**
	 * A package counts as installed whenever the PackageManager resolves its application info;
	 * NameNotFoundException is the only signal that it is absent.
	 */
	private static boolean isInstalledPackege(Activity activity,String packageName) {
		PackageManager pm = activity.getPackageManager();
		boolean isInstall ;
		try {
			pm.getApplicationInfo( packageName, PackageManager.GET_META_DATA);
			isInstall = true;
		} catch (PackageManager.NameNotFoundException e) {
			isInstall = false;
		}
		return isInstall;
	}

	public static void showInduction(Activity activity,SeleneInductionPattern inductionPattern){
		showIndctionDialog(activity,inductionPattern);
	}
	/**
	 * Order matters here. An installed calendar app takes priority over the ycal prompt, and a
	 * startAppliConfirm that shows its dialog returns true, so nothing else is shown. When both
	 * packages are absent, Japan gets the caller's pattern and every other locale gets
	 * PETATTO_INDUCTION_PATTERN.
	 */
	public static void startAppliIfNoneInduction(Activity activity,final SeleneInductionPattern indctionPattern){
		if(startAppliConfirm(activity,
				SeleneInductionPattern.PETATTO_INDUCTION_PATTERN,
				SeleneInductionUtil.calendarPackageName))return;
		if(startAppliConfirm(activity,indctionPattern,ycalPackageId))return;
		if(isJapan())showIndctionDialog(activity,indctionPattern);
		else showIndctionDialog(activity,SeleneInductionPattern.PETATTO_INDUCTION_PATTERN);
	}

	private static boolean startAppliConfirm(final Activity activity,SeleneInductionPattern indctionPattern,final String installPackageId){
		boolean isHasInstalledPackage = isInstalledPackege(activity,installPackageId);
		if(isHasInstalledPackage){
			// Reuses the shared dialog with a larger header (28 against 22 in showIndctionDialog),
			// hides the image, and shows the pattern's installed-app message.
			SeleneInductionDialog.getInstance(activity)
			.setHeaderTextValue(R.string.petatto_title_insatalled).setHeaderTextSize(28)
			.setMainTxtValue(indctionPattern.getAppliStartMainMessage())
			.setMainBtnValue(R.string.petatto_btn_insatalled)
			.setMainImageVisible(View.GONE)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startApplication(activity,installPackageId);
				}
			}).show();
		}
		return isHasInstalledPackage;
	}


	private static void startApplication(Activity activity,final String installPackageId) {
		// The isShowing check makes a click after dismissal do nothing. The launch intent comes
		// from the package's launcher entry.
		if(SeleneInductionDialog.getInstance(activity).isShowing()){
			SeleneInductionDialog.getInstance(activity).dismiss();
			PackageManager pm = activity.getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(installPackageId);
			activity.startActivity(intent);
		}
	}


	/**
	 * The show event is logged right after show(). The URL, touch event and tag are read from the
	 * same pattern only when the button is clicked.
	 */
	private static void showIndctionDialog(final Activity activity,final SeleneInductionPattern indctionPattern){
		SeleneInductionDialog.getInstance(activity)
		.setHeaderTextValue(indctionPattern.getInductionTitle()).setHeaderTextSize(22)
		.setMainTxtValue(indctionPattern.getInductionMainMessage())
		.setMainBtnValue(indctionPattern.getInductionButtonText())
		.setMainImageValue(indctionPattern.getInductionMainImage())
		.setMainImageVisible(View.VISIBLE)
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGooglePlay(activity,indctionPattern.getFoxUrl());
				// Logging and tag recording run after openGooglePlay whether or not the dialog was
				// still showing and the view intent started.
				accessLog(activity, indctionPattern.getTouchEvent());
				recordTouchEvent(indctionPattern.getTouchEventTag());
			}
		})
		.show();
		accessLog(activity, indctionPattern.getShowEvent());
	}


	private static void openGooglePlay(Activity activity,String url) {
		if(SeleneInductionDialog.getInstance(activity).isShowing()){
			SeleneInductionDialog.getInstance(activity).dismiss();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	public static void accessLog(Activity activity,String event){
		// A new LogFirUtil is built from the activity for each event, and the event name is
		// forwarded unchanged.
		LogFirUtil logFirUtil = new LogFirUtil(activity);
		logFirUtil.accessFir(event);
	}
	/**
	 * 離脱タイミングの保存
	 */
	private static void recordTouchEvent(String keyEvent){
		// Copies the current APPLICATION_START_COUNT_BYDAY value under the given tag key, so the
		// stored number is the start count at the moment of the touch. A missing count is saved as
		// 0.
		int num = SeleneApplication.eventFlagDao.loadInt("APPLICATION_START_COUNT_BYDAY",	0);
		SeleneApplication.eventFlagDao.save(keyEvent, num);
	}

	private static boolean isJapan(){
		// Equality with Locale.JAPAN requires both language ja and country JP, so a ja locale with
		// no country, for example, is treated as not Japan.
		return Locale.JAPAN.equals( Locale.getDefault() );
	}
}
