/*
 * Adds an on/off switch to a settings row. The state lives in the view's SwitchCompat, which
 * setChecked and isChecked look up on every call.
 */
package com.velvadex.settings;

import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.velvadex.R;

public class SwitchSettingsItem extends SettingsItem {
    /**
     * For subclasses: uses the layout they pass and installs no listener, leaving click handling
     * to them.
     */
    protected SwitchSettingsItem(SettingsActivity activity, String title, int viewRes,
            boolean premiumFeature, boolean premiumAccess) {
        super(activity, title, viewRes, premiumFeature, premiumAccess);
    }

    public SwitchSettingsItem(SettingsActivity activity, String title, boolean premiumFeature,
            boolean premiumAccess) {
        super(activity, title, R.layout.switch_settings_item_view, premiumFeature, premiumAccess);

        // Tapping anywhere on the row flips the switch. For a locked premium row, the premium
        // prompt is installed instead.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SwitchCompat)getView().findViewById(R.id.settings_item_view_switch)).toggle();
            }
        });
    }

    public void setChecked(boolean checked) {
        ((SwitchCompat)getView().findViewById(R.id.settings_item_view_switch)).setChecked(checked);
    }

    public boolean isChecked() {
        return ((SwitchCompat)getView().findViewById(R.id.settings_item_view_switch)).isChecked();
    }
}
