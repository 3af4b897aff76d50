/*
 * Only the file read and the caching run in the background. Subclasses get the bitmap in
 * onPostExecute on the main thread, where they redraw and move keys between lists.
 */
package com.ixdator.android.eraser;

import android.graphics.Bitmap;
import android.os.AsyncTask;

// Reads a history entry that the cache lacks back from storage by its key and re-caches it; the
// undo and redo tasks then draw it as the cached paths do.
abstract class LoadHistoryTask extends AsyncTask<Void, Void, Bitmap> {
	final EraserActivity activity;
	final String key;

	LoadHistoryTask(EraserActivity activity, String key) {
		this.activity = activity;
		this.key = key;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap bitmap = HistoryStorage.loadBitmap(HistoryStorage.getPath(this.activity, this.key));
		// A failed read caches nothing and hands null on, and the subclasses then skip their list
		// changes.
		if (bitmap != null) {
			this.activity.bitmapCache.put(this.key, bitmap);
		}
		return bitmap;
	}
}
