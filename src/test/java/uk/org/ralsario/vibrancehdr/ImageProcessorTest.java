/*
 * Robolectric tests of ImageProcessor as the image screen uses it, run against a fragment opened
 * on an 8x8 grey PNG. They check post-processing by brightness and temperature without changing
 * the input, the histogram bins for each type, and local contrast enhancement across an edge and
 * on a dark ramp.
 */
package uk.org.ralsario.vibrancehdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import net.sourceforge.opencamera.HDRProcessor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of ImageProcessor, as the image screen calls it. */
@RunWith(RobolectricTestRunner.class)
public class ImageProcessorTest {
	private ImageProcessor imageProcessor;

	@Before
	public void openImageScreen() throws Exception {
		MainActivity activity = TestUtil.share(TestUtil.writePng(TestUtil.grey(8, 8, (x, y) -> 128)));
		// ImageProcessor is built from a live image fragment, so one is opened, and its processing
		// awaited, before each test.
		imageProcessor = new ImageProcessor(TestUtil.waitForProcessing(activity));
	}

	private int postProcess(float contrast, float brightness, float saturation, int temperature) {
		Bitmap grey = TestUtil.grey(8, 8, (x, y) -> 128);
		// Passes true, and the next line checks that the input pixel is still 128 afterwards.
		Bitmap result = imageProcessor.changeBitmapPostProcess(grey, true, contrast, brightness, saturation, temperature);
		assertEquals(128, Color.red(grey.getPixel(3, 3)));
		return result.getPixel(3, 3);
	}

	@Test
	public void postProcessAdjustsBrightnessAndTemperature() {
		int unchanged = postProcess(1.0f, 1.0f, 1.0f, 6500);
		for(int value : new int[]{Color.red(unchanged), Color.green(unchanged), Color.blue(unchanged)}) {
			// Neutral factors at 6500 must keep mid-grey within 4 levels of 128.
			assertTrue(Math.abs(value - 128) <= 4);
		}
		// Brightness 1.5 on 128 gives about 192, well above 170.
		assertTrue(Color.green(postProcess(1.0f, 1.5f, 1.0f, 6500)) > 170);
		int warm = postProcess(1.0f, 1.0f, 1.0f, 3000);
		int cold = postProcess(1.0f, 1.0f, 1.0f, 10000);
		// 3000 must push red more than 20 above blue, and 10000 must do the reverse.
		assertTrue(Color.red(warm) - Color.blue(warm) > 20);
		assertTrue(Color.blue(cold) - Color.red(cold) > 20);
	}

	@Test
	public void histogramCountsEachType() {
		Bitmap bitmap = Bitmap.createBitmap(new int[]{Color.rgb(200, 100, 50), Color.rgb(90, 90, 90)}, 2, 1, Bitmap.Config.ARGB_8888);
		int [] rgb = imageProcessor.computeHistogram(bitmap, ImageProcessor.HistogramType.HISTOGRAM_TYPE_RGB);
		// The RGB histogram is three 256-bin blocks for red, green and blue, so green 100 counts
		// at bin 356 and blue 50 at bin 562.
		assertEquals(768, rgb.length);
		for(int bin : new int[]{200, 90, 256+100, 256+90, 512+50, 512+90}) {
			assertEquals(1, rgb[bin]);
		}
		ImageProcessor.HistogramType [] types = {ImageProcessor.HistogramType.HISTOGRAM_TYPE_LUMINANCE, ImageProcessor.HistogramType.HISTOGRAM_TYPE_VALUE, ImageProcessor.HistogramType.HISTOGRAM_TYPE_INTENSITY, ImageProcessor.HistogramType.HISTOGRAM_TYPE_LIGHTNESS};
		// Bins for the pixel (200,100,50): luminance 0.299*200+0.587*100+0.114*50 = 124.2 gives
		// 124; value, the maximum, is 200; intensity, the mean 350/3 = 116.7, gives 116;
		// lightness, (max+min)/2, is 125. The grey pixel lands at 90 for every type.
		int [] expected = {124, 200, 116, 125};
		for(int i=0;i<types.length;i++) {
			int [] histogram = imageProcessor.computeHistogram(bitmap, types[i]);
			assertEquals(types[i].name(), 1, histogram[expected[i]]);
			assertEquals(types[i].name(), 1, histogram[90]);
		}
	}

	@Test
	public void localContrastEnhanceRaisesContrastAndBrightensShadows() {
		Bitmap edge = TestUtil.grey(64, 64, (x, y) -> x < 32 ? 100 : 140);
		Bitmap result = imageProcessor.localContrastEnhance(edge, true, 1.0f, 8, true, HDRProcessor.DROTonemappingAlgorithm.DROALGORITHM_GAIN);
		// With local contrast 1.0, the 100-to-140 step at x=32 must widen to more than 50 across
		// the edge, while the input stays 140 there.
		assertTrue(Color.green(result.getPixel(33, 10)) - Color.green(result.getPixel(30, 10)) > 50);
		assertEquals(140, Color.green(edge.getPixel(33, 10)));

		Bitmap dark = TestUtil.grey(64, 64, (x, y) -> 20 + x/4);
		double mean = TestUtil.meanLuminance(dark);
		// With local contrast 0, the dark ramp's mean must stay within 0.5 when the fifth argument
		// is true, and rise by more than 40 when it is false.
		assertEquals(mean, TestUtil.meanLuminance(imageProcessor.localContrastEnhance(dark, true, 0.0f, 8, true, HDRProcessor.DROTonemappingAlgorithm.DROALGORITHM_GAIN)), 0.5);
		assertTrue(TestUtil.meanLuminance(imageProcessor.localContrastEnhance(dark, true, 0.0f, 8, false, HDRProcessor.DROTonemappingAlgorithm.DROALGORITHM_GAIN)) > mean + 40);
	}
}
