/*
 * Does all its work in onPreExecute, on the main thread. It trims both extractor lists through
 * DiscardHistoryTask, clears the marker layer, refreshes the extractor buttons and nulls
 * extractorBaseBitmap.
 */
package com.ixdator.android.eraser;

import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.os.AsyncTask;

// Resets the extractor for its next use once its cut-out is applied: the marks are cleared, its
// history goes back to the initial entry (the others are deleted from storage), and the next
// entry takes its base from the image as it is then.
final class ExitExtractorTask extends AsyncTask<Void, Void, Void> {
	final EraserActivity activity;

	ExitExtractorTask(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		// The oldest entry is the initial one, with no marks.
		DiscardHistoryTask.discard(this.activity, this.activity.extractorUndoList, 1);
		// Every redo key goes, and its file is deleted.
		DiscardHistoryTask.discard(this.activity, this.activity.extractorRedoList, 0);
		// The image view holds this same bitmap, so after the redraw it shows no marks.
		this.activity.markerCanvas.drawColor(Color.BLACK, Mode.CLEAR);
		this.activity.updateExtractorUndoRedoButtons(true);
		this.activity.extractorBaseBitmap = null;
		this.activity.imageView.invalidate();
	}

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}
}
