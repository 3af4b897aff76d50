/*
 * Completes an extractor undo. The loaded previous marks replace the marker layer, the entry being
 * left moves from the front of the undo list to the front of the redo list, and the buttons and
 * cut-out are refreshed.
 */
package com.ixdator.android.eraser;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;

// Undo when the previous extractor entry is not cached: it is read back from storage by its key.
final class ExtractorUndoTask extends LoadHistoryTask {

	ExtractorUndoTask(EraserActivity activity, String key) {
		super(activity, key);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			// Clears first, so pixels left transparent by the loaded marks do not keep the old
			// marks.
			this.activity.markerCanvas.drawColor(Color.BLACK, Mode.CLEAR);
			this.activity.markerCanvas.drawBitmap(bitmap, 0, 0, null);
			this.activity.imageView.invalidate();

			// Index 0 is the entry being left; removing it puts the loaded entry at the front of
			// the undo list.
			String currentKey = (String)this.activity.extractorUndoList.get(0);
			this.activity.extractorRedoList.add(0, currentKey);
			this.activity.extractorUndoList.remove(currentKey);
		}
		this.activity.updateExtractorUndoRedoButtons(true);
		this.activity.refreshExtractorView();
	}
}
