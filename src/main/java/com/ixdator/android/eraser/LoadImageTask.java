/*
 * The constructor takes the Uri from the launching Intent, and doInBackground decodes it.
 * onPostExecute then builds the activity's working bitmaps and canvases at the photo's size.
 * Whether undoList is empty decides between pushing first history entries and restoring saved
 * ones. After that the view gets the bitmaps, the saved tool choices are selected again, and only
 * at the end do the title and Done buttons become clickable, so they cannot act before the bitmaps
 * exist.
 */
package com.ixdator.android.eraser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

// Reads the photo given in the launching Intent and sets the screen up on it: afresh, or, after a
// recreation, with the newest saved eraser and extractor entries drawn back.
final class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
	final EraserActivity activity;
	final Uri uri;

	LoadImageTask(EraserActivity activity) {
		this.activity = activity;
		this.uri = activity.getIntent().getData();
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		// Without a Uri there is nothing to read; onPostExecute then closes the screen.
		if (this.uri == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decoded with an alpha channel, the same config as the layers built below.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		try (InputStream in = this.activity.getContentResolver().openInputStream(this.uri)) {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		EraserActivity activity = this.activity;
		if (bitmap == null) {
			// Finishes without a result when the photo could not be read.
			activity.finish();
			return;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		activity.originalBitmap = bitmap;
		// The mutable copy is what the tools edit and what Done saves, while originalBitmap keeps
		// the untouched photo that restore mode shows.
		activity.maskBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		activity.maskCanvas = new Canvas(activity.maskBitmap);
		// The repair and marker layers start fully transparent at the photo's size.
		activity.repairBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		activity.repairCanvas = new Canvas(activity.repairBitmap);
		activity.markerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		activity.markerCanvas = new Canvas(activity.markerBitmap);
		activity.imageRight = width;
		activity.imageBottom = height;

		// An empty undo list means a fresh start. A recreated activity already has keys, so its
		// newest entries are drawn back instead of new ones being added.
		if (activity.undoList.isEmpty()) {
			activity.pushEraserHistory();
			activity.pushExtractorHistory();
		}
		else {
			activity.restoreEraserHistory();
			activity.restoreExtractorHistory();
			activity.updateUndoRedoButtons(true);
			activity.updateExtractorUndoRedoButtons(true);
		}
		activity.imageView.setBitmaps(activity.maskBitmap, activity.originalBitmap, activity.markerBitmap);
		activity.imageView.setCursorSizeDip(activity.manualSizeDip);
		activity.selectTool(activity.selectedEraserButtonId, activity.selectedExtractorButtonId);
		if (activity.extractorActive) {
			activity.refreshExtractorView();
		}
		activity.titleAndBackButton.setClickable(true);
		activity.doneButton.setClickable(true);
	}
}
