/*
 * STAND-IN: the purchases owned, part of the billing stand-in (see BillingHelper).
 */
package com.velvadex.billing;

import java.util.Set;

public class Inventory {

	private final Set<String> purchases;

	Inventory(Set<String> purchases) {
		this.purchases = purchases;
	}

	/**
	 * The purchase of sku, or null when it is not owned.
	 */
	public String getPurchase(String sku) {
		return purchases.contains(sku) ? sku : null;
	}

}
