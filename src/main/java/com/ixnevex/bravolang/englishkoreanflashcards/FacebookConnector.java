/*
 * Wraps the Facebook SDK client for sharing a feed post. The token and its expiry are kept in
 * default SharedPreferences. publish loads any stored token into the client; with a valid session
 * and a network connection it opens the feed dialog, and without a valid session it calls
 * authorize instead. authorize asks for publish_stream with request code FB_SHARE. The activity's
 * onActivityResult then passes the result to the SDK and, on success, calls publish again with
 * SharedClass.fb_params. A successful login saves the token. Errors and cancels remove it, and
 * errors also show a dialog.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public class FacebookConnector {

	private String appId = "YOUR_FACEBOOK_APP_ID";
	public Facebook facebook;
	/**
	 * Default preferences hold "access_token" and "access_expires" between sessions.
	 */
	private SharedPreferences sharedPrefs;
	/**
	 * Kept for extendToken, which has no context argument of its own.
	 */
	private Context c;
	
	public FacebookConnector(Context c) {
		this.c=c;
		this.facebook = new Facebook(appId);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
	}
	/**
	 * Authorization is attempted only when a WIFI or MOBILE network is connected; otherwise it
	 * shows an error_request/error_internet dialog.
	 */
	public void authorize(Activity a){
		final Activity cur_c=a;
		boolean connected = false;
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		// Any connected network of type WIFI or MOBILE counts as online; other types are ignored.
		// If, say, only an Ethernet network is connected, connected stays false.
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					connected = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					connected = true;
		}
		if(connected){
			SharedClass.appendLog("fb authorize");
			try{
			// FB_SHARE is the request code that EnglishKoreanFlashCard.onActivityResult checks to
			// publish after a successful login.
			facebook.authorize(a, new String[] { "publish_stream" },SharedClass.FB_SHARE,

					new Facebook.DialogListener() {
						// Saves the new token and expiry so a later publish can restore the
						// session without logging in again.
						@Override
						public void onComplete(Bundle values) {
							SharedClass.appendLog("fb " + 
									facebook.getAccessExpires());
							SharedPreferences.Editor editor = sharedPrefs.edit();
							editor.putString("access_token",
									facebook.getAccessToken());
							editor.putLong("access_expires",
									facebook.getAccessExpires());
							editor.commit();
						}

						// Shows the error type and message on two lines in the shared
						// center_dialog layout, then drops the stored token and expiry.
						@Override
						public void onFacebookError(FacebookError error) {
							SharedClass.appendLog("FacebookError " + error.getErrorType()+" "+ error.getMessage());
							try {
								LayoutInflater inflater = (LayoutInflater) cur_c
										.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View dialoglayout = inflater.inflate(
										R.layout.center_dialog, null);
								AlertDialog.Builder rate_dialog = new AlertDialog.Builder(
										cur_c);
								rate_dialog.setView(dialoglayout);
								((TextView) dialoglayout
										.findViewById(R.id.dialog_title))
										.setText(R.string.fb_error);
								((TextView) dialoglayout
										.findViewById(R.id.dialog_msg))
										.setText(error.getErrorType() + "\n"
												+ error.getMessage());
								rate_dialog.setNeutralButton(
										cur_c.getResources().getString(
												R.string.close),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}

										});
								AlertDialog alertDialog = rate_dialog.create();
								// Large screens get a fixed 450-pixel-wide dialog; other screens
								// use the full width. Height always wraps the content.
								if (SharedClass.isLargeScreen(cur_c)) {
									alertDialog
											.getWindow()
											.setLayout(
													450,
													LayoutParams.WRAP_CONTENT);
								} else {
									alertDialog
											.getWindow()
											.setLayout(
													LayoutParams.MATCH_PARENT,
													LayoutParams.WRAP_CONTENT);
								}

								alertDialog.show();
							} catch (Exception e2) {
							}
							SharedPreferences.Editor editor = sharedPrefs
									.edit();
							editor.remove("access_token");
							editor.remove("access_expires");
							editor.commit();

						}

						// Same handling as onFacebookError, but the message holds only the
						// DialogError text.
						@Override
						public void onError(DialogError e) {
							SharedClass.appendLog("error" + e.getMessage());
							try {
								LayoutInflater inflater = (LayoutInflater) cur_c
										.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View dialoglayout = inflater.inflate(
										R.layout.center_dialog, null);
								AlertDialog.Builder rate_dialog = new AlertDialog.Builder(
										cur_c);
								rate_dialog.setView(dialoglayout);
								((TextView) dialoglayout
										.findViewById(R.id.dialog_title))
										.setText(R.string.fb_error);
								((TextView) dialoglayout
										.findViewById(R.id.dialog_msg))
										.setText(e.getMessage());
								rate_dialog.setNeutralButton(
										cur_c.getResources().getString(
												R.string.close),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}

										});
								AlertDialog alertDialog = rate_dialog.create();
								if (SharedClass.isLargeScreen(cur_c)) {
									alertDialog
											.getWindow()
											.setLayout(
													450,
													LayoutParams.WRAP_CONTENT);
								} else {
									alertDialog
											.getWindow()
											.setLayout(
													LayoutParams.MATCH_PARENT,
													LayoutParams.WRAP_CONTENT);
								}

								alertDialog.show();
							} catch (Exception e2) {
							}
							SharedPreferences.Editor editor = sharedPrefs
									.edit();
							editor.remove("access_token");
							editor.remove("access_expires");
							editor.commit();

						}

						// A cancelled login also drops the stored token and expiry, with no
						// dialog.
						@Override
						public void onCancel() {
							SharedClass.appendLog("fb cancel");

							SharedPreferences.Editor editor = sharedPrefs
									.edit();
							editor.remove("access_token");
							editor.remove("access_expires");
							editor.commit();
						}
					});
			}catch(Exception e1){	
			}
		}else{
			// Offline path: no authorization call is made, only the connection error dialog.
			try {
				LayoutInflater inflater = (LayoutInflater) cur_c
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View dialoglayout = inflater.inflate(
						R.layout.center_dialog, null);
				AlertDialog.Builder rate_dialog = new AlertDialog.Builder(
						cur_c);
				rate_dialog.setView(dialoglayout);
				((TextView) dialoglayout
						.findViewById(R.id.dialog_title))
						.setText(R.string.error_request);
				((TextView) dialoglayout
						.findViewById(R.id.dialog_msg))
						.setText(R.string.error_internet);
				rate_dialog.setNeutralButton(
						cur_c.getResources().getString(
								R.string.close),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}

						});
				AlertDialog alertDialog = rate_dialog.create();
				if (SharedClass.isLargeScreen(cur_c)) {
					alertDialog
							.getWindow()
							.setLayout(
									450,
									LayoutParams.WRAP_CONTENT);
				} else {
					alertDialog
							.getWindow()
							.setLayout(
									LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT);
				}

				alertDialog.show();
			} catch (Exception e2) {
			}
			
		}

	}

	/**
	 * Uses the client's session when valid; otherwise it starts authorization, which leads back
	 * here through onActivityResult with fb_params.
	 */
	public void publish(Activity c,Bundle params) {
		final Activity a=c;
		// -1 and null are the defaults used when nothing is stored.
		String access_token = sharedPrefs.getString("access_token", null);
		long expires = sharedPrefs.getLong("access_expires", -1);
		SharedClass.appendLog("fb get "+expires);

		// A missing token leaves the client's current in-memory token unchanged.
		if (access_token != null) {
			facebook.setAccessToken(access_token);

		}

		// An expiry is applied only when positive, so the -1 default never reaches the client.
		if (expires > 0) {
			facebook.setAccessExpires(expires);
		}

		if (facebook.isSessionValid()) {
			boolean connected = false;
			ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] netInfo = cm.getAllNetworkInfo();
			// Same connectivity rule as authorize: a connected WIFI or MOBILE network is required.
			for (NetworkInfo ni : netInfo) {
				if (ni.getTypeName().equalsIgnoreCase("WIFI"))
					if (ni.isConnected())
						connected = true;
				if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
					if (ni.isConnected())
						connected = true;
			}
			if(connected){
				try {
					// Opens the SDK "feed" dialog with the caller's parameters as the post
					// content.
					facebook.dialog(c, "feed", params,new Facebook.DialogListener() {
						// A finished post needs no follow-up.
						@Override
						public void onComplete(Bundle values) {
							
							return;
						}
						// A failed post shows the error dialog and removes the stored token and
						// expiry, so the next publish finds nothing to load.
						@Override
						public void onFacebookError(FacebookError error) {
							SharedClass.appendLog("FacebookError " + error.getErrorType()+" "+ error.getMessage());
							try {
								LayoutInflater inflater = (LayoutInflater) a
										.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View dialoglayout = inflater.inflate(
										R.layout.center_dialog, null);
								AlertDialog.Builder rate_dialog = new AlertDialog.Builder(
										a);
								rate_dialog.setView(dialoglayout);
								((TextView) dialoglayout
										.findViewById(R.id.dialog_title))
										.setText(R.string.fb_error);
								((TextView) dialoglayout
										.findViewById(R.id.dialog_msg))
										.setText(error.getErrorType() + "\n"
												+ error.getMessage());
								rate_dialog.setNeutralButton(
										a.getResources().getString(
												R.string.close),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}

										});
								AlertDialog alertDialog = rate_dialog.create();
								if (SharedClass.isLargeScreen(a)) {
									alertDialog
											.getWindow()
											.setLayout(
													450,
													LayoutParams.WRAP_CONTENT);
								} else {
									alertDialog
											.getWindow()
											.setLayout(
													LayoutParams.MATCH_PARENT,
													LayoutParams.WRAP_CONTENT);
								}

								alertDialog.show();
							} catch (Exception e2) {
							}
							SharedPreferences.Editor editor = sharedPrefs
									.edit();
							editor.remove("access_token");
							editor.remove("access_expires");
							editor.commit();

						}

						@Override
						public void onError(DialogError e) {
							SharedClass.appendLog("error" + e.getMessage());
							try {
								LayoutInflater inflater = (LayoutInflater) a
										.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View dialoglayout = inflater.inflate(
										R.layout.center_dialog, null);
								AlertDialog.Builder rate_dialog = new AlertDialog.Builder(
										a);
								rate_dialog.setView(dialoglayout);
								((TextView) dialoglayout
										.findViewById(R.id.dialog_title))
										.setText(R.string.fb_error);
								((TextView) dialoglayout
										.findViewById(R.id.dialog_msg))
										.setText(e.getMessage());
								rate_dialog.setNeutralButton(
										a.getResources().getString(
												R.string.close),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}

										});
								AlertDialog alertDialog = rate_dialog.create();
								if (SharedClass.isLargeScreen(a)) {
									alertDialog
											.getWindow()
											.setLayout(
													450,
													LayoutParams.WRAP_CONTENT);
								} else {
									alertDialog
											.getWindow()
											.setLayout(
													LayoutParams.MATCH_PARENT,
													LayoutParams.WRAP_CONTENT);
								}

								alertDialog.show();
							} catch (Exception e2) {
							}
							SharedPreferences.Editor editor = sharedPrefs
									.edit();
							editor.remove("access_token");
							editor.remove("access_expires");
							editor.commit();

						}

						// A cancelled post keeps the stored token, unlike a cancelled login.
						@Override
						public void onCancel() {
							return;

						}
					});
				} catch (Exception e1) {
				}
			}else{
				// Offline with a valid session: shows the connection error instead of the feed
				// dialog.
				try {
					LayoutInflater inflater = (LayoutInflater) c
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View dialoglayout = inflater.inflate(
							R.layout.center_dialog, null);
					AlertDialog.Builder rate_dialog = new AlertDialog.Builder(
							c);
					rate_dialog.setView(dialoglayout);
					((TextView) dialoglayout
							.findViewById(R.id.dialog_title))
							.setText(R.string.error_request);
					((TextView) dialoglayout
							.findViewById(R.id.dialog_msg))
							.setText(R.string.error_internet);
					rate_dialog.setNeutralButton(
							c.getResources().getString(
									R.string.close),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}

							});
					AlertDialog alertDialog = rate_dialog.create();
					if (SharedClass.isLargeScreen(c)) {
						alertDialog
								.getWindow()
								.setLayout(
										450,
										LayoutParams.WRAP_CONTENT);
					} else {
						alertDialog
								.getWindow()
								.setLayout(
										LayoutParams.MATCH_PARENT,
										LayoutParams.WRAP_CONTENT);
					}

					alertDialog.show();
				} catch (Exception e2) {
				}
			}

		} else {
			// No valid session: login comes first; the post follows only if onActivityResult gets
			// RESULT_OK for FB_SHARE.
			authorize(c);
		}
	}
	
	/**
	 * Asks the SDK to refresh the token with the context given at construction; any exception is
	 * swallowed.
	 */
	public void extendToken(){
		try{
			facebook.extendAccessTokenIfNeeded(c, null);
		}catch(Exception e){
		}
	}
}
