/*
 * Plain JUnit tests of SecurityUtils, without Robolectric. encryptRegistrant builds a blob as the
 * server does, from a key string made of the show abbreviation and a badge number. The tests check
 * that decrypt gives the registrant JSON back, that a badge one digit off never does, and the
 * formats of the two hash helpers.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;

public class SecurityUtilsTest {

	/** Encrypts like the server: AES/CBC/PKCS5Padding, IV first, then Base64. */
	private static String encryptRegistrant(String key, String json) throws Exception {
		// A random 16-byte IV, one AES block, is placed in front of the ciphertext for decrypt to
		// read back.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The AES key is the 32 bytes SHAHash gives for the key string, an AES-256 key length.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SecurityUtils.SHAHash(key), "AES"), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(json.getBytes("UTF-8"));
		// Blob layout: IV then ciphertext; for example, a 60-byte JSON pads to 64, giving an
		// 80-byte blob.
		byte[] blob = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, blob, 0, iv.length);
		System.arraycopy(encrypted, 0, blob, iv.length, encrypted.length);
		return java.util.Base64.getEncoder().encodeToString(blob);
	}

	@Test
	public void decryptsARegistrantBlob() throws Exception {
		String key = "rheum2014" + "100234";
		// The company name's non-ASCII letters check the UTF-8 round trip.
		String data = encryptRegistrant(key, "{\"title\":\"Dr.\",\"company\":\"Ünïversity Clinic\",\"phone\":\"555-0100\",\"email\":\"ann@example.org\"}");

		// Base64 here is the app's own class in this package; the encoder above is
		// java.util.Base64, named in full.
		byte[] plain = SecurityUtils.decrypt(SecurityUtils.SHAHash(key), Base64.decode(data));
		JSONObject registrant = new JSONObject(new String(plain, "UTF-8"));

		assertEquals("Dr.", registrant.getString("title"));
		assertEquals("Ünïversity Clinic", registrant.getString("company"));
		assertEquals("ann@example.org", registrant.getString("email"));
	}

	@Test
	public void wrongBadgeDoesNotDecrypt() throws Exception {
		String data = encryptRegistrant("rheum2014100234", "{\"title\":\"Dr.\"}");
		try {
			// A badge ending 100235 instead of 100234 must not decrypt. Most wrong keys throw on
			// the padding check, which the empty catch takes as passing.
			byte[] plain = SecurityUtils.decrypt(SecurityUtils.SHAHash("rheum2014100235"), Base64.decode(data));
			// A wrong key may rarely pass the padding check; it never gives the text back.
			if (new String(plain, "ISO-8859-1").contains("Dr.")) {
				fail("decrypted with the wrong key");
			}
		} catch (Exception expected) {
		}
	}

	@Test
	public void md5IsLowercaseHex() {
		// md5 gives 32 lowercase hex characters, while SHAHash gives 32 raw bytes.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", SecurityUtils.md5("abc"));
		assertEquals(32, SecurityUtils.SHAHash("abc").length);
	}
}
