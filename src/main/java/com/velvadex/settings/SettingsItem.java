/*
 * Builds one row of the settings screen from an inflated layout and exposes its title, detail text
 * and icon through the row's views. Click handling goes through setOnClickListener. For a premium
 * row without access, it swaps the caller's listener for an upgrade prompt. Choosing upgrade
 * finishes the settings activity with a result carrying premiumUpgradeRequested, for the starting
 * activity to act on. Subclasses pick the layout through the protected constructor.
 */
package com.velvadex.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvadex.R;

public class SettingsItem {
    /**
     * Used to load icon resources and to return the upgrade result.
     */
    private SettingsActivity activity;
    private View itemView;
    /**
     * Both flags are fixed at construction, so granting access later does not change a row already
     * built.
     */
    private boolean premium = false;
    private boolean unlocked = false;

    /**
     * The layout must contain the title TextView, since setTitle runs here. The detail, image and
     * switch views are looked up only when their methods are called.
     */
    protected SettingsItem(SettingsActivity activity, String title, int viewRes,
            boolean premiumFeature, boolean premiumAccess) {
        this.activity = activity;
        this.premium = premiumFeature;
        this.unlocked = premiumAccess;
        itemView = View.inflate(activity, viewRes, null);
        setTitle(title);
    }

    public SettingsItem(SettingsActivity activity, String title, boolean premiumFeature,
            boolean premiumAccess) {
        this(activity, title, R.layout.settings_item_view, premiumFeature, premiumAccess);
    }

    public void setIconRes(int id) {
        Drawable icon = VectorDrawableCompat.create(activity.getResources(), id, null);
        setIcon(icon);
    }

    public void setIcon(Drawable icon) {
        ImageView imageView = itemView.findViewById(R.id.settings_item_view_image);
        // A null icon hides the image view, so the row leaves no empty space for it.
        imageView.setVisibility(icon != null ? View.VISIBLE : View.GONE);
        imageView.setImageDrawable(icon);
    }

    public void setOnClickListener(View.OnClickListener l) {
        // For a locked premium row the given listener is discarded, not stored, so the row cannot
        // later switch to it.
        if (premium && !unlocked) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(itemView.getContext());
                    dialog.setTitle(R.string.premium_feature);
                    dialog.setMessage(R.string.premium_feature_message);
                    dialog.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent();
                            intent.putExtra("premiumUpgradeRequested", true);
                            // The result is set before finish so it reaches the activity that
                            // started the settings screen for a result.
                            SettingsItem.this.activity.setResult(Activity.RESULT_OK, intent);
                            SettingsItem.this.activity.finish();
                            dialog.dismiss();
                        }
                    });
                    dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialogWindow = dialog.create();
                    dialogWindow.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    dialogWindow.show();
                }
            });
        }
        else {
            itemView.setOnClickListener(l);
        }
    }

    public View getView() {
        return itemView;
    }

    public void setTitle(String title) {
        TextView textView = itemView.findViewById(R.id.settings_item_view_text);
        textView.setText(title);
    }

    public String getTitle() {
        TextView textView = itemView.findViewById(R.id.settings_item_view_text);
        return textView.getText().toString();
    }

    public void setDetail(String detail) {
        TextView textView = itemView.findViewById(R.id.settings_item_view_detail);
        // A null detail hides the line and stores an empty string, so getDetail afterwards returns
        // an empty string rather than null.
        if (detail != null) {
            textView.setVisibility(View.VISIBLE);
        }
        else {
            textView.setVisibility(View.GONE);
            detail = "";
        }

        textView.setText(detail);
    }

    public String getDetail() {
        TextView textView = itemView.findViewById(R.id.settings_item_view_detail);
        return textView.getText().toString();
    }
}
