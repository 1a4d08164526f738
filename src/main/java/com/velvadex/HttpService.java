/*
 * Runs an embedded Jetty web server inside an Android service, serving API servlets, quickshare
 * links and a web UI. onStartCommand reads the premium flag and calls reloadSettings, which
 * rebuilds the server only when the settings for the current network or the premium state changed.
 * startServer adds connectors and wraps the servlet router in optional authentication and
 * address-filter handlers; HTTPS uses a self-signed keystore generated once into private app
 * storage. The fields server, settings and premium are shared by these steps, and stopServer
 * clears server and settings. A foreground notification and local SERVICE_STARTED and
 * SERVICE_STOPPED broadcasts report status to the UI.
 */
package com.velvadex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.IPAccessHandler;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.KeyPairGeneratorSpi;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.velvadex.settings.ServerSettings;
import com.velvadex.settings.ServerSettings.WhitelistEntry;

public class HttpService extends Service {
	/**
	 * Installed as Jetty's global log in onCreate, before any server is built.
	 */
	private final static Logger logger = new NullLogger();

	/**
	 * Settings the running server was built from; reloadSettings compares fresh settings against
	 * them, and stopServer resets them to null, so readers of the port need a server to be
	 * running.
	 */
	private ServerSettings settings = null;
	/**
	 * Premium flag of the last start command; a change forces a restart and the value reaches
	 * servlets as the "premium" attribute.
	 */
	private boolean premium = false;
	/**
	 * Non-null from the start of startServer until stopServer, even if the start failed; null is
	 * what the receivers and the status query take as "not running".
	 */
	private Server server = null;
	private BroadcastReceiver stopReceiver = null;
	private BroadcastReceiver connectivityReceiver = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate() {
		Bootstrap.init();
		org.eclipse.jetty.util.log.Log.setLog(logger);

		// Fired by the notification's Stop action; stopSelf leads to onDestroy, which shuts the
		// server down.
		stopReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				stopSelf();
			}
		};
		// On a network change while running, this refreshes the notification text (the IP may have
		// changed) and re-announces the port; it does not restart the server, so the filter keeps
		// the addresses chosen at start.
		connectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (server == null || action == null || !action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					return;
				}

				showForegroundNotification();
				broadcastServiceStarted();
			}
		};
		// Both receivers are context-wide because the notification's stop PendingIntent sends a
		// system broadcast; onDestroy unregisters both.
		registerReceiver(stopReceiver, new IntentFilter("com.velvadex.STOP_SERVICE"));
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onDestroy() {
		// stopServer broadcasts SERVICE_STOPPED only when a server existed.
		stopServer();
		unregisterReceiver(stopReceiver);
		unregisterReceiver(connectivityReceiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The local variable shadows the field: an intent without the extra, or a null intent from
		// a sticky restart, yields false, and if the last run was premium, reloadSettings restarts
		// the server.
		boolean premium = false;
		if (intent != null) {
			String action = intent.getAction();
			// Status query: when stopped it replies SERVICE_STOPPED and returns without starting
			// anything; when running it re-announces and then falls through to the reload below.
			if (action != null && action.equals("com.velvadex.SERVICE_STATUS")) {
				if (server == null) {
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.velvadex.SERVICE_STOPPED"));
					return Service.START_NOT_STICKY;
				} else {
					showForegroundNotification();
					broadcastServiceStarted();
				}
			}
			premium = intent.getBooleanExtra("premium", false);
		}

		reloadSettings(premium);

		// START_STICKY makes the system recreate the service after it is killed, calling this with
		// a null intent.
		return Service.START_STICKY;
	}

	private void reloadSettings(boolean premium) {
		ServerSettings oldSettings = settings;
		ServerSettings newSettings = new ServerSettings(this);

		// check if settings for this network have changed
		boolean restart = true;

		// a running server is only restarted if its settings or the premium state changed
		if (server != null && oldSettings != null) {
			String currentNetwork = HotspotUtils.getNetworkName(this);
			// Restart is skipped only when the new settings equal the old ones for the current
			// network and premium is unchanged; for example, an unchanged setup with premium true
			// both times reaches just the broadcast at the end.
			restart = !newSettings.equalsForNetwork(oldSettings, currentNetwork);
			restart |= premium != this.premium;
		}

		// update premium
		this.premium = premium;

		// restart the server if settings or premium state have changed
		if (restart) {
			stopServer();

			// Must be assigned after stopServer, which nulls settings, and before startServer and
			// showForegroundNotification read the port.
			settings = newSettings;

			int port = settings.getHttpPort();
			// -1 switches HTTPS off, because startServer enables it only for a positive port.
			int secPort = settings.isHttpsEnabled() ? settings.getHttpsPort() : -1;
			// Both values are null when login is off, so wrapWithAuth adds no password check.
			String user = settings.isLoginEnabled() ? settings.getUsername() : null;
			String pass = settings.isLoginEnabled() ? settings.getPassword() : null;
			String[] adr = null;
			// adr stays null when filtering is off, so no filter is installed; when it is on and
			// no entry matches this network, the array is empty and the filter denies every path
			// except quickshare links.
			if (settings.isConnectionFilteringEnabled()) {
				ArrayList<String> addrs = new ArrayList<String>();

				// search the whitelist for this network
				String currentNetwork = HotspotUtils.getNetworkName(this);
				for (WhitelistEntry entry : settings.getWhitelist()) {
					if (entry.getNetwork().equals(currentNetwork)) {
						addrs.add(entry.getIp());
					}
				}

				adr = addrs.toArray(new String[addrs.size()]);
			}

			// On failure the service stops itself, and onDestroy then stops the half-built server
			// still held in the field.
			if (!startServer(port, secPort, user, pass, adr)) {
				stopSelf();
				return;
			}

			showForegroundNotification();
		}

		// Runs whether or not a restart happened, so each start command is answered with
		// SERVICE_STARTED and the port.
		broadcastServiceStarted();
	}

	private void showForegroundNotification() {
		NotificationManager notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Android O and later require a notification channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("com.velvadex.SERVICE", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
			channel.setSound(null, null);
			notificationMgr.createNotificationChannel(channel);
		}

		String ipAddr = HotspotUtils.getIpAddress(this);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.velvadex.SERVICE");

		builder.setSmallIcon(R.mipmap.velvadex_bw);
		builder.setContentTitle(getString(R.string.app_name));
		// Reads settings, so this is only valid while a server is running; the text shows the HTTP
		// port, never the HTTPS one.
		builder.setContentText(ipAddr.equals("0.0.0.0")
				? getString(R.string.wifi_unavailable)
				: String.format(getString(R.string.access_device_through), ipAddr, settings.getHttpPort()));
		builder.setOngoing(true);

		Intent main = new Intent(this, MainActivity.class);
		builder.setContentIntent(PendingIntent.getActivity(this, 0, main, 0));

		Intent stop = new Intent("com.velvadex.STOP_SERVICE");
		PendingIntent stopPending = PendingIntent.getBroadcast(this, 0, stop, 0);
		builder.addAction(
				R.mipmap.close,
				getString(R.string.stop),
				stopPending);

		builder.setColor(getResources().getColor(R.color.primary_color));

		Notification note = builder.build();
		// Using the same id for notify and startForeground makes repeated calls update one
		// notification in place.
		int notifId = 1;

		notificationMgr.notify(notifId, note);
		startForeground(notifId, note);
	}

	/**
	 * Builds a fresh Jetty server with a plain connector on port, the servlet routes and an
	 * optional HTTPS connector. Requests pass the address filter, then authentication, then the
	 * servlets. It returns false with a toast on any failure; the server field stays set so the
	 * caller's stopSelf path can stop it.
	 */
	private boolean startServer(int port, int httpsPort, String user, String pass, String[] allowedAddrs) {
			Log.d("LocalShare", "starting server on port " + port);

		server = new Server();

		// default http port
		HttpConfiguration httpConfig = new HttpConfiguration();
		// Responses carry no Server or Date header.
		httpConfig.setSendServerVersion(false);
		httpConfig.setSendDateHeader(false);
		ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(httpConfig));
		connector.setPort(port);
		server.addConnector(connector);

		final ServletRouter servlets = new ServletRouter(this);
		// Servlets reach the service and the premium flag through these attributes.
		servlets.setAttribute("service", this);
		servlets.setAttribute("premium", premium);
		servlets.addServlet(StorageInfoHandler.class, "/api/info");
		servlets.addServlet(DirectoryListingHandler.class, "/api/ls/*");
		servlets.addServlet(StaticFileHandler.class, "/api/fs/*");
		servlets.addServlet(FileOpsServlet.class, "/api/fileops/*");
		servlets.addServlet(MediaListServlet.class, "/api/content/*");
		servlets.addServlet(AppHandler.class, "/api/packages/*");
		servlets.addServlet(ClipboardServlet.class, "/api/clipboard");
		servlets.addServlet(QuickShareServlet.class, "/q/*");
		servlets.addServlet(WebUiHandler.class, "/*");
		final ErrorPageRenderer errorHandler = new ErrorPageRenderer(this);
		server.addBean(errorHandler);

		// secure http port; without it the server would refuse every plain request
		if (httpsPort > 0 && !enableHttps(httpConfig, httpsPort)) {
			Toast.makeText(this, R.string.err_unable_to_start_server, Toast.LENGTH_SHORT).show();
			return false;
		}

		// apply authentication
		Handler httpHandler = wrapWithAuth(servlets, user, pass, httpsPort > 0);

		// apply connection filtering
		if (allowedAddrs != null) {
			// The filter is outermost, so blocked addresses are rejected before any password
			// prompt.
			httpHandler = wrapWithAddressFilter(httpHandler, allowedAddrs);
		}

		// set the request handler
		server.setHandler(httpHandler);

		try {
			// Any exception from start, such as a failed port bind, ends in the catch and returns
			// false.
			server.start();
			return true;
		} catch (Exception e) {
						Log.e("com.velvadex", e.toString());
			Toast.makeText(
					this,
					R.string.err_unable_to_start_server,
					Toast.LENGTH_SHORT).show();
		}

		return false;
	}

	/**
	 * Stops and destroys the server, logging errors from either call; server and settings are
	 * cleared even when stopping throws.
	 */
	private void stopServer() {
		if (server != null) {
			try {
				server.stop();
				server.destroy();
			} catch (Exception ex) {
				Log.e("LocalShare", "Error while stopping the HTTP server", ex);
			}

			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.velvadex.SERVICE_STOPPED"));
		}
		server = null;
		settings = null;
	}

	private Handler wrapWithAddressFilter(Handler httpHandler, final String[] allowedAddrs) {
		// allowedAddrs is the white list and there is no black list; handle and isAddrUriAllowed
		// are overridden below.
		IPAccessHandler filterHandler = new IPAccessHandler(allowedAddrs, null) {
			@Override
			public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

				// If the remote address cannot be read at any step, the request is let through.
				boolean isAllowed = true;
				String remoteAddress = null;

				HttpChannel reqConnection = baseRequest.getHttpChannel();
				if (reqConnection != null) {
					EndPoint endpoint = reqConnection.getEndPoint();
					if (endpoint != null) {
						InetSocketAddress inetEndpoint = endpoint.getRemoteAddress();
						if (inetEndpoint != null) {
							remoteAddress = inetEndpoint.getAddress().getHostAddress();
							isAllowed = isAddrUriAllowed(remoteAddress, baseRequest.getPathInfo());
						}
					}
				}
				if (isAllowed) {
					getHandler().handle(target, baseRequest, request, response);
					return;
				}

				// A denied request gets 403, is marked handled so no inner handler runs, and
				// MainActivity opens with the rejected address.
				response.sendError(403);
				baseRequest.setHandled(true);

				Intent intent = new Intent(HttpService.this, MainActivity.class);
				intent.putExtra("address", remoteAddress);
				// started from a service, so a new task is needed
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}

			@Override
			protected boolean isAddrUriAllowed(String indexName, String pathInContext) {
				// check if this is a quickshare link, quickshare links are allowed
				if (pathInContext.startsWith("/q/")) {
					return true;
				} else if (allowedAddrs.length == 0) {
					return false;
				}

				return super.isAddrUriAllowed(indexName, pathInContext);
			}
		};

		filterHandler.setHandler(httpHandler);

		return filterHandler;
	}

	/**
	 * Wraps the handler only when both credentials are set or HTTPS is on; otherwise it returns
	 * the handler unchanged.
	 */
	private Handler wrapWithAuth(Handler httpHandler, String user, String pass, boolean secureOnly) {
		if ((user != null && pass != null) || secureOnly) {
			ConstraintSecurityHandler sh = new ConstraintSecurityHandler();
			Constraint c = new Constraint();
			if (secureOnly) {
				// The confidential constraint on every path means requests arriving on the plain
				// connector do not satisfy it, so Jetty points them at the secure port set in
				// enableHttps.
				c.setDataConstraint(Constraint.DC_CONFIDENTIAL);
			}
			if (user != null && pass != null) {
				String realm = "LocalShare";
				// A single empty role is given to the user and required by the constraint, so the
				// one configured user always passes.
				String[] roles = new String[] {""};

				HashLoginService lh = new HashLoginService();
				lh.setName(realm);
				// Added as a server bean so the login service starts and stops with the server.
				server.addBean(lh);
				lh.putUser(user, new Password(pass), roles);

				c.setName("auth");
				c.setAuthenticate(true);
				c.setRoles(roles);

				sh.setAuthenticator(new BasicAuthenticator());
				sh.setLoginService(lh);
			}

			ConstraintMapping cm = new ConstraintMapping();
			cm.setPathSpec("/*");
			cm.setConstraint(c);
			sh.addConstraintMapping(cm);

			// protect the http handler behind the auth handler
			sh.setHandler(httpHandler);
			httpHandler = sh;
		}
		return httpHandler;
	}

	private void broadcastServiceStarted() {
		Intent localIntent = new Intent("com.velvadex.SERVICE_STARTED");
		// Needs settings to be non-null; receivers learn the HTTP port from this extra.
		localIntent.putExtra("HTTP_PORT", settings.getHttpPort());
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}

	/**
	 * Loads the keystore from private storage, generating it on first use, then adds an HTTPS
	 * connector. It returns false on any keystore failure, and in that case no HTTPS connector is
	 * added.
	 */
	private boolean enableHttps(HttpConfiguration httpConfig, int port) {
		// initialise an SSL context
		String sslKeyStorePass = Password.deobfuscate("1sgw1wfo1gwi7j8p3llv7rk94fvv1s6u3b357xjk5dmv5rzo1v1l7evf3b8t7xbp4cvb4v9s4gl12jt72pc13o1z9aac0z0i4xq91d8n8gik1y0w3mz03mk91v621b6f2vi54qmd9f8w3jmx5k4k9of10zcq9hdz6r368l8i3rpk3sa21kxh7o3t4cdv5jml4omt");
		BouncyCastleProvider bc = new BouncyCastleProvider();
		SslContextFactory sslContextFactory = new SslContextFactory();
		sslContextFactory.setProvider("BCJSSE");
		sslContextFactory.setSecureRandomAlgorithm(new SecureRandom().getAlgorithm());

		KeyStore keyStore = new BcKeyStore(bc);
		FileInputStream inConn;
		try {
			inConn = openFileInput("generated-keystore.bks");
		} catch (FileNotFoundException ex) {
			// no keystore yet, generate one
			if (!generateKeystore(bc, sslKeyStorePass)) {
				return false;
			}
			try {
				inConn = openFileInput("generated-keystore.bks");
			} catch (FileNotFoundException ex2) {
				return false;
			}
		}

		try {
			keyStore.load(inConn, sslKeyStorePass.toCharArray());
		} catch (Exception ex) {
			// A corrupt or unreadable keystore is not regenerated; HTTPS simply fails on every
			// start.
			return false;
		} finally {
			IOUtils.closeQuietly(inConn);
		}

		sslContextFactory.setKeyStore(keyStore);
		sslContextFactory.setKeyStorePassword(sslKeyStorePass);

		httpConfig.setSecureScheme("https");
		httpConfig.setSecurePort(port);
		// The copy is made after the secure scheme and port are set, so both configs carry them.
		HttpConfiguration httpsConfig = new HttpConfiguration(httpConfig);
		httpsConfig.addCustomizer(new SecureRequestCustomizer());
		// TLS is decoded first, then HTTP/1.1 runs over the decrypted stream.
		ServerConnector httpsConnector = new ServerConnector(server, new ConnectionFactory[] {
				new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
				new HttpConnectionFactory(httpsConfig)});
		httpsConnector.setPort(port);
		server.addConnector(httpsConnector);
		return true;
	}

	/**
	 * Creates a 2048-bit RSA key pair and a certificate whose issuer equals its subject, signed
	 * with SHA-256. It stores both under the alias "velvadex" in the private file that enableHttps
	 * reads, returning false after logging any failure.
	 */
	boolean generateKeystore(BouncyCastleProvider bc, String sslKeyStorePass) {
		try {
			SecureRandom secureRandom = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				try {
					// getInstanceStrong is only tried on Android O and later; otherwise, or if it
					// throws, a default SecureRandom is used.
					secureRandom = SecureRandom.getInstanceStrong();
				} catch (NoSuchAlgorithmException ex) {
					// do nothing, fallback to non-strong random
				}
			}
			if (secureRandom == null) {
				secureRandom = new SecureRandom();
			}
			KeyPairGenerator keyGen = new KeyPairGeneratorSpi();
			keyGen.initialize(2048, secureRandom);
			KeyPair keyPair = keyGen.generateKeyPair();

			String cn = "app.localshare.example";
			X500Name dnName = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, cn).addRDN(BCStyle.OU, "LocalShare").addRDN(BCStyle.O, "LocalShare").build();
			// A 160-bit random non-negative serial number.
			BigInteger certSerialNumber = new BigInteger(160, secureRandom);
			Date startDate = new Date(118, 0, 1); // January 1, 2018
			Date endDate = new Date(135, 0, 1); // January 1, 2035

			X509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(dnName, certSerialNumber, startDate, endDate, dnName, keyPair.getPublic());

			ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256WithRSA").build(keyPair.getPrivate());

			X509CertificateHolder certHolder = certBuilder.build(contentSigner);
			JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter();
			certConverter.setProvider(bc);
			X509Certificate cert = certConverter.getCertificate(certHolder);

			// generate a new keystore
			BcKeyStore keystore = new BcKeyStore(bc);
			// Loading null initializes an empty keystore, which is required before entries can be
			// set.
			keystore.load(null);

			char[] keystorePasswordChar = sslKeyStorePass.toCharArray();
			keystore.setKeyEntry("velvadex", keyPair.getPrivate(), keystorePasswordChar, new X509Certificate[]{cert});
			// MODE_PRIVATE keeps the file readable only by this app, and try-with-resources closes
			// the stream even if store throws.
			try (FileOutputStream out = openFileOutput("generated-keystore.bks", Context.MODE_PRIVATE)) {
				keystore.store(out, keystorePasswordChar);
			}

			return true;
		} catch (Exception e){
						Log.e("com.velvadex", e.toString());
		}

		return false;
	}

}
