// Stand-in for Google Play billing's Purchase: an item and its state (0 purchased, 1 cancelled, 2 refunded).
package com.ixnevex.bravolang.englishkoreanflashcards.util;

public class Purchase {
	private final String sku;
	private final int purchaseState;

	/**
	 * Takes fields directly; the helper's Purchase parses them from JSON.
	 */
	public Purchase(String sku, int purchaseState) {
		this.sku = sku;
		this.purchaseState = purchaseState;
	}

	public String getSku() {
		return sku;
	}

	public int getPurchaseState() {
		return purchaseState;
	}
}
