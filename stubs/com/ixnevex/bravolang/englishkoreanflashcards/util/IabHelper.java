// Stand-in for Google Play billing (IabHelper of the in-app billing sample), which can't be had here.
// Setup succeeds; the store owns nothing, so the inventory is empty and a purchase flow ends unpaid.
// Only a test's own call to ownForTest makes it own an item.
package com.ixnevex.bravolang.englishkoreanflashcards.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private static Purchase owned;
	private boolean setup;

	public IabHelper(Context context, String publicKey) {
	}

	// A test's own call: the store owns sku in that purchase state (0 purchased, 1 cancelled, 2 refunded); null owns nothing.
	public static void ownForTest(String sku, int purchaseState) {
		owned = sku == null ? null : new Purchase(sku, purchaseState);
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		setup = true;
		listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
	}

	public boolean isSetup() {
		return setup;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		// Answers at once on the caller's thread, unlike the library's background query.
		listener.onQueryInventoryFinished(new IabResult(true, "Inventory refreshed."),
				new Inventory(owned != null && owned.getPurchaseState() == 0 ? owned : null));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		if (owned != null && owned.getSku().equals(sku)) {
			listener.onIabPurchaseFinished(new IabResult(true, "Success"), owned);
		} else {
			listener.onIabPurchaseFinished(new IabResult(false,
					"Google Play billing is not available here: nothing was bought."), null);
		}
	}

	/**
	 * This always returns false, unlike the library for its own purchase request.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		setup = false;
	}
}
