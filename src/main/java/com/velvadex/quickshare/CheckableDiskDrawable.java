/*
 * Stacks two layers into one drawable: a disk, green for multiple selection and grey otherwise,
 * with a white check mark.
 */
package com.velvadex.quickshare;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.graphics.drawable.VectorDrawableCompat;

import com.velvadex.R;

public class CheckableDiskDrawable extends LayerDrawable {
	public CheckableDiskDrawable(Context context, boolean multipleSelection) {
		// Array order sets drawing order, so the check mark is drawn over the disk.
		super(new Drawable[] {
			context.getResources().getDrawable(
					multipleSelection? R.drawable.disk_green : R.drawable.disk_grey),
			VectorDrawableCompat.create(context.getResources(), R.drawable.check_white, null)
		});
	}
}
