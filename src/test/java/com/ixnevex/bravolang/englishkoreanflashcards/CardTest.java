/*
 * Card screen tests: each opens a scenario from the menu and checks page labels, flipping, the
 * back's texts, sound playback, favourites and the long-press copy menu. soundPool pulls the
 * fragment's SoundPool out by reflection so playback can be checked through its Robolectric
 * shadow. A custom shadow makes every play call fail for the give-up test.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.SoundPool;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public class CardTest extends AppTest {
	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static ShadowSoundPool soundPool(Learner learner) throws Exception {
		// Takes the SoundPool held in the sp field of the CardFragment in main_fragment, so
		// renaming that field breaks these tests.
		Field sp = CardFragment.class.getDeclaredField("sp");
		return shadowOf((SoundPool) sp.get(learner.getSupportFragmentManager().findFragmentById(R.id.main_fragment)));
	}

	// waits until the first Basic card's sound has played, and gives the rate it played at
	static float playedRate(Learner learner) throws Exception {
		final ShadowSoundPool sounds = soundPool(learner);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sounds.wasResourcePlayed(R.raw.bas_0);
			}
		});
		return sounds.getResourcePlaybacks(R.raw.bas_0).get(0).rate;
	}

	@Test
	public void tappingAScenarioOpensItsCardsAndAFlipShowsTheKorean() throws Exception {
		Learner learner = openCards(startMenu(), 0);
		assertEquals("Basic", text(learner.getWindow().getDecorView(), R.id.scenario_title));
		Term first = card(learner, 0);
		// Basic holds four cards, so positions are labelled 1 / 4 through 4 / 4.
		assertEquals("1 / 4", text(first.getFrontView(), R.id.pages));
		assertEquals("Yes", text(first.getFrontView(), R.id.translate));
		assertEquals("2 / 4", text(card(learner, 1).getFrontView(), R.id.pages));
		flip(first);
		assertEquals(View.GONE, first.getFrontView().getVisibility());
		assertEquals(View.VISIBLE, first.getBackView().getVisibility());
		assertEquals("네", text(first.getBackView(), R.id.translate));
		assertEquals("ne", text(first.getBackView(), R.id.pinyin));
		assertEquals("Yes", text(first.getBackView(), R.id.term));
		// 1.0 matches the default sound_speed.
		assertEquals(1.0f, playedRate(learner), 0.0f);
		first.getBackView().performClick();
		idle();
		// Flipping back needs the same second of looper time as flip, after the click's direct
		// work is drained.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, first.getFrontView().getVisibility());
	}

	// a pool whose samples never become playable, as when one fails to decode
	@Implements(SoundPool.class)
	public static class UnplayableSoundPool extends ShadowSoundPool {
		static final AtomicInteger tries = new AtomicInteger();

		@Implementation
		protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate) {
			// Counts every attempt; returning a stream id of 0 means SoundPool did not start the
			// sound.
			tries.incrementAndGet();
			return 0;
		}
	}

	@Test
	@Config(shadows = UnplayableSoundPool.class)
	public void aSoundThatNeverBecomesPlayableIsGivenUp() throws Exception {
		flip(card(openCards(startMenu(), 0), 0));
		int seen = 0;
		// Samples the count every half second, up to 20 times, and stops once it is nonzero and
		// unchanged across one sleep: reading 0, then 3, exits when the next check still sees 3.
		for (int i = 0; i < 20 && (seen == 0 || seen != UnplayableSoundPool.tries.get()); i++) {
			seen = UnplayableSoundPool.tries.get();
			Thread.sleep(500);
		}
		assertTrue(seen > 0);
		// The attempts must have stopped, with none added during the last half-second sleep.
		assertEquals(seen, UnplayableSoundPool.tries.get());
	}

	@Test
	public void aScenarioWithTwoCategoriesGivesAllItsTermsAsCardsInFileOrder() throws Exception {
		// Index 6 is the Eating scenario, whose terms span two categories.
		Learner learner = openCards(startMenu(), 6);
		ArrayList<Term> terms = SharedClass.data_term_list.get("Eating");
		ViewPager cards = (ViewPager) learner.findViewById(R.id.card_view_wrapper);
		assertEquals(terms.size(), cards.getAdapter().getCount());
		assertEquals("1 / " + terms.size(), text(card(learner, 0).getFrontView(), R.id.pages));
		for (int i = 0; i < terms.size(); i++) {
			// Cards follow the scenario's term list one for one.
			assertEquals(terms.get(i).getTerm(), card(learner, i).getTerm());
		}
	}

	@Test
	public void theHeartAddsAndRemovesAFavouriteKeptInTheTable() throws Exception {
		MenuScenario menu = startMenu();
		Learner learner = openCards(menu, 0);
		Term first = card(learner, 0);
		flip(first);
		View heart = first.getBackView().findViewById(R.id.btn_addfavourite);
		// A term that is not a favourite shows the dislike drawable.
		assertEquals(R.drawable.dislike, shadowOf(heart.getBackground()).getCreatedFromResId());
		heart.performClick();
		assertTrue(SharedClass.helper.isFavourite("1"));
		assertEquals(R.drawable.add_like, shadowOf(heart.getBackground()).getCreatedFromResId());
		learner.finish();
		// Reopening builds new cards, which must read the favourite back from the database.
		Learner again = openCards(menu, 0);
		heart = card(again, 0).getBackView().findViewById(R.id.btn_addfavourite);
		assertEquals(R.drawable.add_like, shadowOf(heart.getBackground()).getCreatedFromResId());
		heart.performClick();
		assertFalse(SharedClass.helper.isFavourite("1"));
		assertEquals(R.drawable.dislike, shadowOf(heart.getBackground()).getCreatedFromResId());
	}

	@Test
	public void aLongPressOnTheBackCopiesTheChosenText() throws Exception {
		Learner learner = openCards(startMenu(), 0);
		Term first = card(learner, 0);
		flip(first);
		first.getBackView().performLongClick();
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		// There are three copy entries: the term, its Korean and its romanization, in that order.
		assertEquals(3, items.getCount());
		assertEquals("Copy Yes", ((MenuItem) items.getItem(0)).getTitle().toString());
		assertEquals("Copy 네", ((MenuItem) items.getItem(1)).getTitle().toString());
		assertEquals("Copy ne", ((MenuItem) items.getItem(2)).getTitle().toString());
		// Item 1 copies the Korean text, which the toast then quotes.
		shadowOf(menu).clickOnItem(1);
		idle();
		ClipboardManager clipboard = (ClipboardManager) learner.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("네", clipboard.getText().toString());
		assertEquals("\"네\" copied to the clipboard", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withAutoPlayOffAFlipPlaysNothingUntilThePlayButton() throws Exception {
		// Set before the menu starts, so dataInitialization reads false back from preferences.
		SharedClass.setAutoPlay(RuntimeEnvironment.getApplication(), false);
		Learner learner = openCards(startMenu(), 0);
		Term first = card(learner, 0);
		flip(first);
		// The sleep and idle give any automatic playback time to show up before the test asserts
		// that none did.
		Thread.sleep(200);
		idle();
		assertFalse(soundPool(learner).wasResourcePlayed(R.raw.bas_0));
		first.getBackView().findViewById(R.id.btn_play).performClick();
		playedRate(learner);
	}
}
