/*
 * Base for the Robolectric tests: before each test it resets the app's static state, then drives
 * real activities through the main looper. startMenu launches the launcher and follows its started
 * intent to the scenario menu. scenarioIcon and openCards reach into the menu pager to tap a
 * scenario and open its cards, and card and flip read and turn them. network and installApp shape
 * the simulated device.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.ixnevex.bravolang.englishkoreanflashcards.util.IabHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

// Starts the app as a device would, from a fresh process each test.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Before
	public void freshProcess() {
		// Clearing scenario_list makes the next dataInitialization rebuild everything, as on a new
		// process start.
		SharedClass.scenario_list = null;
		// The old database is closed before its helper is dropped, so the next start opens its
		// own.
		if (SharedClass.helper != null) {
			SharedClass.helper.closeDB();
		}
		SharedClass.helper = null;
		SharedClass.biller = null;
		SharedClass.fb = null;
		SharedClass.pro = false;
		SharedClass.pending = false;
		SharedClass.col_no = 3;
		SharedClass.max_menu_item = 12;
		IabHelper.ownForTest(null, 0);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// runs the main looper until the app's own threads and timers have delivered
	static void waitFor(Callable<Boolean> done) throws Exception {
		// Gives up after 1000 rounds with 10 ms sleeps, about ten seconds plus idling time.
		for (int i = 0; i < 1000; i++) {
			idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		// Consumes the next intent the source activity started and runs a full create, start and
		// resume for it.
		Intent next = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	static MenuScenario startMenu() throws Exception {
		ActivityController<EnglishKoreanFlashCard> c = Robolectric.buildActivity(EnglishKoreanFlashCard.class).setup();
		// The launcher gets window focus, as on a device, before its next activity is followed;
		// the menu counts as ready once its pager has an adapter and shows page 0.
		c.windowFocusChanged(true);
		final MenuScenario menu = follow(c.get(), MenuScenario.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ViewPager pager = (ViewPager) menu.findViewById(R.id.menu_wrapper);
				return pager.getAdapter() != null && pager.getCurrentItem() == 0;
			}
		});
		return menu;
	}

	// the index-th scenario icon of the menu: each page's first table row is empty, then col_no icons a row
	static View scenarioIcon(MenuScenario menu, int index) {
		ViewPager pager = (ViewPager) menu.findViewById(R.id.menu_wrapper);
		// With 12 icons a page and 3 a row, index 13 is on page 1 at i = 1, in table row 1 + 1/3 =
		// 1 and column 1 % 3 = 1.
		TableLayout table = (TableLayout) ((PageAdapter) pager.getAdapter()).pages
				.get(index / SharedClass.max_menu_item).findViewById(R.id.menu);
		int i = index % SharedClass.max_menu_item;
		TableRow row = (TableRow) table.getChildAt(1 + i / SharedClass.col_no);
		return row.getChildAt(i % SharedClass.col_no).findViewById(R.id.item_withicon);
	}

	static Learner openCards(MenuScenario menu, int index) throws Exception {
		scenarioIcon(menu, index).performClick();
		Learner learner = follow(menu, Learner.class);
		final ViewPager cards = (ViewPager) learner.findViewById(R.id.card_view_wrapper);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cards.getAdapter() != null && cards.getVisibility() == View.VISIBLE;
			}
		});
		return learner;
	}

	static Term card(Learner learner, int position) {
		ViewPager cards = (ViewPager) learner.findViewById(R.id.card_view_wrapper);
		return ((CardPageAdapter) cards.getAdapter()).getItem(position);
	}

	static void flip(Term term) {
		term.getFrontView().performClick();
		// Advances the main looper clock by one second so the delayed steps of the flip run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	// the device's network: mobile data off, Wi-Fi connected or not
	static void network(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		String[] names = {"MOBILE", "WIFI"};
		// TYPE_MOBILE and TYPE_WIFI are 0 and 1, so the loop covers both and the type indexes
		// names; only Wi-Fi can be connected, and only when wifi is true.
		for (int type = ConnectivityManager.TYPE_MOBILE; type <= ConnectivityManager.TYPE_WIFI; type++) {
			boolean on = wifi && type == ConnectivityManager.TYPE_WIFI;
			NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
					: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, on);
			// The type name is set by reflection because the newInstance call here takes none.
			ReflectionHelpers.setField(info, "mTypeName", names[type]);
			shadowOf(cm).setNetworkInfo(type, info);
		}
	}

	// an app installed on the device that answers ACTION_SEND of text
	static void installApp(String packageName) {
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = packageName;
		app.activityInfo.name = packageName + ".Share";
		app.activityInfo.applicationInfo = new ApplicationInfo();
		app.activityInfo.applicationInfo.packageName = packageName;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Registers the app both as a handler of plain-text sends and as an installed package, so
		// intent queries and package lookups such as isExist both find it.
		pm.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		pm.installPackage(info);
	}
}
