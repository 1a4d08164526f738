/*
 * Builds the settings screen as a vertical stack of setting items and moves their values to and
 * from ServerSettings. onResume loads stored values into the items, creating ServerSettings on
 * first use. onPause writes every item back and saves, so changes persist whenever the screen
 * leaves the foreground. Connection filtering and SD-card access are edited in other activities
 * started for a result, and onActivityResult writes what comes back straight into ServerSettings
 * under request codes 0 and 1. A premium flag taken from the launch extras, and kept across
 * recreation, is passed to each item as its premium-access argument.
 */
package com.velvadex.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velvadex.FileWorker;
import com.velvadex.R;

import java.util.Objects;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Fields for the items whose state onResume and onPause move to and from ServerSettings, plus
     * the SD-card item, which is created only on some devices.
     */
    private TextSettingItem httpPortItem;
    private PasswordSettingItem passwordItem;
    private EditSettingsItem encryptionItem;
    private SwitchSettingsItem autostartWifiItem;
    private SettingsItem sdcardAccessItem;
    private SwitchSettingsItem autoStartStopItem;
    private SwitchSettingsItem keepScreenOnItem;

    /**
     * Created lazily by whichever of onActivityResult or onResume runs first. When returning from
     * a child activity, onActivityResult runs just before onResume.
     */
    private ServerSettings preferences;
    /**
     * Read from "isPremium" in the launch extras or saved state; false when the key is missing.
     */
    private boolean premium = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled child activity changes nothing. Both request codes below need a result other
        // than RESULT_CANCELED.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case 0:
                    // ConnectionFilteringActivity
                    if (data != null) {
                        if (this.preferences == null) {
                            this.preferences = new ServerSettings(this);
                        }
                        // Each extra is applied only if present, so a result missing one leaves
                        // that stored value untouched.
                        if (data.hasExtra("connectionFilteringEnabled")) {
                            this.preferences.setConnectionFilteringEnabled(data.getBooleanExtra("connectionFilteringEnabled", false));
                        }
                        if (data.hasExtra("whitelist")) {
                            this.preferences.setWhitelistFromBundle(data.getBundleExtra("whitelist"));
                        }
                    }
                    break;
                case 1:
                    // SdCard chooser
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            if (this.preferences == null) {
                                this.preferences = new ServerSettings(this);
                            }
                            this.preferences.setSdCardUri(uri.toString());

                            // Keeps only the read and write grant bits of the returned intent,
                            // since those are the mode flags the persistable-permission calls
                            // take. Flags with read, write and other bits set reduce to read plus
                            // write.
                            int takeFlags = data.getFlags();
                            takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                            ContentResolver resolver = this.getContentResolver();

                            // Release all persistent permissions except the one about to be persisted.
                            for (UriPermission perm: resolver.getPersistedUriPermissions()) {
                                if (!uri.equals(perm.getUri())) {
                                    resolver.releasePersistableUriPermission(perm.getUri(), takeFlags);
                                }
                            }
                            try {
                                // Persist permission for the newly picked SD card uri
                                resolver.takePersistableUriPermission(uri, takeFlags);
                            } catch (SecurityException e) {
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.settings_activity);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        toolbar.setSubtitle("Release by Alex Sample");
        this.setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Must run before the items are built, because each item constructor below reads premium.
        this.onRestoreInstanceState(savedInstanceState == null ? this.getIntent().getExtras() : savedInstanceState);
        LinearLayout container = this.findViewById(R.id.settings_activity_container);
        Objects.requireNonNull(container);

        // HTTP port item: numeric keyboard, input validated as a port, not a premium feature.
        this.httpPortItem = new TextSettingItem(this, this.getString(R.string.http_port), InputType.TYPE_CLASS_NUMBER, true, false, false);
        this.httpPortItem.setIconRes(R.drawable.access_point);
        container.addView(this.httpPortItem.getView());
        // Inflating with the container as root appends a divider after the item just added.
        this.getLayoutInflater().inflate(R.layout.divider, container);

        this.encryptionItem = new EditSettingsItem(this, this.getString(R.string.encryption), InputType.TYPE_CLASS_NUMBER, true, true, this.premium);
        this.encryptionItem.setMessage(this.getString(R.string.https_browser_warning));
        this.encryptionItem.setIconRes(R.drawable.security);
        container.addView(this.encryptionItem.getView());
        this.getLayoutInflater().inflate(R.layout.divider, container);

        this.passwordItem = new PasswordSettingItem(this, this.getString(R.string.password_protection), true, this.premium);
        this.passwordItem.setIconRes(R.drawable.account_key);
        container.addView(this.passwordItem.getView());
        this.getLayoutInflater().inflate(R.layout.divider, container);

        this.autostartWifiItem = new SwitchSettingsItem(this, this.getString(R.string.autostart_with_wifi), true, this.premium);
        this.autostartWifiItem.setIconRes(R.drawable.auto_fix);
        container.addView(this.autostartWifiItem.getView());
        this.getLayoutInflater().inflate(R.layout.divider, container);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !FileWorker.getStorageVolumes(this).isEmpty()) {
            // SD card write access is offered only on Android 5.0+ and when
            // external storage volumes are present
            this.sdcardAccessItem = new SettingsItem(this, this.getString(R.string.enable_sdcard_write_access), false, this.premium);
            this.sdcardAccessItem.setIconRes(R.drawable.sd);
            container.addView(this.sdcardAccessItem.getView());
            this.sdcardAccessItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setTitle(R.string.grant_sdcard_access);
                    // The message string is parsed as HTML so its markup shows as formatting in
                    // the dialog.
                    builder.setMessage(Html.fromHtml(SettingsActivity.this.getString(R.string.sdcard_access_message)));
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        @SuppressLint("InlinedApi")
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            // Asks the document picker for a grant that can be persisted, which
                            // onActivityResult then takes under request code 1.
                            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                            try {
                                SettingsActivity.this.startActivityForResult(intent, 1);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(
                                        SettingsActivity.this,
                                        R.string.explorer_not_found,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            });
        }

        this.getLayoutInflater().inflate(R.layout.divider, container);

        SettingsItem connectionFilteringItem = new SettingsItem(this, this.getString(R.string.connection_filtering), true, this.premium);
        connectionFilteringItem.setIconRes(R.drawable.account_check);
        container.addView(connectionFilteringItem.getView());
        connectionFilteringItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, ConnectionFilteringActivity.class);
                // The child receives the current filter switch and whitelist under the keys it
                // reads in onCreate, and returns them under the same keys with request code 0.
                intent.putExtra("connectionFilteringEnabled", SettingsActivity.this.preferences.isConnectionFilteringEnabled());
                intent.putExtra("whitelist", SettingsActivity.this.preferences.getWhitelistBundle());
                SettingsActivity.this.startActivityForResult(intent, 0);
            }
        });
        this.getLayoutInflater().inflate(R.layout.divider, container);

        this.autoStartStopItem = new SwitchSettingsItem(this, this.getString(R.string.auto_start_stop), false, this.premium);
        this.autoStartStopItem.setIconRes(R.drawable.power);
        container.addView(this.autoStartStopItem.getView());
        this.getLayoutInflater().inflate(R.layout.divider, container);

        this.keepScreenOnItem = new SwitchSettingsItem(this, this.getString(R.string.keep_screen_on), false, this.premium);
        this.keepScreenOnItem.setIconRes(R.drawable.white_balance_sunny);
        container.addView(this.keepScreenOnItem.getView());
        this.getLayoutInflater().inflate(R.layout.divider, container);

        SettingsItem cliToolItem = new SettingsItem(this, this.getString(R.string.command_line_tool), false, this.premium);
        cliToolItem.setIconRes(R.drawable.console);
        container.addView(cliToolItem.getView());
        cliToolItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://code.example/velvadex-cli"));
                // Hands the address to whichever app handles ACTION_VIEW for it.
                SettingsActivity.this.startActivity(intent);
            }
        });
        this.getLayoutInflater().inflate(R.layout.divider, container);

        SettingsItem legalNoticeItem = new SettingsItem(this, this.getString(R.string.legal_notice), false, this.premium);
        legalNoticeItem.setIconRes(R.drawable.bank);
        container.addView(legalNoticeItem.getView());
        legalNoticeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, LegalNoticeActivity.class);
                SettingsActivity.this.startActivity(intent);
            }
        });
        this.getLayoutInflater().inflate(R.layout.divider, container);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Items hold ports as text, so the details are parsed back to integers here ("8080"
        // becomes 8080). This is the one place item values go back to ServerSettings, ending with
        // save.
        this.preferences.setHttpPort(Integer.parseInt(this.httpPortItem.getDetail()));
        this.preferences.setLoginEnabled(this.passwordItem.isChecked());
        this.preferences.setUsername(this.passwordItem.getUsername());
        this.preferences.setPassword(this.passwordItem.getPassword());
        this.preferences.setHttpsEnabled(this.encryptionItem.isChecked());
        this.preferences.setHttpsPort(Integer.parseInt(this.encryptionItem.getDetail()));
        this.preferences.setAutoStartWithWifi(this.autostartWifiItem.isChecked());
        this.preferences.setAutoStartStopWithActivity(this.autoStartStopItem.isChecked());
        this.preferences.setKeepScreenOn(this.keepScreenOnItem.isChecked());
        this.preferences.save();
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Called from onCreate with the launch extras or saved state, and by the framework after
        // recreation. Both bundles use the "isPremium" key.
        this.premium = savedInstanceState.getBoolean("isPremium", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ServerSettings may already exist if onActivityResult created it just before this call.
        if (this.preferences == null) {
            this.preferences = new ServerSettings(this);
        }
        // Ports are stored as integers and shown as text details, so 8080 becomes "8080".
        this.httpPortItem.setDetail(Integer.toString(this.preferences.getHttpPort()));
        this.passwordItem.setChecked(this.preferences.isLoginEnabled());
        this.passwordItem.setUsername(this.preferences.getUsername());
        this.passwordItem.setPassword(this.preferences.getPassword());
        this.encryptionItem.setChecked(this.preferences.isHttpsEnabled());
        this.encryptionItem.setDetail(Integer.toString(this.preferences.getHttpsPort()));
        this.autostartWifiItem.setChecked(this.preferences.isAutoStartWithWifi());
        this.autoStartStopItem.setChecked(this.preferences.isAutoStartStopWithActivity());
        this.keepScreenOnItem.setChecked(this.preferences.isKeepScreenOn());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that recreation restores the same premium flag through the
        // onRestoreInstanceState call in onCreate.
        outState.putBoolean("isPremium", this.premium);
    }
}
