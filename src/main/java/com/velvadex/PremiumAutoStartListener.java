/*
 * Once billing setup finishes, this queries the purchases and starts HttpService, as a foreground
 * service from Android O on, with premium true, but only when a "premium" purchase is found.
 * Otherwise it starts nothing. The helper is disposed after the query answers, or at once when
 * setup fails.
 */
package com.velvadex;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.velvadex.billing.BillingHelper;
import com.velvadex.billing.BillingStatus;
import com.velvadex.billing.Inventory;

class PremiumAutoStartListener implements BillingHelper.SetupListener {

	final BillingHelper mHelper;
	final Context context;

	PremiumAutoStartListener(BillingHelper mHelper, Context context) {
		this.mHelper = mHelper;
		this.context = context;
	}

	@Override
	public void onSetupFinished(BillingStatus setupResult) {
		if (setupResult.isSuccess()) {
			try {
				mHelper.queryInventory(new BillingHelper.InventoryListener() {
					@Override
					public void onQueryInventoryFinished(BillingStatus result, Inventory inv) {
						boolean limitedPremium = true;
						if (result.isSuccess() && inv != null && inv.getPurchase("premium") != null) {
							limitedPremium = false;
						}

						// Without the purchase nothing is started at all.
						if (!limitedPremium) {
							Intent serviceStart = new Intent(context, HttpService.class);
							serviceStart.putExtra("premium", !limitedPremium);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								context.startForegroundService(serviceStart);
							} else {
								context.startService(serviceStart);
							}
						}

						// The helper is disposed only in the callback, so it stays alive until the
						// query answers.
						mHelper.dispose();
					}
				});
			} catch (BillingHelper.BillingException e) {
				// do nothing
			}
		} else {
			Toast.makeText(context, R.string.billing_setup_failed, Toast.LENGTH_LONG).show();
			mHelper.dispose();
		}
	}

}
