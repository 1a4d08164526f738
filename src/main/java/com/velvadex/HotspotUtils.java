package com.velvadex;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * Utility class for getting information about and controlling the hotspot.
 */
public class HotspotUtils {

	private static Method setHotspotEnabledMethod;
	private static Method isHotspotEnabledMethod;
	private static Method setHotspotConfigMethod;
	private static Method getHotspotConfigMethod;

	public interface ConfigCallback {

		void onConfigured(WifiConfiguration oldConfig);

	}

	/**
	 * Gets the current Wi-Fi interface name (e.g. wlan0, wlan1, ...)
	 */
	public static String getWifiInterfaceName() {

		if (wifiInterfaceName == null) {
			try {
				Process process = new ProcessBuilder(
						Arrays.asList("getprop", "wifi.interface")
				).start();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(process.getInputStream()));
				wifiInterfaceName = reader.readLine();
				reader.close();
			} catch (IOException ignore) {
			}
		}
		return wifiInterfaceName;

	}

	private static String wifiInterfaceName;

	/**
	 * Enables the hotspot and passes the previous hotspot configuration to the callback, or null
	 * if the hotspot was not enabled.
	 *
	 * @param context  A context object
	 * @param callback Callback which receives the old hotspot configuration.
	 */
	public static void startHotspot(Context context, final ConfigCallback callback) {
		Context appContext = context.getApplicationContext();
		final WifiManager wifiManager =
				(WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

		if (wifiManager == null || HotspotUtils.isWifiConnected(wifiManager)) {
			callback.onConfigured(null);
			return;
		}

		// turn off Wi-Fi and enable hotspot
		final WifiConfiguration savedConfig = HotspotUtils.getHotspotConfig(wifiManager);

		wifiManager.setWifiEnabled(false);

		WifiConfiguration config = new WifiConfiguration();
		config.SSID = HotspotUtils.getDeviceName();
		config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

		HotspotUtils.setHotspotEnabled(wifiManager, config, true);

		if (!HotspotUtils.isHotspotEnabled(wifiManager)) {
			// use handler to wait for hotspot
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				private int attempts = 0;

				@Override
				public void run() {
					if (HotspotUtils.isHotspotEnabled(wifiManager)) {
						callback.onConfigured(savedConfig);
					} else {
						// not enabled
						if (attempts < 200) { // max. 20s
							// schedule another attempt
							attempts++;
							handler.postDelayed(this, 100);
						} else {
							// too much time passed
							callback.onConfigured(null);
						}
					}
				}
			}, 100);
		} else {
			callback.onConfigured(savedConfig);
		}
	}

	/**
	 * @return Whether or not WiFi hotspot is enabled.
	 */
	public static boolean isHotspotEnabled(Context context) {
		Context appContext = context.getApplicationContext();
		WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			return isHotspotEnabled(wifiManager);
		}
		return false;
	}

	/**
	 * @param port A port number as String.
	 * @return Returns true if port number is valid, false otherwise.
	 */
	public static boolean validatePort(Context context, String port) {
		int portNumber = 0;
		try {
			portNumber = Integer.parseInt(port);
		} catch (NumberFormatException ignore) {
		}

		if (portNumber < 1024 || portNumber > 65535) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.port_number_warning);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			AlertDialog dialog = builder.create();
			Window window = dialog.getWindow();
			if (window != null) {
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
			dialog.show();

			return false;
		}
		return true;
	}

	/**
	 * @return Whether or not WiFi hotspot is enabled.
	 */
	public static boolean isHotspotEnabled(WifiManager wifiManager) {
		ensureHotspotMethods();
		if (isHotspotEnabledMethod != null) {
			try {
				return (boolean) isHotspotEnabledMethod.invoke(wifiManager);
			} catch (IllegalAccessException | InvocationTargetException ignored) {
			}
		}
		return false;
	}

	/**
	 * Sets the hotspot configuration.
	 *
	 * @param config Configuration for the hotspot.
	 * @return Whether or not the operation succeeded.
	 */
	public static boolean setHotspotConfig(WifiManager wifiManager, WifiConfiguration config) {
		ensureHotspotMethods();
		if (setHotspotConfigMethod != null) {
			try {
				return (boolean) setHotspotConfigMethod.invoke(wifiManager, config);
			} catch (IllegalAccessException | InvocationTargetException ignored) {
			}
		}
		return false;
	}

	/**
	 * Set whether or not hotspot is enabled and with which configuration if enabled is true.
	 *
	 * @param config  Configuration that is used when enable is true.
	 * @param enabled Whether to enable or disable hotspot.
	 * @return Whether or not the operation succeeded.
	 */
	public static boolean setHotspotEnabled(WifiManager wifiManager, WifiConfiguration config,
											boolean enabled) {
		ensureHotspotMethods();
		if (setHotspotEnabledMethod != null) {
			try {
				return (boolean) setHotspotEnabledMethod.invoke(wifiManager, config, enabled);
			} catch (IllegalAccessException | InvocationTargetException ignored) {
			}
		}
		return false;
	}

	/**
	 * @return hotspot configuration or null if not available.
	 */
	public static WifiConfiguration getHotspotConfig(Context context) {
		Context appContext = context.getApplicationContext();
		WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			return getHotspotConfig(wifiManager);
		}
		return null;
	}

	/**
	 * @return hotspot configuration or null if not available.
	 */
	public static WifiConfiguration getHotspotConfig(WifiManager wifiManager) {
		ensureHotspotMethods();
		if (getHotspotConfigMethod != null) {
			try {
				return (WifiConfiguration) getHotspotConfigMethod.invoke(wifiManager);
			} catch (IllegalAccessException | InvocationTargetException ignored) {
			}
		}
		return null;
	}

	/**
	 * @return NetworkInterface for WiFi or null.
	 */
	public static NetworkInterface getWifiNetworkInterface() {
		try {
			String interfaceName = getWifiInterfaceName();
			if (interfaceName != null) {
				return NetworkInterface.getByName(interfaceName);
			}
		} catch (SocketException ignore) {
		}
		return null;
	}

	/**
	 * Returns the device name to be identifiable on local network. This function will most likely
	 * return same result for every call (as long as WiFi interface is available).
	 */
	public static String getDeviceName() {
		String deviceName = "Velvadex";
		NetworkInterface wifiInterface = getWifiNetworkInterface();
		try {
			if (wifiInterface != null) {
				byte[] address = wifiInterface.getHardwareAddress();
				if (address != null && address.length > 2) {
					deviceName += String.format("-%02x%02x", address[address.length - 2],
							address[address.length - 1]);
				}
			}
		} catch (SocketException ignore) {
		}

		return deviceName;
	}

	/**
	 * Checks if device is connected to Wi-Fi or hotspot.
	 */
	public static boolean isWifiConnected(Context context) {
		Context appContext = context.getApplicationContext();
		WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			return isWifiConnected(wifiManager);
		}
		return false;
	}

	/**
	 * Checks if device is connected to Wi-Fi or hotspot.
	 */
	public static boolean isWifiConnected(WifiManager wifiManager) {
		WifiInfo info = wifiManager.getConnectionInfo();
		return (wifiManager.isWifiEnabled() && info != null && info.getIpAddress() != 0) ||
				(isHotspotEnabled(wifiManager));
	}

	/**
	 * Returns IP address of the current network interface.
	 */
	public static String getIpAddress(Context context) {
		Context appContext = context.getApplicationContext();
		WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

		if (wifiManager != null) {
			if (isHotspotEnabled(wifiManager)) {
				String interfaceName = HotspotUtils.getWifiInterfaceName();
				if (interfaceName != null) {
					try {
						for (Enumeration<NetworkInterface> en =
							 NetworkInterface.getNetworkInterfaces();
							 en.hasMoreElements(); ) {
							NetworkInterface intf = en.nextElement();
							if (intf.getName().contains(interfaceName)) {
								for (Enumeration<InetAddress> enumIpAddr =
									 intf.getInetAddresses();
									 enumIpAddr.hasMoreElements(); ) {
									InetAddress inetAddress = enumIpAddr.nextElement();
									if (!inetAddress.isLoopbackAddress() &&
											inetAddress.getAddress().length == 4) {
										return inetAddress.getHostAddress();
									}
								}
							}
						}
					} catch (SocketException ignore) {
					}
				}

				return "192.168.43.1";
			} else {
				//noinspection deprecation
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null) {
					//noinspection deprecation
					return Formatter.formatIpAddress(wifiInfo.getIpAddress());
				}
			}
		}
		return "0.0.0.0";
	}

	private static void ensureHotspotMethods() {
		// check if methods needs to be set up (method objects might also be null, though)
		if (setHotspotEnabledMethod == null ||
				isHotspotEnabledMethod == null ||
				getHotspotConfigMethod == null) {
			try {
				setHotspotEnabledMethod = WifiManager.class.getMethod("setWifiApEnabled",
						android.net.wifi.WifiConfiguration.class, boolean.class);
			} catch (NoSuchMethodException ignored) {
			}
			try {
				isHotspotEnabledMethod = WifiManager.class.getMethod("isWifiApEnabled");
			} catch (NoSuchMethodException ignored) {
			}
			try {
				getHotspotConfigMethod = WifiManager.class.getMethod("getWifiApConfiguration");
			} catch (NoSuchMethodException ignored) {
			}
			try {
				setHotspotConfigMethod = WifiManager.class.getMethod("setWifiApConfiguration",
						android.net.wifi.WifiConfiguration.class);
			} catch (NoSuchMethodException ignored) {
			}
		}
	}

	/**
	 * Returns the Wi-Fi network name or the hotspot name.
	 */
	public static String getNetworkName(Context context) {
		Context appContext = context.getApplicationContext();
		WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

		if (wifiManager != null) {
			if (HotspotUtils.isHotspotEnabled(wifiManager)) {
				// we're in a hotspot
				WifiConfiguration config = HotspotUtils.getHotspotConfig(wifiManager);
				if (config != null && config.SSID != null) {
					return config.SSID;
				}
			} else {
				// we're connected to a WiFi AP
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null) {
					String name = wifiInfo.getSSID();
					if (name != null) {
						// strip the surrounding quotes, if any
						if (name.startsWith("\"") && name.endsWith("\"")) {
							name = name.substring(1, name.length() - 1);
						}
						return name;
					}
				}
			}
		}
		return context.getString(R.string.unknown_network);
	}

}
