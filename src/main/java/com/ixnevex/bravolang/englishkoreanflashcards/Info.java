/*
 * Hosts InfoFragment in the main_fragment container and passes the launching intent's "target"
 * extra to it as an argument. On recreation the fragment manager restores the fragment that is
 * already there, so none is added. The other lifecycle methods only write log entries.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class Info extends FragmentActivity{
	@Override
	public void onResume() {
		super.onResume();
		SharedClass.appendLog("Info Resume");
	}
	@Override
	public void onPause() {
		super.onPause();
		SharedClass.appendLog("Info Pause ");
	}
	@Override
	public void onStart() {
		super.onStart();
		SharedClass.appendLog("Info Start");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			SharedClass.appendLog("From Setting: Create");
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			// Only a fresh start adds the fragment; on a restore it is already re-attached, and
			// adding another would stack two.
			if (savedInstanceState == null) {
				SharedClass.appendLog("From Setting: NULL State");
				Fragment newFragment = new InfoFragment();
				Bundle args=new Bundle();
				// Null when the intent carries no "target" extra; the fragment receives it as is.
				args.putString("target", getIntent().getStringExtra("target"));
				newFragment.setArguments(args);
				FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction();
				transaction.replace(R.id.main_fragment, newFragment);
				transaction.commit();
			} else {
				SharedClass.appendLog("From Setting: load Bundle");
			}
		} catch (Exception e) {
			SharedClass.appendLog(e);
		}
	}
	@Override
	public void onDestroy(){
		SharedClass.appendLog("Info Destroy ");
		super.onDestroy();
	}
}
