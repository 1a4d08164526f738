/*
 * Holds the web server's configuration and persists it as one JSON object in settings.json in the
 * app's private files directory. The constructor loads the file over built-in defaults, the
 * setters change fields in memory only, and save writes the complete state back, so changes last
 * only if save is called. The whitelist of name, network and IP entries can also travel in an
 * Android Bundle through whitelistToBundle and bundleToWhitelist. equalsForNetwork compares two
 * instances, and disableAndSave turns off four features and writes the file at once.
 */
package com.velvadex.settings;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.apache.commons.fileupload.util.Streams;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServerSettings {
    /**
     * One whitelisted address, tied to the network it applies to. It cannot be changed once built.
     */
    public static class WhitelistEntry {
        private String name;
        private String network;
        private String ip;

        public WhitelistEntry(String name, String network, String ip) {
            this.name = name;
            this.network = network;
            this.ip = ip;
        }

        public String getName() {
            return name;
        }

        public String getNetwork() {
            return network;
        }

        public String getIp() {
            return ip;
        }
    }

    /**
     * Set in the constructor before any file access, so save can still write after a failed load
     * or when the file did not exist yet.
     */
    private File settingsFile = null;
    /**
     * These defaults are what a fresh install gets, and they stay in place for any key missing
     * from the file.
     */
    private int httpPort = 4444;
    private boolean httpsEnabled = false;
    private int httpsPort = 4443;
    private boolean loginEnabled = false;
    private String username = "";
    private String password = "";
    private boolean autoStartWithWifi = false;
    private String sdCardUri = "";
    private boolean autoStartStopWithActivity = false;
    private boolean keepScreenOn = false;
    private boolean connectionFilteringEnabled = false;
    private ArrayList<WhitelistEntry> whitelist = new ArrayList<WhitelistEntry>();

    public ServerSettings(Context context) {
        try {
            settingsFile = new File(context.getFilesDir(), "settings.json");
            // A missing file or unparsable content throws before any field is assigned and lands
            // in the empty catch, so every field keeps its default.
            FileInputStream is = new FileInputStream(settingsFile);
            String jsonString = Streams.asString(is, "utf-8");
            JSONObject jsonObject = new JSONObject(jsonString);
            is.close();
            // Each optX call falls back to the current field value when the key is absent or
            // cannot be converted. For example, a file without httpsPort keeps 4443.
            httpPort = jsonObject.optInt("httpPort", httpPort);
            httpsEnabled = jsonObject.optBoolean("httpsEnabled", httpsEnabled);
            httpsPort = jsonObject.optInt("httpsPort", httpsPort);
            loginEnabled = jsonObject.optBoolean("loginEnabled", loginEnabled);
            username = jsonObject.optString("username", username);
            password = jsonObject.optString("password", password);
            sdCardUri = jsonObject.optString("sdCardUri", sdCardUri);
            autoStartWithWifi = jsonObject.optBoolean("autoStartWithWifi", autoStartWithWifi);
            autoStartStopWithActivity = jsonObject.optBoolean("autoStartStopWithActivity",
                    autoStartStopWithActivity);
            // The JSON key differs from the field name. save writes the same key, so both must
            // change together or existing files lose this setting.
            keepScreenOn = jsonObject.optBoolean("isKeepScreenOnEnabled", keepScreenOn);
            connectionFilteringEnabled = jsonObject.optBoolean("connectionFilteringEnabled",
                    connectionFilteringEnabled);
            JSONArray array = jsonObject.optJSONArray("whitelist");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // Array elements that are not JSON objects are skipped rather than failing the
                    // load.
                    JSONObject object = array.optJSONObject(i);
                    if (object != null) {
                        String name = object.optString("name");
                        String network = object.optString("network");
                        String ip = object.optString("ip");
                        if (name != null && network != null && ip != null) {
                            whitelist.add(new WhitelistEntry(name, network, ip));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Stores each entry as a nested Bundle under its list index as a string, so three entries give
     * keys "0", "1" and "2".
     */
    public static Bundle whitelistToBundle(ArrayList<WhitelistEntry> whitelist) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < whitelist.size(); i++) {
            WhitelistEntry entry = whitelist.get(i);
            Bundle whitelistEntryBundle = new Bundle();
            whitelistEntryBundle.putString("name", entry.getName());
            whitelistEntryBundle.putString("network", entry.getNetwork());
            whitelistEntryBundle.putString("ip", entry.getIp());
            bundle.putBundle(Integer.toString(i), whitelistEntryBundle);
        }
        return bundle;
    }

    public static ArrayList<WhitelistEntry> bundleToWhitelist(Bundle bundle) {
        ArrayList<WhitelistEntry> whitelist = new ArrayList<WhitelistEntry>();
        // Reads entries in the Bundle's own key iteration order rather than by parsing the numeric
        // keys. Values that are not Bundles, and entries missing any of the three strings, are
        // dropped.
        for (String key : bundle.keySet()) {
            Bundle whitelistEntryBundle = bundle.getBundle(key);
            if (whitelistEntryBundle != null) {
                String name = whitelistEntryBundle.getString("name");
                String network = whitelistEntryBundle.getString("network");
                String ip = whitelistEntryBundle.getString("ip");
                if (name != null && network != null && ip != null) {
                    whitelist.add(new WhitelistEntry(name, network, ip));
                }
            }
        }
        return whitelist;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    /**
     * Replaces the whole list with one built from the Bundle, discarding the current entries.
     */
    public void setWhitelistFromBundle(Bundle bundle) {
        whitelist = bundleToWhitelist(bundle);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void addEntry(String name, String network, String ip) {
        whitelist.add(new WhitelistEntry(name, network, ip));
    }

    public void setHttpsEnabled(boolean httpsEnabled) {
        this.httpsEnabled = httpsEnabled;
    }

    /**
     * Serialises every field, including all whitelist entries, and overwrites the file. Returns
     * false when building the JSON or opening, writing or closing the file throws, and true only
     * after the writer closed normally.
     */
    public boolean save() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("httpPort", httpPort);
            jsonObject.put("httpsEnabled", httpsEnabled);
            jsonObject.put("httpsPort", httpsPort);
            jsonObject.put("loginEnabled", loginEnabled);
            jsonObject.put("username", username);
            jsonObject.put("password", password);
            jsonObject.put("autoStartWithWifi", autoStartWithWifi);
            jsonObject.put("sdCardUri", sdCardUri);
            jsonObject.put("autoStartStopWithActivity", autoStartStopWithActivity);
            jsonObject.put("isKeepScreenOnEnabled", keepScreenOn);
            jsonObject.put("connectionFilteringEnabled", connectionFilteringEnabled);
            JSONArray array = new JSONArray();
            for (WhitelistEntry entry : whitelist) {
                JSONObject object = new JSONObject();
                object.put("name", entry.getName());
                object.put("network", entry.getNetwork());
                object.put("ip", entry.getIp());
                array.put(object);
            }
            jsonObject.put("whitelist", array);
            // FileOutputStream truncates the existing file, so the previous contents are gone once
            // this line runs.
            OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(settingsFile),
                    "utf-8");
            try {
                os.write(jsonObject.toString());
            } finally {
                os.close();
            }
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Decides whether two settings match for the given network. The HTTPS port counts only when
     * HTTPS is on, and the credentials only when login is on. autoStartWithWifi and sdCardUri are
     * not compared.
     */
    public boolean equalsForNetwork(ServerSettings serverSettings, String currentNetwork) {
        boolean result = httpPort == serverSettings.httpPort
                & httpsEnabled == serverSettings.httpsEnabled
                & (!httpsEnabled || httpsPort == serverSettings.httpsPort) & loginEnabled == serverSettings.loginEnabled
                & (!loginEnabled || (username.equals(serverSettings.username)
                        && password.equals(serverSettings.password)))
                & autoStartStopWithActivity == serverSettings.autoStartStopWithActivity
                & keepScreenOn == serverSettings.keepScreenOn
                & connectionFilteringEnabled == serverSettings.connectionFilteringEnabled;
        // Only IPs whose network equals currentNetwork are compared, in list order, so the same
        // IPs in another order or with a duplicate count as different. Example: on network N,
        // [N:a, M:b] against [N:a] gives [a] and [a], which are equal. A null currentNetwork
        // matches no entry, so both lists are empty and the whitelist never changes the result.
        if (result) {
            // Compare whitelist IPs for the given network.
            ArrayList<String> entriesA = new ArrayList<String>();
            for (WhitelistEntry entryA : whitelist) {
                if (entryA.getNetwork().equals(currentNetwork)) {
                    entriesA.add(entryA.getIp());
                }
            }
            ArrayList<String> entriesB = new ArrayList<String>();
            for (WhitelistEntry entryB : serverSettings.whitelist) {
                if (entryB.getNetwork().equals(currentNetwork)) {
                    entriesB.add(entryB.getIp());
                }
            }
            result = entriesA.equals(entriesB);
        }
        return result;
    }

    public Bundle getWhitelistBundle() {
        return whitelistToBundle(whitelist);
    }

    public void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setLoginEnabled(boolean loginEnabled) {
        this.loginEnabled = loginEnabled;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setSdCardUri(String sdCardUri) {
        this.sdCardUri = sdCardUri;
    }

    public String getSdCardUri() {
        return sdCardUri;
    }

    public void setAutoStartWithWifi(boolean autoStartWithWifi) {
        this.autoStartWithWifi = autoStartWithWifi;
    }

    public void setAutoStartStopWithActivity(boolean autoStartStopWithActivity) {
        this.autoStartStopWithActivity = autoStartStopWithActivity;
    }

    public boolean isHttpsEnabled() {
        return httpsEnabled;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
    }

    public void setConnectionFilteringEnabled(boolean connectionFilteringEnabled) {
        this.connectionFilteringEnabled = connectionFilteringEnabled;
    }

    public boolean isLoginEnabled() {
        return loginEnabled;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isAutoStartWithWifi() {
        return autoStartWithWifi;
    }

    public boolean isAutoStartStopWithActivity() {
        return autoStartStopWithActivity;
    }

    public boolean isKeepScreenOn() {
        return keepScreenOn;
    }

    public boolean isConnectionFilteringEnabled() {
        return connectionFilteringEnabled;
    }

    /**
     * Returns the held list itself, so entries the caller adds are kept and written by the next
     * save.
     */
    public ArrayList<WhitelistEntry> getWhitelist() {
        return whitelist;
    }

    /**
     * Returns whether any of the four flags was on. Example: with only login on, all four become
     * false, the file is rewritten and true is returned. With none on, nothing is written and
     * false is returned.
     */
    public boolean disableAndSave() {
        // Check if any of these features is enabled.
        boolean result = httpsEnabled | loginEnabled | autoStartWithWifi | connectionFilteringEnabled;

        if (result) {
            // Disable these features and save changes immediately.
            httpsEnabled = false;
            loginEnabled = false;
            autoStartWithWifi = false;
            connectionFilteringEnabled = false;
            save();
        }
        return result;
    }
}
