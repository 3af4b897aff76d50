/*
 * Runs after SaveHistoryTask's background write. On the main thread, it empties the extractor redo
 * list, deleting each file, and turns the extractor's undo and redo buttons back on.
 */
package com.ixdator.android.eraser;

import android.graphics.Bitmap;

// Saves a new extractor history entry to storage, then re-enables the extractor's undo/redo.
final class SaveExtractorHistoryTask extends SaveHistoryTask {

	SaveExtractorHistoryTask(EraserActivity activity, Bitmap bitmap, String key) {
		super(activity, bitmap, key);
	}

	@Override
	protected void onPostExecute(Void result) {
		// A new entry ends what could be redone.
		DiscardHistoryTask.discard(this.activity, this.activity.extractorRedoList, 0);
		this.activity.updateExtractorUndoRedoButtons(true);
	}
}
