/*
 * Pinch zoom and one-finger pan both act on a single Matrix. fit sets the base scale and centring
 * for the current zoom, zoomBy post-scales around the gesture focus, and a drag post-translates;
 * clamp runs after each change. dispatchTouchEvent feeds every event to the ScaleGestureDetector
 * and records the last finger position, and canScrollHorizontally tells a parent pager whether the
 * zoomed image can still pan.
 */
package com.calnovia.meme;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView with pinch zoom and drag. Zoom 1 is the CENTER_INSIDE size; while zoomed the view
 * uses ScaleType.MATRIX, otherwise the scale type the app set stays in force.
 */
public class TouchImageView extends ImageView {
    /**
     * zoom multiplies fit's base scale, so zoom 1 is the base size, kept between minZoom and
     * maxZoom.
     */
    private float minZoom = 1f;
    private float maxZoom = 3f;
    private float zoom = 1f;
    /**
     * Changed in place and reapplied with setImageMatrix after every step.
     */
    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private float lastX, lastY;
    /**
     * True for the event right after a finger went down or up.
     */
    private boolean newPointer;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /**
     * The new limit takes effect on the next pinch; the current zoom is not rechecked.
     */
    public void setMinZoom(float min) {
        minZoom = min;
    }

    public void setMaxZoom(float max) {
        maxZoom = max;
    }

    // Shows the image centred at the minimum zoom.
    public void resetZoom() {
        zoom = minZoom;
        // After a reset the view counts as zoomed even at minZoom, since zoomed() looks only at
        // the scale type.
        setScaleType(ScaleType.MATRIX);
        fit();
    }

    /**
     * "Zoomed" means matrix mode, not a zoom above 1.
     */
    private boolean zoomed() {
        return getScaleType() == ScaleType.MATRIX;
    }

    private void fit() {
        Drawable d = getDrawable();
        // With no drawable, no width yet or no intrinsic size there is nothing to fit, and the
        // matrix stays as it was.
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
        float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        // Example: a 1000x800 view and a 2000x1000 image give min(0.5, 0.8) = 0.5, so s is 0.5 at
        // zoom 1 and 1.0 at zoom 2. The cap at 1 keeps small images from being enlarged at zoom 1.
        float s = zoom * Math.min(1f, Math.min(getWidth() / dw, getHeight() / dh));
        matrix.setScale(s, s);
        // With s = 0.5 the image is 1000x500, so it is shifted by (0, 150) to centre it.
        matrix.postTranslate((getWidth() - dw * s) / 2, (getHeight() - dh * s) / 2);
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The first pinch after the app's own scale type restarts from the base fit at zoom 1.
        if (!zoomed()) {
            zoom = 1f;
            setScaleType(ScaleType.MATRIX);
            fit();
        }
        // Example: zoom 2.8 times factor 1.25 is 3.5, clamped to 3. The matrix is scaled by 3/2.8
        // (about 1.07) around the focus, and zoom becomes 3.
        float z = Math.max(minZoom, Math.min(maxZoom, zoom * factor));
        matrix.postScale(z / zoom, z / zoom, focusX, focusY);
        zoom = z;
        clamp();
    }

    private RectF imageRect() {
        Drawable d = getDrawable();
        // Maps the drawable's bounds through the matrix to get its on-screen rect; callers make
        // sure a drawable exists.
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        return r;
    }

    // Centres the image on an axis where it is smaller than the view, else keeps the view covered.
    private void clamp() {
        RectF r = imageRect();
        matrix.postTranslate(offset(r.left, r.right, getWidth()), offset(r.top, r.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float offset(float start, float end, float size) {
        // Example: start 100, end 500, size 800 gives (800-500-100)/2 = 100, which moves the image
        // to 200..600, centred.
        if (end - start <= size) return (size - end - start) / 2;
        // When the image is larger than the view, a gap at the start edge is closed first, then
        // one at the end edge.
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refitting on a resize keeps the zoom level but drops any pan.
        if (zoomed()) fit();
    }

    // Lets a pager swipe only once the zoomed image is at its edge.
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!zoomed() || getDrawable() == null) return false;
        RectF r = imageRect();
        // The 1 px slack absorbs rounding, so an image sitting at its edge lets the pager take the
        // swipe.
        return direction < 0 ? r.left < -1 : r.right > getWidth() + 1;
    }

    /**
     * Zoom and drag are handled here, before the framework hands the event to the app's
     * OnTouchListener (double tap) and onTouchEvent, so both run whatever the listener returns.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (getDrawable() != null) {
            // The detector sees every event, including those the drag ignores, so it can track the
            // pinch fully.
            scaleDetector.onTouchEvent(event);
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_POINTER_DOWN && getParent() != null) {
                // On a second finger the parent stops intercepting, so a pager cannot steal the
                // pinch.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (action == MotionEvent.ACTION_MOVE && !newPointer && zoomed()
                    && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                clamp();
            }
            // getX reads pointer index 0, which can belong to another finger after a pointer
            // change. The next move therefore only resyncs lastX/lastY instead of jumping the
            // image.
            newPointer = action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP;
            lastX = event.getX();
            lastY = event.getY();
        }
        super.dispatchTouchEvent(event);
        // Returning true keeps this view receiving the rest of the gesture, whatever super
        // returned.
        return true;
    }
}
