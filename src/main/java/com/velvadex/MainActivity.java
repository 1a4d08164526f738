/*
 * The activity's state comes from outside it. running follows HttpService's SERVICE_STARTED and
 * SERVICE_STOPPED broadcasts, and premium follows the asynchronous billing results. Each service
 * start passes premium as an extra, so a start before billing answers sends false. startServer may
 * turn on a hotspot and keep its old configuration, and stopServer restores it. The receiver is
 * registered in onCreate and removed in onDestroy, around the status request that each onResume
 * sends.
 */
package com.velvadex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velvadex.billing.BillingHelper;
import com.velvadex.billing.BillingStatus;
import com.velvadex.billing.Inventory;
import com.velvadex.quickshare.QuickShareActivity;
import com.velvadex.settings.ServerSettings;
import com.velvadex.settings.SettingsActivity;

/**
 * The start screen: starts and stops the server, shows its address, and opens quick share and
 * the settings.
 */
public class MainActivity extends AppCompatActivity {

	/**
	 * These request codes let onActivityResult tell the settings result from the premium screen's
	 * result.
	 */
	private static final int REQUEST_SETTINGS = 0;
	private static final int REQUEST_PREMIUM = 1;

	private BillingHelper billingHelper;
	private boolean premium = false;
	/**
	 * This changes only when the service broadcasts, not when the button is clicked.
	 */
	private boolean running = false;
	/**
	 * This holds the hotspot configuration from before startServer changed it, so stopServer can
	 * put it back.
	 */
	private WifiConfiguration savedHotspotConfig = null;
	private TextView statusText;
	private Button startStopButton;

	private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any action other than SERVICE_STARTED counts as stopped. A missing HTTP_PORT extra
			// shows port 0.
			running = "com.velvadex.SERVICE_STARTED".equals(intent.getAction());
			statusText.setText(running
					? "http://" + HotspotUtils.getIpAddress(MainActivity.this) + ":" + intent.getIntExtra("HTTP_PORT", 0)
					: getString(R.string.server_stopped));
			startStopButton.setText(running ? R.string.stop : R.string.start);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		setSupportActionBar(findViewById(R.id.toolbar));

		statusText = findViewById(R.id.main_activity_status);
		startStopButton = findViewById(R.id.main_activity_start_stop);
		startStopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (running) {
					stopServer();
				} else {
					startServer();
				}
			}
		});
		findViewById(R.id.main_activity_quick_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, QuickShareActivity.class));
			}
		});
		findViewById(R.id.main_activity_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
				intent.putExtra("isPremium", premium);
				startActivityForResult(intent, REQUEST_SETTINGS);
			}
		});

		IntentFilter filter = new IntentFilter("com.velvadex.SERVICE_STARTED");
		filter.addAction("com.velvadex.SERVICE_STOPPED");
		// The receiver is registered here, before onResume asks the service for its status, so the
		// answer is not missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, filter);

		// the premium purchase is asked for as the Wi-Fi auto-start does
		billingHelper = new BillingHelper(this);
		billingHelper.startSetup(new BillingHelper.SetupListener() {
			@Override
			public void onSetupFinished(BillingStatus setupResult) {
				try {
					if (setupResult.isSuccess()) {
						billingHelper.queryInventory(new BillingHelper.InventoryListener() {
							@Override
							public void onQueryInventoryFinished(BillingStatus result, Inventory inv) {
								// premium is true only when the query succeeded and returned a
								// "premium" purchase.
								premium = result.isSuccess() && inv != null && inv.getPurchase("premium") != null;
							}
						});
					}
				} catch (BillingHelper.BillingException e) {
					// not premium
				}
			}
		});

		// savedInstanceState is null only on a fresh creation, so recreating the activity, as on
		// rotation, does not start the server again.
		if (savedInstanceState == null && new ServerSettings(this).isAutoStartStopWithActivity()) {
			startServer();
		}
		// The launch intent is checked here, and onNewIntent checks intents that arrive while the
		// activity exists.
		askForAccess(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		askForAccess(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (new ServerSettings(this).isKeepScreenOn()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// the service answers with SERVICE_STARTED or SERVICE_STOPPED
		Intent status = new Intent(this, HttpService.class);
		status.setAction("com.velvadex.SERVICE_STATUS");
		status.putExtra("premium", premium);
		startService(status);
	}

	@Override
	protected void onDestroy() {
		// isFinishing tells a real exit from a recreation, so a configuration change does not stop
		// an auto-started server.
		if (isFinishing() && new ServerSettings(this).isAutoStartStopWithActivity()) {
			stopServer();
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver);
		billingHelper.dispose();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SETTINGS) {
			// Otherwise, a running service is started again with the current premium flag so that
			// it picks up the changed settings.
			if (data != null && data.getBooleanExtra("premiumUpgradeRequested", false)) {
				startActivityForResult(new Intent(this, PremiumFeaturesActivity.class), REQUEST_PREMIUM);
			} else if (running) {
				// the service reloads the changed settings
				startHttpService();
			}
		} else if (requestCode == REQUEST_PREMIUM && resultCode == RESULT_OK) {
			// The purchase flow starts only when the premium screen returned RESULT_OK.
			billingHelper.launchPurchaseFlow(this, "premium", new BillingHelper.PurchaseListener() {
				@Override
				public void onPurchaseFinished(BillingStatus result, String sku) {
					// A failed purchase or a null sku leaves premium false and shows the toast.
					premium = result.isSuccess() && sku != null;
					if (!premium) {
						Toast.makeText(MainActivity.this, R.string.billing_setup_failed, Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	private void startServer() {
		// without a Wi-Fi connection the hotspot is turned on first
		HotspotUtils.startHotspot(this, new HotspotUtils.ConfigCallback() {
			@Override
			public void onConfigured(WifiConfiguration oldConfig) {
				// Only a non-null old configuration replaces the saved one, so the first saved
				// configuration is the one stopServer restores.
				if (oldConfig != null) {
					savedHotspotConfig = oldConfig;
				}
				startHttpService();
			}
		});
	}

	private void startHttpService() {
		Intent service = new Intent(this, HttpService.class);
		service.putExtra("premium", premium);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(service);
		} else {
			startService(service);
		}
	}

	private void stopServer() {
		// This is a global broadcast, not a local one. running stays true until the service
		// reports SERVICE_STOPPED.
		sendBroadcast(new Intent("com.velvadex.STOP_SERVICE"));
		if (savedHotspotConfig != null) {
			HotspotUtils.setHotspotConfig((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE),
					savedHotspotConfig);
			// The saved configuration is cleared so that a later stop does not apply it again.
			savedHotspotConfig = null;
		}
	}

	/**
	 * Asks whether a device that the white list refused may access this one on the current
	 * network.
	 */
	private void askForAccess(Intent intent) {
		// Only intents that carry an "address" extra open the dialog.
		final String address = intent.getStringExtra("address");
		if (address == null) {
			return;
		}
		final String network = HotspotUtils.getNetworkName(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.access_authorization_required);
		builder.setMessage(getString(R.string.allow_access_message, address, network));
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ServerSettings settings = new ServerSettings(MainActivity.this);
				// The refused address is saved as an entry for the current network name. A running
				// service is then started again so that it reloads the list.
				settings.addEntry(address, network, address);
				settings.save();
				if (running) {
					startHttpService();
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

}
