/*
 * Runs the same two start paths the tests use, then renders the whole window into an ARGB_8888
 * bitmap and saves it as a lossless PNG, so the result can be looked at by hand.
 */
package uk.org.ralsario.vibrancehdr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric (README: "Start"): as the launcher does, or, given image files in
 * -Dimages=a.jpg,b.jpg, as a gallery's share does. It waits for processing to end and writes the
 * screen to target/screen.png. Not one of the tests: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// An unset or blank property means a launcher start; trim keeps a lone space from being
		// read as a path.
		String images = System.getProperty("images", "").trim();
		MainActivity activity;
		if( images.isEmpty() ) {
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		}
		else {
			String [] paths = images.split(",");
			Uri [] uris = new Uri[paths.length];
			for(int i=0;i<paths.length;i++) {
				// Each path is trimmed so "a.jpg, b.jpg" works, and made absolute against the
				// working directory so the file Uri is complete.
				uris[i] = Uri.fromFile(new File(paths[i].trim()).getAbsoluteFile());
			}
			// One path gives a SEND intent and several give SEND_MULTIPLE, through TestUtil.share.
			activity = TestUtil.share(uris);
		}
		TestUtil.waitForProcessing(activity);
		View root = activity.getWindow().getDecorView();
		// createBitmap throws for a zero width or height, so this relies on the window having been
		// laid out by now.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// Resolved against the working directory; the target folder must already exist, or
		// FileOutputStream throws.
		File file = new File("target/screen.png").getAbsoluteFile();
		try( OutputStream output = new FileOutputStream(file) ) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, output);
		}
		System.out.println("Screen written to " + file);
	}
}
