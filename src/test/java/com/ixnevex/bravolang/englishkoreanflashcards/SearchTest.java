/*
 * Checks the search screen: typing lists matching terms, but only from unlocked scenarios. A
 * tapped row opens its card, and an empty keyword clears the list. Matching ignores case and
 * accents and works on English, Korean and other written forms alike.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class SearchTest extends AppTest {
	/**
	 * Returns the English text of each result row, in shown order, from the term_list of the first
	 * block in term_content.
	 */
	static ArrayList<String> results(final Learner search, String typed) throws Exception {
		final LinearLayout content = (LinearLayout) search.findViewById(R.id.term_content);
		// Clearing first makes waitFor wait for this search's output. Stale rows from the previous
		// keyword would satisfy it at once.
		content.removeAllViews();
		((EditText) search.findViewById(R.id.search_keyword)).setText(typed);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return content.getChildCount() > 0;
			}
		});
		ArrayList<String> found = new ArrayList<String>();
		LinearLayout rows = (LinearLayout) content.getChildAt(0).findViewById(R.id.term_list);
		for (int i = 0; i < rows.getChildCount(); i++) {
			found.add(FavouritesTest.text(rows.getChildAt(i), R.id.term_english));
		}
		return found;
	}

	@Test
	public void typingShowsMatchesOfUnlockedScenariosAndATapOpensTheCard() throws Exception {
		MenuScenario menu = startMenu();
		menu.findViewById(R.id.search_bar).performClick();
		Learner search = follow(menu, Learner.class);
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_view).getVisibility());
		ArrayList<String> found = results(search, "where is");
		// Driving's gas station and Sightseeing's museum are locked
		assertEquals("[Where is the hospital?, Where is the boarding gate?, Where is the restroom?, Where is the subway station?]",
				found.toString());
		// The title's count matches the four rows found.
		assertEquals("Search (4)", FavouritesTest.text(search.findViewById(R.id.term_content), R.id.category_title));
		LinearLayout rows = (LinearLayout) search.findViewById(R.id.term_list);
		assertEquals("병원이 어디예요?", FavouritesTest.text(rows.getChildAt(0), R.id.word));
		// Tapping row 2 opens the card view on card 2, so a result's position maps to the card
		// position.
		rows.getChildAt(2).performClick();
		final Learner cards = follow(search, Learner.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cards.findViewById(R.id.card_view_wrapper).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("Where is the restroom?", FavouritesTest.text(card(cards, 2).getFrontView(), R.id.translate));

		((EditText) search.findViewById(R.id.search_keyword)).setText("");
		idle();
		assertEquals(0, ((LinearLayout) search.findViewById(R.id.term_content)).getChildCount());
	}

	@Test
	public void searchMatchesWithoutCaseOrAccentsInEveryScript() throws Exception {
		MenuScenario menu = startMenu();
		menu.findViewById(R.id.search_bar).performClick();
		Learner search = follow(menu, Learner.class);
		// The same term is found by unaccented upper case, by Korean, and by a third spelling.
		assertEquals("[Café latte, please]", results(search, "CAFE").toString());
		assertEquals("[Café latte, please]", results(search, "카페").toString());
		assertEquals("[Café latte, please]", results(search, "kaperate").toString());
	}
}
