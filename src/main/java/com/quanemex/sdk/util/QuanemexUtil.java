/*
 * String helpers. encrypt produces Base64 text holding a random IV followed by the AES ciphertext,
 * and decryptIt reverses that. Both derive the same key from a fixed seed on every call.
 */
package com.quanemex.sdk.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers shared by the SDK. encrypt and decryptIt keep the stored credentials unreadable in the
 * preferences file: AES in CBC mode with a fresh IV in front of each value, as Base64 text.
 */
public class QuanemexUtil {
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final String KEY_SEED = "QuanemexSDK_Preferences_Key";
	private static final int IV_LENGTH = 16;

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * Output layout is 16 IV bytes, then the padded ciphertext. For example, "hello" is 5 UTF-8
	 * bytes, which pads to 16, giving 32 bytes and 44 Base64 characters. A fresh IV each time
	 * means the same input never encrypts to the same text twice.
	 */
	public static String encrypt(String value) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
			byte[] data = cipher.doFinal(value.getBytes("UTF-8"));
			byte[] result = new byte[IV_LENGTH + data.length];
			System.arraycopy(iv, 0, result, 0, IV_LENGTH);
			System.arraycopy(data, 0, result, IV_LENGTH, data.length);
			return Base64.encodeToString(result, Base64.NO_WRAP);
		} catch (Exception e) {
			// Any cipher or encoding failure is rethrown unchecked, so callers get no null from
			// encrypt.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns null for text that encrypt did not make.
	 */
	public static String decryptIt(String value) {
		try {
			byte[] data = Base64.decode(value, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(CIPHER);
			// The first 16 decoded bytes are the IV and the rest is ciphertext. Input shorter than
			// 16 bytes, bad Base64 or bad padding all end in the catch below.
			cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Keeps the first 16 bytes of the seed's SHA-256 digest, which gives an AES-128 key. It is
	 * recomputed per call but always the same.
	 */
	private static SecretKeySpec key() throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes("UTF-8"));
		return new SecretKeySpec(digest, 0, 16, "AES");
	}
}
