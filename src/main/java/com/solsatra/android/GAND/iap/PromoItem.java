/*
 * Holds one store offer read from the billing bridge: its display texts, currency amounts, prices
 * and discount figures. Items sort by effective price, which is the discount price when it is
 * positive and the base price otherwise, so a sorted list starts with the cheapest offer. A null
 * argument compares as smaller.
 */
package com.solsatra.android.GAND.iap;

public final class PromoItem implements Comparable {

	public boolean enabled = false;
	int itemId;
	public String priceText;
	public String oldPriceText;
	public long amount;
	public long oldAmount;
	float price;
	float discountPrice;
	public String description;
	public String promoTime;
	public String type;
	public int discountPercent;
	public int oldPriceDiscount;
	/** index on IAP table */
	public int index;
	public boolean selected;
	public boolean hidden;

	@Override
	public final int compareTo(final Object other) {
		PromoItem item = (PromoItem) other;
		if (item == null) {
			return 1;
		}
		return Float.compare(effectivePrice(), item.effectivePrice());
	}

	private float effectivePrice() {
		return discountPrice > 0.0F ? discountPrice : price;
	}

}
