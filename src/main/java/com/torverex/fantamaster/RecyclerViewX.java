/*
 * Extends RecyclerView with one replaceable scroll listener. Whenever the scroll position changes,
 * the listener receives the new and old offsets.
 */
package com.torverex.fantamaster;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewX extends RecyclerView {
    public RecyclerViewX(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnScrollViewListener {
        void onScrolled(RecyclerViewX view, final int l, final int t, final int oldl, final int oldt);
    }

    private OnScrollViewListener scrollListener;

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        // The listener runs before the superclass handles the change. With no listener set, only
        // the default handling happens.
        if (scrollListener != null) {
            scrollListener.onScrolled(this, l, t, oldl, oldt);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setOnScrollViewListener(final OnScrollViewListener listener) {
        this.scrollListener = listener;
    }

}
