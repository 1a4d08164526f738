/*
 * Adds a text-entry dialog to a switch row. Tapping an unchecked row opens an editor prefilled
 * with the row's detail text, and confirming stores the entry as the detail and checks the switch.
 * Tapping a checked row just unchecks it. An optional message, set through setMessage, is shown in
 * a second dialog after each accepted value. The row keeps no state of its own: the detail
 * TextView and the switch hold both the input and the stored result.
 */
package com.velvadex.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.velvadex.HotspotUtils;
import com.velvadex.R;

public class EditSettingsItem extends SwitchSettingsItem {
    /**
     * Text for the follow-up dialog. Null, the default, means no dialog follows an accepted value.
     */
    private String message = null;

    public EditSettingsItem(final SettingsActivity activity, String title, final int inputType,
            final boolean validate, boolean premiumFeature, boolean premiumAccess) {
        // The parent constructor installs a plain toggle listener, and the call below replaces it,
        // so a tap never flips the switch directly. For a locked premium item both calls install
        // the premium prompt instead.
        super(activity, title, premiumFeature, premiumAccess);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecking keeps the last detail text, so the editor opens with that value next
                // time.
                if (!isChecked()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(EditSettingsItem.this.getTitle());

                    View editTextDialogView = View.inflate(activity, R.layout.edit_text_dialog_view,
                            null);
                    final EditText editText = editTextDialogView.findViewById(R.id.edit_text_dialog_value);
                    editText.setInputType(inputType);
                    // Current value, fully selected in the edit field.
                    final String initialText = getDetail();

                    editText.setText(getDetail());
                    // If the detail was cleared with null, getDetail returns an empty string and
                    // the selection is the empty range 0 to 0.
                    editText.setSelection(0, initialText.length());
                    builder.setView(editTextDialogView);

                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String value = editText.getText().toString();
                            // With validate, the input is checked as a port whatever the
                            // inputType, and the switch and detail change only when validatePort
                            // accepts it.
                            if (!validate || HotspotUtils.validatePort(activity, value)) {
                                // The switch and detail are updated before the message dialog
                                // appears, so the row already shows the new value behind it.
                                setChecked(true);
                                setDetail(value);
                                showMessageDialog(activity);
                                dialog.dismiss();
                            }
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    dialog.show();
                }
                else {
                    setChecked(false);
                }
            }
        });
    }

    /**
     * Shows a one-button dialog with the stored message, and does nothing when setMessage was
     * never called or was given null.
     */
    private void showMessageDialog(Context context) {
        if (message != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialog.show();
        }
    }

    public void setMessage(String s) {
        message = s;
    }
}
