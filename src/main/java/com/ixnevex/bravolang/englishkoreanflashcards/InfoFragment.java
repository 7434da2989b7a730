/*
 * Shows a web page inside a fragment, with back, reload and forward menu items. onCreateView
 * inflates the layout and keeps the web view and title label in fields. onActivityCreated then
 * picks the address from the "target" argument and loads it, so the view must already exist by
 * that step. onPrepareOptionsMenu enables back and forward from the web view's history, and
 * onOptionsItemSelected drives the same web view.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class InfoFragment extends Fragment
{

	WebView webview;
	TextView info;
	@Override
	 public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
	  setHasOptionsMenu(true);

		 
	 }
	@Override 
	 public void onActivityCreated(Bundle savedInstanceState) { 
	  super.onActivityCreated(savedInstanceState); 
		String myURL = getActivity().getString(R.string.ixnevex_link);
		// Requires an arguments bundle. With no "target", or a value other than "facebook" or
		// "twitter", the default link string is loaded and the label keeps its layout text.
		if(getArguments().getString("target")!=null)
		{
			if( getArguments().getString("target").equals("facebook"))
			{
				myURL = getString(R.string.fb_link);
				info.setText("Facebook");
			}
			else if( getArguments().getString("target").equals("twitter"))
			{
				myURL = getString(R.string.twit_link);
				info.setText("Twitter");
			}
		} 
		
		
       WebSettings websettings = webview.getSettings();
       websettings.setUserAgentString("silly_that_i_have_to_do_this");
       websettings.setSupportZoom(true);
       websettings.setBuiltInZoomControls(true);
       websettings.setJavaScriptEnabled(true);
       // A plain WebViewClient keeps link navigation inside this web view, which is what gives
       // goBack and goForward in the menu a history to work on.
       webview.setWebViewClient(new WebViewClient());
       
       webview.loadUrl(myURL); 
	}
	
	
	
	@Override 
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	 { 
	  View v = inflater.inflate(R.layout.info, container, false); 

	  webview = (WebView) v.findViewById(R.id.web_content);
	  info = (TextView) v.findViewById(R.id.name_info);
	
	  return v; 
	 }
	
	@Override
		 public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) 
   { 
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.layout.info_menu,menu); 
   } 
   
   @Override
	public void onPrepareOptionsMenu(Menu menu)
	{
	  super.onPrepareOptionsMenu(menu);
      
	  if(webview.canGoForward())
		  menu.findItem(R.id.goforward).setEnabled(true);
	  else
		  menu.findItem(R.id.goforward).setEnabled(false);
	  
	  if(webview.canGoBack())
		  menu.findItem(R.id.goback).setEnabled(true);
	  else
		  menu.findItem(R.id.goback).setEnabled(false);
	}
   
   @Override 
    public boolean onOptionsItemSelected(MenuItem item) 
    {  
  	super.onOptionsItemSelected(item);

  	 	switch (item.getItemId()) 
  	 	{ 
	  	 	case R.id.goback:
	  	 		webview.goBack();
	  	 		break;
	  	 	case R.id.reload:
	  	 		webview.reload();
  	 			break;
	  	 	case R.id.goforward:
	  	 		webview.goForward();
  	 			break;
  	 	} 
  	 	// Returns true for every item, even ones not matched above.
  	 	return true; 
    } 
	
}
