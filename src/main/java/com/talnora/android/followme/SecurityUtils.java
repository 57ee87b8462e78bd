package com.talnora.android.followme;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes and decryption for the registrant data. A registrant is stored under md5(abbreviation +
 * badgeId); its data is AES encrypted with the key SHAHash(abbreviation + badgeId).
 */
public class SecurityUtils {

	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	/** The lowercase hex MD5 of the UTF-8 bytes of text. */
	public static String md5(String text) {
		byte[] digest = digest("MD5", text);
		StringBuilder hex = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			// Each byte gives two hex digits, high nibble first. Masking with 0xf drops the sign
			// extension of negative bytes, so the byte 0xA5 gives "a5".
			hex.append(Character.forDigit((b >> 4) & 0xf, 16));
			hex.append(Character.forDigit(b & 0xf, 16));
		}
		return hex.toString();
	}

	/** The SHA-256 of the UTF-8 bytes of text (32 bytes, an AES-256 key). */
	public static byte[] SHAHash(String text) {
		return digest("SHA-256", text);
	}

	private static byte[] digest(String algorithm, String text) {
		try {
			return MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Decrypts data made of a 16-byte IV followed by the AES/CBC/PKCS5Padding encrypted bytes.
	 * A wrong key or damaged data throws.
	 */
	public static byte[] decrypt(byte[] key, byte[] data) throws Exception {
		// The data must hold the 16-byte IV plus at least one more byte, so 16 bytes or fewer
		// cannot be decrypted.
		if (data == null || data.length <= IV_LENGTH) {
			throw new GeneralSecurityException("no encrypted data");
		}
		Cipher cipher = Cipher.getInstance(CIPHER);
		// The first 16 bytes are the IV; doFinal reads only what follows them.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}
}
