/*
 * STAND-IN: the app's in-app billing client. Play billing can't be had here, so this plain
 * stand-in replaces it: set-up succeeds, the inventory holds no purchase, and a purchase attempt
 * answers unpaid. Only a test's own call (recordPurchaseForTest) records a purchase.
 */
package com.velvadex.billing;

import android.app.Activity;
import android.content.Context;

public class BillingHelper {

	public interface SetupListener {
		void onSetupFinished(BillingStatus result);
	}

	public interface InventoryListener {
		void onQueryInventoryFinished(BillingStatus result, Inventory inventory);
	}

	public interface PurchaseListener {
		void onPurchaseFinished(BillingStatus result, String sku);
	}

	public static class BillingException extends Exception {
	}

	private static final String PREFERENCES = "billing-stand-in";

	private final Context context;

	public BillingHelper(Context context) {
		this.context = context.getApplicationContext();
	}

	public void startSetup(SetupListener listener) {
		listener.onSetupFinished(new BillingStatus(true));
	}

	public void queryInventory(InventoryListener listener) throws BillingException {
		listener.onQueryInventoryFinished(new BillingStatus(true),
				new Inventory(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getAll().keySet()));
	}

	public void launchPurchaseFlow(Activity activity, String sku, PurchaseListener listener) {
		listener.onPurchaseFinished(new BillingStatus(false), null);
	}

	public void dispose() {
	}

	/**
	 * For tests only: records a purchase of sku, as the store would after a payment.
	 */
	public static void recordPurchaseForTest(Context context, String sku) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(sku, true).commit();
	}

}
