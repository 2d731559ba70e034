package com.torverex.fantamaster.stories;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Base of the stories' gesture detectors: hands each event to onGestureStart until a subclass marks
 * a gesture in progress, then to onPointerAction. Keeps the previous and current event and their
 * pressures, which MoveDetector and RotateDetector compare before reporting a step.
 */
public abstract class PointerGestureDetector {
    protected final Context context;
    protected boolean gestureInProgress;
    protected MotionEvent previousEvent;
    protected MotionEvent currentEvent;
    protected float currentPressure;
    protected float previousPressure;
    protected long timeDelta;

    public PointerGestureDetector(Context context) {
        this.context = context;
    }

    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        if (!gestureInProgress) {
            onGestureStart(action, event);
        } else {
            onPointerAction(action, event);
        }
        return true;
    }

    protected abstract void onGestureStart(int action, MotionEvent event);

    protected abstract void onPointerAction(int action, MotionEvent event);

    protected void onPointerStateChanged(MotionEvent event) {
        if (currentEvent != null) {
            currentEvent.recycle();
        }
        currentEvent = MotionEvent.obtain(event);
        timeDelta = event.getEventTime() - previousEvent.getEventTime();
        currentPressure = event.getPressure(event.getActionIndex());
        previousPressure = previousEvent.getPressure(previousEvent.getActionIndex());
    }

    protected void reset() {
        if (previousEvent != null) {
            previousEvent.recycle();
            previousEvent = null;
        }
        if (currentEvent != null) {
            currentEvent.recycle();
            currentEvent = null;
        }
        gestureInProgress = false;
    }

    public MotionEvent getCurrentEvent() {
        return currentEvent;
    }
}
