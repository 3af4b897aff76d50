/*
 * Provides static helpers. newKey makes a random UUID, getPath maps a key to history-<key>.png in
 * the cache folder, and the others write, read and delete that file. Every call blocks, and the
 * save, load and discard tasks make them in doInBackground.
 */
package com.ixdator.android.eraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

// The undo/redo history on storage: one PNG file a key, in the app's cache folder.
final class HistoryStorage {

	private HistoryStorage() {
	}

	static String newKey() {
		return UUID.randomUUID().toString();
	}

	static String getPath(Context context, String key) {
		return new File(context.getCacheDir(), "history-" + key + ".png").getPath();
	}

	static Bitmap loadBitmap(String path) {
		// Returns null for a missing or unreadable file, which the load tasks check.
		return BitmapFactory.decodeFile(path);
	}

	static void saveBitmap(Bitmap bitmap, String path) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality value is ignored and a reloaded entry matches pixel
			// for pixel.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			// The entry stays in the cache only.
		}
	}

	static void delete(String path) {
		new File(path).delete();
	}
}
