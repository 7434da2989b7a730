/*
 * Keeps the app's scenario unlocks and SharedClass.pro in line with whether the single product
 * named by the pro_name resource is owned, using an IabHelper. init must run first: it reads the
 * product id and key from resources, creates the helper and starts its asynchronous setup, which
 * records support_billing. The optional startup query, startPurchase and startRestore all end by
 * flipping Scenario unlock flags in SharedClass.scenario_list and setting SharedClass.pro. For
 * each changed scenario they post a "paid" or "refunded" message with its list index to
 * SharedClass.updateDB_timeHandler. Purchase and restore also post outcome Bundles carrying
 * "action" and "message" to the Handler the caller passed in.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ixnevex.bravolang.englishkoreanflashcards.util.Base64;
import com.ixnevex.bravolang.englishkoreanflashcards.util.Base64DecoderException;
import com.ixnevex.bravolang.englishkoreanflashcards.util.IabHelper;
import com.ixnevex.bravolang.englishkoreanflashcards.util.IabResult;
import com.ixnevex.bravolang.englishkoreanflashcards.util.Inventory;
import com.ixnevex.bravolang.englishkoreanflashcards.util.Purchase;

public class BillingController {
	private String package_name;
	private String pro_id;
	private String public_key;
	private Activity activity;
	private IabHelper biller;
	/**
	 * Replaced by each startPurchase or startRestore call, and the listeners read it only when
	 * they fire, so a pending flow's result goes to whichever handler was passed last.
	 */
	private Handler purchaseresult_timeHandler;
	/**
	 * Written only from the setup callbacks, so it reads false until setup has finished, whatever
	 * the outcome.
	 */
	private boolean support_billing;
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    IabHelper.QueryInventoryFinishedListener mRestoreListener;
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener;
    
    /**
     * Only stores the activity; the helper stays null, and getStartFlag reports false, until init
     * runs.
     */
    public BillingController (Activity a){
    	this.activity = a;
    }
    
    /**
     * Swaps in a new Activity before running setup again; resources and launchPurchaseFlow use
     * whichever activity was stored last.
     */
    public void init (boolean initial_query, Activity a){
    	this.activity = a;
    	init (initial_query);
    }
    
    /**
     * initial_query decides whether a successful setup is followed by an inventory query that
     * reconciles SharedClass.pro with the store.
     */
    public void init (boolean initial_query) {
    	package_name = activity.getPackageName();
    	pro_id = activity.getResources().getString(R.string.pro_name);
    	
    	public_key = activity.getResources().getString(R.string.public_key);
		try {
			// The resource holds the key Base64-encoded; if decoding fails the encoded text stays
			// in public_key and is handed to the helper as it is.
			public_key = new String(Base64.decode(public_key));
		} catch (Base64DecoderException e1) {
			e1.printStackTrace();
		}

        // Listener that's called when we finish querying the items and subscriptions we own
        mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        	// Acts only when stored state and inventory disagree: owned while pro is false unlocks
        	// every locked scenario, and not owned while pro is true relocks scenarios; when both
        	// agree nothing happens.
        	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				SharedClass.appendLog("Query inventory finished.");

                // Is it a failure?
                if (result.isFailure()) {
                	SharedClass.appendLog( "Failed to query inventory: " + result);
                	return;
                }
                else {
                	// For example, with five scenarios where indexes 1 and 3 are locked, two
                	// "paid" messages go out with index 1 and index 3, and then pro becomes true.
                	if (inventory.hasPurchase(pro_id) && !SharedClass.pro) {
                    	SharedClass.appendLog("Query inventory got.");
                    	
                    	if (SharedClass.scenario_list != null) {
	                    	for (int i=0; i<SharedClass.scenario_list.size(); i++) {
								Scenario target = SharedClass.scenario_list.get(i);
								if (!target.getUnlock()) {
									// update database
									Bundle data = new Bundle();
									// Each changed scenario gets its own Message, because a
									// Message already queued on a Handler cannot be sent again.
									Message msg = new Message();
									
							    	target.setUnlock(true);
							    	data.putString("action", "paid");
									data.putInt ("index", i);
									msg.setData(data);
							    	
									if (SharedClass.updateDB_timeHandler != null) {
										SharedClass.updateDB_timeHandler.sendMessage(msg);
									}
								}
							}
                        	// pro changes only inside the list null check, so if no scenario list
                        	// is loaded the mismatch remains and the next query tries again.
                        	SharedClass.pro = true;
                    	}
                	}
                	else if (!inventory.hasPurchase(pro_id) && SharedClass.pro) {
                		//refunded
                		SharedClass.appendLog ("Query inventory none.");
                		if (SharedClass.scenario_list != null) {
                        	for (int i=0; i<SharedClass.scenario_list.size(); i++) {
    							Scenario target = SharedClass.scenario_list.get (i);
    							// Only upgrade and mission scenarios are relocked; scenarios of
    							// any other type keep their unlock flag.
    							if ((target.getType().equals("upgrade") || target.getType().equals("mission")) && target.getUnlock())
    							{
    								// update database
    								Bundle data = new Bundle();
    								Message msg = new Message();
    								
    	    	    		    	target.setUnlock(false);
    	    	    				data.putInt ("index", i);
    	    	    		    	data.putString("action", "refunded");
    	    	    				msg.setData(data);
    	    	    		    	
    	    	    				if (SharedClass.updateDB_timeHandler != null) {
    	    	    					SharedClass.updateDB_timeHandler.sendMessage(msg);
    	    	    				}
    							}
    						}
							SharedClass.pro = false;
                		}
                	}
                }
        	}
        };
        
    	// create the helper, passing it our context and the public key to verify signatures with
        biller = new IabHelper(activity, public_key);
        
        // enable debug logging (for a production application, you should set this to false).
        biller.enableDebugLogging(false);
    	
        // Both branches register a setup callback; only this one chains an inventory query after
        // success.
        if (initial_query) {
        	biller.startSetup(new IabHelper.OnIabSetupFinishedListener() {
        		public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
	                    // Oh noes, there was a problem.
                        support_billing = false;
                        return;
                    } else {
                    	support_billing = true;
                    	SharedClass.appendLog("init query Setup successful. Querying inventory.");
                    	
                    	try {
                    		// Started from the setup callback, so the query cannot run before
                    		// setup completes; an IllegalStateException from the helper is caught
                    		// and the query is simply skipped.
                    		biller.queryInventoryAsync(mGotInventoryListener);
                    	}
                    	catch (IllegalStateException e) {
                    	}
                    }
        		}
        	});
        }
        else {
        	// Setup only records billing support here; ownership is read later through
        	// startRestore.
        	biller.startSetup(new IabHelper.OnIabSetupFinishedListener() {
        		public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
	                    // Oh noes, there was a problem.
                        support_billing = false;
                        return;
                    } else {
                    	SharedClass.appendLog("init Setup successful. Querying inventory.");
                    	support_billing = true;
                    }
        		}
        	});
        }
    }
    
    /**
     * Builds a new purchase listener on every call and launches the flow for pro_id with
     * SharedClass.PURCHASE_RESULT as the request code; biller must already exist, so init has to
     * run first.
     */
    public void startPurchase(Handler handler){
    	purchaseresult_timeHandler = handler;
    	
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        	public void onIabPurchaseFinished(IabResult result, Purchase purchase){
    			if (result.isFailure()) {
        			SharedClass.appendLog("Error purchasing: " + result);
        			try {
            			Message msg = new Message();
                        Bundle data = new Bundle();
                        
                        // String.valueOf turns a null result message into the text "null", so the
                        // Bundle always holds a string.
                        data.putString("message", String.valueOf(result.getMessage()));
                        data.putString("action", "error");
            			msg.setData(data);
            			
            			if (purchaseresult_timeHandler != null) {
            				purchaseresult_timeHandler.sendMessage(msg);
            			}
    				} catch (Exception e) {
    				}
        			
                    return;
                }
                else if (purchase.getSku().equals(pro_id)) {
                	String result_msg = "";
                	SharedClass.appendLog("purchase state " + purchase.getPurchaseState());
                	
        			// 0: purchased, 1: cancelled, 2: refunded
                	Message msg = new Message();
                	Bundle data = new Bundle();
                	
        		    // Purchase states other than 0, 1 and 2 fall through the switch and post
        		    // nothing.
        		    switch (purchase.getPurchaseState())
        		    {
        		    case 0:
        		    	// Unlocks every locked scenario regardless of type and clears its pending
        		    	// flag; the success message to the caller is sent only when the scenario
        		    	// list exists.
        		    	if (SharedClass.scenario_list != null) {
	                    	for (int i=0; i<SharedClass.scenario_list.size(); i++) {
								Scenario target = SharedClass.scenario_list.get(i);
								if (!target.getUnlock()) {
									// update database
									Bundle data2 = new Bundle();
									Message msg2 = new Message();
									
							    	target.setUnlock(true);
							    	target.setPending(false);
							    	data2.putString("action", "paid");
									data2.putInt ("index", i);
									msg2.setData(data2);
							    	
									if (SharedClass.updateDB_timeHandler != null) {
										SharedClass.updateDB_timeHandler.sendMessage(msg2);
									}
								}
							}
                        	SharedClass.pro = true;
                        	
                        	if (activity != null) {
                            	result_msg += activity.getResources().getString(R.string.purchase_result_success);
                            } else {
                            	result_msg += "Purchase is successful! Thank you!";
                            }
                        	
                        	data.putString("action", "paid");
                            data.putString("message", result_msg);
                            msg.setData(data);
                			
                			if (purchaseresult_timeHandler != null) {
                				purchaseresult_timeHandler.sendMessage(msg);
                			}
                    	}
                        break;
                        
                    case 1:
            			// Cancellation only clears pro; scenario flags and the database are left
            			// untouched.
            			SharedClass.pro = false;
            			
            			if (activity != null) {
	                    	result_msg += activity.getResources().getString(R.string.purchase_result_cancel);
	                    } else {
	                    	result_msg += "Purchase cancelled!";
	                    }
            			
            			data.putString("action", "cancel");
                        data.putString("message", result_msg);
                        msg.setData(data);
            			
            			if (purchaseresult_timeHandler != null) {
            				purchaseresult_timeHandler.sendMessage(msg);
            			}
                        break;
                        
                    case 2:
                    	// Mirrors the startup refund path and also clears pending flags; as in the
                    	// paid case, pro and the caller message change only when the list is
                    	// present.
                    	if (SharedClass.scenario_list != null) {
	                    	for (int i=0; i<SharedClass.scenario_list.size(); i++) {
								Scenario target = SharedClass.scenario_list.get(i);
								if ((target.getType().equals("upgrade") || target.getType().equals("mission")) && target.getUnlock())
								{
									// update database
									Bundle data2 = new Bundle();
									Message msg2 = new Message();
									
							    	target.setUnlock(false);
							    	target.setPending(false);
			    		    		data2.putString("action", "refunded");
			    					data2.putInt ("index", i);
			    					msg2.setData(data2);
			    					
									if (SharedClass.updateDB_timeHandler != null) {
										SharedClass.updateDB_timeHandler.sendMessage(msg2);
									}
								}
							}
                        	SharedClass.pro = false;
                        	if (activity != null) {
		                    	result_msg += activity.getResources().getString(R.string.purchase_result_refund);
		                    } else {
		                    	result_msg += "Purchase refunded!";
		                    }
		    				
                    		data.putString("action", "refunded");
		    				data.putString("message", result_msg);
		    				msg.setData(data);
		    				
		    				if (purchaseresult_timeHandler != null) {
	            				purchaseresult_timeHandler.sendMessage(msg);
	            			}
                    	}
                		
                    	break;
        		    }
                }
        	}
        };
        
        try {
        	SharedClass.appendLog("straart purchase ");
        	// An IllegalStateException from the helper is caught, and then no listener fires and
        	// the caller's handler gets no message.
        	biller.launchPurchaseFlow(activity, pro_id, SharedClass.PURCHASE_RESULT, mPurchaseFinishedListener);
        }
        catch (IllegalStateException e) {
        }
    }
    
    /**
     * Re-reads ownership through an inventory query; a failed query posts "error" with the result
     * message instead of changing any state.
     */
    public void startRestore(Handler handler){
    	purchaseresult_timeHandler = handler;
    	
        mRestoreListener = new IabHelper.QueryInventoryFinishedListener() {
        	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				SharedClass.appendLog("Query inventory finished.");
				
				// Is it a failure?
                if (result.isFailure()) {

                	SharedClass.appendLog("Failed to query inventory: " + result);
                	// Handle failure here...
        			Message msg = new Message();
        			Bundle data = new Bundle();
        			data.putString("message", String.valueOf(result.getMessage()));
        			data.putString("action", "error");
        			msg.setData(data);
        			
        			if (purchaseresult_timeHandler != null) {
        				purchaseresult_timeHandler.sendMessage(msg);
        			}

                }
                else {
                	
                	// When the product is owned but pro is already true, nothing is posted to the
                	// caller at all.
                	if (inventory.hasPurchase(pro_id) && !SharedClass.pro) {
                    	SharedClass.appendLog("Query inventory got.");
                    	
                    	if (SharedClass.scenario_list != null) {
	                    	for (int i=0; i<SharedClass.scenario_list.size(); i++) {
								Scenario target = SharedClass.scenario_list.get (i);
								if (!target.getUnlock()) {
									// update database
									Bundle data = new Bundle();
									Message msg = new Message();
									
							    	target.setUnlock(true);
								 	// Restore also clears the pending flag, as the purchase path
								 	// does, while the startup query leaves it alone.
								 	target.setPending(false);
									data.putInt ("index", i);
							    	data.putString("action", "paid");
									msg.setData(data);
							    	
									if (SharedClass.updateDB_timeHandler != null) {
										SharedClass.updateDB_timeHandler.sendMessage(msg);
									}
								}
							}
                        	SharedClass.pro = true;
                        	
                        	String result_msg = "";
                        	
                        	if (activity != null) {
		                    	result_msg += activity.getResources().getString(R.string.purchase_result_success_restore);
		                    } else {
		                    	result_msg += "Purchase is restored";
		                    }
                    		
                    		Message msg = new Message();
                            Bundle data = new Bundle();
                            
                    		data.putString("action", "paid");
                            data.putString("message", result_msg);
                            msg.setData(data);
                			
                			if (purchaseresult_timeHandler != null) {
                				purchaseresult_timeHandler.sendMessage(msg);
                			}
                    	}
                	}
                	else if (!inventory.hasPurchase(pro_id)){
                		// Handle failure here...
                		String result_msg = "";
                		
                    	// This message reads the resource directly, while the other outcome
                    	// messages check activity for null and use literal text when it is null.
                    	result_msg += activity.getResources().getString(R.string.purchase_result_fail_restore);
                    	
            			Message msg = new Message();
            			Bundle data = new Bundle();
            			
            			data.putString("action", "error");
    					data.putString("message", result_msg);
    					msg.setData(data);
            			
        				if (purchaseresult_timeHandler != null) {
            				purchaseresult_timeHandler.sendMessage(msg);
            			}
                	}
                }
        	}
        };
        
        try {
        	// The restore listener fires only if the query starts; an IllegalStateException here
        	// ends the call silently.
        	biller.queryInventoryAsync(mRestoreListener);
        }
        catch (IllegalStateException e) {
        }
    }
    
    /**
     * Returns the helper created by init, or null before init has run.
     */
    public IabHelper getBiller (){
    	return biller;
    }
    
    /**
     * Meaningful only after the setup callback has fired; until then it reads false even when
     * billing works.
     */
    public boolean getSupportBilling() {
		return support_billing;
    }
    
    /**
     * Null-safe: reports false before init, and otherwise whatever isSetup on the helper returns.
     */
    public boolean getStartFlag() {
		return (biller != null)? biller.isSetup() : false;
    }
	
	/**
	 * Disposes the helper but keeps the reference, so init must run again before any further
	 * purchase or restore.
	 */
	public void clear (){
		if (biller != null) {
			biller.dispose();
		}
	}
}
