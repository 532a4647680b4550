/*
 * Decides whether the device's Android version is supported (API 21 and up). On older devices it
 * tries to reopen a URL in one of the browsers listed in RecommendBrowserEnum.
 * startRecommendBrowserOrShowDialog tries that list in declaration order, launching the first
 * browser that starts and finishing the calling Activity. If none can start, it returns an unshown
 * dialog whose buttons close both the dialog and the calling Activity.
 */
package com.privinex.selene;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinex.selene.setting.AppUtil;

public class ShiftTlsVersionUtil {

	/**
	 * API 21 is the Android 5.0 level, and DialogUtil.shouldShowYCalDialog uses this same check as
	 * its first gate.
	 */
	public static boolean isSupportOs() {
		//Android5.0以上なら対応
		return Build.VERSION.SDK_INT >= 21;
	}

	/**
	 * Each constant pairs a package name with the activity class launched inside it. values()
	 * returns them in declaration order, which is the order they are tried.
	 */
	public enum RecommendBrowserEnum {
		CHROME("com.android.chrome", "com.google.android.apps.chrome.Main"),
		FIREFOX("org.mozilla.firefox", "org.mozilla.firefox.App");

		private String packageName;
		private String className;
		private RecommendBrowserEnum(String packageName, String className) {
			this.packageName = packageName;
			this.className = className;
		}
		public String getPackageName() {
			return this.packageName;
		}
		public String getClassName() {
			return this.className;
		}
	}
	/**
	 * setClassName targets one exact activity, so startActivity throws ActivityNotFoundException
	 * when that class is missing. The caller is finished only after a launch that did not throw.
	 */
	public static void startRecommendBrowser(Activity activity, String url, RecommendBrowserEnum recommendBrowser) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setClassName(recommendBrowser.getPackageName(), recommendBrowser.getClassName());
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * 推奨ブラウザでURLを開く。
	 * 推奨ブラウザが無い場合はDialogを返す
	 * 対応OSの場合は何もせずnullを返す
	 */
	public static Dialog startRecommendBrowserOrShowDialog(Activity activity, String url) {
		// On API 21 and up nothing happens and null is returned, the same result as a successful
		// launch, so null alone does not tell the caller which case occurred.
		if (ShiftTlsVersionUtil.isSupportOs()) return null;
		for (final RecommendBrowserEnum recommendBrowserEnum : RecommendBrowserEnum.values()) {
			if (AppUtil.isInstalledAppli(activity.getApplicationContext(), recommendBrowserEnum.getPackageName())) {
				// A failed launch falls through to the next browser; only a successful launch
				// returns early.
				try {
					ShiftTlsVersionUtil.startRecommendBrowser(activity, url, recommendBrowserEnum);
					return null;
				} catch (ActivityNotFoundException activityNotFoundException) {
					//次のブラウザを試す
				}
			}
		}
		//一つも可能性の高そうなブラウザが入っていない。ブラウザの切り替えを求める
		return ShiftTlsVersionUtil.setBrowserDialog(activity);
	}
	/**
	 * There is no setCancelable(false) here, unlike the dialogs in DialogUtil. Context must be an
	 * Activity, because both buttons cast it in order to finish it.
	 */
	private static Dialog setBrowserDialog(final Context context) {

		final Dialog dialog = new Dialog(context);

		//タイトル非表示
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		//フルスクリーン
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

		//レイアウトセット
		dialog.setContentView(R.layout.dialog_tls_browser);

		//ダイアログ以外の背景を透過させる
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		final TextView infoTxt1 = (TextView) dialog.findViewById(R.id.tls_browser_txt);

		infoTxt1.setTypeface(SeleneApplication.fontUzura);

		final TextView btnYesTxt = (TextView) dialog.findViewById(R.id.btn_close);
		btnYesTxt.setTextSize(16);
		btnYesTxt.setVisibility(View.VISIBLE);
		btnYesTxt.setTypeface(SeleneApplication.fontUzura);

		// This button and the close icon behave the same: dismiss, then finish the calling
		// Activity unless it is already finishing.
		btnYesTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				if (!((Activity) context).isFinishing()) {
					//呼び出し元のActivityを閉じる
					((Activity) context).finish();
				}
			}
		});
		final ImageView closeButton = (ImageView) dialog.findViewById(R.id.close_button);
		closeButton.setVisibility(View.VISIBLE);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				if (!((Activity) context).isFinishing()) {
					//呼び出し元のActivityを閉じる
					((Activity) context).finish();
				}
			}
		});
		return dialog;
	}
}
