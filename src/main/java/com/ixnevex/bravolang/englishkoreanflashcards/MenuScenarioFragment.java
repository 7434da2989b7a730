/*
 * Builds the scenario menu as a paged grid of cards and routes taps on those cards and on the
 * header buttons to other screens. A global-layout listener in onCreateView posts to
 * create_menu_Handler, which is created in onCreate and so already exists. That handler sizes
 * cards from the display and view metrics and splits SharedClass.scenario_list into ViewPager
 * pages. A timer then has animateHandler scroll from the last page back to the first. Locked cards
 * open purchase, follow or share dialogs, whose results come back through
 * purchaseresult_timeHandler. That handler and onDestroy both clear the pending flag on every
 * scenario.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * On large screens each navigation replaces R.id.main_fragment and adds the change to the back
 * stack; on other screens it starts an activity instead.
 */
public class MenuScenarioFragment extends Fragment {

	Animation anim_left, anim_right;
	/**
	 * Reused field that holds the last Intent built for navigation; each click overwrites it.
	 */
	Intent intent;
	int flag = 0;
	/**
	 * Both handlers are created in onCreate: the first builds the pager pages once layout sizes
	 * are known, the second animates the pager back to page 0.
	 */
	Handler create_menu_Handler, animateHandler;
	ViewPager menu_wrapper;
	/**
	 * Page views built by create_menu_Handler, in page order, and handed to PageAdapter.
	 */
	ArrayList<View> menu_list;
	View parent_view;
	/**
	 * Kept as fields because the item-click listeners created in share and follow read the dialog
	 * and adapter back to dismiss the dialog and resolve the tapped row.
	 */
	Dialog share_dialog, follow_dialog;
	ShareAdapter share_adapter;
	FollowAdapter follow_adapter;
	/**
	 * Passed to SharedClass.openInAppDialog; when it receives a message it clears every scenario's
	 * pending flag and shows the Bundle's "message" string in a centred dialog.
	 */
	Handler purchaseresult_timeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Bundle data = msg.getData();

			// Clearing pending lets locked cards respond to taps again, because
			// ScenarioClickListener ignores pending items.
			if (SharedClass.scenario_list != null) {
				for (int i = 0; i < SharedClass.scenario_list.size(); i++) {
					SharedClass.scenario_list.get(i).setPending(false);
				}
			}

			// Any exception, for example from getActivity() being null once the fragment has
			// detached, is swallowed, so the dialog is silently not shown.
			try {
				LayoutInflater li = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View dialoglayout = li.inflate(R.layout.center_dialog, null);

				String message = data.getString("message");
				AlertDialog.Builder rate_dialog = new AlertDialog.Builder(
						getActivity());
				rate_dialog.setView(dialoglayout);
				TextView title = (TextView) dialoglayout
						.findViewById(R.id.dialog_title);
				title.setText(R.string.purchase_result);
				TextView msg_tv = (TextView) dialoglayout
						.findViewById(R.id.dialog_msg);
				msg_tv.setText(message);

				rate_dialog.setNeutralButton(getActivity().getResources()
						.getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				AlertDialog alertDialog = rate_dialog.create();
				// dialog width depends on whether R.layout.large can be inflated
				try{
					View dialog_view= li.inflate(R.layout.large,null);
					// setLayout takes pixels, so 450 is a fixed pixel width, not
					// density-independent.
					if(dialog_view!=null) alertDialog.getWindow().setLayout(450, LayoutParams.WRAP_CONTENT);
					else alertDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				}catch(Exception e){
					alertDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				}
				alertDialog.show();
				
				
			} catch (Exception e) {
			}

		}
	};

    /**
     * These lifecycle callbacks only log; they hold no state.
     */
    @Override
    public void onResume(){
        super.onResume();
		SharedClass.appendLog("MenuScenario Resume");
    }

    @Override
    public void onPause(){
        super.onPause();
		SharedClass.appendLog("MenuScenario Pause ");
    }

    @Override
    public void onStart(){
        super.onStart();
		SharedClass.appendLog("MenuScenario Start");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		SharedClass.appendLog("MenuFrag CreateView");

		// Inflated with attachToRoot false because the fragment manager attaches the returned view
		// itself.
		View v = inflater.inflate(R.layout.menu_scenario, container, false);
		parent_view = v;

		// View sizes are zero until layout has run, and the menu needs the width, header height
		// and footer height, so building is deferred to the first global layout pass.
		ViewTreeObserver vto = v.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Posting a message queues the build on the main looper, so it runs after the
				// current layout pass instead of inside the listener.
				create_menu_Handler.sendMessage(new Message());
				ViewTreeObserver obs = parent_view.getViewTreeObserver();
				// Removing the listener makes the build run once per view; otherwise every
				// relayout would append a duplicate set of pages to menu_list.
				obs.removeGlobalOnLayoutListener(this);

			}

		});

		// The search bar and its text view both route to onSearchRequested, so a tap on either
		// opens search.
		View search_bar = parent_view.findViewById(R.id.search_bar);
		search_bar.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				onSearchRequested();
			}

		});

		TextView search_bar_text = (TextView) parent_view
				.findViewById(R.id.search_bar_text);
		search_bar_text.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				onSearchRequested();
			}

		});

		View header = parent_view.findViewById(R.id.menu_header);
		View btn_info = header.findViewById(R.id.btn_info);
		btn_info.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {

                if (SharedClass.isLargeScreen(getActivity())){        //largescreen
                    Fragment newFragment = new SettingFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();

                    // Replace whatever is in the fragment_container view with this fragment,
                    // and add the transaction to the back stack so the user can navigate back
                    transaction.replace(R.id.main_fragment, newFragment);
                    transaction.addToBackStack(null);

                    // Commit the transaction
                    transaction.commit();
                }
                else{
                    intent = new Intent(getActivity(), Setting.class);
                    getActivity().startActivity(intent);
                }

			}

		});

		View btn_fav = header.findViewById(R.id.btn_favourite);
		// Large landscape hides the favourite, info and search controls: the two buttons keep
		// their space (INVISIBLE), while the search bar gives its space up (GONE).
		if(SharedClass.isLandscape(getActivity()) && SharedClass.isLargeScreen(getActivity())){
			btn_fav.setVisibility(View.INVISIBLE);
			btn_info.setVisibility(View.INVISIBLE);
			search_bar.setVisibility(View.GONE);
		}

		menu_wrapper = (ViewPager) parent_view.findViewById(R.id.menu_wrapper);
		// A fresh list for each created view, so pages from an earlier view are never fed to the
		// new adapter.
		menu_list = new ArrayList<View>();

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		btn_fav.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {

				// With no favourites saved, an explanatory dialog is shown instead of opening an
				// empty favourites list.
				if (SharedClass.helper.checkFavNum() == 0) {
					try {
						AlertDialog.Builder lv_Builder = new AlertDialog.Builder(
								getActivity());

						LayoutInflater li = (LayoutInflater) getActivity()
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View dialoglayout = li.inflate(R.layout.center_dialog, null);
						lv_Builder.setView(dialoglayout);

						TextView title = (TextView) dialoglayout
								.findViewById(R.id.dialog_title);
						title.setText(R.string.no_favourite);
						TextView msg = (TextView) dialoglayout
								.findViewById(R.id.dialog_msg);
						msg.setText(R.string.no_favourite_msg);

						lv_Builder.setNeutralButton(getActivity().getResources()
								.getString(R.string.ok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						AlertDialog alertDialog = lv_Builder.create();
						// Large screens get a fixed 450 px dialog width; others span the full
						// width.
						if (SharedClass.isLargeScreen(getActivity())) {
							 alertDialog.getWindow().setLayout(450, LayoutParams.WRAP_CONTENT);
						} else {
							alertDialog.getWindow().setLayout(
									LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT);
						}
						alertDialog.show();
					} catch (Exception e) {
					}
				} else {

                    if (SharedClass.isLargeScreen(getActivity())){        //largescreen
                        Fragment newFragment = new LearnerFragment();
                        Bundle args = new Bundle();
                        args.putBoolean("favourite", true);
                        newFragment.setArguments(args);
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();

                        // Replace whatever is in the fragment_container view with this fragment,
                        // and add the transaction to the back stack so the user can navigate back
                        transaction.replace(R.id.main_fragment, newFragment);
                        transaction.addToBackStack(null);

                        // Commit the transaction
                        transaction.commit();
                    }
					else {
                        intent = new Intent(getActivity(), Learner.class);
                        intent.putExtra("favourite", true);
                        getActivity().startActivity(intent);
                    }
				}
			}
		});

		View footer_menu = parent_view.findViewById(R.id.footer_menu);
		// Ads are loaded only when SharedClass.pro is false.
		if (!SharedClass.pro) {
			LinearLayout adView = (LinearLayout) footer_menu.findViewById(R.id.adView);
			
			// At this point the ad container usually has not been laid out, so its width is
			// estimated from the display width. In landscape a fixed pixel amount is subtracted:
			// 468 on extra-large, 320 on large. For example, a 1280 px wide extra-large landscape
			// display gives 812.
			if(adView.getWidth()==0){
				int w2 = displaymetrics.widthPixels;
	            if (SharedClass.isLandscape(getActivity())) {
	                if (SharedClass.isExtraLargeScreen(getActivity())) {
	                    w2 -= 468;
	                } else if (SharedClass.isLargeScreen(getActivity())) {
	                    w2 -= 320;
	                }
	            }
	            
	            SharedClass.loadAdMobBanner(getActivity(), adView, w2);
			}else{
				// When the container already has a width, the overload without an explicit width
				// is used.
				SharedClass.loadAdMobBanner(getActivity(), adView);
			}
			
		}
		
		return v;

	}

    /**
     * Creates the two handlers; any exception during creation is logged, which would leave them
     * null.
     */
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        try {
			SharedClass.appendLog("From MenuScenario: Create");

            super.onCreate(savedInstanceState);

            // A missing saved state is only logged; nothing is restored.
            if (savedInstanceState == null){
				SharedClass.appendLog("From MenuScenario: NULL State");
            }


            create_menu_Handler = new Handler() {

                @Override
                public void handleMessage(Message msg) {

                    // The message can arrive after the fragment has been removed or its activity
                    // is finishing, so the build is skipped then.
                    if (getActivity()==null || getActivity().isFinishing() || isRemoving()){
                        super.handleMessage(msg);
                        return;
                    }

                    LayoutInflater li = (LayoutInflater) getActivity()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Grid shape is stored globally in SharedClass. Large screens use 4 columns
                    // and 16 items (4 rows); large landscape lowers this to 12 items (3 rows).
                    // Other screens keep whatever values SharedClass already holds.
                    if(SharedClass.isLargeScreen(getActivity())){
                        SharedClass.col_no=4;
                        SharedClass.max_menu_item=16;
                    }
                    if(SharedClass.isLargeScreen(getActivity()) && SharedClass.isLandscape(getActivity()))SharedClass.max_menu_item=12;

                    final DisplayMetrics displaymetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay()
                            .getMetrics(displaymetrics);
                    final float density = getResources().getDisplayMetrics().density;

                    // Large landscape uses the fragment's own width instead of the display width,
                    // so cards fit the space this view actually occupies.
                    int w2 = parent_view.getWidth();
                    int ht = displaymetrics.heightPixels;
                    int w=displaymetrics.widthPixels;
                    if(SharedClass.isLargeScreen(getActivity()) && SharedClass.isLandscape(getActivity())){
                        w=w2;
                    }

                    // The top of the visible display frame gives the status bar height, which is
                    // removed from the usable height.
                    Rect rect= new Rect();
                    Window window = getActivity().getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(rect);
                    int statusBarHeight = rect.top;

                    // 15 dp converted to pixels; at density 3 this is 45 px.
                    int padding = (int) (15 * density);
                    // Usable grid height is the display height minus header, footer and status
                    // bar.
                    int max_h = ht
                            - parent_view.findViewById(
                            R.id.menu_header).getHeight()
                            - parent_view.findViewById(R.id.footer_menu)
                            .getHeight()-statusBarHeight;

                    // Example: w 1080, col_no 4, max_menu_item 16, max_h 1500 and density 3 give
                    // card_w 270, card_h 1500/4 = 375 and card_distance min(270,375) - 90 = 180.
                    // card_h then becomes 285. max_menu_item must be at least col_no, or the row
                    // count is zero and the division throws.
                    int card_w = w / SharedClass.col_no;
                    int card_h = max_h
                            / (SharedClass.max_menu_item / SharedClass.col_no);
                    int card_distance = Math.min(card_w, card_h) - padding
                            * 2;

                    // The row height loses the padding on both sides; large landscape then adds 10
                    // dp back.
                    card_h -= padding * 2;
                    if (SharedClass.isLargeScreen(getActivity()) && SharedClass.isLandscape(getActivity()))
                        card_h = (int) (card_h + 10 * density);

					SharedClass.appendLog(w + " " + displaymetrics.widthPixels + " " + card_h + " "
                            + card_distance + " " + max_h+" "+statusBarHeight);

                    // The pager stays hidden while its pages are built; if scenario_list is null,
                    // no pages are made and it stays hidden.
                    menu_wrapper.setVisibility(View.INVISIBLE);
                    if (SharedClass.scenario_list != null) {
                        // Page count is the ceiling of items per page; for example, 20 scenarios
                        // at 16 per page give 2 pages, the second holding items 16 to 19.
                        for (int i = 0; i < Math
                                .ceil((double) SharedClass.scenario_list
                                        .size()
                                        / (double) SharedClass.max_menu_item); i++) {
                            View menu = li.inflate(R.layout.menu_page, null);
                            TableLayout menu_view = (TableLayout) menu
                                    .findViewById(R.id.menu);
                            // Each page owns a TableLayout; rows are collected into tr and
                            // appended to that table.
                            TableRow tr = new TableRow(getActivity());

                            tr.setPadding(0, 0, 0, 0);
                            for (int item = i
                                    * SharedClass.max_menu_item; item < (i + 1)
                                    * SharedClass.max_menu_item
                                    && item < SharedClass.scenario_list
                                    .size(); item++) {
                                // Whenever the absolute item index is a multiple of col_no, the
                                // current row is appended and a new one started; the row still
                                // open after the loop is appended below.
                                if (item % SharedClass.col_no == 0) {
                                    menu_view
                                            .addView(
                                                    tr,
                                                    new TableRow.LayoutParams(
                                                            LayoutParams.MATCH_PARENT,
                                                            LayoutParams.WRAP_CONTENT));
                                    tr = new TableRow(getActivity());
                                    tr.setPadding(0, 0, 0, 0);
                                }
                                View v = li.inflate(
                                        R.layout.scenario, null);

                                // Each card's content is a card_distance square, while its row
                                // cell is card_h tall.
                                RelativeLayout item_size = (RelativeLayout) v
                                        .findViewById(R.id.item_size);
                                item_size
                                        .setLayoutParams(new LinearLayout.LayoutParams(
                                                card_distance,
                                                card_distance));

                                View click_v = v
                                        .findViewById(R.id.item_withicon);
                                // The listener gets the absolute index into scenario_list, not the
                                // position within the page.
                                click_v
                                        .setOnClickListener(new ScenarioClickListener(
                                                item));

                                ImageView iv = (ImageView) v
                                        .findViewById(R.id.item_icon);
                                iv
                                        .setImageResource(SharedClass.scenario_list
                                                .get(item)
                                                .getImage());
                                ((TextView) v.findViewById(R.id.item_text))
                                        .setText(SharedClass.scenario_list.get(item).getName());
                                tr
                                        .addView(
                                                v,
                                                new TableRow.LayoutParams(
                                                        LayoutParams.WRAP_CONTENT,
                                                        card_h));
                            }
                            // pad the last row with empty cards
                            if (tr.getChildCount() % SharedClass.col_no != 0)
                                while (true) {
                                    // Placeholder cards get the same size but no listener, icon or
                                    // text. For example, with col_no 4 and 2 cards in the final
                                    // row, 2 placeholders are added before the break.
                                    View v = li.inflate(
                                            R.layout.scenario, null);

                                    RelativeLayout item_size = (RelativeLayout) v
                                            .findViewById(R.id.item_size);
                                    item_size
                                            .setLayoutParams(new LinearLayout.LayoutParams(
                                                    card_distance,
                                                    card_distance));
                                    tr
                                            .addView(
                                                    v,
                                                    new TableRow.LayoutParams(
                                                            LayoutParams.WRAP_CONTENT,
                                                            card_h));
                                    if (tr.getChildCount()
                                            % (SharedClass.col_no) == 0)
                                        break;
                                }
                            // Appends the final, possibly padded, row and records the finished
                            // page.
                            menu_view
                                    .addView(
                                            tr,
                                            new TableRow.LayoutParams(
                                                    LayoutParams.MATCH_PARENT,
                                                    LayoutParams.WRAP_CONTENT));
                            menu_list.add(menu);
                        }

                        menu_wrapper.setFadingEdgeLength(0);
                        PageAdapter adapter = new PageAdapter(menu_list);
                        menu_wrapper.setAdapter(adapter);
                        // Jumps to the last page without animation; the timer below then scrolls
                        // back to page 0 with animation.
                        menu_wrapper.setCurrentItem(menu_list
                                .size()
                                - 1, false);
                        menu_wrapper.setVisibility(View.VISIBLE);

                        // TimerTask runs on the timer's own thread, so it posts to animateHandler
                        // instead of touching the pager directly; the delay is 500 ms.
                        Timer launchTimer = new Timer();
                        launchTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (getActivity()!=null && !getActivity().isFinishing()){
                                    animateHandler
                                            .sendMessage(new Message());
                                }
                                // Cancelling after the single run ends the timer's thread.
                                launchTimer.cancel();
                            }
                        }, 500);
                    }

                    super.handleMessage(msg);
                }

            };
            animateHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    // Runs on the main looper, so the pager can be changed here; the scroll is
                    // animated.
                    menu_wrapper.setCurrentItem(0, true);

                    super.handleMessage(msg);
                }

            };
        } catch (Exception e) {
			SharedClass.appendLog(e);
        }
    }

	/**
	 * Opens the learner screen in search mode, as a fragment on large screens or an activity
	 * otherwise; it always returns true.
	 */
	public boolean onSearchRequested() {
		
		if (SharedClass.isLargeScreen(getActivity())){        //largescreen
			Fragment newFragment = new LearnerFragment();
			Bundle args = new Bundle();
			args.putBoolean("search", true);
			newFragment.setArguments(args);
			FragmentTransaction transaction = getFragmentManager().beginTransaction();

			// Replace whatever is in the fragment_container view with this fragment,
			// and add the transaction to the back stack so the user can navigate back
			transaction.replace(R.id.main_fragment, newFragment);
			transaction.addToBackStack(null);

			// Commit the transaction
			transaction.commit();
			
		}else{
			intent = new Intent(getActivity(), Learner.class);
			intent.putExtra("search", true);
			startActivity(intent);
		}
	    return true;
	}

    /**
     * Clears every pending flag, so scenarios shared through SharedClass are not left blocked once
     * this fragment is gone.
     */
    @Override
    public void onDestroy() {
		SharedClass.appendLog("MenuScenario Destroy ");

        if (SharedClass.scenario_list != null) {
            for (int i = 0; i < SharedClass.scenario_list.size(); i++) {
                SharedClass.scenario_list.get(i).setPending(false);
            }
        }

        super.onDestroy();
    }

	/**
	 * Bound to one absolute index into SharedClass.scenario_list; the index is read on each tap,
	 * so the list must still hold that position.
	 */
	class ScenarioClickListener implements OnClickListener {
		int index = -1;

		public ScenarioClickListener(int index) {
			this.index = index;
		}

		public void onClick(View v) {

			if (SharedClass.scenario_list != null) {

				Scenario cur_item = SharedClass.scenario_list.get(index);
				// Unlocked scenarios open their cards by passing filename, name and card=true to
				// CardFragment or the Learner activity.
				if (cur_item.getUnlock()) {

                    if (SharedClass.isLargeScreen(getActivity())){        //largescreen
                        Fragment newFragment = new CardFragment();
                        Bundle args = new Bundle();
                        args.putString("filename", cur_item.getFileName());
                        args.putString("name", cur_item.getName());
                        args.putBoolean("card", true);
                        newFragment.setArguments(args);
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();

                        // Replace whatever is in the fragment_container view with this fragment,
                        // and add the transaction to the back stack so the user can navigate back
                        transaction.replace(R.id.main_fragment, newFragment);
                        transaction.addToBackStack(null);

                        // Commit the transaction
                        transaction.commit();
                    }
                    else{
                        intent = new Intent(getActivity(), Learner.class);
                        intent.putExtra("filename", cur_item.getFileName());
                        intent.putExtra("name", cur_item.getName());
                        intent.putExtra("card", true);
                        getActivity().startActivity(intent);
                    }

                    // In landscape, the fragment in R.id.menu_fragment is also told which scenario
                    // was chosen; a missing fragment or one of another type throws, and the
                    // exception is ignored.
                    if (SharedClass.isLandscape(getActivity())) {
                        try {
                            LeftMenuScenarioFragment fragment = (LeftMenuScenarioFragment) getFragmentManager()
                                    .findFragmentById(R.id.menu_fragment);

                            fragment.changeScenario(index);

                        } catch (Exception e) {
                        }

                    }

				} else if (cur_item.getType().equals("upgrade")) {

					// For locked items, the type string selects the unlock path, and an item still
					// pending ignores taps.
					if (!cur_item.getPending()) {
						SharedClass.openInAppDialog(getActivity(),
								purchaseresult_timeHandler);
					}

				} else if (cur_item.getType().equals("follow")) {

					if (!cur_item.getPending()) {
						// unlock is true here, so the tapped scenario's index becomes the request
						// code for the follow screen.
						follow(
								"Follow or Like",
								cur_item.getName()
										+ " is a locked item. Get it if you",
								index, true);
					}

				} else if (cur_item.getType().equals("mission")) {

					if (!cur_item.getPending()) {
					}

				} else if (cur_item.getType().equals("share")) {

					if (!cur_item.getPending()) {
						// The share text joins the app name with the string resource named
						// "share_link", looked up by name through SharedClass.getResource.
						share(
								"Share or Tweet",
								"I'm using "
										+ getActivity().getResources()
												.getString(R.string.app_name)
										+ " app created by "
										+ getActivity().getString(SharedClass
												.getResource(
														getActivity(),
														"share_link",
														"string")),
								cur_item.getName()
										+ " is a locked item. Get it if you",
								index);
					}

				}
			}

		}

	}

	/**
	 * Shows a dialog of three rows: pro, facebook and twitter. Facebook and twitter open the Info
	 * screen with a "target" extra, either as a fragment or through startActivityForResult on the
	 * activity; pro opens the in-app purchase dialog.
	 */
	public void follow(String subject, String desc, final int index, final boolean unlock) {
		follow_dialog = new Dialog(getActivity());

		follow_dialog.setContentView(R.layout.share_dialog);
		follow_dialog.setTitle(subject);
		TextView share_text = (TextView) follow_dialog.findViewById(R.id.share_text);
		share_text.setText(desc);

		final ListView list = (ListView) follow_dialog
				.findViewById(R.id.share_list);
		OnItemClickListener item_click_listener = new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> listview, View view,
					int position, long id) {

				// The default request code, scenario_list.size(), is one past the last index; when
				// unlock is true it becomes the scenario's index.
				int target=SharedClass.scenario_list.size();
				if(follow_adapter.getItem(position).equals("facebook")){

					if(unlock)target=index;
                    if (SharedClass.isLargeScreen(getActivity())){        //largescreen
                        Fragment newFragment = new InfoFragment();
                        Bundle args = new Bundle();
                        args.putString("target", "facebook");
                        newFragment.setArguments(args);
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();

                        // Replace whatever is in the fragment_container view with this fragment,
                        // and add the transaction to the back stack so the user can navigate back
                        transaction.replace(R.id.main_fragment, newFragment);
                        transaction.addToBackStack(null);

                        // Commit the transaction
                        transaction.commit();
                    }
                    else{
                        Intent intent = new Intent( getActivity(),Info.class );
                        intent.putExtra( "target", "facebook" );
                        getActivity().startActivityForResult( intent, target );
                    }

				}else if(follow_adapter.getItem(position).equals("twitter")){

					if(unlock)target=index;
                    if (SharedClass.isLargeScreen(getActivity())){        //largescreen
                        Fragment newFragment = new InfoFragment();
                        Bundle args = new Bundle();
                        args.putString("target", "twitter");
                        newFragment.setArguments(args);
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();

                        // Replace whatever is in the fragment_container view with this fragment,
                        // and add the transaction to the back stack so the user can navigate back
                        transaction.replace(R.id.main_fragment, newFragment);
                        transaction.addToBackStack(null);

                        // Commit the transaction
                        transaction.commit();
                    }
                    else{
                        Intent intent = new Intent( getActivity(),Info.class );
                        intent.putExtra( "target", "twitter" );
                        getActivity().startActivityForResult( intent, target );
                    }

				}else if(follow_adapter.getItem(position).equals("pro")){

					SharedClass.openInAppDialog(getActivity(),
							purchaseresult_timeHandler);

				}

				// The dialog is dismissed after any row is tapped, whichever path ran.
				follow_dialog.dismiss();
			}
		};
		list.setOnItemClickListener(item_click_listener);

		// List order fixes row positions: 0 pro, 1 facebook, 2 twitter.
		ArrayList<String> name_list=new ArrayList<String>();
		name_list.add("pro");
		name_list.add("facebook");
		name_list.add("twitter");
		follow_adapter = new FollowAdapter(name_list);
		list.setAdapter(follow_adapter);

		follow_dialog.show();
	}

	/**
	 * Rows are recycled through convertView and rebound by matching the item string to a fixed
	 * label and drawable.
	 */
	class FollowAdapter extends ArrayAdapter<String> {

		List<String> apps;

		public FollowAdapter(List<String> apps) {
			super(getActivity(), R.layout.share_row, apps);
			this.apps = apps;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = newView(parent);
			}

			bindView(position, convertView);

			return(convertView);
		}

		private View newView(ViewGroup parent) {
			return (getActivity().getLayoutInflater().inflate(
					R.layout.share_row, parent, false));
		}

		private void bindView(int position, View row) {
			TextView label = (TextView) row.findViewById(R.id.name);
			ImageView icon = (ImageView) row.findViewById(R.id.icon);

			String name = "";
			int img = -1;

			if (getItem(position)
					.equals("facebook")) {
				name = "Like Wordleaf Facebook";
				img = R.drawable.facebook;
			} else if (getItem(position)
					.equals("twitter")) {
				name = "Follow Wordleaf Twitter";
				img = R.drawable.twit;
			} else if (getItem(position)
					.equals("pro")) {
				name = "Upgrade to PRO Version";
				img = R.drawable.logo;
			}

			label.setText(name);
			icon.setImageResource(img);
		}
	}

	/**
	 * Offers an upgrade row plus the installed plain-text ACTION_SEND handlers whose package
	 * matches the fb_name or twit_name string resource. If none matches, it falls back to the
	 * system chooser.
	 */
	public void share(String subject, String text, String desc, int index) {
		// Copied into final locals so the anonymous click listener can capture them.
		final int target = index;
		final String content = text;
		share_dialog = new Dialog(getActivity());

		share_dialog.setContentView(R.layout.share_dialog);
		share_dialog.setTitle(subject);
		TextView share_text = (TextView) share_dialog
				.findViewById(R.id.share_text);
		share_text.setText(desc);

		final ListView list = (ListView) share_dialog
				.findViewById(R.id.share_list);

		OnItemClickListener item_click_listener = new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> listview, View view,
					int position, long id) {

				// Position 0 is the upgrade row. Other rows send content straight to the chosen
				// component, with target as the request code.
				if(position>0){
					ResolveInfo launchable = share_adapter.getItem(position);
					ActivityInfo activity = launchable.activityInfo;
					ComponentName name = new ComponentName(
							activity.applicationInfo.packageName, activity.name);
					Intent i = new Intent(Intent.ACTION_SEND);
					i.putExtra(Intent.EXTRA_TEXT, content);
					i.setComponent(name);

					getActivity().startActivityForResult(i, target);
				}else{
					SharedClass.openInAppDialog(getActivity(),
							purchaseresult_timeHandler);
				}

				share_dialog.dismiss();
			}
		};
		list.setOnItemClickListener(item_click_listener);

		PackageManager pm = getActivity().getPackageManager();
		Intent main = new Intent(Intent.ACTION_SEND, null);
		main.setType("text/plain");

		List<ResolveInfo> launchables = pm.queryIntentActivities(main, 0);
		
		// first entry is the upgrade row, followed by the supported share apps
		ArrayList<ResolveInfo> apps=new ArrayList<ResolveInfo>();
		// A null placeholder fills position 0, so ShareAdapter must not read ResolveInfo fields at
		// that position.
		apps.add(null);
		for(ResolveInfo app:launchables){
			String package_name=app.activityInfo.packageName;

			if(package_name.equals(getActivity().getString(SharedClass.getResource(getActivity(),"fb_name","string"))) ||
					package_name.equals(getActivity().getString(SharedClass.getResource(getActivity(),"twit_name","string")))){
				apps.add(app);
			}
		}
		
		// A size above 1 means at least one matching app was found besides the placeholder.
		if (apps.size() > 1) {
			Collections.sort(launchables, new ResolveInfo.DisplayNameComparator(
					pm));
			share_adapter = new ShareAdapter(pm, apps);
			list.setAdapter(share_adapter);

			share_dialog.show();
		} else {
			// In the fallback, subject and text go to the chooser and desc is not shown.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, text);

			getActivity().startActivityForResult(Intent.createChooser(intent, subject),
					target);
		}

	}

	/**
	 * Rows are recycled through convertView; position 0 always shows the upgrade row, the rest
	 * show the app's label and icon from the PackageManager.
	 */
	class ShareAdapter extends ArrayAdapter<ResolveInfo> {

		private PackageManager pm = null;
		List<ResolveInfo> apps;

		public ShareAdapter(PackageManager pm, List<ResolveInfo> apps) {
			super(getActivity(), R.layout.share_row, apps);
			this.pm = pm;
			this.apps = apps;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = newView(parent);
			}

			bindView(position, convertView);

			return (convertView);
		}

		private View newView(ViewGroup parent) {
			return (getActivity().getLayoutInflater().inflate(
					R.layout.share_row, parent, false));
		}

		private void bindView(int position, View row) {
			TextView label = (TextView) row.findViewById(R.id.name);
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			String name = "";
			// Position 0 holds null, so it is handled without touching getItem's fields.
			if (position > 0) {
				if (getItem(position).activityInfo.packageName
						.equals(getActivity().getString(SharedClass.getResource(getActivity(),"fb_name","string")))) {
					name = "Share Wordleaf "
							+ getItem(position).loadLabel(pm);
				} else if (getItem(position).activityInfo.packageName
						.equals(getActivity().getString(SharedClass.getResource(getActivity(),"twit_name","string")))) {
					name = "Tweet Wordleaf "
							+ getItem(position).loadLabel(pm);
				}
				
				label.setText(name);
				icon.setImageDrawable(getItem(position)
						.loadIcon(pm));
			}else{
				label.setText("Upgrade to PRO Version");
				icon.setImageResource(R.drawable.logo);
			}
			
		}
	}
	
	/**
	 * Returns true when a package info lookup for the name succeeds, and false when it throws
	 * NameNotFoundException.
	 */
	private boolean isExist(String package_name) {
		PackageManager packageManager = getActivity().getPackageManager();
		boolean app_installed = false;
		try {
			packageManager.getPackageInfo(package_name,
					PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

}
