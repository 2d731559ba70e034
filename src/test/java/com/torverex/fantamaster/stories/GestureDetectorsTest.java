/*
 * Feeds synthetic multi-touch events to the move and rotate detectors and checks what their
 * listeners receive. The event helper builds each event from (x, y) pairs with increasing times,
 * and pointer1 aims a pointer-down or pointer-up action at the second finger. MoveLog and
 * RotateLog count begin and end calls and record each reported step. The asserted steps show that
 * the first move only starts a gesture, that a rejected step is carried into the next one, that
 * adding a finger causes no jump, and that a finger on the screen edge holds back a rotation.
 */
package com.torverex.fantamaster.stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GestureDetectorsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each built event adds 10 ms, so event times strictly increase across one test and the
     * detectors see a real sequence.
     */
    private long time;

    /** One event with a pointer at each (x, y) pair, pressure 1. */
    private MotionEvent event(int action, float... xy) {
        // Two floats per pointer, so (10, 10) makes one pointer and (100, 100, 200, 100) makes
        // two.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, so the same finger keeps the same id from one event
            // to the next.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        time += 10;
        // The down time is fixed at 0. Meta state, button state, device, edge flags, source and
        // flags are all 0, and both precisions are 1.
        return MotionEvent.obtain(0, time, action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    private static int pointer1(int action) {
        // Packs pointer index 1 above the action bits. For example, ACTION_POINTER_DOWN (5) with 1
        // << 8 gives 261, which names the second finger as the one going down or up.
        return action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    /**
     * Copies each delta into a new PointF, so the log keeps its own values instead of the
     * detector's object.
     */
    private static class MoveLog extends MoveDetector.SimpleMoveListener {
        final List<PointF> deltas = new ArrayList<>();
        /**
         * onMove returns this flag, so a test can reject one step by setting it to false.
         */
        boolean accept = true;
        int begins, ends;

        @Override
        public boolean onMove(MoveDetector detector) {
            deltas.add(new PointF(detector.getDelta().x, detector.getDelta().y));
            return accept;
        }

        @Override
        public boolean onMoveBegin(MoveDetector detector) {
            begins++;
            return true;
        }

        @Override
        public void onMoveEnd(MoveDetector detector) {
            ends++;
        }
    }

    private static class RotateLog extends RotateDetector.SimpleRotateListener {
        final List<Float> angles = new ArrayList<>();
        int begins, ends;

        @Override
        public boolean onRotate(RotateDetector detector) {
            angles.add(detector.getRotationDelta());
            return true;
        }

        @Override
        public boolean onRotateBegin(RotateDetector detector) {
            begins++;
            return true;
        }

        @Override
        public void onRotateEnd(RotateDetector detector) {
            ends++;
        }
    }

    @Test
    public void moveReportsTheStepOfThePointersMeanPoint() {
        MoveLog log = new MoveLog();
        MoveDetector detector = new MoveDetector(context, log);
        detector.onTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10));
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 12, 11));
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 30, 25));
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 35, 40));
        detector.onTouchEvent(event(MotionEvent.ACTION_UP, 35, 40));

        // Three moves give only two steps because the first move begins the gesture. The up event
        // then ends the gesture once.
        assertEquals(1, log.begins);
        assertEquals(2, log.deltas.size());
        // Measured from the down event, since the first move only begins the gesture.
        assertEquals(new PointF(20, 15), log.deltas.get(0));
        // (35, 40) minus (30, 25) gives (5, 15): after an accepted step, the next step is measured
        // from the last reported point.
        assertEquals(new PointF(5, 15), log.deltas.get(1));
        assertEquals(1, log.ends);
    }

    @Test
    public void aRejectedMoveIsCarriedIntoTheNextDelta() {
        MoveLog log = new MoveLog();
        MoveDetector detector = new MoveDetector(context, log);
        detector.onTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 0));
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 1, 1));
        log.accept = false;
        // This step of (10, 0) from the down point is reported but rejected, so the reference
        // point stays at (0, 0).
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 10, 0));
        log.accept = true;
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 25, 5));
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 30, 5));

        assertEquals(new PointF(10, 0), log.deltas.get(0));
        // (25, 5) is measured from (0, 0), so it includes the rejected (10, 0). Once it is
        // accepted, the next step is (30, 5) minus (25, 5), which is (5, 0).
        assertEquals(new PointF(25, 5), log.deltas.get(1));
        assertEquals(new PointF(5, 0), log.deltas.get(2));
    }

    @Test
    public void aSecondFingerMovesTheMeanPointWithoutAJump() {
        MoveLog log = new MoveLog();
        MoveDetector detector = new MoveDetector(context, log);
        detector.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 101, 100));
        // Mean point jumps from (100,100) to (150,100) as a finger is added: no step.
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100, 200, 100));
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 110, 120, 210, 120));

        // The event that adds the finger reports a zero step. The next event moves the mean point
        // from (150, 100) to (160, 120), giving (10, 20).
        assertEquals(new PointF(0, 0), log.deltas.get(0));
        assertEquals(new PointF(10, 20), log.deltas.get(1));
    }

    @Test
    public void rotateReportsTheTurnOfTheLineBetweenTwoFingers() {
        RotateLog log = new RotateLog();
        RotateDetector detector = new RotateDetector(context, log);
        detector.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        detector.onTouchEvent(event(pointer1(MotionEvent.ACTION_POINTER_DOWN), 100, 100, 200, 100));
        // The second finger turns a quarter clockwise on screen around the first: (100,0) to (0,100).
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100, 100, 200));
        detector.onTouchEvent(event(pointer1(MotionEvent.ACTION_POINTER_UP), 100, 100, 100, 200));

        assertEquals(1, log.begins);
        assertEquals(1, log.angles.size());
        // The line from the first finger to the second goes from (100, 0) to (0, 100). With y
        // pointing down, this quarter turn is reported as -90 degrees.
        assertEquals(-90f, log.angles.get(0), 0.001f);
        assertEquals(1, log.ends);
    }

    @Test
    public void rotateWaitsWhileAFingerIsOnTheScreenEdge() {
        RotateLog log = new RotateLog();
        RotateDetector detector = new RotateDetector(context, log);
        detector.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        detector.onTouchEvent(event(pointer1(MotionEvent.ACTION_POINTER_DOWN), 100, 100, 1, 100));
        assertEquals(0, log.begins);
        // The second finger still has x = 1, so the rotation has not begun yet.
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100, 1, 150));
        assertEquals(0, log.begins);
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100, 150, 150));
        assertEquals(1, log.begins);
        // The move that finally begins the rotation reports no angle of its own.
        assertTrue(log.angles.isEmpty());
    }
}
