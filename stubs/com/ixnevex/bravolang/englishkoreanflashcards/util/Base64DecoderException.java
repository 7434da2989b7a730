// Stand-in for Google Play billing's sample Base64DecoderException: thrown on input that is not Base64.
package com.ixnevex.bravolang.englishkoreanflashcards.util;

public class Base64DecoderException extends Exception {
	public Base64DecoderException(String message) {
		super(message);
	}
}
