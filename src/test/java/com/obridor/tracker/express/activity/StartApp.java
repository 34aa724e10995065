/*
 * Renders the launcher activity's first screen in Robolectric and writes it out as a PNG file. The
 * activity is built and set up, and its window's decor view is measured and laid out at a fixed
 * 480×800 size. It is then drawn into a bitmap of the same size and compressed to the file, whose
 * absolute path is printed.
 */
package com.obridor.tracker.express.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (see README): launches the app's launcher activity in Robolectric and leaves a
 * screenshot of its first screen. Not part of the test suite; run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// setup() takes the activity through its start-up callbacks, so the view tree exists
		// before it is measured.
		PackageTrackerExpress activity = Robolectric.buildActivity(PackageTrackerExpress.class).setup().get();
		View root = activity.getWindow().getDecorView();
		// Both specs are EXACTLY, so the root is sized to 480×800 whatever its content asks for;
		// without measure and layout the draw would have no size to fill.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		// The bitmap matches the laid-out bounds, so the whole root fits with no cropping or empty
		// margin.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The "screenshot" system property overrides the default path, which is relative to the
		// working directory.
		File file = new File(System.getProperty("screenshot", "target/start-screen.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot of the first screen: " + file);
	}
}
