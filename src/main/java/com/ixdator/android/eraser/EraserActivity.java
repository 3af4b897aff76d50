/*
 * Runs the photo eraser screen. A mask bitmap holds the kept image pixels, and the user edits it
 * by touch with one of five tools chosen by the bottom buttons; onTouch picks the stroke behaviour
 * by reading which button is selected. Manual strokes clear mask pixels, repair strokes paint
 * original pixels back, auto mode hands a cursor tap to an asynchronous flood fill, and the
 * extractor draws keep/remove marks on a separate marker bitmap that a native watershed turns into
 * a new mask. Each finished stroke is copied, cached under a fresh key, saved asynchronously and
 * pushed to the front of an undo list. Undo and redo move keys between paired lists, and the lists
 * and tool choices go into the instance Bundle.
 */
package com.ixdator.android.eraser;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.LruCache;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ads.mediation.sdk.Utils.LogUtils;
import com.ads.mediation.sdk.Utils.TSResourceUtil;
import com.ads.mediation.sdk.Views.TSBannerAdViewEx;
import com.perfect.photo.cut.editor.R;

import java.util.ArrayList;

public class EraserActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

	// JNI
	static {
		// The library must be loaded before either native method is called; the static initializer
		// does this once, when the class is first initialized.
		System.loadLibrary("eraser");
	}
	/**
	 * Called from runWaterShed, which passes two buffers of exactly width*height packed ARGB ints
	 * and afterwards copies data back into the mask.
	 */
	private native boolean nativeWaterShed(int[] data, int[] markerData, int width, int height);
	final native void nativeFloodFill(int[] colors, int width, int height, int x, int y);
	

	FrameLayout frameLayout;
	Button backgroundColorButton;
	EraserImageView imageView;
	LinearLayout extractorPanel;
	Button extractorKeepButton;
	Button extractorRemoveButton;
	Button extractorUnselectButton;
	Button extractorZoomButton;
	Button extractorUndoButton;
	Button extractorRedoButton;
	TextView seekBarTitle;
	SeekBar seekBar;
	TextView seekBarValue;
	Button undoButton;
	Button redoButton;
	Button extractorButton;
	Button autoButton;
	Button manualButton;
	Button repairButton;
	Button zoomButton;

	/**
	 * Maps history keys to bitmap snapshots; the eraser and extractor histories share this one
	 * cache, which is sized in onCreate.
	 */
	LruCache bitmapCache;
	/**
	 * Holds history keys, not bitmaps, newest first. Index 0 is the state currently on the mask,
	 * so a single entry means there is nothing to undo. Because only keys are kept, the list fits
	 * in the Bundle and survives recreation.
	 */
	ArrayList undoList;
	/**
	 * Keys of undone states, most recently undone first; redo always takes index 0.
	 */
	ArrayList redoList;

	/**
	 * Same layout as undoList and redoList, but for snapshots of the extractor's marker bitmap.
	 */
	ArrayList extractorUndoList;
	ArrayList extractorRedoList;

	/**
	 * Last stroke point in image coordinates, so each MOVE draws a segment from here to the new
	 * point.
	 */
	double previousX;
	double previousY;

	/**
	 * Stroke diameter in image pixels, captured on ACTION_DOWN as twice the cursor radius and kept
	 * for the rest of the stroke.
	 */
	double brushSize;
	int selectedEraserButtonId;
	int selectedExtractorButtonId;

	Bitmap originalBitmap;
	/**
	 * Manual strokes clear pixels here and repair strokes write original pixels back, so a pixel's
	 * alpha tells whether it is kept; floodFillAtCursor tests that alpha.
	 */
	Bitmap maskBitmap;
	Canvas maskCanvas;
	/**
	 * Scratch bitmap for repair strokes; on every repair event it is cleared and rebuilt for the
	 * dirty region before being copied into the mask.
	 */
	Bitmap repairBitmap;

	Canvas repairCanvas;

	/**
	 * Extractor marks: opaque blue for keep, red for remove, transparent for none. They are drawn
	 * with SRC or CLEAR, so a new mark replaces the old one instead of blending.
	 */
	Bitmap markerBitmap;
	Canvas markerCanvas;
	/**
	 * Base image the watershed reads; selectTool also hands it to the image view while the
	 * extractor is active, and confirmExtractor switches the view back to originalBitmap.
	 */
	Bitmap extractorBaseBitmap = null;
	Paint markerPaint;
	Paint manualPaint;
	Paint maskFilterPaint;
	Paint repairPaint;
	Paint srcInPaint;
	Paint srcPaint;
	Rect dirtyRect;

	double manualSizeDip;
	double autoThreshold;
	double imageRight;
	double imageBottom;
	Button titleAndBackButton;
	TextView offsetSeekBarTitle;
	SeekBar offsetSeekBar;

	long undoLimit = 10;

	
	boolean autoTouched = false;
	boolean extractorActive = false;
	/**
	 * Set by runWaterShed from the native result; confirmExtractor pushes an eraser history entry
	 * only when this is true, then resets it.
	 */
	boolean waterShedApplied = false;
	private boolean loaded = false;
	
	Button doneButton;
	
	private final String undoEraserKey = "KEY_OF_UNDO_ARRAY_LIST_ERASER"; 
	private final String redoEraserKey = "KEY_OF_REDO_ARRAY_LIST_ERASER";
	private final String undoExtractorKey = "KEY_OF_UNDO_ARRAY_LIST_EXTRACTOR"; 
	private final String redoExtractorKey = "KEY_OF_REDO_ARRAY_LIST_EXTRACTOR";
	private final String eraserWidthKey = "KEY_OF_ERASER_WIDTH_DIP";
	private final String autoThresholdKey = "KEY_OF_AUTO_THRESHOLD";
	private final String selectedEraserButtonKey = "KEY_OF_SELECTED_ERASER_BUTTON_ID";
	private final String selectedExtractorButtonKey = "KEY_OF_SELECTED_EXTRACTOR_BUTTON_ID";

	
	/**
	 * True from the moment a second pointer lands until the next ACTION_UP; while true,
	 * single-pointer events draw nothing.
	 */
	Boolean multiTouchActive = false;
	
	private TSBannerAdViewEx mAdBannerView;

	
	/**
	 * Applies one extractor sub-tool: it highlights the button, sets the image view's numeric mode
	 * and configures markerPaint. Keep and remove paint opaque blue or red with SRC so they
	 * overwrite earlier marks. Unselect keeps the last colour but switches to CLEAR, so its
	 * strokes erase marks. Zoom leaves markerPaint as it was and disables the sliders. An id
	 * matching none of the four buttons changes nothing.
	 */
	private void selectExtractorTool(int buttonId) {
		if (buttonId == this.extractorKeepButton.getId()) {
			this.selectedExtractorButtonId = buttonId;
			
			this.extractorKeepButton.setSelected(true);
			this.extractorRemoveButton.setSelected(false);
			this.extractorUnselectButton.setSelected(false);
			this.extractorZoomButton.setSelected(false);
			this.imageView.setMode(5);
			this.markerPaint.setColor(Color.BLUE);
			this.markerPaint.setXfermode(new PorterDuffXfermode(Mode.SRC));
			this.imageView.setRestoreMode(true);
			this.setSliderEnabled(true);
		}
		else if (buttonId == this.extractorRemoveButton.getId()) {
			this.selectedExtractorButtonId = buttonId;

			this.extractorKeepButton.setSelected(false);
			this.extractorRemoveButton.setSelected(true);
			this.extractorUnselectButton.setSelected(false);
			this.extractorZoomButton.setSelected(false);
			this.imageView.setMode(6);
			this.markerPaint.setColor(Color.RED);
			this.markerPaint.setXfermode(new PorterDuffXfermode(Mode.SRC));
			this.imageView.setRestoreMode(false);
			this.setSliderEnabled(true);
		}
		else if (buttonId == this.extractorUnselectButton.getId()) {
			this.selectedExtractorButtonId = buttonId;

			this.extractorKeepButton.setSelected(false);
			this.extractorRemoveButton.setSelected(false);
			this.extractorUnselectButton.setSelected(true);
			this.extractorZoomButton.setSelected(false);
			this.imageView.setMode(7);
			// CLEAR ignores the paint colour, which is why no colour is set in this branch.
			this.markerPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
			this.setSliderEnabled(true);
		}
		else if (buttonId == this.extractorZoomButton.getId()) {
			this.selectedExtractorButtonId = buttonId;

			this.extractorKeepButton.setSelected(false);
			this.extractorRemoveButton.setSelected(false);
			this.extractorUnselectButton.setSelected(false);
			this.extractorZoomButton.setSelected(true);
			this.imageView.setMode(8);
			this.setSliderEnabled(false);
		}
	}
	/**
	 * Enables or disables, as one group, the size slider with its two labels and the cursor offset
	 * slider with its title.
	 */
	private void setSliderEnabled(Boolean enabled) {
		this.seekBarTitle.setEnabled(enabled);
		this.seekBarValue.setEnabled(enabled);
		this.seekBar.setEnabled(enabled);
		this.offsetSeekBarTitle.setEnabled(enabled);
		this.offsetSeekBar.setEnabled(enabled);
	}
	/**
	 * Passing false disables both buttons unconditionally. Passing true enables undo only when
	 * undoList has at least two entries, and redo only when redoList has any; both stay disabled
	 * while the extractor is active. Enabled buttons show step counts: with undoList [k3, k2, k1]
	 * and redoList [k4], undo reads 2 and redo reads 1.
	 */
	void updateUndoRedoButtons(boolean enabled) {
		if (enabled == false) {
			this.undoButton.setEnabled(false);
			this.redoButton.setEnabled(false);
		} else {
			if (this.undoList.size() > 1 && this.extractorActive == false) {
				this.undoButton.setEnabled(true);
				this.undoButton.setText(String.valueOf(this.undoList.size() - 1));
			}
			else {
				this.undoButton.setEnabled(false);
				this.undoButton.setText(getText(R.string.undo));
			}
			if (this.redoList.size() > 0 && this.extractorActive == false) {
				this.redoButton.setEnabled(true);
				this.redoButton.setText(String.valueOf(this.redoList.size()));
			}
			else {
				this.redoButton.setEnabled(false);
				this.redoButton.setText(getText(R.string.redo));
			}
		}
	}
	/**
	 * INVISIBLE hides the panel but keeps its layout space, so surrounding views do not shift when
	 * it toggles.
	 */
	private void setExtractorPanelVisible(Boolean visible) {
		if (visible) {
			this.extractorPanel.setVisibility(View.VISIBLE);
		}
		else {
			this.extractorPanel.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Same rules as updateUndoRedoButtons applied to the extractor lists, but without the
	 * extractor-active check.
	 */
	void updateExtractorUndoRedoButtons(boolean enabled) {
		if (enabled == false) {
			this.extractorUndoButton.setEnabled(false);
			this.extractorRedoButton.setEnabled(false);
		} else {
			if (this.extractorUndoList.size() > 1) {
				this.extractorUndoButton.setEnabled(true);
				this.extractorUndoButton.setText(String.valueOf(this.extractorUndoList.size() - 1));
			}
			else {
				this.extractorUndoButton.setEnabled(false);
				this.extractorUndoButton.setText(getText(R.string.undo));
			}
			if (this.extractorRedoList.size() > 0) {
				this.extractorRedoButton.setEnabled(true);
				this.extractorRedoButton.setText(String.valueOf(this.extractorRedoList.size()));
			}
			else {
				this.extractorRedoButton.setEnabled(false);
				this.extractorRedoButton.setText(getText(R.string.redo));
			}
		}
	}
	/**
	 * Records the current mask as the newest undo state. The copy is what gets cached and saved,
	 * so later strokes on the live mask do not alter the snapshot. Both eraser buttons are
	 * disabled first, and this method does not re-enable them.
	 */
	final void pushEraserHistory()
	{
		this.updateUndoRedoButtons(false);
		Bitmap bitmap = this.maskBitmap.copy(Bitmap.Config.ARGB_8888, true);
		String key = HistoryStorage.newKey();
		this.undoList.add(0, key);
		this.bitmapCache.put(key, bitmap);
		new SaveEraserHistoryTask(this, bitmap, key).execute();
	}
	/**
	 * Redraws the newest undo state (index 0) onto the mask, discarding any strokes drawn since
	 * that snapshot; onTouch uses this to cancel a stroke when a second finger lands early. On a
	 * cache miss the bitmap is read back through HistoryStorage and re-cached. An empty list
	 * leaves the mask untouched.
	 */
	void restoreEraserHistory()
	{
		if (this.undoList.size() > 0) {
			String key = (String)this.undoList.get(0);
			
			Bitmap bitmap = (Bitmap)this.bitmapCache.get(key);
			if(bitmap == null) {
				bitmap = HistoryStorage.loadBitmap(HistoryStorage.getPath(this, key));
				this.bitmapCache.put(key, bitmap);
			}
			// Clearing first matters: a null paint draws with SRC_OVER, so transparent snapshot
			// pixels would otherwise leave the old mask pixels showing.
			maskCanvas.drawColor(Color.BLACK, Mode.CLEAR);
			maskCanvas.drawBitmap(bitmap, 0, 0, null);

			this.imageView.invalidate();
		}		
	}
	// Shows the previous eraser state and discards the newest one.
	final void revertLastEraserHistory()
	{
		if (this.undoList.size() > 1) {
			String key = (String)this.undoList.get(1);
			Bitmap bitmap = (Bitmap)this.bitmapCache.get(key);
			if(bitmap == null) {
				bitmap = HistoryStorage.loadBitmap(HistoryStorage.getPath(this, key));
				this.bitmapCache.put(key, bitmap);
			}
			this.maskCanvas.drawColor(Color.BLACK, Mode.CLEAR);
			this.maskCanvas.drawBitmap(bitmap, 0, 0, null);
			// The newest key is dropped rather than moved to redoList, and an asynchronous task
			// discards its stored copy. The view is not invalidated here.
			String removedKey = (String)this.undoList.remove(0);
			new DiscardHistoryTask(this, removedKey).execute();
		}
	}
	/**
	 * Extractor counterpart of pushEraserHistory: it snapshots markerBitmap into extractorUndoList
	 * and disables the extractor undo/redo buttons.
	 */
	void pushExtractorHistory()
	{
		this.updateExtractorUndoRedoButtons(false);
		Bitmap bitmap = this.markerBitmap.copy(Bitmap.Config.ARGB_8888, true);
		String key = HistoryStorage.newKey();
		this.bitmapCache.put(key, bitmap);
		this.extractorUndoList.add(0, key);
		new SaveExtractorHistoryTask(this, bitmap, key).execute();
	}
	/**
	 * Redraws extractorUndoList index 0 onto the marker bitmap, dropping marks drawn since that
	 * snapshot; it does nothing when the list is empty.
	 */
	void restoreExtractorHistory()
	{
		if (this.extractorUndoList.size() > 0) {
			String key = (String)this.extractorUndoList.get(0);
			Bitmap bitmap = (Bitmap)this.bitmapCache.get(key);
			if(bitmap == null) {
				bitmap = HistoryStorage.loadBitmap(HistoryStorage.getPath(this, key));
				this.bitmapCache.put(key, bitmap);
			}
			this.markerCanvas.drawColor(Color.BLACK, Mode.CLEAR);
			this.markerCanvas.drawBitmap(bitmap, 0, 0, null);

			this.imageView.invalidate();
		}
	}
	/**
	 * Recomputes the extractor result asynchronously; it is invoked after each marker stroke and
	 * after each cached extractor undo or redo.
	 */
	void refreshExtractorView()
	{
		new UpdateExtractorTask(this).execute();
	}
	/**
	 * Swaps the frame background and the toggle button's icon according to brightBackground;
	 * onCreate calls it after restoring that flag.
	 */
	final void updateBackgroundColor()
	{
		Resources res = this.getResources();
		if (this.brightBackground) {
			this.frameLayout.setBackgroundDrawable(res.getDrawable(R.drawable.eraser_background_bright));
			this.backgroundColorButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eraser_background_button_bright, 0, 0);
		}
		else {
			this.frameLayout.setBackgroundDrawable(res.getDrawable(R.drawable.eraser_background_dark));
			this.backgroundColorButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eraser_background_button_dark, 0, 0);
		}
	}
	boolean brightBackground = true;
	/**
	 * Highlights one main tool button and configures the slider and image view for it; the second
	 * argument picks the extractor sub-tool when the extractor is chosen. Extractor setup runs
	 * only while extractorActive is false, so repeated taps just reshow the panel. No other branch
	 * clears extractorActive, so onClick calls confirmExtractor before switching away from the
	 * extractor. An unknown id only invalidates the view.
	 */
	final void selectTool(int buttonId, int selectedExtractorButtonId)
	{
		if (buttonId == this.extractorButton.getId()) {
			this.extractorButton.setSelected(true);
			this.autoButton.setSelected(false);
			this.manualButton.setSelected(false);
			this.repairButton.setSelected(false);
			this.zoomButton.setSelected(false);
			if (this.extractorActive == false) {
				this.extractorActive = true;
				this.seekBarTitle.setText(this.getResources().getString(R.string.marker_size));
				// Marker, manual and repair sizes all read manualSizeDip, so they share one value.
				this.seekBar.setProgress((int)this.manualSizeDip);
				this.updateSeekBarValue();
				this.updateUndoRedoButtons(false);
				// The extractor base is copied from the mask on entry. Leaving clears it (ExitExtractorTask),
				// so the next entry keeps the eraser edits made in between.
				if (extractorBaseBitmap == null) {
					extractorBaseBitmap = maskBitmap.copy(Bitmap.Config.ARGB_8888,  true);
				}
				imageView.setOriginalBitmap(extractorBaseBitmap);
			}
			this.setExtractorPanelVisible(true);
			this.selectExtractorTool(selectedExtractorButtonId);
		}
		else if (buttonId == this.autoButton.getId()) {
			this.extractorButton.setSelected(false);
			this.autoButton.setSelected(true);
			this.manualButton.setSelected(false);
			this.repairButton.setSelected(false);
			this.zoomButton.setSelected(false);
			this.seekBarTitle.setText(this.getResources().getString(R.string.auto_threshold));
			this.seekBar.setProgress((int)this.autoThreshold);
			this.updateSeekBarValue();
			this.imageView.setMode(1);
			this.imageView.setRestoreMode(false);
			this.setSliderEnabled(true);
			this.setExtractorPanelVisible(false);
		}
		else if (buttonId == this.manualButton.getId()) {
			this.extractorButton.setSelected(false);
			this.autoButton.setSelected(false);
			this.manualButton.setSelected(true);
			this.repairButton.setSelected(false);
			this.zoomButton.setSelected(false);
			this.seekBarTitle.setText(this.getResources().getString(R.string.manual_size));
			this.seekBar.setProgress((int)this.manualSizeDip);
			this.updateSeekBarValue();
			this.imageView.setMode(2);
			this.imageView.setRestoreMode(false);
			this.setSliderEnabled(true);
			this.setExtractorPanelVisible(false);
		}
		else if (buttonId == this.repairButton.getId()) {
			this.extractorButton.setSelected(false);
			this.autoButton.setSelected(false);
			this.manualButton.setSelected(false);
			this.repairButton.setSelected(true);
			this.zoomButton.setSelected(false);
			this.seekBarTitle.setText(this.getResources().getString(R.string.repair_size));
			this.seekBar.setProgress((int)this.manualSizeDip);
			this.updateSeekBarValue();
			this.imageView.setMode(3);
			this.imageView.setRestoreMode(true);
			this.setSliderEnabled(true);
			this.setExtractorPanelVisible(false);
		}
		else if (buttonId == this.zoomButton.getId()) {
			this.extractorButton.setSelected(false);
			this.autoButton.setSelected(false);
			this.manualButton.setSelected(false);
			this.repairButton.setSelected(false);
			this.zoomButton.setSelected(true);
			this.imageView.setMode(4);
			this.setSliderEnabled(false);
			this.setExtractorPanelVisible(false);
		}
		this.imageView.invalidate();
	}
	/**
	 * Pads values 0 to 9 with a leading space, so 7 shows as " 7" and 25 as "25". This keeps the
	 * label width steady over the 0 to 50 range.
	 */
	final void updateSeekBarValue()
	{
		int progress = this.seekBar.getProgress();
		if (progress < 10) {
			this.seekBarValue.setText(" " + progress);
		}
		else {
			this.seekBarValue.setText(String.valueOf(progress));
		}
	}
	/**
	 * Leaves extractor mode. Only a watershed that reported success becomes an eraser undo step,
	 * the view returns to the original bitmap, and ExitExtractorTask does the rest.
	 * extractorActive is cleared before updateUndoRedoButtons, because that method keeps the
	 * eraser buttons off while the flag is set.
	 */
	final void confirmExtractor()
	{
		this.extractorActive = false;
		if (this.waterShedApplied) {
			this.waterShedApplied = false;
			this.pushEraserHistory();
		}
		this.updateUndoRedoButtons(true);
		this.imageView.setOriginalBitmap(this.originalBitmap);
		new ExitExtractorTask(this).execute();
	}
	/**
	 * Runs the native watershed over the extractor base image, with the marker bitmap as seeds,
	 * and writes the returned pixels into the mask. For a 1000 by 800 image each array holds
	 * 800,000 ints, about 3.2 MB. A stride of width packs rows with no gaps, so maskBitmap must
	 * match that size too or setPixels throws. The mask is overwritten whatever the native result
	 * is; only the flag records success.
	 */
	final boolean runWaterShed()
	{
		boolean result = false;
		int width = this.extractorBaseBitmap.getWidth();
		int height = this.extractorBaseBitmap.getHeight();

		// Both buffers are width*height ints. The marker pixels come from markerBitmap,
		// which must be the same size as extractorBaseBitmap.
		int[] data = new int[width * height];
		int[] markerData = new int[width * height];
		this.extractorBaseBitmap.getPixels(data, 0, width, 0, 0, width, height);
		this.markerBitmap.getPixels(markerData, 0, width, 0, 0, width, height);

		result = this.nativeWaterShed(data, markerData, width, height);
		
		this.maskBitmap.setPixels(data, 0, width, 0, 0, width, height);

		this.waterShedApplied = result;
		return result;
	}

	/**
	 * Starts an auto erase at the cursor. The point must lie at least one pixel inside the visible
	 * image rectangle: for a visible rect of (0, 0, 100, 100), x and y are accepted from 1 to 99.
	 * A null or zero-sized rectangle, or a cursor on a fully transparent mask pixel, does nothing.
	 * FloodFillTask receives its arguments in the order width, y, top, x, left, height.
	 */
	final void floodFillAtCursor()
	{
		int x = (int)this.imageView.getCursorPointXOnImage();
		int y = (int)this.imageView.getCursorPointYOnImage();

		Rect roi = this.imageView.getVisibleRectOnImage();
		if (roi != null)
		{

			int left = roi.left;
			int top = roi.top;
			int right = roi.right;
			int bottom = roi.bottom;
			int width = right - left;
			int height = bottom - top;
			if (width != 0 && height != 0)
			{
				if (x >= left + 1 && y >= top + 1
						&& x <= right - 1 && y <= bottom - 1)
				{
					if (Color.alpha(this.maskBitmap.getPixel(x, y)) != 0) {
						new FloodFillTask(this, width, y, top, x, left, height).execute();
					}
				}
			}
		}

	}
	/**
	 * Asks before leaving the editor; the two listener objects handle the stop and cancel choices.
	 */
	public final void showExitDialog()
	{
		new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppAlertDialog))
		.setTitle(this.getResources().getText(R.string.dialog_title_stop_editing))
		.setMessage(this.getResources().getText(R.string.dialog_message_stop_editing))
		.setPositiveButton(this.getResources().getText(R.string.stop_editing), new StopEditingConfirmListener(this))
		.setNegativeButton(this.getResources().getText(R.string.cancel), new StopEditingCancelListener(this))
		.show();
	}

	@Override
	public void onClick(View v) {
		// Tapping any button other than auto clears autoTouched, just as touching the image does
		// in onTouch.
		if (v.getId() != R.id.eraserAutoButton) {
			this.autoTouched = false;
		}

		switch (v.getId()) {
		case R.id.eraserExtractorKeepButton:
		case R.id.eraserExtractorRemoveButton:
		case R.id.eraserExtractorUnselectButton:
		case R.id.eraserExtractorZoomButton:
			this.selectExtractorTool(v.getId());
			this.imageView.invalidate();
			break;
		// Extractor undo: index 1 is the state before the current one. With a cached bitmap, the
		// marks are cleared, the snapshot is drawn and the current key (index 0) moves to the
		// front of the redo list. On a cache miss, ExtractorUndoTask gets the key instead and the
		// buttons stay disabled here.
		case R.id.eraserExtractorUndoButton:
			if (this.extractorUndoList.size() > 1) {
				this.updateExtractorUndoRedoButtons(false);
				String key = (String)this.extractorUndoList.get(1);
				Bitmap bitmap = (Bitmap)this.bitmapCache.get(key);
				if (bitmap != null) {
					this.markerCanvas.drawColor(Color.BLACK, Mode.CLEAR);
					this.markerCanvas.drawBitmap(bitmap, 0, 0, null);

					this.imageView.invalidate();

					String currentKey = (String)this.extractorUndoList.get(0);
					this.extractorRedoList.add(0, currentKey);
					this.extractorUndoList.remove(currentKey);
					this.updateExtractorUndoRedoButtons(true);
					this.refreshExtractorView();
				}
				else {
					new ExtractorUndoTask(this, key).execute();
				}
				
			}
			break;
		// Redo takes the most recently undone key, draws it and moves it back to the front of the
		// undo list; ExtractorRedoTask handles a cache miss.
		case R.id.eraserExtractorRedoButton:
			if (this.extractorRedoList.size() > 0) {
				this.updateExtractorUndoRedoButtons(false);
				String key = (String)this.extractorRedoList.get(0);
				Bitmap bitmap = (Bitmap)this.bitmapCache.get(key);
				if (bitmap != null) {
					this.markerCanvas.drawColor(Color.BLACK, Mode.CLEAR);
					this.markerCanvas.drawBitmap(bitmap, 0, 0, null);

					this.imageView.invalidate();

					this.extractorUndoList.add(0, key);
					this.extractorRedoList.remove(key);
					this.updateExtractorUndoRedoButtons(true);
					this.refreshExtractorView();
				}
				else {
					new ExtractorRedoTask(this, key).execute();
				}
			}
			break;
		// Eraser undo applies the same key shuffle to the mask. Example: undoList [k3, k2, k1]
		// with an empty redoList becomes undoList [k2, k1] and redoList [k3], with k2 drawn on the
		// mask.
		case R.id.eraserUndoButton:
			if (this.undoList.size() > 1) {
				this.updateUndoRedoButtons(false);
				String key = (String)this.undoList.get(1);
				Bitmap bitmap = (Bitmap)this.bitmapCache.get(key);
				if (bitmap != null) {
					this.maskCanvas.drawColor(Color.BLACK, Mode.CLEAR);
					this.maskCanvas.drawBitmap(bitmap, 0, 0, null);

					this.imageView.invalidate();

					String currentKey = (String)this.undoList.get(0);
					this.redoList.add(0, currentKey);
					// Removing by value drops the first matching key, which is the one just read
					// from index 0.
					this.undoList.remove(currentKey);
					this.updateUndoRedoButtons(true);
				}
				else {
					new EraserUndoTask(this, key).execute();
				}
			}
			break;
		case R.id.eraserRedoButton:
			if (this.redoList.size() > 0) {
				this.updateUndoRedoButtons(false);
				String key = (String)this.redoList.get(0);
				Bitmap bitmap = (Bitmap)this.bitmapCache.get(key);
				if (bitmap != null) {
					this.maskCanvas.drawColor(Color.BLACK, Mode.CLEAR);
					this.maskCanvas.drawBitmap(bitmap, 0, 0, null);

					this.imageView.invalidate();

					this.undoList.add(0, key);
					this.redoList.remove(key);
					this.updateUndoRedoButtons(true);
				}
				else {
					new EraserRedoTask(this, key).execute();
				}
			}
			break;
		case R.id.eraserExtractorButton:
			selectTool(v.getId(), this.selectedExtractorButtonId);
			break;
		case R.id.eraserAutoButton:
		case R.id.eraserManualButton:
		case R.id.eraserRepairButton:
		case R.id.eraserZoomButton:
			// An active extractor with at most one marker history entry and nothing to redo is
			// confirmed silently before switching. Otherwise a dialog asks first, and its confirm
			// listener receives the tapped view.
			if (this.extractorActive) {
				if (this.extractorUndoList.size() < 2 && this.extractorRedoList.size() == 0) {
					this.confirmExtractor();
					this.selectTool(v.getId(), this.selectedExtractorButtonId);
				} else {
					new AlertDialog.Builder(
							new ContextThemeWrapper(this, R.style.AppAlertDialog))
					.setTitle(this.getResources().getText(R.string.dialog_title_exit_extractor))
					.setMessage(this.getResources().getText(R.string.dialog_message_exit_extractor))
					.setPositiveButton(this.getResources().getText(R.string.exit_extractor), new ExitExtractorConfirmListener(this, v))
					.setNegativeButton(this.getResources().getText(R.string.cancel), new ExitExtractorCancelListener(this)).show();
				}
			} else {
				this.selectTool(v.getId(), this.selectedExtractorButtonId);
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_eraser);
		
		LogUtils.onCreate(this);
		
	       mAdBannerView = (TSBannerAdViewEx) findViewById(TSResourceUtil.getId(this, "ad_banner_id"));

		this.titleAndBackButton = (Button)findViewById(R.id.eraserTitleAndBackButton);
		this.offsetSeekBar = (SeekBar)findViewById(R.id.eraserOffsetSeekBar);
		this.offsetSeekBarTitle = (TextView)findViewById(R.id.eraserOffsetSeekBarTitleTextView);
		Button helpButton = (Button)findViewById(R.id.eraserHelpButton);
		this.doneButton = (Button)findViewById(R.id.eraserDoneButton);
		
		this.titleAndBackButton.setOnClickListener(new TitleBackClickListener(this));
		this.titleAndBackButton.setClickable(false);
		helpButton.setOnClickListener(new HelpClickListener(this));
		this.doneButton.setOnClickListener(new DoneClickListener(this));
		this.doneButton.setClickable(false);

		this.frameLayout = (FrameLayout)findViewById(R.id.eraserFrameLayout);
		this.backgroundColorButton = (Button)findViewById(R.id.eraserBackgroundColorButton);
		this.backgroundColorButton.setOnClickListener(new BackgroundColorClickListener(this));
		this.brightBackground = true;
		if (savedInstanceState != null) {
			this.brightBackground = savedInstanceState.getBoolean("KEY_OF_IS_BRIGHT");
		}
		this.updateBackgroundColor();

		this.imageView = (EraserImageView)findViewById(R.id.eraserImageView);
		this.imageView.setOnTouchListener(this);
		this.extractorPanel = (LinearLayout)findViewById(R.id.eraserExtractorPanel);
		this.extractorKeepButton = (Button)findViewById(R.id.eraserExtractorKeepButton);
		this.extractorRemoveButton = (Button)findViewById(R.id.eraserExtractorRemoveButton);
		this.extractorUnselectButton = (Button)findViewById(R.id.eraserExtractorUnselectButton);
		this.extractorZoomButton = (Button)findViewById(R.id.eraserExtractorZoomButton);
		this.extractorUndoButton = (Button)findViewById(R.id.eraserExtractorUndoButton);
		this.extractorRedoButton = (Button)findViewById(R.id.eraserExtractorRedoButton);

		this.extractorKeepButton.setOnClickListener(this);
		this.extractorRemoveButton.setOnClickListener(this);
		this.extractorUnselectButton.setOnClickListener(this);
		this.extractorZoomButton.setOnClickListener(this);
		this.extractorUndoButton.setOnClickListener(this);
		this.extractorRedoButton.setOnClickListener(this);
		this.extractorKeepButton.setSelected(false);
		this.extractorRemoveButton.setSelected(false);
		this.extractorUnselectButton.setSelected(false);
		this.extractorZoomButton.setSelected(false);
		this.seekBarTitle = (TextView)findViewById(R.id.eraserSeekBarTitleTextView);
		this.seekBar = (SeekBar)findViewById(R.id.eraserSeekBar);
		this.seekBarValue = (TextView)findViewById(R.id.eraserSeekBarValueTextView);
		this.undoButton = (Button)findViewById(R.id.eraserUndoButton);
		this.redoButton = (Button)findViewById(R.id.eraserRedoButton);
		this.undoButton.setOnClickListener(this);
		this.redoButton.setOnClickListener(this);
		this.extractorButton = (Button)findViewById(R.id.eraserExtractorButton);

		this.autoButton = (Button)findViewById(R.id.eraserAutoButton);
		this.manualButton = (Button)findViewById(R.id.eraserManualButton);
		this.repairButton = (Button)findViewById(R.id.eraserRepairButton);
		this.zoomButton = (Button)findViewById(R.id.eraserZoomButton);
		this.extractorButton.setOnClickListener(this);
		this.autoButton.setOnClickListener(this);
		this.manualButton.setOnClickListener(this);
		this.repairButton.setOnClickListener(this);
		this.zoomButton.setOnClickListener(this);
		this.extractorButton.setSelected(false);
		this.autoButton.setSelected(false);
		this.manualButton.setSelected(false);
		this.repairButton.setSelected(false);
		this.zoomButton.setSelected(false);

		this.markerPaint = new Paint();
		this.markerPaint.setXfermode(new PorterDuffXfermode(Mode.SRC));
		this.markerPaint.setStrokeCap(Paint.Cap.ROUND);
		this.markerPaint.setStrokeJoin(Paint.Join.ROUND);
		this.markerPaint.setAntiAlias(false);
		this.markerPaint.setColor(Color.BLUE);
		this.manualPaint = new Paint();
		this.manualPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
		this.manualPaint.setStrokeCap(Paint.Cap.ROUND);
		this.manualPaint.setStrokeJoin(Paint.Join.ROUND);
		this.manualPaint.setAntiAlias(true);
		this.maskFilterPaint = new Paint();
		// Each output channel is 255 times the input alpha, clamped to 255. Any pixel with alpha 1
		// or more becomes opaque white, and fully transparent pixels stay transparent. The repair
		// path uses this to turn the mask into a solid silhouette.
		this.maskFilterPaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[] {
				0f, 0f, 0f, 255f, 0f,
				0f, 0f, 0f, 255f, 0f,
				0f, 0f, 0f, 255f, 0f,
				0f, 0f, 0f, 255f, 0f})));
		this.repairPaint = new Paint();
		this.repairPaint.setColor(Color.WHITE);
		this.repairPaint.setStrokeCap(Paint.Cap.ROUND);
		this.repairPaint.setStrokeJoin(Paint.Join.ROUND);
		this.repairPaint.setAntiAlias(true);
		this.srcInPaint = new Paint();
		this.srcInPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		this.srcPaint = new Paint();
		this.srcPaint.setXfermode(new PorterDuffXfermode(Mode.SRC));
		this.dirtyRect = new Rect();

		// The cursor offset slider runs from 0 to 90 dip and starts at its maximum, which is
		// passed straight to the image view.
		this.offsetSeekBar.setMax(90);
		this.offsetSeekBar.setProgress(90);
		this.imageView.setCursorOffsetDip(this.offsetSeekBar.getProgress());
		this.offsetSeekBar.setOnSeekBarChangeListener(new OffsetSeekBarChangeListener(this));

		// Size and threshold sliders run from 0 to 50; the values are stored as doubles but the
		// slider holds ints.
		this.seekBar.setMax(50);
		this.seekBar.setOnSeekBarChangeListener(new SizeSeekBarChangeListener(this));

		// Sizes the cache to a quarter of the memory the heap can still grow into. Used memory is
		// total minus free, and the rest of maxMemory is divided by four. With a 256 MB max, 64 MB
		// total and 16 MB free, used is 48 MB and the cache gets 52 MB.
		long totalMemory = Runtime.getRuntime().totalMemory();
		long cacheSize = (Runtime.getRuntime().maxMemory() - (totalMemory - Runtime.getRuntime().freeMemory())) / 4;
		this.bitmapCache = new BitmapLruCache(this, (int)cacheSize);

		// After recreation only the keys come back; the fresh cache is empty, so snapshots are
		// found again through HistoryStorage or the undo and redo tasks on a miss.
		if (savedInstanceState != null) {
			this.undoList = savedInstanceState.getStringArrayList(this.undoEraserKey);
			this.redoList = savedInstanceState.getStringArrayList(this.redoEraserKey);
		} else {
			this.undoList = new ArrayList();
			this.redoList = new ArrayList();
		}
		
		// Both eraser buttons start disabled, whatever the restored lists contain.
		this.updateUndoRedoButtons(false);

		if (savedInstanceState != null) {
			this.extractorUndoList = savedInstanceState.getStringArrayList(this.undoExtractorKey);
			this.extractorRedoList = savedInstanceState.getStringArrayList(this.redoExtractorKey);
		} else {
			this.extractorUndoList = new ArrayList();
			this.extractorRedoList = new ArrayList();
		}
		this.updateExtractorUndoRedoButtons(false);

		// These are defaults only; onRestoreInstanceState runs after onCreate and replaces them
		// with the saved values.
		this.manualSizeDip = 15;
		this.autoThreshold = 25;
		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 when the key is missing.
			this.selectedEraserButtonId = savedInstanceState.getInt(this.selectedEraserButtonKey);
			this.selectedExtractorButtonId = savedInstanceState.getInt(this.selectedExtractorButtonKey);
		}
		else {
			this.selectedEraserButtonId = this.manualButton.getId();
			this.selectedExtractorButtonId = this.extractorKeepButton.getId();
		}

		this.setSliderEnabled(false);
	}




	@Override
	protected void onDestroy() {
		LogUtils.onPause(this);
		mAdBannerView.onDestroy();

		super.onDestroy();
	}
	/**
	 * Back always opens the exit dialog and consumes the key; all other keys get the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false; 
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.showExitDialog();
			result = true;
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	@Override
	protected void onPause() {
		LogUtils.onPause(this);
		mAdBannerView.onPause();
		super.onPause();
	}
	/**
	 * The catch swallows any failure reading the Bundle, leaving the defaults set in onCreate in
	 * place.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		try {
			this.manualSizeDip = savedInstanceState.getDouble(this.eraserWidthKey);
			this.autoThreshold = savedInstanceState.getDouble(this.autoThresholdKey);
		} catch (Exception e) {
		}
	}
	@Override
	protected void onResume() {
		LogUtils.onResume(this);
		mAdBannerView.onResume();
		super.onResume();
		// The flag makes LoadImageTask run only on this instance's first resume; later resumes
		// after a pause keep the bitmaps already loaded.
		if (!loaded) {
			loaded = true;
			new LoadImageTask(this).execute();
		}
	}
	/**
	 * The saved tool ids come from which buttons are currently selected, not from the stored
	 * fields. If none of extractor, auto, repair or zoom is selected, manual is saved; keep is the
	 * extractor default in the same way.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		outState.putStringArrayList(this.undoEraserKey, this.undoList);
		outState.putStringArrayList(this.redoEraserKey, this.redoList);
		outState.putStringArrayList(this.undoExtractorKey, this.extractorUndoList);
		outState.putStringArrayList(this.redoExtractorKey, this.extractorRedoList);
		outState.putDouble(this.eraserWidthKey, this.manualSizeDip);
		outState.putDouble(this.autoThresholdKey, this.autoThreshold);
		outState.putBoolean("KEY_OF_IS_BRIGHT", this.brightBackground);
	    int selectedEraserButtonId = this.manualButton.getId();
	    if (this.extractorButton.isSelected()) {
	    	selectedEraserButtonId = extractorButton.getId();
	    } else if (this.autoButton.isSelected()) {
	    	selectedEraserButtonId = autoButton.getId();
	    } else if (this.repairButton.isSelected()) {
	    	selectedEraserButtonId = repairButton.getId();
	    } else if (this.zoomButton.isSelected()) {
	    	selectedEraserButtonId = zoomButton.getId();
	    }
	    outState.putInt(this.selectedEraserButtonKey, selectedEraserButtonId);
		int selectedExtractorButtonId = this.extractorKeepButton.getId();
	    if (this.extractorRemoveButton.isSelected()) {
	    	selectedExtractorButtonId = this.extractorRemoveButton.getId();
	    } else if (this.extractorUnselectButton.isSelected()) {
	    	selectedExtractorButtonId = this.extractorUnselectButton.getId();
	    } else if (this.extractorZoomButton.isSelected()) {
	    	selectedExtractorButtonId = this.extractorZoomButton.getId();
	    }
	    outState.putInt(this.selectedExtractorButtonKey, selectedExtractorButtonId);

		super.onSaveInstanceState(outState);
	}

	
    /////////////////////////////////////////////////////////////////////
    // TouchListener

	int movedBefore2Touches = 0;
	/**
	 * Routes touches on the image view. Outside the zoom tools, a second finger turns the gesture
	 * into one the image view handles. If the first finger had moved fewer than five times, its
	 * partial stroke is undone by restoring the last snapshot; otherwise the stroke is kept by
	 * pushing one. After that, single-finger events are swallowed until ACTION_UP. Otherwise the
	 * selected tool draws: DOWN starts a stroke, MOVE extends it and UP records history.
	 */
	@Override
	public boolean onTouch(View sender, MotionEvent e) {
		boolean r = false;
		if (sender.getId() == R.id.eraserImageView) {
			this.autoTouched = false;
			if (this.zoomButton.isSelected() == false && this.extractorZoomButton.isSelected() == false)
			{
				// getAction includes the pointer index for secondary pointers, so
				// ACTION_POINTER_DOWN and ACTION_POINTER_UP never equal these constants. Only the
				// first finger's down and up start or end a stroke.
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					movedBefore2Touches = 0;
				}
				else if (e.getAction() == MotionEvent.ACTION_MOVE) {
					++movedBefore2Touches;
				}
				if (e.getPointerCount() > 1) {
					// multi-touch
					if (this.multiTouchActive == false) {
						this.multiTouchActive = true;
						// A first finger that produced three MOVE events before the second landed
						// has its stroke rolled back, while one with six keeps it. The auto tool
						// changes no history here.
						if (movedBefore2Touches < 5) {
							if (this.extractorButton.isSelected()) {
								this.restoreExtractorHistory();
							}
							else if (this.manualButton.isSelected()) {
								this.restoreEraserHistory();
							}
							else if (this.repairButton.isSelected()) {
								this.restoreEraserHistory();
							}
						}
						else {
							if (this.extractorButton.isSelected()) {
								this.pushExtractorHistory();
							}
							else if (this.manualButton.isSelected()) {
								this.pushEraserHistory();
							}
							else if (this.repairButton.isSelected()) {
								this.pushEraserHistory();
							}
						}
					}
					return this.imageView.handleTouch(e);
				}
				// The UP that ends a two-finger gesture still reaches the image view, but it draws
				// nothing and records no history.
				if (this.multiTouchActive) {
					// 1st handling after MULTI TOUCH
					if (e.getAction() == MotionEvent.ACTION_UP) {
						this.multiTouchActive = false;
						return this.imageView.handleTouch(e);
					}
					return true;
				}
			}

			// Extractor strokes use markerPaint as configured by selectExtractorTool, so keep,
			// remove and unselect differ only in the paint.
			if (this.extractorButton.isSelected() && this.extractorZoomButton.isSelected() == false) {
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					// The stroke width is fixed on DOWN, so moving the size slider mid-stroke does
					// not affect the current stroke.
					this.brushSize = this.imageView.getCursorRadiusOnImage() * 2;
					this.markerPaint.setStrokeWidth((float)this.brushSize);
					double x = e.getX();
					double y = e.getY();
					this.imageView.moveCursor(x, y);
					x = this.imageView.getCursorPointXOnImage();
					y = this.imageView.getCursorPointYOnImage();
					this.previousX = x;
					this.previousY = y;
					// The keep/remove/unselect strokes draw on markerBitmap. On finger up, the
					// marks are pushed to history and the extractor view is recomputed.
					this.markerCanvas.drawCircle((float)x, (float)y, (float)this.brushSize / 2, this.markerPaint);
					this.imageView.invalidate();
					r = true;
				}
				else if (e.getAction() == MotionEvent.ACTION_MOVE) {
					double x = e.getX();
					double y = e.getY();
					this.imageView.moveCursor(x, y);
					x = this.imageView.getCursorPointXOnImage();
					y = this.imageView.getCursorPointYOnImage();
					this.markerCanvas.drawLine((float)this.previousX, (float)this.previousY, (float)x, (float)y, this.markerPaint);
					this.imageView.invalidate();
					this.previousX = x;
					this.previousY = y;
					r = true;
				}
				else if (e.getAction() == MotionEvent.ACTION_UP) {
					// Each lifted finger becomes one extractor undo step, however many MOVE events
					// the stroke had.
					this.pushExtractorHistory();
					this.refreshExtractorView();
					r = true;
				}
			}
			else if (this.autoButton.isSelected()) {
				// Auto mode only moves the cursor while the finger is down; the erase itself
				// happens once, on UP, at the final cursor position.
				if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_MOVE) {
					double x = e.getX();
					double y = e.getY();
					this.imageView.moveCursor(x, y);
					this.imageView.invalidate();
					r = true;
				}
				else if (e.getAction() == MotionEvent.ACTION_UP) {
					double x = e.getX(); 
					double y = e.getY(); 
					this.imageView.moveCursor(x, y);
					this.imageView.invalidate();
					this.floodFillAtCursor();
					r = true;
				}
			}
			else if (this.manualButton.isSelected()) {
				// Manual strokes draw with CLEAR, making mask pixels transparent along a
				// round-capped line; anti-aliasing clears edge pixels only partly.
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					this.brushSize = this.imageView.getCursorRadiusOnImage() * 2;
					this.manualPaint.setStrokeWidth((float)this.brushSize);
					double x = e.getX();
					double y = e.getY();
					this.imageView.moveCursor(x, y);
					x = this.imageView.getCursorPointXOnImage();
					y = this.imageView.getCursorPointYOnImage();
					this.previousX = x;
					this.previousY = y;
					this.maskCanvas.drawCircle((float)x, (float)y, (float)this.brushSize / 2, this.manualPaint);
					this.imageView.invalidate();
					r = true;
				}
				else if (e.getAction() == MotionEvent.ACTION_MOVE) {
					double x = e.getX();
					double y = e.getY();
					this.imageView.moveCursor(x, y);
					x = this.imageView.getCursorPointXOnImage();
					y = this.imageView.getCursorPointYOnImage();
					this.maskCanvas.drawLine((float)this.previousX, (float)this.previousY, (float)x, (float)y, this.manualPaint);
					this.imageView.invalidate();
					this.previousX = x;
					this.previousY = y;
					r = true;
				}
				else if (e.getAction() == MotionEvent.ACTION_UP) {
					// One eraser undo step is added per stroke, when the finger lifts.
					this.pushEraserHistory();
					r = true;
				}
			}
			else if (this.repairButton.isSelected()) {
				// Repair brings back original pixels under the stroke, rebuilding only the area
				// inside dirtyRect on each event.
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					this.brushSize = this.imageView.getCursorRadiusOnImage() * 2;
					this.repairPaint.setStrokeWidth((float)this.brushSize);
					double x = e.getX();
					double y = e.getY();
					this.imageView.moveCursor(x, y);
					x = this.imageView.getCursorPointXOnImage();
					y = this.imageView.getCursorPointYOnImage();
					this.previousX = x;
					this.previousY = y;
					// On DOWN, previousX and previousY already equal x and y, so the rectangle is
					// just the circle's bounding box clipped to the image. Example: x 10, y 20 and
					// brush 30 give left 0, top 5, right 25 and bottom 35 when the image is large
					// enough.
					this.dirtyRect.set(
							(int)Math.max(0, Math.min(x, this.previousX) - this.brushSize / 2), 
							(int)Math.max(0, Math.min(y, this.previousY) - this.brushSize / 2), 
							(int)Math.min(this.imageRight, Math.max(x, this.previousX) + this.brushSize / 2), 
							(int)Math.min(this.imageBottom, Math.max(y, this.previousY) + this.brushSize / 2));
					// These steps build the new mask region in repairBitmap. It is cleared, the
					// current mask is laid down as a solid silhouette, and the white stroke is
					// added. The original is then drawn with SRC_IN, so original pixels survive
					// only where the silhouette or stroke is. Partly transparent mask pixels
					// inside the rectangle therefore come back fully opaque.
					this.repairCanvas.drawColor(Color.BLACK, Mode.CLEAR);
					this.repairCanvas.drawBitmap(this.maskBitmap, this.dirtyRect, this.dirtyRect, this.maskFilterPaint);
					this.repairCanvas.drawCircle((float)x, (float)y, (float)this.brushSize / 2, this.repairPaint);
					this.repairCanvas.drawBitmap(this.originalBitmap, this.dirtyRect, this.dirtyRect, this.srcInPaint);
					// Copies the recomposited dirty region back with SRC so it replaces, rather
					// than blends over, what the mask holds there.
					this.maskCanvas.drawBitmap(this.repairBitmap, this.dirtyRect, this.dirtyRect, this.srcPaint);
					this.imageView.invalidate();
					r = true;
				}
				else if (e.getAction() == MotionEvent.ACTION_MOVE) {
					double x = e.getX();
					double y = e.getY();
					this.imageView.moveCursor(x, y);
					x = this.imageView.getCursorPointXOnImage();
					y = this.imageView.getCursorPointYOnImage();
					// On MOVE the rectangle spans both endpoints of the segment, plus half the
					// brush on each side.
					this.dirtyRect.set(
							(int)Math.max(0, Math.min(x, this.previousX) - this.brushSize / 2), 
							(int)Math.max(0, Math.min(y, this.previousY) - this.brushSize / 2), 
							(int)Math.min(this.imageRight, Math.max(x, this.previousX) + this.brushSize / 2), 
							(int)Math.min(this.imageBottom, Math.max(y, this.previousY) + this.brushSize / 2));
					this.repairCanvas.drawColor(Color.BLACK, Mode.CLEAR);
					this.repairCanvas.drawBitmap(this.maskBitmap, this.dirtyRect, this.dirtyRect, this.maskFilterPaint);
					this.repairCanvas.drawLine((float)this.previousX, (float)this.previousY, (float)x, (float)y, this.repairPaint);
					this.repairCanvas.drawBitmap(this.originalBitmap, this.dirtyRect, this.dirtyRect, this.srcInPaint);
					this.maskCanvas.drawBitmap(this.repairBitmap, this.dirtyRect, this.dirtyRect, this.srcPaint);
					this.imageView.invalidate();
					this.previousX = x;
					this.previousY = y;
					r = true;
				}
				else if (e.getAction() == MotionEvent.ACTION_UP) {
					this.pushEraserHistory();
					r = true;
				}
			}
			else if (this.zoomButton.isSelected() || this.extractorZoomButton.isSelected()) {
				r = this.imageView.handleTouch(e);
			}
		}
		return r;
	}
	
}
