/*
 * Gathers device and app details for the ULT library (app version, phone type, carrier codes,
 * screen size, density) and checks keys and values before they are used. Most lookups take their
 * Context from SensCore.getInstance(); getAppVersionCode and getAppName take it as a parameter.
 * The three validators follow one pattern: a do/while(false) block whose break jumps to a single
 * point that logs the message as a usage error and returns false. Most lookups return an empty
 * string rather than throwing when information is missing.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * ULTライブラリ利用時に設定可能な情報を取得する。
 */
final class UltUtil {

	/**
	 * Page parameter keys that validateParamKey refuses, in addition to any key starting with
	 * "A_".
	 */
	protected static final String[] PARAM_RESERVED_KEYS = { "ltarget",
		"_p", "viewtime", "scrnpos", "aid", "appv", "dpr" };

	/**
	 * アプリケーションのバージョンを取得する。
	 * @return アプリバージョン
	 */
	static String getAppVersion() {
		// Starts as "", so a missing package manager, missing package info or
		// NameNotFoundException returns an empty string.
		String res = "";
		try {
	    	PackageManager packageManager = SensCore.getInstance().context.getPackageManager();
	        if (packageManager == null) {
	        	return "";
	        }
	        PackageInfo packageInfo = packageManager.getPackageInfo(SensCore.getInstance().context.getPackageName(), 0);
	        if (packageInfo == null) {
	        	return "";
	        }
			res = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			SdkUtils.logDebug("パッケージビルドバージョン取得に失敗しました");
			SdkUtils.logException("YSSensULTUtil.getAppVersion", e);
		}
		return res;
	}

	/**
	 * アプリケーションのバージョンコードを取得する。
	 * @param context コンテキストはアクティビティをもつ
	 *
	 * @return アプリバージョンコード
	 */
	static String getAppVersionCode(Context context) {
		String res = "";
		try {
			// versionCode is turned into decimal text, for example 12 becomes "12". If the package
			// is not found, the result is "".
			res = Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			SdkUtils.logException("YSSensULTUtil.getAppVersionCode", e);
		}
		return res;
	}

	static String onOff(boolean val) {
		return (val) ? "on" : "off";
	}

	/**
	 * ULTライブラリの event_key に指定する文字列が適正であるか検証する。
	 * キーは以下の要件を満たすことが必要である。
	 * <li>null 又は空文字でないこと</li>
	 * <li>_ で先頭が始まっていないこと（_p、_err_mtd、_err_st を除く）</li>
	 * <li>制御文字を含まないこと</li>
	 * <li>8文字以内であること</li>
	 * @param key イベントキー
	 * @return 適正か否か
	 */
	public static boolean validateKey(String key) {
		boolean result = false;
		String errText = "";
		// The block runs once, and each failed check sets errText and breaks. Checks run in order,
		// so only the first failure is reported: "_abcdefghi" is rejected for its underscore
		// before its length is checked.
		do {
			// null チェック、長さチェック
			if (key == null || key.equals("")) {
				errText = "ULTキーとしてnullまたは空文字は設定できません。";
				break;
			}

			// アンダースコアリテラル
			if (key.startsWith("_")) {
				// Only the exact keys _p, _err_mtd and _err_st may start with an underscore.
				if (!key.equals("_p") && !key.equals("_err_mtd") && !key.equals("_err_st")) {
					errText = "ULTキーとしてアンダーバー「_」で始まる文字列（" + key + "）は設定できません。";
					break;
				}
			}

			// 長さ制限
			if (key.length() > 8) {
				// Length counts UTF-16 chars: "abcdefgh" (8) passes and "abcdefghi" (9) fails.
				errText = "ULTキーとして8文字より大きい文字列（" + key + "）は設定できません。";
				break;
			}

			// 制御文字が含まれていた場合
			if (containsControlChars(key)) {
				errText = "ULTキーとして制御文字（" + key + "）は設定できません。";
				break;
			}

			result = true;
		} while (false);

		if (! result) {
			SdkUtils.logUsageError(SdkUtils.UsageErrorKind.USAGE,
					SdkUtils.ErrorCategory.PRMCONTEXT, errText);
		}
		return result;
	}

	/**
	 * 通信環境種別を取得する。
	 * GSM, CDMA, SIP, UNKNOWN のいずれかの値をとる。
	 * @return 種別文字列
	 */
	static String getPhoneType() {
		// Returns "" when there is no telephony service. PHONE_TYPE_NONE and any unlisted value
		// map to "UNKNOWN".
		TelephonyManager manager =
			(TelephonyManager) SensCore.getInstance().context.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null) {
			return "";
		}
		String phoneType;
		switch (manager.getPhoneType()) {
		case TelephonyManager.PHONE_TYPE_CDMA:
			phoneType = "CDMA";
			break;
		case TelephonyManager.PHONE_TYPE_GSM:
			phoneType = "GSM";
			break;
		case TelephonyManager.PHONE_TYPE_SIP:
			phoneType = "SIP";
			break;
		default:
			phoneType = "UNKNOWN";
			break;
		}
		return phoneType;
	}

	/**
	 * アプリケーション名を取得する。
	 * @param context コンテキストはアクティビティをもつ
	 *
	 * @return アプリ名
	 */
	static String getAppName(Context context) {
		// There are no null checks, so a null context or package manager throws to the caller.
		PackageManager pm = context.getPackageManager();
		return pm.getApplicationLabel(context.getApplicationInfo()).toString();
	}

	/**
	 * ULTライブラリのページパラメータのキーとして指定可能かどうか検査する。
	 * @param key ULTのキー
	 * @return 使用可能か否か。true の場合使用可能
	 */
	static boolean validateParamKey(String key) {
		boolean result = false;
		String errText = "";

		do {
			if (key == null || key.equals("")) {
				errText = "ULTのページパラメータキーとしてnullまたは空文字は設定できません。";
				break;
			}

			// A_ から始まるキーは認めない
			if (key.startsWith("A_")) {
				errText = "ULTのページパラメータキーとして「A_」で始まる文字列（" + key + "）は予約語に含まれるため、設定できません。";
				break;
			}

			// break leaves only the for loop. The errText length test below is what exits the do
			// block.
			for (String reservedKey : PARAM_RESERVED_KEYS) {
				if (key.equals(reservedKey)) {
					errText = "ULTのページパラメータキーとして " + key + " は予約語に含まれるため、設定できません。";
					break;
				}
			}

			if (errText.length() > 0) {
				break;
			}

			result = true;
		} while (false);

		if (! result) {
			SdkUtils.logUsageError(SdkUtils.UsageErrorKind.USAGE,
					SdkUtils.ErrorCategory.PRMCONTEXT,
					errText);
		}

		return result;
	}

	/**
	 * 画面解像度を取得する。
	 * 画面の向きが "0" の場合は幅x高さ、それ以外の場合は高さx幅の順で返す。
	 * @return サイズ
	 */
	static String getScreenSize() {
		WindowManager wm = (WindowManager) SensCore.getInstance().context.getSystemService(Context.WINDOW_SERVICE);
		if (wm == null) {
			return "";
		}

		Display disp = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		disp.getMetrics(metrics);

		StringBuilder s = new StringBuilder();
		// If orientation is "0", the result is width then height; otherwise the two are swapped. A
		// display reporting 1080 by 1920 gives "1080x1920" for "0" and "1920x1080" otherwise.
		String ori = SensCore.getInstance().getOrientation();

		if (ori.equals("0")) {
			s.append(Integer.toString(metrics.widthPixels));
			s.append('x');
			s.append(Integer.toString(metrics.heightPixels));
		} else {
			s.append(Integer.toString(metrics.heightPixels));
			s.append('x');
			s.append(Integer.toString(metrics.widthPixels));
		}

		return s.toString();
	}

	/**
	 * ULTライブラリの変数として有効かどうか判定する。
	 * @param userVariable 変数文字列
	 * @return true の場合問題なし。
	 */
	public static boolean validateVariable(String userVariable) {

		boolean result = false;
		String errText = "";
		do {
			// null チェック、長さチェック
			if (userVariable == null || userVariable.equals("")) {
				errText = "ULTバリューとしてnullまたは空文字は設定できません。";
				break;
			}

			// 長さ制限
			if (userVariable.length() > 300) {
				// A value of up to 300 chars is accepted, and 301 is rejected. The error text
				// includes the whole value.
				errText = "ULTバリューとして300文字より大きい文字列（" + userVariable + "）は設定できません。";
				break;
			}

			// 制御文字チェック
			if (containsControlChars(userVariable)) {
				errText = "ULTバリューとして制御文字（" + userVariable + "）は設定できません。";
				break;
			}

			result = true;
		} while (false);

		if (! result) {
			SdkUtils.logUsageError(SdkUtils.UsageErrorKind.USAGE,
					SdkUtils.ErrorCategory.PRMCONTEXT,
					errText);
		}
		return result;
	}

	/**
	 * 移動体通信のモバイルネットワークコードを取得する
	 *
	 * @return モバイルネットワークコード
	 */
	static String getMnc() {
		String res = "";
		TelephonyManager telephonyManager = (TelephonyManager)SensCore.getInstance().context.getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null) {
			String code = telephonyManager.getSimOperator();
			// The SIM operator string is split after its third character: "12345" gives an MNC of
			// "45". Anything null, empty or shorter than 5 chars gives "".
			res = (code != null && !code.equals("") && code.length() >= 5 )? code.substring(3): "";
		}
		return res;
	}

	/**
	 * 文字列内に制御文字が含まれているか否かを調べる。
	 * @param str 対象文字列
	 * @return 制御文字が含まれる場合 true
	 */
	static boolean containsControlChars(String str) {
		// Character.isISOControl is true for U+0000–U+001F and U+007F–U+009F, so tab and newline
		// count as control chars. The loop stops at the first match. str must be non-null; each
		// validator checks for null before calling this.
		char[] cs = str.toCharArray();
		boolean containsControlChars = false;
		for (char c : cs) {
			if (Character.isISOControl(c)) {
				containsControlChars = true;
				break;
			}
		}
		return containsControlChars;
	}

	/**
	 * 移動体通信のMobileCountryCodeを取得する。
	 * MobileCountryCodeは国・地域を識別するための3桁の数字。（日本は440）
	 *
	 * @return モバイルカントリーコード
	 */
	static String getMcc() {
		String res = "";
		TelephonyManager telephonyManager = (TelephonyManager)SensCore.getInstance().context.getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null) {
			String code = telephonyManager.getSimOperator();
			// Same split as getMnc, but keeps the first three characters: "12345" gives "123".
			res = (code != null && !code.equals("") && code.length() >= 5 )? code.substring(0,3): "";
		}
		return res;
	}

	/**
	 * GooglePlayのバージョン情報を取得する。
	 * com.android.vending パッケージを使用して取得する。
	 * Google Play の存在する端末が限られるため、存在する場合のみバージョン情報を返し、
	 * ない場合は空文字を返す。
	 *
	 * @return Google Play のバージョン情報
	 */
	static String getGooglePlayVersion() {
		String res = "";
		try {
	    	PackageManager packageManager = SensCore.getInstance().context.getPackageManager();
	        if (packageManager == null) {
	        	return res;
	        }
	        // If the package is not installed, getApplicationInfo throws NameNotFoundException.
	        // That case only logs a debug line and returns "". The packageName check confirms the
	        // result is for the name that was asked for.
	        ApplicationInfo aInfo = packageManager.getApplicationInfo("com.android.vending", 0);
	        if (aInfo == null || !aInfo.packageName.equals("com.android.vending")) {
	        	return res;
	        }
	        PackageInfo packageInfo = packageManager.getPackageInfo("com.android.vending", 0);
	        if (packageInfo == null) {
	        	return res;
	        }
			res = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			SdkUtils.logDebug("GooglePlayのバージョン取得失敗");
		} catch (Exception e) {
			SdkUtils.logDebug("GooglePlayのバージョン取得失敗");
			SdkUtils.logException("YSSensULTUtil.getGooglePlayVersion", e);
		}
		return res;
	}

	/**
	 * ULTライブラリの仕様の値精度に合った形で density を取得する。
	 *
	 * @return density
	 */
	static String getDensity() {
		// The density is boxed and formatted with Float.toString, so 2.0f gives "2.0" and 1.5f
		// gives "1.5".
		Float density = SensCore.getInstance().context.getResources().getDisplayMetrics().density;
		return Float.toString(density);
	}

}
