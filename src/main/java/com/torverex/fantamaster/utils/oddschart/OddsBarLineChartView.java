/*
 * Draws a horizontal chart of vote shares as a row of OddsBarCellView segments added to an inner
 * LinearLayout. drawOdds checks that the counts add up to the total, sizes each segment from its
 * truncated percentage of the usable screen width, highlights the largest count and adds the cells
 * in order; clearChart removes them. Calling drawOdds again without clearChart appends a second
 * set of cells. Any exception inside a method is caught and ignored.
 */
package com.torverex.fantamaster.utils.oddschart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.R;

import java.util.ArrayList;
import java.util.List;

public class OddsBarLineChartView extends RelativeLayout {

    protected Context context = null;
    private LinearLayout chartLayout = null;
    /**
     * Both values are in dp and are converted to pixels when the bars are sized.
     */
    private int minBarWidth = 40;
    private int horizontalMargin = 16;

    public OddsBarLineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    /**
     * Truncates rather than rounds: 1 of 3 gives 33.33, returned as 33, and 1 of 200 gives 0. A
     * zero or negative count or total also yields 0, which callers treat as a share under 1%.
     */
    private int toPercent(final int votes, final int total) {
        if (total > 0 && votes > 0) {
            final double percent = (votes / (double) total) * 100;
            return (int) percent;
        }
        return 0;
    }

    public static int getOddsBarLineChartViewHeight() {
        return 32;
    }

    private void removeViews() {
        try {
            chartLayout.removeAllViews();
        } catch (Exception e) { }
    }

    public void clearChart() {
        try {
            removeViews();
        } catch (Exception e) { }
    }

    public void drawOdds(final int votes, final List<Integer> listVotes) {
        try {
            if (votes > 0 && listVotes != null && !listVotes.isEmpty()) {
                int sum = 0;
                int preferredNulls = 0;
                for (Integer count : listVotes) {
                    sum += count;
                    if (toPercent(count, votes) < 1) {
                        preferredNulls++;
                    }
                }
                // the single counts must add up to the given total
                if (sum != votes) {
                    // A mismatch draws nothing and leaves any earlier cells as they were.
                    return;
                }
                OddsBarLineChartView.getOddsBarLineChartViewHeight();

                // Uses the full device width in pixels, not this view's own measured width.
                int maxLength = Resources.getSystem().getDisplayMetrics().widthPixels;
                // Keeps both side margins plus one minimum-width bar per entry under 1% out of
                // the screen width. Other bars share the rest.
                int infoLength = DimensionUtils.dpToPx(horizontalMargin * 2) + (preferredNulls * DimensionUtils.dpToPx(minBarWidth));
                maxLength -= infoLength;

                List<Integer> listDimensions = new ArrayList<>();
                int position = 0;
                int maxValue = 0;
                // Worked case: with 900 px left after the margins and counts [1, 2] out of 3, the
                // percents are 33 and 66, so the widths are 9.0*33=297 and 9.0*66=594 px. The
                // strictly-greater test makes the first index among equal maxima the most voted.
                for (int i = 0 ; i < listVotes.size() ; i++) {
                    double votePercent = toPercent(listVotes.get(i), votes);
                    int barWidth;
                    if (votePercent < 1) {
                        barWidth = DimensionUtils.dpToPx(minBarWidth);
                    } else {
                        barWidth = (int) (((double) maxLength / 100.0) * votePercent);
                    }
                    listDimensions.add(barWidth);
                    if (listVotes.get(i) > maxValue) {
                        maxValue = listVotes.get(i);
                        position = i;
                    }
                }

                // Edge cells align their text outward, the first to the left and the last to the
                // right, and the last drops its separator; middle cells center their text. With a
                // single entry, index 0 takes the first branch, so that cell keeps its separator.
                for (int i = 0 ; i < listVotes.size() ; i++) {
                    int dimensions = listDimensions.get(i);
                    int percent = toPercent(listVotes.get(i), votes);

                    OddsBarCellView cell = new OddsBarCellView(context);
                    // The width is the fixed pixel value from the pass above, and the height fills
                    // the chart row.
                    cell.setLayoutParams(new LinearLayout.LayoutParams(dimensions, ViewGroup.LayoutParams.MATCH_PARENT));
                    cell.setTextColor(ContextCompat.getColor(context, R.color.grayScoreColor));
                    cell.setIsMostVoted(i == position);
                    if (percent < 1) {
                        cell.setText("<1%");
                    } else {
                        cell.setText(String.format("%d%%", percent));
                    }
                    if (i == 0) {
                        cell.alignStart();
                        cell.showSeparator();
                    } else if (i == listVotes.size()-1) {
                        cell.alignEnd();
                        cell.hideSeparator();
                    } else {
                        cell.centerText();
                        cell.showSeparator();
                    }

                    chartLayout.addView(cell);
                }
            }
        } catch (Exception e) { }
    }

    /**
     * The finally block empties the inner layout whether or not inflation succeeded.
     */
    protected void setup(Context context) {
        try {
            setBackgroundColor(Color.TRANSPARENT);
            this.context = context;
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.odds_bar_chart_line_view, this, true);
            chartLayout = view.findViewById(R.id.layoutViews);
        } catch (Exception e) { } finally {
            removeViews();
        }
    }
}
