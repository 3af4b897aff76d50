/*
 * Keeps history bitmaps in memory under their keys and evicts the least recently used ones once
 * their total size passes maxSize.
 */
package com.ixdator.android.eraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

// The history bitmaps by key, sized in bytes.
public class BitmapLruCache extends LruCache<String, Bitmap> {

	BitmapLruCache(Context context, int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		// Each entry weighs its pixel bytes, so maxSize is a byte budget; for example, a 200 x 100
		// ARGB_8888 bitmap weighs 80000.
		return bitmap.getByteCount();
	}
}
