package uk.org.ralsario.vibrancehdr.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the bins as one filled area, scaled so the tallest bin reaches the top. Nothing is drawn
 * until a non-null array is set.
 */
public class HistogramView extends View {
    private static final String TAG = "HistogramView";
    private final Path path = new Path();
    private int [] histogram;
    private final Paint p = new Paint();

    public HistogramView(Context context) {
        super(context);
        super.setClickable(true);
        init();
    }

    public HistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setClickable(true);
        init();
    }

    private void init() {
        p.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if( histogram != null ) {
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.argb(127, 0,0,0));
            canvas.drawRect(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(), p);

            p.setColor(Color.argb(192, 255,255,255));

            // normalise so that the highest peak fills the height of the view; starting at 1 leaves
            // an all-zero histogram flat instead of dividing by zero
            int max = 1;
            for(int value: histogram) {
                max = Math.max(max, value);
            }

            path.reset();
            // The path starts and ends on the bottom edge, so closing it fills the area under the
            // curve.
            path.moveTo(0.0f, canvas.getHeight());
            for(int i=0;i<histogram.length;i++) {
                final double fraction = ((double)i) / histogram.length;
                int ix = (int)(canvas.getWidth()*fraction);
                // Multiplying before dividing keeps integer precision, in long so that a count in
                // the millions doesn't overflow. For example, value 50, height 200 and max 100
                // give 100 px.
                int height = (int)((long)histogram[i] * canvas.getHeight()/max);
                path.lineTo(ix, canvas.getHeight()-height);
            }
            path.lineTo(canvas.getWidth(), canvas.getHeight());
            path.close();
            canvas.drawPath(path, p);
        }
    }

    /**
     * The array is kept by reference, so later changes by the caller show on the next redraw.
     */
    public void setHistogram(int [] histogram) {
        this.histogram = histogram;
        invalidate();
    }

}
