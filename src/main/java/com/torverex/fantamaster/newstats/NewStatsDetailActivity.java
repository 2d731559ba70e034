/*
 * Shows one player's season statistics: a header, per-venue totals, a grid of matchdays, pie and
 * bar charts of appearances and marks, and a line chart of value history. onCreate reads the
 * player name from the intent and settles the stats source and the season list. loadPlayerData
 * then fills playerStats and dayValues from TeamRepository, and refreshViews redraws every section
 * from those fields. Picking a season or source in the action-bar sheets reloads the data and
 * redraws, while the venue buttons only rebind the numeric stats. A player-details request answers
 * later and feeds the values chart, and gated actions open advanced stats or a downloaded guide
 * database.
 */
package com.torverex.fantamaster.newstats;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.RewardedAdManager;
import com.torverex.fantamaster.TeamRepository;
import com.torverex.fantamaster.newguida.GuidaNewPlayerActivity;

import advancedstats.AdvancedStatsDialog;
import cz.msebera.android.httpclient.Header;
import app.guide.GuideDatabase;
import promo.PremiumPromptBuilder;
import promo.PromoDialog;
import app.stats.AllDaysSheet;
import app.stats.MatchDaySheet;
import toast.ToastUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in the fields below. Loader methods write them and the bind methods only read
 * them, so every change has to go load first, then refreshViews.
 */
public class NewStatsDetailActivity extends MyBaseActivity {
    private boolean isFavourite = false;
    private boolean hideFavourite = false;
    private String playerName = null;
    private Integer playerId = null;
    /**
     * Overwritten in onCreate by the first season the repository returns, before any lookup reads
     * it. If no season is found, the activity closes first.
     */
    private int season = 2025;
    private List<Integer> seasons = new ArrayList<>();
    /**
     * Holds a StatsSource in its toString form, as stored in the stats_selected_source preference.
     * It is lower-cased only when passed to the repository.
     */
    private String selectedSource = "";
    private VenueFilter selectedScope = VenueFilter.total;

    /**
     * Season stats for the player, keyed by column name, including _home and _away variants of
     * each counter. Null until loadPlayerData runs.
     */
    private ContentValues playerStats = null;
    /**
     * Holds one row per matchday once ensureDayRows has run. A row holding only the day key marks
     * a day with no data, and size() == 1 or size() <= 1 is the test for it throughout this class.
     */
    private List<ContentValues> dayValues = null;

    /**
     * Last matchday of the season, as reported by TeamRepository. A value of 0 or less means there
     * are no days to show, and bindCapsList then hides the caps card.
     */
    private int matchCount = 0;
    /**
     * Set after a rewarded video for advanced stats. Only this activity instance remembers it, so
     * reopening the screen shows the prompt again.
     */
    private boolean advancedUnlocked = false;

    private Button selectorTotal = null;
    private Button selectorHome = null;
    private Button selectorAway = null;

    /**
     * Day objects of the current season that carry a non-null value, filled by loadValueHistory
     * and plotted by bindValuesChart.
     */
    private List<JSONObject> valueHistory = new ArrayList<>();
    /**
     * The player object from the details response. It is kept so that a season change can parse it
     * again without another request.
     */
    private JSONObject playerJson = null;
    private String sourceActivity;

    @Override
    public void onBackPressed() {
        // Calls finish() explicitly after the default back handling. onOptionsItemSelected also
        // routes the toolbar home button here.
        super.onBackPressed();
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_stats_detail);

        // Get the incoming parameters
        readIntentExtras(this.getIntent());

        // If the incoming parameters are invalid, close the activity
        if (this.playerName == null) {
            // The return is needed because finish() only schedules the close. Without it the rest
            // of onCreate would still run with a null name.
            this.finish();
            return;
        }

        // Get the selected source from the preferences
        this.selectedSource = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getString("stats_selected_source", null);
        // The stored value is checked against StatsSource.listAll(). A saved source that is no
        // longer listed is therefore replaced by the fm default and written back, which keeps
        // later StatsSource.fromLabel lookups matching a real source.
        if (this.selectedSource == null || this.selectedSource.isEmpty() || !this.isValidSource()) {
            // If there is none/invalid, load the default one
            this.selectedSource = StatsSource.fm.toString();
            PreferenceManager
                    .getDefaultSharedPreferences(MyApplication.appContext)
                    .edit()
                    .putString("stats_selected_source", this.selectedSource)
                    .apply();
        }

        // Get the available seasons from the database
        List<Integer> playerSeasons = TeamRepository.findSeasonsWithPlayer(this.playerName);
        // The order of this list comes from TeamRepository, and whatever comes first becomes the
        // default season a few lines below.
        if (playerSeasons != null && !playerSeasons.isEmpty()) {
            // Add all the available seasons to the list
            this.seasons.addAll(playerSeasons);
        }

        if (!this.seasons.isEmpty()) {
            // Set the first season as the current default one
            this.season = this.seasons.get(0);
        }

        // If for some reason there are no seasons, close the activity
        if (this.seasons.isEmpty()) {
            // Stops before any view is wired, because every later repository query is keyed by a
            // season and there is none to use.
            this.finish();
            return;
        }

        // Check if the player is marked as favourite
        Set<String> favPlayers = PreferenceManager
                .getDefaultSharedPreferences(MyApplication.appContext)
                .getStringSet(getPackageName() + ".favorites", null);
        // A missing set means no favourites were ever saved, so isFavourite stays false.
        // onPrepareOptionsMenu draws the star from this flag.
        if (favPlayers != null) {
            isFavourite = favPlayers.contains(this.playerName);
        }

        // Fetch the UI elements to be manipulated
        RelativeLayout showGuida = findViewById(R.id.layoutGuida);

        // Start configuring the UI
        String activityExtra = this.getIntent().getStringExtra("activity");
        // sourceActivity stays null when the extra is absent. The check below ignores case, so
        // "Guida" also hides the guide banner.
        if (activityExtra != null) {
            this.sourceActivity = activityExtra;
        }
        if (this.sourceActivity != null && this.sourceActivity.equalsIgnoreCase("guida")) {
            // Hide the guida view
            showGuida.setVisibility(View.INVISIBLE);
        } else {
            // Show the guida view
            showGuida.setVisibility(View.VISIBLE);

            // Setup the action for the guida view
            showGuida.setClickable(true);
            // The banner leads to showGuidaPromo, which either opens the guide directly or first
            // shows the purchase and video prompt.
            showGuida.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showGuidaPromo();
                        }
                    }
            );
        }

        // The three buttons are kept in fields because updateScopeButtons restyles all of them on
        // every scope change.
        this.selectorTotal = findViewById(R.id.buttonSelectorTotal);
        this.selectorHome = findViewById(R.id.buttonSelectorHome);
        this.selectorAway = findViewById(R.id.buttonSelectorAway);

        this.selectorTotal.setClickable(true);
        // Each button only changes the scope. setVenueFilter restyles the buttons and rebinds the
        // stats grid, and leaves the charts and the caps grid untouched.
        this.selectorTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVenueFilter(VenueFilter.total);
            }
        });

        this.selectorHome.setClickable(true);
        this.selectorHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVenueFilter(VenueFilter.home);
            }
        });

        this.selectorAway.setClickable(true);
        this.selectorAway.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVenueFilter(VenueFilter.away);
            }
        });

        RelativeLayout values = findViewById(R.id.layoutPlayerValuesHistory);
        // The values card starts hidden. bindValuesChart shows it only after fetchPlayerDetails
        // has filled valueHistory, which can happen well after this first draw.
        values.setVisibility(View.GONE);

        // Styling before the first bind makes the Total button appear selected, matching the
        // default selectedScope.
        this.updateScopeButtons();

        // Load the player stats and caps
        this.loadPlayerData();

        // Reload the views with the new data (just the view ones)
        this.refreshViews();

        // Try to maybe show the interstitial ad if possible
        try { ((MyApplication) this.getApplication()).maybeShowInterstitial(this); } catch (Exception ex) {  }

        // Try to load the advanced ad in case is necessary later on
        try { ((MyApplication) this.getApplication()).loadThumbnailAd(this); } catch (Exception ex) {  }

        // Fetch the player details used by the values history
        this.fetchPlayerDetails();

        AnalyticsHelper.noop();
        // Recorded once each time a player profile is opened.
        AnalyticsHelper.logEvent("PlayerProfile");
    }

    /**
     * Opens the season picker with labels from getSeasonLabels and the current season preselected.
     * A selection first calls setSeason, which also invalidates the menu so the season label
     * refreshes. It then reloads the repository data and parses the stored playerJson again for
     * the new season, and only then redraws, because refreshViews reads the fields those loads
     * fill. Any exception while building or showing the sheet is swallowed, so the tap simply does
     * nothing.
     */
    private void showSeasonDialog() {
        try {
            SeasonPickerSheet dialog = new SeasonPickerSheet(this, this.getSeasonLabels());

            dialog.listener = new SeasonPickerSheet.SeasonSelectionListener() {
                @Override
                public void onSeasonSelected(int userSelectedSeason) {
                    setSeason(userSelectedSeason);
                    loadPlayerData();
                    loadValueHistory();
                    refreshViews();
                }
            };
            dialog.show(this.season);
        } catch (Exception ex) {

        }
    }

    /**
     * Same flow as the season picker, but for StatsSource. The value history is not reloaded here
     * because loadValueHistory filters by season only and does not depend on the source.
     */
    private void showSourceDialog() {
        try {
            SourcePickerSheet dialog = new SourcePickerSheet(this, StatsSource.listAll());

            dialog.listener = new SourcePickerSheet.SourceSelectionListener() {
                @Override
                public void onSourceSelected(StatsSource source) {
                    setStatsSource(source);
                    loadPlayerData();
                    refreshViews();
                }
            };
            dialog.show(StatsSource.fromLabel(selectedSource));
        } catch (Exception ex) {

        }
    }

    /**
     * Returns true only when selectedSource matches, ignoring case, the toString() of one of
     * StatsSource.listAll(). A null or empty selection, no match, or an exception all give false.
     */
    private boolean isValidSource() {
        try {
            if (this.selectedSource == null || this.selectedSource.isEmpty()) {
                return false;
            }

            List<StatsSource> availableSources = StatsSource.listAll();
            for (StatsSource source : availableSources) {
                if (this.selectedSource.equalsIgnoreCase(source.toString())) {
                    return true;
                }
            }
        } catch (Exception ex) {

        }

        return false;
    }

    /**
     * Rebuilds valueHistory from the fantasy_stats array of playerJson. Only the first entry whose
     * season_id equals the current season is read, and from its value_history.day_values only days
     * carrying a non-null value are kept. The list is cleared first, so a missing playerJson, an
     * empty array or a season with no entry all leave the chart hidden on the next refresh.
     * Callers must run refreshViews afterwards for the chart to change.
     */
    private void loadValueHistory() {
        this.valueHistory.clear();

        if (this.playerJson == null) {
            return;
        }

        try {
            JSONArray fantaStats = this.playerJson.optJSONArray("fantasy_stats");
            if (fantaStats == null || fantaStats.length() == 0) {
                return;
            }

            List<JSONObject> daysWithValue = new ArrayList<>();

            // Get the values
            for (int i = 0; i < fantaStats.length(); i++) {
                JSONObject stat = fantaStats.getJSONObject(i);

                // An entry without season_id reads as 0 and so never matches a real season.
                int seasonId = stat.optInt("season_id", 0);
                if (seasonId != this.season) {
                    continue;
                }

                // getJSONObject and getJSONArray throw when the key is missing, which ends the
                // whole parse inside the catch below.
                JSONObject valueHistory = stat.getJSONObject("value_history");
                JSONArray dayValues = valueHistory.getJSONArray("day_values");
                for (int y = 0; y < dayValues.length(); y++) {
                    JSONObject day = dayValues.getJSONObject(y);

                    if (day.has("value") && !day.isNull("value")) {
                        daysWithValue.add(day);
                    }
                }

                // We found the object we were looking for, stop looping
                break;
            }

            // Days are collected in daysWithValue and published only after the season is fully parsed,
            // so a malformed day leaves the history empty rather than partial.
            if (!daysWithValue.isEmpty()) {
                this.valueHistory.addAll(daysWithValue);
            }
        } catch (Exception ex) {
            // Do nothing
        }
    }

    // Copies one InputStream to another
    private void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;

        // read returns -1 at the end of the stream. The buffer is never empty, so the > 0 test
        // stops the loop only at the end of input.
        while ((bytesRead = input.read(buffer)) > 0) {
            output.write(buffer, 0, bytesRead);
        }

        // Both streams are flushed and closed here, so callers must not use them after the copy.
        output.flush();
        output.close();
        input.close();
    }

    // Click listener for the favourite button
    private void toggleFavourite() {
        // Flips whether playerName is in the favourites string set and keeps isFavourite in step
        // with it. The stored set is copied into a new HashSet first, because the instance
        // returned by getStringSet must not be modified in place. commit() writes synchronously
        // and reports success, so the local broadcast goes out only after the new set has been
        // persisted.
        try {
            if (this.playerName == null || this.playerName.isEmpty()) {
                return;
            }

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
            SharedPreferences.Editor editor = sharedPref.edit();

            Set<String> favPlayers = sharedPref.getStringSet(getPackageName() + ".favorites", null);
            if (favPlayers == null) {
                favPlayers = new HashSet<>();
            } else {
                favPlayers = new HashSet<>(favPlayers);
            }

            // Check if adding or removing a favorite
            if (favPlayers.contains(this.playerName)) {
                // Removing from favorites

                // Removing the player from the set
                favPlayers.remove(this.playerName);

                //Log a new Analytics event
                AnalyticsHelper.logEvent("RemovedFromFavorites");

                this.isFavourite = false;
            } else {
                // Adding to favorites

                // Adding the player to the set
                favPlayers.add(this.playerName);

                //Log a new Analytics event
                AnalyticsHelper.logEvent("AddedToFavorites");

                // Set the current state of the button
                this.isFavourite = true;
            }

            editor.putStringSet(getPackageName() + ".favorites", favPlayers);
            boolean bSuccess = editor.commit();

            if (bSuccess) {
                broadcastFavouriteChange();
            }
        } catch (Exception ex) {

        }
    }

    // Class that holds the mark/count pair for the marks chart list
    private class MarkBucket {
        /**
         * The mark value of one bar in the marks histogram. bindCapsChart matches buckets by exact
         * double equality on it, and count is how many played days had that mark.
         */
        private Double mark;
        private Integer count;

        public MarkBucket(Double mark, Integer count) {
            this.mark = mark;
            this.count = count;
        }

        // Getters

        public Double getMark() {
            return mark;
        }

        public Integer getCount() {
            return count;
        }

        // Setters

        public void setCount(Integer count) {
            this.count = count;
        }
    }

    // Sets a percentage view element
    private void setPercentText(TextView view, double perc, String label) {
        // Prints one decimal and then the upper-cased label. For example, 34.21 with "Subentrato"
        // gives "34.2% - SUBENTRATO". String.format uses the default locale, so the decimal
        // separator follows the device settings.
        try {
            view.setText(String.format("%.01f%% - %s", perc, label.toUpperCase()));
        } catch (Exception ex) {

        }
    }

    // Sets up a chart that represent the percentages of caps played
    private void setupCapsChart(
            PieChart chart,
            int stays,
            int notPlayed,
            int enters,
            int outs,
            int days,
            TextView stayText,
            TextView enterText,
            TextView outText,
            TextView satText
    ) {
        // Draws a four-slice donut from the raw counts, with percentage mode on so the library
        // scales the slices itself. The four text rows are computed separately with percentOf
        // against days, which bindCapsChart passes as the total row count, placeholders included.
        try {
            // Options that every chart will use
            chart.setBackgroundColor(Color.TRANSPARENT);
            chart.setDescription(null);
            chart.setContentDescription("");
            chart.setNoDataText("");
            chart.setTransparentCircleRadius(0f);
            chart.setHoleRadius(70f);
            chart.getLegend().setEnabled(false);
            chart.setUsePercentValues(true);
            chart.setDrawEntryLabels(false);

            // Adding the values to be charted
            List<PieEntry> entries = new ArrayList<>();
            // The entry order fixes the colours: entry 0 takes the first colour set below, entry 1
            // the second, and so on. Changing either order alone mislabels the slices.
            entries.add(new PieEntry(stays));
            entries.add(new PieEntry(enters));
            entries.add(new PieEntry(outs));
            entries.add(new PieEntry(notPlayed));

            PieDataSet dataSet = new PieDataSet(entries, "Dataset");
            dataSet.setDrawValues(false);

            // Colors
            // Green: Stays on pitch
            // Blue: Enters from bench
            // Gray: Goes out of match
            // Red: Doesn't play
            dataSet.setColors(
                    ContextCompat.getColor(this, R.color.fmgreen),
                    ContextCompat.getColor(this, R.color.newStatsValueBlue),
                    ContextCompat.getColor(this, R.color.newStatsTitleGray),
                    ContextCompat.getColor(this, R.color.red)
            );
            PieData data = new PieData(dataSet);

            chart.setData(data);
            // Touch is disabled so the donut cannot be rotated or highlighted.
            chart.setTouchEnabled(false);
            chart.invalidate(); // refresh
            chart.setVisibility(View.VISIBLE);

            // For example, with days = 38 and stays = 13, the result is 13 / 38 * 100 = 34.21,
            // which shows as 34.2%.
            double stayPerc = this.percentOf(stays, days);
            setPercentText(stayText, stayPerc, "Sempre in campo");

            double enterPerc = this.percentOf(enters, days);
            setPercentText(enterText, enterPerc, "Subentrato");

            double outPerc = this.percentOf(outs, days);
            setPercentText(outText, outPerc, "Sostituito");

            double satPerc = this.percentOf(notPlayed, days);
            setPercentText(satText, satPerc, "Non giocate");
        } catch (Exception ex) {

        }
    }

    /**
     * Returns value as a percentage of total, or 0 when either argument is zero or negative, which
     * also covers a total of zero. For example, 4 of 38 gives 10.526..., printed as 10.5 by
     * setPercentText.
     */
    private double percentOf(int value, int total) {
        if (value <= 0 || total <= 0) {
            return 0f;
        }

        return ((double) value / (double) total) * 100f;
    }

    // Configures the marks list chart
    private void setupMarksChart(BarChart chart, final List<MarkBucket> markList) {
        // Builds a histogram of how often each mark occurred, with one bar per bucket in list
        // order and the bar height equal to the count. The x value is the list position, so the
        // list must already be sorted, as bindCapsChart does. A null or empty list returns before
        // any styling, which leaves the chart invisible as bindCapsChart set it.
        try {
            if (markList == null || markList.isEmpty()) {
                return;
            }
            chart.setAutoScaleMinMaxEnabled(true);
            chart.setDrawGridBackground(false);
            chart.setDrawBorders(false);
            chart.setDescription(null);
            chart.setContentDescription("");
            chart.setNoDataText("Nessun dato disponibile");
            chart.setNoDataTextColor(ContextCompat.getColor(this, R.color.newStatsTitleGray));
            chart.setNoDataTextTypeface(MyApplication.getTypeface("AkrobatBold"));
            chart.getLegend().setEnabled(false);

            // Y AXIS
            YAxis yAxis = chart.getAxisLeft();
            yAxis.setDrawLimitLinesBehindData(true);
            yAxis.setAxisMinimum(0);
            yAxis.setLabelCount(5, true);
            yAxis.setValueFormatter(new IntegerAxisFormatter());
            yAxis.setDrawGridLines(false);
            yAxis.setDrawAxisLine(false);
            yAxis.setDrawLabels(true);
            yAxis.setTextSize(12);
            yAxis.setTextColor(ContextCompat.getColor(this, R.color.newStatsTitleGray));
            yAxis.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            chart.getAxisRight().setEnabled(false);

            // X AXIS
            List<BarEntry> dataVals = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            Double curMark;
            Integer curCount;

            for (int i = 0; i < markList.size(); ++i) {
                MarkBucket markBucket = markList.get(i);

                curMark = markBucket.getMark();
                curCount = markBucket.getCount();

                if (curMark == null) {
                    curMark = 0.0;
                }
                if (curCount == null) {
                    curCount = 0;
                }

                // bindCapsChart maps missing or non-positive marks to 0.5, so any bucket at or
                // below 0.5 is labelled SV. Other marks print as an integer when whole (6.0 gives
                // "6") or with one decimal (6.5 gives "6.5").
                if (curMark <= 0.5) {
                    labels.add("SV");
                } else {
                    boolean isInt = curMark == curMark.intValue();
                    labels.add(isInt ? String.format("%d", curMark.intValue()) : String.format("%.01f", curMark));
                }

                // The x value is the bucket index, which LabelAxisFormatter later turns back into
                // the label at that index.
                dataVals.add(new BarEntry(i, curCount.floatValue()));
            }

            LabelAxisFormatter formatter = new LabelAxisFormatter();
            formatter.setLabels(labels);

            if (!labels.isEmpty()) {
                // The label count is forced to one more than the number of buckets. Positions past
                // the last bucket get an empty string from LabelAxisFormatter.
                chart.getXAxis().setLabelCount(labels.size() + 1, true);
            }
            chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            chart.getXAxis().setDrawAxisLine(true);
            chart.getXAxis().setDrawLabels(true);
            chart.getXAxis().setDrawGridLines(false);
            chart.getXAxis().setTextSize(12);
            chart.getXAxis().setTextColor(ContextCompat.getColor(this, R.color.newStatsTitleGray));
            chart.getXAxis().setTypeface(MyApplication.getTypeface("AkrobatBold"));
            chart.setExtraBottomOffset(4);
            chart.getXAxis().setCenterAxisLabels(true);
            chart.getXAxis().setGranularity(1f);
            chart.getXAxis().setGranularityEnabled(true);
            chart.getXAxis().setValueFormatter(formatter);

            BarDataSet dataSet = new BarDataSet(dataVals, "Voto");
            dataSet.setDrawValues(false);
            dataSet.setColor(ContextCompat.getColor(this, R.color.fmgreen));

            chart.setTouchEnabled(false);
            chart.setDragEnabled(false);
            chart.setScaleEnabled(false);
            chart.setNestedScrollingEnabled(false);

            if (dataVals.size() > 0) {
                BarData barData = new BarData(dataSet);
                barData.setDrawValues(false);

                chart.setData(barData);
                // Each unit slot is a quarter filled by its bar, which leaves wide gaps between
                // the single-series bars.
                chart.getBarData().setBarWidth(0.25f);
                chart.invalidate(); // refresh
            }

            chart.setVisibility(View.VISIBLE);
        } catch (Exception ex) {

        }
    }

    // Load the player stats and caps for the selected season and source
    private void loadPlayerData() {
        // Reloads playerStats, playerId, dayValues and matchCount for the current season and
        // selectedSource, then pads dayValues to one row per matchday. The steps run in this order
        // because the marks history is looked up by the id read from the stats, and ensureDayRows
        // needs both dayValues and matchCount. If the stats lookup leaves playerStats null,
        // reading the id throws and the later steps are skipped, so matchCount stays 0 and
        // dayValues stays empty.
        try {
            // The repository queries receive the source in lower case, while the preference and
            // the field keep the StatsSource.toString() form.
            String source = this.selectedSource.toLowerCase();

            // Reset the values and stats, just to be sure
            this.matchCount = 0;
            this.dayValues = new ArrayList<>();
            this.updatePlayerStats(TeamRepository.getPlayerHomeAwayStats(playerName, source, this.season));

            // Store the player id
            Integer pid = this.playerStats.getAsInteger("id");
            // When the row has no id, playerId keeps its previous value instead of being cleared.
            if (pid != null) {
                this.playerId = pid;
            }

            // Fetch the player caps
            List<ContentValues> dayValues = TeamRepository.getPlayerMarksHistory(pid, this.season, source);
            if (dayValues != null && !dayValues.isEmpty()) {
                this.dayValues.addAll(dayValues);
            }

            // Stores the number of days of the specified season
            this.matchCount = TeamRepository.getLastDay(this.season);

            // After a reset, fill in the empty matches
            this.ensureDayRows();
        } catch (Exception ex) {

        }
    }

    /**
     * Scans dayValues for a row whose day key equals dayNumber and returns true on the first
     * match. Empty rows and rows without a day are skipped. Any other outcome, including an
     * exception raised during the scan, returns false. ensureDayRows uses this to find the
     * matchdays that have no row yet.
     */
    private boolean hasDayValue(int dayNumber) {
        try {
            for (int i = 0; i <= this.dayValues.size(); ++i) {
                ContentValues day = this.dayValues.get(i);
                if (day == null || day.size() == 0) {
                    continue;
                }

                Integer dayId = day.getAsInteger("day");
                if (dayId == null) {
                    continue;
                }

                // dayId is an Integer and dayNumber an int, so dayId is unboxed and the two are
                // compared by value, not by reference.
                if (dayId == dayNumber) {
                    return true;
                }
            }
        } catch (Exception ex) {

        }

        return false;
    }

    /**
     * Returns a new list of the rows with more than one key. Placeholder rows from ensureDayRows
     * hold only the day, so they are left out. The result is what the all-matches sheet lists.
     */
    private List<ContentValues> getPlayedMatches() {
        List<ContentValues> matches = new ArrayList<>();

        try {
            if (this.dayValues == null || this.dayValues.isEmpty()) {
                return matches;
            }

            for (ContentValues day : this.dayValues) {
                if (day == null || day.size() <= 1) {
                    continue;
                }

                matches.add(day);
            }
        } catch (Exception ex) {

        }

        return matches;
    }

    /**
     * Builds a start/end label with a two-digit end year. Season 2025 gives 2025 + 1 - 2000 = 26,
     * so "2025/26", and %02d turns 2008 into "2008/09".
     */
    private String seasonLabel() {
        String label = "";

        try {
            label = String.format("%d/%02d", this.season, this.season + 1 - 2000);
        } catch (Exception ex) {

        }

        return label;
    }

    /**
     * Uses the same format as seasonLabel for each entry, in the order of the seasons list.
     */
    private List<String> getSeasonLabels() {
        List<String> list = new ArrayList<String>();

        try {
            if (this.seasons == null || this.seasons.isEmpty()) {
                return list;
            }

            for (int i = 0; i < this.seasons.size(); ++i) {
                Integer sCode = this.seasons.get(i);
                String label = String.format("%d/%02d", sCode, sCode + 1 - 2000);
                list.add(label);
            }
        } catch (Exception ex) {

        }

        return list;
    }

    /**
     * Returns the short code of the StatsSource matching selectedSource, for the action-bar source
     * button. It is empty when nothing is selected or fromLabel finds no match.
     */
    private String getSourceLabel() {
        String label = "";

        try {
            if (this.selectedSource == null || this.selectedSource.isEmpty()) {
                return label;
            }

            StatsSource source = StatsSource.fromLabel(this.selectedSource);
            if (source != null) {
                label = source.getShortCode();
            }
        } catch (Exception ex) {

        }

        return label;
    }

    // Reads the incoming intent data
    private void readIntentExtras(Intent intent) {
        // The name extra takes precedence over player: when name is present the method returns
        // before reading player. playerName stays null only if neither extra is set, and onCreate
        // then closes the screen. hideFavourite defaults to false, which keeps the star visible.
        try {
            this.hideFavourite = intent.getBooleanExtra("hideFavourite", false);

            String name = intent.getStringExtra("name");
            if (name != null) {
                this.playerName = name;
                return;
            }

            name = intent.getStringExtra("player");
            if (name != null) {
                this.playerName = name;
            }
        } catch (Exception ex) {

        }
    }

    // Updates the player stats informations
    private void updatePlayerStats(ContentValues stats) {
        // The first assignment takes stats as given, even null. After that, an empty or null
        // result is replaced by a row holding only role, name and id, so the header still shows
        // the player and the next loadPlayerData can still read the id. For example, switching to
        // a season with no stats keeps the name but blanks the averages and counters.
        try {
            if (this.playerStats == null || this.playerStats.size() == 0) {
                // The player stats haven't been set yet
                this.playerStats = stats;
                return;
            }

            if (stats == null || stats.size() == 0) {
                // For whatever reason the stats are null, reset the current ones
                ContentValues basicStats = new ContentValues();
                basicStats.put("role", this.playerStats.getAsString("role"));
                basicStats.put("name", this.playerStats.getAsString("name"));
                basicStats.put("id", this.playerStats.getAsInteger("id"));

                this.playerStats = basicStats;
                return;
            }

            this.playerStats = stats;
        } catch (Exception ex) {

        }
    }

    // Ensures that the dayValues list always has up-to-date entries
    private void ensureDayRows() {
        // Makes dayValues line up with matchdays 1 to matchCount, so the grid and the charts show
        // one entry per day, played or not. A placeholder row carries only the day key. A list
        // that already has matchCount rows or more is left unchanged.
        try {
            if (this.matchCount <= 0) {
                // We proceed with an empty valued list
                this.dayValues = new ArrayList<>();
                return;
            }

            if (this.dayValues.isEmpty()) {
                // The list is empty, let's create a set of empty entries
                for (int i = 1; i <= this.matchCount; ++i) {
                    ContentValues row = new ContentValues();
                    row.put("day", i);

                    this.dayValues.add(row);
                }
                return;
            }

            // Missing days are inserted in ascending order at index day - 1, which lines up when
            // the existing rows are sorted by day. For example, with matchCount 5 and rows for
            // days 1, 2 and 4, toAdd is [3, 5]: day 3 goes to index 2, giving 1, 2, 3, 4, and then
            // day 5 goes to index 4, giving 1 to 5.
            if (this.dayValues.size() < this.matchCount) {
                // We have less entries than necessary, let's create an empty
                // one
                List<Integer> toAdd = new ArrayList<>();
                for (int i = 1; i <= this.matchCount; ++i) {
                    boolean bFound = this.hasDayValue(i);
                    if (!bFound) {
                        // The entry doesn't exist yet
                        toAdd.add(i);
                    }
                }
                for (Integer dayNumber : toAdd) {
                    ContentValues row = new ContentValues();
                    row.put("day", dayNumber);

                    this.dayValues.add(dayNumber - 1, row);
                }
            }
        } catch (Exception ex) {
            Log.e("error", ex.getLocalizedMessage());
        }
    }

    // Updates the scope buttons state, based on the currently selected scope
    private void updateScopeButtons() {
        // Exactly one of the three buttons ends up selected, white-texted and not clickable, and
        // the other two clickable in the primary colour. Tapping the active scope again therefore
        // does nothing.
        try {
            if (this.selectedScope == VenueFilter.total) {
                this.selectorTotal.setSelected(true);
                this.selectorHome.setSelected(false);
                this.selectorAway.setSelected(false);

                this.selectorTotal.setClickable(false);
                this.selectorHome.setClickable(true);
                this.selectorAway.setClickable(true);

                this.selectorTotal.setTextColor(ContextCompat.getColor(this, R.color.white));
                this.selectorHome.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                this.selectorAway.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            } else if (this.selectedScope == VenueFilter.home) {
                this.selectorTotal.setSelected(false);
                this.selectorHome.setSelected(true);
                this.selectorAway.setSelected(false);

                this.selectorTotal.setClickable(true);
                this.selectorHome.setClickable(false);
                this.selectorAway.setClickable(true);

                this.selectorTotal.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                this.selectorHome.setTextColor(ContextCompat.getColor(this, R.color.white));
                this.selectorAway.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            } else if (this.selectedScope == VenueFilter.away) {
                this.selectorTotal.setSelected(false);
                this.selectorHome.setSelected(false);
                this.selectorAway.setSelected(true);

                this.selectorTotal.setClickable(true);
                this.selectorHome.setClickable(true);
                this.selectorAway.setClickable(false);

                this.selectorTotal.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                this.selectorHome.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                this.selectorAway.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
        } catch (Exception ex) {

        }
    }

    // Sets all the view elements
    private void bindPlayerHeader() {
        // Clears the header fields and then fills them from playerStats, falling back to the
        // intent name when the stats have no name. It reads season and playerStats as they stand,
        // so it has to run after loadPlayerData.
        try {
            final String emptyQuote = "ND";

            CircleImageView playerImage = findViewById(R.id.playerImage);
            TextView playerName = findViewById(R.id.textName);
            TextView playerRole = findViewById(R.id.textRole);
            TextView playerQuote = findViewById(R.id.textQuote);
            CircleImageView teamImage = findViewById(R.id.teamImage);
            TextView titleText = findViewById(R.id.textSeasonStatsTitle);

            playerName.setText("");
            playerRole.setText("");
            playerQuote.setText("");
            // The end year is printed with plain %d, so season 2025 gives "2025/26".
            titleText.setText(String.format("STATISTICHE STAGIONE %d/%d", this.season, this.season + 1 - 2000));

            teamImage.setImageResource(R.drawable.empty_pixel);

            // Set the placeholder image for the player
            MyApplication.loadPlayerImage(playerImage, this.playerName, "", true);

            if (this.playerStats != null && this.playerStats.size() != 0) {
                // Fetch the player informations
                String role = this.playerStats.getAsString("role");
                String name = this.playerStats.getAsString("name");
                String team = this.playerStats.getAsString("team");

                // Set the player name
                if (name != null && !name.isEmpty()) {
                    playerName.setText(name.toUpperCase());
                } else {
                    playerName.setText(this.playerName.toUpperCase());
                }

                if (role == null) {
                    role = "";
                }
                playerRole.setText(role);
                // Any role code other than P, D, C or A keeps whatever background the view already
                // had.
                switch (role) {
                    case "P":
                        playerRole.setBackgroundResource(R.drawable.gk_small_background);
                        break;
                    case "D":
                        playerRole.setBackgroundResource(R.drawable.df_small_background);
                        break;
                    case "C":
                        playerRole.setBackgroundResource(R.drawable.md_small_background);
                        break;
                    case "A":
                        playerRole.setBackgroundResource(R.drawable.at_small_background);
                        break;
                }

                // Set the team image
                if (team != null && !team.isEmpty()) {
                    MyApplication.loadTeamLogo(teamImage, team);
                }

                // Set the quote
                if (this.season >= 2015) {
                    Double quote = this.playerStats.getAsDouble("value");

                    playerQuote.setText(quote == null || quote == 0 ? emptyQuote : String.format("%d", quote.intValue()));
                } else {
                    playerQuote.setText(emptyQuote);
                }
            } else {
                // All informations are missing, display at least the player's name
                playerName.setText(this.playerName.toUpperCase());
            }
        } catch (Exception ex) {

        }
    }

    // Sets average marks/fantamarks
    private void bindRatingsChart() {
        // Fills the two season averages and draws a grouped bar chart that has, for each matchday,
        // a mark bar, a short grey no-vote bar and a fantamark bar. When dayValues is empty the
        // chart stays invisible, while the averages are still taken from playerStats.
        try {
            final String slashValue = "SV";

            TextView fmText = findViewById(R.id.textPlayerFAVG);
            TextView markText = findViewById(R.id.textPlayerAVG);

            fmText.setText(slashValue);
            markText.setText(slashValue);

            BarChart marksChart = findViewById(R.id.daysChart);
            marksChart.setVisibility(View.INVISIBLE);

            if (this.playerStats != null) {
                // Set the average Fantamarks
                Double fmValue = this.playerStats.getAsDouble("fmarkavg");
                fmText.setText(fmValue == null || fmValue <= 0 ? slashValue : String.format("%.02f", fmValue));

                // Set the average Marks
                Double markValue = this.playerStats.getAsDouble("markavg");
                markText.setText(markValue == null || markValue <= 0 ? slashValue : String.format("%.02f", markValue));
            }

            if (this.dayValues == null || this.dayValues.isEmpty()) {
                // There are no marks to display
                return;
            }

            // Create a list with all the average values
            List<DayMark> marks = new ArrayList<>();
            for (ContentValues day : this.dayValues) {
                DayMark dayMark = new DayMark();

                Integer dayNumber = day.getAsInteger("day");
                dayMark.setDay(dayNumber == null ? 0 : dayNumber);

                // Placeholder rows, and played rows whose mark is zero or missing, both become a
                // grey bar 0.75 high. An unplayed day thus stays visible without looking like a
                // real mark.
                if (day.size() == 1) {
                    // Nothing is here, the player has no vote that day, so won't play
                    dayMark.setNoVote(0.75);
                    marks.add(dayMark);
                    continue;
                }

                Double mark = day.getAsDouble("mark");
                Double fMark = day.getAsDouble("fmark");

                if (mark == null) {
                    mark = 0d;
                }
                if (fMark == null) {
                    fMark = 0d;
                }

                if (mark == 0) {
                    dayMark.setNoVote(0.75);
                    marks.add(dayMark);
                } else {
                    dayMark.setMark(mark);
                    dayMark.setFantaMark(fMark);

                    marks.add(dayMark);
                }
            }

            // The secure minimum is 6
            double maxY = 6d;

            // The three lists grow together: every day adds one entry to each list, using zero
            // where that bar does not apply, so the bar groups stay aligned day by day.
            ArrayList<BarEntry> entriesMarks = new ArrayList<>();
            ArrayList<BarEntry> entriesFantamarks = new ArrayList<>();
            ArrayList<BarEntry> entriesNoVotes = new ArrayList<>();
            ArrayList<String> xVals = new ArrayList<>();
            int count = 0;

            for (DayMark dayMark : marks) {
                count = dayMark.getDay();

                xVals.add(String.valueOf(count));

                Double noVote = dayMark.getNoVote();
                if (noVote != null) {
                    entriesMarks.add(new BarEntry(count, 0));
                    entriesFantamarks.add(new BarEntry(count, 0));
                    entriesNoVotes.add(new BarEntry(count, noVote.floatValue()));
                    continue;
                }

                Double mark = dayMark.getMark();
                Double fMark = dayMark.getFantaMark();

                if (mark == null) {
                    mark = 0d;
                }
                if (fMark == null) {
                    fMark = 0d;
                }

                if (mark > maxY) {
                    maxY = mark;
                }
                if (fMark > maxY) {
                    maxY = fMark;
                }

                entriesMarks.add(new BarEntry(count, mark.floatValue()));
                entriesFantamarks.add(new BarEntry(count, fMark.floatValue()));
                entriesNoVotes.add(new BarEntry(count, 0));
            }

            // Main dataset
            BarDataSet set = new BarDataSet(entriesMarks, "Voto");
            set.setColor(ContextCompat.getColor(this, R.color.fmgreen));
            set.setDrawValues(false);

            // Secondary dataset
            BarDataSet setfmark = new BarDataSet(entriesFantamarks, "Fantavoto");
            setfmark.setColor(ContextCompat.getColor(this, R.color.newStatsValueBlue));
            setfmark.setDrawValues(false);

            // 0.75 dataset
            BarDataSet setNoVote = new BarDataSet(entriesNoVotes, "Senza voto");
            setNoVote.setColor(ContextCompat.getColor(this, R.color.grayScoreColor));
            setNoVote.setDrawValues(false);

            // The order of the data sets sets the order of the bars inside each group: mark, then
            // no-vote, then fantamark.
            BarData data = new BarData(set, setNoVote, setfmark);
            data.setValueTypeface(MyApplication.getTypeface("AkrobatBold"));
            data.setValueTextSize(12f);
            data.setValueTextColor(ContextCompat.getColor(this, R.color.grayScoreColor));

            marksChart.setDescription(null);
            marksChart.setContentDescription("");
            marksChart.setPinchZoom(false);
            marksChart.setDrawBarShadow(false);
            marksChart.getAxisRight().setEnabled(false);
            marksChart.getLegend().setEnabled(false);
            marksChart.setExtraBottomOffset(2f);

            // X AXIS
            marksChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            marksChart.getXAxis().setDrawAxisLine(true);
            marksChart.getXAxis().setDrawLabels(true);
            marksChart.getXAxis().setDrawGridLines(true);
            marksChart.getXAxis().setGranularity(1f);
            marksChart.getXAxis().setCenterAxisLabels(true);
            marksChart.getXAxis().setTextSize(12);
            marksChart.getXAxis().setTextColor(ContextCompat.getColor(this, R.color.newStatsTitleGray));
            marksChart.getXAxis().setTypeface(MyApplication.getTypeface("AkrobatBold"));
            DayNumberAxisFormatter xAxisFormatter = new DayNumberAxisFormatter();
            marksChart.getXAxis().setValueFormatter(xAxisFormatter);

            // Y AXIS
            YAxis yAxis = marksChart.getAxisLeft();
            yAxis.setAxisMinimum(0);
            yAxis.setSpaceTop(0.05f);
            yAxis.setDrawGridLines(true);
            yAxis.setDrawAxisLine(true);
            yAxis.setDrawLabels(true);
            yAxis.setTextSize(12);
            yAxis.setGridColor(ContextCompat.getColor(this, R.color.palegray));
            yAxis.setValueFormatter(new IntegerAxisFormatter());
            yAxis.setTextColor(ContextCompat.getColor(this, R.color.newStatsTitleGray));
            yAxis.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            int groupCount = xVals.size();

            // Add the data and set the data bar width
            marksChart.setData(data);
            // With bar width 0.15, bar space 0.10 and group space 0.25, one group spans 3 * (0.15
            // + 0.10) + 0.25 = 1.0. The x axis therefore runs from 0 to groupCount, so 38 days
            // give an axis from 0 to 38.
            marksChart.getBarData().setBarWidth(0.15f);
            marksChart.getXAxis().setAxisMinimum(0f);
            marksChart.getXAxis().setAxisMaximum(marksChart.getBarData().getGroupWidth(0.25f, 0.10f) * groupCount + 0f);
            // groupBars rewrites each entry's x from its position in the set, so the day numbers
            // stored in the entries only order them. DayNumberAxisFormatter then labels group
            // position 0 as day 1.
            marksChart.groupBars(0, 0.25f, 0.10f);
            // At most five groups are visible at a time. The chart scrolls horizontally and opens
            // at the first day.
            marksChart.setVisibleXRangeMaximum(5);
            marksChart.moveViewToX(0f);

            marksChart.invalidate(); // refresh
            marksChart.setVisibility(View.VISIBLE);
        } catch (Exception ex) {

        }
    }

    // Sets caps/marks chart
    private void bindCapsChart() {
        // Counts played, entered, exited and unplayed days over dayValues, builds mark buckets
        // from the played rows, and hands both to setupCapsChart and setupMarksChart. Both charts
        // and the four legend icons start hidden and appear only when playerStats and dayValues
        // are both non-empty.
        try {
            // Caps view
            final PieChart chart = findViewById(R.id.capsChart);
            chart.setVisibility(View.INVISIBLE);

            final BarChart marksChart = findViewById(R.id.marksChart);
            marksChart.setVisibility(View.INVISIBLE);

            TextView stayText = findViewById(R.id.textCapsAlways);
            TextView enterText = findViewById(R.id.textCapsEnters);
            TextView outText = findViewById(R.id.textCapsExits);
            TextView satText = findViewById(R.id.textCapsNotPlayed);

            View stayIcon = findViewById(R.id.iconCapsAlways);
            View enterIcon = findViewById(R.id.iconCapsEnters);
            View outIcon = findViewById(R.id.iconCapsExits);
            View satIcon = findViewById(R.id.iconCapsNotPlayed);

            stayText.setText(" ");
            enterText.setText(" ");
            outText.setText(" ");
            satText.setText(" ");

            stayIcon.setVisibility(View.INVISIBLE);
            enterIcon.setVisibility(View.INVISIBLE);
            outIcon.setVisibility(View.INVISIBLE);
            satIcon.setVisibility(View.INVISIBLE);

            if (this.playerStats == null || this.playerStats.size() == 0) {
                // There are no informations to display
                return;
            }

            if (this.dayValues == null || this.dayValues.isEmpty()) {
                // There are no informations to display
                return;
            }

            stayIcon.setVisibility(View.VISIBLE);
            enterIcon.setVisibility(View.VISIBLE);
            outIcon.setVisibility(View.VISIBLE);
            satIcon.setVisibility(View.VISIBLE);

            // All the possible marks for this list
            List<MarkBucket> markList = new ArrayList<>();
            MarkBucket curBucket;

            // Stats formatting
            Integer enters;
            Integer outs;
            Integer played = 0;
            Integer entered = 0;
            Integer exited = 0;
            Integer notPlayed = 0;
            Integer enteredAndExited = 0;
            Double mark;

            // Each row is either a placeholder, counted as not played, or a played match. The
            // "always on pitch" slice passed to setupCapsChart is played - entered - exited. For
            // example, 20 played with 4 entries and 3 exits gives 13; a match with both an entry
            // and an exit is subtracted only once. Percentages are taken over dayValues.size(),
            // placeholders included.
            for (ContentValues day : this.dayValues) {
                if (day == null || day.size() <= 1) {
                    notPlayed++;
                    continue;
                }

                // The athlete has played this match
                played++;

                // Data logic
                enters = day.getAsInteger("enter");
                // enter and exit count only when they equal exactly 1. Null or any other value is
                // not counted as an entry or an exit.
                if (enters != null && enters == 1) {
                    entered++;
                }
                outs = day.getAsInteger("exit");
                if (outs != null && outs == 1) {
                    exited++;
                }
                if (enters != null && enters == 1 && outs != null && outs == 1) {
                    enteredAndExited++;
                }
                mark = day.getAsDouble(("mark"));
                if (mark == null) {
                    mark = 0d;

                }
                // A played row with a missing or non-positive mark is bucketed at 0.5, which
                // setupMarksChart labels SV.
                if (mark <= 0) {
                    mark = 0.5;
                }

                boolean bFound = false;
                Double rangeMark;

                // Check if the current mark has already been added to the list
                for (int c = 0; c < markList.size(); ++c) {
                    rangeMark = markList.get(c).getMark();
                    if (rangeMark <= 0) {
                        rangeMark = 0.5;
                    }

                    if (mark.doubleValue() == rangeMark.doubleValue()) {
                        // Mark found, add 1 to the count instead
                        Integer count = markList.get(c).getCount();
                        if (count == null) {
                            count = 0;
                        }

                        markList.get(c).setCount(count + 1);
                        bFound = true;

                        break;
                    }
                }

                if (!bFound) {
                    // Mark not found, create a new entry
                    curBucket = new MarkBucket(mark, 1);
                    markList.add(curBucket);
                }
            }

            // Sort the bucket list by mark
            Collections.sort(markList, new Comparator<MarkBucket>() {
                @Override
                public int compare(MarkBucket left, MarkBucket right) {
                    // Ascending order
                    return left.getMark().compareTo(right.getMark());
                }
            });

            // Populating the graphs
            this.setupCapsChart(
                    chart,
                    played - entered - exited + enteredAndExited,
                    notPlayed,
                    entered,
                    exited,
                    this.dayValues.size(),
                    stayText,
                    enterText,
                    outText,
                    satText
            );

            this.setupMarksChart(marksChart, markList);
        } catch (Exception ex) {

        }
    }

    // Sets the player stats
    private void bindStatsValues() {
        // Writes the averages, the count of marks and nine counters for the selected venue scope.
        // Total, home and away read the same keys with no suffix, _home or _away. Every field is
        // first reset to SV, 0 or blank, so an empty playerStats leaves a blank grid. For role P
        // the grid reads conceded goals, saved penalties and clean sheets instead of goals and
        // scored or missed penalties, and the captions change to match.
        try {
            final String slashValue = "SV";
            final String zeroValue = "0";

            TextView fmText = findViewById(R.id.textFM);
            TextView markText = findViewById(R.id.textAVG);
            TextView markNumText = findViewById(R.id.textWithmarks);

            TextView secondLabel1 = findViewById(R.id.textLabel2Row1);
            TextView firstLabel2 = findViewById(R.id.textLabel1Row2);
            TextView secondLabel2 = findViewById(R.id.textLabel2Row2);

            TextView firstValue1 = findViewById(R.id.textValue1Row1);
            TextView secondValue1 = findViewById(R.id.textValue2Row1);
            TextView thirdValue1 = findViewById(R.id.textValue3Row1);

            TextView firstValue2 = findViewById(R.id.textValue1Row2);
            TextView secondValue2 = findViewById(R.id.textValue2Row2);
            TextView thirdValue2 = findViewById(R.id.textValue3Row2);

            TextView firstValue3 = findViewById(R.id.textValue1Row3);
            TextView secondValue3 = findViewById(R.id.textValue2Row3);
            TextView thirdValue3 = findViewById(R.id.textValue3Row3);

            fmText.setText(slashValue);
            markText.setText(slashValue);
            markNumText.setText(zeroValue);

            firstValue1.setText(" ");
            secondValue1.setText(" ");
            thirdValue1.setText(" ");

            firstValue2.setText(" ");
            secondValue2.setText(" ");
            thirdValue2.setText(" ");

            firstValue3.setText(" ");
            secondValue3.setText(" ");
            thirdValue3.setText(" ");

            if (this.playerStats == null || this.playerStats.size() == 0) {
                // There are no informations to display
                return;
            }

            Double fmValue;
            Double markValue;
            Integer marksCount;
            Integer caps;
            Integer goals;
            Integer assists;
            Integer penalties;
            Integer csOrMpenalties;
            Integer yCards;
            Integer rCards;
            Integer enters;
            Integer exits;

            // Set the right captions for the athlete
            String role = this.playerStats.getAsString("role");

            if (role.equals("P")) {
                secondLabel1.setText("Gol subiti");
                firstLabel2.setText("Rigori parati");
                secondLabel2.setText("Clean sheet");
            } else {
                secondLabel1.setText("Gol");
                firstLabel2.setText("Rigori segnati");
                secondLabel2.setText("Rigori sbagliati");
            }

            if (this.selectedScope == VenueFilter.total) {
                // We are seeing the total caps stats
                fmValue = this.playerStats.getAsDouble("fmarkavg");
                markValue = this.playerStats.getAsDouble("markavg");
                marksCount = this.playerStats.getAsInteger("withmarks");

                // Both averages show SV when the mark average is not positive, even if a fantamark
                // average is present.
                fmText.setText(fmValue == null ? slashValue : (markValue > 0 ? String.format("%.02f", fmValue) : slashValue));
                markText.setText(markValue == null ? slashValue : (markValue > 0 ? String.format("%.02f", markValue) : slashValue));
                markNumText.setText(marksCount == null ? zeroValue : marksCount.toString());

                caps = this.playerStats.getAsInteger("caps");
                goals = role.equals("P") ? this.playerStats.getAsInteger("gotgoals") : this.playerStats.getAsInteger("goals");
                assists = this.playerStats.getAsInteger("assists");

                firstValue1.setText(caps == null ? zeroValue : String.valueOf(caps));
                secondValue1.setText(goals == null ? zeroValue : String.valueOf(goals));
                thirdValue1.setText(assists == null ? zeroValue : String.valueOf(assists));

                penalties = role.equals("P") ? this.playerStats.getAsInteger("spenalties") : this.playerStats.getAsInteger("penalties");
                csOrMpenalties = role.equals("P") ? this.playerStats.getAsInteger("cleansheet") : this.playerStats.getAsInteger("mpenalties");
                yCards = this.playerStats.getAsInteger("ycards");

                firstValue2.setText(penalties == null ? zeroValue : String.valueOf(penalties));
                secondValue2.setText(csOrMpenalties == null ? zeroValue : String.valueOf(csOrMpenalties));
                thirdValue2.setText(yCards == null ? zeroValue : String.valueOf(yCards));

                rCards = this.playerStats.getAsInteger("rcards");
                exits = this.playerStats.getAsInteger("exits");
                enters = this.playerStats.getAsInteger("enters");

                firstValue3.setText(rCards == null ? zeroValue : String.valueOf(rCards));
                secondValue3.setText(exits == null ? zeroValue : String.valueOf(exits));
                thirdValue3.setText(enters == null ? zeroValue : String.valueOf(enters));
            } else if (this.selectedScope == VenueFilter.home) {
                // We are seeing the home caps stats
                fmValue = this.playerStats.getAsDouble("fmarkavg_home");
                markValue = this.playerStats.getAsDouble("markavg_home");
                marksCount = this.playerStats.getAsInteger("withmarks_home");

                fmText.setText(fmValue == null ? slashValue : (markValue > 0 ? String.format("%.02f", fmValue) : slashValue));
                markText.setText(markValue == null ? slashValue : (markValue > 0 ? String.format("%.02f", markValue) : slashValue));
                markNumText.setText(marksCount == null ? zeroValue : marksCount.toString());

                caps = this.playerStats.getAsInteger("caps_home");
                goals = role.equals("P") ? this.playerStats.getAsInteger("gotgoals_home") : this.playerStats.getAsInteger("goals_home");
                assists = this.playerStats.getAsInteger("assists_home");

                firstValue1.setText(caps == null ? zeroValue : String.valueOf(caps));
                secondValue1.setText(goals == null ? zeroValue : String.valueOf(goals));
                thirdValue1.setText(assists == null ? zeroValue : String.valueOf(assists));

                penalties = role.equals("P") ? this.playerStats.getAsInteger("spenalties_home") : this.playerStats.getAsInteger("penalties_home");
                csOrMpenalties = role.equals("P") ? this.playerStats.getAsInteger("cleansheet_home") : this.playerStats.getAsInteger("mpenalties_home");
                yCards = this.playerStats.getAsInteger("ycards_home");

                firstValue2.setText(penalties == null ? zeroValue : String.valueOf(penalties));
                secondValue2.setText(csOrMpenalties == null ? zeroValue : String.valueOf(csOrMpenalties));
                thirdValue2.setText(yCards == null ? zeroValue : String.valueOf(yCards));

                rCards = this.playerStats.getAsInteger("rcards_home");
                exits = this.playerStats.getAsInteger("exits_home");
                enters = this.playerStats.getAsInteger("enters_home");

                firstValue3.setText(rCards == null ? zeroValue : String.valueOf(rCards));
                secondValue3.setText(exits == null ? zeroValue : String.valueOf(exits));
                thirdValue3.setText(enters == null ? zeroValue : String.valueOf(enters));
            } else if (this.selectedScope == VenueFilter.away) {
                // We are seeing the away caps stats
                fmValue = this.playerStats.getAsDouble("fmarkavg_away");
                markValue = this.playerStats.getAsDouble("markavg_away");
                marksCount = this.playerStats.getAsInteger("withmarks_away");

                fmText.setText(fmValue == null ? slashValue : (markValue > 0 ? String.format("%.02f", fmValue) : slashValue));
                markText.setText(markValue == null ? slashValue : (markValue > 0 ? String.format("%.02f", markValue) : slashValue));
                markNumText.setText(marksCount == null ? zeroValue : marksCount.toString());

                caps = this.playerStats.getAsInteger("caps_away");
                goals = role.equals("P") ? this.playerStats.getAsInteger("gotgoals_away") : this.playerStats.getAsInteger("goals_away");
                assists = this.playerStats.getAsInteger("assists_away");

                firstValue1.setText(caps == null ? zeroValue : String.valueOf(caps));
                secondValue1.setText(goals == null ? zeroValue : String.valueOf(goals));
                thirdValue1.setText(assists == null ? zeroValue : String.valueOf(assists));

                penalties = role.equals("P") ? this.playerStats.getAsInteger("spenalties_away") : this.playerStats.getAsInteger("penalties_away");
                csOrMpenalties = role.equals("P") ? this.playerStats.getAsInteger("cleansheet_away") : this.playerStats.getAsInteger("mpenalties_away");
                yCards = this.playerStats.getAsInteger("ycards_away");

                firstValue2.setText(penalties == null ? zeroValue : String.valueOf(penalties));
                secondValue2.setText(csOrMpenalties == null ? zeroValue : String.valueOf(csOrMpenalties));
                thirdValue2.setText(yCards == null ? zeroValue : String.valueOf(yCards));

                rCards = this.playerStats.getAsInteger("rcards_away");
                exits = this.playerStats.getAsInteger("exits_away");
                enters = this.playerStats.getAsInteger("enters_away");

                firstValue3.setText(rCards == null ? zeroValue : String.valueOf(rCards));
                secondValue3.setText(exits == null ? zeroValue : String.valueOf(exits));
                thirdValue3.setText(enters == null ? zeroValue : String.valueOf(enters));
            }
        } catch (Exception ex) {

        }
    }

    // Sets up the label list
    private void bindCapsList() {
        // Sizes a six-column grid with one card per dayValues row, and hides the whole card when
        // the season has no matchdays. The height of the list is set explicitly from the row count
        // instead of being left to the RecyclerView.
        try {
            LinearLayout capsCard = findViewById(R.id.layoutPlayerCaps);
            if (this.matchCount <= 0) {
                capsCard.setVisibility(View.GONE);
                return;
            }

            // Set up the caps count text
            TextView capsText = findViewById(R.id.textAllCaps);
            capsText.setClickable(true);
            capsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openMatchesDialog();
                }
            });

            // Set up the recyclerview
            RecyclerView list = findViewById(R.id.capsList);

            int capsPadding = 64;
            // For example, on a screen 392dp wide, 392 - 64 = 328dp is available, and (328 - 40) /
            // 6 = 48dp per card.
            int displaySpace = DimensionUtils.getScreenWidthDp() - capsPadding;

            list.setHasFixedSize(true);
            list.setLayoutManager(new GridLayoutManager(this, 6));

            int cardWidth = (displaySpace - 40) / 6;

            // Set the correct height for the list
            int rows = (this.dayValues.size() / 6);
            if (rows == 0) {
                rows = 1;
            }

            if (this.dayValues.size() > 6) {
                if (this.dayValues.size() % 6 > 0) {
                    ++rows;
                }
            }
            int cardHeight = rows * 44;

            ViewGroup.LayoutParams layoutParams = list.getLayoutParams();
            layoutParams.height = DimensionUtils.dpToPx(cardHeight);
            list.setLayoutParams(layoutParams);

            // CapsAdapter reads the activity's dayValues field directly, so it shows whatever that
            // field holds at the time each card binds.
            CapsAdapter adapter = new CapsAdapter(this, cardWidth);
            list.setAdapter(adapter);

            capsCard.setVisibility(View.VISIBLE);
        } catch (Exception ex) {

        }
    }

    // Sets the role label text
    private void bindRoleLabels() {
        // Sets three role-specific captions for the advanced stats box and wires its click to
        // showAdvancedStatsGate. The value fields are only blanked here. The role check ignores
        // case, and an unknown role leaves the captions empty.
        try {
            RelativeLayout advancedBox = findViewById(R.id.buttonAdvancedStats);

            TextView firstLabel1 = findViewById(R.id.textTitle1);
            TextView secondLabel1 = findViewById(R.id.textTitle2);
            TextView thirdLabel1 = findViewById(R.id.textTitle3);

            TextView firstValue1 = findViewById(R.id.textValue1);
            TextView secondValue1 = findViewById(R.id.textValue2);
            TextView thirdValue1 = findViewById(R.id.textValue3);

            firstLabel1.setText("");
            secondLabel1.setText("");
            thirdLabel1.setText("");

            firstValue1.setText(" ");
            secondValue1.setText(" ");
            thirdValue1.setText(" ");

            advancedBox.setOnClickListener(null);
            advancedBox.setClickable(true);
            advancedBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAdvancedStatsGate();
                }
            });

            if (this.playerStats == null || this.playerStats.size() == 0) {
                // There are no informations to display
                return;
            }

            // Set the correct captions for the athlete
            String role = this.playerStats.getAsString("role");
            if (role == null || role.isEmpty()) {
                return;
            }

            // The newline breaks each caption onto two lines, and the text is upper-cased, so a
            // goalkeeper's first caption reads PARATE above DECISIVE.
            String titleSpace = "\n";
            if (role.equalsIgnoreCase("P")) {
                firstLabel1.setText(
                        ("Parate" + titleSpace + "Decisive").toUpperCase()
                );
                secondLabel1.setText(
                        ("Dentro" + titleSpace + "area piccola").toUpperCase()
                );
                thirdLabel1.setText(
                        ("Fuori" + titleSpace + "area piccola").toUpperCase()
                );
            } else if (role.equalsIgnoreCase("D")) {
                firstLabel1.setText(
                        ("Duelli" + titleSpace + "aerei vinti").toUpperCase()
                );
                secondLabel1.setText(
                        ("Interventi" + titleSpace + "difensivi").toUpperCase()
                );
                thirdLabel1.setText(
                        ("Cross" + titleSpace + "riusciti").toUpperCase()
                );
            } else if (role.equalsIgnoreCase("C")) {
                firstLabel1.setText(
                        ("Palle" + titleSpace + "recuperate").toUpperCase()
                );
                secondLabel1.setText(
                        ("Tiri in porta").toUpperCase()
                );
                thirdLabel1.setText(
                        ("Pass. metà" + titleSpace + "campo avversaria").toUpperCase()
                );
            } else if (role.equalsIgnoreCase("A")) {
                firstLabel1.setText(
                        ("Tiri in porta").toUpperCase()
                );
                secondLabel1.setText(
                        ("Rigori" + titleSpace + "conquistati").toUpperCase()
                );
                thirdLabel1.setText(
                        ("Fuorigioco").toUpperCase()
                );
            }
        } catch (Exception ex) {

        }
    }

    // Sets up the player values history chart
    private void bindValuesChart() {
        // Plots valueHistory as a line of value against matchday, and hides the card when the
        // history is empty. The y axis is fixed from 0 to 50, and six days are visible at a time,
        // starting from the earliest.
        try {
            RelativeLayout valuesCard = findViewById(R.id.layoutPlayerValuesHistory);

            if (this.valueHistory == null || this.valueHistory.isEmpty()) {
                valuesCard.setVisibility(View.GONE);
                return;
            }

            LineChart valuesChart = findViewById(R.id.valuesHistoryChart);
            valuesChart.setVisibility(View.INVISIBLE);
            valuesChart.setDescription(null);
            valuesChart.setContentDescription("");
            valuesChart.setPinchZoom(false);
            valuesChart.getAxisRight().setEnabled(false);
            valuesChart.getLegend().setEnabled(false);
            valuesChart.setExtraBottomOffset(2f);

            List<String> xVals = new ArrayList<>();
            List<Entry> entries = new ArrayList<>();
            for (int i = 0; i < this.valueHistory.size(); ++i) {
                JSONObject dayValue = this.valueHistory.get(i);

                int day = dayValue.optInt("day", -1);
                // optInt returns -1 for a missing key, so such days are dropped by the check
                // below. It also truncates a decimal value, so 12.5 plots as 12.
                int value = dayValue.optInt("value", -1);
                if (day >= 0 && value >= 0) {
                    xVals.add(String.valueOf(day));
                    entries.add(new Entry(day, value));
                }
            }

            LineDataSet dataSet = new LineDataSet(entries, "");
            dataSet.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
            dataSet.setDrawFilled(false);
            dataSet.setMode(LineDataSet.Mode.LINEAR);
            dataSet.setLineWidth(2.5f);
            dataSet.setDrawCircleHole(false);
            dataSet.setHighlightEnabled(false);
            dataSet.setValueFormatter(new IntegerValueFormatter());
            dataSet.setDrawValues(true);
            dataSet.setValueTypeface(MyApplication.getTypeface("AkrobatBold"));
            dataSet.setValueTextSize(12f);
            dataSet.setValueTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            dataSet.setDrawCircles(true);
            dataSet.setCircleColor(ContextCompat.getColor(this, R.color.colorPrimary));
            dataSet.setCircleRadius(3f);

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet);
            LineData data = new LineData(dataSets);

            // X AXIS
            valuesChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            valuesChart.getXAxis().setDrawAxisLine(true);
            valuesChart.getXAxis().setDrawLabels(true);
            valuesChart.getXAxis().setDrawGridLines(false);
            valuesChart.getXAxis().setGranularityEnabled(true);
            valuesChart.getXAxis().setTextSize(12);
            valuesChart.getXAxis().setTextColor(ContextCompat.getColor(this, R.color.newStatsTitleGray));
            valuesChart.getXAxis().setTypeface(MyApplication.getTypeface("AkrobatBold"));
            valuesChart.getXAxis().setValueFormatter(new DayLabelAxisFormatter());
            valuesChart.getXAxis().setAxisLineColor(ContextCompat.getColor(this, R.color.palegray));

            // Y AXIS
            YAxis yAxis = valuesChart.getAxisLeft();
            yAxis.setAxisMinimum(0f);
            yAxis.setAxisMaximum(50f);
            yAxis.setSpaceTop(0.05f);
            yAxis.setDrawGridLines(true);
            yAxis.setDrawAxisLine(true);
            yAxis.setDrawLabels(true);
            yAxis.setTextSize(12);
            yAxis.setGridColor(ContextCompat.getColor(this, R.color.palegray));
            yAxis.setValueFormatter(new IntegerAxisFormatter());
            yAxis.setTextColor(ContextCompat.getColor(this, R.color.newStatsTitleGray));
            yAxis.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            yAxis.setAxisLineColor(ContextCompat.getColor(this, R.color.palegray));

            valuesChart.setData(data);
            valuesChart.setVisibleXRangeMaximum(6);
            valuesChart.moveViewToX(0f);

            valuesChart.invalidate(); // refresh
            valuesChart.setVisibility(View.VISIBLE);
            valuesCard.setVisibility(View.VISIBLE);
        } catch (Exception ex) {

        }
    }

    // Refresh the UI elements manually
    private void refreshViews() {
        // Rebinds every section from the current fields. It reads but never loads data, so callers
        // run loadPlayerData or loadValueHistory first. Each bind method catches its own
        // exceptions, so one failing section does not stop the others.
        try {
            this.bindPlayerHeader();
            this.bindStatsValues();
            this.bindRoleLabels();
            this.bindCapsList();
            this.bindCapsChart();
            this.bindRatingsChart();
            this.bindValuesChart();
        } catch (Exception ex) {

        }
    }

    // Fetches the player details, then reloads the values history
    private void fetchPlayerDetails() {
        // Sends one request for the player's details, from onCreate. On a 200 response with a
        // non-null player object, it stores that object in playerJson, parses the current season's
        // values and redraws. Later season changes reuse the stored object. A failure changes
        // nothing, so playerJson stays null and the values card stays hidden.
        try {
            if (this.playerName == null || this.playerName.isEmpty()) {
                return;
            }

            ApiClient.getPlayerDetails(this.playerName, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    isDestroyed();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (isDestroyed()) return;
                        if (statusCode != HttpURLConnection.HTTP_OK) return;

                        if (response.has("player") && !response.isNull("player")) {
                            playerJson = response.optJSONObject("player");
                            loadValueHistory();
                            refreshViews();
                        }
                    } catch (Exception ex) {

                    }
                }
            });
        } catch (Exception ex) {

        }
    }

    // Sets the current season
    private void setSeason(int season) {
        // invalidateOptionsMenu makes onPrepareOptionsMenu run again, which refreshes the season
        // label in the action bar.
        try {
            this.season = season;
            this.invalidateOptionsMenu();
        } catch (Exception ex) {

        }
    }

    // Sets the current source
    private void setStatsSource(StatsSource source) {
        // Stores the source in the same toString form that isValidSource compares. The preference
        // is not rewritten here, so the next opening of the screen starts from the stored source.
        try {
            this.selectedSource = source.toString();
            this.invalidateOptionsMenu();
        } catch (Exception ex) {

        }
    }

    // Sets the current scope
    private void setVenueFilter(VenueFilter scope) {
        // Only the stats grid depends on the scope, so it is the only section rebound here.
        try {
            this.selectedScope = scope;
            this.updateScopeButtons();
            this.bindStatsValues();
        } catch (Exception ex) {

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_stats_detail, menu);

        // Returning true shows the menu. Its action views get their text and listeners in
        // onPrepareOptionsMenu.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is invalidated. The season and source labels and the star icon
        // are rebuilt from the current fields, and the click listeners are attached again every
        // time. The favourite item is hidden when the intent asked for it.
        try {
            // Setting the season item button
            LinearLayout seasonLayout = (LinearLayout) menu.findItem(R.id.season).getActionView();
            TextView seasonText = seasonLayout.findViewById(R.id.seasonText);
            seasonText.setText(this.seasonLabel());

            seasonLayout.setClickable(true);
            seasonLayout.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSeasonDialog();
                        }
                    }
            );

            // Setting the source item button
            LinearLayout sourceLayout = (LinearLayout) menu.findItem(R.id.source).getActionView();
            TextView sourceText = sourceLayout.findViewById(R.id.sourceText);
            sourceText.setText(this.getSourceLabel());

            sourceLayout.setClickable(true);
            sourceLayout.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSourceDialog();
                        }
                    }
            );

            final MenuItem favItem = menu.findItem(R.id.favourites);
            final FrameLayout rootView = (FrameLayout) favItem.getActionView();
            final ImageButton favBtn = (ImageButton) rootView.findViewById(R.id.favouriteButton);

            if (this.hideFavourite) {
                // Hide the favorites icon
                favItem.setVisible(false);
            }

            if (!this.isFavourite) {
                // SET HOLLOW STAR
                favBtn.setImageResource(R.drawable.baseline_star_border_24);
            } else {
                // SET SOLID STAR
                favBtn.setImageResource(R.drawable.baseline_star_24);
            }
            // The click handler toggles the favourite and repaints the star at once, without
            // invalidating the menu.
            favBtn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleFavourite();
                            if (!isFavourite) {
                                // SET HOLLOW STAR
                                favBtn.setImageResource(R.drawable.baseline_star_border_24);
                            } else {
                                // SET SOLID STAR
                                favBtn.setImageResource(R.drawable.baseline_star_24);
                            }
                        }
                    }
            );
        } catch (Exception e) {

        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Opens the advanced stats if unlocked, otherwise shows the promo
    private void showAdvancedStatsGate() {
        // Opens advanced stats at once when the feature is owned or a rewarded video was already
        // completed on this screen, and otherwise shows the Master Pack prompt.
        try {
            boolean hasRemovedAds = this.advancedUnlocked || MyApplication.hasFeature("advanced_stats_2025");

            if (hasRemovedAds) {
                // Open the stats without the video promo
                this.loadAdvancedStats();
                return;
            }

            PremiumPromptBuilder build = new PremiumPromptBuilder("DIVENTA UN\nFANTALLENATORE PRO");
            build.setSubtitle("SBLOCCA LE STATISTICHE AVANZATE");
            build.setMessage("Grazie al Master Pack potrai accedere a tutte le Statistiche Avanzate e non commettere errori nello schieramento della formazione");
            build.setPrimaryButtonText("PROVA GRATIS IL MASTER PACK");
            build.setSeparatorText("OPPURE");
            build.setSecondaryButtonText("GUARDA UN VIDEO PUBBLICITARIO");

            PromoDialog promo = new PromoDialog(this, build, new PromoDialog.PremiumPromptListener() {
                @Override
                public void onPrimaryClick() {
                    try {
                        // Opens the purchase flow. The gate is not re-checked here, so a completed
                        // purchase takes effect on the next tap.
                        MyApplication.openInAppPurchaseDirect(NewStatsDetailActivity.this, true);
                    } catch (Exception ex) {

                    }
                }

                @Override
                public void onSecondaryClick() {
                    try {
                        RewardedAdManager.getInstance().showRewardedVideo(NewStatsDetailActivity.this, "Statistiche", new RewardedAdManager.RewardCallback() {
                            @Override
                            public void onComplete() {
                                if (isDestroyed()) return;
                                Log.d("Ads", "Earned reward for Advanced Stats");
                                advancedUnlocked = true;
                                loadAdvancedStats();
                            }

                            @Override
                            public void onError(int errorCode) {
                                if (isDestroyed()) return;
                                // Any error other than a network error still unlocks and loads the
                                // stats. A network error leaves them locked.
                                if (!RewardedAdManager.isNetworkError(errorCode)) { advancedUnlocked = true; loadAdvancedStats(); }
                            }
                        });
                        // The event is logged as soon as the video is requested, before any
                        // callback reports whether it finished.
                        AnalyticsHelper.logEvent("UnlockedAdvancedStats");
                    } catch (Exception ex) {

                    }
                }
            });
            promo.show();
        } catch (Exception ex) {

        }
    }

    // Load the more advanced stats about the player
    private void loadAdvancedStats() {
        // Fetches advanced stats for this single player behind a modal progress dialog and opens
        // them in AdvancedStatsDialog. The response must hold a stats object keyed by playerName,
        // and anything else shows the generic error toast. Both callbacks return first when the
        // activity is destroyed, and otherwise dismiss the progress dialog before anything else.
        try {
            if (this.playerName == null || this.playerName.isEmpty()) {
                return;
            }

            List<String> players = Collections.singletonList(this.playerName);

            final Dialog progress = ProgressDialogs.show(this, "STATISTICHE", "Caricamento in corso...", true, false);
            ApiClient.getStats(players, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A failure with a string body is routed to the JSON overload with a null
                    // body. getString then throws on the null, and the generic message is shown.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isDestroyed()) return;
                    progress.dismiss();
                    try {
                        ToastUtils.info(NewStatsDetailActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ToastUtils.info(NewStatsDetailActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) return;
                    progress.dismiss();
                    try {
                        if (response.getJSONObject("stats").has(playerName)) {
                            JSONObject data = response.getJSONObject("stats").getJSONObject(playerName);
                            // Show the dialog with the received statistics
                            showAdvancedStatsDialog(data);
                        } else {
                            ToastUtils.info(NewStatsDetailActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        ToastUtils.info(NewStatsDetailActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception ex) {

        }
    }

    // Display a dialog for the advanced stats
    private void showAdvancedStatsDialog(JSONObject stats) {
        AdvancedStatsDialog dialog = new AdvancedStatsDialog(NewStatsDetailActivity.this, stats);
        dialog.show();
    }

    // Shows a sheet with all the played matches
    private void openMatchesDialog() {
        try {
            // Only played rows go to the sheet. When there are none, a toast says so and no sheet
            // opens.
            List<ContentValues> playedMatches = this.getPlayedMatches();

            if (playedMatches == null || playedMatches.size() == 0) {
                ToastUtils.normal(this, "Nessuna partita giocata", Toast.LENGTH_LONG).show();
                return;
            }

            AllDaysSheet dialog = new AllDaysSheet(this, playedMatches);
            dialog.show();
        } catch (Exception ex) {

        }
    }

    // Shows a sheet with the details of a single match day
    private void showDayDetail(ContentValues values) {
        // Called from a grid card's click. CapViewHolder attaches that listener only to played
        // days, so placeholder rows never reach this method.
        try {
            if (values == null || values.size() == 0) {
                return;
            }

            MatchDaySheet dialog = new MatchDaySheet(this, values);
            dialog.show();
        } catch (Exception ex) {

        }
    }

    // Start the guide activity
    private void openGuidaPlayer() {
        // Passes the player name, and player_profile as the activity extra, to the guide screen.
        if (this.playerName == null) {
            return;
        }

        Intent intent = new Intent(this, GuidaNewPlayerActivity.class);
        intent.putExtra("player", this.playerName);
        intent.putExtra("activity", "player_profile");
        this.startActivity(intent);
    }

    // Broadcast to notify that a favourite has changed state
    private void broadcastFavouriteChange() {
        // A local broadcast with the action favoritePlayerChanged and no extras. Receivers must
        // read the favourites preference again to learn the new state.
        try {
            Intent i = new Intent("favoritePlayerChanged");
            LocalBroadcastManager.getInstance(MyApplication.appContext).sendBroadcast(i);
        } catch (Exception ex) {

        }
    }

    // Download the database then load the guide player
    private void downloadGuidaDatabase() {
        // Downloads the guide database to a file and then replaces GuideDatabase's file with it.
        // The download time is stored only after a successful copy, and the guide opens last. Any
        // exception during the replacement shows the generic error toast and skips both steps.
        final Dialog progress = ProgressDialogs.show(this, "GUIDA ALL'ASTA", "Download in corso...", true, false);
        ApiClient.getGuidaDb(new FileAsyncHttpResponseHandler(this) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                if (isDestroyed()) return;
                if (progress != null) {
                    progress.dismiss();
                }

                // A 404 gets its own message; every other failure code gets the generic one.
                switch (statusCode) {
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        ToastUtils.normal(NewStatsDetailActivity.this, "La Guida sara' disponibile tra qualche giorno. Grazie per la pazienza.", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        ToastUtils.info(NewStatsDetailActivity.this, "Errore durante il download del database", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                if (isDestroyed()) return;
                if (progress != null) {
                    progress.dismiss();
                }

                if (statusCode != HttpURLConnection.HTTP_OK) {
                    ToastUtils.info(NewStatsDetailActivity.this, "Errore durante il download del database", Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    // Copy the received database file to the app's database folder
                    String dbPath = GuideDatabase.getInstance().getReadableDatabase().getPath();
                    // getReadableDatabase is called above only to learn the file path, which also
                    // opens the database. It is closed before the copy and reopened after it.
                    GuideDatabase.getInstance().close();
                    try (InputStream is = new FileInputStream(file);
                         OutputStream os = new FileOutputStream(dbPath)) {
                        copyStream(is, os);
                    }

                    // Reopen the database after the copy
                    GuideDatabase.getInstance().getReadableDatabase();

                    // Update the timestamp of the last database download
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // checkGuidaData compares the current time against this timestamp to decide
                    // whether to download again.
                    editor.putLong("last_update_guida", System.currentTimeMillis());
                    editor.apply();

                    // Finally open the player detail activity
                    openGuidaPlayer();
                } catch (Exception e) {
                    ToastUtils.info(NewStatsDetailActivity.this, "Errore durante il download del database", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void checkGuidaData() {
        // Downloads the guide database when the players table is missing or the last download is
        // more than a day old, and otherwise opens the guide directly. DAY_MS is 1000 * 60 * 60 *
        // 24 = 86,400,000 ms, which fits in an int before being widened to long. A missing
        // timestamp reads as 0, so the difference is huge and a download follows. Math.abs also
        // treats a timestamp more than a day in the future as stale.
        final long DAY_MS = 1000 * 60 * 60 * 24;

        // Is there no guida informations?
        if (!TeamRepository.hasPlayersTable()) {
            // First time showing the guide
            // Download the database and show the player guide
            downloadGuidaDatabase();
            return;
        }

        // Update the information
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
        long lastUpdate = sharedPref.getLong("last_update_guida", 0);
        long diff = Math.abs(System.currentTimeMillis() - lastUpdate);

        // Once a day the data will be updated
        if (diff > DAY_MS) {
            // Download the database then show the player guide
            downloadGuidaDatabase();
            return;
        }

        // Everything is in order, show the player guide
        this.openGuidaPlayer();
    }

    // Opens the guide if unlocked, otherwise shows the promo
    private void showGuidaPromo() {
        // Follows the same prompt pattern as showAdvancedStatsGate, but nothing is remembered
        // after a video. Each later tap shows the prompt again unless the feature is owned.
        try {
            boolean hasRemovedAds = MyApplication.hasFeature("guida_asta_2025");

            if (hasRemovedAds) {
                // Open the guide without the video promo
                this.checkGuidaData();
                return;
            }

            PremiumPromptBuilder build = new PremiumPromptBuilder("DOMINA L'ASTA");
            build.setSubtitle("OTTIENI LA GUIDA CON IL MASTER PACK");
            build.setMessage("Grazie al Master Pack potrai accedere alla Guida all'Asta oltre a tutte le funzionalità Premium e la rimozione della pubblicità");
            build.setPrimaryButtonText("PROVA GRATIS IL MASTER PACK");
            build.setSeparatorText("OPPURE");
            build.setSecondaryButtonText("GUARDA UN VIDEO PUBBLICITARIO");

            PromoDialog promo = new PromoDialog(this, build, new PromoDialog.PremiumPromptListener() {
                @Override
                public void onPrimaryClick() {
                    try {
                        MyApplication.openInAppPurchaseDirect(NewStatsDetailActivity.this, true);
                    } catch (Exception ex) {

                    }
                }

                @Override
                public void onSecondaryClick() {
                    try {
                        RewardedAdManager.getInstance().showRewardedVideo(NewStatsDetailActivity.this, "Guida", new RewardedAdManager.RewardCallback() {
                            @Override
                            public void onComplete() {
                                if (isDestroyed()) return;
                                checkGuidaData();
                            }

                            @Override
                            public void onError(int errorCode) {
                                if (isDestroyed()) return;
                                // As with advanced stats, only a network error stops the guide
                                // from opening.
                                if (!RewardedAdManager.isNetworkError(errorCode)) { checkGuidaData(); }
                            }
                        });
                    } catch (Exception ex) {

                    }
                }
            });
            promo.show();
        } catch (Exception ex) {

        }
    }

    // Adapter used to fill all the matches a player has played
    private class CapsAdapter extends RecyclerView.Adapter<CapsAdapter.CapViewHolder> {
        /**
         * cardWidth is in dp and is converted to pixels each time a card view is created.
         */
        private Context context;
        private int cardWidth;

        public CapsAdapter(Context context, int cardWidth) {
            try {
                this.context = context;
                this.cardWidth = cardWidth;
            } catch (Exception e) {

            }
        }

        public ContentValues getItem(int position) {
            try {
                // Returns null for a position outside dayValues. bind then leaves the card reset
                // and blank.
                if (dayValues == null || dayValues.size() == 0 || dayValues.size() <= position) {
                    return null;
                }

                return dayValues.get(position);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public void onBindViewHolder(CapViewHolder holder, int position) {
            try {
                final ContentValues day = this.getItem(position);

                holder.bind(this.context, day);
            } catch (Exception ex) {

            }
        }

        @Override
        public CapViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            //inflate your layout and pass it to view holder
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_stats_caps_item_view, parent, false);

            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            // Every card gets the same width, so six fit in each row as computed in bindCapsList.
            layoutParams.width = DimensionUtils.dpToPx(this.cardWidth);
            view.setLayoutParams(layoutParams);

            return new CapViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Counts placeholder rows too, so every matchday gets a card.
            return dayValues == null ? 0 : dayValues.size();
        }

        public class CapViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout container = null;
            private TextView titleView = null;

            public CapViewHolder(View itemView) {
                super(itemView);

                container = (RelativeLayout) itemView.findViewById(R.id.layoutContainer);
                titleView = (TextView) itemView.findViewById(R.id.textTitle);
            }

            /**
             * Recycled holders keep their previous background, text and listener, so each bind
             * starts from the grey, unclickable state.
             */
            private void resetCard(Context context) {
                try {
                    this.container.setClickable(false);
                    this.container.setOnClickListener(null);

                    this.container.setBackgroundResource(R.drawable.new_stats_caps_gray_background);
                    this.titleView.setText("");
                    this.titleView.setTextColor(ContextCompat.getColor(context, R.color.darktext));
                } catch (Exception e) {

                }
            }

            /**
             * Blue with white text marks a day the player came on from the bench, and green with
             * dark text any other played day.
             */
            private void setCardHighlight(Context context, boolean highlight) {
                try {
                    if (highlight) {
                        // The player entered from the bench
                        this.container.setBackgroundResource(R.drawable.new_stats_caps_blue_background);
                        this.titleView.setTextColor(ContextCompat.getColor(context, R.color.white));
                    } else {
                        this.container.setBackgroundResource(R.drawable.new_stats_caps_green_background);
                        this.titleView.setTextColor(ContextCompat.getColor(context, R.color.darktext));
                    }
                } catch (Exception e) {

                }
            }

            /**
             * Shows the day number followed by "a", e.g. "12a". Placeholder rows stay grey and
             * unclickable. Played rows are coloured by their enter flag and open showDayDetail
             * with their own values.
             */
            public void bind(Context context, final ContentValues values) {
                try {
                    resetCard(context);

                    if (values == null || values.size() == 0) {
                        return;
                    }

                    Integer day = values.getAsInteger("day");
                    if (day != null) {
                        this.titleView.setText(String.valueOf(day).concat("a"));
                    }

                    if (values.size() == 1) {
                        // The player hasn't played any match
                        return;
                    }

                    Integer enterValue = values.getAsInteger("enter");
                    // Any enter value of 1 or more counts here, while bindCapsChart counts only a
                    // value equal to 1.
                    if (enterValue != null && enterValue >= 1) {
                        // The player entered from the bench
                        setCardHighlight(context, true);
                    } else {
                        setCardHighlight(context, false);
                    }

                    // Set click listener
                    this.container.setClickable(true);
                    this.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showDayDetail(values);
                        }
                    });
                } catch (Exception e) {

                }
            }
        }
    }

    // Formats axis values as integers
    private class IntegerAxisFormatter extends ValueFormatter {
        @Override
        public String getAxisLabel(float value, AxisBase axis) {
            // The cast truncates toward zero, so 2.9 prints 2 and -0.5 prints 0.
            return String.format("%d", (int) value);
        }
    }

    // Shows the mark labels on the x axis
    private class LabelAxisFormatter extends ValueFormatter {
        private List<String> labels = new ArrayList<>();

        @Override
        public String getAxisLabel(float value, AxisBase axis) {
            // Maps an axis position to the label at the nearest index. For example, 1.4 rounds to
            // 1, negative positions clamp to 0, and an index past the end of the list returns an
            // empty string.
            try {
                if (this.labels.isEmpty()) {
                    return "";
                }

                int num = 0;
                if (value < 0) {
                    num = 0;
                } else {
                    num = Math.round(value);
                }

                if (num < labels.size()) {
                    return labels.get(num);
                }
            } catch (Exception e) {

            }

            return "";
        }

        /**
         * Copies into its own list, so later changes to the caller's list do not affect the axis.
         */
        public void setLabels(List<String> newLabels) {
            this.labels.clear();
            this.labels.addAll(newLabels);
        }
    }

    // Class that holds all the informations of a single day
    private class DayMark {
        /**
         * Each day has either noVote set, drawn as the grey placeholder bar, or mark and fantaMark
         * set. bindRatingsChart checks noVote first.
         */
        private Integer day = null;
        private Double noVote = null;

        private Double mark = null;
        private Double fantaMark = null;

        public Integer getDay() {
            return day;
        }

        public Double getFantaMark() {
            return fantaMark;
        }

        public Double getMark() {
            return mark;
        }

        public Double getNoVote() {
            return noVote;
        }

        public void setDay(Integer day) {
            this.day = day;
        }

        public void setFantaMark(Double fantaMark) {
            this.fantaMark = fantaMark;
        }

        public void setMark(Double mark) {
            this.mark = mark;
        }

        public void setNoVote(Double noVote) {
            this.noVote = noVote;
        }
    }

    // Forces the marks chart to display the number of the gameday
    private class DayNumberAxisFormatter extends ValueFormatter {
        @Override
        public String getAxisLabel(float value, AxisBase axis) {
            // Adds 1 because the grouped bars sit at x positions 0, 1, 2 and so on, while
            // matchdays start at 1, so position 0 shows 1.
            return String.format("%d", ((int) value) + 1);
        }
    }

    private class IntegerValueFormatter extends ValueFormatter {
        @Override
        public String getFormattedValue(float v) {
            // Labels each point on the values line as a whole number, so 23.0 shows as 23.
            return String.format("%d", (int) v);
        }
    }

    // Forces the value chart to display the number of the gameday
    private class DayLabelAxisFormatter extends ValueFormatter {
        @Override
        public String getAxisLabel(float value, AxisBase axis) {
            // Appends "a" to the day number, as the grid cards do, so 5 becomes "5a".
            return String.format("%da", (int) value);
        }
    }
}
