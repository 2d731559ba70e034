/*
 * Builds a horizontal score badge with two three-character team abbreviations, a score and two
 * circular logos, and, when created as draggable, lets the user move, pinch-scale and twist it by
 * touch. onTouchEvent rewrites each pointer into screen coordinates with mapToScreen and feeds
 * that copy to a scale, a rotate and a move detector, whose listeners update scaleFactor,
 * rotationDegree and focusX/focusY. onDraw then copies those fields into the view's translation,
 * scale and rotation properties, so each handled touch event ends with invalidate(). When
 * draggable, the context is cast to ScoreViewListener, and the move and rotate listeners cast it
 * to Activity.
 */
package com.torverex.fantamaster.stories;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.LinearLayout;

import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

import de.hdodenhof.circleimageview.CircleImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import me.grantland.widget.AutofitTextView;

public class ScoreView extends LinearLayout {

    public enum FlipDirection { NONE, VERTICAL, HORIZONTAL }

    /**
     * Pinch zoom accumulated by ScoreScaleListener, which keeps it within minScale..maxScale;
     * setScaleFactor writes it with no such range.
     */
    protected float scaleFactor = 1.f;
    private float maxScale = 10.f;
    private float minScale = 0.5f;
    protected float focusX = 0.f;
    protected float focusY = 0.f;
    protected float rotationDegree = 0.f;
    private FlipDirection flipDirection = FlipDirection.NONE;
    /**
     * Sign multipliers of +1 or -1 applied on top of scaleFactor in onDraw; -1 mirrors that axis.
     */
    protected float flipX = 1.0f;
    protected float flipY = 1.0f;
    /**
     * Set by handleTouchState when an up or cancel arrives with more than one pointer; makes
     * performClick and performLongClick return false.
     */
    private boolean multiTouch = false;
    private double pressDuration = 0.0;
    private PointF touchDownPoint = new PointF();
    private String logTag = "CV_MOVE_TAG";
    /**
     * True from a single-pointer ACTION_DOWN until the raw position changes; decides whether a
     * release is reported as a tap or as a plain release.
     */
    private boolean tapCandidate = false;
    /**
     * Scratch buffer shared by the move and rotate listeners: refilled by getLocationOnScreen on
     * each callback, then shifted by the quadrant formulas.
     */
    int[] location = {0, 0};
    /**
     * When false the detectors are never created and onTouchEvent returns at once, so the null
     * detectors are never reached.
     */
    private boolean draggable;

    private ScaleGestureDetector scaleDetector;
    private MoveDetector moveDetector;
    private RotateDetector rotateDetector;
    private ScoreViewListener listener;

    /**
     * The photo URLs must be non-null, and when a URL is empty its two colours must be hex digits
     * without a leading '#', since the constructor adds it before Color.parseColor, which throws
     * on text it cannot parse; draggable is unboxed, so it must not be null.
     */
    public ScoreView(Context context, String homeTeam, String awayTeam, String homePhotoUrl, String awayPhotoUrl, String homeColor1, String homeColor2,
                     String awayColor1, String awayColor2, String homeScore, String awayScore, Boolean draggable) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setBackground(context.getDrawable(R.drawable.background_score_view));

        // Inflation has to come first, because every findViewById below looks up children of the
        // stories_score layout.
        inflate(context, R.layout.stories_score, this);

        AutofitTextView score = findViewById(R.id.score);
        score.setText(homeScore + " - " + awayScore);
        // If either score is empty, the "home - away" text set just above is replaced by a padded
        // dash.
        if("".equals(homeScore) || "".equals(awayScore))
            score.setText("   -   ");

        score.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
        AutofitTextView homeTitle = findViewById(R.id.homeTitle);
        // Punctuation and spaces are stripped before keeping at most three characters, e.g. "A.C.
        // Milan" becomes "ACMilan", then "ACM"; a name with no letters or digits gives an empty
        // title.
        String homeTitleText = homeTeam.replaceAll("[^a-zA-Z0-9]", "");
        homeTitleText = homeTitleText.substring(0, Math.min(3, homeTitleText.length()));
        homeTitle.setText(homeTitleText.toUpperCase());
        homeTitle.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        AutofitTextView awayTitle = findViewById(R.id.awayTitle);
        String awayTitleText = awayTeam.replaceAll("[^a-zA-Z0-9]", "");
        awayTitleText = awayTitleText.substring(0, Math.min(3, awayTitleText.length()));
        awayTitle.setText(awayTitleText.toUpperCase());
        awayTitle.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        CircleImageView homePhoto = findViewById(R.id.homePhoto);
        CircleImageView awayPhoto = findViewById(R.id.awayPhoto);

        // An empty URL falls back to a generated logo drawn in the team's two colours.
        if(!homePhotoUrl.equals("")) {
            ImageLoader.getInstance().displayImage(homePhotoUrl, homePhoto);
        } else {
            MyApplication.setDefaultTeamLogo(homePhoto, Color.parseColor("#" + homeColor1), Color.parseColor("#" + homeColor2));
        }

        if(!awayPhotoUrl.equals("")) {
            ImageLoader.getInstance().displayImage(awayPhotoUrl, awayPhoto);
        } else {
            MyApplication.setDefaultTeamLogo(awayPhoto, Color.parseColor("#" + awayColor1), Color.parseColor("#" + awayColor2));
        }

        this.draggable = draggable;
        if(draggable)
            initDetectors(context);

    }

    /**
     * Compares the unmasked getAction(), so secondary-pointer down and up events, which carry a
     * pointer index, match none of these cases.
     */
    private void handleTouchState(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                multiTouch = event.getPointerCount() >= 2;
                touchDownPoint = new PointF(event.getRawX(), event.getRawY());
                tapCandidate = !multiTouch;
                break;
            case MotionEvent.ACTION_MOVE:
                // Any change of raw position, even by one pixel, rules out a tap for the rest of
                // the gesture.
                if (touchDownPoint.x != event.getRawX() || touchDownPoint.y != event.getRawY()) {
                    tapCandidate = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:case MotionEvent.ACTION_UP:
                // Cancel is handled like up: with one pointer left the listener gets onViewTapped
                // or onViewReleased.
                if(event.getPointerCount() > 1) {
                    multiTouch = true;
                } else if(listener != null) {
                    if(tapCandidate)
                        listener.onViewTapped(this);
                    else
                        listener.onViewReleased(this);
                }
                break;
        }
    }

    // Maps the pointer position from view coordinates to screen coordinates, applying scale and rotation.
    private void mapToScreen(MotionEvent event, int index, PointF res) {
        int[] location = {0, 0};
        getLocationOnScreen(location);
        Log.d(logTag, location[0]+" "+location[1]);
        float x = event.getX(index);
        float y = event.getY(index);
        x *= getScaleX();
        y *= getScaleY();

        // Converts the scaled point to polar form, adds the view's rotation and converts back,
        // e.g. (10, 0) at scale 2 and rotation 90 becomes (20, 0), then (0, 20), then that plus
        // the on-screen origin; getScaleX here includes the flip sign set in onDraw.
        double angle = Math.toDegrees(Math.atan2(y,x));
        double mag = PointF.length(x,y);

        angle += getRotation();

        float newX = (float) (mag * Math.cos(Math.toRadians(angle))) + location[0];
        float newY = (float) (mag * Math.sin(Math.toRadians(angle))) + location[1];
        Log.d(logTag, newX+"-"+newY);
        res.set(newX, newY);
    }


    private void initDetectors(Context context) {
        maxScale = 10;
        minScale = 0.5f;
        scaleDetector = new ScaleGestureDetector(context, getScaleListener());
        moveDetector = new MoveDetector(context, getMoveListener());
        rotateDetector = new RotateDetector(context, getRotateListener());
        // Throws ClassCastException if the context does not implement ScoreViewListener.
        listener = (ScoreViewListener) context;
    }

    public void setImageSize(int size){
        CircleImageView homePhoto = findViewById(R.id.homePhoto);
        CircleImageView awayPhoto = findViewById(R.id.awayPhoto);
        // Logos get four fifths of size with integer division, e.g. 100 gives 80 and 7 gives 6.
        int s = size -size/5;
        homePhoto.setLayoutParams(new LinearLayout.LayoutParams(s,s));
        awayPhoto.setLayoutParams(new LinearLayout.LayoutParams(s,s));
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
     * These factory methods are protected so a subclass can supply its own listeners;
     * initDetectors calls them once.
     */
    protected MoveDetector.SimpleMoveListener getMoveListener() {
        return new ScoreMoveListener();
    }

    protected RotateDetector.SimpleRotateListener getRotateListener() {
        return new ScoreRotateListener();
    }

    public float getRotationDegree() {
        return rotationDegree;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    protected ScaleGestureDetector.SimpleOnScaleGestureListener getScaleListener() {
        return new ScoreScaleListener();
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    /**
     * Gesture state becomes view properties here; scale and flip are multiplied, so scaleFactor 2
     * with flipX -1 gives scaleX -2.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int[] location = {0, 0};
        getLocationOnScreen(location);

        setTranslationX(focusX);
        setTranslationY(focusY);
        setScaleX(scaleFactor * flipX);
        setScaleY(scaleFactor * flipY);
        setRotation(rotationDegree);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Returning false lets a non-draggable or disabled badge pass touches on to its parent.
        if (!isEnabled() || !draggable)
            return false;

        int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_OUTSIDE:
                Log.d(logTag, "lcancel");
                return false;
            default:
                Log.d(logTag, "" + action);

                // One properties entry and one coords entry per pointer are needed to build the
                // transformed copy of the event.
                MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[event.getPointerCount()];
                MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[event.getPointerCount()];
                event.getPointerCoords(0, new MotionEvent.PointerCoords());


                for (int i = 0; i < event.getPointerCount(); i++) {
                    MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
                    event.getPointerProperties(i, pp);
                    properties[i] = pp;

                    MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
                    event.getPointerCoords(i, pc);

                    PointF coords = new PointF();
                    mapToScreen(event, i, coords);
                    // Mapped coordinates are truncated to whole pixels before they replace the
                    // pointer's x and y.
                    pc.x = (int)coords.x;
                    pc.y = (int)coords.y;
                    pointerCoords[i] = pc;
                }

                // The detectors work on screen coordinates, independent of the view's own transformation.
                MotionEvent transformedEvent = MotionEvent.obtain(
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

                Log.d(logTag, transformedEvent.toString());

                // All three detectors see the same transformed copy, which is recycled only after
                // the last one, since obtain returns a pooled event.
                scaleDetector.onTouchEvent(transformedEvent);
                rotateDetector.onTouchEvent(transformedEvent);
                moveDetector.onTouchEvent(transformedEvent);
                transformedEvent.recycle();

                // Tap and release tracking uses the original event, because it compares raw
                // coordinates; returning true keeps the rest of the gesture coming to this view.
                handleTouchState(event);
                super.onTouchEvent(event);
                invalidate();
                return true;
        }
    }

    @Override
    public boolean performClick() {
        // After a multi-touch gesture the click is refused and the superclass is not called.
        if (!multiTouch && !(pressDuration > 4)) {
            Log.d("click", "hello click");
            return super.performClick();
        } else {
            return false;
        }
    }

    @Override
    public boolean performLongClick() {
        if (!multiTouch && !(pressDuration > 16)) {
            return super.performLongClick();
        } else {
            return false;
        }
    }


    private class ScoreScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // A step that would leave the range is rejected and scaleFactor stays unchanged, e.g.
            // 9.5 times 1.1 is 10.45, above maxScale 10; returning false also stops
            // ScaleGestureDetector from updating its previous span, so the next factor is measured
            // from the last accepted step.
            float deltaScale = detector.getScaleFactor();
            float newScaleFactor = scaleFactor * deltaScale;
            if (newScaleFactor > maxScale || newScaleFactor < minScale)
                return false;
            scaleFactor = newScaleFactor;
            scaleFactor = Math.max(minScale, scaleFactor);
            scaleFactor = Math.min(maxScale, scaleFactor);
            return true;
        }
    }

    private class ScoreMoveListener extends MoveDetector.SimpleMoveListener {
        @Override
        public boolean onMove(MoveDetector detector) {
            PointF d = detector.getDelta();

            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;
            int width = displaymetrics.widthPixels;

            getLocationOnScreen(location);
            double scaledWidth = getMeasuredWidth()* getScaleX();
            double scaledHeight = getMeasuredHeight()* getScaleY();

            // Normalises the rotation so that deg runs the opposite way, e.g. rotation 30 becomes
            // 330 and rotation -30 becomes 30, while 0 stays 0.
            double deg = (getRotation()+360)%360;

            if(deg >0)
                deg = deg-360;
            deg = Math.abs(deg);

            // Each quadrant moves location by its own formula, using scaledWidth and
            // scaledHeight and the angle folded into 0..90.
            if((deg >=0 ) &&  (deg <= 90)) {
                location[1] -= (int) (scaledWidth * Math.sin(Math.toRadians(deg)));
            } else if((deg >= 90) && (deg <= 180)) {
                // Folds 90..180 into 0..90, e.g. 120 becomes 60; an angle of exactly 90 was
                // already taken by the first branch.
                deg = (90-deg%90);
                location[0] -= (int)(scaledWidth*Math.cos(Math.toRadians(deg)));
                location[1] -= (int)(scaledWidth*Math.sin(Math.toRadians(deg))) + (int)(scaledHeight*Math.cos(Math.toRadians(deg)));
            } else if((deg >=180) && (deg <= 270)) {
                // Folds 180..270 by remainder, e.g. 200 becomes 20 and 270 becomes 0.
                deg = deg%90;
                location[1] -= (int)(scaledHeight*Math.cos(Math.toRadians(deg)));
                location[0] -= (int)(scaledHeight*Math.sin(Math.toRadians(deg))) + (int)(scaledWidth*Math.cos(Math.toRadians(deg)));
            } else {
                // Folds 270..360, e.g. 300 becomes 60.
                deg = (90-deg%90);
                location[0] -= (int)(scaledHeight*Math.sin(Math.toRadians(deg)));
            }

            double wx1 = scaledWidth*Math.cos(Math.toRadians(deg));
            double wx2 = scaledHeight*Math.sin(Math.toRadians(deg));
            // wx is the horizontal extent of the rotated, scaled box: scaledWidth*cos + scaledHeight*sin.
            double wx = wx1+wx2;

            // wy is the vertical extent of the same rotated, scaled box.
            double wy1 = scaledHeight*Math.cos(Math.toRadians(deg));
            double wy2 = scaledWidth*Math.sin(Math.toRadians(deg));
            double wy = wy1 + wy2;

            Log.d(logTag, location[0]+"//cc//"+ location[1]);

            // The delta is applied only while at least a quarter of the box stays on screen on
            // each axis, e.g. with width 1080 and wx 400, location[0] must lie between -300 and
            // 980.
            if((location[0]>-wx+wx/4)
                    && location[0] < width - wx/4
                    && location[1]> -wy + wy/4
                    && location[1] < height - wy/4)
            {
                focusX += d.x;
                focusY += d.y;
            }
            else {
                Log.d(logTag, location[0]+"//"+location[1]+"//"+wx/4);
                // Otherwise the delta is dropped and focus is pushed back toward the screen by a
                // quarter of the extent, once for each edge crossed, per move step.
                if(location[0]<-wx+wx/4) {
                    Log.d(logTag, "going left");
                    focusX += wx/4;
                }

                if(location[0] > width - wx/4) {
                    Log.d(logTag, "going right");
                    focusX -= wx/4;
                }

                if(location[1] < -wy + wy/4) {
                    Log.d(logTag, "going top");
                    focusY += wy/4;
                }

                if(location[1] > height - wy/4) {
                    Log.d(logTag, "going down");
                    focusY -= wy/4;
                }
            }

            // Reported after every move step, whether the delta was applied or the view was pushed
            // back.
            if(listener!=null)
                listener.onViewMoved(detector.getCurrentEvent().getRawX(), detector.getCurrentEvent().getRawY(), ScoreView.this);

            return true;
        }
    }

    private class ScoreRotateListener extends RotateDetector.SimpleRotateListener {
        @Override
        public boolean onRotate(RotateDetector detector) {
            // The detector's delta is subtracted, so rotationDegree turns opposite to the delta's
            // sign.
            rotationDegree -= detector.getRotationDelta();

            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            getLocationOnScreen(location);
            double scaledWidth = getMeasuredWidth()* getScaleX();
            double scaledHeight = getMeasuredHeight()* getScaleY();

            double deg = (rotationDegree +360)%360;

            if(deg >0)
                deg = deg-360;
            deg = Math.abs(deg);

            // Repeats onMove's quadrant adjustment of the shared location buffer; no bounds check
            // follows, so rotation is never limited here.
            if((deg >=0 ) &&  (deg <= 90)) {
                location[1] -= (int) (scaledWidth * Math.sin(Math.toRadians(deg)));
            } else if((deg >= 90) && (deg <= 180)) {
                deg = (90-deg%90);
                location[0] -= (int)(scaledWidth*Math.cos(Math.toRadians(deg)));
                location[1] -= (int)(scaledWidth*Math.sin(Math.toRadians(deg))) + (int)(scaledHeight*Math.cos(Math.toRadians(deg)));
            } else if((deg >=180) && (deg <= 270)) {
                deg = deg%90;
                location[1] -= (int)(scaledHeight*Math.cos(Math.toRadians(deg)));
                location[0] -= (int)(scaledHeight*Math.sin(Math.toRadians(deg))) + (int)(scaledWidth*Math.cos(Math.toRadians(deg)));
            } else {
                deg = (90-deg%90);
                location[0] -= (int)(scaledHeight*Math.sin(Math.toRadians(deg)));
            }

            return true;
        }
    }

    /**
     * invalidate() makes onDraw copy the new angle into the view's rotation.
     */
    public void setRotationDegree(float degree) { rotationDegree = degree; invalidate(); }

    public void setScaleFactor(float newScale) {
        // Not clamped: a value above maxScale or below minScale makes every later pinch step fall
        // outside the range, so pinching cannot change it until it is set back inside.
        scaleFactor = newScale;

        invalidate();

    }

    /**
     * HORIZONTAL or VERTICAL toggles that axis's sign, so two equal calls undo each other, while
     * NONE resets both axes.
     */
    public void setFlip(FlipDirection direction) {
        switch (direction) {
            case HORIZONTAL:
                flipX *= -1;
                break;
            case VERTICAL:
                flipY *= -1;
                break;
            default:
                flipX = 1.0f;
                flipY = 1.0f;
                break;
        }

        // With both axes mirrored no branch matches and flipDirection keeps its previous value,
        // e.g. HORIZONTAL then VERTICAL leaves it HORIZONTAL.
        if (flipX > 0.0f && flipY > 0.0f)
            flipDirection = FlipDirection.NONE;
        else if (flipX > 0.0f && flipY < 0.0f)
            flipDirection = FlipDirection.VERTICAL;
        else if(flipX < 0.0f && flipY > 0.0f)
            flipDirection = FlipDirection.HORIZONTAL;

        invalidate();
    }

    /**
     * Implemented by the hosting context: onViewMoved fires on each move step with raw
     * coordinates, and a single-pointer gesture ends with exactly one of onViewTapped or
     * onViewReleased.
     */
    public interface ScoreViewListener {
        void onViewMoved(float x, float y, ScoreView scoreView);
        void onViewReleased(ScoreView scoreView);
        void onViewTapped(ScoreView scoreView);
    }

}
