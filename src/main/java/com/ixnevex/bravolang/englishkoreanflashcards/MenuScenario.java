/*
 * Runs the scenario menu screen and owns the billing controller kept in SharedClass.biller.
 * onCreate shows the menu fragment or, after re-creation, restores billing support and shared
 * data; it then clears any old controller and starts a new one. onResume rebuilds the controller
 * if something has set it to null. Activity results go to the billing controller, the sharing
 * helper and a scenario unlock step, and the back key asks before closing. The clear_biller flag
 * links the back-close path and onDestroy, so the controller is cleared by only one of them.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;

public class MenuScenario extends FragmentActivity
{
    boolean reload = false;
    Intent intent;
    /**
     * True once the back-close dialog has cleared the biller, which tells onDestroy to skip its
     * own clearing.
     */
    private boolean clear_biller=false;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
    	try				                
    	{
    			SharedClass.appendLog("From MenuScenario: Create");        	

			  super.onCreate(savedInstanceState);
		      setVolumeControlStream(AudioManager.STREAM_MUSIC);		      
		       reload = false;		       
		       clear_biller = false;
		        if(savedInstanceState == null) 
		        {
	    			SharedClass.appendLog("From MenuScenario: NULL State");        	

		            // During initial setup, plug in the details fragment.
		            Fragment newFragment = new MenuScenarioFragment();
		            // Execute a transaction, replacing any existing
		            // fragment with this one inside the frame.
		            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		            transaction.replace(R.id.main_fragment, newFragment);
		            transaction.commit();   
		        }
		        else
		        {
		            reload = true;
		            
		            // This value is written by onSaveInstanceState and defaults to false if
		            // missing.
		            SharedClass.support_billing = savedInstanceState.getBoolean("support_billing",false);		            
					DisplayMetrics displaymetrics = new DisplayMetrics();
					 getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					 
					 int w = displaymetrics.widthPixels;
					 SharedClass.screen_width = w;
					 SharedClass.screen_height = displaymetrics.heightPixels;

					 if(SharedClass.helper==null)
					 	SharedClass.helper = new DataHelper(getApplication().getApplicationContext());
					 
					SharedClass.dataInitialization(this);
    		
	    			SharedClass.appendLog("From Scenario: load Bundle");        	
		        }	

		        setContentView(R.layout.main);	
		        	
		       // Resets the shared search filter each time the menu is created.
		       SharedClass.search_scenario = "";
		       SharedClass.search_fav=false;
		       
		       // An old controller from an earlier instance is cleared before this activity makes
		       // its own, so the shared field ends up holding only the one built here.
		       if(SharedClass.biller!=null)
		       {
		    	   if(SharedClass.biller.getBiller()!=null)
		    	   SharedClass.biller.clear();
		    	   Log.i("ec-dict","destroy biller");
		       }

		       SharedClass.currentActivity = this;
		    	SharedClass.biller = new BillingController(this);

		    	SharedClass.biller.init(false);

        	
    	}
    	catch(Exception e)
    	{
    		SharedClass.appendLog(e);
    	}

	           
	  
	}   

	@Override 
	 protected void onDestroy() 
	{ 
		 SharedClass.appendLog("MenuScenario Destroy "+ isFinishing() );		 
		 
		 // Skipped when the back-close path has already cleared and nulled the controller.
		 if(SharedClass.biller!=null && !clear_biller)
	     {
	    	   if(SharedClass.biller.getBiller()!=null)
	    		   SharedClass.biller.clear();
	    	   SharedClass.biller = null;
	     }
		 
		super.onDestroy(); 
	 } 
	 
	  @Override  
	     public void onActivityResult(int requestCode, int resultCode, Intent data) {  
		  super.onActivityResult(requestCode, resultCode, data);
	 
		  SharedClass.appendLog("Return "+requestCode +" "+resultCode);
		  
		  // Purchase results go to the controller's biller only when both exist.
		  if(SharedClass.biller!=null && requestCode == SharedClass.PURCHASE_RESULT )
		  {
			  if(SharedClass.biller.getBiller()!=null )	  
			  SharedClass.biller.getBiller().handleActivityResult(requestCode, resultCode, data);
		  }

		  //fb
	      if(SharedClass.fb!=null)
	      {
		      SharedClass.fb.facebook.authorizeCallback(requestCode, resultCode, data);   	      
		      if(requestCode == SharedClass.FB_SHARE && resultCode == RESULT_OK )
		      {
		      	if(SharedClass.fb_params!=null)
		      	{
		      		SharedClass.fb.publish(this, SharedClass.fb_params);
		      	}    	      
		      }
	      }
		  
		  
		  //restore pending unlock
		  if(requestCode < SharedClass.scenario_list.size())
		    {

				final Scenario cur_item = SharedClass.scenario_list.get(requestCode);
	        	SharedClass.helper.updatePaidProduct(cur_item.getFileName());
	        	cur_item.setUnlock(true);
				
				   AlertDialog.Builder lv_Builder = new AlertDialog.Builder(this);
				  
				   lv_Builder.setTitle(getString(R.string.message));
				   lv_Builder.setMessage(getString(R.string.message).replace("%", cur_item.getName()));	

						   lv_Builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
						   {
							       public void onClick(DialogInterface dialog, int id)
							       {
							    	   dialog.cancel();
							       }
						   });

				   
				   lv_Builder.show();		
				   


		    }
	          
	      }
	
	 @Override 
	 protected void onSaveInstanceState(Bundle outState) { 
	  super.onSaveInstanceState(outState); 

	  
	  outState.putBoolean("support_billing", SharedClass.support_billing);
	 } 
	
	@Override
	public void onBackPressed() 
	{
	    // While SharedClass.pending is true, the back key does nothing. Otherwise a close dialog
	    // is shown, and the activity ends only when its listener runs.
	    if(!SharedClass.pending)
	    {              	
		    DialogInterface.OnClickListener close_listener = new DialogInterface.OnClickListener() 
		    {
		    	public void onClick(DialogInterface dialog, int which)
		        {
		        	dialog.dismiss();

			         if(SharedClass.biller!=null)
			         {
			        	 //clear biller
			        	   if(SharedClass.biller.getBiller()!=null)
			        	   SharedClass.biller.clear();
			    	       SharedClass.biller=null;
			    	       // Set so that onDestroy does not clear the controller a second time.
			    	       clear_biller = true;
			         }
		    		finish();
		        }
		    };
		    
		    SharedClass.openCloseDialog(this,close_listener);    
	       
	    }                		   
	   
	}
	
	@Override
    public void onResume()
    {    	
    	super.onResume();
        // Restores the controller after another instance's onDestroy or the close dialog set it to
        // null, this time with init(true, this).
        if(SharedClass.biller==null)
    	{
         	SharedClass.biller = new BillingController(this);
	    	SharedClass.biller.init(true, this);
	    	SharedClass.appendLog("recreate biller");
    	}

		SharedClass.appendLog("Learn Resume");
    }

}
