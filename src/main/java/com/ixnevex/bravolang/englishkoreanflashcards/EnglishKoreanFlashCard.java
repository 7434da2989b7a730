/*
 * Starts the app: it resets shared static state in SharedClass, reads the public key, creates the
 * billing controller and data helper, runs data initialization and billing setup on the main
 * thread, and then sets the main layout. Screen size decides the next step once the window gains
 * focus. Large screens host MenuScenarioFragment in this activity and may rotate. Other screens
 * start the MenuScenario activity and finish this one. onActivityResult sends purchase, Facebook,
 * scenario-unlock and rating results to the matching shared objects and dialogs.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;

import com.ixnevex.bravolang.englishkoreanflashcards.util.Base64;
import com.ixnevex.bravolang.englishkoreanflashcards.util.Base64DecoderException;

import java.util.Timer;
import java.util.TimerTask;

public class EnglishKoreanFlashCard extends FragmentActivity {
	/**
	 * create is set in onCreate and cleared on first focus; reload is true after a restore or once
	 * the menu fragment has been placed, so later focus changes do not replace the fragment again.
	 */
	private boolean create, reload;
	/**
	 * Set when this activity hands off to another one or has already cleared the biller itself, so
	 * onDestroy leaves SharedClass.biller in place.
	 */
	boolean clear_biller = false;
	Intent menu_intent;
	Handler launchHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Final copy so the launch handler can tell a fresh start (null) from a restore.
		final Bundle instance = savedInstanceState;
		try {
			super.onCreate(savedInstanceState);
			// SharedClass fields are static and outlive the activity, so each creation resets them
			// to known values first.
			SharedClass.first_load = false;
			SharedClass.support_billing = false;
			SharedClass.pending = false;
			reload = false;
			create = true;
			clear_biller = false;
			SharedClass.currentActivity = this;
			SharedClass.package_name = getPackageName();
			SharedClass.public_key=getResources().getString(R.string.public_key);
			try {
				// Decodes the resource value in place; if decoding fails, the raw resource string
				// stays in public_key.
				SharedClass.public_key=new String(Base64.decode(SharedClass.public_key));
			} catch (Base64DecoderException e) {
			}
			SharedClass.search_scenario = "";
			// Makes the hardware volume keys adjust the media stream while this activity is in
			// front.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			if (savedInstanceState == null) {
				SharedClass.first_load = false;
				SharedClass.support_billing = false;

			} else {
				// Only support_billing is read back from the saved state; first_load is saved but
				// stays false here.
				reload = true;
				SharedClass.support_billing = savedInstanceState.getBoolean(
						"support_billing", false);
			}

			// Each creation builds a new controller that replaces any earlier shared one.
			SharedClass.biller = new BillingController(this);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			SharedClass.screen_width = dm.widthPixels;
			SharedClass.screen_height = dm.heightPixels;
			// Built once per process and reused by later activities through SharedClass.
			if (SharedClass.helper == null) {
				SharedClass.helper = new DataHelper(getApplication()
						.getApplicationContext());
			}
			menu_intent = new Intent(this, MenuScenario.class);
			// Created on the main thread, so its messages run there. It clears pending, then
			// either places the menu fragment (large screen, fresh start only) or starts
			// MenuScenario and finishes.
			launchHandler = new Handler() {
				@Override
				public void handleMessage(Message arg0) {
					SharedClass.pending = false;
					SharedClass.appendLog("set");
					
					if (SharedClass.isLargeScreen(EnglishKoreanFlashCard.this)) {
						if (instance == null) {
							Fragment newFragment = new MenuScenarioFragment();
							FragmentTransaction transaction = getSupportFragmentManager()
									.beginTransaction();
							transaction.replace(R.id.main_fragment, newFragment);
							transaction.commit();
						}
						EnglishKoreanFlashCard.this
								.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					} else {
						EnglishKoreanFlashCard.this
								.startActivity(menu_intent);
						EnglishKoreanFlashCard.this.finish();
					}
					super.handleMessage(arg0);
				}

			};
			SharedClass.appendLog("Run Thread");
			// pending blocks a second initialization while one runs; onBackPressed ignores presses
			// while it is set. Both calls below are synchronous, so pending is cleared right
			// after, unless the activity is finishing.
			if (!SharedClass.pending) {
				SharedClass.pending = true;
				SharedClass.appendLog("Thread");
				SharedClass.dataInitialization(EnglishKoreanFlashCard.this);

				SharedClass.biller.init(true);

				if (!isFinishing()) {
					SharedClass.pending = false;

					SharedClass.appendLog("set");

				}

			}
			// The layout is set after initialization, so R.id.main_fragment exists before the
			// focus handler commits a fragment into it.
			setContentView(R.layout.main);
		} catch (Exception e) {
			SharedClass.appendLog(e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Another path may have cleared and nulled the shared biller, so it is rebuilt here with
		// the two-argument init.
		if (SharedClass.biller == null) {
			SharedClass.biller= new BillingController(this);
			SharedClass.biller.init(true,this);
			SharedClass.appendLog("recreate biller");
		}
		SharedClass.appendLog("Learn Resume");
	}

	/**
	 * Runs initialization, then posts to launchHandler through a Timer with zero delay; the Timer
	 * thread's message hands control back to the main thread.
	 */
	class CreateRunnable implements Runnable {

		@Override
		public void run() {
			try {
				SharedClass.appendLog("Run Thread");
				if (!SharedClass.pending) {
					SharedClass.pending = true;
					SharedClass.appendLog("Thread");
					SharedClass.dataInitialization(EnglishKoreanFlashCard.this);
					if (!isFinishing()) {
						Timer launchTimer = new Timer();
						launchTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								if (!isFinishing()) {
									launchHandler.sendMessage(new Message());
								}
							}

						}, 0);
					}
				}
			} catch (Exception e) {
				SharedClass.appendLog(e);
			}
		}

	}

	@Override
	protected void onDestroy() {
		// Skipped when clear_biller is set, so a hand-off to MenuScenario keeps the shared biller
		// alive for the next activity.
		if (SharedClass.biller != null&&!clear_biller) {
			if (SharedClass.biller.getBiller() != null) {
				SharedClass.biller.clear();
			}
			SharedClass.biller = null;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written here and read back in onCreate when the activity is recreated.
		outState.putBoolean("first_load", SharedClass.first_load);
		outState.putBoolean("support_billing", SharedClass.support_billing);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (create) {
				create = false;

			}

			// Large screens keep this activity, follow the user's rotation setting and place the
			// menu fragment only once per instance.
			if (SharedClass.isLargeScreen(this)) {
				SharedClass.appendLog("can rotate");
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				if (!reload) {

					Fragment newFragment = new MenuScenarioFragment();
					FragmentTransaction transaction = getSupportFragmentManager()
							.beginTransaction();
					transaction.replace(R.id.main_fragment, newFragment);
					transaction.commit();

					reload = true;
				}
			} else {
				
				// Other screens hand off to MenuScenario; clear_biller stops onDestroy from
				// clearing the biller the next activity will use.
				startActivity(menu_intent);
				clear_biller=true;
				finish();

			}

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intentData) {
		super.onActivityResult(requestCode, resultCode, intentData);
		SharedClass.appendLog("code " + requestCode);
		// Only PURCHASE_RESULT goes to the billing helper, and only when both the controller and
		// its inner biller exist.
		if (SharedClass.biller != null
				&& requestCode == SharedClass.PURCHASE_RESULT) {
			if (SharedClass.biller.getBiller() != null) {
				SharedClass.biller.getBiller().handleActivityResult(
						requestCode, resultCode, intentData);
			}
		}
		// Every result goes to the Facebook client's authorize callback. An FB_SHARE result with
		// RESULT_OK then publishes the stored share parameters.
		if(SharedClass.fb!=null){
			SharedClass.fb.facebook.authorizeCallback(requestCode, resultCode, intentData);
			if(requestCode==SharedClass.FB_SHARE){
				if(resultCode== Activity.RESULT_OK){
					if(SharedClass.fb_params!=null)SharedClass.fb.publish(this, SharedClass.fb_params);
				}
			}
		}
		// Request codes below the list size are scenario indexes. For example, code 2 with 5
		// scenarios marks scenario 2 as paid in DataHelper, unlocks it and shows the message with
		// % replaced by its name.
		if (requestCode < SharedClass.scenario_list.size()) {
			Scenario cur_item = SharedClass.scenario_list.get(requestCode);
			SharedClass.helper.updatePaidProduct(cur_item
					.getFileName());
			cur_item.setUnlock(true);
			AlertDialog.Builder lv_Builder = new AlertDialog.Builder(this);
			lv_Builder.setTitle(getString(R.string.message));
			lv_Builder.setMessage(getString(R.string.message).replace(
					"%", cur_item.getName()));
			lv_Builder
					.setPositiveButton(getString(R.string.ok), 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			lv_Builder.show();
		}
		

		// A successful rating request shows a thank-you dialog with % replaced by the app name.
		if ((requestCode == SharedClass.RATE_NOW)
				&& (resultCode == Activity.RESULT_OK)) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this)
					.setTitle(
							getResources().getString(R.string.rate_result))
					.setNeutralButton(
							getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}

							})
					.setMessage(
							getResources().getString(R.string.rate_result_msg).replace("%", getString(R.string.app_name)));
			dialog.show();
		}
	}

	@Override
	public void onBackPressed() {
		// Back presses are ignored while initialization is pending.
		if(!SharedClass.pending){
			// Clears and nulls the shared biller before finishing and sets clear_biller so
			// onDestroy does not clear it a second time.
			DialogInterface.OnClickListener  close_listener =new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												if (SharedClass.biller != null) {
													if (SharedClass.biller.getBiller()!= null) {
														SharedClass.biller.clear();
													}
													SharedClass.biller = null;
													clear_biller=true;
												}
												finish();
											}
										};
			Configuration config = getResources()
					.getConfiguration();
			// Landscape always asks before closing. In portrait, a large screen asks only when the
			// fragment back stack is empty; otherwise it pops a fragment. Small screens use the
			// default back behaviour.
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				SharedClass.openCloseDialog(this,close_listener);
			}else{
				if (SharedClass.isLargeScreen(this)) {
					if(getSupportFragmentManager().getBackStackEntryCount()==0){
						SharedClass.openCloseDialog(this,close_listener);
					}else super.onBackPressed();
				}else{
					super.onBackPressed();
				}
			}
		}
	}
}
