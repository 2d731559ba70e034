// Stand-in for cz.intik:overflow-pager-indicator (OverflowPagerIndicator), which no registry here
// serves: only the members the app calls, written from its callers. A row of dots, one per item of
// the attached RecyclerView's adapter, the current page's dot drawn larger and darker.
package cz.intik.overflowindicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

public class OverflowPagerIndicator extends LinearLayout {

    private RecyclerView recyclerView;
    private int selected;

    public OverflowPagerIndicator(Context context) {
        this(context, null);
    }

    public OverflowPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    refresh();
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    refresh();
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    refresh();
                }
            });
        }
        refresh();
    }

    public void onPageSelected(int position) {
        selected = position;
        refresh();
    }

    private void refresh() {
        removeAllViews();
        RecyclerView.Adapter<?> adapter = recyclerView == null ? null : recyclerView.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        float density = getResources().getDisplayMetrics().density;
        // Draws a full-size dot for every adapter item with no cap, unlike the library, which
        // shows only a limited window of dots and shrinks the ones at its edges when there are
        // more items.
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            int size = Math.round((i == selected ? 8 : 6) * density);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(Math.round(3 * density), 0, Math.round(3 * density), 0);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == selected ? Color.DKGRAY : Color.LTGRAY);
            dot.setBackground(shape);
            addView(dot, params);
        }
    }
}
