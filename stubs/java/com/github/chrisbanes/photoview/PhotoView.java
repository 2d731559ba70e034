// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, not served): an ImageView that the user zooms with two
// fingers and drags when zoomed. Written from its callers; called members only.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/** The image fits the view at scale 1; pinching scales it between the minimum and maximum scale around the fingers. */
public class PhotoView extends AppCompatImageView {
    private float minimumScale = 1f;
    private float maximumScale = 3f;
    private float scale = 1f;
    private float panX;
    private float panY;
    private float lastX;
    private float lastY;
    private final ScaleGestureDetector scaleDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float next = Math.max(minimumScale, Math.min(maximumScale, scale * detector.getScaleFactor()));
                float factor = next / scale;
                panX = detector.getFocusX() - (detector.getFocusX() - panX) * factor;
                panY = detector.getFocusY() - (detector.getFocusY() - panY) * factor;
                scale = next;
                applyMatrix();
                return true;
            }
        });
    }

    /**
     * There is no ordering check here. The library throws IllegalArgumentException when the
     * minimum is not below its medium scale, and there is no medium scale at all here.
     */
    public void setMinimumScale(float minimumScale) {
        this.minimumScale = minimumScale;
        if (scale < minimumScale) setScale(minimumScale);
    }

    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
        if (scale > maximumScale) setScale(maximumScale);
    }

    private void setScale(float scale) {
        this.scale = Math.max(minimumScale, Math.min(maximumScale, scale));
        panX = 0;
        panY = 0;
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        scale = 1f;
        panX = 0;
        panY = 0;
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && scale > 1f) {
                    panX += event.getX() - lastX;
                    panY += event.getY() - lastY;
                    applyMatrix();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            default:
                break;
        }
        return true;
    }

    /** The drawable fitted and centred in the view, then scaled and moved by the gesture, kept over the view. */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        int width = getWidth();
        int height = getHeight();
        if (drawable == null || width == 0 || height == 0 || drawable.getIntrinsicWidth() <= 0) return;
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        matrix.postScale(scale, scale);
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        panX = bounds.width() <= width ? (width - bounds.width()) / 2f - bounds.left
                : Math.max(width - bounds.right, Math.min(-bounds.left, panX));
        panY = bounds.height() <= height ? (height - bounds.height()) / 2f - bounds.top
                : Math.max(height - bounds.bottom, Math.min(-bounds.top, panY));
        matrix.postTranslate(panX, panY);
        setImageMatrix(matrix);
    }
}
