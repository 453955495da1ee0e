// Stand-in for the histogram_compute RenderScript kernel of another camera app's HDR library,
// which no package registry serves. Written in Java with just the members that ImageProcessor
// calls: it reads the r,g,b,a bytes of its input allocation and adds one count a pixel to the
// bound I32 allocations of 256 bins.
package net.sourceforge.opencamera;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * Generated ScriptC_ classes extend ScriptC and run the kernel through RenderScript; this one
 * extends nothing and counts every pixel in Java on the calling thread.
 */
public class ScriptC_histogram_compute {
    private enum Measure {
        LUMINANCE,
        VALUE,
        INTENSITY,
        LIGHTNESS
    }

    private Allocation histogram;
    private Allocation histogram_r, histogram_g, histogram_b;

    /**
     * The RenderScript context is ignored here, whereas a generated constructor loads the compiled
     * script into it.
     */
    public ScriptC_histogram_compute(RenderScript rs) {
    }

    public void bind_histogram(Allocation histogram) {
        this.histogram = histogram;
    }

    public void bind_histogram_r(Allocation histogram_r) {
        this.histogram_r = histogram_r;
    }

    public void bind_histogram_g(Allocation histogram_g) {
        this.histogram_g = histogram_g;
    }

    public void bind_histogram_b(Allocation histogram_b) {
        this.histogram_b = histogram_b;
    }

    public void invoke_init_histogram() {
        histogram.copyFrom(new int[256]);
    }

    public void invoke_init_histogram_rgb() {
        histogram_r.copyFrom(new int[256]);
        histogram_g.copyFrom(new int[256]);
        histogram_b.copyFrom(new int[256]);
    }

    public void forEach_histogram_compute_rgb(Allocation input) {
        byte [] pixels = readPixels(input);
        int [] r = readCounts(histogram_r), g = readCounts(histogram_g), b = readCounts(histogram_b);
        for(int i=0;i<pixels.length;i+=4) {
            r[pixels[i] & 0xff]++;
            g[pixels[i+1] & 0xff]++;
            b[pixels[i+2] & 0xff]++;
        }
        histogram_r.copyFrom(r);
        histogram_g.copyFrom(g);
        histogram_b.copyFrom(b);
    }

    public void forEach_histogram_compute_by_luminance(Allocation input) {
        compute(input, Measure.LUMINANCE);
    }

    public void forEach_histogram_compute_by_value(Allocation input) {
        compute(input, Measure.VALUE);
    }

    public void forEach_histogram_compute_by_intensity(Allocation input) {
        compute(input, Measure.INTENSITY);
    }

    public void forEach_histogram_compute_by_lightness(Allocation input) {
        compute(input, Measure.LIGHTNESS);
    }

    private void compute(Allocation input, Measure measure) {
        byte [] pixels = readPixels(input);
        int [] counts = readCounts(histogram);
        for(int i=0;i<pixels.length;i+=4) {
            int r = pixels[i] & 0xff, g = pixels[i+1] & 0xff, b = pixels[i+2] & 0xff;
            int max = Math.max(r, Math.max(g, b));
            int min = Math.min(r, Math.min(g, b));
            int bin;
            switch( measure ) {
                case LUMINANCE:
                    bin = Math.min(255, Math.round(0.299f*r + 0.587f*g + 0.114f*b));
                    break;
                case VALUE:
                    bin = max;
                    break;
                case INTENSITY:
                    bin = (r + g + b)/3;
                    break;
                default:
                    bin = (max + min)/2;
                    break;
            }
            counts[bin]++;
        }
        histogram.copyFrom(counts);
    }

    private static byte [] readPixels(Allocation allocation) {
        byte [] bytes = new byte[allocation.getBytesSize()];
        allocation.copyTo(bytes);
        return bytes;
    }

    private static int [] readCounts(Allocation allocation) {
        int [] counts = new int[allocation.getBytesSize()/4];
        allocation.copyTo(counts);
        return counts;
    }
}
