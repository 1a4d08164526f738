/*
 * A switch setting that holds a username and password alongside its on/off state. Tapping it while
 * off opens a login dialog prefilled with the stored values. OK turns the switch on and stores
 * what was typed, while Cancel changes nothing. Tapping it while on turns it off without clearing
 * the stored credentials, so they prefill the dialog next time. SettingsActivity moves the
 * credentials to and from storage through the getters and setters.
 */
package com.velvadex.settings;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.velvadex.R;

public class PasswordSettingItem extends SwitchSettingsItem {

    /**
     * Empty by default, so the dialog fields start blank until a value is set.
     */
    private String username = "";
    private String password = "";

    public PasswordSettingItem(final SettingsActivity activity, String title, boolean premiumFeature, boolean premiumAccess) {
        super(activity, title, R.layout.switch_settings_item_view, premiumFeature, premiumAccess);
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PasswordSettingItem.this.isChecked()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(PasswordSettingItem.this.getTitle());
                    View dialogView = View.inflate(activity, R.layout.login_dialog_view, null);
                    final EditText userText = dialogView.findViewById(R.id.login_dialog_view_user);
                    final EditText passwordText = dialogView.findViewById(R.id.login_dialog_view_password);
                    userText.setText(PasswordSettingItem.this.username);
                    passwordText.setText(PasswordSettingItem.this.password);
                    builder.setView(dialogView);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Through this listener, the switch is turned on only here, after OK,
                            // together with the typed credentials.
                            PasswordSettingItem.this.setChecked(true);
                            PasswordSettingItem.this.username = userText.getText().toString();
                            PasswordSettingItem.this.password = passwordText.getText().toString();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    // Resize mode shrinks the dialog window when the soft keyboard opens, so both
                    // fields stay visible.
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    alertDialog.show();
                } else {
                    // Turning the switch off leaves username and password as they are.
                    PasswordSettingItem.this.setChecked(false);
                }
            }
        });
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
