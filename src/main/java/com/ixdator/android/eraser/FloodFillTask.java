/*
 * Works on three threads in turn. The constructor copies the width x height region at (left, top)
 * out of the mask on the calling thread. The native fill then edits that array in the background.
 * Finally onPostExecute writes the array back and records a history entry.
 */
package com.ixdator.android.eraser;

import android.os.AsyncTask;

// The auto eraser: flood-fills the visible region of the mask from the cursor in native code,
// then makes the result one eraser history entry.
final class FloodFillTask extends AsyncTask<Void, Void, Void> {
	final EraserActivity activity;
	final int width;
	final int y;
	final int top;
	final int x;
	final int left;
	final int height;
	final int[] colors;

	FloodFillTask(EraserActivity activity, int width, int y, int top, int x, int left, int height) {
		this.activity = activity;
		this.width = width;
		this.y = y;
		this.top = top;
		this.x = x;
		this.left = left;
		this.height = height;
		this.colors = new int[width * height];
		// The stride equals width, so row r of the region starts at colors[r * width].
		activity.maskBitmap.getPixels(this.colors, 0, width, left, top, width, height);
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The seed is relative to the region: cursor x 60 in a region starting at left 25 seeds
		// column 35. The array is changed in place and written back afterwards.
		this.activity.nativeFloodFill(this.colors, this.width, this.height, this.x - this.left, this.y - this.top);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		this.activity.maskBitmap.setPixels(this.colors, 0, this.width, this.left, this.top, this.width, this.height);
		// Pushed after setPixels, so the entry holds the filled pixels.
		this.activity.pushEraserHistory();
		this.activity.imageView.invalidate();
	}
}
