package jp.co.weltalin.android.yssens;

import android.util.Base64;

/**
 * BASE64 変換。flags は android.util.Base64 と同じ（2 = NO_WRAP, 改行なし）。
 */
final class Base64Coder {

	private Base64Coder() {
	}

	static String encodeToString(byte[] input, int flags) {
		return Base64.encodeToString(input, flags);
	}
}
