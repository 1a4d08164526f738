package com.velvadex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.velvadex.settings.ServerSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part in tests and in the start: the device's Wi-Fi, its media scanner, the server's
 * port, and a small HTTP client that can choose its source address.
 */
public class Device {

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** This device is on the Wi-Fi network ssid with the address 127.0.0.1. */
	public static void connectWifi(String ssid) throws IOException {
		// Builds a shadowed WifiInfo with the given SSID and the loopback address, and installs it
		// as the current connection before Wi-Fi is enabled.
		WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi).setConnectionInfo(info);
		wifi.setWifiEnabled(true);
	}

	/**
	 * Binding port 0 lets the OS pick an unused port, and try-with-resources closes the socket
	 * before returning, so the server can bind that number later.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Writes the HTTP port into settings.json, as the settings screen would. */
	public static int usePort(int port) {
		// Returns its argument, so a port can be chosen and saved in one expression, as in
		// usePort(freePort()).
		ServerSettings settings = new ServerSettings(context());
		settings.setHttpPort(port);
		settings.save();
		return port;
	}

	/**
	 * The one service instance shared by the start, run and stop helpers; null whenever no service
	 * runs.
	 */
	private static ServiceController<HttpService> service;

	/** Starts HttpService as the app does, with the premium extra. */
	public static HttpService startServer(boolean premium) {
		Intent intent = new Intent(context(), HttpService.class);
		intent.putExtra("premium", premium);
		context().startService(intent);
		return runServices();
	}

	/**
	 * Plays the system's part for HttpService: hands it the intents that the app started it with,
	 * and destroys it once it was stopped. Returns the running service or null.
	 */
	public static HttpService runServices() {
		// Idling first lets posted main-looper work run and queue its start requests before they
		// are drained.
		idle();
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			// Only the first queued intent creates the service; later intents go to the same
			// instance, like repeated startService calls to a running service.
			if (service == null) {
				service = Robolectric.buildService(HttpService.class, intent).create();
			}
			// Each intent is delivered with flags 0 and start id 1, and the looper is idled so the
			// work the service posts runs before the next intent.
			service.withIntent(intent).startCommand(0, 1);
			idle();
		}
		// getNextStoppedService consumes the stop it reports, so each stop is handled once; either
		// stopSelf or an outside stop destroys the service, and the method then returns null.
		if (service != null && (shadowOf(service.get()).isStoppedBySelf()
				|| shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null)) {
			stopServer();
		}
		return service == null ? null : service.get();
	}

	public static void stopServer() {
		if (service != null) {
			// The controller is cleared after destroy so the next start builds a new service, and
			// idling runs whatever the teardown posted.
			service.destroy();
			service = null;
			idle();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device's media scanner: it answers each scanned path. */
	@Implements(MediaScannerConnection.class)
	public static class ShadowScanner {
		/**
		 * Answers every path synchronously with Uri.EMPTY, so the completion callback runs before
		 * scanFile returns.
		 */
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
				MediaScannerConnection.OnScanCompletedListener callback) {
			for (String path : paths) {
				callback.onScanCompleted(path, Uri.EMPTY);
			}
		}
	}

	/** An HTTP answer. */
	public static class Response {
		public int status;
		/**
		 * request stores names lower-cased, so lookups use keys such as content-type.
		 */
		public Map<String, String> headers = new LinkedHashMap<>();
		public byte[] body;

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	public static void assertRefused(int port) throws IOException {
		try {
			get(port, "/api/info");
			// Only a ConnectException counts as refused; an answer raises AssertionError, and any
			// other IOException reaches the caller.
			throw new AssertionError("port " + port + " is served");
		} catch (java.net.ConnectException expected) {
		}
	}

	public static Response get(int port, String path) throws IOException {
		return request("127.0.0.1", false, port, "GET", path, null, null);
	}

	public static Response post(int port, String path, String body) throws IOException {
		return request("127.0.0.1", false, port, "POST", path, null, body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sends one HTTP/1.0 request from the source address to 127.0.0.1:port. extraHeaders are
	 * whole header lines, each ending in \r\n.
	 */
	public static Response request(String source, boolean https, int port, String method, String path,
			String extraHeaders, byte[] body) throws IOException {
		// Both socket kinds start unconnected, so bind can fix the source address before
		// connecting.
		Socket socket = https ? trustAll().getSocketFactory().createSocket() : new Socket();
		socket.bind(new InetSocketAddress(source, 0));
		socket.connect(new InetSocketAddress("127.0.0.1", port), 5000);
		socket.setSoTimeout(20000);
		try {
			OutputStream out = socket.getOutputStream();
			// Content-Length comes only with a body, after any extra headers, and an empty line
			// ends the head.
			String head = method + " " + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\nAccept: */*\r\n"
					+ (extraHeaders == null ? "" : extraHeaders)
					+ (body == null ? "" : "Content-Length: " + body.length + "\r\n") + "\r\n";
			out.write(head.getBytes(StandardCharsets.UTF_8));
			if (body != null) {
				out.write(body);
			}
			out.flush();
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			InputStream in = socket.getInputStream();
			byte[] buffer = new byte[65536];
			// Reads to end of stream, because the exchange ends when the server closes the
			// connection; the 20000 ms read timeout bounds each wait.
			for (int n; (n = in.read(buffer)) != -1; ) {
				all.write(buffer, 0, n);
			}
			byte[] bytes = all.toByteArray();
			// ISO-8859-1 maps each byte to one char, so the index found in the string is also the
			// byte offset of the blank line.
			int end = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n");
			String[] lines = new String(bytes, 0, end, StandardCharsets.ISO_8859_1).split("\r\n");
			Response response = new Response();
			// For the status line HTTP/1.0 404 Not Found, the second space-separated token gives
			// 404.
			response.status = Integer.parseInt(lines[0].split(" ")[1]);
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				response.headers.put(lines[i].substring(0, colon).toLowerCase(), lines[i].substring(colon + 1).trim());
			}
			response.body = java.util.Arrays.copyOfRange(bytes, end + 4, bytes.length);
			return response;
		} finally {
			socket.close();
		}
	}

	private static SSLContext trustAll() throws IOException {
		try {
			SSLContext ssl = SSLContext.getInstance("TLS");
			// Both check methods return without checking, so the handshake accepts whatever
			// certificate chain the server presents.
			ssl.init(null, new TrustManager[] {new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			}}, null);
			return ssl;
		} catch (Exception e) {
			// Wraps the checked security exceptions so that callers handle only IOException.
			throw new IOException(e);
		}
	}
}
