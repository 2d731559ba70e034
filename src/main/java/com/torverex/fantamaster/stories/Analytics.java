/*
 * A text view that the user can drag, pinch-scale, rotate and mirror, and that reports taps,
 * releases and moves to its host. onTouchEvent rewrites each event's pointer coordinates into
 * screen pixels with mapToScreen and feeds that copy to the scale, rotate and move detectors.
 * Their handler classes update the shared fields scaleFactor, rotationDegree, focusX and focusY,
 * while handleTouchState uses the raw event to tell a tap from a drag. onDraw pushes those fields
 * into the view's translation, scale and rotation properties, so a change shows only after
 * invalidate. The Context passed in must implement TransformListener.
 */
package com.torverex.fantamaster.stories;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatTextView;

public class Analytics extends AppCompatTextView {
    ///scaling vars
    protected float scaleFactor=1;
    /**
     * Bounds checked by ScaleListener. The setters change them without clamping the current
     * scaleFactor.
     */
    private float maxScaleFactor =10f, minScaleFactor=.5f;
    private ScaleGestureDetector scaleDetector;

    //moving vars
    protected float focusX=0, focusY=0;
    private MoveDetector moveDetector;
    /**
     * Degrees handed to setRotation. RotateHandler subtracts each detector delta, so the value is
     * not kept within 0..360.
     */
    protected float rotationDegree=0;

    private RotateDetector rotateDetector;
    private TransformListener listener;

    //flipping to mirror
    public enum FlipDirection { NONE, VERTICAL, HORIZONTAL };
    private FlipDirection flipDirection = FlipDirection.NONE;

    /**
     * Mirroring multipliers, each 1 or -1, folded into the scale set in onDraw; e.g. scaleFactor 2
     * with flipX -1 gives scaleX -2.
     */
    protected float flipX=1;
    protected float flipY=1;

    //for distinguishing scaling/move from tapping/long pressing
    private boolean multiTouch =false;
    /**
     * Largest raw distance in pixels from downPoint during the current gesture; performClick and
     * performLongClick compare it with 4 and 16.
     */
    private double movedDistance=0;
    private PointF downPoint = new PointF();
    private String logTag="CV_MOVE_TAG";

    /**
     * Decides between onTap and onRelease when the last pointer goes up.
     */
    private boolean isTap=false;
    /**
     * Scratch array shared by MoveHandler and RotateHandler. getLocationOnScreen overwrites it,
     * then the corner offsets are applied in place.
     */
    int[] screenLocation=new int[]{0,0};
    public Analytics(Context context) {
        super(context);
        init(context);
    }
    /**
     * listener is the Context cast to TransformListener, so a Context that does not implement it
     * makes construction throw ClassCastException.
     */
    private void init(Context context) {
        maxScaleFactor = 10f;
        minScaleFactor = .5f;
        scaleDetector = new ScaleGestureDetector(context, getScaleListener());
        moveDetector = new MoveDetector(context,getMoveListener());
        rotateDetector =new RotateDetector(context,getRotateListener());
        listener=(TransformListener) context;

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

    /**
     * Protected factories that a subclass can override. init calls them from the super
     * constructor, so an override runs before the subclass's own fields are initialised.
     */
    protected MoveDetector.SimpleMoveListener getMoveListener(){
        return new MoveHandler();
    }
    protected RotateDetector.SimpleRotateListener getRotateListener(){
        return  new RotateHandler();
    }
    public float getRotationDegree() {
        return rotationDegree;
    }
    public float getScaleFactor() {
        return scaleFactor;
    }
    protected ScaleGestureDetector.SimpleOnScaleGestureListener getScaleListener(){
        return  new ScaleListener();
    }
    public float getFocusX(){
        return this.focusX;
    }
    public float getFocusY(){
        return this.focusY;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        int[] location = new int[]{0, 0};
        getLocationOnScreen(location);
        setTranslationX(focusX);
        setTranslationY(focusY);
        setScaleX(scaleFactor * flipX);
        setScaleY(scaleFactor * flipY);
        setRotation(rotationDegree);
        super.onDraw(canvas);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view consumes nothing, so the detectors and tap state stay frozen while it is
        // disabled.
        if(!isEnabled()) return false;
        final int action = event.getActionMasked();
        // Outside events return here, so neither the detectors nor handleTouchState see them.
        if(action==MotionEvent.ACTION_OUTSIDE){
            Log.d(logTag,"lcancel");
            return false;
        }
        Log.d(logTag,""+action);
        // Builds a copy of the event whose pointer positions are in screen pixels. The detectors
        // then measure finger motion independently of the view's own translation, scale and
        // rotation, which change the local frame while the gesture runs.
        MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[event.getPointerCount()];
        MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[event .getPointerCount()];
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        event.getPointerCoords(0,coords);
        for(int i = 0; i<event.getPointerCount(); i++){
            MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
            event.getPointerProperties(i, pp);
            pointerProperties[i]=pp;

            MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
            event.getPointerCoords(i,pc);

            PointF translated=new PointF();
            mapToScreen(event, i, translated);

            // Truncated to whole pixels.
            pc.x=(int) translated.x;
            pc.y=(int) translated.y;
            pointerCoords[i]=pc;
        }
        // Reusing the original action, times, pointer properties and flags means only the
        // coordinates differ from the incoming event.
        MotionEvent screenEvent=MotionEvent.obtain(event.getDownTime(),
                event.getEventTime(),
                event.getAction(),
                event.getPointerCount(),
                pointerProperties,
                pointerCoords,
                event.getMetaState(),
                event.getButtonState(),
                event.getXPrecision(),
                event.getYPrecision(),
                event.getDeviceId(),
                event.getEdgeFlags(),
                event.getSource(),
                event.getFlags());
        Log.d(logTag,screenEvent.toString());

        // All three detectors see the same event, so one two-finger gesture can scale, rotate and
        // move at once. MoveDetector and RotateDetector keep their own copies through
        // MotionEvent.obtain, which is why the copy can be recycled right after.
        scaleDetector.onTouchEvent(screenEvent);
        rotateDetector.onTouchEvent(screenEvent);
        moveDetector.onTouchEvent(screenEvent);
        screenEvent.recycle();
        // handleTouchState gets the untouched event because it reads getRawX and getRawY, which
        // are already in screen coordinates. super.onTouchEvent runs the standard click and
        // long-click handling, which reaches the performClick overrides below. Returning true
        // keeps the rest of the gesture coming here.
        handleTouchState(event);
        super.onTouchEvent(event);
        invalidate();
        return true;
    }
    @Override
    public boolean performClick() {
        // A click is dropped after any second finger, or after the finger strayed more than 4 px
        // from where it went down; e.g. a 3 px wobble still clicks.
        if(multiTouch || movedDistance>4){
            return false;
        }
        Log.d("click","hello click");
        return super.performClick();
    }
    @Override
    public boolean performLongClick() {
        // A long press tolerates up to 16 px of drift.
        if(multiTouch || movedDistance>16){
            return false;
        }
        return super.performLongClick();
    }
    /**
     * Scales the pointer's view-local position, rotates it about the view's local origin by
     * getRotation(), then adds the view's screen location. Example: scale 2, rotation 90 and local
     * (10, 0) give scaled (20, 0), theta 0 + 90 and r 20, so the result is (0, 20) plus the
     * location.
     */
    private void mapToScreen(MotionEvent event,int pointerIndex, PointF target){
        int[] location=new int[]{0,0};
        getLocationOnScreen(location);
        Log.d(logTag,location[0]+" "+location[1]);
        float x = event.getX(pointerIndex),
                y = event.getY(pointerIndex);
        x*=getScaleX();
        y*=getScaleY();
        double theta = Math.toDegrees(Math.atan2(y,x));

        theta += getRotation();
        double r = PointF.length(x, y);

        float xf = (float) (r * Math.cos(Math.toRadians(theta)))
                + location[0];
        float yf = (float) (r * Math.sin(Math.toRadians(theta)))
                + location[1];
        Log.d(logTag,xf+"-"+yf);
        target.set(xf,yf);
    }
    /**
     * Follows one gesture from down to up. It records the raw down point, marks the gesture
     * multi-touch once a second pointer lands, and keeps the largest distance travelled.
     */
    private void handleTouchState(MotionEvent event) {
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                multiTouch = event.getPointerCount()>=2;
                downPoint = new PointF(event.getRawX(), event.getRawY());
                isTap = ! multiTouch;
                movedDistance = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                isTap = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw coordinates keep the measured distance unaffected by the view moving under
                // the finger.
                movedDistance = Math.max(movedDistance,
                        PointF.length(event.getRawX() - downPoint.x, event.getRawY() - downPoint.y));
                if (downPoint.x != event.getRawX() ||
                        downPoint.y != event.getRawY()) {
                    //moving away from the down point on either axis ends the tap
                    isTap = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // While more than one pointer is still reported, no callback fires. With a single
                // pointer, listener gets onTap for a gesture that never moved and onRelease
                // otherwise. ACTION_CANCEL takes the same path as ACTION_UP.
                if (event.getPointerCount() > 1) {
                    multiTouch = true;
                } else {
                    if(listener!=null) {
                        if (isTap) {
                            listener.onTap(this);
                        } else {
                            listener.onRelease(this);
                        }
                    }
                }
                break;
        }
    }
    /**
     * VERTICAL and HORIZONTAL toggle the sign of one axis, so repeating a direction undoes it. Any
     * other value resets both to 1. Example: from 1 and 1, VERTICAL gives flipY -1 and
     * flipDirection VERTICAL, and a second VERTICAL gives NONE.
     */
    public void setFlip(FlipDirection flip) {
        switch (flip) {
            case VERTICAL:
                flipY *= -1;
                break;
            case HORIZONTAL:
                flipX *= -1;
                break;
            default:
                flipX = 1;
                flipY = 1;
        }
        if(flipX>0 && flipY>0) {
            flipDirection = FlipDirection.NONE;
        } else if(flipX>0 && flipY<0) {
            flipDirection = FlipDirection.VERTICAL;
        } else if(flipX<0 && flipY>0) {
            flipDirection = FlipDirection.HORIZONTAL;
        }
        invalidate();
    }
    public void setMaxScaleFactor(float scale){
        this.maxScaleFactor =scale;
    }
    public void setMinScaleFactor(float scale){
        this.minScaleFactor=scale;
    }
    /**
     * Bypasses the min and max bounds.
     */
    public void setScaleFactor(float scale){
        this.scaleFactor = scale;
        invalidate();
    }
    /**
     * handleTouchState calls onTap and onRelease at the end of a single-pointer gesture.
     * MoveHandler calls onPositionChanged after every move step, passing the raw position of the
     * detector's previous event.
     */
    public interface TransformListener{
        void onTap(Analytics cv);
        void onPositionChanged(float previousRawX,float previousRawY,Analytics cv);
        void onRelease(Analytics cv);
    }
    /**
     * Moves the view by the detector's delta, unless its rotated bounding box has left the screen
     * so far that only a quarter or less remains. In that case it pushes the view a quarter of the
     * box back inward instead of following the finger.
     */
    private class MoveHandler extends MoveDetector.SimpleMoveListener{
        @Override
        public boolean onMove(MoveDetector detector) {
            PointF delta = detector.getDelta();
            // The context must be an Activity, or this cast throws.
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenHeight = metrics.heightPixels;
            int screenWidth = metrics.widthPixels;
            getLocationOnScreen(screenLocation);
            double width = getMeasuredWidth()*getScaleX(), height = getMeasuredHeight()*getScaleY();
            // Maps the rotation to an angle from 0 up to 360: a positive remainder is shifted by
            // -360 and the sign dropped, e.g. 30 becomes 330 and -30 becomes 30.
            double filteredRotation = getRotation()%360;
            double angle=Math.abs(filteredRotation>0?filteredRotation-360:filteredRotation);
            //offset screenLocation by the corners of the rotated view
            if(angle>=0 && angle<=90){
                screenLocation[1]=screenLocation[1]-(int)(Math.sin(Math.toRadians(angle))*width);
            }else if(angle>=90 && angle <=180){
                // Past the first quadrant the angle is folded into 0..90 for the box size below;
                // e.g. 120 becomes 60, 200 becomes 20 and 300 becomes 60.
                angle=90-angle%90;
                screenLocation[0]=screenLocation[0]-(int)(Math.cos(Math.toRadians(angle))*width);
                screenLocation[1]=screenLocation[1]-(int)(Math.sin(Math.toRadians(angle))*width)-(int)(Math.cos(Math.toRadians(angle))*height);
            }else if(angle>=180 && angle<=270){
                angle=angle%90;
                screenLocation[1]=screenLocation[1]-(int)(Math.cos(Math.toRadians(angle))*height);
                screenLocation[0]=screenLocation[0]-(int)(Math.sin(Math.toRadians(angle))*height)-(int)(Math.cos(Math.toRadians(angle))*width);
            }else{
                angle=90-angle%90;
                screenLocation[0]=screenLocation[0]-(int)(Math.sin(Math.toRadians(angle))*height);
            }
            // Bounding box of the rotated rectangle: w·cos + h·sin by h·cos + w·sin; e.g. 400 by
            // 100 at 90 degrees becomes 100 by 400.
            double rotatedWidth=width*Math.cos(Math.toRadians(angle)) +Math.sin(Math.toRadians(angle))*height;
            height=height*Math.cos(Math.toRadians(angle) )+Math.sin(Math.toRadians(angle))*width;
            width=rotatedWidth;


            // Escape test per edge: the left edge at or below -3/4 of the width, or within a
            // quarter width of the right screen edge, and likewise vertically. Example: width 400
            // with left at -310 adds 100 to focusX, and the finger's delta is ignored for that
            // step.
            if(screenLocation[0]<=-width+width/4 || screenLocation[0]>=screenWidth-width/4 ||
                    screenLocation[1]<=-height+height/4 || screenLocation[1]>=screenHeight-height/4 ){
                Log.d(logTag,screenLocation[0]+"//"+screenLocation[1]+"//"+ width/4);
                if(screenLocation[0]<=-width+width/4) {
                    Log.d(logTag,"going left");
                    focusX += (width/4);
                }
                if(screenLocation[0]>=screenWidth-width/4){
                    Log.d(logTag,"going right");
                    focusX -= (width/4);
                }
                if(screenLocation[1]<=-height+height/4){
                    Log.d(logTag,"going top");
                    focusY+=height/4;
                }
                if(screenLocation[1]>=screenHeight-height/4) {
                    Log.d(logTag,"going down");
                    focusY-=height/4;
                }
            }else {
                focusX += delta.x;
                focusY += delta.y;
            }
            // The detector replaces its previous event only after onMove returns, so this is the
            // position before the current step.
            if(listener!=null){
                listener.onPositionChanged(detector.getPreviousEvent().getRawX(),
                        detector.getPreviousEvent().getRawY(),Analytics.this);
            }
            return true;
        }
    }
    /**
     * Subtracts the detector's delta, so a delta of -90 turns the view 90 degrees further
     * clockwise on the next draw.
     */
    private class RotateHandler extends RotateDetector.SimpleRotateListener {
        @Override
        public boolean onRotate(RotateDetector detector) {
            rotationDegree -= detector.getRotationDelta();
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            getLocationOnScreen(screenLocation);
            double width = getMeasuredWidth()*getScaleX(), height = getMeasuredHeight()*getScaleY();
            double filteredRotation = rotationDegree%360;
            double angle=Math.abs(filteredRotation>0?filteredRotation-360:filteredRotation);
            //offset screenLocation by the corners of the rotated view
            if(angle>=0 && angle<=90){
                screenLocation[1]=screenLocation[1]-(int)(Math.sin(Math.toRadians(angle))*width);
            }else if(angle>=90 && angle <=180){
                angle=90-angle%90;
                screenLocation[0]=screenLocation[0]-(int)(Math.cos(Math.toRadians(angle))*width);
                screenLocation[1]=screenLocation[1]-(int)(Math.sin(Math.toRadians(angle))*width)-(int)(Math.cos(Math.toRadians(angle))*height);
            }else if(angle>=180 && angle<=270){
                angle=angle%90;
                screenLocation[1]=screenLocation[1]-(int)(Math.cos(Math.toRadians(angle))*height);
                screenLocation[0]=screenLocation[0]-(int)(Math.sin(Math.toRadians(angle))*height)-(int)(Math.cos(Math.toRadians(angle))*width);
            }else{
                angle=90-angle%90;
                screenLocation[0]=screenLocation[0]-(int)(Math.sin(Math.toRadians(angle))*height);
            }

            return true;
        }
    }
    /**
     * Multiplies scaleFactor by the detector's step ratio only when the product stays within the
     * bounds. Returning false makes ScaleGestureDetector keep measuring from the last accepted
     * span. Example: factor 9 with a step of 1.2 gives 10.8, which is above 10, so the scale stays
     * at 9.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactorDif = detector.getScaleFactor();
            float tempScaleFactor = scaleFactor*scaleFactorDif;
            if(tempScaleFactor>maxScaleFactor ||tempScaleFactor<minScaleFactor){
                return false;
            }
            scaleFactor =tempScaleFactor;
            scaleFactor = Math.max(minScaleFactor, scaleFactor);
            scaleFactor = Math.min(maxScaleFactor, scaleFactor);

            return true;
        }
    }
}
