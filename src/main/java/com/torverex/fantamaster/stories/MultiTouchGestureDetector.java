/*
 * Derives two-finger geometry on top of PointerGestureDetector. On each pointer-state change
 * passed up by the base class, it stores the vector from pointer 0 to pointer 1 for the previous
 * event in prevDelta and for the current event in curDelta, which subclasses read. isEdgeTouch
 * converts pointers to screen coordinates and tests them against a band of the system edge slop
 * along each display border.
 */
package com.torverex.fantamaster.stories;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class MultiTouchGestureDetector extends PointerGestureDetector {
    protected float prevDeltaX;

    protected float prevDeltaY;

    protected float curDeltaX;

    protected float curDeltaY;

    private float lastFocusX;

    private float lastFocusY;

    private final float edgeSlop;

    private float maxX;

    private float maxY;

    public MultiTouchGestureDetector(final Context context) {
        super(context);

        final ViewConfiguration config = ViewConfiguration.get(context);
        edgeSlop = config.getScaledEdgeSlop();
    }

    /**
     * Estimates a pointer's screen x by adding the primary pointer's raw-minus-local offset to its
     * view-local x. An index at or beyond the pointer count yields 0.
     */
    protected static float getRawPointerX(final MotionEvent event, int index) {
        float offset = event.getRawX() - event.getX();
        if (index < event.getPointerCount())
            return event.getX(index) + offset;
        return 0;
    }

    protected static float getRawPointerY(final MotionEvent event, int index) {
        float offset = event.getRawY() - event.getY();
        if (index < event.getPointerCount())
            return event. getY(index) + offset;
        return 0;
    }

    /**
     * The deltas are refreshed only when an event carries two or more pointers, so with fewer
     * pointers they keep their last values.
     */
    @Override
    protected void onPointerStateChanged(final MotionEvent event) {
        super.onPointerStateChanged(event);

        MotionEvent prev = this.previousEvent;

        lastFocusX = -1;
        lastFocusY = -1;
        if (prev.getPointerCount() >= 2) {
            float cx0 = prev.getX(0);
            float cy0 = prev.getY(0);
            float cx1 = prev.getX(1);
            float cy1 = prev.getY(1);

            prevDeltaX = cx1 - cx0;
            prevDeltaY = cy1 - cy0;
        }

        if (event.getPointerCount() >= 2) {
            float cx0 = event.getX(0);
            float cy0 = event.getY(0);
            float cx1 = event.getX(1);
            float cy1 = event.getY(1);

            curDeltaX = cx1 - cx0;
            curDeltaY = cy1 - cy0;
        }
    }

    /**
     * Returns true when either pointer lies within edgeSlop of any display border. For example,
     * with a width of 1080 px and an edgeSlop of 24, maxX is 1056, so an x of 10 or of 1070 counts
     * as an edge.
     */
    protected boolean isEdgeTouch(final MotionEvent event) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // maxX and maxY are recomputed on each call so they follow the current display metrics.
        maxX = metrics.widthPixels - edgeSlop;
        maxY = metrics. heightPixels - edgeSlop;

        final float x0 = event.getRawX();
        final float y0 = event.getRawY();
        final float x1 = getRawPointerX(event, 1);
        final float y1 = getRawPointerY(event, 1);

        boolean p0 = x0 < edgeSlop || y0 < edgeSlop || x0 > maxX || y0 > maxY;
        boolean p1 = x1 < edgeSlop || y1 < edgeSlop || x1 > maxX || y1 > maxY;

        if (p0 && p1) {
            return true;
        } else if (p0) {
            return true;
        } else {
            return p1;
        }
    }
}
