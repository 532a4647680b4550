/*
 * Derives two lowercase hex strings, a state and a nonce, from one random UUID created per
 * instance. Each half of the UUID text is hashed with MD5 separately.
 */
package jp.co.weltalin.yconnect.data.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class RandomStringUtil {
	
	private String uuid;
	
	private MessageDigest digest;
	
	/**
	 * コンストラクタ
	 * UUIDを生成する。
	 * @throws NoSuchAlgorithmException アルゴリズムの取得に失敗
	 */
	public RandomStringUtil() throws NoSuchAlgorithmException{
		uuid = UUID.randomUUID().toString();
		if (digest == null) {
			digest = MessageDigest.getInstance("MD5");
		}
	}
	
	/**
	 * ランダムなstateを生成する
	 * @return ランダムなstateの文字列
	 * @throws UnsupportedEncodingException 文字エンコードのエラー
	 */
	public String generateState() throws UnsupportedEncodingException{
		// A UUID string has 36 characters, so the state hashes characters 0–17 and the nonce
		// hashes 18–35. Repeated calls on one instance return the same value.
		return encryptMD5(uuid.substring(0, uuid.length() / 2));
	}
	
	/**
	 * ランダムなnonceを生成する
	 * @return ランダムなnonceの文字列
	 * @throws UnsupportedEncodingException 文字エンコードのエラー
	 */
	public String generateNonce() throws UnsupportedEncodingException{
		return encryptMD5(uuid.substring(uuid.length() / 2));
	}
	
	/**
	 * 暗号化用（MD5）
	 * @param rawdata 暗号化するもとの文字列
	 * @return 変換後の文字列
	 * @throws UnsupportedEncodingException 文字エンコードのエラー
	 */
	private String encryptMD5(String rawdata) throws UnsupportedEncodingException {

		digest.update(rawdata.getBytes("US-ASCII"));
		// digest() also resets the MessageDigest, so each call hashes only its own input.
		byte[] bytes = digest.digest();
		StringBuffer result = new StringBuffer();
		for (int i = 0, len = bytes.length; i < len; i++) {
			// Masking with 0xff turns the signed byte into 0..255, so -1 gives "ff". A value below
			// 16 gives one digit, such as 5 giving "5", which is padded to "05"; each result is
			// therefore 32 characters.
			String hex = Integer.toHexString(bytes[i] & 0xff);
			while (hex.length() < 2) {
				hex = "0" + hex;
			}
			result.append(hex);
		}

		return result.toString();
	}
}
