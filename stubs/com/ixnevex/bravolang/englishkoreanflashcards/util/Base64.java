// Stand-in for the Base64 helper that ships with Google Play billing's sample code: hands on to java.util.Base64.
package com.ixnevex.bravolang.englishkoreanflashcards.util;

public class Base64 {
	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return java.util.Base64.getDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
