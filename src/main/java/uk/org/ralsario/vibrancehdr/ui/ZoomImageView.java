package uk.org.ralsario.vibrancehdr.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import uk.org.ralsario.vibrancehdr.MainActivity;

public class ZoomImageView extends View {
    private static final String TAG = "ZoomImageView";

    // The source viewport, in coordinates of the bitmap.
    // A rect with origin (0, 0) and size (bitmap.getWidth(), bitmap.getHeight())
    // is a viewport that displays the whole of the bitmap.
    private Bitmap bitmap; // the bitmap passed to setImageBitmap(), possibly downscaled
    private boolean bitmap_is_scaled; // whether bitmap is a downscaled version of the bitmap passed to setImageBitmap()
    private Bitmap bitmap_ab; // an optional second bitmap to display as alternative to bitmap (for showing A/B images)
    private boolean bitmap_ab_is_scaled; // whether bitmap_ab is a downscaled version of the bitmap passed to setABBitmap()
    private final RectF src_rect = new RectF();

    private final RectF dst_rect = new RectF(); // mapped view rect to which src_rect is transformed onto
    private final RectF real_src_rect = new RectF(); // see updateBitmapMatrix()

    // Matrix taking source coordinates in src_rect to view coordinates in dst_rect
    // (i.e., (0, 0) to (getWidth(), getHeight())), built from Matrix.setRectToRect().
    private final Matrix bitmap_matrix = new Matrix();
    private final Matrix bitmap_matrix_inverse = new Matrix(); // inverse of bitmap_matrix

    // optional message to display
    private String message;

    // re-usable objects, to avoid allocating in draw(), for improved performance
    private final Paint paint = new Paint();
    private final Rect bounds = new Rect();
    private final RectF rect = new RectF();

    // for scroll and pinch zoom gestures:
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;

    private enum DragMode {
        DRAGMODE_NONE,
        DRAGMODE_CROP_TOP_LEFT, // adjust top left of crop window
        DRAGMODE_CROP_TOP_RIGHT, // adjust top right of crop window
        DRAGMODE_CROP_BOTTOM_LEFT, // adjust bottom left of crop window
        DRAGMODE_CROP_BOTTOM_RIGHT, // adjust bottom right of crop window
        DRAGMODE_CROP_LEFT, // adjust left of crop window
        DRAGMODE_CROP_RIGHT, // adjust right of crop window
        DRAGMODE_CROP_TOP, // adjust top of crop window
        DRAGMODE_CROP_BOTTOM, // adjust bottom of crop window
        DRAGMODE_CROP_ALL // move the whole crop window
    }
    private DragMode drag_mode = DragMode.DRAGMODE_NONE;
    private float drag_offset_x, drag_offset_y; // corresponding to the touch point when the current drag mode was started

    private boolean crop_mode; // if in crop mode
    // crop rect is in x/y coordinates of bitmap, with origin (0, 0) at top-left
    private int crop_sx, crop_sy, crop_ex, crop_ey;

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            drag_mode = DragMode.DRAGMODE_NONE;

            if( crop_mode ) {
                // check touch center of edges/corners
                float [] temp = new float[]{crop_sx, crop_sy, crop_ex, crop_ey};
                bitmap_matrix.mapPoints(temp);
                // Compares squared distances to avoid a sqrt. The margin test below is squared to
                // match.
                float dist = distanceSquared(e.getX(), e.getY(), temp[0], temp[1]);
                drag_mode = DragMode.DRAGMODE_CROP_TOP_LEFT;
                // The offset from finger to handle is kept, so the handle doesn't jump under the
                // finger when the drag starts.
                drag_offset_x = temp[0] - e.getX();
                drag_offset_y = temp[1] - e.getY();
                float dist2 = distanceSquared(e.getX(), e.getY(), temp[2], temp[1]);
                if( dist2 < dist ) {
                    dist = dist2;
                    drag_mode = DragMode.DRAGMODE_CROP_TOP_RIGHT;
                    drag_offset_x = temp[2] - e.getX();
                    drag_offset_y = temp[1] - e.getY();
                }
                dist2 = distanceSquared(e.getX(), e.getY(), temp[0], temp[3]);
                if( dist2 < dist ) {
                    dist = dist2;
                    drag_mode = DragMode.DRAGMODE_CROP_BOTTOM_LEFT;
                    drag_offset_x = temp[0] - e.getX();
                    drag_offset_y = temp[3] - e.getY();
                }
                dist2 = distanceSquared(e.getX(), e.getY(), temp[2], temp[3]);
                if( dist2 < dist ) {
                    dist = dist2;
                    drag_mode = DragMode.DRAGMODE_CROP_BOTTOM_RIGHT;
                    drag_offset_x = temp[2] - e.getX();
                    drag_offset_y = temp[3] - e.getY();
                }

                float target_margin = 32.0f * getContext().getResources().getDisplayMetrics().density + 0.5f; // convert dps to pixels
                float target_margin_squared = target_margin*target_margin;
                // Edges are tested only when every corner is further than the margin. Left and
                // right are tested before top and bottom, so on a small rect the first match wins.
                if( dist > target_margin_squared ) {
                    if( Math.abs(e.getX() - temp[0]) <= target_margin && e.getY() >= temp[1] - target_margin && e.getY() <= temp[3] + target_margin ) {
                        drag_mode = DragMode.DRAGMODE_CROP_LEFT;
                        drag_offset_x = temp[0] - e.getX();
                        drag_offset_y = 0; // drag_offset_y isn't used
                    }
                    else if( Math.abs(e.getX() - temp[2]) <= target_margin && e.getY() >= temp[1] - target_margin && e.getY() <= temp[3] + target_margin ) {
                        drag_mode = DragMode.DRAGMODE_CROP_RIGHT;
                        drag_offset_x = temp[2] - e.getX();
                        drag_offset_y = 0; // drag_offset_y isn't used
                    }
                    else if( Math.abs(e.getY() - temp[1]) <= target_margin && e.getX() >= temp[0] - target_margin && e.getX() <= temp[2] + target_margin ) {
                        drag_mode = DragMode.DRAGMODE_CROP_TOP;
                        drag_offset_x = 0; // drag_offset_x isn't used
                        drag_offset_y = temp[1] - e.getY();
                    }
                    else if( Math.abs(e.getY() - temp[3]) <= target_margin && e.getX() >= temp[0] - target_margin && e.getX() <= temp[2] + target_margin ) {
                        drag_mode = DragMode.DRAGMODE_CROP_BOTTOM;
                        drag_offset_x = 0; // drag_offset_x isn't used
                        drag_offset_y = temp[3] - e.getY();
                    }
                    else if( e.getX() >= temp[0] - target_margin && e.getX() <= temp[2] + target_margin && e.getY() >= temp[1] - target_margin && e.getY() <= temp[3] + target_margin ) {
                        // Moving the whole rect tracks its centre, so the offset is taken from the
                        // midpoint.
                        drag_mode = DragMode.DRAGMODE_CROP_ALL;
                        drag_offset_x = (temp[0]+temp[2])/2.0f - e.getX();
                        drag_offset_y = (temp[1]+temp[3])/2.0f - e.getY();
                    }
                    else {
                        drag_mode = DragMode.DRAGMODE_NONE;
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // a confirmed single tap (not part of a double-tap) acts as a click
            callOnClick();
            return true; // always return true (always consume event)
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if( bitmap == null ) {
                return false;
            }
            // True when the viewport already shows the whole bitmap along one axis, within float
            // error. In that case the double-tap zooms to 2x. Otherwise it returns to the full
            // view.
            boolean enlarge = getMinScaleFactor() > 1.0f-1.0e-5f;
            // zoom image in/out on double-tap
            src_rect.set(0f, 0f, bitmap.getWidth(), bitmap.getHeight());
            scaleBy(enlarge ? 2.0f : 1.0f);

            return true; // always return true (always consume event)
        }

        // Note, onScroll/onFling etc refer to how the finger moves, so the distances are in the
        // direction of the finger movement.

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if( bitmap == null ) {
                return false;
            }
            if( drag_mode != DragMode.DRAGMODE_NONE ) {
                // move crop window
                float target_size_pixels = 40.0f * getContext().getResources().getDisplayMetrics().density + 0.5f; // convert dps to pixels
                float [] v_pts = new float[]{0.0f, 0.0f, target_size_pixels, target_size_pixels};
                bitmap_matrix_inverse.mapPoints(v_pts);
                // v_pts[0] - v_pts[2], v_pts[1] - v_pts[3] is target_size_pixels in pixel coordinates of bitmap
                int min_width = (int)(v_pts[2] - v_pts[0]);
                int min_height = (int)(v_pts[3] - v_pts[1]);
                // Adds back the offset from onDown, then maps the finger position into bitmap
                // coordinates. Coordinates are rounded to the nearest pixel.
                float [] temp = new float[]{e2.getX()+drag_offset_x, e2.getY()+drag_offset_y};
                bitmap_matrix_inverse.mapPoints(temp);
                switch( drag_mode ) {
                    case DRAGMODE_CROP_TOP_LEFT:
                        crop_sx = (int)(temp[0] + 0.5f);
                        crop_sy = (int)(temp[1] + 0.5f);
                        // Each moved edge is limited by the opposite edge less the minimum size,
                        // so start stays below end.
                        crop_sx = Math.min(crop_sx, crop_ex-min_width);
                        crop_sy = Math.min(crop_sy, crop_ey-min_height);
                        break;
                    case DRAGMODE_CROP_BOTTOM_RIGHT:
                        crop_ex = (int)(temp[0]+0.5f);
                        crop_ey = (int)(temp[1]+0.5f);
                        crop_ex = Math.max(crop_ex, crop_sx+min_width);
                        crop_ey = Math.max(crop_ey, crop_sy+min_height);
                        break;
                    case DRAGMODE_CROP_TOP_RIGHT:
                        crop_ex = (int)(temp[0]+0.5f);
                        crop_sy = (int)(temp[1] + 0.5f);
                        crop_ex = Math.max(crop_ex, crop_sx+min_width);
                        crop_sy = Math.min(crop_sy, crop_ey-min_height);
                        break;
                    case DRAGMODE_CROP_BOTTOM_LEFT:
                        crop_sx = (int)(temp[0] + 0.5f);
                        crop_ey = (int)(temp[1]+0.5f);
                        crop_sx = Math.min(crop_sx, crop_ex-min_width);
                        crop_ey = Math.max(crop_ey, crop_sy+min_height);
                        break;
                    case DRAGMODE_CROP_LEFT:
                        crop_sx = (int)(temp[0] + 0.5f);
                        crop_sx = Math.min(crop_sx, crop_ex-min_width);
                        break;
                    case DRAGMODE_CROP_RIGHT:
                        crop_ex = (int)(temp[0]+0.5f);
                        crop_ex = Math.max(crop_ex, crop_sx+min_width);
                        break;
                    case DRAGMODE_CROP_TOP:
                        crop_sy = (int)(temp[1] + 0.5f);
                        crop_sy = Math.min(crop_sy, crop_ey-min_height);
                        break;
                    case DRAGMODE_CROP_BOTTOM:
                        crop_ey = (int)(temp[1]+0.5f);
                        crop_ey = Math.max(crop_ey, crop_sy+min_height);
                        break;
                    // Shifts all four edges by the same amount to keep the size. If the rect
                    // overruns the bitmap, it is pushed back inside rather than shrunk.
                    case DRAGMODE_CROP_ALL: {
                        int mid_bitmap_x = (crop_sx + crop_ex)/2;
                        int mid_bitmap_y = (crop_sy + crop_ey)/2;
                        int new_mid_bitmap_x = (int)(temp[0] + 0.5f);
                        int new_mid_bitmap_y = (int)(temp[1] + 0.5f);
                        int dx = new_mid_bitmap_x - mid_bitmap_x;
                        int dy = new_mid_bitmap_y - mid_bitmap_y;
                        crop_sx += dx;
                        crop_sy += dy;
                        crop_ex += dx;
                        crop_ey += dy;
                        if( crop_sx < 0 ) {
                            crop_ex += -crop_sx;
                            crop_sx = 0;
                        }
                        else if( crop_ex > bitmap.getWidth() ) {
                            crop_sx -= (crop_ex - bitmap.getWidth());
                            crop_ex = bitmap.getWidth();
                        }
                        if( crop_sy < 0 ) {
                            crop_ey += -crop_sy;
                            crop_sy = 0;
                        }
                        else if( crop_ey > bitmap.getHeight() ) {
                            crop_sy -= (crop_ey - bitmap.getHeight());
                            crop_ey = bitmap.getHeight();
                        }
                        break;
                    } }

                // Final clamp to the bitmap bounds for every mode. For edge drags this can still
                // leave the rect smaller than the minimum size near the border.
                crop_sx = Math.min(Math.max(0, crop_sx), bitmap.getWidth());
                crop_sy = Math.min(Math.max(0, crop_sy), bitmap.getHeight());
                crop_ex = Math.min(Math.max(0, crop_ex), bitmap.getWidth());
                crop_ey = Math.min(Math.max(0, crop_ey), bitmap.getHeight());

                invalidate();
                return true;
            }
            // Converts the finger distance from view pixels to source pixels. Adding it to
            // src_rect moves the viewport the same way the finger moved.
            float [] temp = new float[9];
            bitmap_matrix.getValues(temp);
            float x_scale = temp[Matrix.MSCALE_X];
            float y_scale = temp[Matrix.MSCALE_Y];
            // A zero scale would cause a division by zero, so the scroll is rejected instead.
            if( x_scale != 0.0f && y_scale != 0.0f ) {
                setViewportBottomLeft(
                        src_rect.left + distanceX / x_scale,
                        src_rect.bottom + distanceY / y_scale);
                return true;
            }
            Log.e(TAG, "zero scale");
            return false;
        }

        private float distanceSquared(float x1, float y1, float x2, float y2) {
            float dx = x1 - x2;
            float dy = y1 - y2;
            return dx*dx + dy*dy;
        }
    };

    private final ScaleGestureDetector.OnScaleGestureListener scaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Called when a scale occurs. scaleGestureDetector.getScaleFactor() is the scale factor since the
            // last scale event (i.e., not the overall scaling factor since scaling first began)
            if( bitmap == null ) {
                return false;
            }
            float scale = detector.getScaleFactor();
            scaleBy(scale);
            return true;
        }
    };

    public ZoomImageView(Context context) {
        super(context);
        // The view needs to be clickable so that callOnClick() from a single tap reaches the click
        // listener.
        super.setClickable(true);
        init();
    }
    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setClickable(true);
        init();
    }

    private void init() {
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        float scale = getContext().getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(1.0f * scale + 0.5f); // convert dps to pixels
        paint.setTextSize(14.0f * scale + 0.5f); // convert dps to pixels

        gestureDetector = new GestureDetector(getContext(), gestureListener);
        scaleGestureDetector = new ScaleGestureDetector(getContext(), scaleGestureListener);
    }

    /**
     * Passing the same bitmap again does nothing.
     */
    public void setImageBitmap(Bitmap bitmap) {
        if( this.bitmap == bitmap )
            return;
        boolean same_dimensions = false;
        int old_bitmap_width = 0, old_bitmap_height = 0;
        if( this.bitmap != null ) {
            old_bitmap_width = this.bitmap.getWidth();
            old_bitmap_height = this.bitmap.getHeight();
            same_dimensions = true;
        }
        // Only a downscaled copy belongs to this view and is recycled here. A caller's bitmap is
        // never recycled.
        if( this.bitmap != null && this.bitmap_is_scaled ) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
        this.bitmap = ((MainActivity)this.getContext()).scaleBitmap(bitmap);
        if( this.bitmap == null ) {
            Log.e(TAG, "couldn't scale bitmap");
            // A null result from scaleBitmap() falls back to the caller's bitmap, which is then
            // not marked as scaled.
            this.bitmap = bitmap; // fall back
        }
        this.bitmap_is_scaled = (this.bitmap != bitmap);
        // If the new bitmap keeps the old dimensions, the current zoom and pan are kept. Otherwise
        // the view resets to the full image.
        same_dimensions = same_dimensions && old_bitmap_width == this.bitmap.getWidth() && old_bitmap_height == this.bitmap.getHeight();

        if( !same_dimensions ) {
            src_rect.set(0f, 0f, this.bitmap.getWidth(), this.bitmap.getHeight());
            updateBitmapMatrix(); // need to update the matrix since width/height of bitmap has changed
        }

        invalidate();
    }

    /**
     * Passing null clears the A/B image. The old copy is recycled only if this view created it.
     */
    public void setABBitmap(Bitmap bitmap_ab) {
        if( this.bitmap_ab == bitmap_ab )
            return;
        if( this.bitmap_ab != null && this.bitmap_ab_is_scaled ) {
            this.bitmap_ab.recycle();
            this.bitmap_ab = null;
        }
        // Invalidates before the null early return, so clearing the A/B image is also redrawn.
        invalidate();
        if( bitmap_ab == null ) {
            this.bitmap_ab = null;
            this.bitmap_ab_is_scaled = false;
            return;
        }
        this.bitmap_ab = ((MainActivity)this.getContext()).scaleBitmap(bitmap_ab);
        if( this.bitmap_ab == null ) {
            Log.e(TAG, "couldn't scale bitmap_ab");
            this.bitmap_ab = bitmap_ab; // fall back
        }
        this.bitmap_ab_is_scaled = (this.bitmap_ab != bitmap_ab);
        // bitmap_ab must have the same dimensions as bitmap
        if( this.bitmap_ab.getWidth() != bitmap.getWidth() || this.bitmap_ab.getHeight() != bitmap.getHeight() ) {
            Log.d(TAG, "setABBitmap called with image of different dimensions");
            this.bitmap_ab = null;
            throw new RuntimeException(); // serious runtime error
        }
    }

    public boolean hasABBitmap() {
        return this.bitmap_ab != null;
    }

    public Bitmap getABBitmap() {
        return this.bitmap_ab;
    }

    public void setMessage(String message) {
        this.message = message;
        invalidate();
    }

    /**
     * Maps the whole view back into bitmap coordinates so that real_src_rect covers everything
     * visible, including the letterbox area that ScaleToFit.CENTER adds around src_rect. For
     * example, a 4000x3000 src_rect in a 1000x1000 view gives scale 0.25 and a vertical range of
     * -500 to 3500.
     */
    private void updateBitmapMatrix() {
        if( bitmap != null ) {
            // Update the matrices mapping from bitmap source coordinates to view coordinates
            bitmap_matrix.setRectToRect(src_rect, dst_rect, Matrix.ScaleToFit.CENTER);
            // src_rect might not have the same aspect ratio as the view. This ensures we keep the correct aspect ratio,
            // so real_src_rect.left, .right etc correspond to the true range of the coordinates.
            real_src_rect.set(src_rect);
            // If the matrix can't be inverted, real_src_rect stays a copy of src_rect and
            // bitmap_matrix_inverse keeps its previous value.
            if( bitmap_matrix.invert(bitmap_matrix_inverse) ) {
                bitmap_matrix_inverse.mapRect(real_src_rect, dst_rect);
            }
            else {
                Log.e(TAG, "failed to invert bitmap_matrix: " + bitmap_matrix);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // called when the view's size first changes, or the view's size has been modified
        dst_rect.set(0f, 0f, w, h);
        fitViewport();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Density is used to convert dp values to pixels for padding and radius.
        float scale = getContext().getResources().getDisplayMetrics().density;

        if( bitmap != null ) {
            // When an A/B bitmap is set, it replaces the main one, drawn with the same matrix so
            // both line up.
            if( bitmap_ab == null ) {
                // draw normal bitmap
                canvas.drawBitmap(bitmap, bitmap_matrix, paint);
            }
            else {
                // draw alternative bitmap (for A/B comparison)
                canvas.drawBitmap(bitmap_ab, bitmap_matrix, paint);
            }
        }

        if( crop_mode ) {
            // draw crop rect
            rect.left = crop_sx;
            rect.top = crop_sy;
            rect.right = crop_ex;
            rect.bottom = crop_ey;
            bitmap_matrix.mapRect(rect);
            // Four fills darken everything outside the crop rect, then a stroke outlines it. The
            // style and colour must be reset each time because the paint is shared.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(150, 0, 0, 0));

            canvas.drawRect(0.0f,0.0f,getWidth(),rect.top,paint); // top
            canvas.drawRect(0.0f,rect.top, rect.left, rect.bottom,paint); // left
            canvas.drawRect(rect.right,rect.top, getWidth(), rect.bottom,paint); // right
            canvas.drawRect(0.0f,rect.bottom, getWidth(), getHeight(),paint); // bottom
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawRect(rect,paint);
        }

        if( message != null ) {
            paint.setTextAlign(Paint.Align.CENTER);
            // Text bounds are relative to the baseline, and the text is drawn with its baseline at
            // the view centre. The box is offset by bounds.top and bounds.bottom, plus 14dp
            // padding.
            paint.getTextBounds(message, 0, message.length(), bounds);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(150, 0, 0, 0));
            rect.left = canvas.getWidth()/2.0f-bounds.width()/2.0f + bounds.left - (int)(14.0f * scale + 0.5f); // padding
            rect.top = canvas.getHeight()/2.0f + bounds.top - (int)(14.0f * scale + 0.5f); // padding
            rect.right = canvas.getWidth()/2.0f-bounds.width()/2.0f + bounds.right + (int)(14.0f * scale + 0.5f); // padding
            rect.bottom = canvas.getHeight()/2.0f + bounds.bottom + (int)(14.0f * scale + 0.5f); // padding
            float radius = 24.0f * scale + 0.5f; // convert dps to pixels
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(message, canvas.getWidth()/2.0f, canvas.getHeight()/2.0f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event. Returning true keeps the rest of the gesture coming to
        // this view.
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /** Set the source viewport so that its left and bottom correspond to the given x, y
     *  location (in source image coordinates).
     */
    private void setViewportBottomLeft(float x, float y) {
        float width = src_rect.width();
        float height = src_rect.height();
        src_rect.set(x, y-height, x+width, y);
        fitViewport();
        invalidate();
    }

    /** Checks that the current viewport is valid, and adjusts if necessary
     *  (e.g., to prevent scrolling such that the bitmap doesn't fill the screen).
     */
    private void fitViewport() {
        if( bitmap == null ) {
            return;
        }
        boolean adjusted = false;
        updateBitmapMatrix();
        // When the viewport is narrower than the bitmap, keep it inside [0, width-1]. When the
        // whole width is visible, pin the image to one edge so it doesn't drift inside the
        // letterbox.
        if( real_src_rect.width() < bitmap.getWidth() ) {
            if( real_src_rect.left < 0.0f ) {
                float dx = -real_src_rect.left;
                src_rect.left += dx;
                src_rect.right += dx;
                adjusted = true;
            }
            else if( real_src_rect.right >= bitmap.getWidth() ) {
                float dx = (bitmap.getWidth() - 1) - real_src_rect.right;
                src_rect.left += dx;
                src_rect.right += dx;
                adjusted = true;
            }
        }
        else if( real_src_rect.left > 0.0f ) {
            float dx = -real_src_rect.left;
            src_rect.left += dx;
            src_rect.right += dx;
            adjusted = true;
        }
        else if( real_src_rect.right < bitmap.getWidth()-1 ) {
            float dx = (bitmap.getWidth() - 1) - real_src_rect.right;
            src_rect.left += dx;
            src_rect.right += dx;
            adjusted = true;
        }
        // Same rule as for x, applied to the vertical axis.
        if( real_src_rect.height() < bitmap.getHeight() ) {
            if( real_src_rect.top < 0.0f ) {
                float dy = -real_src_rect.top;
                src_rect.top += dy;
                src_rect.bottom += dy;
                adjusted = true;
            }
            else if( real_src_rect.bottom >= bitmap.getHeight() ) {
                float dy = (bitmap.getHeight() - 1) - real_src_rect.bottom;
                src_rect.top += dy;
                src_rect.bottom += dy;
                adjusted = true;
            }
        }
        else if( real_src_rect.top > 0.0f ) {
            float dy = -real_src_rect.top;
            src_rect.top += dy;
            src_rect.bottom += dy;
            adjusted = true;
        }
        else if( real_src_rect.bottom < bitmap.getHeight()-1 ) {
            float dy = (bitmap.getHeight() - 1) - real_src_rect.bottom;
            src_rect.top += dy;
            src_rect.bottom += dy;
            adjusted = true;
        }
        if( adjusted )
            updateBitmapMatrix();
    }
    
    /**
     * Smallest allowed scale, so that width/scale never exceeds the bitmap size on either axis.
     * The view can't zoom out past showing the whole image.
     */
    private float getMinScaleFactor() {
        if( bitmap == null )
            return 1.0f;
        float x_scale = src_rect.width()/bitmap.getWidth();
        float y_scale = src_rect.height()/bitmap.getHeight();
        // max not min, as we want the smallest size of zooming (i.e., most amount of zooming out, down to the smallest size the bitmap can be reduced to whilst still fitting the screen)
        return Math.max(x_scale, y_scale);
    }
    
    /**
     * This is a count of source pixels, not a ratio. Capping the scale at min(width, height) keeps
     * width/scale and height/scale at 1 or more, so at least one bitmap pixel stays visible.
     */
    private float getMaxScaleFactor() {
        if( bitmap == null )
            return 1.0f;
        // limit the scaling to the smaller of the width/height,
        // so we always display at least one pixel
        return Math.min(src_rect.width(), src_rect.height());
    }
    
    /**
     * A scale above 1 zooms in by shrinking src_rect about its centre. For example, a width of
     * 1000 with scale 2 gives 500, with the same midpoint. The value is clamped to the min and max
     * factors, then the viewport is refitted.
     */
    private void scaleBy(float scale) {
        // Pinch and double-tap zoom are ignored in crop mode. A scale of 1 still clamps and
        // refits, which enableCrop() relies on.
        if( crop_mode && scale != 1.0f ) {
            // only okay to have scale==1.0f, primarily to set the initial transform
            return;
        }
        float max_scale = getMaxScaleFactor();
        float min_scale = getMinScaleFactor();
        scale = Math.min(scale, max_scale);
        scale = Math.max(scale, min_scale);
        float width = src_rect.width();
        float height = src_rect.height();
        float new_width = width / scale;
        float new_height = height / scale;
        float mid_x = src_rect.left + src_rect.width()/2.0f;
        float mid_y = src_rect.top + src_rect.height()/2.0f;
        src_rect.left = mid_x - new_width/2.0f;
        src_rect.top = mid_y - new_height/2.0f;
        src_rect.right = mid_x + new_width/2.0f;
        src_rect.bottom = mid_y + new_height/2.0f;
        fitViewport();
        invalidate();
    }

    /** Enables crop mode, with the crop rect covering the middle half of the image.
     */
    public void enableCrop() {
        if( bitmap != null ) {
            crop_mode = true;
            crop_sx = bitmap.getWidth()/4;
            crop_sy = bitmap.getHeight()/4;
            crop_ex = 3*bitmap.getWidth()/4;
            crop_ey = 3*bitmap.getHeight()/4;
            src_rect.set(0.0f,0.0f,bitmap.getWidth(),bitmap.getHeight());
            scaleBy(1.0f);

            invalidate();
        }
    }

    public void disableCrop() {
        crop_mode = false;
        invalidate();
    }

    public boolean isCrop() {
        return crop_mode;
    }

    /** Get s_x of crop rect. Returns normalised value in range [0.0f, 1.0f].
     */
    public float getCropSX() {
        return ((float)crop_sx)/bitmap.getWidth();
    }

    /** Get s_y of crop rect. Returns normalised value in range [0.0f, 1.0f].
     */
    public float getCropSY() {
        return ((float)crop_sy)/bitmap.getHeight();
    }

    /** Get e_x of crop rect. Returns normalised value in range [0.0f, 1.0f].
     */
    public float getCropEX() {
        return ((float)crop_ex)/bitmap.getWidth();
    }

    /** Get e_y of crop rect. Returns normalised value in range [0.0f, 1.0f].
     */
    public float getCropEY() {
        return ((float)crop_ey)/bitmap.getHeight();
    }

    /** Set to whole of image rect. Public for unit testing.
     */
    public void testSetCropFull() {
        crop_sx = 0;
        crop_sy = 0;
        crop_ex = bitmap.getWidth();
        crop_ey = bitmap.getHeight();
    }
}
