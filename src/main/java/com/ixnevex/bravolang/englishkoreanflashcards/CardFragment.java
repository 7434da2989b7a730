/*
 * Shows a group of terms as swipeable cards in a ViewPager, either one scenario's terms or a saved
 * list of term ids for the favourite and search modes. onCreate reads the mode flags and the card
 * position from the arguments or from saved state. onResume starts a background thread that builds
 * the Term list, waits until the global-layout listener has measured the card size and set
 * view_ready, and then hands the list to addCardTermHandler on the handler's thread. That handler
 * installs TermCardAdapter and CardPageAdapter and triggers cardViewAnimateHandler, which jumps to
 * current_card and shows the back side of the card whose term is opened_term. onSaveInstanceState
 * writes the keys that onCreate reads back.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class CardFragment extends Fragment
{
	private Drawable front, back;
	ScrollView scroll_view;
	View root;
	EditText keyword_view;
	/**
	 * scenario names the term group being shown; last_term_id is the id of the term that was open
	 * when state was saved, or "" when there was none.
	 */
	String scenario = "", last_term_id = "";
	ProgressDialog progressDialog;
	/**
	 * current_card is the pager index to restore and show; card_h and card_w are the pixel sizes
	 * measured by the layout listener in onCreateView.
	 */
	int searched = 0, current_card, card_h, card_w;
	boolean search = false, fav = false, keep = false, start = false, card;
	/**
	 * Written on the UI thread by the layout listener and read by the loader threads, so it is
	 * volatile so that those threads see the change.
	 */
	volatile boolean view_ready;
	ViewPager parent_view_card;
	ArrayList<Term> term_list;
	ArrayList<String>id_list;
	Term opened_term;
	LinearLayout parent_view, adView;
	TextView header;
	View btn_fav, btn_edit, btn_clear_all;
	SoundPool sp;
	LayoutInflater inflater;

	/**
	 * Switches this fragment to another scenario in place: clears search mode, resets the position
	 * to the first card, picks the favourite or card layout, then reloads. In favourite mode card
	 * becomes false, otherwise true.
	 */
	public void updateView(String s, boolean f)
	{
		search = false;
		fav = f;
		scenario = s;
		searched = 0;
		current_card = 0;
		if (fav)
		{
			card = false;
			setFavView();	
		}
		else
		{
			card = true;
			setCardView();
		}
		updateList();
	}
	public boolean isCard()
	{SharedClass.appendLog("isCard "+card+" "+search+" "+fav);
		return card;
	}
	public boolean isFavourite()
	{
		return fav;
	}
	public boolean isSearch()
	{
		return search;
	}
	/**
	 * With no saved state, every setting comes from the arguments. With saved state, the keys
	 * written by onSaveInstanceState are used: the id list only in fav or search mode, the
	 * scenario only outside those modes, and the index only in card mode. Any exception is printed
	 * and the fields keep their values.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			keep = false;
			start = true;
			view_ready = false;
			if (savedInstanceState == null)
			{
				SharedClass.appendLog("From Learner: NULL State " + scenario);
				scenario = getArguments().getString("name");
				search = getArguments().getBoolean("search", false);
				fav = getArguments().getBoolean("favourite", false);
				card = getArguments().getBoolean("card", false);
				current_card = getArguments().getInt("current_index", 0);
				if (fav || search)
				{
					id_list = getArguments().getStringArrayList("term_list");
				}
			} else
			{
				SharedClass.appendLog("From Learner: NOT NULL State " + scenario);
				search = savedInstanceState.getBoolean("search",false);
				fav = savedInstanceState.getBoolean("favourite",false);
				card = savedInstanceState.getBoolean("card",false);
				// Bundle.getString yields null for an absent key, and it is replaced by "" because
				// onResume tests last_term_id with equals("").
				last_term_id = savedInstanceState.getString("opened");
				if (last_term_id == null)
				{
					last_term_id = "";
				}

				if (fav || search)
				{
					id_list = savedInstanceState.getStringArrayList("term_list");
				}
				if (!fav && !search)
				{
					scenario = savedInstanceState.getString("scenario");
				}
				if(card)
				{
					current_card = savedInstanceState.getInt("current_index",0);
					SharedClass.appendLog("get current "+current_card+" "+scenario);
				}
				SharedClass.appendLog("From Learner: load Bundle " + scenario);
			}
			keep = false;
			// A single-stream SoundPool on the music stream; it is passed to TermCardAdapter and
			// used to stop and release the opened term's sound.
			sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			searched = 0;
			SharedClass.appendLog(scenario+" create "+current_card);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * When the opened term reports a positive getMP value, that SoundPool stream is stopped and
	 * the term releases it, so nothing keeps playing while the fragment is paused.
	 */
	public void onPause()
	{
		if (opened_term != null)
		{
			if (opened_term.getMP() > 0)
			{
				sp.stop(opened_term.getMP());
				opened_term.releaseMP(sp);
			}
		}
		SharedClass.appendLog("Learner Pause " + scenario);
		super.onPause();
	}

	public void onDestroy()
	{
		if (opened_term != null)
		{
			if (opened_term.getMP() > 0)
			{
				sp.stop(opened_term.getMP());
				opened_term.releaseMP(sp);
			}

		}
		// In search mode the term rows are removed and the flag is cleared.
		if (search)
		{
			search = false;
			if (parent_view != null)
				parent_view.removeAllViews();
		}
		class releaseRunnable implements Runnable
		{
			public void run()
			{
				try
				{
					sp.release();
				}
				catch (Exception e)
				{
				}
			}
		};
		// The SoundPool is released on its own thread, and any exception from release is ignored.
		Thread t = new Thread(new releaseRunnable());
		t.start();
		if (term_list != null)
		{
			term_list.clear();
		}
		// Each page of the current adapter is destroyed, and only in card mode with an adapter
		// installed.
		if(card&&parent_view_card!=null&&parent_view_card.getAdapter()!=null)
		{
			PagerAdapter adapter = parent_view_card.getAdapter();
			for (int i = 0; i < adapter.getCount(); ++i)
				adapter.destroyItem(parent_view_card, i, null);
		}
		SharedClass.appendLog("LearnerFrag Destroy " + scenario+" "+card);
		super.onDestroy();
	}	

	
	/**
	 * Loads the current scenario's terms off the UI thread. The runnable captures the scenario
	 * when it starts and installs the result only if scenario still matches after the load, so an
	 * updateView call made in the meantime discards the stale list.
	 */
	public void updateList()
	{
		class loadRunnable implements Runnable
		{
			String cur_scenario;
			public loadRunnable(String scenario)
			{
				cur_scenario=scenario;
			}
			public void run()
			{
				if (getActivity() != null && !getActivity().isFinishing() && !isRemoving())
				{
					if (SharedClass.data_term_list.containsKey(cur_scenario))
					{
						Iterator<Term> itr = SharedClass.data_term_list.get(cur_scenario).iterator();
						if (itr != null)
						{
							ArrayList<Term> cur_term_list = new ArrayList<Term>();
							String current_category = "";
							while (itr.hasNext())
							{
								Term cur_term = itr.next();
								// Only terms whose own scenario equals the captured one are kept;
								// each is passed through duplicate() and added in iteration order.
								if (cur_term.getScenario().equals(cur_scenario))
								{
									if (!current_category.equals(cur_term.getCategory()))
									{
										current_category = cur_term.getCategory();
									}
									Term new_term = cur_term.duplicate();
									cur_term_list.add(new_term);
								}
							}				
							SharedClass.appendLog("resume "+current_card);
							// wait until the layout pass has measured the card size
							while (!view_ready)
							{
							}
							// This check drops the list when the fragment was switched to another
							// scenario while loading.
							if (scenario.equals(cur_scenario))
							{
								term_list = cur_term_list;
								// The list is stored in the handler before the message is sent,
								// because handleMessage reads it from the field and not from the
								// message.
								addCardTermHandler.setTerms(term_list);
								addCardTermHandler.sendMessage(new Message());
							}
						}
					}
				}
			}
		}
		;
		Thread thread = new Thread(new loadRunnable(scenario));
		thread.start();
	}
	
	/**
	 * Builds the card list for favourite or search mode by resolving each saved id through
	 * SharedClass.retrivalTerm in order, so card i matches id i. Nothing happens when the id list
	 * is null or empty. Unlike updateList, there is no scenario check before installing the
	 * result.
	 */
	public void updateListFromIds()
	{
		class loadRunnable implements Runnable
		{
			public void run()
			{
				if (getActivity() != null && !getActivity().isFinishing() && !isRemoving()&&SharedClass.data_term_list != null&&SharedClass.scenario_list!=null&&id_list!=null&&id_list.size()!=0)
				{					
					ArrayList<Term> cur_term_list = new ArrayList<Term>();
					for(int i=0;i<id_list.size();i++)
					{
						cur_term_list.add(SharedClass.retrivalTerm(id_list.get(i)));
					}
					SharedClass.appendLog("resume "+current_card);
					// wait until the layout pass has measured the card size
					while (!view_ready)
					{
					}
					term_list = cur_term_list;
					addCardTermHandler.setTerms(term_list);
					addCardTermHandler.sendMessage(new Message());
				}
			}
		}
		;
		Thread thread = new Thread(new loadRunnable());
		thread.start();
	}
	
	/**
	 * Receives the loaded list from the loader threads and installs it on the looper of the thread
	 * that created the fragment, where the ViewPager can be changed.
	 */
	class AddCardTermHandler extends Handler
	{
		private ArrayList<Term> list;
		public void setTerms(ArrayList<Term> termlist)
		{
			list=termlist;
		}
	
		@Override	
		public void handleMessage(Message msg)
		{
			try
			{
				if (getActivity() != null && !getActivity().isFinishing() && !isRemoving())
				{
					// Pages of any earlier adapter are destroyed before the new adapter replaces
					// it.
					if (parent_view_card.getAdapter() != null)
					{
						PagerAdapter adapter = parent_view_card.getAdapter();
						for (int i = 0; i < adapter.getCount(); ++i)
							adapter.destroyItem(parent_view_card, i, null);
					}
					if (list != null)
					{
						try
						{
							SharedClass.appendLog("card2 "+current_card+" "+card_h+" "+card_w);
							TermCardAdapter term_adapter = new TermCardAdapter(getActivity(),
									R.layout.term_card_view, list, inflater, SharedClass.type, 0, sp, card_h,card_w,CardFragment.this);
						
							// keep becomes true once an adapter is built; the favourite button and
							// onCreate set it back to false.
							keep = true;
							SharedClass.appendLog("card "+current_card);
							CardPageAdapter adapter = new CardPageAdapter(list, getActivity(),term_adapter,card_h,card_w);
							parent_view_card.setAdapter(adapter);						
							// Positioning happens in a separate message after setAdapter, so the
							// pager already has its pages when setCurrentItem runs.
							cardViewAnimateHandler.sendMessage(new Message());
						}
						catch (Exception e)
						{	
	                       e.printStackTrace();
						}
					}
				}
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			super.handleMessage(msg);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.main_interface, container, false);
		root = v;
		SharedClass.appendLog(scenario+" create view "+current_card);
		keyword_view = (EditText) v.findViewById(R.id.search_keyword);
			
		parent_view_card = (ViewPager) v.findViewById(R.id.card_view_wrapper);
		
		ViewTreeObserver vto = root.getViewTreeObserver();
        // The listener removes itself on its first call, so the card size is measured once for
        // each created view.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
            public void onGlobalLayout() {
				try
				{
				    ViewTreeObserver obs = root.getViewTreeObserver();
	                obs.removeGlobalOnLayoutListener(this);
			
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				// The card is the pager's parent minus 20dp in each direction; for example, a
				// 1000px-high parent at density 2.0 gives 1000 - 40 = 960px.
				int height= (int) (((View) (parent_view_card.getParent())).getHeight() - ((20 * displaymetrics.density)));
			
				int width = (int) (((View) (parent_view_card.getParent())).getWidth()-(20 *displaymetrics.density));
				
				// In landscape the width follows from the height: width = height *
				// SharedClass.ratio.
				if(SharedClass.isLandscape(getActivity()))
				{
					width=(int)(height*SharedClass.ratio);
				}
				
				SharedClass.appendLog("card1 "+current_card+" "+height+" "+width);
				// A footer height of 0 means the banner is not laid out yet, so room is reserved
				// for it: 90dp on extra-large screens, 60dp on large landscape screens, 50dp
				// otherwise. For example, 960px at density 2.0 on a normal screen gives 960 - 100
				// = 860px.
				if (adView.getHeight() == 0)
				{   
					if(SharedClass.isExtraLargeScreen(getActivity()))
					{
						height = (int) (height - 90 * displaymetrics.density);
					}
					else
					{
						if(SharedClass.isLargeScreen(getActivity())&&SharedClass.isLandscape(getActivity()))
						{
							height = (int) (height - 60 * displaymetrics.density);
						}
						else
						{
							height = (int) (height - 50 * displaymetrics.density);
						}
						
					}																																					
					
				} 
			
				card_w=width;
				card_h=height;
				// Set last, after both sizes, because the loader threads start building adapters
				// with card_h and card_w as soon as this is true.
				view_ready=true;
				
				}
				catch (Exception e)
				{  
					e.printStackTrace();
                }
		    }
        });

		btn_clear_all = v.findViewById(R.id.btn_clear_all);
		// Asks for confirmation. Yes deletes all favourites and posts clearTermHandler, then goes
		// back in portrait, or in landscape calls changeScenario(-2) on the menu fragment and
		// clears the back stack. Exceptions from the navigation step are ignored.
		btn_clear_all.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View arg0)
			{
				try
				{
					DialogInterface.OnClickListener listener_yes = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							if (SharedClass.helper != null)
							{
								SharedClass.helper.deleteAllFav();
								clearTermHandler.sendMessage(new Message());
								try
								{
									if (!SharedClass.isLandscape(getActivity()))
									{
										getActivity().onBackPressed();
									}
									else
									{
										((LeftMenuScenarioFragment)getFragmentManager().findFragmentById(R.id.menu_fragment)).changeScenario(-2);
										SharedClass.clearBackStack(getFragmentManager());
									}
								}
								catch (Exception e)
								{
								}
							}
							dialog.cancel();

						}
					};

					DialogInterface.OnClickListener listener_no = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					};

					AlertDialog.Builder lv_Builder = new AlertDialog.Builder(getActivity());
					View dialoglayout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.center_dialog, null);
					lv_Builder.setView(dialoglayout);
					dialoglayout.findViewById(R.id.dialog_title).setVisibility(View.GONE);
					dialoglayout.findViewById(R.id.dialog_spacer).setVisibility(View.GONE);
					((TextView) dialoglayout.findViewById(R.id.dialog_msg)).setText(getString(R.string.del_all_his) + "?");

					lv_Builder.setPositiveButton(getActivity().getResources().getString(R.string.yes), listener_yes);
					lv_Builder.setNegativeButton(getActivity().getResources().getString(R.string.no), listener_no);
					AlertDialog alertDialog = lv_Builder.create();
					if (SharedClass.isLargeScreen(getActivity()))
					{
						// Large screens get a fixed 450px dialog width; other screens use the full
						// width.
						alertDialog.getWindow().setLayout(450, ViewGroup.LayoutParams.WRAP_CONTENT);
					}
					else
					{
						alertDialog.getWindow().setLayout(
								ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					}
					alertDialog.show();
				}
				catch (Exception e)
				{
				}
			}

		});

		btn_edit = v.findViewById(R.id.btn_edit);

		// A long press on the pager opens the menu built in onCreateContextMenu.
		registerForContextMenu(parent_view_card);		

		header = (TextView) v.findViewById(R.id.scenario_title);

		btn_fav = v.findViewById(R.id.btn_favourite_main);
		btn_fav.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				keep = false;
				// With no favourites, a dialog explains this. Otherwise large screens replace the
				// main fragment with a LearnerFragment in favourite mode on the back stack, and
				// other screens start the Learner activity with the favourite extra.
				if (SharedClass.helper.checkFavNum() == 0)
				{
					try
					{
						AlertDialog.Builder lv_Builder = new AlertDialog.Builder(getActivity());
						View dialoglayout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.center_dialog, null);
						lv_Builder.setView(dialoglayout);

						((TextView) dialoglayout.findViewById(R.id.dialog_title)).setText(R.string.no_favourite);
						((TextView) dialoglayout.findViewById(R.id.dialog_msg)).setText(R.string.no_favourite_msg);
						lv_Builder.setNeutralButton(getActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});
						AlertDialog alertDialog = lv_Builder.create();
						if (SharedClass.isLargeScreen(getActivity()))
						{
							alertDialog.getWindow().setLayout(450, ViewGroup.LayoutParams.WRAP_CONTENT);
						}
						else
						{
							alertDialog.getWindow().setLayout(
									ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						}
						alertDialog.show();
					}
					catch (Exception e)
					{
					}
				}
				else
				{
					if (SharedClass.isLargeScreen(getActivity()))
					{
						Fragment newFragment = new LearnerFragment();
						if(opened_term!=null)SharedClass.appendLog("From Learner: onSaveInstanceState "+opened_term.getTranslate());
						current_card=parent_view_card.getCurrentItem();
						Bundle args = new Bundle();
						args.putBoolean("favourite", true);
						newFragment.setArguments(args);
						FragmentTransaction transaction = getFragmentManager().beginTransaction();		
						transaction.replace(R.id.main_fragment, newFragment);
						
						transaction.addToBackStack(null);
						transaction.commit();
					}
					else
					{
						Intent intent = new Intent(getActivity(), Learner.class);
						intent.putExtra("favourite", true);
						getActivity().startActivity(intent);

					}
				}
			}
		});

		scroll_view = (ScrollView) v.findViewById(R.id.scroll_view);
		scroll_view.setFadingEdgeLength(0);

		// The layout is chosen from the flags set in onCreate, with search taking priority over
		// favourite.
		if (search)
		{
			setSearchView();
		}
		else if (fav)
		{
			setFavView();
		}
		else
		{
			setCardView();
		}

		parent_view = (LinearLayout) v.findViewById(R.id.term_content);

		adView = (LinearLayout) (v.findViewById(R.id.footer_main)).findViewById(R.id.adView);
		// The banner is loaded only for a non-pro build in card mode. If the footer has no width
		// yet, the width is computed from the screen, minus the side panel in landscape: 468dp on
		// extra-large and 320dp on large screens. For example, 1280px at density 1.0 on a large
		// landscape screen gives 960px.
		if (!SharedClass.pro&&card)        
		{
			if (adView.getWidth() == 0)
			{

				DisplayMetrics displaymetrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

				float w = displaymetrics.widthPixels * 1.0f;


				if (SharedClass.isLandscape(getActivity()))
				{
					if (SharedClass.isExtraLargeScreen(getActivity()))
					{
						w -= 468 * displaymetrics.density;

					}
					else
					{
						if (SharedClass.isLargeScreen(getActivity()))
						{
							w -= 320 * displaymetrics.density;
						}
					}
				}

				SharedClass.loadAdMobBanner(getActivity(), adView, w);
			}
			else
			{
				SharedClass.loadAdMobBanner(getActivity(), adView);
			}
		}

		v.findViewById(R.id.category_view).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Tapping the category area scrolls the term list back to the top.
				scroll_view.smoothScrollTo(0, 0);
			}

		});
		SharedClass.appendLog("create view "+current_card);
		return v;
	}

	/**
	 * Restores the opened term only on the first resume after onCreate, then reloads: by scenario
	 * in normal mode, or from ids in favourite or search mode. In card mode with no id list the
	 * screen is closed, by finishing the activity on small screens or by popping the back stack on
	 * large ones.
	 */
	public void onResume()
	{
		super.onResume();
		SharedClass.appendLog("LearnerFrag Resume " + scenario+" "+card);

		if (getActivity() != null)
		{
			if (start && !last_term_id.equals(""))
			{
				opened_term = SharedClass.retrivalTerm(last_term_id);
			}
			if (!search && !fav)
			{
				updateList();
			}else{
				if(id_list==null)
				{
					if(card)
					{
						SharedClass.appendLog("null term_list remove");
						if (!SharedClass.isLargeScreen(getActivity()))
						{
							getActivity().finish();
						}
						else
						{
							getFragmentManager().popBackStackImmediate();
						}
					}
				}
				else
				{
					updateListFromIds();
				}
			}
		}
		if (SharedClass.fb != null)
		{
			SharedClass.fb.extendToken();
		}
		
		// Later resumes keep the current opened_term instead of looking it up again from
		// last_term_id.
		start = false;
		SharedClass.appendLog("LearnerFrag End Resume " + scenario+" "+card+" ");
	}

	/**
	 * Writes the keys that onCreate restores. It also empties the search box, and in card mode
	 * reads the pager's current page and hides the pager; cardViewAnimateHandler makes it visible
	 * again after the next load.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		SharedClass.appendLog("From Learner: onSaveInstanceState");
		super.onSaveInstanceState(outState);
		outState.putString("scenario", scenario);
		outState.putString("search_scenario", SharedClass.search_scenario);
		outState.putBoolean("search_fav", SharedClass.search_fav);

		outState.putBoolean("search", search);
		outState.putBoolean("favourite", fav);
		outState.putBoolean("card", card);
		if (search||fav)
		{
			outState.putStringArrayList("term_list", id_list);
			
			
		}
		if (keyword_view != null)
		{
			keyword_view.setText("");
		}
		if (opened_term != null)
		{
			SharedClass.appendLog("save id " + opened_term.getId());
			outState.putString("opened", opened_term.getId());
		}
		if(card)
		{
			if(parent_view_card!=null){
			current_card=parent_view_card.getCurrentItem();
			parent_view_card.setVisibility(View.GONE);}
			outState.putInt("current_index",current_card);
			SharedClass.appendLog("save current "+current_card);
		}
		SharedClass.appendLog("From Learner: onSaveInstanceState " + scenario+" "+current_card);
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(contextMenu, view, menuInfo);

		if (getActivity() != null && !getActivity().isFinishing() && !isRemoving())
		{
			String copy = getActivity().getResources().getString(R.string.copy);	
			if(card)
			{
				SharedClass.appendLog("Created Menu Card");
				if(term_list!=null&&term_list.size()>0&&parent_view_card!=null)
				{current_card=parent_view_card.getCurrentItem();
				Term cur_term=term_list.get(current_card);
				contextMenu.add(0, 0, 0, copy+cur_term.getTerm());
				contextMenu.add(0, 1, 0, copy+cur_term.getTranslate());		
				contextMenu.add(0, 2, 0, copy+cur_term.getTranslatePinYin());
				}
			}		
			
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Returns false outside card mode or with no terms, so the selection is left to other
		// handlers.
		if(card&&term_list!=null&&term_list.size()>0&&parent_view_card!=null)
		{current_card=parent_view_card.getCurrentItem();
		Term cur_term=term_list.get(current_card);
    	
		switch (item.getItemId())
		{
		case 0:
			copyClipboard(cur_term.getTerm());
			break;
		case 1:
			copyClipboard(cur_term.getTranslate());
			break;
		case 2:
			copyClipboard(cur_term.getTranslatePinYin());
			break;		
		default:
			return super.onContextItemSelected(item);
		}
		return true;
		}
		return false;
	}
	
	/**
	 * API levels below 11 use the older android.text ClipboardManager, and newer levels use
	 * android.content's. The toast text replaces every "%" in the clipboard string with the copied
	 * text.
	 */
	private void copyClipboard(String text)
	{
		if (Build.VERSION.SDK_INT < 11)
		{
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		}
		else
		{   
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		}
		Toast.makeText(getActivity(), getActivity().getString(R.string.clipboard).replace("%", text), Toast.LENGTH_SHORT).show();
	}

	

	/**
	 * Hides the pager, edit and favourite buttons. In list mode it shows the scroll view, and
	 * everywhere except large landscape screens it also shows the search box and hides the
	 * keyboard on touch. The listener returns false so the scroll view still scrolls.
	 */
	private void setSearchView()
	{
		header.setText(getActivity().getString(R.string.search));
		parent_view_card.setVisibility(View.GONE);
		btn_edit.setVisibility(View.GONE);
		btn_fav.setVisibility(View.GONE);
		
		setHasOptionsMenu(false);
		if (!card)
		{
			scroll_view.setVisibility(View.VISIBLE);			

			if (!SharedClass.isLandscape(getActivity()) || !SharedClass.isLargeScreen(getActivity()))
			{
				root.findViewById(R.id.category_view_inner).setPadding(0, 0, 0, 0);
				header.setVisibility(View.GONE);
				root.findViewById(R.id.search_view).setVisibility(View.VISIBLE);

				scroll_view.setOnTouchListener(new View.OnTouchListener()
				{
					public boolean onTouch(View arg0, MotionEvent arg1)
					{
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(keyword_view.getWindowToken(), 0);
						return false;
					}
				});
			}
		}
	}

	/**
	 * Hides the pager and shows the favourites title; in list mode it shows the scroll view and
	 * the edit button instead of the favourite button.
	 */
	private void setFavView()
	{
		parent_view_card.setVisibility(View.GONE);
		header.setText(getActivity().getResources().getString(R.string.fav));		
		if (!card)
		{
			scroll_view.setVisibility(View.VISIBLE);
			btn_fav.setVisibility(View.GONE);
			btn_edit.setVisibility(View.VISIBLE);
		}
		else
		{
			btn_fav.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the scenario name as the title and hides the term list. The favourite button is hidden
	 * on large landscape screens and in the favourite and search modes.
	 */
	private void setCardView()
	{		
		setHasOptionsMenu(false);
		scroll_view.setVisibility(View.GONE);
		header.setText("" + scenario);
		if (SharedClass.isLandscape(getActivity()) && SharedClass.isLargeScreen(getActivity()))
		{
			btn_fav.setVisibility(View.GONE);
		}
		if (fav || search)
		{
			btn_fav.setVisibility(View.GONE);
		}
	}
	
	public String getScenario()
	{
		return scenario;
	}

	/**
	 * The term stored here is the one whose id onSaveInstanceState saves and whose sound is
	 * stopped on pause and destroy.
	 */
	public void setOpenedTerm(Term t)
	{
		opened_term = t;
		if (opened_term != null)
		{
			SharedClass.appendLog("set id " + opened_term.getId());
		}
	}

	public Term getOpenedTerm()
	{
		return opened_term;
	}
	
	/**
	 * Empties the term rows after all favourites are deleted. It runs only while the activity is
	 * alive and the fragment is not being removed.
	 */
	Handler clearTermHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			try
			{	SharedClass.appendLog("remove");
				if (getActivity() != null && !getActivity().isFinishing() && !isRemoving())
				{
					parent_view.removeAllViews();
				
				}
			}
			catch (Exception e)
			{	SharedClass.appendLog(e.getMessage());
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Moves the pager from index toward current_card five pages at a time, posting the next step
	 * every 30ms from a Timer thread back to this handler. For example, with index 17 and
	 * current_card 2 it steps 17 to 12, 12 to 7, and 7 to 2; then 2 - 5 < 2 and the last step sets
	 * page 2.
	 */
	Handler cardAnimateHandler = new Handler()
	{
	
		public void handleMessage(Message msg)
		{
		
			int index=msg.getData().getInt("index", 0);	
			int card_inteval=5;
		
			if(index-card_inteval<current_card)
			{
				parent_view_card.setCurrentItem(current_card,true);
			}else
			if (index > card_inteval-1)
			{
				parent_view_card.setCurrentItem(index-card_inteval,true);
				final Message msg2=new Message();
				Bundle data = new Bundle();
				data.putInt("index", index-card_inteval);
				msg2.setData(data);
				Timer launchTimer = new Timer();
				launchTimer.schedule(new TimerTask() {			
					public void run() {
						if(!getActivity().isFinishing())
						{cardAnimateHandler.sendMessage(msg2);}
					}
				}, 30);						
			}
			else
			{
				if (index> 0)
				{
					parent_view_card.setCurrentItem(0,true);
				}
			}
			super.handleMessage(msg);
		}
	};
	

	
	/**
	 * Jumps to current_card without animation. If the card there has the same id as opened_term,
	 * it shows that card's back view and focuses it. Then it makes the pager visible again after
	 * onSaveInstanceState hid it. Exceptions are ignored.
	 */
	Handler cardViewAnimateHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{           

			try{SharedClass.appendLog("before show");
			if (getActivity() != null && !getActivity().isFinishing() && !isRemoving())
			{SharedClass.appendLog("show");			
			SharedClass.appendLog("current "+current_card);
			parent_view_card.setCurrentItem(current_card,false);
			CardPageAdapter adapter=(CardPageAdapter) parent_view_card.getAdapter();
			if(adapter!=null)
			{
				SharedClass.appendLog("current "+current_card);
				Term cur_term=adapter.getItem(current_card);
				if(opened_term!=null&&cur_term!=null){
					SharedClass.appendLog("current "+current_card+" "+opened_term.getId()+" "+cur_term.getId());
					if(opened_term.getId().equals(cur_term.getId()))
					{
						SharedClass.appendLog("current "+current_card);	
						cur_term.getFrontView().setVisibility(View.GONE);
						cur_term.getBackView().setVisibility(View.VISIBLE);	
						
						cur_term.getBackView().requestFocus();
						}
				}
			}
			parent_view_card.setVisibility(View.VISIBLE);
			}}catch(Exception e){}
			super.handleMessage(msg);
		}
		};

	AddCardTermHandler addCardTermHandler = new AddCardTermHandler();

	/**
	 * Removes every term row, and only while the activity is alive and the fragment is not being
	 * removed.
	 */
	Handler clearsearchTermHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			try
			{
				if (getActivity() != null && !getActivity().isFinishing() && !isRemoving())
				{
					parent_view.removeAllViews();
				}
			}
			catch (Exception e)
			{
				SharedClass.appendLog(e);
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Dismisses the progress dialog except in search mode; any exception is logged and not thrown.
	 */
	Handler closeHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			try
			{
				if (!search)
				{
					progressDialog.dismiss();
				}
			}
			catch (Exception e)
			{
				SharedClass.appendLog(e);
			}
			super.handleMessage(msg);
		}
	};
}
