/*
 * A zoomable, pannable image view. initialize switches it to matrix scaling and installs a
 * ScaleGestureDetector and a touch listener, which share one Matrix and the running scale. Pinches
 * scale about the focus point and one-finger drags translate. After each change keepInside clamps
 * the translation so the image never shows the view's edges. Gestures do nothing until initialize
 * has run, and calling it again resets the zoom.
 */
package com.tools.netgel.netx;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The Wi-Fi graph: an image drawn at the view's size, which two fingers zoom (up to four times)
 * and one finger moves while zoomed, always keeping the view covered.
 */
public class CustomImageViewWithZoom extends ImageView {

    private static final float MAX_SCALE = 4f;

    /**
     * Changed by both gestures; setImageMatrix is called after each change so the view redraws.
     */
    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    /**
     * The product of all applied factors, kept between 1 and MAX_SCALE by onScale.
     */
    private float scale = 1f;
    private float lastX;
    private float lastY;

    public CustomImageViewWithZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the image unzoomed from the top left corner and starts following the gestures.
     */
    @SuppressLint("ClickableViewAccessibility")
    void initialize() {
        scale = 1f;
        matrix.reset();
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);

        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps each step so the product stays in [1, 4]. At scale 3 a pinch factor of 2
                // is cut to 4/3, giving 4. At scale 1.2 a factor of 0.5 is raised to 1/1.2, giving
                // 1.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                // Scaling about the fingers' focus keeps the point under them fixed; keepInside
                // then closes any edge gap this opens.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInside();
                return true;
            }
        });

        setOnTouchListener((view, event) -> {
            // The detector sees every event first, so pinches are tracked while the switch below
            // handles drags.
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // While zoomed, a drag moves the graph instead of turning the page.
                    getParent().requestDisallowInterceptTouchEvent(scale > 1f);
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Go on from the finger that stays down.
                    int remaining = (event.getActionIndex() == 0) ? 1 : 0;
                    lastX = event.getX(remaining);
                    lastY = event.getY(remaining);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Handles one-finger moves only, since the detector owns the motion during a
                    // pinch. At scale 1 a drag still runs, but keepInside pins the translation
                    // back to 0.
                    if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                        matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                        keepInside();
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                    break;
                default:
                    break;
            }
            // Consumes every event, so the view keeps receiving the rest of the gesture.
            return true;
        });
    }

    /**
     * The image is as large as the view, so zoomed by scale it may move by up to (scale - 1)
     * times the view's size, and no further.
     */
    private void keepInside() {
        float[] values = new float[9];
        matrix.getValues(values);
        // Clamps the translation to [width * (1 - scale), 0]. At scale 2 on a 500 px wide view, x
        // may range from -500 to 0, so the 1000 px image's right edge never moves left of the
        // view's edge.
        float x = Math.min(0f, Math.max(getWidth() * (1f - scale), values[Matrix.MTRANS_X]));
        float y = Math.min(0f, Math.max(getHeight() * (1f - scale), values[Matrix.MTRANS_Y]));
        // Shifts by the difference only, so the scale part of the matrix is untouched.
        matrix.postTranslate(x - values[Matrix.MTRANS_X], y - values[Matrix.MTRANS_Y]);
        setImageMatrix(matrix);
    }
}
