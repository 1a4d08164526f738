/*
 * Exercises the main screen and the settings flows under Robolectric with Device.ShadowScanner
 * installed: starting and stopping the HTTP server, editing settings and having them applied on
 * return, the premium upgrade offer, the connection filtering and legal notice screens, and
 * automatic start from a connectivity broadcast. setUp picks a free port through Device.usePort
 * before each test, and tearDown stops the server after it. Clicks whose effect on the server is
 * asserted next go through press, which calls Device.runServices after the click. Results between
 * activities are handed back by hand through shadowOf(main).receiveResult.
 */
package com.velvadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.InputType;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.velvadex.billing.BillingHelper;
import com.velvadex.settings.ConnectionFilteringActivity;
import com.velvadex.settings.EditSettingsItem;
import com.velvadex.settings.LegalNoticeActivity;
import com.velvadex.settings.ServerSettings;
import com.velvadex.settings.SettingsActivity;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.ShadowScanner.class)
public class MainActivityTest {

	private final Context context = Device.context();
	/**
	 * Port chosen in setUp; the expected status address and the /api/info requests are built from
	 * it, and the settings test checks that this old port is refused once a new one is applied.
	 */
	private int port;

	@Before
	public void setUp() throws Exception {
		port = Device.usePort(Device.freePort());
	}

	@After
	public void tearDown() {
		Device.stopServer();
	}

	/**
	 * Pairs the click with Device.runServices; the hotspot test clicks directly instead, because
	 * it reads the Wi-Fi state before any services are run.
	 */
	private static void press(Activity activity, int id) {
		activity.findViewById(id).performClick();
		Device.runServices();
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void startShowsTheAddressAndStopEndsTheServer() throws Exception {
		Device.connectWifi("home");
		MainActivity main = Screens.launchMain(null).get();
		TextView status = main.findViewById(R.id.main_activity_status);
		press(main, R.id.main_activity_start_stop);
		assertEquals("http://127.0.0.1:" + port, status.getText().toString());
		assertEquals(200, Device.get(port, "/api/info").status);

		// A second press on the same button stops the server: the status shows server_stopped and
		// connections to the port are refused.
		press(main, R.id.main_activity_start_stop);
		assertEquals(context.getString(R.string.server_stopped), status.getText().toString());
		Device.assertRefused(port);
	}

	@Test
	public void withoutWifiTheHotspotIsTriedFirstAndTheServerStillStarts() throws Exception {
		// No connectWifi here, so Wi-Fi starts off and must still be disabled after the click; the
		// server is expected to answer once the main looper has been advanced 21 seconds and
		// services have run.
		MainActivity main = Screens.launchMain(null).get();
		main.findViewById(R.id.main_activity_start_stop).performClick();
		assertFalse(((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		Device.runServices();
		assertEquals(200, Device.get(port, "/api/info").status);
	}

	@Test
	public void settingsShowTheFileTakeOnlyValidPortsAndApplyOnReturn() throws Exception {
		Device.connectWifi("home");
		// keep_screen_on is saved to the settings file before launch, so the checked switch shows
		// that the settings screen reflects what the file holds.
		ServerSettings file = new ServerSettings(context);
		file.setKeepScreenOn(true);
		file.save();
		MainActivity main = Screens.launchMain(null).get();
		press(main, R.id.main_activity_start_stop);
		ActivityController<SettingsActivity> settings = Screens.openSettings(main);
		TextView portDetail = Screens.row(settings.get(), R.string.http_port).findViewById(R.id.settings_item_view_detail);
		assertEquals(Integer.toString(port), portDetail.getText().toString());
		assertTrue(((SwitchCompat) Screens.row(settings.get(), R.string.keep_screen_on).findViewById(R.id.settings_item_view_switch)).isChecked());

		Screens.row(settings.get(), R.string.http_port).performClick();
		AlertDialog edit = Screens.dialog();
		// Port 80 is refused: a dialog with port_number_warning opens and the row detail keeps the
		// old port. The same edit dialog is then filled with a fresh free port, which is accepted.
		Screens.fill(edit, new int[] {R.id.edit_text_dialog_value}, "80");
		assertEquals(context.getString(R.string.port_number_warning), message(Screens.dialog()));
		assertEquals(Integer.toString(port), portDetail.getText().toString());
		int newPort = Device.freePort();
		Screens.fill(edit, new int[] {R.id.edit_text_dialog_value}, Integer.toString(newPort));
		// an item without validation takes any value
		EditSettingsItem name = new EditSettingsItem(settings.get(), "Name", InputType.TYPE_CLASS_TEXT, false, false, false);
		name.getView().performClick();
		Screens.fill(Screens.dialog(), new int[] {R.id.edit_text_dialog_value}, "any text");
		assertTrue(name.isChecked());
		assertEquals("any text", name.getDetail());
		// Leaving settings reaches main as RESULT_CANCELED, yet the assertions require the new
		// port to be saved and served and the old one refused. Main therefore applies the saved
		// settings whatever the result code.
		Screens.leave(settings);
		shadowOf(main).receiveResult(settings.get().getIntent(), Activity.RESULT_CANCELED, null);
		Device.runServices();

		assertEquals(newPort, new ServerSettings(context).getHttpPort());
		assertEquals(200, Device.get(newPort, "/api/info").status);
		Device.assertRefused(port);
	}

	@Test
	public void unpaidPremiumSettingsOfferAnUpgradeThatEndsUnpaid() throws Exception {
		MainActivity main = Screens.launchMain(null).get();
		ActivityController<SettingsActivity> settings = Screens.openSettings(main);
		// Each premium row opens the upgrade dialog. Declining with the negative button must leave
		// settings open, and the autostart switch stays off afterwards.
		for (int title : new int[] {R.string.encryption, R.string.password_protection, R.string.autostart_with_wifi,
				R.string.connection_filtering}) {
			Screens.row(settings.get(), title).performClick();
			AlertDialog upgrade = Screens.dialog();
			assertEquals(context.getString(R.string.premium_feature_message), message(upgrade));
			upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			Device.idle();
			assertFalse(settings.get().isFinishing());
		}
		assertFalse(((SwitchCompat) Screens.row(settings.get(), R.string.autostart_with_wifi).findViewById(R.id.settings_item_view_switch)).isChecked());

		// Accepting the offer finishes settings; its result code and intent are passed to main,
		// which must then start PremiumFeaturesActivity for a result.
		Screens.row(settings.get(), R.string.password_protection).performClick();
		Screens.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertTrue(settings.get().isFinishing());
		shadowOf(main).receiveResult(settings.get().getIntent(), shadowOf(settings.get()).getResultCode(),
				shadowOf(settings.get()).getResultIntent());
		Intent offer = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(PremiumFeaturesActivity.class.getName(), offer.getComponent().getClassName());

		// Two instances are built from the same offer intent: one checks that cancel finishes with
		// RESULT_CANCELED, the other feeds the upgrade button's result code back to main.
		PremiumFeaturesActivity cancelled = Robolectric.buildActivity(PremiumFeaturesActivity.class, offer).setup().get();
		cancelled.findViewById(R.id.premium_features_activity_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertTrue(cancelled.isFinishing());

		PremiumFeaturesActivity upgrade = Robolectric.buildActivity(PremiumFeaturesActivity.class, offer).setup().get();
		upgrade.findViewById(R.id.premium_features_activity_upgrade).performClick();
		shadowOf(main).receiveResult(offer, shadowOf(upgrade).getResultCode(), null);
		// The toast must report billing_setup_failed, and the next settings launch must carry
		// isPremium false; the default of true passed to getBooleanExtra makes a missing extra
		// fail the assertion.
		assertEquals(context.getString(R.string.billing_setup_failed), ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.main_activity_settings).performClick();
		assertFalse(shadowOf(main).getNextStartedActivityForResult().intent.getBooleanExtra("isPremium", true));
	}

	@Test
	public void connectionFilteringListsSortedEntriesAndReturnsTheChanges() {
		// Entries are added out of order; the rows must read Amy, bob, zed, and each detail is the
		// network and the address joined by " - ".
		ArrayList<ServerSettings.WhitelistEntry> list = new ArrayList<>();
		list.add(new ServerSettings.WhitelistEntry("zed", "home", "10.0.0.3"));
		list.add(new ServerSettings.WhitelistEntry("Amy", "home", "10.0.0.1"));
		list.add(new ServerSettings.WhitelistEntry("bob", "work", "10.0.0.2"));
		Intent intent = new Intent(context, ConnectionFilteringActivity.class);
		intent.putExtra("connectionFilteringEnabled", true);
		intent.putExtra("whitelist", ServerSettings.whitelistToBundle(list));
		ConnectionFilteringActivity screen = Robolectric.buildActivity(ConnectionFilteringActivity.class, intent).setup().get();
		RecyclerView rows = screen.findViewById(R.id.connection_filtering_activity_recyclerview);
		Device.idle();
		String[] expected = {"Amy", "bob", "zed"};
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], ((TextView) rows.getChildAt(i).findViewById(R.id.settings_item_view_text)).getText());
		}
		assertEquals("home - 10.0.0.1", ((TextView) rows.getChildAt(0).findViewById(R.id.settings_item_view_detail)).getText());

		// Tapping the image on the second row (bob) removes that entry, and the switch click turns
		// filtering off. The result intent is read after finish; its getBooleanExtra default of
		// true makes a missing flag fail.
		rows.getChildAt(1).findViewById(R.id.whitelist_entry_settings_item_view_image).performClick();
		screen.findViewById(R.id.connection_filtering_activity_enable_switch).performClick();
		screen.finish();
		Intent result = shadowOf(screen).getResultIntent();
		assertFalse(result.getBooleanExtra("connectionFilteringEnabled", true));
		ArrayList<ServerSettings.WhitelistEntry> left = ServerSettings.bundleToWhitelist(result.getBundleExtra("whitelist"));
		assertEquals(2, left.size());
		for (ServerSettings.WhitelistEntry entry : left) {
			assertFalse(entry.getName().equals("bob"));
		}
	}

	@Test
	public void legalNoticeShowsTheAsset() {
		LegalNoticeActivity screen = Robolectric.buildActivity(LegalNoticeActivity.class).setup().get();
		String text = ((TextView) screen.findViewById(R.id.legal_notice_activity_text_view)).getText().toString();
		assertTrue(text.contains("Jetty"));
	}

	@Test
	public void wifiAutoStartNeedsThePurchaseAndAListedNetwork() throws Exception {
		// Autostart is on and Wi-Fi is "home", but with no purchase recorded the broadcast must
		// leave runServices answering null.
		Device.connectWifi("home");
		ServerSettings file = new ServerSettings(context);
		file.setAutoStartWithWifi(true);
		file.save();
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		new ConnectivityStateChangedReceiver().onReceive(context, change);
		assertNull(Device.runServices());

		// After recordPurchaseForTest the same broadcast must give a non-null runServices result,
		// and /api/info must report premium true.
		BillingHelper.recordPurchaseForTest(context, "premium");
		new ConnectivityStateChangedReceiver().onReceive(context, change);
		assertNotNull(Device.runServices());
		assertTrue(new JSONObject(Device.get(port, "/api/info").text()).getBoolean("premium"));

		// A blank ShadowWifiInfo replaces the "home" connection info; with it, the broadcast must
		// not start the server.
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
		new ConnectivityStateChangedReceiver().onReceive(context, change);
		assertNull(Device.runServices());

		// With filtering on, an entry for "office" alone does not allow a start on "home". Adding
		// a second "pc" entry for "home" to the same object and saving again does, so the two
		// entries share a name and differ in network.
		Device.connectWifi("home");
		file = new ServerSettings(context);
		file.setConnectionFilteringEnabled(true);
		file.addEntry("pc", "office", "127.0.0.1");
		file.save();
		new ConnectivityStateChangedReceiver().onReceive(context, change);
		assertNull(Device.runServices());
		file.addEntry("pc", "home", "127.0.0.1");
		file.save();
		new ConnectivityStateChangedReceiver().onReceive(context, change);
		assertNotNull(Device.runServices());
	}
}
