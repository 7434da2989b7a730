/*
 * Builds a side menu of vocabulary scenarios, topped by a favourites row, with a search box and a
 * settings button. Each choice goes into the main fragment slot on large screens, or into a new
 * activity on smaller ones. onCreate works out which row to highlight from the fragment already in
 * R.id.main_fragment and builds the text watcher. onCreateView inflates one row per entry of
 * SharedClass.scenario_list, and onResume attaches the watcher. select_index is the shared state
 * that every handler reads and updates. Locked scenarios open follow, share or purchase dialogs,
 * whose purchase outcome comes back through purchaseresult_timeHandler.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LeftMenuScenarioFragment extends Fragment{
	View parent_view;
	LinearLayout menu_view;
	/**
	 * Reused by every branch that starts another activity; each use overwrites it before starting.
	 */
	Intent intent;
	/**
	 * Gates the text watcher. onCreate sets it false and only onResume sets it true, so text
	 * changes made while the view is being rebuilt do not start a search.
	 */
	boolean allowSearch;
	
	View search_bar;
	EditText search_bar_text;
	TextWatcher text_watcher;
	
	int flag = 0;
	
	Dialog share_dialog;
	ShareAdapter share_adapter;
	
	Dialog follow_dialog;
	FollowAdapter follow_adapter;
	
	// 0 is the favourites entry, scenario i is shown at i+1, -1 means nothing selected
	int select_index = -1;
	
	/**
	 * Receives the purchase outcome from SharedClass.openInAppDialog and shows it in a centred
	 * dialog, reading the text under the "message" key of the message data.
	 */
	Handler purchaseresult_timeHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();            
            // Clears every scenario's pending flag first. The locked-item branches in
            // ScenarioClickListener ignore pending items, so they become clickable again once a
            // result arrives.
            if(SharedClass.scenario_list!=null)
                for (int i=0; i<SharedClass.scenario_list.size();i++)
                    SharedClass.scenario_list.get(i).setPending(false);
            try
            {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialoglayout = inflater.inflate(R.layout.center_dialog, null);
                String message = data.getString("message");
                AlertDialog.Builder rate_dialog = new AlertDialog.Builder(getActivity());                    
                rate_dialog.setView(dialoglayout);                   
                ((TextView) dialoglayout.findViewById(R.id.dialog_title)).setText(R.string.purchase_result);
                ((TextView) dialoglayout.findViewById(R.id.dialog_msg)).setText(message);
                rate_dialog.setNeutralButton  (getActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();                            
                    }
                });
                AlertDialog alertDialog = rate_dialog.create();
                try
                {
                    // A successful inflate of R.layout.large selects a fixed width of 450. If
                    // inflating throws, the catch below uses full width instead.
                    if(inflater.inflate(R.layout.large, null)!=null)                        
                        alertDialog.getWindow().setLayout(450, WindowManager.LayoutParams.WRAP_CONTENT);
                    else
                        alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                }
                catch (Exception ex)
                {
                    alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                }
                
                alertDialog.show();
            }
            catch (Exception ex)
            {
                
            }
        }
	};
	
    @Override
    public void onResume() {
    	super.onResume();
    	SharedClass.appendLog("Left MenuScenario Resume");
    	// Removing before adding keeps repeated resumes from stacking several copies of the
    	// watcher, each of which would start its own search.
    	search_bar_text.removeTextChangedListener(text_watcher);
    	search_bar_text.addTextChangedListener(text_watcher);
    	allowSearch = true;
    	// Re-applies a non-empty trimmed query. Because the watcher is attached and allowSearch is
    	// now true, the setText inside setSearchText fires afterTextChanged and reruns the search.
    	if (search_bar_text.getText().toString().trim().length()>0)
    		setSearchText(search_bar_text.getText().toString().trim());
    }
    @Override
    public void onPause() {
    	super.onPause();    	
	    SharedClass.appendLog("Left MenuScenario Pause ");    
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	SharedClass.appendLog("Left MenuScenario Start"); 
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.menu_left, container, false);    	
    	parent_view = v;    	
    	menu_view = (LinearLayout) v.findViewById(R.id.menu);
    	
    	search_bar = parent_view.findViewById(R.id.search_bar_left);
    	search_bar_text = (EditText)parent_view.findViewById(R.id.search_bar_text_left);
    	// Tapping the field raises the soft keyboard and shows the cursor; hideKeyboard reverses
    	// both.
    	search_bar_text.setOnClickListener(new OnClickListener() 
		{
            @Override
            public void onClick(View arg0) 
            {
            	showKeyboard();
            }
        });
        
    	View header = parent_view.findViewById(R.id.menu_header_left);    	
    	View btn_info = header.findViewById(R.id.btn_info);
    	// The settings button clears the highlight, since no menu row stands for settings.
    	btn_info.setOnClickListener(new OnClickListener() {
			@Override
 			public void onClick(View arg0) {    				
    			if (select_index>-1)
    				menu_view.getChildAt(select_index).setSelected(false);    			
    			select_index = -1; 
    			if (SharedClass.isLargeScreen(getActivity()))
    			{    				
    				// Pops one back stack entry only when more than one exists, so the first entry
    				// stays on the stack.
    				if (getFragmentManager().getBackStackEntryCount()>1)
    					getFragmentManager().popBackStackImmediate();
    				// Only a ClassCastException leads to the replacement. If the slot already
    				// holds a SettingFragment, or holds nothing (casting null does not throw), the
    				// slot is left as it is.
    				try
    				{
	    				SettingFragment fragment = (SettingFragment)getFragmentManager().findFragmentById(R.id.main_fragment);
	    			}
		        	catch (ClassCastException e) 
		        	{	
		        		SharedClass.clearBackStack(getFragmentManager());
		        		Fragment newFragment = new SettingFragment();
		    			FragmentTransaction transaction = getFragmentManager().beginTransaction();
		    			transaction.replace(R.id.main_fragment, newFragment); 
		    			transaction.addToBackStack(null);
		    			transaction.commit();
		    		}
    			}
    			else
    			{
	    			intent = new Intent(getActivity(), Setting.class);
	    			getActivity().startActivity(intent);
    			}
    		}
	    });
    	
    	((ScrollView) menu_view.getParent()).setFadingEdgeLength(0);
    	// The favourites row is child 0 and gets listener index -1, so its index+1 equals 0,
    	// matching the select_index convention.
    	View new_v = inflater.inflate(R.layout.scenario_left, null); 
		TextView tv = (TextView) new_v.findViewById(R.id.item_text); 
		tv.setText(getActivity().getResources().getString(R.string.fav)); 		
		ImageView iv = (ImageView) new_v.findViewById(R.id.item_icon);
		iv.setImageResource(R.drawable.add_like);
		new_v.setOnClickListener(new ScenarioClickListener(-1));
		menu_view.addView(new_v);	
		// select_index was already set in onCreate, so the highlight is restored when the view is
		// rebuilt.
		if (select_index ==0)
			new_v.setSelected(true);		
		// Scenario i becomes child i+1. For example, with select_index 3, the row for list index 2
		// is highlighted.
		for (int i=0; i<SharedClass.scenario_list.size();i++)
		{
			Scenario s = SharedClass.scenario_list.get(i);
			new_v = inflater.inflate(R.layout.scenario_left, null);			
			tv = (TextView) new_v.findViewById(R.id.item_text); 
			tv.setText(s.getName());
			iv = (ImageView) new_v.findViewById(R.id.item_icon);
			iv.setImageResource(s.getImage());	
			new_v.setOnClickListener(new ScenarioClickListener(i));
			menu_view.addView(new_v);			
			if (i==select_index-1)
				new_v.setSelected(true);
		}
		
    	View btn_fav = header.findViewById(R.id.btn_favourite);  
    	btn_fav.setOnClickListener(new OnClickListener() {
			@Override
 			public void onClick(View arg0) {
    		}
	    });
    	
    	LinearLayout adView = (LinearLayout) v.findViewById(R.id.adView);
    	// Width is 0 here because the view has not been laid out yet during onCreateView. The
    	// banner width is therefore computed from the display metrics instead.
    	if (adView.getWidth()==0)
    	{
	    	DisplayMetrics displaymetrics = new DisplayMetrics();
	    	this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    	int w = displaymetrics.widthPixels;
	    	// In landscape, extra-large screens use 468 and large screens use 320; other screens
	    	// keep the full pixel width.
	    	if (SharedClass.isLandscape(getActivity()))
	    	{
	    		if (SharedClass.isExtraLargeScreen(getActivity()))
	    			w = 468;
	    		else if (SharedClass.isLargeScreen(getActivity()))
	    			w = 320;
	    	}
	    	// The width is multiplied by density. For example, landscape on a large screen with
	    	// density 2.0 passes 320*2.0 = 640.0.
	    	SharedClass.loadAdMobBanner(getActivity(), adView, w*displaymetrics.density);
    	}
    	else
    		SharedClass.loadAdMobBanner(getActivity(), adView);
    	return v;
	}
		
    @Override
	public void onCreate(Bundle savedInstanceState) {
		try{			
			SharedClass.appendLog("From Left MenuScenario: Create");
		    super.onCreate(savedInstanceState);
		    // Reset before reading saved state, so a fresh instance starts with nothing selected.
		    select_index = -1;
		    allowSearch = false;
		    if (savedInstanceState == null) {
		    	SharedClass.appendLog("From MenuScenario: NULL State");
		    }
		    else
		    {
		    	// Restores the value written by onSaveInstanceState under "selected_scenario",
		    	// with -1 as the default.
		    	select_index = savedInstanceState.getInt("selected_scenario",-1);
			}
		    // Highlight the entry matching the fragment currently shown in the main area
		    try
	    	{
	    		// A favourites fragment maps to row 0 and a search fragment to no row. A scenario
	    		// fragment maps to its row by comparing the lower-cased scenario with each file
	    		// name; "Airport" matching the file name at list index 2 gives select_index 3. If
	    		// no branch matches, the restored value stands.
	    		LearnerFragment fragment = (LearnerFragment)getFragmentManager().findFragmentById(R.id.main_fragment);
	    		if (fragment.isFavourite())
	    		{    			
	    			select_index = 0;
	    		}
	    		else if (fragment.isSearch())
	    			select_index = -1;
	    		else if (fragment.getScenario().length()>0)
	    		{
	    			for (int i=0;i<SharedClass.scenario_list.size();i++)
	    			{
	    				Scenario cur_s = SharedClass.scenario_list.get(i);
	    				if (cur_s.getFileName().equals(fragment.getScenario().toLowerCase()))
	    				{
	    					select_index = i+1;
	    					break;
	    				}
	    			}
	    		}
	    	}
	    	catch (RuntimeException e1) 
	    	{
	    		// Reached on any RuntimeException from the first attempt. That covers a
	    		// ClassCastException when the slot holds another type, and a NullPointerException
	    		// when the slot is empty.
	    		try
	    		{
	    			CardFragment fragment = (CardFragment)getFragmentManager().findFragmentById(R.id.main_fragment);
		    		if (fragment.isFavourite())
		    		{    			
		    			select_index = 0;
		    		}
		    		else if (fragment.isSearch())
		    			select_index = -1;
		    		else if (fragment.getScenario().length()>0)
		    		{
		    			for (int i=0;i<SharedClass.scenario_list.size();i++)
		    			{
		    				Scenario cur_s = SharedClass.scenario_list.get(i);
		    				if (cur_s.getFileName().equals(fragment.getScenario().toLowerCase()))
		    				{
		    					select_index = i+1;
		    					break;
		    				}
		    			}
		    		}
	    		}
	    		catch (RuntimeException e2)
	    		{
	    			// Neither fragment type fits, so no row is highlighted.
	    			select_index = -1;
	    		}
	    	} 
		       
		    text_watcher = new TextWatcher() {
				public void afterTextChanged(Editable s) {
					if (allowSearch)
					{	
				    	// Non-blank input searches with the untrimmed text. Blank input resets an
				    	// existing search view in place by calling newSearch("") rather than
				    	// opening anything new.
				    	if (s.toString().trim().length()>0)
				    		onSearchRequested(s.toString()); 
						else
						{
							try {
								LearnerFragment fragment = (LearnerFragment)getFragmentManager().findFragmentById(R.id.main_fragment);
								if (fragment.isSearch())
									fragment.newSearch("");
							} catch (Exception ex) {
								SharedClass.appendLog("ex");
							}
						}
			    	}
				}
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
						int arg3) {
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				} 				
			};
		    
   		}
		catch (Exception e) {
			SharedClass.appendLog(e);
		}
	}    
        
    
    /**
     * Runs a search for word and always returns true. The menu highlight is cleared because search
     * results belong to no row.
     */
    public boolean onSearchRequested(String word) {  
    	
		if (select_index>-1)
			menu_view.getChildAt(select_index).setSelected(false);    			
		select_index = -1;
	
    	if (SharedClass.isLargeScreen(getActivity()))
		{
    		if (select_index>-1)
    			menu_view.getChildAt(select_index).setSelected(false);
    		select_index = -1;
    		
    		if (getFragmentManager().getBackStackEntryCount()>1)
    			getFragmentManager().popBackStackImmediate();
    	
    		// A LearnerFragment that is not in card mode is reused through newSearch. A card-mode
    		// fragment, or any other fragment type, is replaced by a fresh LearnerFragment built
    		// with the "search" and "keyword" arguments, after the back stack is cleared.
    		try
	    	{
    			LearnerFragment fragment = (LearnerFragment)getFragmentManager().findFragmentById(R.id.main_fragment); 
    			if (!fragment.isCard())
    				fragment.newSearch(word);
    			else
    			{
    				SharedClass.clearBackStack(getFragmentManager());
    				LearnerFragment newFragment = new LearnerFragment();
    				Bundle args = new Bundle();
    				args.putBoolean("search", true); 
    				args.putString("keyword", word);
    				newFragment.setArguments(args);
    				FragmentTransaction transaction = getFragmentManager().beginTransaction();
    				transaction.replace(R.id.main_fragment, newFragment); 
    				transaction.addToBackStack(null);
    				transaction.commit();
    			} 			
	    	}
	    	catch (ClassCastException e) 
	    	{		    		
	    		SharedClass.clearBackStack(getFragmentManager());
				LearnerFragment newFragment = new LearnerFragment();
				Bundle args = new Bundle();
				args.putBoolean("search", true); 
				args.putString("keyword", word);
				newFragment.setArguments(args);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.main_fragment, newFragment); 
				transaction.addToBackStack(null);
				transaction.commit();
	    	}
		}
    	else
    	{	
    		// Smaller screens open the Learner activity in search mode instead of changing a
    		// fragment.
    		intent = new Intent(getActivity(), Learner.class);
    		intent.putExtra("search", true);
        	startActivity(intent);	 
    	} 
        return true;
    }
    
    @Override   
    public void onDestroy() {
    	SharedClass.appendLog("Left MenuScenario Destroy ");
    	// Clears every scenario's pending flag, the same reset the purchase handler performs, so
    	// no item stays blocked after this menu goes away.
    	if (SharedClass.scenario_list != null)
            for (int i=0; i<SharedClass.scenario_list.size();i++)
            	SharedClass.scenario_list.get(i).setPending(false);
	    super.onDestroy();	    	
	}
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState); 
		// The watcher is detached before the text is cleared. Otherwise clearing would fire its
		// blank-input branch and reset the search view during saving. onResume re-attaches it.
		search_bar_text.removeTextChangedListener(text_watcher);
		search_bar_text.setText("");
        outState.putInt("selected_scenario", select_index);
	}
		
	/**
	 * Shows a dialog with three rows, in the order pro, facebook, twitter. index is a scenario
	 * list index, and unlock chooses whether it is used as the request code.
	 */
	public void follow(String subject, String desc, final int index,final boolean unlock)
	{	
		follow_dialog = new Dialog(getActivity());
		follow_dialog.setContentView(R.layout.share_dialog);
		follow_dialog.setTitle(subject);
		((TextView) follow_dialog.findViewById(R.id.share_text)).setText(desc);
		
		ListView list = (ListView)follow_dialog.findViewById(R.id.share_list);
		
		list.setOnItemClickListener(new OnItemClickListener()
		{
	        public void onItemClick(AdapterView<?> listview, View view, int position, long id) 
	        {
	        	// The default request code is scenario_list.size(), which can never equal a real
	        	// index (0..size-1). A result can therefore only be tied to a scenario when unlock
	        	// replaces it with index.
	        	int target = SharedClass.scenario_list.size();
	        	if (follow_adapter.getItem(position).equals("facebook"))
    			{
	        		if (unlock)
	        			target = index;
	        		// On large screens InfoFragment replaces the main slot, and no request code is
	        		// involved.
	        		if (SharedClass.isLargeScreen(getActivity()))
    				{    					
    					Fragment newFragment = new InfoFragment();
    					Bundle args = new Bundle();
    			    	args.putString("target", "facebook");
    			    	newFragment.setArguments(args);
    					FragmentTransaction transaction = getFragmentManager().beginTransaction();
    					transaction.replace(R.id.main_fragment, newFragment); 
    					transaction.addToBackStack(null);
    					transaction.commit();
    				}
    				else
    				{
    					Intent intent = new Intent(getActivity(), Info.class);
    			    	intent.putExtra("target", "facebook");
    			    	getActivity().startActivityForResult(intent,target);
    				}
    			}
    			else if (follow_adapter.getItem(position).equals("twitter"))
    			{
    				if (unlock)
	        			target = index;
    				if (SharedClass.isLargeScreen(getActivity()))
    				{    					
    					Fragment newFragment = new InfoFragment();
    					Bundle args = new Bundle();
    			    	args.putString("target", "twitter");
    			    	newFragment.setArguments(args);
    					FragmentTransaction transaction = getFragmentManager().beginTransaction();
    					transaction.replace(R.id.main_fragment, newFragment); 
    					transaction.addToBackStack(null);
    					transaction.commit();
    				}
    				else
    				{
	    				Intent intent = new Intent(getActivity(), Info.class);
	    		    	intent.putExtra("target", "twitter");
	    		    	getActivity().startActivityForResult(intent,target);
    				}
    			}
    			else if (follow_adapter.getItem(position).equals("pro"))
	        	{
    				// The purchase outcome is delivered to purchaseresult_timeHandler.
    				SharedClass.openInAppDialog(getActivity(),purchaseresult_timeHandler);
	        	} 
    			// Every row choice closes the dialog.
    			follow_dialog.dismiss();
			}
		});
		
		List<String> name_list = new ArrayList<String>();
		name_list.add("pro");
		name_list.add("facebook");
		name_list.add("twitter");
		follow_adapter = new FollowAdapter(name_list);
		list.setAdapter(follow_adapter);
		follow_dialog.show();
	}
	
	/**
	 * Offers sharing content through the apps whose package names equal the fb_name or twit_name
	 * string resources. Falls back to the system chooser when neither is installed. index is
	 * passed as the request code in both paths.
	 */
	public void share(String subject, final String content, String desc, int index)
	{	
		final int target = index;
		share_dialog = new Dialog(getActivity());
		share_dialog.setContentView(R.layout.share_dialog);
		share_dialog.setTitle(subject);
		((TextView) share_dialog.findViewById(R.id.share_text)).setText(desc);
		
		ListView list = (ListView)share_dialog.findViewById(R.id.share_list);
		
		list.setOnItemClickListener(new OnItemClickListener()
		{
	        public void onItemClick(AdapterView<?> listview, View view, int position, long id) 
	        {
	        	// Row 0 is the null upgrade placeholder, so only later rows have a ResolveInfo.
	        	// Those rows send content with ACTION_SEND addressed to that exact component.
	        	if (position>0)
	        	{
	        		ResolveInfo launchable = share_adapter.getItem(position);
    		        ActivityInfo activity = launchable.activityInfo;
    		        ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
    		        Intent i = new Intent(Intent.ACTION_SEND);
    		        i.putExtra(Intent.EXTRA_TEXT,content);
    			    i.setComponent(name);
    		        getActivity().startActivityForResult(i,target); 
	        	}
				else
				{
					SharedClass.openInAppDialog(getActivity(),purchaseresult_timeHandler);
				}
				share_dialog.dismiss();
			}
		});
		
		PackageManager pm = getActivity().getPackageManager();
		// Lists every activity that accepts plain-text ACTION_SEND, then keeps only those whose
		// package matches one of the two resource names.
		Intent main = new Intent(Intent.ACTION_SEND, null);
		main.setType("text/plain");
		List<ResolveInfo> launchables =pm.queryIntentActivities(main, 0);
	
		// First row is the upgrade entry, followed by the installed Facebook / Twitter apps
    	List<ResolveInfo> apps = new ArrayList<ResolveInfo>();
    	// The null at position 0 stands for the upgrade row that ShareAdapter draws.
    	apps.add(null);
    	for (ResolveInfo app :launchables)
    	{
    		String package_name = app.activityInfo.packageName;
    		if (package_name.equals(getActivity().getString(SharedClass.getResource(getActivity(), "fb_name", "string"))) || package_name.equals(getActivity().getString(SharedClass.getResource(getActivity(), "twit_name", "string"))))
    			apps.add(app);
    	}
    	
    	// A size above 1 means at least one matching app was found beyond the placeholder.
    	if (apps.size()>1)
    	{
			Collections.sort(launchables,new ResolveInfo.DisplayNameComparator(pm)); 
			share_adapter = new ShareAdapter(pm, apps); 			
			list.setAdapter(share_adapter);
			share_dialog.show();
    	}
    	else
    	{
    		// No matching app, so the system chooser opens with subject and content, and no dialog
    		// is shown.
    		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    		intent.setType("text/plain");
    		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, content);    	    		
    		getActivity().startActivityForResult(Intent.createChooser(intent, subject),index);
    	}		
    }
	
	/**
	 * Returns true when getPackageInfo finds the package, and false when it throws
	 * NameNotFoundException.
	 */
	private boolean isExist(String package_name)
	{
		PackageManager packageManager = getActivity().getPackageManager();
		boolean app_installed = false; 
		try 
		{ 
			packageManager.getPackageInfo(package_name, PackageManager.GET_ACTIVITIES); 
			app_installed = true; 
		}
		catch (PackageManager.NameNotFoundException e) 
		{ 
			app_installed = false; 
		} 
		return app_installed;
	}
	
	/**
	 * Draws the rows of the follow dialog, turning each key string into a label and icon. Recycled
	 * row views are rebound rather than inflated again.
	 */
	class FollowAdapter extends ArrayAdapter<String> 
    { 
    	List<String> apps;
		public FollowAdapter(List<String> apps) { 
			super(getActivity(), R.layout.share_row, apps); 
			this.apps = apps; 
		}   		 
		
		public View getView(int position, View convertView, ViewGroup parent) 
		{ 
			if (convertView==null)
				convertView = newView(parent); 
			bindView(position, convertView); 
			return(convertView); 
		} 
		
		private View newView(ViewGroup parent) 
		{ 
			return(getActivity().getLayoutInflater().inflate(R.layout.share_row, parent, false)); 
		}   		

		private void bindView(int position, View row) 
		{ 
			TextView label = (TextView)row.findViewById(R.id.name); 
			ImageView icon = (ImageView)row.findViewById(R.id.icon); 
			String name = ""; 
			int img = -1;
			// Only the keys "facebook", "twitter" and "pro" are given a label and an icon.
			if (getItem(position).equals("facebook")) 
			{ 
				name = "Like Wordpeak Facebook"; 
				img = R.drawable.facebook;
			}  
			else if (getItem(position).equals("twitter")) 
			{ 
				name = "Follow Wordpeak Twitter"; 
				img = R.drawable.twit;
			}  
			else if (getItem(position).equals("pro")) 
			{ 
				name = "Upgrade to PRO Version"; 
				img = R.drawable.logo;				
			}
    		label.setText(name); 
    		icon.setImageResource(img);
		} 
    }
	
	/**
	 * Draws the rows of the share dialog. The list must hold the null placeholder at position 0,
	 * so bindView checks the position before calling getItem.
	 */
	class ShareAdapter extends ArrayAdapter<ResolveInfo> 
    {
    	private PackageManager pm=null; 
    	List<ResolveInfo> apps;
		public ShareAdapter(PackageManager pm, List<ResolveInfo> apps) { 
			super(getActivity(), R.layout.share_row, apps);
			this.pm=pm; 
			this.apps = apps; 
		}   		 
		
		public View getView(int position, View convertView, ViewGroup parent) 
		{ 
			if (convertView==null)
				convertView = newView(parent); 
			bindView(position, convertView); 
			return(convertView); 
		} 
		
		private View newView(ViewGroup parent) 
		{ 
			return(getActivity().getLayoutInflater().inflate(R.layout.share_row, parent, false)); 
		}   		

		private void bindView(int position, View row) 
		{ 
			TextView label = (TextView)row.findViewById(R.id.name); 
			ImageView icon = (ImageView)row.findViewById(R.id.icon); 
			String name = ""; 
			// Rows past 0 are labelled by which resource package they match, and use the app's own
			// label and icon from the PackageManager.
			if (position>0)
			{				
				if (getItem(position).activityInfo.packageName.equals(getActivity().getString(SharedClass.getResource(getActivity(), "fb_name", "string"))))
					name = "Share Wordpeak "+getItem(position).loadLabel(pm); 
				else if (getItem(position).activityInfo.packageName.equals(getActivity().getString(SharedClass.getResource(getActivity(), "twit_name", "string"))))
					name = "Tweet Wordpeak "+getItem(position).loadLabel(pm); 
	    		label.setText(name); 
	    		icon.setImageDrawable(getItem(position).loadIcon(pm)); 
			}
			else
			{
				label.setText("Upgrade to PRO Version");
				icon.setImageResource(R.drawable.logo);
			}
		} 
    }
	
	/**
	 * Moves the highlight to the row of scenario list index s, which is child s+1. For example, s
	 * = 0 highlights child 1 and s = -1 highlights the favourites row. s = -2 clears the
	 * highlight. Nothing happens before onCreateView has set menu_view.
	 */
	public void changeScenario(int s)
	{			
		if (menu_view!=null)
		{
			if (s==-2)
			{
				if (select_index>-1)
	    			menu_view.getChildAt(select_index).setSelected(false);
	    		select_index = -1;
			}
			else if (menu_view.getChildCount()>s)
			{
				if (select_index>-1)
					menu_view.getChildAt(select_index).setSelected(false);
				select_index = s+1;
				menu_view.getChildAt(s+1).setSelected(true);
			}
		}
	}
	
	
	public void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The ResultReceiver ignores the outcome, and the window token ties the request to the
		// search field's window.
		imm.hideSoftInputFromWindow(search_bar_text.getWindowToken(), 0, new ResultReceiver(null)
		{
			@Override
		    public void onReceiveResult(int resultCode, Bundle resultData) {
		    }
		});
		search_bar_text.setCursorVisible(false);
	}
	
	private void showKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(search_bar_text, InputMethodManager.SHOW_IMPLICIT);
		search_bar_text.setCursorVisible(true);
	}
	
	public void setSearchText(String text)
	{
		search_bar_text.setText(text);
		// Places the caret after the last character. With the watcher attached and allowSearch
		// true, the setText above also triggers a search.
		int position = search_bar_text.length();
		Editable etext = search_bar_text.getText();
		Selection.setSelection(etext, position);	
	}
	
	/**
	 * Handles a tap on one menu row. index -1 stands for favourites; any other value is a position
	 * in SharedClass.scenario_list, and its row is child index+1.
	 */
	class ScenarioClickListener implements View.OnClickListener  {
		
		int index = -1;
		
		public ScenarioClickListener(int index) {
			this.index = index;
		}
		
    	public void onClick(View v) {
    		// Tapping the row that is already highlighted does nothing, because select_index
    		// already equals index+1.
    		if (SharedClass.scenario_list!=null && select_index!=index+1)
    		{
    			hideKeyboard();
    			if (SharedClass.isLargeScreen(getActivity()))
    			{
    				SharedClass.appendLog("Count Before "+ getFragmentManager().getBackStackEntryCount());
    				// Pops one back stack entry only when more than one exists, before the new
    				// content is shown.
    				if (getFragmentManager().getBackStackEntryCount()>1)
	        			getFragmentManager().popBackStackImmediate();
    				SharedClass.appendLog("Count After "+ getFragmentManager().getBackStackEntryCount());
    			}
    			
    			if (index==-1)
        		{
        			// With no favourites saved, only an informational dialog appears and the
        			// highlight stays where it was.
        			if (SharedClass.helper.checkFavNum()==0)
        			{
        				try {
	        				AlertDialog.Builder lv_Builder = new AlertDialog.Builder(getActivity());
	        				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        		        View dialoglayout = inflater.inflate(R.layout.center_dialog, null);
	        		        lv_Builder.setView(dialoglayout);
	        		        ((TextView) dialoglayout.findViewById(R.id.dialog_title)).setText(R.string.no_favourite);
	        		        ((TextView) dialoglayout.findViewById(R.id.dialog_msg)).setText(R.string.no_favourite_msg);
	        		        lv_Builder.setNeutralButton  (getActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
	        		        {
	        		            public void onClick(DialogInterface dialog, int which)
	        		            {
	        		                dialog.dismiss();
	        		            }
	        		        });
	        		        AlertDialog alertDialog = lv_Builder.create();
	        		        if(SharedClass.isLargeScreen(getActivity()))
	        		            alertDialog.getWindow().setLayout(450, WindowManager.LayoutParams.WRAP_CONTENT);
	        		        else
	        		            alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	        		        alertDialog.show();
        				} catch (Exception ex) {
        					
        				}
        			}
        			else
        			{
	        			// The old row must be deselected before select_index changes, since
	        			// afterwards its child can no longer be found.
	        			if (select_index>-1)
	            			menu_view.getChildAt(select_index).setSelected(false);
	        			select_index = index+1;
	        			v.setSelected(true);
	        			if (SharedClass.isLargeScreen(getActivity()))
	    				{
	        				try
	        		    	{
	        					LearnerFragment fragment = (LearnerFragment)getFragmentManager().findFragmentById(R.id.main_fragment); 
	        	    			// A LearnerFragment that is neither in card nor favourites mode is
	        	    			// switched in place with updateView("", true). Otherwise the slot
	        	    			// gets a fresh favourites LearnerFragment.
	        	    			if (!fragment.isCard() && !fragment.isFavourite())
	        	    				fragment.updateView("", true);
	        	    			else
	        	    			{
	        	    				SharedClass.clearBackStack(getFragmentManager());
	        	    				Fragment newFragment = new LearnerFragment();
	        	    				Bundle args = new Bundle();
	        	    				args.putBoolean("favourite", true); 
	        	    				newFragment.setArguments(args);
	        	    				FragmentTransaction transaction = getFragmentManager().beginTransaction();
	        	    				transaction.replace(R.id.main_fragment, newFragment);
	        	    				transaction.addToBackStack(null);
	        	    				transaction.commit();
	        	    			}	        			
	        		    	}
	        		    	catch (ClassCastException e) 
	        		    	{	    				    	
								SharedClass.clearBackStack(getFragmentManager());
	        		    		Fragment newFragment = new LearnerFragment();
	    	    				Bundle args = new Bundle();
	    	    				args.putBoolean("favourite", true); 
	    	    				newFragment.setArguments(args);
	    	    				FragmentTransaction transaction = getFragmentManager().beginTransaction();
	    	    				transaction.replace(R.id.main_fragment, newFragment);
	    	    				transaction.addToBackStack(null);
	    	    				transaction.commit();
	        		    	}
	    				}
						else
						{
							intent = new Intent(getActivity(), Learner.class);
	    					intent.putExtra("favourite", true);
	    		        	getActivity().startActivity(intent);
						}
        			}	        			
	    		}
	    		else
	    		{
		    		Scenario cur_item = SharedClass.scenario_list.get(index);
		    		// An unlocked scenario is highlighted and opened. Locked scenarios fall
		    		// through to the type checks below, which leave the highlight unchanged.
		    		if (cur_item.getUnlock())
		    		{
		    			if (select_index>-1)
		        			menu_view.getChildAt(select_index).setSelected(false);
		        		select_index = index+1;
		        		v.setSelected(true);
		        		if (SharedClass.isLargeScreen(getActivity()))
	    				{
		        			try
		        			{
		    		    		CardFragment fragment = (CardFragment)getFragmentManager().findFragmentById(R.id.main_fragment); 
			        			// A CardFragment already in card mode is reused through
			        			// updateView. Its back stack is cleared first only when it was
			        			// showing favourites or search results.
			        			if (fragment.isCard())
			        			{
			        				if (fragment.isFavourite() || fragment.isSearch())
			        					SharedClass.clearBackStack(getFragmentManager());
				        			fragment.updateView(cur_item.getName(),false);
			        			}
			        			else
			        			{
			        				SharedClass.clearBackStack(getFragmentManager());
		    	    				// Otherwise a new CardFragment is built from the scenario's
		    	    				// file name and display name, with "card" set to true.
		    	    				Fragment newFragment = new CardFragment();
		    	    				Bundle args = new Bundle();
		    	    				args.putString("filename", cur_item.getFileName());
		    	    				args.putString("name", cur_item.getName());
		    	    				args.putBoolean("card", true); 
		    	    				newFragment.setArguments(args);
		    	    				FragmentTransaction transaction = getFragmentManager().beginTransaction();
		    	    				transaction.replace(R.id.main_fragment, newFragment);
		    	    				transaction.addToBackStack(null);
		    	    				transaction.commit();
			        			}	
		    		    	}
		    		    	catch (ClassCastException e) 
		    		    	{	    				    	
								SharedClass.clearBackStack(getFragmentManager());
			        		    Fragment newFragment = new CardFragment();
		    					Bundle args = new Bundle();
		    					args.putString("filename", cur_item.getFileName());
		    					args.putString("name", cur_item.getName());
		    					args.putBoolean("card", true); 
		    					newFragment.setArguments(args);
		    					FragmentTransaction transaction = getFragmentManager().beginTransaction();
		    					transaction.replace(R.id.main_fragment, newFragment);
		    					transaction.addToBackStack(null);
		    					transaction.commit();
		    		    	}
	    				}
		        		else
			    		{
		        			// On smaller screens the same three values go to the Learner activity
		        			// as extras.
		        			intent = new Intent(getActivity(), Learner.class);
	    					intent.putExtra("filename", cur_item.getFileName());
	    					intent.putExtra("name", cur_item.getName());
	    					intent.putExtra("card", true);
	    		        	getActivity().startActivity(intent);
			    		}
					}
					else if (cur_item.getType().equals("follow") && !cur_item.getPending())
					{
			    		// unlock is true, so the follow dialog uses index as its request code and
			    		// the result can be tied to this scenario.
			    		follow("Follow or Like", cur_item.getName()+" is a locked item. Get it if you",index,true);
			    	}
					else if (cur_item.getType().equals("mission") && !cur_item.getPending())
					{
						// Mission items have no action from the menu
			    	}
					else if (cur_item.getType().equals("share") && !cur_item.getPending())
		        	{
						// The shared text is built from the app_name string and the share_link
						// resource looked up by name.
						share("Share or Tweet", "I'm using "+getActivity().getResources().getString(R.string.app_name)+" app created by "+getActivity().getString(SharedClass.getResource(getActivity(), "share_link", "string")), cur_item.getName()+" is a locked item. Get it if you", index);
					}
					else if (cur_item.getType().equals("upgrade") && !cur_item.getPending())
					{
						// Upgrade items open the purchase dialog directly; the outcome is shown by
						// purchaseresult_timeHandler.
						SharedClass.openInAppDialog(getActivity(),purchaseresult_timeHandler);
					}
		    	}
    		}
        }  
	}
    
}
