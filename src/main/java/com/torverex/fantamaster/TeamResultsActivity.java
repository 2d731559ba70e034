/*
 * Shows one team's score for each day as a line chart above a day-by-day list, and opens the
 * lineup for a tapped day. onCreate takes the team and player list from the intent, or keeps the
 * static copies from an earlier launch. It loads the lineup history from TeamRepository and turns
 * it into two aligned sequences: chart entries with x = day - 1, and dayResults rows. Days without
 * a result hold a zero entry and a null row. The chart is added as a ListView header and
 * ResultsAdapter adds its own table-header row, so ListView positions are two ahead of dayResults
 * indexes.
 */
package com.torverex.fantamaster;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.List;

public class TeamResultsActivity extends MyBaseActivity {
    /**
     * Static, so they outlive the activity instance: onCreate only overwrites them when the extra
     * is present, so a launch without these extras reuses the values from an earlier launch.
     */
    private static ContentValues teamInfo;
    private static List<ContentValues> players;

    /**
     * Adapter position 0 is the table header; position p (p >= 1) is day p, backed by dayResults
     * index p - 1.
     */
    private class ResultsAdapter extends ArrayAdapter<ContentValues> {
        public ResultsAdapter(Context context, int resource, List<ContentValues> items) {
            super(context, resource, items);
        }

        // one extra row for the table header
        @Override
        public int getCount() {
            // With 38 day rows the list reports 39.
            return super.getCount() + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Type 1 is the header at position 0; type 0 is a day row.
            int type = getItemViewType(position);
            if (type == 0) {
                // The ListView only hands back a recycled view of the same type, so a reused view
                // here is a results cell.
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.team_results_cell, parent, false);
                }
                // Position 1 maps to index 0, which is day 1; the entry is null for a day without
                // a computed score.
                ContentValues result = dayResults.get(position - 1);

                TextView dayLabel = convertView.findViewById(R.id.dayLabel);
                TextView formationLabel = convertView.findViewById(R.id.formationLabel);
                TextView scoreLabel = convertView.findViewById(R.id.scoreLabel);

                dayLabel.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
                formationLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                scoreLabel.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));

                if (result != null) {
                    dayLabel.setText(String.valueOf(result.getAsInteger("day")));
                    // %.1f uses the default locale, so 72.5 may show as 72,5.
                    scoreLabel.setText(String.format("%.1f", result.getAsFloat("total")));
                    scoreLabel.setVisibility(View.VISIBLE);
                    formationLabel.setText(result.getAsString("formation"));
                }
                else {
                    // For a null row the adapter position equals the day number, since day d sits
                    // at dayResults index d - 1.
                    dayLabel.setText(String.valueOf(position));
                    // Both branches set the day label, the formation label and the score
                    // visibility, so a recycled cell keeps nothing from a previous day.
                    scoreLabel.setVisibility(View.GONE);
                    formationLabel.setText("Punteggio non calcolato");
                }
            }
            else {
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.table_header, parent, false);
                }

                TextView headerTitleLabel = convertView.findViewById(R.id.header_title);

                headerTitleLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                headerTitleLabel.setText("Punteggio per Giornata");
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // Two layouts, so the ListView keeps separate recycle pools for header and day rows.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return (position == 0) ? 1 : 0;
        }
    }

    private ResultsAdapter resultsAdapter;
    /**
     * One slot per day from day 1 upward, null where the history has no result; the same list
     * backs the adapter.
     */
    private List<ContentValues> dayResults;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_results);

        ContentValues team = getIntent().getParcelableExtra("teamInfo");
        if (team != null) {
            teamInfo = team;
        }

        ArrayList<ContentValues> playerList = getIntent().getParcelableArrayListExtra("players");
        if (playerList != null) {
            players = playerList;
        }

        // teamInfo supplies the id for the history query and players is passed on to the lineups
        // screen, so the screen closes without both.
        if (teamInfo == null || players == null) {
            finish();
            return;
        }

        // Pixels per dp, used to convert the dp sizes below.
        float scale = getResources().getDisplayMetrics().density;

        LineChart chart = new LineChart(this);
        // Sizes are multiplied by density before the int cast. At density 1.5 the padding is 15 px.
        chart.setPadding((int)(10 * scale), (int)(10 * scale), (int)(10 * scale), (int)(10 * scale));
        // 300 dp minimum height, e.g. 450 px at density 1.5.
        chart.setMinimumHeight((int)(300 * scale));
        chart.setBackgroundResource(R.color.white);
        // The Y range follows the visible data as the user zooms or drags.
        chart.setAutoScaleMinMaxEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setDrawBorders(false);
        chart.setDescription(null);
        chart.setContentDescription("");
        chart.setNoDataText("Nessun dato disponibile");
        chart.setNoDataTextColor(ContextCompat.getColor(this, R.color.darkfmblue));
        chart.setNoDataTextTypeface(MyApplication.getTypeface("AkrobatBold"));

        chart.getLegend().setEnabled(false);

        com.github.mikephil.charting.components.YAxis yAxisLeft = chart.getAxisLeft();
        yAxisLeft.setGranularityEnabled(true);
        yAxisLeft.setLabelCount(5, false);
        yAxisLeft.setDrawGridLines(false);
        yAxisLeft.setDrawAxisLine(false);
        yAxisLeft.setDrawLabels(true);
        yAxisLeft.setTextSize(12.0F);
        yAxisLeft.setTextColor(ContextCompat.getColor(this, R.color.darkfmblue));
        yAxisLeft.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        com.github.mikephil.charting.components.YAxis yAxisRight = chart.getAxisRight();
        // Only the left axis shows values.
        yAxisRight.setEnabled(false);

        com.github.mikephil.charting.components.XAxis xAxis = chart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(com.github.mikephil.charting.components.XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawLabels(true);
        xAxis.setTextSize(12.0F);
        xAxis.setTextColor(ContextCompat.getColor(this, R.color.darkfmblue));
        xAxis.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        xAxis.setValueFormatter(new AppUtils.PieValueFormatter());

        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);

        // The loop below expects this list in ascending day order with no repeated day; only then
        // do entries and rows line up with day numbers.
        List<ContentValues> lineupHistory = TeamRepository.getLineupHistory(teamInfo.getAsInteger("id"));

        ArrayList<Entry> entries = new ArrayList<>();

        dayResults = new ArrayList<>();
        // day is the next expected day number; actualDays and totalPoints count only days with a
        // result and feed the average.
        int day = 1;
        int actualDays = 0;
        float totalPoints = 0;
        for (int i = 0; i < lineupHistory.size(); i++) {
            ContentValues result = lineupHistory.get(i);

            int number = result.getAsInteger("day");
            // days without a result get a zero entry and an empty row
            if (number > day) {
                // Fills days day to number - 1. Example: history days 1, 2, 4 reach here with day
                // = 3 and number = 4, adding one zero entry at x = 2 and one null row for day 3.
                for (int j = day; j < number; j++) {
                    entries.add(new Entry((float)(j - 1), 0.0f));
                    dayResults.add(null);
                }
            }
            day = number;

            // x is zero-based, so day 1 plots at x = 0.
            entries.add(new Entry((float)(day - 1), result.getAsFloat("total")));
            dayResults.add(result);
            day++;
            actualDays ++;
            totalPoints += result.getAsFloat("total");
        }
        // Pads up to day 38, so a history ending earlier still yields 38 rows. In the example
        // above, days 5 to 38 add 34 zero entries. A history reaching past day 38 adds nothing
        // here.
        for (int i = day; i <= 38; i++) {
            entries.add(new Entry((float)(i - 1), 0.0f));
            dayResults.add(null);
        }

        com.github.mikephil.charting.data.LineDataSet lineDataSet = new com.github.mikephil.charting.data.LineDataSet(entries, "Punteggio");
        lineDataSet.setDrawValues(false);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setColor(ContextCompat.getColor(this, R.color.lightblue));
        lineDataSet.setLineWidth(2.0F);

        com.github.mikephil.charting.data.LineData lineData = new com.github.mikephil.charting.data.LineData(lineDataSet);

        chart.setData(lineData);

        // Zero-filled days are not counted, and the guard avoids dividing by zero when there is no
        // result. Example: results 60, 70 and 80 give a line at 70.00.
        if (actualDays > 0) {
            float avg = totalPoints / actualDays;
            com.github.mikephil.charting.components.LimitLine avgLine = new com.github.mikephil.charting.components.LimitLine(avg, String.format("Media (%.2f)", avg));
            avgLine.setLineColor(ContextCompat.getColor(this, R.color.colorPrimary));
            avgLine.setLineWidth(2.0F);
            avgLine.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            avgLine.setTextSize(14.0F);
            avgLine.setLabelPosition(com.github.mikephil.charting.components.LimitLine.LimitLabelPosition.LEFT_TOP);
            yAxisLeft.addLimitLine(avgLine);
        }

        // Redraws the chart now that the data and limit line are set.
        chart.invalidate();

        ListView resultsList = (ListView)findViewById(R.id.resultsList);
        // Added before the adapter is set; as a header it is ListView position 0.
        resultsList.addHeaderView(chart);
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the chart, 1 the table header
                if (position >= 2) {
                    Intent myIntent = new Intent(TeamResultsActivity.this, TeamLineupsActivity.class);
                    myIntent.putExtra("teamInfo", teamInfo);
                    // ListView position 2 is day 1, so position - 1 is the day number.
                    myIntent.putExtra("day", position - 1);
                    // The cast holds because players is only assigned from
                    // getParcelableArrayListExtra.
                    myIntent.putParcelableArrayListExtra("players", (ArrayList<ContentValues>)players);
                    startActivity(myIntent);
                }
            }
        });
        resultsAdapter = new ResultsAdapter(this, R.layout.team_results_cell, dayResults);
        resultsList.setAdapter(resultsAdapter);

        chart.invalidate();

        // Any exception from the interstitial call is swallowed so the screen stays usable.
        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception e) {}

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("TeamResults");
    }
}
