/*
 * Checks the paths that unlock locked scenarios, which are buying or restoring PRO, following a
 * page and sharing to an app, by clicking through the menu and reading the dialogs and started
 * intents. It also checks the card's Facebook and Twitter buttons and the ad banners. Billing runs
 * through IabHelper. Its purchase flow pays only for the sku a test passed to ownForTest, and its
 * inventory query reports that sku only in purchase state 0. The static helpers here are reused by
 * TabletTest.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.ads.AdView;
import com.ixnevex.bravolang.englishkoreanflashcards.util.IabHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ProTest extends AppTest {
	/**
	 * The sku handed to ownForTest, which launchPurchaseFlow compares with the sku the app asks to
	 * buy.
	 */
	static final String PRO = "com.ixnevex.bravolang.englishkoreanflashcards.pro";
	/**
	 * Indexes into SharedClass.scenario_list, also expected as request codes. Tapping BUSINESS
	 * offers PRO, COLOR opens the share path and SPORT opens the follow list.
	 */
	static final int BUSINESS = 1, COLOR = 2, SPORT = 15;

	/**
	 * Reads the app's own message view, dialog_msg. Dialogs whose text is set as the standard
	 * message are read through shadowOf(...).getMessage() instead.
	 */
	static String message(AlertDialog dialog) {
		return FavouritesTest.text(dialog.findViewById(R.id.dialog_msg), R.id.dialog_msg);
	}

	// taps an upgrade scenario and answers the PRO offer with one of its buttons
	static AlertDialog answerProOffer(MenuScenario menu, int button) {
		scenarioIcon(menu, BUSINESS).performClick();
		// The offer is the latest alert dialog right after the tap. Checking its title makes a
		// scenario that is not an upgrade fail here, not later.
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Upgrade to PRO", FavouritesTest.text(offer.findViewById(R.id.dialog_title), R.id.dialog_title));
		offer.getButton(button).performClick();
		idle();
		// Whatever alert dialog is latest after idle is returned, and the tests expect it to be
		// the purchase result.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * For each scenario, free ones must be unlocked, "upgrade" ones follow upgradeLocked, and
	 * every other type follows followAndShareLocked. For example, (true, false) means upgrades are
	 * locked while follow and share scenarios stay open.
	 */
	static void assertLocked(boolean upgradeLocked, boolean followAndShareLocked) {
		for (Scenario s : SharedClass.scenario_list) {
			boolean upgrade = s.getType().equals("upgrade");
			boolean locked = s.getType().equals("free") ? false : (upgrade ? upgradeLocked : followAndShareLocked);
			// The scenario name is the failure message, so a wrong lock says which scenario.
			assertEquals(s.getName(), !locked, s.getUnlock());
			// Non-free scenarios must also agree with the stored record from helper.isPaid, so the
			// in-memory flag and the database cannot drift apart.
			if (!s.getType().equals("free")) {
				assertEquals(s.getName(), !locked, SharedClass.helper.isPaid(s.getFileName()));
			}
		}
	}

	static void tapRow(Dialog dialog, int position) {
		// performItemClick needs a row view, so one is built from the adapter at that position.
		// The position is also passed as the id.
		ListView list = (ListView) dialog.findViewById(R.id.share_list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void anUpgradeScenarioOffersProAndTheUnpaidPurchaseLeavesAllLocked() throws Exception {
		MenuScenario menu = startMenu();
		// With nothing owned, launchPurchaseFlow ends with a failure whose message is shown as is.
		AlertDialog result = answerProOffer(menu, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Google Play billing is not available here: nothing was bought.", message(result));
		assertLocked(true, true);
		assertFalse(SharedClass.pro);
		// The neutral button restores. With an empty inventory it reports nothing to restore and
		// still leaves everything locked.
		result = answerProOffer(menu, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("No purchase to restore.", message(result));
		assertLocked(true, true);
	}

	@Test
	public void buyingOwnedProUnlocksEveryScenarioForGood() throws Exception {
		MenuScenario menu = startMenu();
		// State 0 counts as purchased, and the sku matches PRO, so the purchase flow answers
		// success with this purchase.
		IabHelper.ownForTest(PRO, 0);
		AlertDialog result = answerProOffer(menu, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Purchase is successful! Thank you!", message(result));
		assertTrue(SharedClass.pro);
		assertLocked(false, false);
		// The unlock must come back after a restart, where no purchase flow runs.
		freshProcess();
		startMenu();
		assertLocked(false, false);
	}

	@Test
	public void theStartUpInventoryCheckUnlocksAndARefundRelocksOnlyUpgrades() throws Exception {
		// This is set before the menu starts, so the start-up inventory query already reports PRO
		// as purchased.
		IabHelper.ownForTest(PRO, 0);
		MenuScenario menu = startMenu();
		assertTrue(SharedClass.pro);
		assertLocked(false, false);
		// With PRO, the ad container has no banner child.
		assertEquals(0, ((LinearLayout) menu.findViewById(R.id.adView)).getChildCount());
		// State 2 is refunded. The purchase flow still returns this purchase because the sku
		// matches, and the app answers "Purchase refunded."
		IabHelper.ownForTest(PRO, 2);
		SharedClass.openInAppDialog(menu, ((MenuScenarioFragment) menu.getSupportFragmentManager()
				.findFragmentById(R.id.main_fragment)).purchaseresult_timeHandler);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Purchase refunded.", message(ShadowAlertDialog.getLatestAlertDialog()));
		assertFalse(SharedClass.pro);
		// A refund relocks only upgrade scenarios. Follow and share scenarios that PRO opened stay
		// unlocked.
		assertLocked(true, false);
	}

	@Test
	public void followingOnFacebookUnlocksTheFollowScenario() throws Exception {
		MenuScenario menu = startMenu();
		scenarioIcon(menu, SPORT).performClick();
		Dialog follow = ShadowDialog.getLatestDialog();
		// Three rows are offered. Row 1 leads to Facebook, as the target extra shows.
		assertEquals(3, ((ListView) follow.findViewById(R.id.share_list)).getAdapter().getCount());
		tapRow(follow, 1);
		ShadowActivity.IntentForResult page = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(SPORT, page.requestCode);
		assertEquals("facebook", page.intent.getStringExtra("target"));
		Info info = follow(menu, Info.class);
		assertEquals("https://www.facebook.com/example", shadowOf((WebView) info.findViewById(R.id.web_content)).getLastLoadedUrl());
		// The result is RESULT_CANCELED, yet Sport still unlocks, so opening the follow page is
		// enough.
		shadowOf(menu).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
		assertTrue(SharedClass.scenario_list.get(SPORT).getUnlock());
		assertTrue(SharedClass.helper.isPaid("sport"));
		assertEquals("Sport is unlocked. Enjoy!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void sharingToAnInstalledAppUnlocksTheShareScenario() throws Exception {
		// With both apps installed, the share list has rows for them, and row 2 is Twitter, as the
		// component asserts.
		installApp("com.facebook.katana");
		installApp("com.twitter.android");
		MenuScenario menu = startMenu();
		scenarioIcon(menu, COLOR).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		assertEquals(3, ((ListView) share.findViewById(R.id.share_list)).getAdapter().getCount());
		tapRow(share, 2);
		ShadowActivity.IntentForResult sent = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(COLOR, sent.requestCode);
		assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
		assertEquals("com.twitter.android", sent.intent.getComponent().getPackageName());
		assertTrue(sent.intent.getStringExtra(Intent.EXTRA_TEXT).startsWith("I'm using English Korean Flash Cards app"));
		shadowOf(menu).receiveResult(sent.intent, Activity.RESULT_OK, null);
		assertTrue(SharedClass.scenario_list.get(COLOR).getUnlock());
		assertTrue(SharedClass.helper.isPaid("color"));
	}

	@Test
	public void withNoShareAppInstalledTheChooserSharesAndUnlocks() throws Exception {
		MenuScenario menu = startMenu();
		// With no share app installed, no list dialog appears. The tap goes straight to a system
		// chooser under the COLOR request code.
		scenarioIcon(menu, COLOR).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		assertEquals(COLOR, chooser.requestCode);
		shadowOf(menu).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		assertTrue(SharedClass.scenario_list.get(COLOR).getUnlock());
	}

	@Test
	public void theCardsFacebookButtonReportsWhyItCannotPost() throws Exception {
		Learner learner = openCards(startMenu(), 0);
		Term first = card(learner, 0);
		flip(first);
		// Offline, the button fails with "Request failed" before Facebook is tried. Online,
		// authorize calls onError, which the app shows under "Facebook error".
		network(false);
		first.getBackView().findViewById(R.id.btn_fb).performClick();
		assertEquals("Request failed", FavouritesTest.text(
				ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_title), R.id.dialog_title));
		network(true);
		first.getBackView().findViewById(R.id.btn_fb).performClick();
		assertEquals("Facebook error", FavouritesTest.text(
				ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_title), R.id.dialog_title));
		assertEquals("Facebook is not available", message(ShadowAlertDialog.getLatestAlertDialog()));
		// No Twitter app is installed in this test, so the Twitter button is hidden.
		assertEquals(android.view.View.GONE, first.getBackView().findViewById(R.id.btn_twit).getVisibility());
	}

	@Test
	public void theCardsTwitterButtonTweetsTheTermCutToFit() throws Exception {
		installApp("com.twitter.android");
		Learner learner = openCards(startMenu(), 0);
		Term first = card(learner, 0);
		flip(first);
		first.getBackView().findViewById(R.id.btn_twit).performClick();
		Intent tweet = shadowOf(learner).getNextStartedActivity();
		assertEquals("com.twitter.android", tweet.getComponent().getPackageName());
		String text = tweet.getStringExtra(Intent.EXTRA_TEXT);
		String link = learner.getString(R.string.share_link);
		// A tweet fills exactly 140 characters. The text keeps its first 140 - link - 3
		// characters, then gets "..." and the link. With a 23-character link, that is 114 + 3 +
		// 23.
		assertEquals(140, text.length());
		assertEquals(("Korean phrase of the day: 네 / Romanization: ne / English: Yes. ")
				.substring(0, 140 - link.length() - 3) + "..." + link, text);
	}

	@Test
	public void theMenuAndCardFootersShowTheAdBanner() throws Exception {
		// Without PRO, both the menu footer and the card footer hold an AdView.
		MenuScenario menu = startMenu();
		LinearLayout ad = (LinearLayout) menu.findViewById(R.id.adView);
		assertTrue(ad.getChildAt(0) instanceof AdView);
		Learner learner = openCards(menu, 0);
		ad = (LinearLayout) learner.findViewById(R.id.footer_main).findViewById(R.id.adView);
		assertTrue(ad.getChildAt(0) instanceof AdView);
	}
}
