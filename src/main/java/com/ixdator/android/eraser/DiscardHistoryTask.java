package com.ixdator.android.eraser;

import android.os.AsyncTask;

// Drops a discarded history entry from the cache and deletes it from storage.
final class DiscardHistoryTask extends AsyncTask<Void, Void, Void> {
	final EraserActivity activity;
	final String key;

	DiscardHistoryTask(EraserActivity activity, String key) {
		this.activity = activity;
		this.key = key;
	}

	@Override
	protected Void doInBackground(Void... params) {
		this.activity.bitmapCache.remove(this.key);
		HistoryStorage.delete(HistoryStorage.getPath(this.activity, this.key));
		return null;
	}
}
