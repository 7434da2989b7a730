/*
 * Hosts the settings screen. It logs each lifecycle step, puts a SettingFragment in the main frame
 * on a first start, and passes activity results to the shared sharing helper.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class Setting extends FragmentActivity 
{
    
	@Override
    public void onResume()
    {
    	super.onResume();
		SharedClass.appendLog("Setting Resume");
    }	
    
	@Override
    public void onPause()
    {
    	super.onPause();
		SharedClass.appendLog("Setting Pause ");
    }
    
	@Override
    public void onStart()
    {
    	super.onStart();
		SharedClass.appendLog("Setting Start");
    }  
    
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	try
    	{
			SharedClass.appendLog("From Setting: Create");        	
	
	        super.onCreate(savedInstanceState);

	        // The layout is set before the fragment transaction, so the main_fragment frame
	        // already exists when the transaction is committed.
	        setContentView(R.layout.main);
	        
		    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	        
	        // On re-creation no fragment is added, since the fragment manager restores the one
	        // saved with the state.
	        if (savedInstanceState == null) 
	        {
				SharedClass.appendLog("From Setting: NULL State");        	
                // During initial setup, plug in the details fragment.
                Fragment newFragment = new SettingFragment();
                // Execute a transaction, replacing any existing
                // fragment with this one inside the frame.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_fragment, newFragment);
                transaction.commit();       
	        }
	        else			
	        {
				SharedClass.appendLog("From Setting: load Bundle");        	
	        }
	      
    	}    
    	catch(Exception e)
    	{
    		// Errors during creation are only logged; the activity is not finished.
    		SharedClass.appendLog(e);
    	}

    }
    
	@Override
    public void onDestroy()
    {
		SharedClass.appendLog("Setting Destroy ");

		super.onDestroy();
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,  Intent data) 
	{
	      super.onActivityResult(requestCode, resultCode, data);
	      SharedClass.appendLog("code "+requestCode);

	      //fb
	      if(SharedClass.fb!=null)
	      {
		      // Every result goes to the authorize callback first. A successful share request then
		      // publishes the stored parameters, if any are pending.
		      SharedClass.fb.facebook.authorizeCallback(requestCode, resultCode, data);   	      
		      if(requestCode == SharedClass.FB_SHARE && resultCode == RESULT_OK )
		      {
		      	if(SharedClass.fb_params!=null)
		      	{
		      		SharedClass.fb.publish(this, SharedClass.fb_params);
		      	}    	      
		      }
	      }
	      
	  }	
  
}
