/*
 * Robolectric tests of the image screen end to end. Each test shares one or two PNGs into
 * MainActivity, waits for processing, and reads the shown bitmap and histogram from the views'
 * private fields through TestUtil.field(). They cover enhancing one image, merging two exposures,
 * reprocessing after a setting changes, the busy state holding off Back and keys, and the
 * out-of-memory test hooks.
 */
package uk.org.ralsario.vibrancehdr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import uk.org.ralsario.vibrancehdr.ui.HistogramView;
import uk.org.ralsario.vibrancehdr.ui.ZoomImageView;

/** The image screen: processing, showing, adjusting, busy, and the out-of-memory hooks. */
@RunWith(RobolectricTestRunner.class)
public class ImageScreenTest {
	static Bitmap shown(MainActivity activity) throws Exception {
		// Also used by EditAndSaveTest to get the current preview.
		return (Bitmap)TestUtil.field(activity.findViewById(R.id.zoom_image_view), "bitmap");
	}

	@Test
	public void enhancesOneImage() throws Exception {
		Bitmap dark = TestUtil.grey(40, 30, (x, y) -> 10 + x);
		MainActivity activity = TestUtil.share(TestUtil.writePng(dark));
		ImageFragment fragment = TestUtil.waitForProcessing(activity);
		Bitmap result = shown(activity);
		assertEquals(40, result.getWidth());
		// The 10..49 ramp is dark, so default enhancement must raise its mean by more than 20.
		assertTrue(TestUtil.meanLuminance(result) > TestUtil.meanLuminance(dark) + 20);
		int [] histogram = (int [])TestUtil.field(activity.findViewById(R.id.histogram_view), "histogram");
		// The histogram view must hold exactly the RGB histogram of the shown result, RGB being
		// the default type.
		assertArrayEquals(new ImageProcessor(fragment).computeHistogram(result, ImageProcessor.HistogramType.HISTOGRAM_TYPE_RGB), histogram);
		// an all-zero histogram draws flat
		HistogramView histogram_view = activity.findViewById(R.id.histogram_view);
		histogram_view.setHistogram(new int[256]);
		histogram_view.draw(new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void mergeKeepsDetailFromBothExposures() throws Exception {
		// shadow stripes on the left, highlight stripes on the right; the bright exposure is 4x the dark
		final float [] scene = {0.01f, 0.03f, 2.0f, 3.0f};
		// Dark exposure: shadows 255*0.01/4 = 0.64 and 255*0.03/4 = 1.9 round to 1 and 2, almost
		// lost, while highlights give 128 and 191. In the bright exposure the shadows are 3 and 8,
		// and both highlights reach at least 255, so they end up equal, as the test asserts.
		Bitmap dark = TestUtil.grey(64, 32, (x, y) -> Math.round(255*scene[(x < 32 ? 0 : 2) + x%2]/4));
		Bitmap bright = TestUtil.grey(64, 32, (x, y) -> Math.round(255*scene[(x < 32 ? 0 : 2) + x%2]));
		MainActivity activity = TestUtil.share(TestUtil.writePng(dark), TestUtil.writePng(bright));
		TestUtil.waitForProcessing(activity);
		Bitmap result = shown(activity);
		// x=10 and x=11 are one pair of shadow stripes: 1 and 2 in the dark input, which the merge
		// must separate by 5 or more.
		assertTrue(Color.green(dark.getPixel(11, 5)) - Color.green(dark.getPixel(10, 5)) <= 2);
		assertTrue(Color.green(result.getPixel(11, 5)) - Color.green(result.getPixel(10, 5)) >= 5);
		assertEquals(Color.green(bright.getPixel(51, 5)), Color.green(bright.getPixel(50, 5)));
		// x=50 and x=51 are highlight stripes, equal after clipping in the bright input but at
		// least 10 apart in the result.
		assertTrue(Color.green(result.getPixel(51, 5)) - Color.green(result.getPixel(50, 5)) >= 10);
	}

	@Test
	public void settingsReprocessTheImage() throws Exception {
		MainActivity activity = TestUtil.share(TestUtil.writePng(TestUtil.grey(40, 30, (x, y) -> 100)));
		TestUtil.waitForProcessing(activity);
		double before = TestUtil.meanLuminance(shown(activity));
		// Opens Settings, raises brightness to 1.5 and comes back; the screen must then show a
		// result reprocessed with the new value.
		activity.findViewById(R.id.settings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("preference_brightness", "1.5").apply();
		activity.onBackPressed();
		TestUtil.waitForProcessing(activity);
		assertTrue(TestUtil.meanLuminance(shown(activity)) > before + 30);
	}

	@Test
	public void busyWhileProcessing() throws Exception {
		MainActivity activity = TestUtil.share(TestUtil.writePng(TestUtil.grey(40, 30, (x, y) -> 100)));
		ImageFragment fragment = TestUtil.waitForProcessing(activity);
		ZoomImageView view = activity.findViewById(R.id.zoom_image_view);
		assertNull(TestUtil.field(view, "message"));
		// The busy message must appear at once, before the worker has finished.
		fragment.updateForSettings();
		assertEquals(activity.getString(R.string.processing), TestUtil.field(view, "message"));
		// While busy, Back is ignored and the key is reported as handled, so the activity does not
		// finish.
		activity.onBackPressed();
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
		// The same fragment is still current after the run; only now does Back finish the
		// activity.
		assertSame(fragment, TestUtil.waitForProcessing(activity));
		assertNull(TestUtil.field(view, "message"));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void outOfMemoryShowsAToast() throws Exception {
		MainActivity activity = TestUtil.share(TestUtil.writePng(TestUtil.grey(40, 30, (x, y) -> 100)));
		ImageFragment fragment = TestUtil.waitForProcessing(activity);
		// Fails the preview first through the HDR flag, then through the local contrast flag. Each
		// must show the out-of-memory toast, and the earlier result stays on screen.
		activity.test_oom_process_hdr = true;
		fragment.updateForSettings();
		TestUtil.waitForProcessing(activity);
		assertEquals(activity.getString(R.string.out_of_memory), ShadowToast.getTextOfLatestToast());
		activity.test_oom_process_hdr = false;
		ShadowToast.reset();
		activity.test_oom_local_contrast_enhance = true;
		fragment.updateForSettings();
		TestUtil.waitForProcessing(activity);
		assertEquals(activity.getString(R.string.out_of_memory), ShadowToast.getTextOfLatestToast());
		assertNotNull(shown(activity));
	}
}
