// Stand-in for the Facebook Android SDK's DialogError: a Facebook dialog that could not be shown.
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
