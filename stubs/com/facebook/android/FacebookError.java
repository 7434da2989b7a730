// Stand-in for the Facebook Android SDK's FacebookError: an error that Facebook answered, with its type.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private final String errorType;

	public FacebookError(String message, String errorType) {
		super(message);
		this.errorType = errorType;
	}

	public String getErrorType() {
		return errorType;
	}
}
