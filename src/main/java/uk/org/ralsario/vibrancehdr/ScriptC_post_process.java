/*
 * Stores the four adjustments set by the invoke_ methods. It then applies them in one pass over
 * the raw bytes of an allocation and writes the whole pixel buffer back at once.
 */
package uk.org.ralsario.vibrancehdr;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * The post-processing kernel, written in Java as there is no RenderScript compiler in this build.
 * Each pixel of the r,g,b,a input is multiplied by the white balance colour (0..255 per channel),
 * then saturation, contrast (about mid-grey) and brightness are applied. Factors of 1 leave a
 * pixel unchanged. Input and output may be the same allocation.
 */
class ScriptC_post_process {
	private float brightness = 1.0f;
	private float contrast = 1.0f;
	private float saturation = 1.0f;
	/**
	 * A default of 255 per channel makes the white balance step multiply by 1.
	 */
	private final float [] wb_rgb = new float[]{255.0f, 255.0f, 255.0f};

	ScriptC_post_process(RenderScript rs) {
	}

	void invoke_setBrightness(float brightness) {
		this.brightness = brightness;
	}

	void invoke_setContrast(float contrast) {
		this.contrast = contrast;
	}

	void invoke_setSaturation(float saturation) {
		this.saturation = saturation;
	}

	void invoke_setWBTemperatureRGB(float r, float g, float b) {
		wb_rgb[0] = r;
		wb_rgb[1] = g;
		wb_rgb[2] = b;
	}

	void forEach_post_process(Allocation input, Allocation output) {
		// The whole allocation is copied out first and written back only after every pixel is
		// read, which is why input and output can be the same.
		byte [] pixels = new byte[input.getBytesSize()];
		input.copyTo(pixels);
		float [] rgb = new float[3];
		// Steps four bytes per pixel; the fourth byte, alpha, is left as it was read.
		for(int i=0;i<pixels.length;i+=4) {
			for(int c=0;c<3;c++) {
				rgb[c] = (pixels[i+c] & 0xff) * wb_rgb[c]/255.0f;
			}
			// Luminance uses the 0.299/0.587/0.114 weights. Saturation scales each channel's
			// distance from it, so 0 gives grey and 1 keeps the colour.
			float luminance = 0.299f*rgb[0] + 0.587f*rgb[1] + 0.114f*rgb[2];
			for(int c=0;c<3;c++) {
				float value = luminance + (rgb[c] - luminance)*saturation;
				// Example: a value of 200 with contrast 1.5 gives (200-127.5)*1.5+127.5 = 236.25;
				// brightness 1.2 then gives 283.5, which is clamped to 255.
				value = (value - 127.5f)*contrast + 127.5f;
				value *= brightness;
				// Rounded and clamped to 0..255 before the cast, so values out of range saturate
				// instead of wrapping.
				pixels[i+c] = (byte)Math.max(0, Math.min(255, Math.round(value)));
			}
		}
		output.copyFrom(pixels);
	}
}
