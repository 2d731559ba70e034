// Stand-in for cz.intik:overflow-pager-indicator (SimpleSnapHelper), which no registry here serves:
// only the members the app calls, written from its callers. Snaps the list a page at a time and
// tells the indicator which page it snapped to.
package cz.intik.overflowindicator;

import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SimpleSnapHelper extends PagerSnapHelper {

    private final OverflowPagerIndicator indicator;

    public SimpleSnapHelper(OverflowPagerIndicator indicator) {
        this.indicator = indicator;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        int position = super.findTargetSnapPosition(layoutManager, velocityX, velocityY);
        if (position != RecyclerView.NO_POSITION) indicator.onPageSelected(position);
        return position;
    }
}
