package com.talnora.android.followme;

/**
 * Base64 decoding (standard alphabet) that reports bad input with a checked exception.
 */
public class Base64 {

	public static byte[] decode(String s) throws Base64DecoderException {
		if (s == null) {
			throw new Base64DecoderException("nothing to decode");
		}
		try {
			// DEFAULT allows line breaks. Bad input throws IllegalArgumentException, which becomes
			// the checked exception.
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
