package com.velvadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.ShadowScanner.class)
public class HttpServiceTest {

	private int port;

	@Before
	public void setUp() throws Exception {
		Device.connectWifi("home");
		port = Device.usePort(Device.freePort());
	}

	@After
	public void tearDown() {
		Device.stopServer();
	}

	@Test
	public void startServesInfo() throws Exception {
		Device.startServer(false);
		Device.Response response = Device.get(port, "/api/info");
		assertEquals(200, response.status);
		JSONObject info = new JSONObject(response.text());
		assertTrue(info.has("storagePaths"));
	}
}
