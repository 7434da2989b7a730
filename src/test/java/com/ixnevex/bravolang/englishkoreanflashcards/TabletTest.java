/*
 * Checks tablet layouts, where EnglishKoreanFlashCard stays open and swaps every screen into
 * main_fragment. Portrait pages the scenario grid 16 icons at a time. Landscape pages it 12 at a
 * time and adds a left menu list whose row 0 is Favourites and whose row k + 1 is scenario k. Back
 * steps through the fragments to an exit prompt, and the chooser share and the rating result are
 * checked from the tablet activity.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

public class TabletTest extends AppTest {
	static EnglishKoreanFlashCard startTablet() throws Exception {
		// Set up fully, and then given window focus, before the grid is waited on.
		ActivityController<EnglishKoreanFlashCard> c = Robolectric.buildActivity(EnglishKoreanFlashCard.class).setup();
		c.windowFocusChanged(true);
		final EnglishKoreanFlashCard app = c.get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ViewPager pager = (ViewPager) app.findViewById(R.id.menu_wrapper);
				// This is ready once the pager has an adapter and shows page 0.
				return pager != null && pager.getAdapter() != null && pager.getCurrentItem() == 0;
			}
		});
		return app;
	}

	static Fragment main(EnglishKoreanFlashCard app) {
		// Fragment transactions commit asynchronously, so idle runs first, letting a switch
		// started by the last click be in place.
		idle();
		return app.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
	}

	/**
	 * An icon sits on page index / max_menu_item at slot i. Its row is 1 + i / 4 and its column is
	 * i % 4, using the four columns asserted below. With 16 per page, index 17 is page 1, row 1,
	 * column 1.
	 */
	static View gridIcon(EnglishKoreanFlashCard app, int index) {
		ViewPager pager = (ViewPager) app.findViewById(R.id.menu_wrapper);
		TableLayout table = (TableLayout) ((PageAdapter) pager.getAdapter()).pages
				.get(index / SharedClass.max_menu_item).findViewById(R.id.menu);
		int i = index % SharedClass.max_menu_item;
		return ((TableRow) table.getChildAt(1 + i / 4)).getChildAt(i % 4).findViewById(R.id.item_withicon);
	}

	static void back(EnglishKoreanFlashCard app, Class<?> expected) {
		app.onBackPressed();
		assertTrue(expected.isInstance(main(app)));
	}

	@Test
	@Config(qualifiers = "large-port")
	public void aTabletKeepsTheLauncherAndOpensEachScreenAsAFragment() throws Exception {
		EnglishKoreanFlashCard app = startTablet();
		assertFalse(app.isFinishing());
		assertTrue(main(app) instanceof MenuScenarioFragment);
		// Four columns and 16 icons per page give two pages for this scenario count.
		assertEquals(4, SharedClass.col_no);
		assertEquals(16, SharedClass.max_menu_item);
		assertEquals(2, ((ViewPager) app.findViewById(R.id.menu_wrapper)).getAdapter().getCount());

		gridIcon(app, 0).performClick();
		assertTrue(main(app) instanceof CardFragment);
		assertEquals("Basic", FavouritesTest.text(app.findViewById(R.id.main_fragment), R.id.scenario_title));
		back(app, MenuScenarioFragment.class);

		// A favourite is stored first so the favourites screen has a term to show.
		SharedClass.helper.addFav(SharedClass.retrivalTerm("1"));
		app.findViewById(R.id.btn_favourite).performClick();
		assertTrue(((LearnerFragment) main(app)).isFavourite());
		back(app, MenuScenarioFragment.class);

		app.findViewById(R.id.search_bar).performClick();
		assertTrue(((LearnerFragment) main(app)).isSearch());
		back(app, MenuScenarioFragment.class);

		app.findViewById(R.id.btn_info).performClick();
		assertTrue(main(app) instanceof SettingFragment);
		SettingsTest.row(app, R.id.setting_ixnevex, "Follow us on Twitter").performClick();
		assertTrue(main(app) instanceof InfoFragment);
		back(app, SettingFragment.class);
		back(app, MenuScenarioFragment.class);

		// Back from the menu prompts to exit rather than closing.
		app.onBackPressed();
		assertEquals("Do you want to exit?", ProTest.message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	static LeftMenuScenarioFragment leftMenu(EnglishKoreanFlashCard app) {
		return (LeftMenuScenarioFragment) app.getSupportFragmentManager().findFragmentById(R.id.menu_fragment);
	}

	@Test
	@Config(qualifiers = "large-land")
	public void inLandscapeTheLeftMenuOpensScenariosSettingsAndSearchBeside() throws Exception {
		EnglishKoreanFlashCard app = startTablet();
		// Landscape fits 12 icons per page.
		assertEquals(12, SharedClass.max_menu_item);
		View grid = main(app).getView();
		// The grid's own favourite, info and search controls are hidden, because the left menu
		// header provides them.
		assertEquals(View.INVISIBLE, grid.findViewById(R.id.btn_favourite).getVisibility());
		assertEquals(View.INVISIBLE, grid.findViewById(R.id.btn_info).getVisibility());
		assertEquals(View.GONE, grid.findViewById(R.id.search_bar).getVisibility());
		LinearLayout list = leftMenu(app).menu_view;
		// There are 19 rows: Favourites, then one per scenario, from Basic to Transport.
		assertEquals(19, list.getChildCount());
		assertEquals("Favourites", FavouritesTest.text(list.getChildAt(0), R.id.item_text));
		assertEquals("Transport", FavouritesTest.text(list.getChildAt(18), R.id.item_text));

		list.getChildAt(1).performClick();
		assertTrue(list.getChildAt(1).isSelected());
		CardFragment cards = (CardFragment) main(app);
		assertEquals("Basic", cards.getScenario());
		list.getChildAt(7).performClick();
		idle();
		// Selecting row 7 clears row 1, so only the open scenario is highlighted.
		assertFalse(list.getChildAt(1).isSelected());
		assertTrue(list.getChildAt(7).isSelected());
		assertEquals("Eating", ((CardFragment) main(app)).getScenario());
		assertEquals("Eating", FavouritesTest.text(app.findViewById(R.id.main_fragment), R.id.scenario_title));

		app.findViewById(R.id.menu_header_left).findViewById(R.id.btn_info).performClick();
		assertTrue(main(app) instanceof SettingFragment);
		// Opening settings clears the scenario highlight.
		assertFalse(list.getChildAt(7).isSelected());

		// The left search box drives a search fragment in main_fragment.
		EditText search = (EditText) app.findViewById(R.id.search_bar_text_left);
		search.setText("where is");
		final LinearLayout content = (LinearLayout) main(app).getView().findViewById(R.id.term_content);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return content.getChildCount() > 0;
			}
		});
		assertEquals("Search (4)", FavouritesTest.text(content, R.id.category_title));
		search.setText("");
		idle();
		assertEquals(0, content.getChildCount());
	}

	@Test
	@Config(qualifiers = "large-land")
	public void withNoShareAppInstalledTheLeftMenuChooserSharesAndUnlocks() throws Exception {
		EnglishKoreanFlashCard app = startTablet();
		// Scenario COLOR is at row COLOR + 1, because Favourites takes row 0.
		leftMenu(app).menu_view.getChildAt(ProTest.COLOR + 1).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		assertEquals(ProTest.COLOR, chooser.requestCode);
		shadowOf(app).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		assertTrue(SharedClass.scenario_list.get(ProTest.COLOR).getUnlock());
	}

	@Test
	@Config(qualifiers = "large-port")
	public void returningFromTheRatingThanksTheUser() throws Exception {
		EnglishKoreanFlashCard app = startTablet();
		app.findViewById(R.id.btn_info).performClick();
		idle();
		SettingsTest.row(app, R.id.setting_share, "Rate this app").performClick();
		ShadowActivity.IntentForResult rate = shadowOf(app).getNextStartedActivityForResult();
		// Returning RESULT_OK from the rating request shows the thank-you message.
		shadowOf(app).receiveResult(rate.intent, Activity.RESULT_OK, null);
		assertEquals("Thank you for rating English Korean Flash Cards!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
