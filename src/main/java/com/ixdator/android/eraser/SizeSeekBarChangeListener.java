/*
 * Sends the progress to autoThreshold or to manualSizeDip, depending on whether the auto button is
 * selected. Either way the value label is refreshed and the view redrawn.
 */
package com.ixdator.android.eraser;

import android.widget.SeekBar;

// The size slider: the auto threshold while the auto tool is selected, else the size of the
// eraser, repair and extractor marker brush.
final class SizeSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
	final EraserActivity activity;

	SizeSeekBarChangeListener(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (this.activity.autoButton.isSelected()) {
			this.activity.autoThreshold = progress;
		}
		else {
			this.activity.manualSizeDip = progress;
			// Only this branch changes the cursor circle; a threshold change leaves it as it is.
			this.activity.imageView.setCursorSizeDip(progress);
		}
		this.activity.updateSeekBarValue();
		this.activity.imageView.invalidate();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
