/*
 * Draws the mask bitmap under a scale-and-translate transform. In restore mode a faded original
 * goes beneath it, and in modes 5 and up a half-transparent marker layer goes on top; the tool
 * cursor is drawn last, in view pixels. fit sets the transform whenever the size or the bitmaps
 * change, and handleTouch updates it. The getters invert the transform so the activity can turn
 * the cursor into image pixels. The activity feeds in mode, restore flag, offset and size through
 * setters that do not redraw, so callers invalidate.
 */
package com.ixdator.android.eraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

// Shows the edited photo fitted into the view, zoomed and moved by handleTouch, with the cursor
// of the selected tool, and maps the cursor to image pixels.
// Modes: 1 auto, 2 manual, 3 repair, 4 zoom, 5 extractor keep, 6 remove, 7 unselect, 8 zoom.
public class EraserImageView extends View {
	Bitmap imageBitmap;
	/**
	 * Shown only in restore mode, so erased areas reveal what repairing would bring back.
	 */
	Bitmap originalBitmap;
	Bitmap markerBitmap;
	int mode;
	boolean restoreMode;
	/**
	 * Distance in dip that the cursor stands above the finger; it is turned into pixels only when
	 * the cursor moves.
	 */
	double cursorOffsetDip;
	double cursorSizeDip;
	double cursorX;
	double cursorY;
	/**
	 * Stays false until the first moveCursor, so no cursor is drawn before a touch.
	 */
	boolean cursorShown = false;

	// Image pixel (x, y) shows at (translateX + x * scale, translateY + y * scale).
	double scale = 1;
	double translateX;
	double translateY;
	double lastFocusX;
	double lastFocusY;
	double lastSpan;

	/**
	 * Pixels per dip, used for every conversion from dip to pixels here.
	 */
	final float density;
	final Paint restorePaint = new Paint();
	final Paint markerPaint = new Paint();
	final Paint cursorPaint = new Paint();

	public EraserImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.density = context.getResources().getDisplayMetrics().density;
		// An alpha of 80 out of 255 draws the original at about a third of full opacity.
		this.restorePaint.setAlpha(80);
		this.markerPaint.setAlpha(128);
		this.cursorPaint.setColor(Color.MAGENTA);
		this.cursorPaint.setStyle(Paint.Style.STROKE);
		this.cursorPaint.setStrokeWidth(2 * this.density);
		this.cursorPaint.setAntiAlias(true);
	}

	/**
	 * Refits, since the new image may have other dimensions.
	 */
	final void setBitmaps(Bitmap imageBitmap, Bitmap originalBitmap, Bitmap markerBitmap) {
		this.imageBitmap = imageBitmap;
		this.originalBitmap = originalBitmap;
		this.markerBitmap = markerBitmap;
		this.fit();
	}

	/**
	 * Only the original changes, so the zoom is kept and a redraw is enough.
	 */
	final void setOriginalBitmap(Bitmap originalBitmap) {
		this.originalBitmap = originalBitmap;
		this.invalidate();
	}

	final void setMode(int mode) {
		this.mode = mode;
	}

	final void setRestoreMode(boolean restoreMode) {
		this.restoreMode = restoreMode;
	}

	final void setCursorOffsetDip(double cursorOffsetDip) {
		this.cursorOffsetDip = cursorOffsetDip;
	}

	final void setCursorSizeDip(double cursorSizeDip) {
		this.cursorSizeDip = cursorSizeDip;
	}

	// The cursor stands the offset above the touch point.
	final void moveCursor(double x, double y) {
		this.cursorX = x;
		// Example: an offset of 90 dip at density 2 puts the cursor 180 pixels above the touch.
		this.cursorY = y - this.cursorOffsetDip * this.density;
		this.cursorShown = true;
	}

	final double getCursorPointXOnImage() {
		// Inverts the transform: cursorX 100 with translateX 0 and scale 2 gives image x 50.
		return (this.cursorX - this.translateX) / this.scale;
	}

	final double getCursorPointYOnImage() {
		return (this.cursorY - this.translateY) / this.scale;
	}

	final double getCursorRadiusOnImage() {
		// The radius goes from dip to view pixels to image pixels: 30 dip at density 2 and scale 2
		// is 15 image pixels.
		return this.cursorSizeDip * this.density / this.scale;
	}

	// The part of the image inside the view, in image pixels; null before an image is set.
	final Rect getVisibleRectOnImage() {
		if (this.imageBitmap == null) {
			return null;
		}
		// Maps the view edges into image pixels, rounding outward so partly shown pixels count.
		Rect rect = new Rect(
				(int)Math.floor(-this.translateX / this.scale),
				(int)Math.floor(-this.translateY / this.scale),
				(int)Math.ceil((this.getWidth() - this.translateX) / this.scale),
				(int)Math.ceil((this.getHeight() - this.translateY) / this.scale));
		// Clamps the rect to the bitmap. Example: translateX -50, scale 2 and width 400 give 25 to
		// 225, clamped to 25 to 200. When no part of the image is in view, the rect is empty
		// rather than null.
		if (!rect.intersect(0, 0, this.imageBitmap.getWidth(), this.imageBitmap.getHeight())) {
			rect.setEmpty();
		}
		return rect;
	}

	// One finger moves the image; two pinch to zoom around their middle and move it along.
	final boolean handleTouch(MotionEvent e) {
		int action = e.getActionMasked();
		// On ACTION_POINTER_UP the lifted finger is left out, so the stored focus already matches
		// the fingers that stay and the next move does not jump.
		int lifted = action == MotionEvent.ACTION_POINTER_UP ? e.getActionIndex() : -1;
		double focusX = 0;
		double focusY = 0;
		int count = 0;
		for (int i = 0; i < e.getPointerCount(); i++) {
			if (i != lifted) {
				focusX += e.getX(i);
				focusY += e.getY(i);
				count++;
			}
		}
		focusX /= count;
		focusY /= count;
		// Span is the mean distance of the fingers from their focus; with one finger it is 0.
		double span = 0;
		for (int i = 0; i < e.getPointerCount(); i++) {
			if (i != lifted) {
				span += Math.hypot(e.getX(i) - focusX, e.getY(i) - focusY) / count;
			}
		}
		if (action == MotionEvent.ACTION_MOVE) {
			this.translateX += focusX - this.lastFocusX;
			this.translateY += focusY - this.lastFocusY;
			// Zooms only with two or more fingers and a nonzero span on both events, which keeps
			// the division defined.
			if (count > 1 && this.lastSpan > 0 && span > 0) {
				// Rescales about the focus so the image point under it stays put. Example: fingers
				// at 120 and 200 moving to 80 and 240 keep focus 160, and span 40 becomes 80, so
				// the factor is 2.
				double factor = span / this.lastSpan;
				this.translateX = focusX - (focusX - this.translateX) * factor;
				this.translateY = focusY - (focusY - this.translateY) * factor;
				this.scale *= factor;
			}
			this.invalidate();
		}
		// Stored on every event, down and up included, so each move is measured against the event
		// just before it.
		this.lastFocusX = focusX;
		this.lastFocusY = focusY;
		this.lastSpan = span;
		return true;
	}

	final void fit() {
		if (this.imageBitmap != null && this.getWidth() > 0 && this.getHeight() > 0) {
			// Picks the largest scale that fits the whole image, then centres it. Example: a 200 x
			// 100 image in a 400 x 600 view gets scale 2, translateX 0 and translateY 200.
			this.scale = Math.min((double)this.getWidth() / this.imageBitmap.getWidth(),
					(double)this.getHeight() / this.imageBitmap.getHeight());
			this.translateX = (this.getWidth() - this.imageBitmap.getWidth() * this.scale) / 2;
			this.translateY = (this.getHeight() - this.imageBitmap.getHeight() * this.scale) / 2;
		}
		this.invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Every size change refits, which discards any zoom and pan.
		this.fit();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (this.imageBitmap == null) {
			return;
		}
		canvas.save();
		canvas.translate((float)this.translateX, (float)this.translateY);
		canvas.scale((float)this.scale, (float)this.scale);
		// The original goes underneath, so it shows only where the image is transparent.
		if (this.restoreMode && this.originalBitmap != null) {
			canvas.drawBitmap(this.originalBitmap, 0, 0, this.restorePaint);
		}
		canvas.drawBitmap(this.imageBitmap, 0, 0, null);
		if (this.mode >= 5 && this.markerBitmap != null) {
			canvas.drawBitmap(this.markerBitmap, 0, 0, this.markerPaint);
		}
		canvas.restore();
		if (this.cursorShown && this.mode != 4 && this.mode != 8) {
			float x = (float)this.cursorX;
			float y = (float)this.cursorY;
			// The auto tool shows a crosshair with 12 dip arms; every other tool shows a circle of
			// the brush radius, whose size does not change with zoom.
			if (this.mode == 1) {
				float arm = 12 * this.density;
				canvas.drawLine(x - arm, y, x + arm, y, this.cursorPaint);
				canvas.drawLine(x, y - arm, x, y + arm, this.cursorPaint);
			}
			else {
				canvas.drawCircle(x, y, (float)(this.cursorSizeDip * this.density), this.cursorPaint);
			}
		}
	}
}
