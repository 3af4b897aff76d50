/*
 * Writes the mask bitmap to a fixed PNG in the app's files folder. It then returns that file's Uri
 * with RESULT_OK and finishes.
 */
package com.ixdator.android.eraser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// Saves the cut-out as a PNG, hands its Uri back to the caller and closes the screen.
final class DoneClickListener implements View.OnClickListener {
	final EraserActivity activity;

	DoneClickListener(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The name never changes, so each Done overwrites the previous result.
		File file = new File(this.activity.getFilesDir(), "eraser-result.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			this.activity.maskBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			// If the write fails, no result is set and the screen stays open.
			return;
		}
		this.activity.setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		this.activity.finish();
	}
}
