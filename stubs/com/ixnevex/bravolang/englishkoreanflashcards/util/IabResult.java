// Stand-in for Google Play billing's IabResult: whether a billing call succeeded, and its message.
package com.ixnevex.bravolang.englishkoreanflashcards.util;

public class IabResult {
	private final boolean success;
	private final String message;

	public IabResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailure() {
		return !success;
	}

	public String getMessage() {
		return message;
	}

	public String toString() {
		return "IabResult: " + message;
	}
}
