/*
 * Serves the app inside a Robolectric test: it joins simulated Wi-Fi, registers the media
 * provider, launches MainActivity, presses start, then pumps the main looper and Device services
 * until the minutes have passed, and stops the server.
 */
package com.velvadex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvadex.settings.ServerSettings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: launches MainActivity on Robolectric as the app's host, presses start, and serves
 * until -Dminutes pass. Run with: mvn test -Dtest=StartApp -Dminutes=10
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.ShadowScanner.class)
public class StartApp {

	@Test
	public void serve() throws Exception {
		Device.connectWifi("home");
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.main_activity_start_stop).performClick();
		Device.runServices();
		System.out.println("Velvadex serves on http://127.0.0.1:" + new ServerSettings(activity).getHttpPort() + "/");
		// Long.getLong reads the "minutes" system property, so the default of 10 gives an end
		// 600000 ms from now.
		long end = System.currentTimeMillis() + Long.getLong("minutes", 10) * 60000;
		while (System.currentTimeMillis() < end) {
			// Each pass advances simulated looper time by 200 ms, then sleeps 200 ms of real time
			// so the loop reaches end.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Device.runServices();
			Thread.sleep(200);
		}
		Device.stopServer();
	}
}
