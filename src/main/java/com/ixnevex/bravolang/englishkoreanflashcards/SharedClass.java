/*
 * Holds the app's state in static fields shared by every screen and builds its data once per
 * process. dataInitialization turns three parallel string arrays into scenarios and locks paid
 * ones by the database helper's record. It then groups the raw data file's tab-separated lines by
 * scenario, loads saved preferences, and sets up a handler that records purchases and refunds.
 * Each setter keeps its static field and its stored preference in step.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class SharedClass {
	// request codes, above every scenario index (a lower code unlocks that scenario)
	public static final int PURCHASE_RESULT = 1001;
	public static final int FB_SHARE = 1002;
	public static final int RATE_NOW = 1003;

	public static boolean first_load, support_billing, pending, pro, search_fav;
	public static boolean auto_play = true;
	// card front: 1 English, 2 Korean, 3 romanization
	public static int type = 1;
	public static float sound_speed = 1.0f;
	public static float ratio = 1.5f;
	public static int col_no = 3, max_menu_item = 12, max_search_no = 50;
	public static int screen_width, screen_height;
	public static String package_name, public_key, search_scenario = "";
	public static Activity currentActivity;
	public static BillingController biller;
	public static DataHelper helper;
	public static FacebookConnector fb;
	public static Bundle fb_params;
	public static Handler updateDB_timeHandler;
	public static ArrayList<Scenario> scenario_list;
	/**
	 * Maps each data line's seventh column to that scenario's terms, in the order the lines appear
	 * in the file.
	 */
	public static HashMap<String, ArrayList<Term>> data_term_list;

	/**
	 * helper must be set before this runs whenever any scenario type is not "free", because paid
	 * ones are looked up in the database.
	 */
	public static void dataInitialization(Context context) {
		if (scenario_list != null) {
			return;
		}
		String[] names = context.getResources().getStringArray(R.array.array_scenarios);
		String[] filenames = context.getResources().getStringArray(R.array.array_scenarios_filename);
		String[] types = context.getResources().getStringArray(R.array.array_scenarios_type);
		ArrayList<Scenario> list = new ArrayList<Scenario>();
		for (int i = 0; i < names.length; i++) {
			// The drawable is found by the scenario's file name, so "eating" gives
			// R.drawable.eating; an unknown name yields id 0.
			Scenario s = new Scenario(getResource(context, filenames[i], "drawable"), names[i], filenames[i], types[i]);
			if (types[i].equals("free")) {
				s.setUnlock(true);
			} else {
				// Each paid scenario gets a product row the first time it is seen, so isPaid here
				// and the purchase handler later find one to read or update.
				if (!helper.isExistProduct(filenames[i])) {
					helper.insertPaidProduct(filenames[i], 0);
				}
				s.setUnlock(helper.isPaid(filenames[i]));
			}
			list.add(s);
		}

		data_term_list = new HashMap<String, ArrayList<Term>>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources()
					.openRawResource(getResource(context, "data", "raw")), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// A line with fewer than seven tab-separated fields is skipped, and columns past
				// the seventh are ignored.
				String[] f = line.split("\t");
				if (f.length < 7) {
					continue;
				}
				if (!data_term_list.containsKey(f[6])) {
					data_term_list.put(f[6], new ArrayList<Term>());
				}
				data_term_list.get(f[6]).add(new Term(f[0], f[1], f[2], f[3], f[4], f[5], f[6]));
			}
			reader.close();
		} catch (Exception e) {
			appendLog(e);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		type = prefs.getInt("card_face", 1);
		auto_play = prefs.getBoolean("auto_play", true);
		sound_speed = prefs.getFloat("sound_speed", 1.0f);

		fb = new FacebookConnector(context);
		// Bound to the looper of the thread running dataInitialization. A message carries an
		// "action" of "paid" or "refunded" and an "index" into scenario_list; any other action
		// changes nothing.
		updateDB_timeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String action = msg.getData().getString("action");
				// The index is looked up before the action is checked, so it must be valid for
				// every message.
				String filename = scenario_list.get(msg.getData().getInt("index")).getFileName();
				if ("paid".equals(action)) {
					helper.updatePaidProduct(filename);
				} else if ("refunded".equals(action)) {
					helper.refundPaidProduct(filename);
				}
				super.handleMessage(msg);
			}
		};
		// Assigned last, so the early return at the top fires only after everything above has run;
		// a second call does not re-read preferences or data.
		scenario_list = list;
	}

	// a copy, as the lists and cards each keep their own views on it
	public static Term retrivalTerm(String tid) {
		// Scans every scenario's list in turn and returns a duplicate of the first term whose id
		// matches, or null when nothing matches or the data is not loaded yet.
		if (data_term_list != null) {
			for (ArrayList<Term> terms : data_term_list.values()) {
				for (Term t : terms) {
					if (t.getId().equals(tid)) {
						return t.duplicate();
					}
				}
			}
		}
		return null;
	}

	public static void setCardFacePreference(Context context, int face) {
		// Updates the static copy at once and writes the preference synchronously with commit, so
		// the next dataInitialization in a fresh process reads it back.
		type = face;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("card_face", face).commit();
	}

	public static void setAutoPlay(Context context, boolean on) {
		auto_play = on;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("auto_play", on).commit();
	}

	// 1 slow, 2 normal, 3 fast
	public static void setSoundSpeedPreference(Context context, int speed) {
		// Any value other than 1 or 3 maps to normal, so 2 or 0 both give 1.0f, 1 gives 0.75f and
		// 3 gives 1.5f; the stored value is the rate, not the code.
		sound_speed = speed == 1 ? 0.75f : (speed == 3 ? 1.5f : 1.0f);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("sound_speed", sound_speed).commit();
	}

	public static boolean isLargeScreen(Context context) {
		// The size bits are ordered, so the large test also counts extra-large screens.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isExtraLargeScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static int getResource(Context context, String name, String type) {
		// Returns 0 when the app's package has no resource of that name and type.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static void clearBackStack(FragmentManager manager) {
		manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	public static boolean isExist(Context context, String package_name) {
		try {
			context.getPackageManager().getPackageInfo(package_name, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private static AlertDialog.Builder centerDialog(Activity activity, int title, int msg) {
		View dialoglayout = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.center_dialog, null);
		((TextView) dialoglayout.findViewById(R.id.dialog_title)).setText(title);
		((TextView) dialoglayout.findViewById(R.id.dialog_msg)).setText(msg);
		return new AlertDialog.Builder(activity).setView(dialoglayout);
	}

	public static void openCloseDialog(Activity activity, DialogInterface.OnClickListener listener) {
		centerDialog(activity, R.string.app_name, R.string.exit_msg)
				.setPositiveButton(activity.getString(R.string.yes), listener)
				.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	public static void openInAppDialog(Activity activity, final Handler handler) {
		centerDialog(activity, R.string.pro_title, R.string.pro_desc)
				.setPositiveButton(activity.getString(R.string.check_price), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// With no biller the click does nothing beyond the dialog closing;
						// purchase and restore results go to the caller's handler.
						if (biller != null) {
							biller.startPurchase(handler);
						}
					}
				})
				.setNeutralButton(activity.getString(R.string.purchase_restore), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (biller != null) {
							biller.startRestore(handler);
						}
					}
				})
				.setNegativeButton(activity.getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	public static void loadAdMobBanner(Activity activity, LinearLayout layout) {
		layout.addView(new AdView(activity, activity.getString(R.string.admob_id)));
	}

	public static void loadAdMobBanner(Activity activity, LinearLayout layout, float width) {
		layout.addView(new AdView(activity, activity.getString(R.string.admob_id)),
				new LinearLayout.LayoutParams((int) width, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public static void appendLog(String text) {
		// Logging runs only in debug builds, and String.valueOf turns a null text into "null".
		if (BuildConfig.DEBUG) {
			Log.d("EnglishKoreanFlashCard", String.valueOf(text));
		}
	}

	public static void appendLog(Throwable e) {
		if (BuildConfig.DEBUG) {
			Log.e("EnglishKoreanFlashCard", "error", e);
		}
	}
}
