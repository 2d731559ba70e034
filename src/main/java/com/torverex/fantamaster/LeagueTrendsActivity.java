/*
 * Shows a league's per-team scoring trends: a bar chart with one bar per day across 38 slots, plus
 * two ring charts for the overall average and the last-five average. onCreate reads the current
 * league from MyApplication, fills the team list, styles the charts with zeroed placeholder data,
 * then requests trend data for the whole league in one call. Both the successful response and a
 * team change from the bottom-sheet picker go through updateCharts, which looks up the selected
 * team's id in the stored trends object. The nested ScoreAxisRenderer replaces the stock x-axis
 * drawing with shaded bands behind alternate bars and one label per slot.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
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
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.sheet.BottomSheetHelper;
import ui.sheet.Option;
import toast.ToastUtils;

/**
 * Keeps the downloaded trends and the selected team as fields so that a team change can redraw the
 * charts without another request.
 */
public class LeagueTrendsActivity extends MyBaseActivity {

    /**
     * Static, so it is shared by every instance of the activity; onCreate reloads it from
     * MyApplication.currentLeague each time.
     */
    private static JSONObject leagueData;
    /**
     * Team objects in the order they appear in the league's teams array; the picker and the id
     * lookup both walk this list.
     */
    private List<JSONObject> teams;
    private JSONObject selectedTeam;
    /**
     * Holds the trends object from the response, keyed by team id as a string; it stays null until
     * the request succeeds, so earlier redraws show zeros.
     */
    private JSONObject trendsData;
    /**
     * Cleared in onPause, which is why the response callbacks check for null before dismissing.
     */
    private Dialog loadingDialog;
    private BottomSheetLayout bottomSheet;

    // Views
    private RelativeLayout teamLayout;
    private TextView teamNameView;
    private TextView avgValueView;
    private TextView last5ValueView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_trends);
        leagueData = MyApplication.currentLeague;
        // Without a current league there is nothing to show, so the activity closes before any
        // view is touched.
        if (leagueData == null) {
            finish();
            return;
        }

        teamLayout = (RelativeLayout) findViewById(R.id.teamLayout);
        teamNameView = (TextView) findViewById(R.id.textTeam);
        avgValueView = (TextView) findViewById(R.id.avgValue);
        last5ValueView = (TextView) findViewById(R.id.last5Value);

        avgValueView.setText("-");
        last5ValueView.setText("-");

        teamLayout.setClickable(true);
        teamLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTeamPicker();
            }
        });

        // Runs before the charts are configured; the updateCharts call it triggers still works
        // because the chart views already exist in the inflated layout, and the zeroed data it
        // sets is replaced further down.
        loadTeams();

        BarChart scoresChart = (BarChart) findViewById(R.id.scoresChart);

        // Options
        scoresChart.setAutoScaleMinMaxEnabled(true);
        scoresChart.setDrawGridBackground(false);
        scoresChart.setDrawBorders(false);
        scoresChart.setDescription(null);
        scoresChart.setContentDescription("");
        scoresChart.setNoDataText("Nessun dato disponibile");
        scoresChart.setNoDataTextColor(ContextCompat.getColor(LeagueTrendsActivity.this, R.color.darkfmblue));
        scoresChart.setNoDataTextTypeface(MyApplication.getTypeface("AkrobatBold"));

        Legend legend = scoresChart.getLegend();
        legend.setEnabled(false);

        // Left axis
        YAxis leftAxis = scoresChart.getAxisLeft();
        leftAxis.setDrawLimitLinesBehindData(true);
        // A fixed zero floor keeps an empty or all-zero data set anchored at the bottom instead of
        // letting auto-scaling pick a negative minimum.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setLabelCount(6, false);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawLabels(true);
        leftAxis.setTextSize(14f);
        leftAxis.setTextColor(ContextCompat.getColor(LeagueTrendsActivity.this, R.color.darkfmblue));
        leftAxis.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        // Right axis
        YAxis rightAxis = scoresChart.getAxisRight();
        rightAxis.setEnabled(false);

        // Bottom axis
        XAxis bottomAxis = scoresChart.getXAxis();
        bottomAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        bottomAxis.setDrawAxisLine(false);
        bottomAxis.setDrawLabels(true);
        bottomAxis.setCenterAxisLabels(false);
        bottomAxis.setGranularity(1f);
        bottomAxis.setGranularityEnabled(true);
        // Forcing 38 labels with granularity 1 gives exactly one label per bar slot, positions 0
        // to 37.
        bottomAxis.setLabelCount(38, true);
        bottomAxis.setTextSize(14f);
        bottomAxis.setTextColor(ContextCompat.getColor(LeagueTrendsActivity.this, R.color.darkfmblue));
        bottomAxis.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        bottomAxis.setValueFormatter(new AppUtils.PieValueFormatter());
        // A range of -0.5 to 37.5 leaves half a unit on each side, so the first and last bars of
        // width 0.5 are not cut off at the edges.
        bottomAxis.setAxisMinimum(-0.5f);
        bottomAxis.setAxisMaximum(37.5f);
        bottomAxis.setAvoidFirstLastClipping(true);
        bottomAxis.setDrawGridLines(true);
        bottomAxis.setDrawGridLinesBehindData(true);
        bottomAxis.setGridLineWidth(5f);
        bottomAxis.setGridColor(ContextCompat.getColor(LeagueTrendsActivity.this, R.color.transparentgray));

        // The custom renderer takes over grid drawing and labels; it reuses the left-axis
        // transformer to turn x values into pixels.
        scoresChart.setXAxisRenderer(new ScoreAxisRenderer(scoresChart.getViewPortHandler(), scoresChart.getXAxis(),
                scoresChart.getTransformer(YAxis.AxisDependency.LEFT)));

        scoresChart.setTouchEnabled(false);
        scoresChart.setDragEnabled(false);
        scoresChart.setScaleEnabled(false);
        scoresChart.setNestedScrollingEnabled(false);

        // Add limit lines
        LimitLine limitLine = new LimitLine(66f);
        // Dashed reference line drawn behind the bars at a fixed value of 66 on the left axis.
        limitLine.setLineColor(ContextCompat.getColor(LeagueTrendsActivity.this, R.color.bluegrey));
        limitLine.setLineWidth(1f);
        limitLine.enableDashedLine(5f, 5f, 0f);
        limitLine.setLabel("");
        leftAxis.addLimitLine(limitLine);

        // Data
        List<BarEntry> entries = new ArrayList<>();
        // Placeholder bars: 38 zero-height entries, so the axis and bands draw before any data
        // arrives.
        for (int day = 0; day < 38; day++) {
            BarEntry entry = new BarEntry(day, 0f);
            entries.add(entry);
        }
        BarDataSet set = new BarDataSet(entries, "Punteggi");
        set.setDrawValues(false);
        set.setColor(ContextCompat.getColor(LeagueTrendsActivity.this, R.color.lightblue));
        BarData data = new BarData(set);
        data.setDrawValues(false);
        scoresChart.setData(data);
        scoresChart.getBarData().setBarWidth(0.5f);
        scoresChart.invalidate();


        PieChart avgChart = (PieChart) findViewById(R.id.avgChart);
        avgChart.setDescription(null);
        avgChart.setContentDescription("");
        avgChart.setNoDataText("");
        avgChart.setTransparentCircleRadius(0.0f);
        // An 80 percent hole turns each pie into a thin ring; the figure itself is shown in the
        // separate TextView.
        avgChart.setHoleRadius(80.0f);
        Legend legendA = avgChart.getLegend();
        legendA.setEnabled(false);
        avgChart.setUsePercentValues(true);
        avgChart.setDrawEntryLabels(false);

        PieChart last5Chart = (PieChart) findViewById(R.id.last5Chart);
        last5Chart.setDescription(null);
        last5Chart.setContentDescription("");
        last5Chart.setNoDataText("");
        last5Chart.setTransparentCircleRadius(0.0f);
        last5Chart.setHoleRadius(80.0f);
        Legend legendB = last5Chart.getLegend();
        legendB.setEnabled(false);
        last5Chart.setUsePercentValues(true);
        last5Chart.setDrawEntryLabels(false);

        // Not cancelable, and dismissed by either response callback or by onPause.
        loadingDialog = com.torverex.fantamaster.ProgressDialogs.show(LeagueTrendsActivity.this, "Andamento", "Caricamento in corso...", true, false);
        try {
            // One request fetches trends for every team in the league; if the league id cannot be
            // read, the activity closes instead.
            ApiClient.getTeamsTrends(leagueData.getLong(""),
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // Text failures have no JSON body, so they pass null;
                            // response.getString then throws inside the other overload and the
                            // generic message is shown.
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                            if (loadingDialog != null) loadingDialog.dismiss();
                            try {
                                // Shows the server's error_message when present; any missing field
                                // or null body falls through to the generic message.
                                ToastUtils.error(LeagueTrendsActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                            } catch (Exception ex) {
                                ToastUtils.error(LeagueTrendsActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            if (loadingDialog != null) loadingDialog.dismiss();
                            try {
                                // Stores the trends before redrawing so a later team change can
                                // reuse them without a new request.
                                trendsData = response.getJSONObject("trends");
                                updateCharts();
                            } catch (JSONException e) {
                                ToastUtils.error(LeagueTrendsActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        } catch (JSONException e) {
            finish();
            return;
        }

        // Any failure from the interstitial call is ignored so it cannot interrupt opening the
        // screen.
        try {
            MyApplication application = (MyApplication) getApplication();
            application.maybeShowInterstitial(this);
        } catch (Exception ex) {
        }

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueTrends");
    }

    /**
     * Rebuilds the team list from the league JSON and selects the first team; with an empty array
     * teams.get(0) throws, the exception is swallowed, and no team is selected.
     */
    private void loadTeams() {
        try {
            teams = new ArrayList<>();
            if (leagueData != null && leagueData.length() != 0 && leagueData.has("teams") &&
                    !leagueData.isNull("teams")) {
                JSONArray teamsArray = leagueData.getJSONArray("teams");
                for (int i = 0; i < teamsArray.length(); i++) {
                    teams.add(teamsArray.getJSONObject(i));
                }
                selectTeam(teams.get(0));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sets the selection and then refreshes the name and charts, in that order, because
     * updateCharts reads selectedTeam.
     */
    private void selectTeam(JSONObject team) {
        try {
            selectedTeam = team;
            updateTeamName();
            updateCharts();
        } catch (Exception ex) {
        }
    }

    /**
     * Builds a read-only picker listing every team and marks the currently selected one by
     * comparing ids as strings.
     */
    private void showTeamPicker() {
        try {
            // Returns early while a sheet is already open so repeated taps do not stack pickers.
            if (bottomSheet != null && bottomSheet.isSheetShowing()) {
                return;
            }

            bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);
            BottomSheetHelper bottomSheetHelper = new BottomSheetHelper(bottomSheet);

            // Add items
            ArrayList<Option> options = new ArrayList<>();
            String teamId = "";
            if (selectedTeam != null) {
                // Ids are compared as the string form of a long with -1 as default, matching how
                // selectTeamById and updateCharts build their keys.
                teamId = String.valueOf(selectedTeam.optLong("", -1));
            }
            for (JSONObject t : teams) {
                String teamName = t.optString("team_name", " ");
                String currentTeamId = String.valueOf(t.optLong("", -1));
                options.add(new Option(teamName, currentTeamId, teamId.equalsIgnoreCase(currentTeamId)));
            }

            bottomSheetHelper.showMultiSelectionReadOnly(LeagueTrendsActivity.this, "Seleziona una squadra",
                    options, new BottomSheetHelper.ItemCallback() {
                        @Override
                        public void onItemSelected(Option option) {
                            try {
                                // The option value is the id string built below, so the lookup
                                // converts each team's id the same way.
                                selectTeamById(option.getValue());
                            } catch (Exception e) {
                            } finally {
                                // In finally so the sheet closes even when the lookup throws.
                                bottomSheet.dismissSheet();
                            }
                        }
                    });
        } catch (Exception ex) {
            Log.e("Trends", ex.getLocalizedMessage());
        }
    }

    /**
     * An empty or missing team clears the name; a team without team_name shows a single space.
     */
    private void updateTeamName() {
        try {
            if (selectedTeam != null && selectedTeam.length() != 0) {
                teamNameView.setText(selectedTeam.optString("team_name", " "));
            } else {
                teamNameView.setText("");
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Blank ids are ignored; if no team matches, the current selection stays as it is.
     */
    private void selectTeamById(String teamId) {
        try {
            if (teamId == null || teamId.isEmpty()) return;
            for (JSONObject t : teams) {
                if (teamId.equalsIgnoreCase(String.valueOf(t.optLong("", -1)))) {
                    selectTeam(t);
                    return;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Redraws all three charts for selectedTeam from trendsData; any missing team, field or
     * exception leaves the zero defaults in place, so the charts show zero bars and empty rings
     * instead of failing.
     */
    private void updateCharts() {
        BarChart scoresChart = (BarChart) findViewById(R.id.scoresChart);
        PieChart avgChart = (PieChart) findViewById(R.id.avgChart);
        PieChart last5Chart = (PieChart) findViewById(R.id.last5Chart);

        // Data
        Float average = null;
        Float averageLast5 = null;
        final List<BarEntry> entries = new ArrayList<>();
        // Starting with 38 zero entries means days with no score still get an empty slot and the x
        // positions stay aligned.
        for (int day = 0; day < 38; day++) {
            BarEntry entry = new BarEntry(day, 0f);
            entries.add(entry);
        }
        try {
            // The trends object is keyed by the team id as a string, for example a team id 12
            // looks up key "12".
            String teamId = String.valueOf(selectedTeam.optLong("", -1));
            if (trendsData != null && trendsData.has(teamId) && !trendsData.isNull(teamId)) {
                JSONObject data = trendsData.optJSONObject(teamId);

                if (data.has("avg") && !data.isNull("avg")) {
                    average = (float) data.optDouble("avg", -1);
                }
                if (data.has("avg") && !data.isNull("last5_avg")) {
                    averageLast5 = (float) data.optDouble("last5_avg", -1);
                }
                if (data.has("scores") && !data.isNull("scores")) {
                    JSONArray scores = data.getJSONArray("scores");
                    for (int i = 0; i < scores.length(); i++) {
                        JSONObject currentScore = scores.getJSONObject(i);
                        // Days in the response start at 1; a missing day becomes -1 and is skipped
                        // by the check below.
                        int day = currentScore.optInt("day", -1);
                        double value = currentScore.optDouble("score", 0);
                        // Converts to a zero-based slot, so day 1 fills bar 0 and day 38 fills bar
                        // 37; a day above 38 makes entries.set throw, which ends the loop and
                        // keeps the bars already set.
                        if (day > 0) {
                            day--;
                            BarEntry entry = new BarEntry(day, (float) value);
                            entries.set(day, entry);
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        // A new data set is built each time rather than editing the old one, so the chart always
        // matches the freshly computed entries.
        BarDataSet set = new BarDataSet(entries, "Punteggi");
        set.setDrawValues(false);
        set.setColor(ContextCompat.getColor(LeagueTrendsActivity.this, R.color.lightblue));
        BarData data = new BarData(set);
        data.setDrawValues(false);
        scoresChart.setData(data);
        scoresChart.getBarData().setBarWidth(0.5f);
        scoresChart.invalidate();

        // Average pie chart
        List<PieEntry> avgEntries = new ArrayList<>();
        // The two slices are the value and its remainder to 100, so the ring fill is value/100; an
        // average of 72 gives slices 72 and 28, a 72 percent arc. A null average gives 0 and 100,
        // an empty ring.
        avgEntries.add(new PieEntry((average != null) ? average : 0, "Value"));
        avgEntries.add(new PieEntry(100 - ((average != null) ? average : 0), "Value"));
        PieDataSet avgSet = new PieDataSet(avgEntries, "Dataset");
        avgSet.setDrawValues(false);
        avgSet.setColors(ContextCompat.getColor(LeagueTrendsActivity.this, R.color.lightblue),
                ContextCompat.getColor(LeagueTrendsActivity.this, R.color.bluegrey));
        PieData avgPieData = new PieData(avgSet);
        avgChart.setData(avgPieData);
        avgChart.setTouchEnabled(false);
        avgChart.invalidate();
        avgValueView.setText(formatValue(average));

        // Average last 5 pie chart
        List<PieEntry> last5Entries = new ArrayList<>();
        // Same two-slice scheme as the overall average, using the last-five figure.
        last5Entries.add(new PieEntry((averageLast5 != null) ? averageLast5 : 0, "Value"));
        last5Entries.add(new PieEntry(100 - ((averageLast5 != null) ? averageLast5 : 0), "Value"));
        PieDataSet last5Set = new PieDataSet(last5Entries, "Dataset");
        last5Set.setDrawValues(false);
        last5Set.setColors(ContextCompat.getColor(LeagueTrendsActivity.this, R.color.lightblue),
                ContextCompat.getColor(LeagueTrendsActivity.this, R.color.bluegrey));
        PieData last5PieData = new PieData(last5Set);
        last5Chart.setData(last5PieData);
        last5Chart.setTouchEnabled(false);
        last5Chart.invalidate();
        last5ValueView.setText(formatValue(averageLast5));
    }

    /**
     * Null or negative values give an empty string; non-negative whole numbers and fractional
     * numbers go through separate branches so they can be formatted differently.
     */
    private String formatValue(Float value) {
        try {
            if (value != null && !(value < 0) && value == Math.round(value)) {
                return String.format("", value);
            } else if (value != null && !(value < 0)) {
                return String.format("", value);
            }
            return "";
        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Non-static inner class; it draws shaded bands behind alternate bars and places exactly one
     * label per slot, with a fixed count of 38.
     */
    class ScoreAxisRenderer extends XAxisRenderer {

        public ScoreAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
            super(viewPortHandler, xAxis, trans);
        }

        /**
         * Measures the longest label like the base renderer does, but adds 10 to the measured text
         * height so the axis reserves extra vertical space below the bars.
         */
        @Override
        protected void computeSize() {
            String longest = mXAxis.getLongestLabel();
            mAxisLabelPaint.setTypeface(mXAxis.getTypeface());
            mAxisLabelPaint.setTextSize(mXAxis.getTextSize());
            FSize labelSize = Utils.calcTextSize(mAxisLabelPaint, longest);
            float labelWidth = labelSize.width;
            float labelHeight = Utils.calcTextHeight(mAxisLabelPaint, "") + 10;
            FSize labelRotatedSize = Utils.getSizeOfRotatedRectangleByDegrees(labelWidth, labelHeight, mXAxis
                    .getLabelRotationAngle());
            // Rounding to whole pixels is required because the axis size fields are integers.
            mXAxis.mLabelWidth = Math.round(labelWidth);
            mXAxis.mLabelHeight = Math.round(labelHeight);
            mXAxis.mLabelRotatedWidth = Math.round(labelRotatedSize.width);
            mXAxis.mLabelRotatedHeight = Math.round(labelRotatedSize.height);
            FSize.recycleInstance(labelRotatedSize);
            FSize.recycleInstance(labelSize);
        }

        /**
         * Draws filled bands instead of lines: slot boundaries sit at index plus the axis minimum,
         * so with a minimum of -0.5 slot 0 spans -0.5 to 0.5, and every even slot gets a band.
         */
        @Override
        public void renderGridLines(Canvas canvas) {
            if (!mXAxis.isDrawGridLinesEnabled() || !mXAxis.isEnabled())
                return;

            // Saves the canvas state so it can be restored after the background fill and the
            // bands.
            int clipRestoreCount = canvas.save();
            // Pairs of x,y values for pointValuesToPixel; only the x values at even indices are
            // set and read.
            float[] limits = new float[38 * 2];
            for (int x = 0; x < limits.length; x += 2) {
                limits[x] = (x / 2) + mAxis.getAxisMinimum();
            }
            mTrans.pointValuesToPixel(limits);
            setupGridPaint();
            Path clippingRect = mRenderGridLinesPath;
            clippingRect.reset();
            // Fills the canvas white first, so the bands sit on a plain background.
            canvas.drawColor(Color.WHITE);
            for (int x = 0; x < limits.length; x += 2) {
                // Skips odd slots, leaving them unshaded so the bands alternate with the bare
                // background.
                if ((x / 2) % 2 == 1)
                    continue;
                // Each band needs the next boundary; the last slot, 37, is odd and already
                // skipped, so the last band drawn covers slot 36, from 35.5 to 36.5.
                if (limits.length <= x + 2)
                    break;
                drawGridLine(canvas, limits[x], limits[x + 2],
                        clippingRect);
            }
            canvas.restoreToCount(clipRestoreCount);
        }

        /**
         * Each band runs from the top of the canvas to the bottom of the content plus the bottom
         * offset, so it also reaches behind the labels. The clipping path is only reset and is not
         * used.
         */
        @Override
        protected void drawGridLine(Canvas canvas, float fromX, float toX, Path clippingRect) {
            RectF r = new RectF();
            r.top = 0;
            r.bottom = mViewPortHandler.contentBottom() +
                    mViewPortHandler.offsetBottom();
            r.left = fromX;
            r.right = toX;
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(mXAxis.getGridColor());
            canvas.drawRect(r, p);
            clippingRect.reset();
        }

        @Override
        protected void drawLabels(Canvas canvas, float y, MPPointF anchor) {
            float labelRotationAngleDegrees = mXAxis.getLabelRotationAngle();
            // Labels sit at whole positions 0 to 37, or half a unit to the right when centered
            // labels are on; only the x values at even indices are used.
            float[] valsTemp = new float[38 * 2];
            for (int j = 0; j < valsTemp.length; j += 2)
                if (mAxis.isCenterAxisLabelsEnabled())
                    valsTemp[j] = (j / 2.0f) + 0.5f;
                else
                    valsTemp[j] = (j / 2.0f);
            mTrans.pointValuesToPixel(valsTemp);
            for (int j = 0; j < valsTemp.length; j += 2) {
                float x = valsTemp[j];
                // Skips any label whose pixel x falls outside the chart's horizontal content
                // bounds.
                if (!mViewPortHandler.isInBoundsX(x))
                    continue;
                // The formatter gets the slot index itself, 0 to 37, not the transformed pixel
                // value.
                String label = mXAxis.getValueFormatter()
                        .getAxisLabel((j / 2) / 1.0f, mXAxis);
                if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                    // Move the last label left if it would run past the chart
                    if ((j / 2) == 37) {
                        float length = Utils.calcTextWidth(
                                mAxisLabelPaint, label);
                        // The last label, slot 37, moves left by half its width only if it is
                        // wider than twice the right offset and would run past the chart's right
                        // edge.
                        if (length > mViewPortHandler.offsetRight() * 2f
                                && x + length > mViewPortHandler.getChartWidth())
                            x -=
                                    length / 2;
                    } else if (j == 0) {
                        Utils.calcTextWidth(mAxisLabelPaint, label);
                    }
                }
                drawLabel(canvas, label, x, y, anchor,
                        labelRotationAngleDegrees);
            }
        }
    }
}
