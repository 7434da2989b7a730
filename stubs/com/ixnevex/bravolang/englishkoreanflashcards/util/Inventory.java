// Stand-in for Google Play billing's Inventory: the purchase the store holds, if any.
package com.ixnevex.bravolang.englishkoreanflashcards.util;

/**
 * Holds one purchase, unlike the billing helper's map by SKU.
 */
public class Inventory {
	private final Purchase purchase;

	public Inventory(Purchase purchase) {
		this.purchase = purchase;
	}

	public boolean hasPurchase(String sku) {
		return purchase != null && purchase.getSku().equals(sku);
	}
}
