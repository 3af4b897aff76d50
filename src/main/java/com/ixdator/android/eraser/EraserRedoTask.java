/*
 * Completes a redo once LoadHistoryTask has read the entry. The mask is cleared and redrawn from
 * the loaded bitmap, and the key moves from the redo list to the front of the undo list.
 */
package com.ixdator.android.eraser;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;

// Redo when the eraser entry to redo is not cached: it is read back from storage by its key.
final class EraserRedoTask extends LoadHistoryTask {

	EraserRedoTask(EraserActivity activity, String key) {
		super(activity, key);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			// Clears first, since otherwise transparent pixels in the loaded bitmap would let the
			// old pixels show through.
			this.activity.maskCanvas.drawColor(Color.BLACK, Mode.CLEAR);
			this.activity.maskCanvas.drawBitmap(bitmap, 0, 0, null);
			this.activity.imageView.invalidate();

			this.activity.undoList.add(0, this.key);
			this.activity.redoList.remove(this.key);
		}
		// The buttons come back even when loading failed and the lists were left as they were.
		this.activity.updateUndoRedoButtons(true);
	}
}
