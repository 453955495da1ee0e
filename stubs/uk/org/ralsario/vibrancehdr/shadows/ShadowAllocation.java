// Stand-in for a device's RenderScript memory: under Robolectric an Allocation holds no data, so
// this shadow, registered in src/test/resources/robolectric.properties, keeps each one's cells in Java.
package uk.org.ralsario.vibrancehdr.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Under Robolectric the RenderScript natives are no-ops, so an Allocation holds no data. This shadow gives
 * each allocation real cells: getBytesSize() bytes, little-endian (as on Android's ARM/x86). Each method
 * first runs the framework's own Java code (@Direct), so its type, size and use-after-destroy checks still
 * throw as on a device; only the data transfer that the no-op natives drop is added here.
 * An allocation made by createFromBitmap starts with the bitmap's pixels as r,g,b,a bytes (not premultiplied),
 * copied at creation; any other starts zeroed. Only ARGB_8888 bitmaps are supported (others throw).
 */
@Implements(Allocation.class)
public class ShadowAllocation {
    @RealObject private Allocation real;
    private ByteBuffer cells;

    private ByteBuffer cells() {
        if (cells == null) cells = ByteBuffer.allocate(real.getBytesSize()).order(ByteOrder.LITTLE_ENDIAN);
        cells.clear();
        return cells;
    }

    /** Every createFromBitmap overload ends here. */
    @Implementation
    protected static Allocation createFromBitmap(RenderScript rs, Bitmap b, Allocation.MipmapControl mips, int usage) {
        Allocation a = reflector(Framework.class).createFromBitmap(rs, b, mips, usage);
        Shadow.<ShadowAllocation>extract(a).fromBitmap(b);
        return a;
    }

    /**
     * Only these six copy methods and createFromBitmap move data. Calls such as copy1DRangeFrom or
     * copy2DRangeFrom still reach the no-op natives and leave the cells unchanged, unlike on a
     * device.
     */
    @Implementation protected void copyFrom(byte[] d) { direct().copyFrom(d); cells().put(d, 0, cells.capacity()); }
    @Implementation protected void copyTo(byte[] d) { direct().copyTo(d); cells().get(d, 0, cells.capacity()); }
    @Implementation protected void copyFrom(int[] d) { direct().copyFrom(d); cells().asIntBuffer().put(d, 0, cells.capacity() / 4); }
    @Implementation protected void copyTo(int[] d) { direct().copyTo(d); cells().asIntBuffer().get(d, 0, cells.capacity() / 4); }
    @Implementation protected void copyFrom(Bitmap b) { direct().copyFrom(b); fromBitmap(b); }

    @Implementation protected void copyTo(Bitmap b) {
        direct().copyTo(b);
        int[] argb = new int[b.getWidth() * b.getHeight()];
        ByteBuffer c = cells();
        for (int i = 0; i < argb.length; i++) {
            int r = c.get() & 0xff, g = c.get() & 0xff, bl = c.get() & 0xff, a = c.get() & 0xff;
            argb[i] = a << 24 | r << 16 | g << 8 | bl;
        }
        b.setPixels(argb, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
    }

    private void fromBitmap(Bitmap b) {
        // On a device, RGB_565, ALPHA_8 and ARGB_4444 bitmaps can back an allocation as well; this
        // shadow throws for them.
        if (b.getConfig() != Bitmap.Config.ARGB_8888) throw new UnsupportedOperationException("only ARGB_8888: " + b.getConfig());
        int[] argb = new int[b.getWidth() * b.getHeight()];
        b.getPixels(argb, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        ByteBuffer c = cells();
        for (int p : argb) c.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) (p >>> 24));
    }

    private Framework direct() { return reflector(Framework.class, real); }

    @ForType(Allocation.class)
    interface Framework {
        @Direct void copyFrom(byte[] d);
        @Direct void copyTo(byte[] d);
        @Direct void copyFrom(int[] d);
        @Direct void copyTo(int[] d);
        @Direct void copyFrom(Bitmap b);
        @Direct void copyTo(Bitmap b);
        @Static @Direct Allocation createFromBitmap(RenderScript rs, Bitmap b, Allocation.MipmapControl mips, int usage);
    }
}
