/*
 * Encrypts a string into bytes and decrypts bytes back into a string with the Blowfish cipher,
 * using the raw bytes of a key string as the key. decrypt only reverses encrypt when it is given
 * the same key string.
 */
package com.cf.common.android;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Blowfish {

	public static byte[] encrypt(final String encryptedKey, final String plainText) throws InvalidKeyException, NoSuchAlgorithmException,
	BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// getBytes and new String both use the platform default charset. The bare "Blowfish"
		// transformation leaves the mode and padding to the provider's defaults, so both sides
		// must run with matching settings.
		final SecretKeySpec secretKey = new SecretKeySpec(encryptedKey.getBytes(), "Blowfish");
		final Cipher cipher = Cipher.getInstance("Blowfish");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		return cipher.doFinal(plainText.getBytes());
	}

	public static String decrypt(final String encryptedKey, final byte[] ciphertext) throws InvalidKeyException, NoSuchAlgorithmException,
	BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		final SecretKeySpec secretKey = new SecretKeySpec(encryptedKey.getBytes(), "Blowfish");
		final Cipher cipher = Cipher.getInstance("Blowfish");
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		final byte[] decrypted = cipher.doFinal(ciphertext);
		return new String(decrypted);
	}
}
