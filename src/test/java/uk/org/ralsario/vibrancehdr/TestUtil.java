/*
 * Builds grey test pictures in memory, writes them to temporary PNG files whose file Uris are
 * shared into MainActivity, and steps Robolectric's main looper until the image screen's
 * background work is done. meanLuminance and field let the tests measure a result and read a
 * view's private state.
 */
package uk.org.ralsario.vibrancehdr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.Robolectric;

/** Helpers for the tests and Start: images, shares, and waiting for the background work. */
class TestUtil {
	/** Starts MainActivity as a gallery's share does: SEND for one image, SEND_MULTIPLE for more. */
	static MainActivity share(Uri... uris) {
		// Exactly one Uri gives SEND with a single EXTRA_STREAM. Zero or several give
		// SEND_MULTIPLE with a list, so an empty call shares an empty list.
		Intent intent = new Intent(uris.length == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
		intent.setType("image/*");
		if( uris.length == 1 )
			intent.putExtra(Intent.EXTRA_STREAM, uris[0]);
		else
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/** Runs the UI thread until the image screen, if shown, has finished its background work. */
	static ImageFragment waitForProcessing(MainActivity activity) throws InterruptedException {
		// A one-minute wall-clock budget. Between polls the loop sleeps 5 ms so background threads
		// can run while the main looper is idle.
		long end = System.currentTimeMillis() + 60000;
		ImageFragment fragment;
		do {
			// Idling runs whatever has been posted to the main thread, such as fragment
			// transactions, before the fragment is looked up.
			shadowOf(Looper.getMainLooper()).idle();
			fragment = (ImageFragment)activity.getFragmentManager().findFragmentByTag(MainActivity.image_fragment_tag_c);
			// With no image screen, as after a launcher start or a refused share, there is nothing
			// to wait for and null comes back at once.
			if( fragment == null || fragment.canClose() )
				return fragment;
			Thread.sleep(5);
		} while( System.currentTimeMillis() < end );
		throw new AssertionError("processing did not end");
	}

	/** A picture whose brightness is value(x, y) in grey; value is clamped to 0..255. */
	static Bitmap grey(int width, int height, Shade shade) {
		int [] pixels = new int[width*height];
		for(int y=0;y<height;y++) {
			for(int x=0;x<width;x++) {
				// For example, a shade of 300 gives 255 and -5 gives 0.
				int v = Math.max(0, Math.min(255, shade.value(x, y)));
				// Opaque, with the same value in red, green and blue; v=60 gives 0xff3c3c3c.
				pixels[y*width+x] = 0xff000000 | (v << 16) | (v << 8) | v;
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	interface Shade {
		int value(int x, int y);
	}

	static Uri writePng(Bitmap bitmap) throws Exception {
		// A new temporary file on every call, deleted when the JVM exits, so no two images share a
		// file.
		File file = File.createTempFile("image", ".png");
		file.deleteOnExit();
		try( OutputStream output = new FileOutputStream(file) ) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		}
		return Uri.fromFile(file);
	}

	/**
	 * Averages the weighted sum 0.299 R + 0.587 G + 0.114 B over every pixel, ignoring alpha. The
	 * weights add to 1, so a grey of 60 everywhere gives about 60.0.
	 */
	static double meanLuminance(Bitmap bitmap) {
		double sum = 0.0;
		for(int y=0;y<bitmap.getHeight();y++) {
			for(int x=0;x<bitmap.getWidth();x++) {
				int c = bitmap.getPixel(x, y);
				sum += 0.299*((c >> 16) & 0xff) + 0.587*((c >> 8) & 0xff) + 0.114*(c & 0xff);
			}
		}
		return sum/(bitmap.getWidth()*bitmap.getHeight());
	}

	/** A private field of a view, to see what it shows. */
	static Object field(Object object, String name) throws Exception {
		// getDeclaredField looks only in the object's own class, so a field declared in a
		// superclass throws NoSuchFieldException.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
