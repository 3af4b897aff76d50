/*
 * runWaterShed runs in the background. Once it returns, the image view is redrawn on the main
 * thread to show the new mask.
 */
package com.ixdator.android.eraser;

import android.os.AsyncTask;

// Runs the watershed of the extractor's marks off the main thread, then shows the cut-out.
final class UpdateExtractorTask extends AsyncTask<Void, Void, Boolean> {
	final EraserActivity activity;

	UpdateExtractorTask(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return this.activity.runWaterShed();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		this.activity.imageView.invalidate();
	}
}
