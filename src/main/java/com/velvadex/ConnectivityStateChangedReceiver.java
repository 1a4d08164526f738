package com.velvadex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.velvadex.billing.BillingHelper;
import com.velvadex.settings.ServerSettings;
import com.velvadex.settings.ServerSettings.WhitelistEntry;

public class ConnectivityStateChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action == null || !action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			return;
		}

		ServerSettings settings = new ServerSettings(context);
		if (!settings.isAutoStartWithWifi()) {
			return;
		}

		if (HotspotUtils.getIpAddress(context).equals("0.0.0.0")) {
			Intent service = new Intent(context, HttpService.class);
			context.stopService(service);
		} else {
			boolean startService = true;
			if (settings.isConnectionFilteringEnabled()) {
				// check if the network is in whitelist
				String network = HotspotUtils.getNetworkName(context);
				// With filtering on, the default flips to no start, so an empty whitelist or a
				// network with no matching entry leaves the service unstarted.
				startService = false;
				for (WhitelistEntry entry : settings.getWhitelist()) {
					if (entry.getNetwork().equals(network)) {
						startService = true;
						break;
					}
				}
			}
			if (startService) {
				startHttpService(context);
			}
		}
	}

	private void startHttpService(Context context) {
		// auto-start is a premium feature: the listener starts the service for an owned purchase only
		BillingHelper helper = new BillingHelper(context);
		helper.startSetup(new PremiumAutoStartListener(helper, context));
	}

}
