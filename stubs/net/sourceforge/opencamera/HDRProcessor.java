// Stand-in for HDRProcessor of another camera app's HDR library, which no package registry
// serves. Just the members that this app calls, doing the work in plain Java on the pixels:
// one image gets dynamic range optimisation (DRO) and local contrast; several exposures of one
// scene are merged, tonemapped (Reinhard) and given the same local contrast.
package net.sourceforge.opencamera;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Unlike the real HDRProcessor, which is constructed with a Context and runs its steps as
 * RenderScript kernels, this class has only the default constructor and works on int pixel arrays
 * in Java.
 */
public class HDRProcessor {
    /**
     * The real enum offers several tonemapping operators; this one has only Reinhard, so merge
     * always takes the Reinhard branch.
     */
    public enum TonemappingAlgorithm {
        TONEMAPALGORITHM_REINHARD
    }

    public enum DROTonemappingAlgorithm {
        DROALGORITHM_NONE,
        DROALGORITHM_GAIN // brightens the shadows until the median luminance reaches a target
    }

    /** Told the order of the inputs from darkest to brightest, when they were sorted here. */
    public interface SortCallback {
        void sortOrder(List<Integer> sort_order);
    }

    private static final float dro_target_median = 0.45f;
    private static final float dro_max_gain = 8.0f;

    /**
     * Writes the result into output_bitmap, which has the inputs' size and may be one of them.
     * local_contrast is the strength of the local contrast, and tonemap_scale sets its scale: the
     * local mean is taken over about 1/tonemap_scale of the smaller side. With preserve_blacks, a
     * pixel is darkened by at most half its luminance. dro_algorithm applies to one input only.
     */
    public void processHDR(List<Bitmap> bitmaps, boolean release_bitmaps, Bitmap output_bitmap, boolean assume_sorted, SortCallback sort_cb, float local_contrast, int tonemap_scale, boolean preserve_blacks, TonemappingAlgorithm tonemapping_algorithm, DROTonemappingAlgorithm dro_algorithm) throws HDRProcessorException {
        if( bitmaps.isEmpty() ) {
            throw new HDRProcessorException("no images");
        }
        final int width = output_bitmap.getWidth();
        final int height = output_bitmap.getHeight();
        List<int []> inputs = new ArrayList<>();
        for(Bitmap bitmap : bitmaps) {
            if( bitmap.getWidth() != width || bitmap.getHeight() != height ) {
                throw new HDRProcessorException("images have different sizes");
            }
            int [] pixels = new int[width*height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            inputs.add(pixels);
        }
        if( release_bitmaps ) {
            for(Bitmap bitmap : bitmaps) {
                if( bitmap != output_bitmap )
                    bitmap.recycle();
            }
        }

        int [] result;
        if( inputs.size() == 1 ) {
            result = inputs.get(0);
            if( dro_algorithm == DROTonemappingAlgorithm.DROALGORITHM_GAIN ) {
                brightenShadows(result);
            }
        }
        else {
            // The real library aligns the exposures before merging them; this stub merges pixel by
            // pixel as given, so shifted inputs are blended without any alignment.
            result = merge(inputs, assume_sorted, sort_cb, tonemapping_algorithm);
        }
        enhanceLocalContrast(result, width, height, local_contrast, tonemap_scale, preserve_blacks);
        output_bitmap.setPixels(result, 0, width, 0, 0, width, height);
    }

    private static float luminance(int color) {
        return 0.299f*((color >> 16) & 0xff) + 0.587f*((color >> 8) & 0xff) + 0.114f*(color & 0xff);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * Applies x*gain/(1+(gain-1)*x) to each channel (x in 0..1): black and white stay, the shadows
     * rise most. The gain takes the median luminance to the target; a picture whose median is
     * already there is left as it is.
     */
    private static void brightenShadows(int [] pixels) {
        int [] counts = new int[256];
        for(int color : pixels) {
            counts[clamp(luminance(color))]++;
        }
        int median = 0;
        for(int seen = counts[0]; seen < (pixels.length+1)/2; seen += counts[++median]);
        float m = Math.max(median, 1)/255.0f;
        float gain = dro_target_median*(1.0f - m)/(m*(1.0f - dro_target_median));
        if( gain <= 1.0f )
            return;
        gain = Math.min(gain, dro_max_gain);
        int [] curve = new int[256];
        for(int i=0;i<256;i++) {
            float x = i/255.0f;
            curve[i] = clamp(255.0f*x*gain/(1.0f + (gain - 1.0f)*x));
        }
        for(int i=0;i<pixels.length;i++) {
            int color = pixels[i];
            pixels[i] = (color & 0xff000000) | (curve[(color >> 16) & 0xff] << 16) | (curve[(color >> 8) & 0xff] << 8) | curve[color & 0xff];
        }
    }

    /**
     * Brings every input to the exposure of the middle one (by the ratio of their luminances where
     * both are well exposed), averages each pixel weighted by how well each input exposes it, and
     * tonemaps the radiance back to 0..255.
     */
    private static int [] merge(final List<int []> inputs, boolean assume_sorted, SortCallback sort_cb, TonemappingAlgorithm tonemapping_algorithm) {
        final int n = inputs.size();
        final int n_pixels = inputs.get(0).length;
        final float [] mean = new float[n];
        float [][] lum = new float[n][n_pixels];
        List<Integer> order = new ArrayList<>();
        for(int i=0;i<n;i++) {
            for(int p=0;p<n_pixels;p++) {
                lum[i][p] = luminance(inputs.get(i)[p]);
                mean[i] += lum[i][p]/n_pixels;
            }
            order.add(i);
        }
        if( !assume_sorted ) {
            Collections.sort(order, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    return Float.compare(mean[a], mean[b]);
                }
            });
            if( sort_cb != null ) {
                sort_cb.sortOrder(order);
            }
        }
        final int ref = order.get(n/2);

        float [] exposure = new float[n];
        for(int i=0;i<n;i++) {
            double sum_i = 0.0, sum_ref = 0.0;
            for(int p=0;p<n_pixels;p++) {
                if( wellExposed(lum[i][p]) && wellExposed(lum[ref][p]) ) {
                    sum_i += lum[i][p];
                    sum_ref += lum[ref][p];
                }
            }
            if( sum_i <= 0.0 || sum_ref <= 0.0 ) {
                sum_i = mean[i];
                sum_ref = mean[ref];
            }
            exposure[i] = sum_i > 0.0 && sum_ref > 0.0 ? (float)(sum_i/sum_ref) : 1.0f;
        }

        float [] radiance = new float[3*n_pixels];
        float max_radiance = 0.0f;
        for(int p=0;p<n_pixels;p++) {
            float sum_weights = 0.0f;
            for(int i=0;i<n;i++) {
                // hat weight: highest for mid-grey, lowest where the input is black or clipped
                float weight = 1.0e-3f + 1.0f - Math.abs(2.0f*lum[i][p]/255.0f - 1.0f);
                int color = inputs.get(i)[p];
                for(int c=0;c<3;c++) {
                    radiance[3*p+c] += weight*((color >> (16 - 8*c)) & 0xff)/exposure[i];
                }
                sum_weights += weight;
            }
            for(int c=0;c<3;c++) {
                radiance[3*p+c] /= sum_weights;
                max_radiance = Math.max(max_radiance, radiance[3*p+c]);
            }
        }

        int [] result = new int[n_pixels];
        if( tonemapping_algorithm == TonemappingAlgorithm.TONEMAPALGORITHM_REINHARD ) {
            // extended Reinhard x*(1+x/W^2)/(1+x), white point W at the brightest radiance; the
            // radiance is doubled first so that mid-grey of the middle exposure stays mid-grey
            float white = Math.max(2.0f*max_radiance/255.0f, 1.0e-3f);
            for(int p=0;p<n_pixels;p++) {
                int color = inputs.get(ref)[p] & 0xff000000;
                for(int c=0;c<3;c++) {
                    float x = 2.0f*radiance[3*p+c]/255.0f;
                    color |= clamp(255.0f*x*(1.0f + x/(white*white))/(1.0f + x)) << (16 - 8*c);
                }
                result[p] = color;
            }
        }
        return result;
    }

    private static boolean wellExposed(float luminance) {
        return luminance >= 16.0f && luminance <= 239.0f;
    }

    /**
     * Moves each pixel away from the mean luminance of the box around it, by local_contrast times
     * its difference from that mean.
     */
    private static void enhanceLocalContrast(int [] pixels, int width, int height, float local_contrast, int tonemap_scale, boolean preserve_blacks) {
        if( local_contrast <= 0.0f )
            return;
        final int radius = Math.max(1, Math.min(width, height)/(2*Math.max(1, tonemap_scale)));
        // integral[y*(width+1)+x] is the sum of the luminance above and left of (x, y)
        long [] integral = new long[(width+1)*(height+1)];
        for(int y=0;y<height;y++) {
            long row = 0;
            for(int x=0;x<width;x++) {
                row += clamp(luminance(pixels[y*width+x]));
                integral[(y+1)*(width+1)+x+1] = integral[y*(width+1)+x+1] + row;
            }
        }
        int [] result = new int[pixels.length];
        for(int y=0;y<height;y++) {
            int sy = Math.max(0, y - radius), ey = Math.min(height, y + radius + 1);
            for(int x=0;x<width;x++) {
                int sx = Math.max(0, x - radius), ex = Math.min(width, x + radius + 1);
                long sum = integral[ey*(width+1)+ex] - integral[sy*(width+1)+ex] - integral[ey*(width+1)+sx] + integral[sy*(width+1)+sx];
                float mean = sum/(float)((ey - sy)*(ex - sx));
                int color = pixels[y*width+x];
                float lum = luminance(color);
                float delta = local_contrast*(lum - mean);
                if( preserve_blacks ) {
                    delta = Math.max(delta, -lum/2.0f);
                }
                result[y*width+x] = (color & 0xff000000) | (clamp(((color >> 16) & 0xff) + delta) << 16) | (clamp(((color >> 8) & 0xff) + delta) << 8) | clamp((color & 0xff) + delta);
            }
        }
        System.arraycopy(result, 0, pixels, 0, pixels.length);
    }
}
