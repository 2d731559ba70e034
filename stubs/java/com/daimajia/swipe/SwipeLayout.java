// Stand-in for AndroidSwipeLayout (com.daimajia.swipe:library, not served): a row whose top view slides aside to show
// the actions under it. Written from its callers; called members only.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * The last child is the surface; the children before it are the bottom views, laid at the right edge. Dragging the
 * surface to the left shows them (LayDown: they lie still under it; PullOut: they move in with it); let go past half
 * their width it opens, else it closes.
 */
public class SwipeLayout extends FrameLayout {
    public enum ShowMode {
        LayDown, PullOut
    }

    private ShowMode showMode = ShowMode.PullOut;
    private boolean swipeEnabled = true;
    private final int touchSlop;
    private float downX;
    private float downY;
    private float startOffset;
    private boolean dragging;
    private boolean opened;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public void open() {
        open(true);
    }

    /**
     * Always slides the surface to the left, onto the bottom views at the right edge. The library
     * instead opens toward the current drag edge, which can be any of the four sides.
     */
    public void open(boolean smooth) {
        opened = true;
        moveTo(-bottomWidth(), smooth);
    }

    public void close() {
        close(true);
    }

    public void close(boolean smooth) {
        close(smooth, true);
    }

    /** Slides the surface back over the bottom views; with no listeners here, notify has no one to tell. */
    public void close(boolean smooth, boolean notify) {
        opened = false;
        moveTo(0, smooth);
    }

    private View surface() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private int bottomWidth() {
        int width = 0;
        for (int i = 0; i < getChildCount() - 1; i++) width = Math.max(width, getChildAt(i).getMeasuredWidth());
        return width;
    }

    private float offset() {
        View surface = surface();
        return surface == null ? 0 : surface.getTranslationX();
    }

    private void moveTo(float offset, boolean smooth) {
        View surface = surface();
        if (surface == null) return;
        surface.animate().cancel();
        if (smooth) {
            surface.animate().translationX(offset).setDuration(200)
                    .setUpdateListener(animation -> placeBottom(surface.getTranslationX())).start();
        } else {
            surface.setTranslationX(offset);
            placeBottom(offset);
        }
    }

    private void placeBottom(float offset) {
        int width = bottomWidth();
        for (int i = 0; i < getChildCount() - 1; i++) {
            getChildAt(i).setTranslationX(showMode == ShowMode.PullOut ? width + offset : 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        for (int i = 0; i < getChildCount() - 1; i++) {
            View child = getChildAt(i);
            child.layout(width - child.getMeasuredWidth(), child.getTop(), width, child.getTop() + child.getMeasuredHeight());
        }
        View surface = surface();
        if (surface != null && !dragging && surface.getAnimation() == null) {
            surface.setTranslationX(opened ? -bottomWidth() : 0);
        }
        placeBottom(offset());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!swipeEnabled || getChildCount() < 2) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                startOffset = offset();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled || getChildCount() < 2) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                startOffset = offset();
                dragging = false;
                super.onTouchEvent(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    moveTo(Math.max(-bottomWidth(), Math.min(0, startOffset + dx)), false);
                    return true;
                }
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Only the position where the surface is let go decides here. The library also
                    // weighs the speed and direction of the fling on release.
                    if (offset() < -bottomWidth() / 2f) open(true);
                    else close(true);
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                return super.onTouchEvent(event);
            default:
                return super.onTouchEvent(event);
        }
    }
}
