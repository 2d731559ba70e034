/*
 * Checks the odds chart row: one cell per outcome labelled with its truncated percentage, widths
 * that stay inside the screen for shares under one percent, and an empty row when the counts do
 * not add up to the total.
 */
package com.torverex.fantamaster.utils.oddschart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.torverex.fantamaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OddsBarLineChartViewTest {

    @Test
    public void drawsOneCellPerOutcomeWithItsTruncatedShare() {
        OddsBarLineChartView chart = new OddsBarLineChartView(RuntimeEnvironment.getApplication(), null);
        // With a total of 3, the count 2 gives 66.6 percent, shown truncated as 66%. The count 1
        // gives 33%, and the count 0 shows as "<1%".
        chart.drawOdds(3, Arrays.asList(2, 1, 0));
        LinearLayout row = chart.findViewById(R.id.layoutViews);
        assertEquals(3, row.getChildCount());
        String[] texts = new String[3];
        for (int i = 0; i < 3; i++) {
            texts[i] = ((TextView) row.getChildAt(i).findViewById(R.id.textValue)).getText().toString();
        }
        assertEquals(Arrays.asList("66%", "33%", "<1%"), Arrays.asList(texts));
    }

    @Test
    public void aShareUnderOnePercentStillLeavesTheBarsWithinTheScreen() {
        OddsBarLineChartView chart = new OddsBarLineChartView(RuntimeEnvironment.getApplication(), null);
        // 5 of 1000 is 0.5 percent, below one percent.
        chart.drawOdds(1000, Arrays.asList(995, 5));
        LinearLayout row = chart.findViewById(R.id.layoutViews);
        assertEquals(2, row.getChildCount());
        int width = row.getChildAt(0).getLayoutParams().width + row.getChildAt(1).getLayoutParams().width;
        int screen = android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels;
        // The two cell widths together must fit in the screen width minus 32 dp.
        assertTrue(width + " of " + screen, width <= screen - com.torverex.fantamaster.DimensionUtils.dpToPx(32));
    }

    @Test
    public void countsThatDoNotAddUpToTheTotalDrawNothing() {
        OddsBarLineChartView chart = new OddsBarLineChartView(RuntimeEnvironment.getApplication(), null);
        // The counts 2 and 1 add up to 3, not 5, so no cell is drawn.
        chart.drawOdds(5, Arrays.asList(2, 1));
        assertEquals(0, ((LinearLayout) chart.findViewById(R.id.layoutViews)).getChildCount());
    }
}
