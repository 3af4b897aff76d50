package com.ixdator.android.eraser;

import android.graphics.Bitmap;
import android.os.AsyncTask;

// Saves a new eraser history entry to storage, then re-enables undo/redo.
final class SaveEraserHistoryTask extends AsyncTask<Void, Void, Void> {
	final EraserActivity activity;
	final Bitmap bitmap;
	final String key;

	SaveEraserHistoryTask(EraserActivity activity, Bitmap bitmap, String key) {
		this.activity = activity;
		this.bitmap = bitmap;
		this.key = key;
	}

	@Override
	protected Void doInBackground(Void... params) {
		HistoryStorage.saveBitmap(this.bitmap, HistoryStorage.getPath(this.activity, this.key));
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// A new entry ends what could be redone.
		while (this.activity.redoList.size() > 0) {
			new DiscardHistoryTask(this.activity, (String)this.activity.redoList.remove(0)).execute();
		}
		this.activity.updateUndoRedoButtons(true);
	}
}
