/*
 * Builds an email-composing intent.
 */
package com.cf.common.android;

import android.content.Intent;
import android.net.Uri;

public class MailUtil {

	/**
	 * 宛先指定のメール送信Intentを生成して返す
     */
	public static Intent getSendToIntent(String[] address, String subject, String content) {
		// ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps; recipients,
		// subject and body go in extras.
		Uri uri = Uri.parse("mailto:");
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra(Intent.EXTRA_EMAIL, address);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		return intent;
	}
	
}
