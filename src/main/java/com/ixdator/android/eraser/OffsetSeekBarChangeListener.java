/*
 * Copies the slider's progress straight into the cursor offset in dip and redraws. The offset
 * applies from the next moveCursor, because the cursor position is only computed there.
 */
package com.ixdator.android.eraser;

import android.widget.SeekBar;

// The offset slider moves the cursor above the finger.
final class OffsetSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
	final EraserActivity activity;

	OffsetSeekBarChangeListener(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		this.activity.imageView.setCursorOffsetDip(progress);
		this.activity.imageView.invalidate();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
