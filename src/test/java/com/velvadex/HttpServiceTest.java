/*
 * Tests the service's life cycle through Device: it starts on the port saved in settings, stops on
 * a broadcast, restarts only when settings change, and fails to start when its port or keystore is
 * unusable. Other tests set premium options on the settings screen, namely login, an HTTPS port
 * and connection filtering, and then check how the started server answers. A local broadcast
 * receiver registered in setUp records each started and stopped event with its port in broadcasts,
 * and the tests read its latest entries.
 */
package com.velvadex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.velvadex.billing.BillingHelper;
import com.velvadex.settings.ConnectionFilteringActivity;
import com.velvadex.settings.SettingsActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.ShadowScanner.class)
public class HttpServiceTest {

	private final Context context = Device.context();
	/**
	 * Entries look like SERVICE_STARTED:8080, or SERVICE_STOPPED:0 when the intent has no
	 * HTTP_PORT extra.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private int port;

	@Before
	public void setUp() throws Exception {
		Device.connectWifi("home");
		port = Device.usePort(Device.freePort());
		IntentFilter filter = new IntentFilter("com.velvadex.SERVICE_STARTED");
		filter.addAction("com.velvadex.SERVICE_STOPPED");
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// substring(13) drops the 13 chars of com.velvadex., so
				// com.velvadex.SERVICE_STARTED becomes SERVICE_STARTED.
				broadcasts.add(intent.getAction().substring(13) + ":" + intent.getIntExtra("HTTP_PORT", 0));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		Device.stopServer();
	}

	@Test
	public void startServesOnTheSettingsPortAndStopFreesIt() throws Exception {
		HttpService service = Device.startServer(false);
		JSONObject info = new JSONObject(Device.get(port, "/api/info").text());
		assertTrue(info.has("storagePaths"));
		assertEquals("SERVICE_STARTED:" + port, broadcasts.get(broadcasts.size() - 1));
		// The foreground notification shows the Wi-Fi address from connectWifi and the settings
		// port.
		Notification note = shadowOf(service).getLastForegroundNotification();
		assertEquals(String.format(context.getString(R.string.access_device_through), "127.0.0.1", port),
				note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The stop request goes out as a global broadcast; runServices then returns null because
		// the service has been destroyed.
		context.sendBroadcast(new Intent("com.velvadex.STOP_SERVICE"));
		assertNull(Device.runServices());
		assertEquals("SERVICE_STOPPED:0", broadcasts.get(broadcasts.size() - 1));
		Device.assertRefused(port);
	}

	@Test
	public void aTakenPortFailsTheStart() throws Exception {
		// Holding the port on all interfaces makes the server's bind fail, and the null return
		// means runServices found the service stopped and destroyed it.
		try (ServerSocket taken = new ServerSocket(port, 5, InetAddress.getByName("0.0.0.0"))) {
			assertNull(Device.startServer(false));
			assertEquals(context.getString(R.string.err_unable_to_start_server), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void onlyChangedSettingsRestartTheServer() throws Exception {
		Device.startServer(false);
		// A second start with unchanged settings must not stop the running server.
		Device.startServer(false);
		assertTrue(broadcasts.toString(), !broadcasts.contains("SERVICE_STOPPED:0"));

		int oldPort = port;
		// Saving a new port makes the next start stop the old server and serve only on the new
		// port.
		port = Device.usePort(Device.freePort());
		Device.startServer(false);
		assertTrue(broadcasts.contains("SERVICE_STOPPED:0"));
		assertEquals(200, Device.get(port, "/api/info").status);
		Device.assertRefused(oldPort);
	}

	@Test
	public void loginAsksForTheCredentialsSetOnTheSettingsScreen() throws Exception {
		BillingHelper.recordPurchaseForTest(context, "premium");
		ActivityController<SettingsActivity> settings = Screens.openSettings(Screens.launchMain(null).get());
		Screens.row(settings.get(), R.string.password_protection).performClick();
		// Fills the user and password fields of the dialog that the password row opens.
		Screens.fill(Screens.dialog(), new int[] {R.id.login_dialog_view_user, R.id.login_dialog_view_password},
				"ann", "secret");
		Screens.leave(settings);

		Device.startServer(true);
		assertEquals(401, Device.get(port, "/api/info").status);
		// No credentials and a wrong password both answer 401.
		assertEquals(401, Device.request("127.0.0.1", false, port, "GET", "/api/info", basic("ann:wrong"), null).status);
		assertEquals(200, Device.request("127.0.0.1", false, port, "GET", "/api/info", basic("ann:secret"), null).status);
	}

	private static String basic(String credentials) {
		// Ends in CRLF because request takes whole header lines; ann:secret encodes to
		// YW5uOnNlY3JldA==.
		return "Authorization: Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()) + "\r\n";
	}

	@Test
	public void httpsServesWithAGeneratedKeystoreAndSendsPlainHttpThere() throws Exception {
		BillingHelper.recordPurchaseForTest(context, "premium");
		ActivityController<SettingsActivity> settings = Screens.openSettings(Screens.launchMain(null).get());
		int httpsPort = Device.freePort();
		Screens.row(settings.get(), R.string.encryption).performClick();
		// The encryption dialog takes the HTTPS port.
		Screens.fill(Screens.dialog(), new int[] {R.id.edit_text_dialog_value}, Integer.toString(httpsPort));
		Screens.dialog().dismiss();
		Screens.leave(settings);

		Device.startServer(true);
		File keystore = new File(context.getFilesDir(), "generated-keystore.bks");
		// The keystore bytes from the first start are kept for comparison after the restart.
		byte[] generated = Files.readAllBytes(keystore.toPath());
		assertEquals(200, Device.request("127.0.0.1", true, httpsPort, "GET", "/api/info", null, null).status);
		Device.Response plain = Device.get(port, "/api/info");
		// Plain HTTP on the settings port answers 302, pointing at the same host on the HTTPS
		// port.
		assertEquals(302, plain.status);
		assertTrue(plain.headers.get("location"), plain.headers.get("location").startsWith("https://127.0.0.1:" + httpsPort + "/"));

		Device.stopServer();
		Device.startServer(true);
		// The restart reuses the stored keystore file unchanged.
		assertArrayEquals(generated, Files.readAllBytes(keystore.toPath()));
		assertEquals(200, Device.request("127.0.0.1", true, httpsPort, "GET", "/api/info", null, null).status);

		// an unreadable keystore fails the start instead of serving nothing
		Device.stopServer();
		Files.write(keystore.toPath(), "broken".getBytes());
		assertNull(Device.startServer(true));
		assertEquals(context.getString(R.string.err_unable_to_start_server), ShadowToast.getTextOfLatestToast());
		// The HTTP port stays closed as well after the failed start.
		Device.assertRefused(port);
	}

	@Test
	public void theWhiteListLetsInOnlyAllowedAddresses() throws Exception {
		BillingHelper.recordPurchaseForTest(context, "premium");
		ActivityController<MainActivity> main = Screens.launchMain(null);
		ActivityController<SettingsActivity> settings = Screens.openSettings(main.get());
		Screens.row(settings.get(), R.string.connection_filtering).performClick();
		// The filtering screen is started for a result, and its result is handed back to settings
		// by hand.
		Intent request = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
		ConnectionFilteringActivity filtering = Robolectric.buildActivity(ConnectionFilteringActivity.class, request).setup().get();
		filtering.findViewById(R.id.connection_filtering_activity_enable_switch).performClick();
		filtering.finish();
		shadowOf(settings.get()).receiveResult(request, shadowOf(filtering).getResultCode(), shadowOf(filtering).getResultIntent());
		Screens.leave(settings);
		// The start button queues the service start, and runServices delivers it.
		main.get().findViewById(R.id.main_activity_start_stop).performClick();
		Device.runServices();

		// an empty list refuses all but quick share links
		Device.Response refused = Device.get(port, "/api/info");
		assertEquals(403, refused.status);
		assertTrue(refused.text().contains(context.getString(R.string.access_authorization_text)));
		assertTrue(refused.text().contains(context.getString(R.string.app_name)));
		// Masking with 0xFFFFFF drops the alpha byte, and %06X writes the rest as six hex digits,
		// so 0xFF3366CC becomes #3366CC.
		assertTrue(refused.text().contains(String.format("#%06X", 0xFFFFFF & context.getResources().getColor(R.color.primary_color))));
		// Quick share paths are not refused, so an unknown one gets 404 rather than 403.
		assertEquals(404, Device.get(port, "/q/none").status);

		// the refused device is asked about on the phone
		Intent question = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("127.0.0.1", question.getStringExtra("address"));
		// Handing the question intent to the main screen shows its dialog, and the positive button
		// allows that address.
		main.newIntent(question);
		Screens.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.runServices();
		assertEquals(200, Device.get(port, "/api/info").status);
		assertEquals(403, Device.request("127.0.0.2", false, port, "GET", "/api/info", null, null).status);
	}

	@Test
	public void anUnknownPathAnswersTheStatusText() throws Exception {
		Device.startServer(false);
		Device.Response response = Device.get(port, "/nope.css");
		assertEquals(404, response.status);
		// The body is the status code and its reason phrase, followed by a newline.
		assertEquals("404 Not Found\n", response.text());
	}
}
