/*
 * Displays a sticker image and, when built as interactive, lets the user drag, pinch-scale and
 * rotate it with touch gestures. Touch input is remapped to screen coordinates and fed to a scale,
 * a rotate and a move detector, whose listeners update the shared translation, scale and rotation
 * fields. onDraw then applies those fields as view properties, so every gesture step takes effect
 * through invalidate and the next draw. Taps, releases and moves are reported to the hosting
 * context. That context must implement StickerListener and, for move and rotate, be an Activity.
 */
package com.torverex.fantamaster.stories;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torverex.fantamaster.R;

import com.nostra13.universalimageloader.core.ImageLoader;

public class StickerView extends LinearLayout {
    private ScaleGestureDetector scaleDetector;
    private MoveDetector moveDetector;
    private RotateDetector rotateDetector;
    private StickerListener stickerListener;
    /**
     * Gesture-driven transform state: scale, translation in pixels and rotation in degrees. onDraw
     * turns these into view properties; flipX and flipY are signs (1 or -1) multiplied into the
     * scale.
     */
    protected float scaleFactor = 1.f;
    private float maxScale = 10f;
    private float minScale = 0.5f;
    protected float focusX = 0.f;
    protected float focusY  = 0f;
    protected float rotationDegree = 0.f;
    private FlipDirection flipDirection = FlipDirection.NONE;
    protected float flipX = 1f;
    protected float flipY  = 1f;
    private boolean multiTouch = false;
    /**
     * Largest straight-line distance in raw pixels that the pointer has moved from downPoint
     * during the current gesture. It gates performClick and performLongClick.
     */
    private double movedDistance = 0.0;
    private PointF downPoint = new PointF();
    private String logTag = "CV_MOVE_TAG";
    private boolean interactive;
    private boolean tapCandidate = false;

    /**
     * image must be non-null because equals is called on it. The thumbnail is requested first, so
     * it shows while the full image loads. Detectors are created only for interactive stickers,
     * and onTouchEvent only touches them when interactive is set.
     */
    public StickerView(Context context, String image, String thumbnail, Boolean interactive) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        inflate(context, R.layout.stories_sticker, this);
        // LinearLayout skips onDraw by default; without this call the transforms applied in onDraw
        // would never take effect.
        setWillNotDraw(false);
        ImageView stickerImage = findViewById(R.id.sticker);
        if (thumbnail != null) {
            ImageLoader.getInstance().displayImage(thumbnail, stickerImage);
        }
        // If Sticker exists, replace thumbnail with real sticker
        if (!image.equals("")) {
            ImageLoader.getInstance().displayImage(image, stickerImage);
        }
        this.interactive = interactive;
        if (interactive) initDetectors(context);
    }

    public void setStickerSize(int size) {
        ImageView stickerImage = findViewById(R.id.sticker);
        // Leaves a tenth of the given size as margin using integer division, e.g. 105 gives 105 -
        // 10 = 95 pixels square.
        int asize = size - size/10;
        stickerImage.setLayoutParams(new LayoutParams(asize, asize));
    }

    public enum FlipDirection{NONE, VERTICAL, HORIZONTAL}
    public interface StickerListener {
        void onStickerMoved(float x, float y, StickerView view);
        void onStickerClicked(StickerView view);
        void onStickerReleased(StickerView view);
    }

    private void initDetectors(Context context) {
        maxScale = 10f;
        minScale = 0.5f;
        scaleDetector = new ScaleGestureDetector(context, getScaleListener());
        moveDetector = new MoveDetector(context, getMoveListener());
        rotateDetector = new RotateDetector(context, getRotateListener());
        // The context itself is the listener, so building an interactive sticker from a context
        // that does not implement StickerListener throws ClassCastException.
        stickerListener = (StickerListener) context;
    }

    /**
     * A gesture counts as a tap only if it starts with a single pointer. It stops being one once
     * the raw position has changed on either axis.
     */
    private void updateTouchState(MotionEvent event) {
        // getAction is unmasked, so secondary-pointer down and up actions match no case here. Tap
        // state changes only on the primary down, move, up and cancel.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                multiTouch = event.getPointerCount() >= 2;
                downPoint = new PointF(event.getRawX(), event.getRawY());
                tapCandidate = !multiTouch;
                movedDistance = 0.0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downPoint.x != event.getRawX() || downPoint.y != event.getRawY())
                    tapCandidate = false;
                // Example: a move from the down point by (3, 4) records 5, which is already enough
                // to suppress performClick.
                movedDistance = Math.max(movedDistance, PointF.length(event.getRawX() - downPoint.x, event.getRawY() - downPoint.y));
                break;
            case MotionEvent.ACTION_CANCEL:
                if (stickerListener != null) stickerListener.onStickerReleased(StickerView.this);
                break;
            case MotionEvent.ACTION_UP:
                // If other pointers are still down when the up arrives, the gesture is marked
                // multi-touch instead of being reported as a click or release.
                if (event.getPointerCount() > 1) {
                    multiTouch = true;
                } else {
                    if (stickerListener != null) {
                        if (tapCandidate) stickerListener.onStickerClicked(StickerView.this);
                        else stickerListener.onStickerReleased(StickerView.this);
                    }
                }
                break;
        }
    }


    // Maps a pointer position from view coordinates to screen coordinates, taking scale and rotation into account
    private void toScreenPoint(MotionEvent event, int pointerId, PointF outPoint) {
        int[] locationOnScreen = {0, 0};
        getLocationOnScreen(locationOnScreen);
        Log.d(logTag, locationOnScreen[0] + " " + locationOnScreen[1]);
        float x  = event.getX(pointerId) * getScaleX();
        float y = event.getY(pointerId) * getScaleY();
        double orig_angle = Math.toDegrees(Math.atan2(y, x)) + getRotation();
        double orig_distance = PointF.length(x, y);
        float newX = (float) (orig_distance * Math.cos(Math.toRadians(orig_angle))) + locationOnScreen[0];
        float newY = (float) (orig_distance * Math.sin(Math.toRadians(orig_angle))) + locationOnScreen[1];
        Log.d(logTag, newX + "-" + newY);
        outPoint.set(newX, newY);
    }

    @Override
    public boolean performClick() {
        // A click is dropped after multi-touch or a drift beyond 4 px. A long click allows up to
        // 16 px.
        if (multiTouch || movedDistance > 4.) {
            return false;
        } else {
            Log.d("click", "hello click");
            return super.performClick();
        }
    }

    @Override
    public boolean performLongClick() {
        if (multiTouch || movedDistance > 16.) {
            return false;
        } else {
            return super.performLongClick();
        }
    }

    /**
     * HORIZONTAL and VERTICAL toggle their axis sign on each call, so two equal calls cancel out;
     * NONE resets both.
     */
    public void setFlip(FlipDirection direction) {
        switch (direction) {
            case HORIZONTAL:
                flipX *= -1;
                break;
            case VERTICAL:
                flipY *= -1;
                break;
            case NONE:
            default:
                flipX = 1; flipY = 1;
                break;
        }
        // When both axes are negative no branch matches, so flipDirection keeps its previous
        // value.
        if (flipX > 0 && flipY > 0) flipDirection = FlipDirection.NONE;
        else if (flipX > 0 && flipY < 0) flipDirection = FlipDirection.VERTICAL;
        else if (flipX < 0 && flipY > 0) flipDirection = FlipDirection.HORIZONTAL;
        invalidate();
    }

    /**
     * Unlike the other setters this does not invalidate, so the new angle shows on the next draw.
     */
    public void setRotationDegree(float rotationDegree) {
        this.rotationDegree = rotationDegree;
    }

    public FlipDirection getFlipDirection() {
        return flipDirection;
    }

    public float getFlipX() {
        return flipX;
    }

    public float getFlipY() {
        return flipY;
    }

    protected MoveDetector.SimpleMoveListener getMoveListener() {
        return new MoveListener();
    }

    protected RotateDetector.SimpleRotateListener getRotateListener() {
        return new RotateListener();
    }

    public float getRotationDegree() {
        return rotationDegree;
    }

    protected ScaleGestureDetector.SimpleOnScaleGestureListener getScaleListener() {
        return new ScaleListener();
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
        invalidate();
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Scratch buffer shared by the rotate and move listeners. Each fills it via
     * getLocationOnScreen before adjusting it, so no value carries over between calls.
     */
    int[] locationOnScreen = {0, 0};

    @Override
    protected void onDraw(Canvas canvas) {
        int[] locationOnScreenBefore = {0, 0};
        getLocationOnScreen(locationOnScreenBefore);
        // Gesture state is pushed into view properties on every draw; the setters and listeners
        // only call invalidate to trigger this.
        setTranslationX(focusX);
        setTranslationY(focusY);
        setScaleX(scaleFactor * flipX);
        setScaleY(scaleFactor * flipY);
        setRotation(rotationDegree);
        super.onDraw(canvas);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleDelta = detector.getScaleFactor();
            // A step that would leave the range 0.5 to 10 is rejected rather than clamped.
            // Example: at 9 a delta of 1.2 gives 10.8, which is refused. Returning false tells
            // ScaleGestureDetector the event was not handled, so it keeps accumulating span until
            // a step falls in range.
            if (scaleFactor * scaleDelta > maxScale || scaleFactor * scaleDelta < minScale) {
                return false;
            } else {
                scaleFactor *= scaleDelta;
                scaleFactor = Math.max(minScale, scaleFactor);
                scaleFactor = Math.min(maxScale, scaleFactor);
                invalidate();
                requestLayout();
                return true;
            }
        }
    }

    private class RotateListener extends RotateDetector.SimpleRotateListener {

        @Override
        public boolean onRotate(RotateDetector detector) {
            // rotationDegree accumulates without bound; the modulo below keeps trigonometry inputs
            // within one turn.
            rotationDegree -= detector.getRotationDelta();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            getLocationOnScreen(locationOnScreen);
            double width  = getMeasuredWidth() * getScaleX();
            double height = getMeasuredHeight() * getScaleY();
            double rotationDegree = StickerView.this.rotationDegree % 360;
            if (rotationDegree > 0) rotationDegree = rotationDegree - 360;
            rotationDegree = Math.abs(rotationDegree);
            if (rotationDegree >= 0 && rotationDegree <= 90) {
                locationOnScreen[1] -= (int) (width * Math.sin(Math.toRadians(rotationDegree)));
            } else if (rotationDegree >= 90 && rotationDegree <= 180) {
                rotationDegree = 90 - rotationDegree % 90;
                locationOnScreen[0] -= (int) (width * Math.cos(Math.toRadians(rotationDegree)));
                locationOnScreen[1] -= (int) (width * Math.sin(Math.toRadians(rotationDegree)))
                        + (int) (height * Math.cos(Math.toRadians(rotationDegree)));
            } else if (rotationDegree >= 180 && rotationDegree <= 270) {
                rotationDegree = rotationDegree % 90;
                locationOnScreen[1] -= (int) (height * Math.cos(Math.toRadians(rotationDegree)));
                locationOnScreen[0] -= (int) (height * Math.sin(Math.toRadians(rotationDegree)))
                        + (int) (width * Math.cos(Math.toRadians(rotationDegree)));
            } else {
                rotationDegree = 90 - rotationDegree % 90;
                locationOnScreen[0] -= (int) (height * Math.sin(Math.toRadians(rotationDegree)));
            }

            invalidate();
            requestLayout();
            return true;
        }
    }

    private class MoveListener extends MoveDetector.SimpleMoveListener {

        @Override
        public boolean onMove(MoveDetector detector) {
            PointF delta = detector.getDelta();

            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;

            getLocationOnScreen(locationOnScreen);
            double stickerWidth = getMeasuredWidth() * getScaleX();
            double stickerHeight = getMeasuredHeight() * getScaleY();
            // Normalizes into [0, 360) measured the opposite way to the view rotation. Example: 30
            // becomes -330 and then 330, while -30 becomes 30.
            double rotationDegree = getRotation() % 360;
            if (rotationDegree > 0) rotationDegree = rotationDegree - 360;
            rotationDegree = Math.abs(rotationDegree);
            // For each 90-degree quadrant, subtracts sine and cosine projections of the scaled
            // width and height from the corner reported by getLocationOnScreen. The point then
            // tracks the upper-left of the rotated outline.
            if (rotationDegree >= 0 && rotationDegree <= 90) {
                locationOnScreen[1] -= (int) (stickerWidth * Math.sin(Math.toRadians(rotationDegree)));
            } else if (rotationDegree >= 90 && rotationDegree <= 180) {
                rotationDegree = 90 - rotationDegree % 90;
                locationOnScreen[0] -= (int) (stickerWidth * Math.cos(Math.toRadians(rotationDegree)));
                locationOnScreen[1] -= (int) (stickerWidth * Math.sin(Math.toRadians(rotationDegree)))
                        + (int) (stickerHeight * Math.cos(Math.toRadians(rotationDegree)));
            } else if (rotationDegree >= 180 && rotationDegree <= 270) {
                rotationDegree = rotationDegree % 90;
                locationOnScreen[1] -= (int) (stickerHeight * Math.cos(Math.toRadians(rotationDegree)));
                locationOnScreen[0] -= (int) (stickerHeight * Math.sin(Math.toRadians(rotationDegree)))
                        + (int) (stickerWidth * Math.cos(Math.toRadians(rotationDegree)));
            } else {
                rotationDegree = 90 - rotationDegree % 90;
                locationOnScreen[0] -= (int) (stickerHeight * Math.sin(Math.toRadians(rotationDegree)));
            }

            // Bounding box of the rotated sticker. Example: 100 by 50 at 30 degrees gives width
            // 100*0.866 + 50*0.5 = 111.6 and height 50*0.866 + 100*0.5 = 93.3.
            double rotatedWidth = stickerWidth * Math.cos(Math.toRadians(rotationDegree)) + stickerHeight * Math.sin(Math.toRadians(rotationDegree));
            stickerHeight = stickerHeight * Math.cos(Math.toRadians(rotationDegree)) + stickerWidth * Math.sin(Math.toRadians(rotationDegree));
            stickerWidth = rotatedWidth;
            Log.d(logTag, locationOnScreen[0] + "//cc//" + locationOnScreen[1]);

            // Move freely while at least a quarter of the sticker stays on screen, otherwise push it back
            if(locationOnScreen[0] > -stickerWidth + stickerWidth/4
                    && locationOnScreen[0] < width - stickerWidth/4
                    && locationOnScreen[1] > -stickerHeight + stickerHeight/4
                    && locationOnScreen[1] < height - stickerHeight/4) {
                focusX += delta.x;
                focusY += delta.y;
            } else {
                Log.d(logTag, locationOnScreen[0] + "//" + locationOnScreen[1] + "//" + stickerWidth/4);
                // Pushback ignores the drag delta and moves a quarter of the box per event.
                // Example: width 200 and x = -160, below -150, adds 50 to focusX.
                if(locationOnScreen[0] < -stickerWidth + stickerWidth/4) {
                    Log.d(logTag, "going left");
                    focusX += stickerWidth/4;
                }
                if(locationOnScreen[0] > width - stickerWidth/4) {
                    Log.d(logTag, "going right");
                    focusX -= stickerWidth/4;
                }
                if(locationOnScreen[1] < -stickerHeight + stickerHeight/4) {
                    Log.d(logTag, "going top");
                    focusY += stickerHeight/4;
                }
                if(locationOnScreen[1] > height - stickerHeight/4) {
                    Log.d(logTag, "going down");
                    focusY -= stickerHeight/4;
                }
            }

            if (stickerListener != null) {
                // Reports the raw position of the detector's previous event, not the current one.
                stickerListener.onStickerMoved(detector.getPreviousEvent().getRawX(), detector.getPreviousEvent().getRawY(), StickerView.this);
            }
            invalidate();
            requestLayout();
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled() && interactive) {
            // Outside events return early, so they never reach the detectors or
            // updateTouchState.
            if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
                Log.d(logTag, "lcancel");
                return false;
            }
            Log.d(logTag, ""+event.getActionMasked());
            // Every pointer is copied with its coordinates replaced by screen coordinates,
            // truncated to whole pixels, so the detectors see a gesture that does not shift as the
            // sticker itself rotates or scales.
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[event.getPointerCount()];
            MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[event.getPointerCount()];
            MotionEvent.PointerCoords pointerCoords0 = new MotionEvent.PointerCoords();
            event.getPointerCoords(0, pointerCoords0);
            for (int i = 0; i < event.getPointerCount(); i++) {
                MotionEvent.PointerProperties pointerProperty = new MotionEvent.PointerProperties();
                event.getPointerProperties(i,pointerProperty);
                properties[i] = pointerProperty;
                MotionEvent.PointerCoords mappedCoords = new MotionEvent.PointerCoords();
                event.getPointerCoords(i,mappedCoords);
                PointF screenPoint = new PointF();
                toScreenPoint(event, i, screenPoint);
                mappedCoords.x = (int) screenPoint.x;
                mappedCoords.y = (int) screenPoint.y;
                pointerCoords[i] = mappedCoords;
            }
            MotionEvent screenEvent = MotionEvent.obtain(
                    event.getDownTime(),
                    event.getEventTime(),
                    event.getAction(),
                    event.getPointerCount(),
                    properties,
                    pointerCoords,
                    event.getMetaState(),
                    event.getButtonState(),
                    event.getXPrecision(),
                    event.getYPrecision(),
                    event.getDeviceId(),
                    event.getEdgeFlags(),
                    event.getSource(),
                    event.getFlags()
            );
            Log.d(logTag, screenEvent.toString());
            // All three detectors read the same remapped event, which is recycled only after the
            // last one has used it. Tap tracking and the superclass still get the original event,
            // which carries raw coordinates and view-local positions.
            scaleDetector.onTouchEvent(screenEvent);
            rotateDetector.onTouchEvent(screenEvent);
            moveDetector.onTouchEvent(screenEvent);
            screenEvent.recycle();
            updateTouchState(event);
            // Lets the base view run its click and long-click handling, which is filtered by the
            // performClick and performLongClick overrides. Returning true keeps the rest of the
            // gesture coming to this view.
            super.onTouchEvent(event);
            invalidate();
            return true;
        }
        return false;
    }

}
