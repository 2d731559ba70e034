/*
 * Detects drags by tracking the average position of all pointers between the last accepted event
 * and the current one. onGestureStart copies the down event as the base, and each later move
 * recomputes the focus delta in onPointerStateChanged. The listener reads that delta through
 * getDelta and getPreviousEvent. The base advances only when the listener accepts a step, so
 * rejected steps add up into the next delta.
 */
package com.torverex.fantamaster.stories;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

public class MoveDetector extends PointerGestureDetector {
    public static abstract class SimpleMoveListener implements MoveListener {
        @Override
        public boolean onMoveBegin(MoveDetector detector) {
            return true;
        }
        @Override
        public void onMoveEnd(MoveDetector detector) {
        }
    }
    public interface MoveListener {
        boolean onMove(MoveDetector detector);
        boolean onMoveBegin(MoveDetector detector);
        void onMoveEnd(MoveDetector detector);
    }
    private final MoveListener listener;
    private PointF currentFocus;
    private PointF previousFocus;
    private PointF totalDelta = new PointF();
    private PointF delta = new PointF();
    private static final PointF ZERO = new PointF();
    public MoveDetector(Context context, MoveListener listener) {
        super(context);
        this.listener = listener;
    }
    /**
     * Average of every pointer's position; e.g. (0, 0) and (100, 50) give (50, 25).
     */
    private PointF computeFocus(MotionEvent event) {
        int cnt = event.getPointerCount();
        float fx = 0, fy = 0;
        for (int i = 0; i < cnt; i++) {
            fx += event.getX(i);
            fy += event.getY(i);
        }
        return new PointF(fx / cnt, fy / cnt);
    }
    @Override
    protected void onPointerAction(int action, MotionEvent event) {
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                onPointerStateChanged(event);
                // only report once the pressure ratio passes the threshold
                if (currentPressure / previousPressure > 0.67f &&
                        listener.onMove(this)) {
                    // This detector owns its obtained copy, so the old one is recycled before it
                    // is replaced.
                    previousEvent.recycle();
                    previousEvent = MotionEvent.obtain(event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                listener.onMoveEnd(this);
                reset();
                break;
        }
    }
    @Override
    protected void onGestureStart(int action, MotionEvent event) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                reset();
                // previousEvent must exist before onPointerStateChanged reads it. Here both are
                // the same event, so the first delta is zero.
                previousEvent= MotionEvent.obtain(event);
                timeDelta =  0;
                onPointerStateChanged(event);
                break;
            case MotionEvent.ACTION_MOVE:
                gestureInProgress = listener.onMoveBegin(this);
                break;
        }
    }
    @Override
    protected void onPointerStateChanged(MotionEvent event){
        super.onPointerStateChanged(event);
        MotionEvent prev = previousEvent;
        currentFocus = computeFocus(event);
        previousFocus = computeFocus(prev);
        final boolean pointerCountChanged = prev.getPointerCount() != event.getPointerCount();
        // A finger landing or lifting makes the average jump without any motion; e.g. one finger
        // at x 100 plus a new one at 300 moves the focus to 200. So the delta is forced to zero
        // here. ZERO is shared, so callers must not modify the point that getDelta returns.
        delta = pointerCountChanged ? ZERO
                : new PointF(currentFocus.x - previousFocus.x, currentFocus.y - previousFocus.y);
        totalDelta.x+=delta.x;
        totalDelta.y+=delta.y;
    }
    public MotionEvent getPreviousEvent(){
        return previousEvent;
    }
    public PointF getDelta(){
       return  delta;
    }
}
