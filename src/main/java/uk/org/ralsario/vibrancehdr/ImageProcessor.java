/*
 * Applies image adjustments and measures histograms for ImageFragment, using the Open Camera HDR
 * processor and RenderScript kernels. localContrastEnhance runs the HDR processor on a single
 * bitmap for local contrast and optional DRO tonemapping. changeBitmapPostProcess applies
 * brightness, contrast, saturation and a white balance tint, and computeHistogram counts pixel
 * levels. Both RenderScript methods share one lazily created context, which onDestroy releases.
 * Each processing method either edits the given bitmap in place or, when copy is set, writes to a
 * mutable copy and returns null if that copy cannot be made.
 */
package uk.org.ralsario.vibrancehdr;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSInvalidStateException;
import android.renderscript.RenderScript;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.opencamera.HDRProcessor;
import net.sourceforge.opencamera.HDRProcessorException;
import net.sourceforge.opencamera.ScriptC_histogram_compute;

class ImageProcessor {
    private static final String TAG = "ImageProcessor";

    /**
     * Selects the kernel computeHistogram runs; RGB yields three 256-bin channels, and the others
     * yield one 256-bin channel.
     */
    public enum HistogramType {
        HISTOGRAM_TYPE_RGB,
        HISTOGRAM_TYPE_LUMINANCE,
        HISTOGRAM_TYPE_VALUE,
        HISTOGRAM_TYPE_INTENSITY,
        HISTOGRAM_TYPE_LIGHTNESS
    }

    private final ImageFragment imageFragment;
    /**
     * Created on first use by changeBitmapPostProcess or computeHistogram and reused afterwards;
     * onDestroy frees it and clears the field, so a later call makes a new one.
     */
    private RenderScript rs;

    ImageProcessor(ImageFragment imageFragment) {
        this.imageFragment = imageFragment;
    }

    public void onDestroy() {
        if( rs != null ) {
            try {
                rs.destroy();
            }
            catch(RSInvalidStateException e) {
                e.printStackTrace();
            }
            rs = null;
        }
    }

    Bitmap localContrastEnhance(Bitmap bitmap, boolean copy, float local_contrast, int tonemap_scale, boolean disableDro, HDRProcessor.DROTonemappingAlgorithm droAlgo) {
        Bitmap new_bitmap = bitmap;
        // The HDR processor takes a list of inputs; a one-element list makes it use the single
        // bitmap as its source.
        List<Bitmap> bitmaps = new ArrayList<>(1);
        bitmaps.add(bitmap);
        if( copy ) {
            try {
                // Test hook that forces the out-of-memory path below.
                if( ((MainActivity)imageFragment.getActivity()).test_oom_local_contrast_enhance  ) {
                    Log.e(TAG, "test_oom_local_contrast_enhance flag set");
                    throw new OutOfMemoryError();
                }
                // A bitmap with no known config is copied as ARGB_8888, and the copy is mutable so
                // the processor can write into it.
                new_bitmap = bitmap.copy(bitmap.getConfig() == null ? Bitmap.Config.ARGB_8888 : bitmap.getConfig(), true);
            }
            catch(OutOfMemoryError e) {
                Log.e(TAG, "out of memory copying bitmap");
                e.printStackTrace();
                new_bitmap = null;
            }
            if( new_bitmap == null ) {
                Log.e(TAG, "localContrastEnhance failed to copy bitmap");
                return null;
            }
        }
        try {
            // Output goes to new_bitmap, which is the input itself when copy is false; disableDro
            // overrides droAlgo with no DRO tonemapping.
            imageFragment.getHDRProcessor().processHDR(bitmaps, false, new_bitmap, false, null, local_contrast, tonemap_scale, true, HDRProcessor.TonemappingAlgorithm.TONEMAPALGORITHM_REINHARD, disableDro ? HDRProcessor.DROTonemappingAlgorithm.DROALGORITHM_NONE : droAlgo);
        }
        catch(HDRProcessorException e) {
            e.printStackTrace();
            throw new RuntimeException();
        }
        return new_bitmap;
    }

    Bitmap changeBitmapPostProcess(Bitmap bitmap, boolean copy, float contrast_factor, float brightness_factor, float saturation_factor, int temperature) {
        Bitmap new_bitmap = bitmap;
        if( copy ) {
            try {
                new_bitmap = bitmap.copy(bitmap.getConfig() == null ? Bitmap.Config.ARGB_8888 : bitmap.getConfig(), true);
            }
            catch(OutOfMemoryError e) {
                Log.e(TAG, "out of memory copying bitmap");
                e.printStackTrace();
                new_bitmap = null;
            }
            if( new_bitmap == null ) {
                Log.e(TAG, "changeBitmapPostProcess failed to copy bitmap");
                return null;
            }
        }

        if( rs == null ) {
            rs = RenderScript.create(imageFragment.getActivity());
        }
        // The input allocation always comes from the original bitmap, since new_bitmap is only a
        // destination.
        Allocation input_alloc = Allocation.createFromBitmap(rs, bitmap);
        // Without copy, the kernel reads and writes the same allocation, so the result overwrites
        // the original bitmap; with copy, a separate allocation of the same type receives it.
        Allocation output_alloc = copy ? Allocation.createTyped(rs, input_alloc.getType()) : input_alloc;

        ScriptC_post_process script = new ScriptC_post_process(rs);

        script.invoke_setBrightness(brightness_factor);
        script.invoke_setContrast(contrast_factor);
        script.invoke_setSaturation(saturation_factor);

        float [] temp_rgb = new float[3];
        convertWhiteBalanceTemperatureToRGB(temp_rgb, temperature);
        script.invoke_setWBTemperatureRGB(temp_rgb[0], temp_rgb[1], temp_rgb[2]);

        script.forEach_post_process(input_alloc, output_alloc);

        output_alloc.copyTo(new_bitmap);
        if( output_alloc != input_alloc ) {
            output_alloc.destroy();
        }
        input_alloc.destroy();
        return new_bitmap;
    }

    /**
     * Approximates the RGB tint of a colour temperature in kelvin, with each channel clamped to 0
     * to 255 and the formula switching at 6600 K. For 6500 K, temperature is 65, so red is 255,
     * green is 99.47 × ln 65 − 161.12 ≈ 254.1 and blue is 138.52 × ln 55 − 305.04 ≈ 250.0.
     */
    private void convertWhiteBalanceTemperatureToRGB(float[] rgb, int white_balance_temperature) {
        float temperature = white_balance_temperature/100.0f;
        float r, g, b;
        if( temperature <= 66.0f ) {
            r = 255.0f;
        }
        else {
            double r_base = temperature - 60.0f;
            r = (float)(329.698727446 * Math.pow(r_base, -0.1332047592));
            if( r < 0.0f )
                r = 0.0f;
            if( r > 255.0f )
                r = 255.0f;
        }
        if( temperature <= 66.0f ) {
            double g_base = temperature;
            g = (float)(99.4708025861 * Math.log(g_base) - 161.1195681661);
            if( g < 0.0f )
                g = 0.0f;
            if( g > 255.0f )
                g = 255.0f;
        }
        else {
            double g_base = temperature - 60;
            g = (float)(288.1221695283 * Math.pow(g_base, -0.0755148492));
            if( g < 0.0f )
                g = 0.0f;
            if( g > 255.0f )
                g = 255.0f;
        }
        if( temperature >= 66.0f ) {
            b = 255.0f;
        }
        else if( temperature <= 19.0f ) {
            b = 0.0f;
        }
        else {
            double b_base = temperature - 10;
            b = (float)(138.5177312231 * Math.log(b_base) - 305.0447927307);
            if( b < 0.0f )
                b = 0.0f;
            if( b > 255.0f )
                b = 255.0f;
        }
        rgb[0] = r;
        rgb[1] = g;
        rgb[2] = b;
    }

    /**
     * Returns 256 bin counts, or 768 for RGB laid out as red 0 to 255, green 256 to 511 and blue
     * 512 to 767. The RenderScript kernel fills the bins after the init invocation.
     */
    int [] computeHistogram(Bitmap bitmap, HistogramType histogram_type) {
        if( rs == null ) {
            rs = RenderScript.create(imageFragment.getActivity());
        }
        ScriptC_histogram_compute script = new ScriptC_histogram_compute(rs);

        Allocation input_alloc = Allocation.createFromBitmap(rs, bitmap);

        int [] histogram = null;
        if( histogram_type == HistogramType.HISTOGRAM_TYPE_RGB ) {
            Allocation hist_allocation_r = Allocation.createSized(rs,Element.I32(rs),256);
            Allocation hist_allocation_g = Allocation.createSized(rs,Element.I32(rs),256);
            Allocation hist_allocation_b = Allocation.createSized(rs,Element.I32(rs),256);
            script.bind_histogram_r(hist_allocation_r);
            script.bind_histogram_g(hist_allocation_g);
            script.bind_histogram_b(hist_allocation_b);

            script.invoke_init_histogram_rgb();
            script.forEach_histogram_compute_rgb(input_alloc);

            histogram = new int[256*3];
            int [] temp = new int[256];
            // c runs on across the three loops, so each channel lands after the previous one.
            int c = 0;
            hist_allocation_r.copyTo(temp);
            for(int i=0;i<256;i++) {
                histogram[c++] = temp[i];
            }
            hist_allocation_g.copyTo(temp);
            for(int i=0;i<256;i++) {
                histogram[c++] = temp[i];
            }
            hist_allocation_b.copyTo(temp);
            for(int i=0;i<256;i++) {
                histogram[c++] = temp[i];
            }
            hist_allocation_r.destroy();
            hist_allocation_g.destroy();
            hist_allocation_b.destroy();
        }
        else {
            Allocation hist_allocation = Allocation.createSized(rs, Element.I32(rs), 256);
            script.bind_histogram(hist_allocation);

            script.invoke_init_histogram();
            // RGB is handled above, so every remaining enum value has a case here.
            switch( histogram_type ) {
                case HISTOGRAM_TYPE_LUMINANCE:
                    script.forEach_histogram_compute_by_luminance(input_alloc);
                    break;
                case HISTOGRAM_TYPE_VALUE:
                    script.forEach_histogram_compute_by_value(input_alloc);
                    break;
                case HISTOGRAM_TYPE_INTENSITY:
                    script.forEach_histogram_compute_by_intensity(input_alloc);
                    break;
                case HISTOGRAM_TYPE_LIGHTNESS:
                    script.forEach_histogram_compute_by_lightness(input_alloc);
                    break;
            }

            histogram = new int[256];
            hist_allocation.copyTo(histogram);
            hist_allocation.destroy();
        }

        input_alloc.destroy();

        return histogram;
    }
}
