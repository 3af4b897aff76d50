/*
 * Compresses the given bitmap into history-<key>.png on the background thread while the main
 * thread goes on. Write failures are absorbed inside HistoryStorage, so onPostExecute runs either
 * way.
 */
package com.ixdator.android.eraser;

import android.graphics.Bitmap;
import android.os.AsyncTask;

// Saves a new history entry to storage; the eraser and extractor tasks then re-enable their
// undo/redo.
abstract class SaveHistoryTask extends AsyncTask<Void, Void, Void> {
	final EraserActivity activity;
	final Bitmap bitmap;
	final String key;

	SaveHistoryTask(EraserActivity activity, Bitmap bitmap, String key) {
		this.activity = activity;
		this.bitmap = bitmap;
		this.key = key;
	}

	@Override
	protected Void doInBackground(Void... params) {
		HistoryStorage.saveBitmap(this.bitmap, HistoryStorage.getPath(this.activity, this.key));
		return null;
	}
}
