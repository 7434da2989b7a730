/*
 * Launch tests: they check the menu's pages and icon grid, the banner and icon sizes, the exit
 * dialog on back, the data read from resources, which scenarios start unlocked, and that a rating
 * result unlocks none. freshProcess is called in the middle of one test to imitate a restart while
 * the database keeps its rows.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

public class LaunchTest extends AppTest {
	@Test
	public void launcherOpensTheScenarioMenu() throws Exception {
		MenuScenario menu = startMenu();
		ViewPager pager = (ViewPager) menu.findViewById(R.id.menu_wrapper);
		PageAdapter pages = (PageAdapter) pager.getAdapter();
		// The printouts only report the menu's layout and lock states.
		System.out.println("Menu: " + pages.getCount() + " pages");
		int icons = 0;
		for (int p = 0; p < pages.getCount(); p++) {
			TableLayout table = (TableLayout) pages.pages.get(p).findViewById(R.id.menu);
			for (int r = 0; r < table.getChildCount(); r++) {
				TableRow row = (TableRow) table.getChildAt(r);
				// Empty rows are allowed, since each page starts with one; every other row holds
				// exactly three cells.
				if (row.getChildCount() > 0) {
					assertEquals(3, row.getChildCount());
				}
				for (int i = 0; i < row.getChildCount(); i++) {
					// Only cells with a click listener count as icons, so cells without one are
					// not counted.
					if (row.getChildAt(i).findViewById(R.id.item_withicon).hasOnClickListeners()) {
						icons++;
					}
				}
			}
		}
		for (Scenario s : SharedClass.scenario_list) {
			System.out.println("  " + s.getName() + " (" + s.getType() + "): " + (s.getUnlock() ? "unlocked" : "locked"));
		}
		// 18 icons at 12 a page need two pages, holding 12 and then 6.
		assertEquals(2, pages.getCount());
		assertEquals(18, icons);
		assertTrue(SharedClass.scenario_list.get(0).getUnlock());
		// The second scenario is paid and not yet bought on a fresh database.
		assertFalse(SharedClass.scenario_list.get(1).getUnlock());
	}

	@Test
	public void menuIconsAndCardsHaveARealSizeAboveTheBanner() throws Exception {
		MenuScenario menu = startMenu();
		View banner = ((ViewGroup) menu.findViewById(R.id.adView)).getChildAt(0);
		// The banner is 50 dp high, which is 100 pixels at density 2.
		assertEquals((int) (50 * menu.getResources().getDisplayMetrics().density), banner.getHeight());
		View icon = scenarioIcon(menu, 0);
		View cell = (View) icon.getParent().getParent();
		assertTrue(icon.getWidth() > 1 && icon.getHeight() > 1);
		assertTrue(icon.findViewById(R.id.item_icon).getHeight() > 1);
		assertEquals("Basic", ((TextView) icon.findViewById(R.id.item_text)).getText().toString());
		// Each cell takes an equal share of the pager's width, within one pixel of rounding.
		assertEquals(menu.findViewById(R.id.menu_wrapper).getWidth() / SharedClass.col_no, cell.getWidth(), 1);
		// The icon is centred in its cell, so its left offset is half the spare width.
		assertEquals((cell.getWidth() - icon.getWidth()) / 2, ((View) icon.getParent()).getLeft(), 1);
		Learner learner = openCards(menu, 0);
		assertTrue(card(learner, 0).getFrontView().getHeight() > 1);
		// The card screen's banner has the same height as the menu's.
		assertEquals(banner.getHeight(), ((ViewGroup) learner.findViewById(R.id.adView)).getChildAt(0).getHeight());
	}

	@Test
	public void backOnTheMenuAsksToExit() throws Exception {
		MenuScenario menu = startMenu();
		menu.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to exit?", ((TextView) dialog.findViewById(R.id.dialog_msg)).getText().toString());
		// No keeps the menu open; yes in the second dialog finishes it.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(menu.isFinishing());
		menu.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void dataFileIsReadIntoScenariosAndTerms() throws Exception {
		startMenu();
		assertEquals(18, SharedClass.scenario_list.size());
		// The seventh scenario's file name is also the name of its drawable.
		Scenario eating = SharedClass.scenario_list.get(6);
		assertEquals("eating", eating.getFileName());
		assertEquals(R.drawable.eating, eating.getImage());
		ArrayList<Term> terms = SharedClass.data_term_list.get("Eating");
		assertEquals("The menu, please", terms.get(0).getTerm());
		assertEquals("메뉴판 주세요", terms.get(0).getTranslate());
		assertEquals("menyupan juseyo", terms.get(0).getTranslatePinYin());
		assertEquals("Ordering", terms.get(0).getCategory());
		// The first and last Eating terms have different categories, in file order.
		assertEquals("At the table", terms.get(terms.size() - 1).getCategory());
		assertEquals("Eating", terms.get(0).getScenario());
		assertEquals("Yes", SharedClass.retrivalTerm("1").getTerm());
		// An unknown id gives null rather than a term.
		assertNull(SharedClass.retrivalTerm("9999"));
	}

	@Test
	public void freeScenariosAndPaidRowsAreUnlocked() throws Exception {
		startMenu();
		assertTrue(SharedClass.helper.isExistProduct("business"));
		// Free scenarios get no product row, while paid ones get one on first load.
		assertFalse(SharedClass.helper.isExistProduct("basic"));
		SharedClass.helper.updatePaidProduct("business");
		// Resets the static state but not the database, so the next start reads business as paid.
		freshProcess();
		startMenu();
		assertTrue(SharedClass.scenario_list.get(0).getUnlock());
		assertTrue(SharedClass.scenario_list.get(1).getUnlock());
		// Buying business unlocks only that scenario; index 3 stays locked.
		assertFalse(SharedClass.scenario_list.get(3).getUnlock());
	}

	@Test
	public void returningFromTheRatingUnlocksNothing() throws Exception {
		EnglishKoreanFlashCard start = Robolectric.buildActivity(EnglishKoreanFlashCard.class).setup().get();
		// The result is fed straight to the launcher, and afterwards each scenario is unlocked
		// only if its type is free.
		start.onActivityResult(SharedClass.RATE_NOW, Activity.RESULT_OK, null);
		assertEquals("Thank you for rating English Korean Flash Cards!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		for (Scenario s : SharedClass.scenario_list) {
			assertEquals(s.getType().equals("free"), s.getUnlock());
		}
	}
}
