/*
 * Shows one player's season statistics on two swipeable pages: a statistics page with a
 * per-matchday bar chart of marks and fantamarks, ring gauges for home and away averages and a pie
 * of how the player took part, and a games page that lists each game with teams, marks and event
 * icons. onCreate copies the intent extras into static fields, loads every data set from
 * TeamRepository into more static fields, and only then installs the pager adapter. The two static
 * fragments have no arguments of their own and read those shared fields when they build their
 * views, so the data must already be loaded before either fragment's onCreateView runs.
 */
package com.torverex.fantamaster;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.FSize;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

public class PlayerStatsActivity extends MyBaseActivity {

    /**
     * These static fields are shared by the activity and both static fragments, and they outlive
     * any single activity instance, so they hold whatever player was loaded last.
     */
    private static String playerName;
    private static int playerId;
    private static int season;
    private static String source;
    /**
     * Rows for the games list; each row is read for day, home, away, mark, fmark and per-event
     * counts.
     */
    private static List<ContentValues> games;
    /**
     * Rows for the bar chart and the participation pie, read for day, enter, exit, mark and fmark.
     */
    private static List<ContentValues> matches;
    /**
     * Season averages keyed markavg, fmarkavg and their home (h) and away (a) variants.
     */
    private static ContentValues seasonStats;
    /**
     * Last matchday of the season as returned by the repository: days up to it with no row count
     * as missed, and days after it count as not yet played.
     */
    private static int matchdayCount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player_stats);

        final String player = getIntent().getStringExtra("player");
        // The fields are overwritten only when the intent carries a player; otherwise the values
        // from the previous launch stay, and the data below is reloaded for that same player.
        if (player != null) {
            playerName = player;
            playerId = getIntent().getIntExtra("playerId", 0);
            // Missing extras fall back to playerId 0 and season 2025.
            season = getIntent().getIntExtra("season", 2025);
            source = getIntent().getStringExtra("source");
        }
        // The title shows the season as a span, e.g. season 2025 gives "Name (2025/2026)".
        setTitle(playerName + " (" + season + "/" + (season + 1) + ")");

        // All loading happens synchronously here and must stay before the adapter is set, because
        // the fragments read these static fields as soon as the pager creates them.
        matchdayCount = TeamRepository.getLastDay(season);
        matches = TeamRepository.getPlayerMarks(playerId, season, source);
        seasonStats = TeamRepository.getPlayerAverageMarks(playerId, season, source);
        games = TeamRepository.getPlayerMarksHistory(playerId, season, source);

        ViewPager pager = (ViewPager)findViewById(R.id.sectionPager);
        pager.setAdapter(new SectionPagerAdapter(getSupportFragmentManager()));

        // Any exception from the interstitial call is swallowed, so it cannot stop the screen from
        // opening.
        try {
            ((MyApplication)getApplication()).maybeShowInterstitial(PlayerStatsActivity.this);
        } catch (Exception e) {}

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("PlayerStats");
    }

    /**
     * Supplies the two pages by position: 0 is the statistics page and 1 is the games list.
     * getItem returns null for any other position, which the count of 2 keeps the pager from
     * requesting.
     */
    private class SectionPagerAdapter extends FragmentStatePagerAdapter {

        public SectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment section = null;
            switch (position) {
                case 0:
                    section = new StatsFragment();
                    break;
                case 1:
                    section = new GamesFragment();
                    break;
                default:
                    break;
            }
            return section;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles must stay in the same order as the fragments returned by getItem.
            switch (position) {
                case 0:
                    return "Statistiche";
                case 1:
                    return "Partite";
                default:
                    return null;
            }
        }
    }

    public static class StatsFragment extends Fragment {

        /**
         * Draws a ring gauge of a value on a scale of 0 to 15 as two slices shown as percentages.
         * For example, 6.5 gives slices of 6.5 and 8.5, so the light blue arc covers about 43% of
         * the ring. The 80% hole turns the pie into a ring, and touch is off so the gauge is
         * display only.
         */
        private void setupPieChart(PieChart chart, float value) {
            chart.setDescription(null);
            chart.setContentDescription("");
            chart.setNoDataText("");
            chart.setTransparentCircleRadius(0f);
            chart.setHoleRadius(80f);
            chart.getLegend().setEnabled(false);
            chart.setUsePercentValues(true);
            chart.setDrawEntryLabels(false);

            List<PieEntry> pieEntries = new ArrayList<>();
            pieEntries.add(new PieEntry(value, "Value"));
            // The second slice is the remainder up to 15, so the two slices always total 15.
            pieEntries.add(new PieEntry(15f - value, "Value"));

            PieDataSet pieDataSet = new PieDataSet(pieEntries, "Dataset");
            pieDataSet.setDrawValues(false);
            pieDataSet.setColors(ContextCompat.getColor(getActivity(), R.color.lightblue), ContextCompat.getColor(getActivity(), R.color.bluegrey));

            PieData data = new PieData(pieDataSet);

            chart.setData(data);
            chart.setTouchEnabled(false);
            chart.invalidate();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Builds the whole statistics page in one pass: text averages, the bar chart, four
            // gauges and the participation pie, all from the static fields loaded in onCreate.
            View view = inflater.inflate(R.layout.fragment_player_stats, container, false);
            BarChart marksChart = (BarChart)view.findViewById(R.id.marksChart);

            PieChart awayFavgChart = (PieChart)view.findViewById(R.id.awayFavgChart);
            PieChart awayAvgChart = (PieChart)view.findViewById(R.id.awayAvgChart);
            PieChart homeFavgChart = (PieChart)view.findViewById(R.id.homeFavgChart);
            PieChart homeAvgChart = (PieChart)view.findViewById(R.id.homeAvgChart);

            TextView mediaLabel = (TextView)view.findViewById(R.id.mediaLabel);
            TextView fantamediaLabel = (TextView)view.findViewById(R.id.fantamediaLabel);
            TextView mediaValue = (TextView)view.findViewById(R.id.mediaValue);
            TextView fantamediaValue = (TextView)view.findViewById(R.id.fantamediaValue);

            TextView statsLabel = (TextView)view.findViewById(R.id.statsLabel);
            TextView playedLabel = (TextView)view.findViewById(R.id.playedLabel);
            statsLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            playedLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            TextView awayFavgLabel = (TextView)view.findViewById(R.id.awayFavgLabel);
            TextView awayAvgLabel = (TextView)view.findViewById(R.id.awayAvgLabel);
            TextView homeFavgLabel = (TextView)view.findViewById(R.id.homeFavgLabel);
            TextView homeAvgLabel = (TextView)view.findViewById(R.id.homeAvgLabel);
            TextView awayFavgValue = (TextView)view.findViewById(R.id.awayFavgValue);
            TextView awayAvgValue = (TextView)view.findViewById(R.id.awayAvgValue);
            TextView homeFavgValue = (TextView)view.findViewById(R.id.homeFavgValue);
            TextView homeAvgValue = (TextView)view.findViewById(R.id.homeAvgValue);

            homeAvgValue.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            homeFavgValue.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            awayAvgValue.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            awayFavgValue.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            homeAvgLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            homeFavgLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            awayAvgLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            awayFavgLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            mediaValue.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            fantamediaValue.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            mediaLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
            fantamediaLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));


            // String.format without a Locale uses the device default, so the decimal separator
            // follows the device language; for example, 6.333 shows as 6.33 or 6,33.
            homeAvgValue.setText(String.format("%.02f", seasonStats.getAsFloat("hmarkavg")));
            awayAvgValue.setText(String.format("%.02f", seasonStats.getAsFloat("amarkavg")));
            homeFavgValue.setText(String.format("%.02f", seasonStats.getAsFloat("hfmarkavg")));
            awayFavgValue.setText(String.format("%.02f", seasonStats.getAsFloat("afmarkavg")));

            PieChart playedChart = (PieChart)view.findViewById(R.id.playedChart);

            mediaValue.setText(String.format("%.02f", seasonStats.getAsFloat("markavg")));
            fantamediaValue.setText(String.format("%.02f", seasonStats.getAsFloat("fmarkavg")));

            marksChart.setAutoScaleMinMaxEnabled(true);
            marksChart.setDrawGridBackground(false);
            marksChart.setDrawBorders(false);
            marksChart.setDescription(null);
            marksChart.setContentDescription("");
            marksChart.setNoDataText("Nessun dato disponibile");
            marksChart.setNoDataTextColor(ContextCompat.getColor(getActivity(), R.color.darkfmblue));
            marksChart.setNoDataTextTypeface(MyApplication.getTypeface("AkrobatBold"));
            marksChart.getLegend().setEnabled(false);

            YAxis leftAxis = marksChart.getAxisLeft();
            leftAxis.setDrawLimitLinesBehindData(true);

            // The Y axis starts at 0 so that the 0.5 placeholder bars drawn below show as short
            // stubs rather than being clipped away.
            leftAxis.setAxisMinimum(0);
            leftAxis.setLabelCount(6,false);
            leftAxis.setDrawGridLines(false);
            leftAxis.setDrawAxisLine(false);
            leftAxis.setDrawLabels(true);
            leftAxis.setTextSize(14f);
            leftAxis.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkfmblue));
            leftAxis.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            marksChart.getAxisRight().setEnabled(false);

            XAxis xAxis = marksChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawAxisLine(false);
            xAxis.setDrawLabels(true);

            // One X unit per matchday: the axis spans 0 to 38 with 38 forced labels, centred
            // between whole values.
            xAxis.setGranularity(1f);
            xAxis.setGranularityEnabled(true);
            xAxis.setCenterAxisLabels(true);
            xAxis.setLabelCount(38, true);
            xAxis.setTextSize(14f);
            xAxis.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkfmblue));
            xAxis.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            xAxis.setValueFormatter(new AppUtils.PieValueFormatter());
            xAxis.setAxisMinimum(0f);
            xAxis.setAxisMaximum(38f);
            xAxis.setAvoidFirstLastClipping(true);
            xAxis.setDrawGridLines(true);
            xAxis.setDrawGridLinesBehindData(true);
            xAxis.setGridLineWidth(1f);
            xAxis.setGridColor(ContextCompat.getColor(getActivity(), R.color.transparentgray));

            // The custom renderer replaces the plain grid lines with alternating shaded columns
            // and places the 38 labels itself.
            marksChart.setXAxisRenderer(new MatchAxisRenderer(marksChart.getViewPortHandler(), marksChart.getXAxis(), marksChart.getTransformer(YAxis.AxisDependency.LEFT)));

            // Linea tratteggiata sul 6
            LimitLine passMarkLine = new LimitLine(6f);
            passMarkLine.setLineColor(ContextCompat.getColor(getActivity(), R.color.bluegrey));
            passMarkLine.setLineWidth(1f);
            passMarkLine.enableDashedLine(5f, 5f, 0f);
            passMarkLine.setLabel("");
            marksChart.getAxisLeft().addLimitLine(passMarkLine);

            // Array nei quali salvo i punti che disegnano il grafico
            ArrayList<BarEntry> entries = new ArrayList<>();
            // Each add to entries or fmEntries below is paired with an add to colors or fmColors,
            // so every colour list stays index-aligned with its bars; that alignment is what gives
            // each bar its colour.
            ArrayList<BarEntry> fmEntries = new ArrayList<>();
            ArrayList<Integer> fmColors = new ArrayList<>();
            ArrayList<Integer> colors = new ArrayList<>();

            int colorprimary = ContextCompat.getColor(getActivity(), R.color.colorPrimary);
            int lightblue = ContextCompat.getColor(getActivity(), R.color.lightblue);
            int blue = ContextCompat.getColor(getActivity(), R.color.bluegrey);
            int red = ContextCompat.getColor(getActivity(), R.color.red);

            // prevday holds the first matchday not yet drawn; dayIn and dayOut count the games
            // where the player came on or was taken off.
            int prevday = 1;
            int dayIn = 0;
            int dayOut = 0;
            // Expects matches in ascending day order with one row per day, and non-null enter,
            // exit and day; a null Integer here throws on unboxing. A null mark counts as no mark.
            for (int i = 0; i < matches.size(); i++) {
                ContentValues match = matches.get(i);
                // Only a value of exactly 1 counts, for both enter and exit.
                if (match.getAsInteger("enter") == 1) dayIn++;
                if (match.getAsInteger("exit") == 1) dayOut++;
                int day = match.getAsInteger("day");
                // Matchdays skipped between rows get red 0.5 stubs. For example, with prevday 3
                // and a row for day 6, stubs are drawn at x 2, 3 and 4 for days 3 to 5, and day 6
                // is then drawn at x 5.
                if (day > prevday) {
                    for (int k=prevday; k<day; k++) {
                        // X positions are zero-based, so matchday k is drawn at k-1.
                        entries.add(new BarEntry(k-1, 0.5f));
                        fmEntries.add(new BarEntry(k-1, 0.5f));
                        colors.add(red);
                        fmColors.add(red);
                    }
                }
                // A positive mark draws the real mark and fantamark bars, and fmark is read only
                // in this branch. A row with no mark or a zero mark becomes a blue-grey 0.5 stub,
                // which sets played-without-a-mark apart from the red missed days.
                if (match.getAsFloat("mark") != null && match.getAsFloat("mark") > 0) {
                    BarEntry bar = new BarEntry(
                            day-1,
                            match.getAsFloat("mark"));
                    BarEntry fmBar = new BarEntry(
                            day-1,
                            match.getAsFloat("fmark"));
                    entries.add(bar);
                    fmEntries.add(fmBar);
                    colors.add(colorprimary);
                    fmColors.add(lightblue);
                } else {
                    entries.add(new BarEntry(day-1, 0.5f));
                    fmEntries.add(new BarEntry(day-1, 0.5f));
                    colors.add(blue);
                    fmColors.add(blue);
                }
                // The next gap starts after this day, so consecutive days produce no stubs.
                prevday = day+1;
            }
            // Completo il grafico fino alla 38a giornata
            for (int i = prevday; i <= 38; i++) {
                // Days after matchdayCount get zero-height bars that stay invisible, while days up
                // to it with no row are missed and get red stubs. For example, with matchdayCount
                // 20 and a last row on day 18, days 19 and 20 are red and days 21 to 38 are empty.
                if (i > matchdayCount) {
                    entries.add(new BarEntry(i-1, 0));
                    fmEntries.add(new BarEntry(i-1, 0));
                    colors.add(colorprimary);
                    fmColors.add(lightblue);
                } else {
                    entries.add(new BarEntry(i-1, 0.5f));
                    fmEntries.add(new BarEntry(i-1, 0.5f));
                    colors.add(red);
                    fmColors.add(red);
                }
            }

            // Creo il grafico finale con i dati che ho raccolto
            final BarDataSet set = new BarDataSet(entries, "Voto");
            // Values are hidden on both sets; the two sets are grouped side by side for each
            // matchday.
            set.setDrawValues(false);
            set.setColors(colors);
            final BarDataSet fmSet = new BarDataSet(fmEntries, "Fantavoto");
            fmSet.setDrawValues(false);
            fmSet.setColors(fmColors);

            // The chart does not respond to touch, dragging, zooming or nested scrolling, so it
            // stays fixed at the full 38-day view.
            marksChart.setTouchEnabled(false);
            marksChart.setDragEnabled(false);
            marksChart.setScaleEnabled(false);

            marksChart.setNestedScrollingEnabled(false);

            if (entries.size() > 0) {
                BarData data = new BarData(set, fmSet);
                data.setDrawValues(false);
                marksChart.setData(data);
                // With bars 0.4 wide, a bar space of 0.05 and a group space of 0.1, each group is
                // 2 × (0.4 + 0.05) + 0.1 = 1.0 wide. Each matchday pair therefore fills exactly
                // one X unit starting from 0, which lines the bars up with the 0–38 axis.
                marksChart.getBarData().setBarWidth(0.4f);
                marksChart.groupBars(0, 0.1f, 0.05f);
                marksChart.invalidate();
            }

            // Varie torte
            setupPieChart(homeAvgChart, seasonStats.getAsFloat("hmarkavg"));
            // Each of the four gauges plots a season average on the 15-point scale from
            // setupPieChart.
            setupPieChart(awayAvgChart, seasonStats.getAsFloat("amarkavg"));
            setupPieChart(homeFavgChart, seasonStats.getAsFloat("hfmarkavg"));
            setupPieChart(awayFavgChart, seasonStats.getAsFloat("afmarkavg"));

            // Torta partite giocate
            playedChart.setDescription(null);
            playedChart.setContentDescription("");
            playedChart.setNoDataText("Nessun dato disponibile");
            playedChart.setNoDataTextColor(ContextCompat.getColor(getActivity(), R.color.darkfmblue));
            playedChart.setNoDataTextTypeface(MyApplication.getTypeface("AkrobatBold"));
            playedChart.setTransparentCircleRadius(0f);
            playedChart.setHoleRadius(0f);
            playedChart.getLegend().setEnabled(false);
            playedChart.setUsePercentValues(true);
            playedChart.setDrawEntryLabels(true);
            playedChart.setEntryLabelTextSize(12f);
            playedChart.setEntryLabelColor(Color.WHITE);
            playedChart.setEntryLabelTypeface(MyApplication.getTypeface("AkrobatBold"));

            List<PieEntry> playedEntries = new ArrayList<>();
            List<Integer> playedColors = new ArrayList<>();

            // The two label rows are hidden below when the pie has no slices.
            LinearLayout playedLabelLayout1 = (LinearLayout)view.findViewById(R.id.playedLabelLayout1);
            LinearLayout playedLabelLayout2 = (LinearLayout)view.findViewById(R.id.playedLabelLayout2);
            TextView playedLabel1 = (TextView)view.findViewById(R.id.playedLabel1);
            TextView playedLabel2 = (TextView)view.findViewById(R.id.playedLabel2);
            TextView playedLabel3 = (TextView)view.findViewById(R.id.playedLabel3);
            TextView playedLabel4 = (TextView)view.findViewById(R.id.playedLabel4);
            playedLabel1.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            playedLabel2.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            playedLabel3.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            playedLabel4.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            // Games played in full are the rows in which the player neither came on nor went off;
            // for example, 20 rows with 3 entries and 5 exits give 12.
            if ((matches.size() - dayIn - dayOut) > 0) {
                playedEntries.add(new PieEntry(matches.size() - dayIn - dayOut, "Sempre in campo"));
                playedColors.add(ContextCompat.getColor(getActivity(), R.color.emeraldgreen));
                // Each label shows its count over matchdayCount, e.g. "Sempre in campo (12/25)".
                playedLabel1.setText(String.format("Sempre in campo (%d/%d)", matches.size() - dayIn - dayOut, matchdayCount));
            } else {
                playedLabel1.setText("Sempre in campo (0)");
            }
            if (dayIn > 0) {
                playedEntries.add(new PieEntry(dayIn, "Subentrato"));
                playedColors.add(ContextCompat.getColor(getActivity(), R.color.bluegrey));
                playedLabel2.setText(String.format("Subentrato (%d/%d)", dayIn, matchdayCount));
            } else {
                playedLabel2.setText("Subentrato (0)");
            }
            if (dayOut > 0) {
                playedEntries.add(new PieEntry(dayOut, "Sostituito"));
                playedColors.add(ContextCompat.getColor(getActivity(), R.color.lightblue));
                playedLabel3.setText(String.format("Sostituito (%d/%d)", dayOut, matchdayCount));
            } else {
                playedLabel3.setText("Sostituito (0)");
            }
            // Missed games are the matchdays so far without a row; for example, 25 matchdays and
            // 20 rows give 5.
            if ((matchdayCount - matches.size()) > 0) {
                playedEntries.add(new PieEntry(matchdayCount - matches.size(), "Non giocate"));
                playedColors.add(ContextCompat.getColor(getActivity(), R.color.red));
                playedLabel4.setText(String.format("Non giocate (%d/%d)", matchdayCount - matches.size(), matchdayCount));
            } else {
                playedLabel4.setText("Non giocate (0)");
            }

            // A slice and its colour are added only for a positive count, so the two lists stay
            // aligned. When no count is positive, no data is set, the chart shows its no-data text
            // and both label rows are hidden.
            if (playedEntries.size() > 0) {
                PieDataSet playedDataSet = new PieDataSet(playedEntries, "Dataset");
                playedDataSet.setValueTextSize(12f);
                playedDataSet.setValueTypeface(MyApplication.getTypeface("AkrobatBold"));
                playedDataSet.setValueTextColor(Color.WHITE);
                playedDataSet.setColors(playedColors);
                PieData playedData = new PieData(playedDataSet);
                // The same formatter class also supplies the X-axis labels of the bar chart.
                playedData.setValueFormatter(new AppUtils.PieValueFormatter());

                playedChart.setData(playedData);
                playedChart.setTouchEnabled(false);
                playedChart.invalidate();
                playedLabelLayout1.setVisibility(View.VISIBLE);
                playedLabelLayout2.setVisibility(View.VISIBLE);
            } else {
                playedLabelLayout1.setVisibility(View.GONE);
                playedLabelLayout2.setVisibility(View.GONE);
            }
            return view;
        }

        // Draws alternating shaded columns behind the matchdays instead of grid lines
        class MatchAxisRenderer extends XAxisRenderer {

            public MatchAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
                super(viewPortHandler, xAxis, trans);
            }

            @Override
            protected void computeSize() {
                // Measures the longest label with the axis typeface and size and stores the label
                // sizes in the axis fields used for the chart offsets. The extra 10 px of height
                // enlarges the strip reserved for labels below the bars.
                String longest = mXAxis.getLongestLabel();
                mAxisLabelPaint.setTypeface(mXAxis.getTypeface());
                mAxisLabelPaint.setTextSize(mXAxis.getTextSize());
                FSize bounds = Utils.calcTextSize(mAxisLabelPaint, longest);
                final float labelWidth = bounds.width;
                // Extra space added to the label height
                float labelHeight = Utils.calcTextHeight(mAxisLabelPaint, "Q") + 10;
                FSize rotatedLabelBounds = Utils.getSizeOfRotatedRectangleByDegrees(labelWidth, labelHeight, mXAxis.getLabelRotationAngle());

                mXAxis.mLabelWidth = Math.round(labelWidth);
                mXAxis.mLabelHeight = Math.round(labelHeight);
                mXAxis.mLabelRotatedWidth = Math.round(rotatedLabelBounds.width);
                mXAxis.mLabelRotatedHeight = Math.round(rotatedLabelBounds.height);
                // The FSize objects go back to the library pool after their values are copied and
                // must not be used again.
                FSize.recycleInstance(rotatedLabelBounds);
                FSize.recycleInstance(bounds);
            }

            @Override
            protected void drawGridLine(Canvas c, float x1, float x2, Path clippingPath) {
                // Fills the whole column from x1 to x2 instead of stroking a line; the height is
                // content bottom plus the bottom offset, from the top.
                RectF spanRect = new RectF();
                spanRect.top = 0;
                // contentBottom plus offsetBottom reaches the bottom edge of the chart view, so
                // each shaded column also covers the label strip under the bars.
                spanRect.bottom = mViewPortHandler.contentBottom() + mViewPortHandler.offsetBottom();
                spanRect.left = x1;
                spanRect.right = x2;
                // A fresh fill Paint takes the grid colour, which is set to transparent gray on
                // the axis, instead of drawing with the stroked grid paint.
                Paint p = new Paint();
                p.setStyle(Paint.Style.FILL);
                p.setColor(mXAxis.getGridColor());
                c.drawRect(spanRect, p);
                clippingPath.reset();

            }

            @Override
            protected void drawLabels(Canvas canvas, float y, MPPointF pointF) {

                float labelRotationAngle = mXAxis.getLabelRotationAngle();

                // 76 floats hold 38 points as x,y pairs; only the even slots get x values, while
                // the odd y slots stay 0 and are transformed in place.
                final float[] values = new float[76];

                for (int i = 0; i < values.length; i += 2) {
                    // With centered axis labels each x moves by half a unit, e.g. matchday index 3
                    // becomes 3.5.
                    if (mAxis.isCenterAxisLabelsEnabled()) {
                        values[i] = ((float)i / 2f) + 0.5f;
                    } else {
                        values[i] = (float)i / 2f;
                    }
                }

                // Converts the x values in place from matchday units to pixels.
                mTrans.pointValuesToPixel(values);

                for (int i = 0; i < values.length; i += 2) {
                    float x = values[i];
                    // Labels whose x falls outside the content area are skipped.
                    if (!mViewPortHandler.isInBoundsX(x)) {
                        continue;
                    }

                    // The label text comes from the formatter given the zero-based index 0 to 37,
                    // not the pixel or axis value; for example, i = 10 asks for index 5.
                    int index = i / 2;
                    String label = mXAxis.getValueFormatter().getAxisLabel(index, mXAxis);

                    if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                        // Only the last label (index 37) may shift: if it is wider than twice
                        // the right offset and runs past the chart width, it moves left by half its width.
                        if (index == 37) {
                            final float valueWidth = Utils.calcTextWidth(mAxisLabelPaint, label);
                            if ((valueWidth > mViewPortHandler.offsetRight() * 2f) && ((x + valueWidth) > mViewPortHandler.getChartWidth()))
                                x -= valueWidth / 2f;
                        } else if (i == 0) {
                            // The first label's width is measured but not used
                            Utils.calcTextWidth(mAxisLabelPaint, label);
                        }
                    }

                    drawLabel(canvas, label, x, y, pointF, labelRotationAngle);
                }
            }

            /**
             * Draws the shaded matchday columns; nothing is drawn unless the grid lines and the axis are
             * enabled.
             */
            @Override
            public void renderGridLines(Canvas canvas) {
                if (!mXAxis.isDrawGridLinesEnabled() || !mXAxis.isEnabled()) return;

                // Saving the canvas and restoring it to the saved count keeps any canvas state
                // changes made here out of later drawing.
                int save = canvas.save();
                final float[] values = new float[76];
                for (int i = 0; i < values.length; i += 2) {
                    // Unlike the labels, these positions are not shifted by 0.5, so the points
                    // fall on the boundaries between matchday columns (0 to 37 with the axis
                    // minimum of 0).
                    values[i] = (float)i / 2f + mAxis.getAxisMinimum();
                }
                mTrans.pointValuesToPixel(values);

                setupGridPaint();
                final Path clippingPath = mRenderGridLinesPath;
                clippingPath.reset();

                // The canvas is first filled white, so the bands are laid over a white background.
                canvas.drawColor(Color.WHITE);

                // Shade every other matchday column
                for (int i = 0; i < values.length; i += 2) {
                    // Only even indices start a band between a point and the next one: index 0
                    // shades 0–1, index 2 shades 2–3, and so on up to index 36 shading 36–37. This
                    // gives the alternating column pattern, and the column from 37 to 38 stays
                    // white.
                    if ((i / 2) % 2 != 1) {
                        if (values.length <= i + 2) {
                            break;
                        }
                        drawGridLine(canvas, values[i], values[i + 2], clippingPath);
                    }
                }
                canvas.restoreToCount(save);
            }
        }

    }

    public static class GamesFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_player_games, container, false);
            ListView gamesList = (ListView)view.findViewById(R.id.gamesList);
            // The adapter receives the static games list as it is when the view is created.
            gamesList.setAdapter(new GamesAdapter(getContext(), R.layout.player_games_cell, games));

            return view;
        }

        private class GamesAdapter extends ArrayAdapter<ContentValues> {

            public GamesAdapter(Context context, int resource, List<ContentValues> list) {
                super(context, resource, list);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so every view in the row is reset below, including the event
                // icons.
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.player_games_cell, parent, false);
                }

                // Reads the list given to the adapter, so positions match even if the static list
                // is replaced later.
                final ContentValues game = getItem(position);

                TextView giornata = (TextView)convertView.findViewById(R.id.gameDay);
                TextView home = (TextView)convertView.findViewById(R.id.homeName);
                TextView away = (TextView)convertView.findViewById(R.id.awayName);
                ImageView homeI = (ImageView)convertView.findViewById(R.id.homeImage);
                ImageView awayI = (ImageView)convertView.findViewById(R.id.awayImage);
                LinearLayout eventsLayout = (LinearLayout)convertView.findViewById(R.id.eventsLayout);
                TextView voto = (TextView)convertView.findViewById(R.id.playerVoto);
                TextView fantavoto = (TextView)convertView.findViewById(R.id.playerFantavoto);
                TextView vsLabel = (TextView)convertView.findViewById(R.id.vsLabel);

                giornata.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                home.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                away.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                voto.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                fantavoto.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                fantavoto.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                vsLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                // Shows the ordinal day, e.g. "5a giornata".
                giornata.setText(game.getAsInteger("day") + "a giornata");

                final String homeName = game.getAsString("home");
                final String awayName = game.getAsString("away");
                // Team names must be non-null and at least 3 characters long, or substring throws;
                // the row shows the first three letters in upper case.
                home.setText(homeName.substring(0, 3).toUpperCase());
                away.setText(awayName.substring(0, 3).toUpperCase());
                MyApplication.loadTeamLogo(homeI, homeName);
                MyApplication.loadTeamLogo(awayI, awayName);

                // A null or zero mark shows "SV" for both mark and fantamark, and fmark is read
                // only when a mark is present.
                final Float vote = game.getAsFloat("mark");
                if ((vote != null) && (vote != 0f)) {
                    voto.setText(String.format("%.2f", vote));
                    fantavoto.setText(String.format("%.2f", game.getAsFloat("fmark")));
                } else {
                    voto.setText("SV");
                    fantavoto.setText("SV");
                }

                // A recycled row still holds the previous game's icons, so they are cleared before
                // new ones are added.
                eventsLayout.removeAllViews();
                // Converts dp to pixels; for example, at density 2.0 each icon is 40 px with an 8
                // px right margin.
                final float pixelRatio = getResources().getDisplayMetrics().density;
                final int sizePixel = (int)(20 * pixelRatio);
                final int marginPixel = (int)(4 * pixelRatio);
                // keys and items are parallel arrays: the count stored under keys[i] decides how
                // many items[i] icons are added, so both arrays must keep the same length and
                // order. For example, goal = 2 adds two "G" icons.
                final String[] keys = new String[]{"enter", "exit", "goal", "wingoal", "drawgoal", "gotgoal", "assist", "penalty", "mpenalty", "spenalty", "owngoal", "ycard", "rcard"};
                final String[] items = new String[]{"IN", "OUT", "G", "WIN", "DRAW", "GG", "ASS", "PEN", "MP", "SP", "OG", "YC", "RC" };
                for (int i = 0; i < keys.length; i++) {
                    // A missing key counts as 0; a key present with a null value would throw on
                    // unboxing.
                    final int occurrence = (game.containsKey(keys[i]) ) ? game.getAsInteger(keys[i]) : 0;
                    if (occurrence > 0) {
                        for (int j = 0; j < occurrence; j++) {
                            final ImageView icon = new ImageView(getContext());
                            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizePixel, sizePixel);
                            params.setMargins(0, 0, marginPixel, 0);
                            icon.setLayoutParams(params);
                            MyApplication.loadEventIcon(icon, items[i]);
                            eventsLayout.addView(icon);
                        }
                    }
                }

                return convertView;
            }

        }
    }
}
