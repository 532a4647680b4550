package com.privinex.selene.setting;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;

import com.cf.common.android.InquiryManager;
import com.cf.common.android.MailUtil;
import com.cf.common.android.UuidManager;
import com.privinex.selene.R;

/**
 * Support inquiries: the contact page, the inquiry mail carrying the inquiry ID, and the unlock
 * code support derives from that ID.
 */
public class InquiryUtil {

	// The inquiry page named in UseInfoWebActivity.
	public static final String FEEDBACK_URL = "https://m.yahoo-help.jp/app/ask/p/2898/form/applis-report";

	private static final String INQUIRY_MAIL_ADDRESS = "support@app.example";

	/** Digits of the unlock code kept by InquiryManager. */
	private static final int INQUIRY_PASS_LENGTH = 4;

	/** The UUID is stored plain (algo 0), so no key is needed. */
	private static final int UUID_ALGO_CODE = 0;
	private static final String UUID_KEY = "";

	private static UuidManager getUuidManager(Context context) {
		return new UuidManager(context, UUID_ALGO_CODE, UUID_KEY);
	}

	public static boolean checkInquiryPass(Context context, int code) {
		return new InquiryManager(context, getUuidManager(context)).checkInquiryPassWithLength(code, INQUIRY_PASS_LENGTH);
	}

	/**
	 * Changes the inquiry ID, so a used code stops working.
	 */
	public static void resetInquiryPass(Context context) {
		getUuidManager(context).updateLastUpdateUnix();
	}

	public static void startInquiryMail(Activity activity) {
		InquiryManager manager = new InquiryManager(activity, getUuidManager(activity));
		try {
			activity.startActivity(MailUtil.getSendToIntent(new String[] { INQUIRY_MAIL_ADDRESS },
					activity.getString(R.string.app_name), manager.getInquiryMailTemplate(activity)));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			ToastUtil.show(activity, R.string.applicaton_error_msg, -1);
		}
	}
}
