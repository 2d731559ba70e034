/*
 * Detects two-finger rotation and reports it in degrees through RotateListener. A second pointer
 * going down starts a gesture from a copy of that event. onRotateBegin is held back while
 * isEdgeTouch reports an edge touch, and is sent on the first move where it no longer does. Each
 * move recomputes the pointer vectors and, when the listener accepts, makes the current event the
 * new base. Lifting a pointer or cancelling ends the gesture and resets it.
 */
package com.torverex.fantamaster.stories;

import android.content.Context;
import android.view.MotionEvent;

public class RotateDetector extends MultiTouchGestureDetector{

    public static abstract class SimpleRotateListener implements RotateListener {
        @Override
        public boolean onRotateBegin(RotateDetector detector) {
            return true;
        }
        @Override
        public void onRotateEnd(RotateDetector detector) {
        }
    }

    public interface RotateListener {
        boolean onRotate(RotateDetector detector);
        boolean onRotateBegin(RotateDetector detector);
        void onRotateEnd(RotateDetector detector);
    }

    private final RotateListener listener;
    private boolean edgeTouch;

    public RotateDetector(Context context, RotateListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onPointerAction(int action, MotionEvent event) {
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                onPointerStateChanged(event);
                    // only report once the pressure ratio passes the threshold
                    if (currentPressure / previousPressure > 0.67f &&
                            listener.onRotate(this)) {
                        previousEvent.recycle();
                        previousEvent = MotionEvent.obtain(event);
                    }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onPointerStateChanged(event);
                // falls through
            case MotionEvent.ACTION_CANCEL:
                // onRotateEnd is sent only when onRotateBegin was sent, that is once edgeTouch
                // has become false.
                if(!edgeTouch) {
                    listener.onRotateEnd(this);
                }
                reset();
                break;
        }
    }

    @Override
    protected void onGestureStart(int action, MotionEvent event) {

        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Each new second pointer starts over, dropping any earlier base event and edge
                // state.
                reset();
                previousEvent = MotionEvent.obtain(event);
                timeDelta =  0;
                onPointerStateChanged(event);
                edgeTouch = isEdgeTouch(event);
                if(!edgeTouch) {
                    gestureInProgress = listener.onRotateBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(edgeTouch) {
                    edgeTouch = isEdgeTouch(event);
                    if ( !edgeTouch) {
                        gestureInProgress = listener.onRotateBegin(this);
                    }
                }
                break;

        }
    }

    @Override
    protected void reset() {
        super.reset();
        // Cleared after the parent reset, so a new gesture never inherits the edge hold.
        edgeTouch = false;
    }
    /**
     * Angle of the previous pointer vector minus that of the current one, in degrees. Each atan2
     * lies within -180..180, so the result spans -360..360. Example: previous (1, 0) and current
     * (0, 1) give 0 - 90 = -90.
     */
    public float getRotationDelta(){
        double radians = Math.atan2(prevDeltaY, prevDeltaX)- Math.atan2(curDeltaY, curDeltaX);
        float degrees = (float) (radians * 180 / Math.PI);
        return degrees;
    }
}
