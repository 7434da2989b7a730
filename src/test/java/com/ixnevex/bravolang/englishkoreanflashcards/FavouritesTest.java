/*
 * Favourites tests, driven through the menu's favourites button. Favourites are added directly
 * through the database helper. The list activity is then checked for order, the count in its
 * title, opening a card, edit mode, single delete and clear all, and for dropping a favourite
 * whose term no longer exists in the data.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

public class FavouritesTest extends AppTest {
	// the list's rows: term_content holds the term_list, whose term_list holds a row a term
	static LinearLayout rows(final Learner learner) throws Exception {
		final LinearLayout content = (LinearLayout) learner.findViewById(R.id.term_content);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return content.getChildCount() > 0;
			}
		});
		// Waits for the content to fill, since the list may be built after the activity starts.
		return (LinearLayout) content.getChildAt(0).findViewById(R.id.term_list);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static void answer(int button) {
		// Clicks the latest dialog's button and drains the looper so the listener's effects are
		// visible.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void theFavouritesListShowsNewestFirstAndEditsAndOpensThem() throws Exception {
		MenuScenario menu = startMenu();
		menu.findViewById(R.id.btn_favourite).performClick();
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		// With no favourites the button shows a dialog instead of opening the list.
		assertEquals("No favourites", text(none.findViewById(R.id.dialog_title), R.id.dialog_title));
		none.dismiss();

		SharedClass.helper.addFav(SharedClass.retrivalTerm("1"));
		// Keeps the two additions more than a second apart; the list below expects the later one,
		// term 3, first.
		Thread.sleep(1100);
		SharedClass.helper.addFav(SharedClass.retrivalTerm("3"));
		menu.findViewById(R.id.btn_favourite).performClick();
		Learner list = follow(menu, Learner.class);
		LinearLayout rows = rows(list);
		assertEquals("Favourites (2)", text(list.findViewById(R.id.term_content), R.id.category_title));
		assertEquals("Thank you", text(rows.getChildAt(0), R.id.word));
		assertEquals("Yes", text(rows.getChildAt(1), R.id.word));

		// Row 1 is Yes, the older favourite, and it opens as card 2 of 2, so the cards keep the
		// list's order.
		rows.getChildAt(1).performClick();
		final Learner cards = follow(list, Learner.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cards.findViewById(R.id.card_view_wrapper).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("Yes", text(card(cards, 1).getFrontView(), R.id.translate));
		assertEquals("2 / 2", text(card(cards, 1).getFrontView(), R.id.pages));

		list.findViewById(R.id.btn_edit).performClick();
		assertEquals("Done", text(list.findViewById(R.id.btn_edit), R.id.btn_edit_text));
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.del).getVisibility());
		assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.del).getVisibility());
		// Deleting the top row hides it rather than removing it, so the row indices below stay the
		// same.
		rows.getChildAt(0).findViewById(R.id.del).performClick();
		assertEquals("Remove this phrase from your favourites?",
				text(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_msg), R.id.dialog_msg));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.GONE, rows.getChildAt(0).getVisibility());
		assertFalse(SharedClass.helper.isFavourite("3"));
		assertEquals("Favourites (1)", text(list.findViewById(R.id.term_content), R.id.category_title));
		list.findViewById(R.id.btn_edit).performClick();
		assertEquals("Edit", text(list.findViewById(R.id.btn_edit), R.id.btn_edit_text));
		// Leaving edit mode hides the delete buttons of the remaining rows.
		assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.del).getVisibility());

		list.findViewById(R.id.btn_clear_all).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, SharedClass.helper.checkFavNum());
		// Clearing all empties the table and closes the list activity.
		assertTrue(list.isFinishing());
	}

	@Test
	public void aFavouriteWhoseTermIsGoneIsDropped() throws Exception {
		MenuScenario menu = startMenu();
		// Id 9999 is absent from the data file, so retrivalTerm cannot resolve it.
		SharedClass.helper.addFav(new Term("9999", "Gone", "없음", "eopseum", "bas_0"));
		SharedClass.helper.addFav(SharedClass.retrivalTerm("2"));
		menu.findViewById(R.id.btn_favourite).performClick();
		LinearLayout rows = rows(follow(menu, Learner.class));
		assertEquals(1, rows.getChildCount());
		assertEquals("No", text(rows.getChildAt(0), R.id.word));
		// Opening the list also removes the unresolved row from the table.
		assertFalse(SharedClass.helper.isFavourite("9999"));
		assertNull(SharedClass.retrivalTerm("9999"));
	}
}
