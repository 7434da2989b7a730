/*
 * Hosts the study screen, showing either a card fragment or a learner fragment in the main frame.
 * On a first start it copies the launching intent's extras into the fragment's arguments. On
 * re-creation it leaves fragment restoring to the fragment manager and instead rebuilds shared
 * static state in SharedClass. Results from other activities are passed to the shared sharing
 * helper, which may publish pending parameters.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;

public class Learner extends FragmentActivity 
{
	/**
	 * Set true only when the activity is re-created from a saved state.
	 */
	boolean reload = false;
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	try
    	{    			
	        super.onCreate(savedInstanceState);
	        setVolumeControlStream(AudioManager.STREAM_MUSIC);	        
	        reload = false;
	        if (savedInstanceState == null) 
	        {
    			SharedClass.appendLog("From Learner: NULL State");        	
        		boolean card = getIntent().getBooleanExtra("card",false);
	            // During initial setup, plug in the details fragment.
				Fragment newFragment;
				Bundle args = new Bundle();
				args.putString("name",getIntent().getStringExtra("name"));
				args.putBoolean("search",getIntent().getBooleanExtra("search",false));                
				args.putBoolean("favourite", getIntent().getBooleanExtra("favourite",false));                
				args.putBoolean("card", getIntent().getBooleanExtra("card",false));                
				args.putInt("current_index",getIntent().getIntExtra("current_index",0));                
				args.putStringArrayList("term_list", getIntent().getStringArrayListExtra("term_list"));

				// The "card" extra, default false, selects the fragment: true gives CardFragment
				// and false gives LearnerFragment; both get the same arguments.
				if(!card)
				{
		            newFragment = new LearnerFragment();
		            newFragment.setArguments(args);
				}
				else
				{
		            newFragment = new CardFragment();
		            newFragment.setArguments(args);
				}
	            // Execute a transaction, replacing any existing
	            // fragment with this one inside the frame.
	            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	            transaction.replace(R.id.main_fragment, newFragment);
	            transaction.commit();       
	            
	        }
	        else			
	        {
    			SharedClass.appendLog("From Learner: NOT NULL State");        	
				// Re-created: screen size, the data helper and the data are set up again in the
				// shared static fields instead of assuming they are still set. The helper is built
				// only if it is null.
				reload = true;				
				DisplayMetrics displaymetrics = new DisplayMetrics();
				 getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				 
				 int w = displaymetrics.widthPixels;
				 SharedClass.screen_width = w;
				 SharedClass.screen_height = displaymetrics.heightPixels;
				 
				 if(SharedClass.helper==null)
				 	SharedClass.helper = new DataHelper(getApplication().getApplicationContext());
				 
				SharedClass.dataInitialization(this);
				
				
				SharedClass.appendLog("From Learner: load Bundle "+w);        	
	        }

	        // Comes after commit, which only schedules the transaction, so the main_fragment frame
	        // exists by the time it runs. Any exception during creation is logged and the activity
	        // finishes.
	        setContentView(R.layout.main);
    	}
    	catch(Exception e)
    	{
    		SharedClass.appendLog(e);
    		finish();
    	}
    	
        


    }
	
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    }
	@Override
	public void onActivityResult(int requestCode, int resultCode,  Intent data) 
	{
	      super.onActivityResult(requestCode, resultCode, data);
	      SharedClass.appendLog("code "+requestCode);

	      //fb
	      if(SharedClass.fb!=null)
	      {
		      SharedClass.fb.facebook.authorizeCallback(requestCode, resultCode, data);   	      
		      // Every result goes to the authorize callback first. A successful share request then
		      // publishes the stored parameters if any are pending.
		      if(requestCode == SharedClass.FB_SHARE && resultCode == RESULT_OK )
		      {
		      	if(SharedClass.fb_params!=null)
		      	{
		      		SharedClass.fb.publish(this, SharedClass.fb_params);
		      	}    	      
		      }
	      }
	  }	
	
	
    @Override
    public void onBackPressed() 
    {
    	SharedClass.appendLog("Learner Back");
    	try
    	{
    		// Exceptions from the default back handling are swallowed, so a failing back press
    		// leaves the activity as it is.
    		super.onBackPressed();
    	}
    	catch(Exception e)
    	{
    		
    	}
    }

    
    
}
