/*
 * Runs after SaveHistoryTask's background write. On the main thread, it empties the eraser redo
 * list, deleting each file, and turns the undo and redo buttons back on.
 */
package com.ixdator.android.eraser;

import android.graphics.Bitmap;

// Saves a new eraser history entry to storage, then re-enables undo/redo.
final class SaveEraserHistoryTask extends SaveHistoryTask {

	SaveEraserHistoryTask(EraserActivity activity, Bitmap bitmap, String key) {
		super(activity, bitmap, key);
	}

	@Override
	protected void onPostExecute(Void result) {
		// A new entry ends what could be redone.
		DiscardHistoryTask.discard(this.activity, this.activity.redoList, 0);
		this.activity.updateUndoRedoButtons(true);
	}
}
