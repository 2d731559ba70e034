// Stand-in for com.flipboard:bottomsheet-core (BottomSheetLayout), which no registry here serves:
// only the members the app calls, written from its callers. A FrameLayout that holds the screen's
// content and shows one sheet view at a time over its bottom, peeked at a set height or expanded.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetLayout extends FrameLayout {

    public enum State { HIDDEN, PREPARING, PEEKED, EXPANDED }

    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    private final List<OnSheetDismissedListener> dismissedListeners = new ArrayList<>();
    private final List<OnSheetStateChangeListener> stateListeners = new ArrayList<>();
    private View sheetView;
    private State state = State.HIDDEN;
    private float peekSheetTranslation = -1;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows sheetView over the content, peeked (or expanded when it is no taller than the peek height). */
    public void showWithSheetView(View sheetView) {
        if (this.sheetView != null) removeView(this.sheetView);
        this.sheetView = sheetView;
        setState(State.PREPARING);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        addView(sheetView, params);
        peekSheet();
    }

    public void dismissSheet() {
        if (sheetView == null) return;
        View dismissed = sheetView;
        sheetView = null;
        removeView(dismissed);
        setState(State.HIDDEN);
        for (OnSheetDismissedListener listener : new ArrayList<>(dismissedListeners)) {
            listener.onDismissed(this);
        }
    }

    public void expandSheet() {
        if (sheetView == null) return;
        sheetView.setTranslationY(0);
        setState(State.EXPANDED);
    }

    public void peekSheet() {
        if (sheetView == null) return;
        float peek = getPeekSheetTranslation();
        int height = sheetView.getHeight();
        sheetView.setTranslationY(height > peek ? height - peek : 0);
        setState(State.PEEKED);
    }

    public boolean isSheetShowing() {
        return state != State.HIDDEN;
    }

    public State getState() {
        return state;
    }

    public View getSheetView() {
        return sheetView;
    }

    /** Height of the sheet's visible part when peeked; by default half the layout's height. */
    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
    }

    public float getPeekSheetTranslation() {
        return peekSheetTranslation >= 0 ? peekSheetTranslation : getHeight() / 2f;
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.add(listener);
    }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.remove(listener);
    }

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateListeners.add(listener);
    }

    private void setState(State state) {
        if (this.state == state) return;
        this.state = state;
        for (OnSheetStateChangeListener listener : new ArrayList<>(stateListeners)) {
            listener.onSheetStateChanged(state);
        }
    }
}
