/*
 * Completes an extractor redo once LoadHistoryTask has read the entry. The marker layer is cleared
 * and redrawn from it, the key moves from the redo list to the front of the undo list, and the
 * cut-out is recomputed from the restored marks.
 */
package com.ixdator.android.eraser;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;

// Redo when the extractor entry to redo is not cached: it is read back from storage by its key.
final class ExtractorRedoTask extends LoadHistoryTask {

	ExtractorRedoTask(EraserActivity activity, String key) {
		super(activity, key);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			this.activity.markerCanvas.drawColor(Color.BLACK, Mode.CLEAR);
			this.activity.markerCanvas.drawBitmap(bitmap, 0, 0, null);
			this.activity.imageView.invalidate();

			this.activity.extractorUndoList.add(0, this.key);
			this.activity.extractorRedoList.remove(this.key);
		}
		this.activity.updateExtractorUndoRedoButtons(true);
		// Runs even when loading failed, so the view matches whatever marks are present.
		this.activity.refreshExtractorView();
	}
}
