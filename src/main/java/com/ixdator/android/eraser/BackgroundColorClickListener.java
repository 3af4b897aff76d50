/*
 * On each click, flips the activity's brightBackground flag and then asks the activity to repaint
 * the backdrop, which reads the flag just set.
 */
package com.ixdator.android.eraser;

import android.view.View;

// Toggles the bright and the dark background behind transparent parts.
final class BackgroundColorClickListener implements View.OnClickListener {
	final EraserActivity activity;

	BackgroundColorClickListener(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		this.activity.brightBackground = !this.activity.brightBackground;
		this.activity.updateBackgroundColor();
	}
}
