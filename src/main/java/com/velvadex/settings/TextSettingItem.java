/*
 * A settings item whose text detail is edited through a dialog. Tapping it opens an edit field
 * with the given input type, prefilled with the current detail. OK stores the typed value as the
 * new detail. When validate is true, HotspotUtils.validatePort must accept the value first.
 */
package com.velvadex.settings;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.velvadex.HotspotUtils;
import com.velvadex.R;

public class TextSettingItem extends SettingsItem {

    public TextSettingItem(final SettingsActivity activity, String title, final int inputType, final boolean validate, boolean premiumFeature, boolean premiumAccess) {
        super(activity, title, R.layout.settings_item_view, premiumFeature, premiumAccess);
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(TextSettingItem.this.getTitle());
                View dialogView = View.inflate(activity, R.layout.edit_text_dialog_view, null);
                final EditText text = dialogView.findViewById(R.id.edit_text_dialog_value);
                text.setInputType(inputType);
                String current = TextSettingItem.this.getDetail();
                text.setText(TextSettingItem.this.getDetail());
                // Selecting from 0 to the length of the current text makes the first keystroke
                // replace the whole value; for "8080" all four characters are selected.
                text.setSelection(0, current.length());
                builder.setView(dialogView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = text.getText().toString();
                        // If validation fails, setDetail is skipped and the detail keeps its old
                        // value.
                        if (!validate || HotspotUtils.validatePort(activity, value)) {
                            TextSettingItem.this.setDetail(value);
                            dialog.dismiss();
                        }
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = builder.create();
                // Resize mode shrinks the dialog when the soft keyboard opens, so the edit field
                // stays visible.
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                alertDialog.show();
            }
        });
    }
}
