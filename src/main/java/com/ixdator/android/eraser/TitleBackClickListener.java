/*
 * Hands the click to showExitDialog, whose confirm and cancel listeners decide whether the screen
 * closes.
 */
package com.ixdator.android.eraser;

import android.view.View;

// The title button asks, as the Back key does, whether to stop editing.
final class TitleBackClickListener implements View.OnClickListener {
	final EraserActivity activity;

	TitleBackClickListener(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		this.activity.showExitDialog();
	}
}
