package com.velvadex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velvadex.settings.SettingsActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the phone's screens as a person would.
 */
public class Screens {

	public static ActivityController<MainActivity> launchMain(Intent intent) {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		Device.runServices();
		return main;
	}

	/** Presses Settings on the start screen and opens the settings screen it asks for. */
	public static ActivityController<SettingsActivity> openSettings(MainActivity main) {
		main.findViewById(R.id.main_activity_settings).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
	}

	/** The settings row whose title is the string titleId. */
	public static View row(Activity settings, int titleId) {
		ViewGroup container = settings.findViewById(R.id.settings_activity_container);
		for (int i = 0; i < container.getChildCount(); i++) {
			TextView title = container.getChildAt(i).findViewById(R.id.settings_item_view_text);
			if (title != null && title.getText().toString().equals(settings.getString(titleId))) {
				return container.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + settings.getString(titleId));
	}

	public static AlertDialog dialog() {
		Device.idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types the values into the dialog's fields and presses OK. */
	public static void fill(Dialog dialog, int[] fields, String... values) {
		for (int i = 0; i < fields.length; i++) {
			((EditText) dialog.findViewById(fields[i])).setText(values[i]);
		}
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
	}

	/** Leaves the settings screen, which saves them. */
	public static void leave(ActivityController<? extends Activity> screen) {
		screen.get().finish();
		screen.pause().stop().destroy();
	}
}
