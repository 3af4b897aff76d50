package com.ixdator.android.eraser;

import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.os.AsyncTask;

import java.util.ArrayList;

// Resets the extractor for its next use once its cut-out is applied: the marks are cleared, its
// history goes back to the initial entry (the others are deleted from storage), and the next
// entry takes its base from the image as it is then.
final class ExitExtractorTask extends AsyncTask<Void, Void, Void> {
	final EraserActivity activity;
	final ArrayList<String> discarded = new ArrayList<String>();

	ExitExtractorTask(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		ArrayList undoList = this.activity.extractorUndoList;
		// The oldest entry is the initial one, with no marks.
		while (undoList.size() > 1) {
			this.discarded.add((String)undoList.remove(0));
		}
		while (this.activity.extractorRedoList.size() > 0) {
			this.discarded.add((String)this.activity.extractorRedoList.remove(0));
		}
		this.activity.extractorUndoCanvas.drawColor(Color.BLACK, Mode.CLEAR);
		this.activity.updateExtractorUndoRedoButtons(true);
		this.activity.extractorBaseBitmap = null;
		this.activity.imageView.invalidate();
	}

	@Override
	protected Void doInBackground(Void... params) {
		for (String key : this.discarded) {
			this.activity.bitmapCache.remove(key);
			HistoryStorage.delete(HistoryStorage.getPath(this.activity, key));
		}
		return null;
	}
}
