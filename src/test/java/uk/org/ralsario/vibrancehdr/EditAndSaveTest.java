/*
 * Robolectric tests that open the image screen on a 2400x40 grey ramp, then drive the crop, A/B
 * and save buttons and compare sizes and pixel values between the preview and the saved file. The
 * save() helper clicks Save, waits for the worker and reads the file back through
 * test_last_saved_imageuri, so it returns null when nothing was written.
 */
package uk.org.ralsario.vibrancehdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import uk.org.ralsario.vibrancehdr.ui.ZoomImageView;

/** Crop, A/B compare and save. */
@RunWith(RobolectricTestRunner.class)
public class EditAndSaveTest {
	// wider than the preview's limit of 2048, so the preview is half size and Save works on the original
	private final Bitmap original = TestUtil.grey(2400, 40, (x, y) -> 60 + x/20);

	/**
	 * Opens the screen on the original and waits for the first processing to finish.
	 */
	private MainActivity open() throws Exception {
		MainActivity activity = TestUtil.share(TestUtil.writePng(original));
		TestUtil.waitForProcessing(activity);
		return activity;
	}

	/**
	 * Counts the rows in the MediaStore images table, so a successful save shows up as one more
	 * row.
	 */
	private int countImages(MainActivity activity) {
		try( Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null) ) {
			return cursor.getCount();
		}
	}

	private Bitmap save(MainActivity activity) throws Exception {
		activity.findViewById(R.id.save).performClick();
		TestUtil.waitForProcessing(activity);
		// Null means this save wrote nothing, since the uri is set only after a successful write
		// and each test uses a fresh activity.
		if( activity.test_last_saved_imageuri == null )
			return null;
		try( InputStream input = activity.getContentResolver().openInputStream(activity.test_last_saved_imageuri) ) {
			return BitmapFactory.decodeStream(input);
		}
	}

	@Test
	public void cropKeepsTheMiddleHalf() throws Exception {
		MainActivity activity = open();
		ZoomImageView view = activity.findViewById(R.id.zoom_image_view);
		// The first press shows the crop frame; the second applies it and starts reprocessing,
		// hence the wait.
		activity.findViewById(R.id.crop).performClick();
		assertTrue(view.isCrop());
		activity.findViewById(R.id.crop).performClick();
		TestUtil.waitForProcessing(activity);
		assertFalse(view.isCrop());
		Bitmap result = ImageScreenTest.shown(activity);
		// The preview is half size (1200x20), and its middle half is 600x10; the saved file is the
		// middle half of the full 2400x40, which is 1200x20.
		assertEquals(600, result.getWidth());
		assertEquals(10, result.getHeight());
		Bitmap saved = save(activity);
		assertEquals(1200, saved.getWidth());
		assertEquals(20, saved.getHeight());
	}

	@Test
	public void abShowsTheOriginalThenTheResult() throws Exception {
		MainActivity activity = open();
		ZoomImageView view = activity.findViewById(R.id.zoom_image_view);
		activity.findViewById(R.id.ab).performClick();
		Bitmap shown = view.getABBitmap();
		assertEquals(ImageScreenTest.shown(activity).getWidth(), shown.getWidth());
		// The A/B bitmap is the half-size preview of the original, and the ramp depends only on x
		// (60 + x/20, which is 160 at x=2000). So preview pixel (1000,2) matches original pixel
		// (2000,5), within 1 for scaling.
		assertEquals(Color.green(original.getPixel(2000, 5)), Color.green(shown.getPixel(1000, 2)), 1);
		activity.findViewById(R.id.ab).performClick();
		assertFalse(view.hasABBitmap());
	}

	@Test
	public void saveWritesTheFullSizeResult() throws Exception {
		MainActivity activity = open();
		int before = countImages(activity);
		Bitmap saved = save(activity);
		assertEquals(before + 1, countImages(activity));
		assertEquals(2400, saved.getWidth());
		assertEquals(40, saved.getHeight());
		Bitmap result = ImageScreenTest.shown(activity);
		// The same relative point in the preview and the file; the tolerance of 6 allows for JPEG
		// and for processing at two different sizes.
		assertEquals(Color.green(result.getPixel(600, 10)), Color.green(saved.getPixel(1200, 20)), 6);
		// saved_to with an empty path gives the fixed start of the message.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.saved_to, "")));
	}

	@Test
	public void saveOutOfMemoryWritesNothing() throws Exception {
		MainActivity activity = open();
		int before = countImages(activity);
		// Makes the full-size processing fail as out of memory; the save must then add no row and
		// show the out-of-memory toast.
		activity.test_oom_get_full_hdr = true;
		assertNull(save(activity));
		assertEquals(before, countImages(activity));
		assertEquals(activity.getString(R.string.out_of_memory), ShadowToast.getTextOfLatestToast());
	}
}
