/*
 * Completes an undo once LoadHistoryTask has read the previous entry. The mask is cleared and
 * redrawn from it, and the entry being left moves from the front of the undo list to the front of
 * the redo list.
 */
package com.ixdator.android.eraser;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;

// Undo when the previous eraser entry is not cached: it is read back from storage by its key.
final class EraserUndoTask extends LoadHistoryTask {

	EraserUndoTask(EraserActivity activity, String key) {
		super(activity, key);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			this.activity.maskCanvas.drawColor(Color.BLACK, Mode.CLEAR);
			this.activity.maskCanvas.drawBitmap(bitmap, 0, 0, null);
			this.activity.imageView.invalidate();

			// Index 0 is the entry being left; removing it puts the next entry at the front of the
			// undo list.
			String currentKey = (String)this.activity.undoList.get(0);
			this.activity.redoList.add(0, currentKey);
			this.activity.undoList.remove(currentKey);
		}
		// The buttons come back even when loading failed and nothing moved.
		this.activity.updateUndoRedoButtons(true);
	}
}
