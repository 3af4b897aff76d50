/*
 * Removes history entries in two steps. discard pops keys off the front of a list on the calling
 * thread and starts one task per key. Each task's background step then drops the bitmap from the
 * memory cache and deletes its PNG file.
 */
package com.ixdator.android.eraser;

import android.os.AsyncTask;

import java.util.ArrayList;

// Drops a discarded history entry from the cache and deletes it from storage.
final class DiscardHistoryTask extends AsyncTask<Void, Void, Void> {
	final EraserActivity activity;
	final String key;

	DiscardHistoryTask(EraserActivity activity, String key) {
		this.activity = activity;
		this.key = key;
	}

	// Discards the newest entries of a history list until it holds the given number.
	static void discard(EraserActivity activity, ArrayList keys, int remaining) {
		// Example: with five keys and remaining 1, four tasks start and only the key at the end of
		// the list is left.
		while (keys.size() > remaining) {
			// The key leaves the list at once, before its file is deleted.
			new DiscardHistoryTask(activity, (String)keys.remove(0)).execute();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		this.activity.bitmapCache.remove(this.key);
		HistoryStorage.delete(HistoryStorage.getPath(this.activity, this.key));
		return null;
	}
}
