/*
 * Robolectric tests that drive EraserActivity as a user would. A photo is written to a temp PNG
 * and passed in an ACTION_EDIT Intent; touches are sent to the image view, and buttons and dialog
 * buttons are clicked. After each action finishTasks drains the AsyncTask executor and the main
 * looper, so saves, loads and fills have finished before the asserts. Image positions become touch
 * points through the view's own transform and cursor offset, so the tests hold at any density or
 * view size.
 */
package com.ixdator.android.eraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.perfect.photo.cut.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EraserActivityTest {

	// Red on the left, green on the right of a 200 x 100 photo.
	static Bitmap twoColors() {
		// Drawn green first, then red clipped to the left half, so x 0 to 99 is red and x 100 to
		// 199 green.
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.GREEN);
		canvas.clipRect(0, 0, 100, 100);
		canvas.drawColor(Color.RED);
		return bitmap;
	}

	static ActivityController<EraserActivity> start(Bitmap photo) throws Exception {
		// Written as a PNG so LoadImageTask decodes it from a real file Uri.
		File file = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return start(file);
	}

	static ActivityController<EraserActivity> start(File photo) throws Exception {
		Intent intent = new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(photo), "image/*");
		// setup runs create, start and resume; the photo loads in a task, hence finishTasks.
		ActivityController<EraserActivity> controller = Robolectric.buildActivity(EraserActivity.class, intent).setup();
		finishTasks();
		return controller;
	}

	// Waits until the AsyncTasks, and the tasks that they start, have run on both threads.
	static void finishTasks() throws Exception {
		// Four rounds, because an onPostExecute may start further tasks, such as discards after a
		// save; each round lets one more level finish.
		for (int i = 0; i < 4; i++) {
			FutureTask<Void> noop = new FutureTask<Void>(() -> null);
			// A no-op queued on the serial executor finishes only after every task queued before
			// it, so get waits for their background steps.
			AsyncTask.SERIAL_EXECUTOR.execute(noop);
			noop.get(20, TimeUnit.SECONDS);
			// Then runs the onPostExecute callbacks posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// One finger from the first to the last point, in view coordinates.
	static void stroke(EraserActivity activity, float... xy) throws Exception {
		long down = SystemClock.uptimeMillis();
		// Index of the last x, since the points come as x, y pairs.
		int last = xy.length - 2;
		for (int i = 0; i <= last; i += 2) {
			// The first pair is the down, and every later pair is a move.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			activity.imageView.dispatchTouchEvent(MotionEvent.obtain(down, down, action, xy[i], xy[i + 1], 0));
		}
		// The up repeats the last point, so the stroke ends where it was drawn.
		activity.imageView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
		finishTasks();
	}

	// The view point over image pixel (x, y), under the cursor offset.
	static float[] viewPoint(EraserActivity activity, double x, double y) {
		EraserImageView view = activity.imageView;
		// Inverts the cursor mapping and adds the offset back, since the cursor stands above the
		// finger. Example: image (50, 50) at scale 2, translate (0, 200) and 90 dip offset at
		// density 1 is view (100, 390).
		return new float[] { (float)(view.translateX + x * view.scale),
				(float)(view.translateY + y * view.scale + view.cursorOffsetDip * view.density) };
	}

	static void eraseAt(EraserActivity activity, double x, double y) throws Exception {
		float[] p = viewPoint(activity, x, y);
		// A one-pixel move gives the stroke a down, a move and an up at the spot.
		stroke(activity, p[0], p[1], p[0] + 1, p[1]);
	}

	static void pinch(EraserActivity activity, float... xy) {
		// Two fingers: down at the first two points, moved to the last two.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
		}
		long down = SystemClock.uptimeMillis();
		// Puts pointer index 1 into the action bits, marking the second finger as the one going
		// down or up.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		activity.imageView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		int[] actions = { MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | second };
		for (int a = 0; a < 3; a++) {
			// The pointer down uses the first four numbers; the move and the pointer up use the
			// last four.
			int at = a == 0 ? 0 : 4;
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
			for (int i = 0; i < 2; i++) {
				coords[i] = new MotionEvent.PointerCoords();
				coords[i].x = xy[at + 2 * i];
				coords[i].y = xy[at + 2 * i + 1];
			}
			// Each event lists both fingers, including the one being lifted on pointer up.
			activity.imageView.dispatchTouchEvent(MotionEvent.obtain(down, down, actions[a], 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		activity.imageView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, xy[4], xy[5], 0));
	}

	static Bitmap render(View view) {
		// Draws the view into a bitmap of its own size, so tests can read the on-screen pixels.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	static void click(View view) throws Exception {
		view.performClick();
		finishTasks();
	}

	static AlertDialog dialog() {
		// The most recent dialog shown, here the exit or help dialog.
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}

	@Test
	public void startShowsThePhotoWithManualSelectedAndHistoryDisabled() throws Exception {
		EraserActivity activity = start(twoColors()).get();
		// The 2:1 photo fills the view's width: red on its left half, green on its right.
		View view = activity.imageView;
		Bitmap shown = render(view);
		assertEquals(Color.RED, shown.getPixel(view.getWidth() / 4, view.getHeight() / 2));
		assertEquals(Color.GREEN, shown.getPixel(view.getWidth() * 3 / 4, view.getHeight() / 2));
		assertTrue(activity.titleAndBackButton.isClickable());
		assertTrue(activity.doneButton.isClickable());
		// Only the initial entry exists, so there is nothing to undo yet.
		assertFalse(activity.undoButton.isEnabled());
		assertFalse(activity.redoButton.isEnabled());
		assertTrue(activity.manualButton.isSelected());
		assertTrue(activity.seekBar.isEnabled());
	}

	@Test
	public void manualStrokeErasesUnderTheBrushAsOneUndoStep() throws Exception {
		EraserActivity activity = start(twoColors()).get();
		// Both ends are at y 50 in the red half, 60 image pixels apart.
		float[] from = viewPoint(activity, 20, 50);
		float[] to = viewPoint(activity, 80, 50);
		stroke(activity, from[0], from[1], (from[0] + to[0]) / 2, from[1], to[0], to[1]);
		assertEquals(0, Color.alpha(activity.maskBitmap.getPixel(50, 50)));
		assertEquals(0, Color.alpha(activity.maskBitmap.getPixel(20, 50)));
		// y 20 lies off the brush path and stays red.
		assertEquals(Color.RED, activity.maskBitmap.getPixel(50, 20));
		assertEquals(Color.GREEN, activity.maskBitmap.getPixel(150, 50));
		assertTrue(activity.undoButton.isEnabled());
		// The whole stroke is one undo step, not one step per move.
		assertEquals("1", activity.undoButton.getText().toString());
	}

	@Test
	public void autoTapErasesTheConnectedSimilarAreaWithinTheThreshold() throws Exception {
		// Red, a red 30 darker, and green bands.
		Bitmap photo = twoColors();
		Canvas canvas = new Canvas(photo);
		// The band overwrites part of both halves: red at x 0 to 69, darker red at 70 to 139,
		// green at 140 to 199.
		canvas.clipRect(70, 0, 140, 100);
		canvas.drawColor(Color.rgb(225, 0, 0));
		EraserActivity activity = start(photo).get();
		click(activity.autoButton);
		eraseAt(activity, 30, 50);
		// At the default threshold the fill stops at the darker band, leaving x 0 to 69 fully
		// transparent.
		assertEquals(0, activity.maskBitmap.getPixel(0, 0));
		assertEquals(0, activity.maskBitmap.getPixel(69, 99));
		assertEquals(Color.rgb(225, 0, 0), activity.maskBitmap.getPixel(70, 50));
		assertEquals("1", activity.undoButton.getText().toString());

		click(activity.undoButton);
		// A threshold of 50 exceeds the difference of 30, so the next fill spreads into the darker
		// band but not into green.
		activity.seekBar.setProgress(50);
		assertEquals(50, activity.autoThreshold, 0);
		eraseAt(activity, 30, 50);
		assertEquals(0, activity.maskBitmap.getPixel(100, 50));
		assertEquals(Color.GREEN, activity.maskBitmap.getPixel(150, 50));

		// A tap on a transparent pixel adds no step.
		eraseAt(activity, 30, 50);
		// The initial entry plus the second fill.
		assertEquals(2, activity.undoList.size());
	}

	@Test
	public void repairStrokeBringsBackTheOriginal() throws Exception {
		EraserActivity activity = start(twoColors()).get();
		// Erases first, so there is something to repair.
		eraseAt(activity, 50, 50);
		assertEquals(0, activity.maskBitmap.getPixel(50, 50));
		click(activity.repairButton);
		assertTrue(activity.imageView.restoreMode);
		eraseAt(activity, 50, 50);
		// Repair at the same spot paints the original back; the erase and the repair make two
		// steps.
		assertEquals(Color.RED, activity.maskBitmap.getPixel(50, 50));
		assertEquals(Color.GREEN, activity.maskBitmap.getPixel(150, 50));
		assertEquals("2", activity.undoButton.getText().toString());
	}

	@Test
	public void strokesLandUnderTheCursorAfterZoomAndPan() throws Exception {
		// Each pixel's colour tells where it is: red is x, green is y.
		Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 100; y++) {
				// Coordinates up to 199 fit a channel, so any shown pixel names its own image
				// position.
				photo.setPixel(x, y, Color.rgb(x, y, 0));
			}
		}
		EraserActivity activity = start(photo).get();
		// The scale after fit, the baseline for the zoom factor.
		double fitScale = activity.imageView.scale;
		// Two fingers zoom in the manual tool too, dropping the dot the first finger made.
		pinch(activity, 120, 150, 200, 150, 80, 150, 240, 150);
		// Fingers 40 apart about x 160 end up 80 apart, so the span and the scale double.
		assertEquals(2 * fitScale, activity.imageView.scale, 0.01);
		// The mask still equals the original, so the pinch left no erase behind.
		assertTrue(activity.maskBitmap.sameAs(activity.originalBitmap));
		click(activity.zoomButton);
		// In the zoom tool, one finger pans by (-30, -10) instead of drawing.
		stroke(activity, 160, 150, 130, 140);

		// The pixel shown where the cursor will stand, then a stroke there.
		float x = 200;
		float y = 250;
		// Reads the pixel at the cursor's view position, which is the touch point raised by the
		// offset.
		int shown = render(activity.imageView).getPixel((int)x, (int)(y - activity.imageView.cursorOffsetDip * activity.imageView.density));
		click(activity.manualButton);
		// A 5 dip brush keeps the erase local.
		activity.seekBar.setProgress(5);
		stroke(activity, x, y, x, y);
		// The shown pixel's red and green are its image x and y; that pixel must now be
		// transparent.
		int erased = activity.maskBitmap.getPixel(Color.red(shown), Color.green(shown));
		assertEquals(0, Color.alpha(erased));
	}

	@Test
	public void slidersSetSizeThresholdAndOffset() throws Exception {
		EraserActivity activity = start(twoColors()).get();
		EraserImageView view = activity.imageView;
		// While manual is selected, the progress goes to the brush size.
		activity.seekBar.setProgress(30);
		assertEquals(30, activity.manualSizeDip, 0);
		assertEquals("30", activity.seekBarValue.getText().toString());
		// The radius in image pixels is the dip size through density and the fitted scale.
		assertEquals(30 * view.density / view.scale, view.getCursorRadiusOnImage(), 1e-9);
		activity.seekBar.setProgress(5);
		// The label pads a single digit to two characters.
		assertEquals(" 5", activity.seekBarValue.getText().toString());

		click(activity.autoButton);
		// Selecting auto puts its threshold of 25 on the slider.
		assertEquals(25, activity.seekBar.getProgress());
		activity.seekBar.setProgress(40);
		assertEquals(40, activity.autoThreshold, 0);
		// Setting the threshold leaves the brush size at 5.
		assertEquals(5, activity.manualSizeDip, 0);

		// The same touch before and after the offset drops to 0: the cursor moves down by the old
		// 90 dip offset, in image pixels.
		view.moveCursor(100, 200);
		double raised = view.getCursorPointYOnImage();
		activity.offsetSeekBar.setProgress(0);
		view.moveCursor(100, 200);
		assertEquals(90 * view.density / view.scale, view.getCursorPointYOnImage() - raised, 1e-9);
	}

	@Test
	public void undoAndRedoRestoreThePixelsAlsoFromStorage() throws Exception {
		EraserActivity activity = start(twoColors()).get();
		eraseAt(activity, 50, 50);
		// Round one restores from the cache; round two restores from storage after the cache is
		// emptied.
		for (int i = 0; i < 2; i++) {
			click(activity.undoButton);
			assertEquals(Color.RED, activity.maskBitmap.getPixel(50, 50));
			assertFalse(activity.undoButton.isEnabled());
			assertEquals("1", activity.redoButton.getText().toString());
			if (i == 1) {
				// Evicted while undone, so the redo has to read its file back.
				activity.bitmapCache.evictAll();
			}
			click(activity.redoButton);
			assertEquals(0, activity.maskBitmap.getPixel(50, 50));
			assertEquals("1", activity.undoButton.getText().toString());
			assertFalse(activity.redoButton.isEnabled());
			// The second round finds nothing in the cache.
			activity.bitmapCache.evictAll();
		}
		// A new step ends the redo branch.
		click(activity.undoButton);
		eraseAt(activity, 150, 50);
		assertFalse(activity.redoButton.isEnabled());
	}

	/**
	 * Opens the extractor, marks (50, 50) in the red half with the default keep tool and (150, 50)
	 * in the green half with remove, giving two extractor steps.
	 */
	static EraserActivity extractWithMarks() throws Exception {
		EraserActivity activity = start(twoColors()).get();
		click(activity.extractorButton);
		assertEquals(View.VISIBLE, activity.extractorPanel.getVisibility());
		eraseAt(activity, 50, 50);
		click(activity.extractorRemoveButton);
		eraseAt(activity, 150, 50);
		return activity;
	}

	@Test
	public void extractorKeepsTheKeepSideAndHasItsOwnUndoRedo() throws Exception {
		EraserActivity activity = extractWithMarks();
		// Red stays and green goes: the cut-out follows the marks.
		assertEquals(Color.RED, activity.maskBitmap.getPixel(10, 10));
		assertEquals(0, activity.maskBitmap.getPixel(190, 90));
		assertEquals("2", activity.extractorUndoButton.getText().toString());
		// Extractor steps stay out of the eraser history.
		assertFalse(activity.undoButton.isEnabled());

		click(activity.extractorUndoButton);
		// Undoing the remove mark brings green back.
		assertEquals(Color.GREEN, activity.maskBitmap.getPixel(190, 90));
		// The cache is emptied so the redo reads the marks from storage.
		activity.bitmapCache.evictAll();
		click(activity.extractorRedoButton);
		assertEquals(0, activity.maskBitmap.getPixel(190, 90));
		assertEquals("2", activity.extractorUndoButton.getText().toString());
	}

	@Test
	public void leavingTheExtractorAsksThenAppliesTheCutOutAsOneStep() throws Exception {
		EraserActivity activity = extractWithMarks();
		click(activity.manualButton);
		// Cancel leaves the extractor selected.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		finishTasks();
		assertTrue(activity.extractorButton.isSelected());

		click(activity.manualButton);
		// Confirm selects manual, hides the panel, resets the extractor history to its initial
		// entry and clears the marks.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		finishTasks();
		assertTrue(activity.manualButton.isSelected());
		assertEquals(View.INVISIBLE, activity.extractorPanel.getVisibility());
		assertEquals(1, activity.extractorUndoList.size());
		assertEquals(0, activity.markerBitmap.getPixel(50, 50));
		// The cut-out became one eraser step, undone with a single click.
		assertEquals("1", activity.undoButton.getText().toString());
		click(activity.undoButton);
		assertEquals(Color.GREEN, activity.maskBitmap.getPixel(150, 50));

		// The next entry cuts from the image as it is then, keeping the eraser's later edits.
		eraseAt(activity, 30, 30);
		click(activity.extractorButton);
		click(activity.extractorKeepButton);
		eraseAt(activity, 50, 50);
		click(activity.extractorRemoveButton);
		eraseAt(activity, 150, 50);
		// The erase at (30, 30), made before the second cut, survives it.
		assertEquals(0, activity.maskBitmap.getPixel(30, 30));
		assertEquals(Color.RED, activity.maskBitmap.getPixel(10, 10));
	}

	@Test
	public void keepMarksAloneCutNothingAndLeaveNoStep() throws Exception {
		EraserActivity activity = start(twoColors()).get();
		click(activity.extractorButton);
		eraseAt(activity, 50, 50);
		// With keep marks only, waterShedApplied stays false and the mask is unchanged.
		assertFalse(activity.waterShedApplied);
		assertEquals(Color.GREEN, activity.maskBitmap.getPixel(150, 50));
		click(activity.autoButton);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		finishTasks();
		// Leaving adds no eraser step, so only the initial entry remains.
		assertEquals(1, activity.undoList.size());
	}

	@Test
	public void backgroundButtonTogglesBackgroundAndIcon() throws Exception {
		EraserActivity activity = start(twoColors()).get();
		click(activity.backgroundColorButton);
		assertFalse(activity.brightBackground);
		Bitmap frame = ((BitmapDrawable)activity.frameLayout.getBackground()).getBitmap();
		Bitmap icon = ((BitmapDrawable)activity.backgroundColorButton.getCompoundDrawables()[1]).getBitmap();
		// The frame background and the button icon are read back as bitmaps to check their dark
		// colours.
		assertEquals(Color.rgb(48, 48, 48), frame.getPixel(0, 0));
		assertEquals(Color.rgb(20, 20, 20), icon.getPixel(0, 0));
		click(activity.backgroundColorButton);
		assertTrue(activity.brightBackground);
	}

	@Test
	public void helpShowsHowTheToolsWork() throws Exception {
		EraserActivity activity = start(twoColors()).get();
		// Looked up by id, since the activity has no field for the help button.
		click(activity.findViewById(R.id.eraserHelpButton));
		assertTrue(dialog().isShowing());
		TextView message = dialog().findViewById(android.R.id.message);
		// The dialog's message view holds the help text.
		assertEquals(activity.getText(R.string.dialog_message_help).toString(), message.getText().toString());
	}

	@Test
	public void doneReturnsTheCutOutAsPng() throws Exception {
		EraserActivity activity = start(twoColors()).get();
		// The erased pixel must come back transparent in the result.
		eraseAt(activity, 50, 50);
		click(activity.doneButton);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result Uri is a file path, read back with BitmapFactory.
		Bitmap result = BitmapFactory.decodeFile(shadowOf(activity).getResultIntent().getData().getPath());
		assertEquals(0, result.getPixel(50, 50));
		assertEquals(Color.RED, result.getPixel(10, 10));
		assertEquals(Color.GREEN, result.getPixel(150, 50));
	}

	@Test
	public void backAsksAndStopEditingClosesWithoutResult() throws Exception {
		EraserActivity activity = start(twoColors()).get();
		// Back is consumed, and the exit dialog is shown instead of the screen closing.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		finishTasks();
		// Cancel keeps the activity running.
		assertFalse(activity.isFinishing());

		click(activity.titleAndBackButton);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		finishTasks();
		assertTrue(activity.isFinishing());
		// Confirm finishes with no result set, which the activity reports as canceled.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void recreationBringsEditsHistoryAndSettingsBack() throws Exception {
		ActivityController<EraserActivity> controller = start(twoColors());
		EraserActivity activity = controller.get();
		eraseAt(activity, 50, 50);
		activity.seekBar.setProgress(30);
		click(activity.repairButton);
		click(activity.backgroundColorButton);
		// recreate destroys the activity and builds a new one; the reload runs in tasks, which
		// finishTasks drains.
		controller.recreate();
		finishTasks();
		EraserActivity recreated = controller.get();
		assertNotEquals(activity, recreated);
		// The edits, the history count, the tool, the size and the background all survive
		// recreation.
		assertEquals(0, recreated.maskBitmap.getPixel(50, 50));
		assertEquals(Color.RED, recreated.maskBitmap.getPixel(10, 10));
		assertEquals("1", recreated.undoButton.getText().toString());
		assertTrue(recreated.repairButton.isSelected());
		assertEquals(30, recreated.manualSizeDip, 0);
		assertFalse(recreated.brightBackground);
	}

	@Test
	public void bannerStandInRunsThroughTheLifecycle() throws Exception {
		ActivityController<EraserActivity> controller = start(twoColors());
		assertNotNull(controller.get().findViewById(R.id.ad_banner_id));
		// Drives pause, resume, stop and destroy with the banner view in the layout; the test
		// passes if none of them throws.
		controller.pause().resume().pause().stop().destroy();
	}
}
