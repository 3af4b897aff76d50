/*
 * EraserActivityTest.start is handed the photo file and its get() gives the started activity; the
 * window's decor view, which holds everything on screen, is drawn to a bitmap by
 * EraserActivityTest.render and saved as a PNG.
 */
package com.ixdator.android.eraser;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

// Starts the eraser screen on the photo named by -Dphoto, as Android starts it, and writes what
// the screen shows to a PNG (-Dscreenshot, target/eraser-screen.png by default). Not part of the
// default test run: mvn -B test -Dtest=ShowEraser -Dphoto=FILE
@RunWith(RobolectricTestRunner.class)
public class ShowEraser {

	@Test
	public void show() throws Exception {
		// Without -Dphoto, getProperty gives null and new File(null) throws NullPointerException,
		// so the test fails before the screen starts.
		EraserActivity activity = EraserActivityTest.start(new File(System.getProperty("photo"))).get();
		View screen = activity.getWindow().getDecorView();
		File file = new File(System.getProperty("screenshot", "target/eraser-screen.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument 100 is ignored.
			EraserActivityTest.render(screen).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}
}
