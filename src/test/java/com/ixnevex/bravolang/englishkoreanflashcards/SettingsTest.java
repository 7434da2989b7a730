/*
 * Checks the settings screen. The card face, auto play and sound speed choices take effect on the
 * cards and survive freshProcess. The Ixnevex rows open an about page, a feedback mail and follow
 * pages inside Info, whose back and forward menu items track the web view. The share rows rate,
 * mail, post to Facebook and tweet. row is reused by TabletTest.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;


public class SettingsTest extends AppTest {
	/**
	 * Taps the info button on the menu and returns the Setting screen it leads to.
	 */
	static Setting openSettings(MenuScenario menu) {
		menu.findViewById(R.id.btn_info).performClick();
		return follow(menu, Setting.class);
	}

	static boolean checked(Setting setting, int id) {
		return ((RadioButton) setting.findViewById(id)).isChecked();
	}

	// the rows of a settings section, by their label
	static View row(Activity setting, int section, String name) {
		LinearLayout rows = (LinearLayout) setting.findViewById(section);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (FavouritesTest.text(rows.getChildAt(i), R.id.setting_item_name).equals(name)) {
				return rows.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void theCardFaceChoiceIsKeptAndShownOnTheCards() throws Exception {
		MenuScenario menu = startMenu();
		Setting setting = openSettings(menu);
		assertTrue(checked(setting, R.id.face_main));
		// Choosing translate sets SharedClass.type to 2, and the card front then shows the Korean
		// "네".
		setting.findViewById(R.id.face_translate).performClick();
		assertEquals(2, SharedClass.type);
		Learner learner = openCards(menu, 0);
		assertEquals("네", FavouritesTest.text(card(learner, 0).getFrontView(), R.id.translate));
		setting.findViewById(R.id.face_pinyin).performClick();
		// The pinyin choice is made before the restart. Afterwards, its radio button is still
		// checked and the front shows "ne".
		freshProcess();
		menu = startMenu();
		assertTrue(checked(openSettings(menu), R.id.face_pinyin));
		assertEquals("ne", FavouritesTest.text(card(openCards(menu, 0), 0).getFrontView(), R.id.translate));
	}

	@Test
	public void autoPlayAndSoundSpeedAreKeptAndUsedByTheCards() throws Exception {
		MenuScenario menu = startMenu();
		Setting setting = openSettings(menu);
		ToggleButton auto = (ToggleButton) setting.findViewById(R.id.setting_value_toogle);
		assertTrue(auto.isChecked());
		assertTrue(checked(setting, R.id.sound_normal));
		setting.findViewById(R.id.sound_fast).performClick();
		// Auto play starts checked, so one tap turns it off, and the change is kept across the
		// restart with the fast speed.
		auto.performClick();
		assertFalse(SharedClass.auto_play);
		freshProcess();
		menu = startMenu();
		setting = openSettings(menu);
		assertFalse(((ToggleButton) setting.findViewById(R.id.setting_value_toogle)).isChecked());
		assertTrue(checked(setting, R.id.sound_fast));
		setting.findViewById(R.id.sound_slow).performClick();
		// Slow is a rate of 0.75. Zero tolerance holds because the stored float is compared
		// exactly.
		assertEquals(0.75f, SharedClass.sound_speed, 0.0f);

		Learner learner = openCards(menu, 0);
		Term first = card(learner, 0);
		flip(first);
		first.getBackView().findViewById(R.id.btn_play).performClick();
		// The rate the card plays at is the one just chosen, not the fast one restored from
		// before.
		assertEquals(0.75f, CardTest.playedRate(learner), 0.0f);
	}

	@Test
	public void aboutFeedbackAndTheFollowPagesOpen() throws Exception {
		Setting setting = openSettings(startMenu());
		ShadowActivity shadow = shadowOf(setting);
		row(setting, R.id.setting_ixnevex, "About Ixnevex").performClick();
		Intent about = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, about.getAction());
		assertEquals("https://www.example.com/", about.getDataString());
		row(setting, R.id.setting_ixnevex, "Feedback").performClick();
		Intent mail = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@example.com", mail.getDataString());
		assertEquals("Feedback on English Korean Flash Cards v1.0 (Android)", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		row(setting, R.id.setting_ixnevex, "Follow us on Twitter").performClick();
		Info info = follow(setting, Info.class);
		assertEquals("Twitter", FavouritesTest.text(info.findViewById(R.id.name_info), R.id.name_info));
		WebView web = (WebView) info.findViewById(R.id.web_content);
		ShadowWebView page = shadowOf(web);
		assertEquals("https://twitter.com/example", page.getLastLoadedUrl());
		Menu menu = shadowOf(info).getOptionsMenu();
		// onPreparePanel is called by hand to refresh which items are enabled. With no history,
		// both are off. After setCanGoBack(true), goback turns on and clicking it calls goBack
		// once.
		info.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertFalse(menu.findItem(R.id.goback).isEnabled());
		assertFalse(menu.findItem(R.id.goforward).isEnabled());
		page.setCanGoBack(true);
		info.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertTrue(menu.findItem(R.id.goback).isEnabled());
		shadowOf(info).clickMenuItem(R.id.goback);
		assertEquals(1, page.getGoBackInvocations());

		row(setting, R.id.setting_ixnevex, "Like us on Facebook").performClick();
		info = follow(setting, Info.class);
		assertEquals("https://www.facebook.com/example", shadowOf((WebView) info.findViewById(R.id.web_content)).getLastLoadedUrl());
	}

	@Test
	public void theShareRowsRateMailPostAndTweet() throws Exception {
		installApp("com.twitter.android");
		Setting setting = openSettings(startMenu());
		ShadowActivity shadow = shadowOf(setting);
		LinearLayout rows = (LinearLayout) setting.findViewById(R.id.setting_share);
		// There are four share rows: Rate, Email, Facebook and the tweet row. The last is clicked
		// by index, not by label.
		assertEquals(4, rows.getChildCount());

		row(setting, R.id.setting_share, "Rate this app").performClick();
		ShadowActivity.IntentForResult rate = shadow.getNextStartedActivityForResult();
		assertEquals("market://details?id=com.ixnevex.bravolang.englishkoreanflashcards", rate.intent.getDataString());
		// Rating starts for a result under RATE_NOW, so the return can thank the user, as
		// TabletTest checks.
		assertEquals(SharedClass.RATE_NOW, rate.requestCode);

		row(setting, R.id.setting_share, "Email").performClick();
		Intent mail = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("Try English Korean Flash Cards", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		network(false);
		// Offline, Facebook fails with "Request failed". Online, the error from authorize is shown
		// as the message.
		row(setting, R.id.setting_share, "Facebook").performClick();
		assertEquals("Request failed",
				FavouritesTest.text(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_title), R.id.dialog_title));
		network(true);
		row(setting, R.id.setting_share, "Facebook").performClick();
		assertEquals("Facebook is not available",
				FavouritesTest.text(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_msg), R.id.dialog_msg));

		rows.getChildAt(3).performClick();
		Intent tweet = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, tweet.getAction());
		assertEquals("com.twitter.android", tweet.getComponent().getPackageName());
		assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).startsWith("I'm learning Korean with English Korean Flash Cards https://"));
	}
}
