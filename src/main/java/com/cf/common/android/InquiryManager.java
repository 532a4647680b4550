/*
 * Assembles the body of a support email from an optional prompt line, an optional notice shown
 * before a fixed cutoff, and a block of device facts. The facts come from PackageManager, Build,
 * StatFs, the default locale and the default time zone. They also include an inquiry ID, the SHA-1
 * hex string that UuidManager derives from the stored UUID. The same ID feeds
 * checkInquiryPassWithLength, which compares a numeric pass with a number built from four of its
 * hex characters.
 */
package com.cf.common.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class InquiryManager {

	private static final String lineSeparator = System.getProperty("line.separator");// 改行区切り文字
	private final String enterHereText;// ここに入力して下さいの文字
	private final String templateMessage;// 問い合わせメッセージのテンプレート
	private final String extraInfo;// 外部から取得されうる情報の内外向けの文言
	private UuidManager uuidManager = null;// uuid管理クラス

	/**
	 * The three strings are read from resources once, here, so a later change of locale does not
	 * change them.
	 */
	public InquiryManager(Context context, UuidManager uuidMngr) {
		enterHereText = context.getString(R.string.mail_enter_here);
		templateMessage = context.getString(R.string.inquiry_template_message);
		extraInfo = context.getString(R.string.mail_to_extra_info);
		uuidManager = uuidMngr;
	}

	/**
	 * 問い合わせのID（UUIDのハッシュをHex変換）を取得
	 */
	public String getInquiryIdFromUuid() {
		String idx = "";
		try {
			// Any exception from UuidManager, such as a failed save of a newly issued UUID, leaves
			// the ID empty.
			idx = uuidManager.getUuidWithSha1();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return idx;
	}

	/**
	 * 問い合わせメール用テンプレート
	 */
	public String getInquiryMailTemplate(Activity context) {
		// Uses the calling activity's own package for the version and the install location.
		return getInquiryMailTemplate(context, context.getPackageName());
	}

	/**
	 * 問い合わせメール用テンプレート （アプリのパッケージ名が指定された場合に用いる）
	 */
	public String getInquiryMailTemplate(Context context, String pakageName) {
		StringBuffer sbTemp = new StringBuffer();
		if (enterHereText != null && enterHereText.length() > 0) {
			// 問い合わせ内容を入力して下さいの記述
			sbTemp.append(enterHereText);
			sbTemp.append(lineSeparator + lineSeparator + lineSeparator
					+ lineSeparator);// 記述後に4行分改行
		}
		// 現在日時が2015/01/05より前の場合のみ外部情報に関する記述を追加する
		Calendar clndRegDate = Calendar.getInstance();
		clndRegDate.set(Calendar.YEAR, 2015);
		clndRegDate.set(Calendar.MONTH, Calendar.JANUARY);
		clndRegDate.set(Calendar.DATE, 5);
		clndRegDate.set(Calendar.HOUR_OF_DAY, 0);
		clndRegDate.set(Calendar.MINUTE, 0);
		clndRegDate.set(Calendar.SECOND, 0);
		clndRegDate.set(Calendar.MILLISECOND, 0);
		if ((Calendar.getInstance().getTimeInMillis() < clndRegDate
				.getTimeInMillis())
				&& extraInfo != null
				&& extraInfo.length() > 0) {
			//外部から取れうる属性の情報等がこの入っている旨の記述
			sbTemp.append(extraInfo + lineSeparator + lineSeparator);// 記述の後に1行改行
		}

		// 端末情報（問い合わせ用フォーマット)
		sbTemp.append(getInquiryDeviceInfo(context, pakageName));
		return sbTemp.toString();
	}

	/**
	 * 端末情報の取得
	 */
	public String getInquiryDeviceInfo(Context context, String pakageName) {
		PackageManager pm = context.getPackageManager();
		String appVersion = "";
		String installAppLocation = "";
		try {
			// If the package is not found, the version and source directory stay empty, and the
			// install location is then reported as sd.
			PackageInfo appInfo =pm.getPackageInfo(pakageName, PackageManager.GET_META_DATA);
			appVersion =appInfo.versionName;
			installAppLocation = appInfo.applicationInfo.sourceDir;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// 問い合わせIDはUUIDから取得
		String deviceUseInqId = getInquiryIdFromUuid();

		String osVersion = Build.VERSION.RELEASE;// OSバージョンの取得
		String device = Build.MODEL;// 端末情報の取得

		// 各領域の空き領域計算(単位MB)
		StatFs sdStatus = new StatFs(Environment.getExternalStorageDirectory()
				.getAbsolutePath());
		StatFs innerStatus = new StatFs(Environment.getDataDirectory()
				.getAbsolutePath());
		DecimalFormat dc = new DecimalFormat("#,###MB");

		// SDの空き容量計算
		int sdBlockSize = sdStatus.getBlockSize();
		// Casting to long before multiplying avoids int overflow. For example, 262144 free blocks
		// of 4096 bytes give 1073741824 bytes, and dividing twice by 1024 gives 1024, printed as
		// 1,024MB.
		long sdAvailableSize = ((long) sdStatus.getAvailableBlocks() * sdBlockSize)
				/ 1024 / 1024;

		// SDカードの有無を判定
		String sdcardStatus = "利用なし";
		// This only labels the SD state; the free space above is computed from the external
		// storage path either way.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			sdcardStatus = "利用あり";
		}

		// 本体容量の空き容量計算
		int deviceBlockSize = innerStatus.getBlockSize();
		long deviceAvailableSize = ((long) innerStatus.getAvailableBlocks() * deviceBlockSize) / 1024 / 1024;

		// TimeZoneの取得
		TimeZone tz = TimeZone.getDefault();
		StringBuffer sbTemp = new StringBuffer();
		sbTemp.append("+++ お問い合わせ情報 +++" + lineSeparator);
		sbTemp.append("・問い合わせID:").append(deviceUseInqId + lineSeparator);
		sbTemp.append("・OSバージョン:").append(osVersion + lineSeparator);
		sbTemp.append("・アプリバージョン:").append(appVersion + lineSeparator);
		sbTemp.append("・利用端末:").append(device + lineSeparator);
		sbTemp.append("・本体空き容量:").append(dc.format(deviceAvailableSize) + lineSeparator);
		sbTemp.append("・SDカード利用:").append(sdcardStatus + lineSeparator);
		sbTemp.append("・SD空き容量:").append(dc.format(sdAvailableSize) + lineSeparator);
		sbTemp.append("・インストール先:").append(getInstallLocation(installAppLocation) + lineSeparator);
		sbTemp.append("・言語設定:").append(getLocale() + lineSeparator);
		sbTemp.append("・タイムゾーン:").append(tz.getID() + lineSeparator);
		sbTemp.append("+++++++++++++++++++++" + lineSeparator);

		return sbTemp.toString();
	}

	/**
	 * 言語設定
     */
	private String getLocale() {
		return Locale.getDefault().toString();
	}

	/**
	 * インストール先の取得(アプリがインストールされている領域を返す）
	 */
	private String getInstallLocation(String installAppLocation) {
		// Only a sourceDir under /data/app/ counts as internal storage; any other path, including
		// the empty string, is reported as sd.
		if(installAppLocation.matches("^/data/app/.+")) {
			// 本体
			return "device";
		}
		return "sd";
	}

	/**
	 * Example: hex characters 1, a, 3 and f at positions 0, 6, 11 and 16 give 0x1a3f = 6719; with
	 * length 2 the first two decimal digits give 67, which must equal pass. The value is at most
	 * 65535, so a length of 5 or more compares the whole number.
	 */
	public boolean checkInquiryPassWithLength(int pass, int length){
		String uuid = getInquiryIdFromUuid();
		// The ID must have at least 17 characters. A shorter one, e.g. "" when the UUID cannot be
		// read, matches no code.
		if (uuid.length() < 17) {
			return false;
		}
		String firstChar = uuid.substring(0,1);
		String seventhChar = uuid.substring(6,7);
		String twelfthChar = uuid.substring(11,12);
		String seventeenthChar = uuid.substring(16,17);
		int idx = Integer.parseInt(firstChar+seventhChar+twelfthChar+seventeenthChar, 16);
		String str = String.valueOf(idx);
		try{
			// A negative length makes substring throw IndexOutOfBoundsException, which is ignored,
			// so the full number is compared.
			if(!TextUtils.isEmpty(str) && str.length() > length){
				idx = Integer.parseInt(str.substring(0,length), 10);
			}
		}catch(IndexOutOfBoundsException ignore){
		}
		return idx == pass;
	}
}
