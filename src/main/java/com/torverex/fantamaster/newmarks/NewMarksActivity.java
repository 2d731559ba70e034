/*
 * Shows one season's marks for a chosen day and source, grouped into one card per team, with a
 * team filter and a player-name search. Each picker callback and each search change updates the
 * selection fields and calls loadMarks. loadMarks shows a progress dialog and starts
 * LoadMarksTask. The task reads rows under the TeamRepository lock on a background thread and
 * writes dayCount, seasonOngoing and selectedDay there. Its onPostExecute rebuilds allMarks,
 * teamOptions, marksByTeam and teamNames, then refreshes the list and the header labels.
 * MarksAdapter reads those collections by position, so teamNames and marksByTeam must stay in
 * step.
 */
package com.torverex.fantamaster.newmarks;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.MarksTopFlopActivity;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.TeamRepository;
import com.torverex.fantamaster.newstats.NewStatsDetailActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class NewMarksActivity extends MyBaseActivity implements PlayerMarkView.MarkClickListener {
    /**
     * Starts at 2025; onCreate drops it to 2024 when 2025 has neither played days nor temporary
     * marks.
     */
    private int selectedSeason = 2025;
    private String selectedSource;
    private int selectedDay;
    /**
     * Number of selectable days; set only on a forced reload. For an ongoing season it counts one
     * extra day for the live marks.
     */
    private int dayCount;
    /**
     * Kept from the last forced reload. When true, the last day (selectedDay == dayCount) is read
     * from the temporary marks.
     */
    private boolean seasonOngoing;

    /**
     * An empty list means no team filter, so every team is shown.
     */
    private List<String> selectedTeams = null;
    /**
     * Every row returned by the last load, before the team and search filters; the top/flop menu
     * reads from here.
     */
    private List<ContentValues> allMarks;
    /**
     * Filtered rows keyed by team; the adapter shows one item per key.
     */
    private Map<String, List<ContentValues>> marksByTeam;
    /**
     * Sorted keys of marksByTeam; adapter position i shows the team teamNames[i].
     */
    private List<String> teamNames;
    /**
     * Sorted, distinct team names taken from all rows of the last load, offered in the team filter
     * sheet.
     */
    private List<String> teamOptions;

    private SearchView searchView = null;
    private TextView seasonText = null;
    private TextView dayText = null;
    private TextView sourceText = null;
    private RecyclerView marksList = null;

    private MarksAdapter marksAdapter = null;
    private RelativeLayout teamsFilterLayout = null;
    private ImageView teamsFilterIcon = null;
    private Dialog loadingDialog;
    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    private AsyncTask loadTask;

    /**
     * Builds days 1 to dayCount. The list is empty while dayCount is still 0, i.e. before the
     * first load has finished.
     */
    private List<Integer> buildDayList() {
        List<Integer> dayEntities = new ArrayList<>();

        try {
            for (int i = 1; i <= dayCount; i++) {
                dayEntities.add(Integer.valueOf(i));
            }
        } catch (Exception ex) {
        }

        return dayEntities;
    }

    /**
     * Formats the season as the start year and the two-digit end year, e.g. 2025 becomes "2025/26"
     * and 2006 becomes "2006/07".
     */
    private String buildSeasonLabel() {
        String seasonName = "";

        try {
            seasonName = String.format("%d/%02d", selectedSeason, (selectedSeason + 1) - 2000);
        } catch (Exception ex) {
        }

        return seasonName;
    }

    /**
     * Lists seasons newest first down to 2006. That is 20 entries from 2025, or 19 from 2024 when
     * 2025 has no played day and no temporary marks.
     */
    private List<Integer> buildSeasonList() {
        List<Integer> seasonEntities = new ArrayList<>();
        int season = 2025;

        if (TeamRepository.getLastDay(2025) <= 0 && !TeamRepository.hasTempMarks(2025)) {
            season = 2024;
        }

        while (season >= 2006) {
            try {
                seasonEntities.add(Integer.valueOf(season));
                season--;
            } catch (Exception ex) {
                break;
            }
        }

        return seasonEntities;
    }

    /**
     * Finds the display name of the source whose string form matches selectedSource, ignoring
     * case. Returns "" when there is no match or selectedSource is null.
     */
    private String currentSourceLabel() {
        String sourceLabel = "";

        try {
            Iterator<MarkSource> iterator = MarkSource.getAll().iterator();

            while (iterator.hasNext()) {
                MarkSource source = iterator.next();

                if (selectedSource.equalsIgnoreCase(source.toString())) {
                    sourceLabel = source.getDisplayName();
                    break;
                }
            }
        } catch (Exception ex) {
        }

        return sourceLabel;
    }

    /**
     * A filled background and primary tint show that a team filter is active; the plain style
     * shows that all teams are listed.
     */
    private void updateTeamsFilterStyle() {
        try {
            if (selectedTeams == null || selectedTeams.isEmpty()) {
                teamsFilterLayout.setBackgroundResource(R.drawable.stats_filter_background);
                teamsFilterIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.darkgrey)));
            } else {
                teamsFilterLayout.setBackgroundResource(R.drawable.stats_filter_selected_background);
                teamsFilterIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Uses the same case-insensitive lookup as currentSourceLabel, but answers only whether a
     * match exists.
     */
    private boolean isValidSource() {
        boolean valid = false;

        try {
            if (selectedSource != null && !selectedSource.isEmpty()) {
                Iterator<MarkSource> iterator = MarkSource.getAll().iterator();

                while (iterator.hasNext()) {
                    MarkSource source = iterator.next();

                    if (selectedSource.equalsIgnoreCase(source.toString())) {
                        valid = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
        }

        return valid;
    }

    /**
     * With rebuildFilters true, the task recomputes dayCount and jumps selectedDay to the last
     * day; with false, it keeps the current day. Only a season change and the first load pass
     * true.
     */
    private void loadMarks(boolean rebuildFilters) {
        try {
            loadingDialog = ProgressDialogs.show(this, "Voti", "Caricamento in corso...", true, false);
            // No check for a running task: each call starts a new one, and loadTask keeps only the
            // latest.
            loadTask = new NewMarksActivity.LoadMarksTask().execute(rebuildFilters);
        } catch (Exception ex) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Scrolls to the top only when there are teams to show. The headers are updated in finally, so
     * the labels show the new selection even if the refresh fails.
     */
    private void refreshMarkList() {
        try {
            marksAdapter.refresh();

            if (!marksByTeam.isEmpty()) {
                marksList.getLayoutManager().scrollToPosition(0);
            }
        } catch (Exception ex) {
        } finally {
            updateHeaders();
        }
    }

    private void updateHeaders() {
        try {
            seasonText.setText(buildSeasonLabel());
            // The day label uses the same "Na" form as the day picker cells, e.g. "12a".
            dayText.setText(String.format("%da", selectedDay));
            sourceText.setText(currentSourceLabel());
        } catch (Exception ex) {
        }
    }

    private void showDayPicker() {
        try {
            DayPickerSheet picker = new DayPickerSheet(this, buildDayList());
            picker.daySelectedListener = new DayPickerSheet.OnDaySelectedListener() {
                @Override
                public void onDaySelected(int day) {
                    // Only positive days trigger a reload; the day picker itself sends whatever
                    // day was selected.
                    if (day > 0) {
                        try {
                            selectedDay = day;
                            loadMarks(false);
                        } catch (Exception ex) {
                        }
                    }
                }
            };

            picker.show(selectedDay);
        } catch (Exception ex) {
        }
    }

    private void showSeasonPicker() {
        try {
            SeasonPicker picker = new SeasonPicker(this, buildSeasonList());
            picker.listener = new SeasonPicker.SeasonSelectionListener() {
                @Override
                public void onSeasonSelected(int season) {
                    if (season > 0) {
                        try {
                            // A new season can have a different number of days, so the reload is
                            // forced to rebuild dayCount and jump to that season's last day.
                            selectedSeason = season;
                            loadMarks(true);
                        } catch (Exception ex) {
                        }
                    }
                }
            };

            picker.show(selectedSeason);
        } catch (Exception ex) {
        }
    }

    private void showSourcePicker() {
        try {
            SourcePicker picker = new SourcePicker(this, MarkSource.getAll());
            picker.listener = new SourcePicker.SourceSelectionListener() {
                @Override
                public void onSourceSelected(String source) {
                    try {
                        if (source != null && !source.isEmpty()) {
                            // Saved to the default shared preferences, so onCreate restores this
                            // source the next time the screen opens.
                            selectedSource = source;

                            PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext)
                                    .edit()
                                    .putString("marks_selected_source", selectedSource)
                                    .apply();

                            loadMarks(false);
                        }
                    } catch (Exception ex) {
                    }
                }
            };

            picker.show(selectedSource);
        } catch (Exception ex) {
        }
    }

    private void showTeamFilter() {
        try {
            TeamPickerSheet picker = new TeamPickerSheet(this, teamOptions);
            picker.listener = new TeamPickerSheet.TeamSelectionListener() {
                @Override
                public void onTeamsSelected(List<String> teams) {
                    try {
                        // The new selection replaces the old one; an empty or null result clears
                        // the filter and shows all teams.
                        selectedTeams.clear();

                        if (teams != null && !teams.isEmpty()) {
                            selectedTeams.addAll(teams);
                        }

                        updateTeamsFilterStyle();
                        loadMarks(false);
                    } catch (Exception ex) {
                    }
                }
            };

            picker.show(selectedTeams);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onPlayerClicked(ContentValues row) {
        if (row == null) {
            return;
        }

        try {
            Intent intent = new Intent(this, NewStatsDetailActivity.class);
            // The detail screen gets only the player's name, taken from the row's "name" column.
            intent.putExtra("player", row.getAsString("name"));
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_marks);

        // Falls back to 2024 when 2025 has no played day and no temporary marks.
        if (TeamRepository.getLastDay(2025) == 0 && !TeamRepository.hasTempMarks(2025)) {
            selectedSeason = 2024;
        }

        selectedSource = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext)
                .getString("marks_selected_source", null);

        // A missing, empty or unknown saved source is replaced by MarkSource.fm, and that value is
        // saved back.
        if (selectedSource == null || selectedSource.isEmpty() || !isValidSource()) {
            selectedSource = MarkSource.fm.toString();

            PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext)
                    .edit()
                    .putString("marks_selected_source", selectedSource)
                    .apply();
        }

        searchView = (SearchView) findViewById(R.id.searchView);
        // Every change to the search text reloads the rows from the repository before filtering
        // them.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                loadMarks(false);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                loadMarks(false);
                return true;
            }
        });

        teamsFilterLayout = (RelativeLayout) findViewById(R.id.layout_button_teams);
        teamsFilterIcon = (ImageView) findViewById(R.id.image_button_teams);
        teamsFilterLayout.setClickable(true);
        teamsFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTeamFilter();
            }
        });

        seasonText = (TextView) findViewById(R.id.textSeason);
        dayText = (TextView) findViewById(R.id.textDay);
        sourceText = (TextView) findViewById(R.id.textSource);
        seasonText.setText("");
        dayText.setText("");
        sourceText.setText("");

        RelativeLayout seasonsFilter = (RelativeLayout) findViewById(R.id.filterSeasonsLayout);
        seasonsFilter.setClickable(true);
        seasonsFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSeasonPicker();
            }
        });

        RelativeLayout daysFilter = (RelativeLayout) findViewById(R.id.filterDaysLayout);
        daysFilter.setClickable(true);
        daysFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDayPicker();
            }
        });

        RelativeLayout sourcesFilter = (RelativeLayout) findViewById(R.id.filterSourcesLayout);
        sourcesFilter.setClickable(true);
        sourcesFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSourcePicker();
            }
        });

        // These collections must exist before loadMarks runs, because the task's onPostExecute
        // clears and refills them.
        teamNames = new ArrayList<>();
        teamOptions = new ArrayList<>();
        allMarks = new ArrayList<>();
        marksByTeam = new HashMap<>();
        selectedTeams = new ArrayList<>();

        marksList = (RecyclerView) findViewById(R.id.listView);
        marksList.setHasFixedSize(true);
        marksList.setVerticalScrollBarEnabled(false);
        marksList.setLayoutManager(new LinearLayoutManager(this));
        marksList.setScrollbarFadingEnabled(true);
        marksList.setVisibility(View.VISIBLE);

        marksAdapter = new MarksAdapter();
        marksList.setAdapter(marksAdapter);

        // The first load is forced, so dayCount, seasonOngoing and selectedDay are set from the
        // repository.
        loadMarks(true);

        try {
            MyApplication application = (MyApplication) getApplication();
            application.maybeShowInterstitial(this);
        } catch (Exception ex) {
        }

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("Marks");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_marks_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the task no
            // longer updates this screen.
            loadTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.top || itemId == R.id.flop) {
            Intent intent = new Intent(this, MarksTopFlopActivity.class);
            // The same activity handles both items; the boolean extra tells it whether to rank the
            // top or the bottom marks.
            intent.putExtra("top", itemId == R.id.top);
            intent.putExtra("season", selectedSeason);

            ArrayList<ContentValues> parcelableMarks = new ArrayList<>();

            for (int i = 0; i < allMarks.size(); i++) {
                ContentValues row = allMarks.get(i);

                // Sends only rows with a mark above zero, taken from allMarks, so the team filter
                // and the search are ignored here.
                if (row != null && row.getAsFloat("mark") != null && row.getAsFloat("mark") > 0.0F) {
                    parcelableMarks.add(row);
                }
            }

            intent.putExtra("marks", parcelableMarks);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Setting the field to null means a load that finishes later does not try to dismiss this
        // dialog again.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        super.onPause();
    }

    /**
     * The Boolean parameter is the rebuildFilters flag from loadMarks. doInBackground reads the
     * repository under its lock, and onPostExecute rebuilds the shared collections on the main
     * thread.
     */
    private class LoadMarksTask extends AsyncTask<Boolean, Void, List<ContentValues>> {
        private boolean forceReload = false;

        private static String getTeamName(ContentValues row) {
            return row.getAsString("curteam");
        }

        @Override
        protected List<ContentValues> doInBackground(Boolean... params) {
            List<ContentValues> markRows = new ArrayList<>();

            TeamRepository.acquireLock();
            try {
                forceReload = params[0];

                // Example: if the last played day is 10 and temporary marks exist, dayCount
                // becomes 11 and selectedDay becomes 11. That day is then read with
                // getTempMarksWithPlayers, while picking 10 reads day 10 with
                // getMarksByDayWithPlayers.
                if (forceReload) {
                    dayCount = TeamRepository.getLastDay(selectedSeason);
                    seasonOngoing = TeamRepository.hasTempMarks(selectedSeason);

                    // an ongoing season gets one extra day holding the live marks
                    if (seasonOngoing) {
                        dayCount = dayCount + 1;
                    }

                    selectedDay = dayCount;
                }

                if (seasonOngoing && selectedDay == dayCount) {
                    markRows = TeamRepository.getTempMarksWithPlayers(selectedSource);
                } else {
                    markRows = TeamRepository.getMarksByDayWithPlayers(selectedSource, selectedSeason, selectedDay);
                }
            } catch (Exception ex) {
            } finally {
                // The lock is released in finally, so a failed query does not keep the repository
                // locked; the task then returns the empty list.
                TeamRepository.releaseLock();
            }

            return markRows;
        }

        @Override
        protected void onCancelled(List<ContentValues> result) {
            try {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            } catch (Exception ex) {
            }
        }

        @Override
        protected void onPostExecute(List<ContentValues> result) {
            try {
                allMarks.clear();
                teamNames.clear();
                teamOptions.clear();
                marksByTeam.clear();
                allMarks.addAll(result);

                String query = "";

                if (searchView.getQuery() != null) {
                    query = searchView.getQuery().toString().trim().toLowerCase();
                }
                // Team options come from every row, before the team filter and search, so the
                // filter sheet always lists all teams that have marks that day.
                teamOptions.addAll(allMarks.stream()
                        .map(NewMarksActivity.LoadMarksTask::getTeamName)
                        .filter(name -> name != null && !name.isEmpty())
                        .collect(Collectors.toSet()));

                Collections.sort(teamOptions);

                Iterator<ContentValues> iterator = allMarks.iterator();

                while (iterator.hasNext()) {
                    ContentValues row = iterator.next();

                    // Rows with no values are skipped. Rows without a team name are also dropped
                    // by the check below, so they appear in no card.
                    if (row.size() == 0) {
                        continue;
                    }

                    String teamName = row.getAsString("curteam");

                    // A row is kept when its team passes the filter and, if there is a search, its
                    // player name contains the trimmed, lower-cased query. For example, "ros"
                    // matches "Rossi" but not "Barella".
                    if (teamName != null && !teamName.isEmpty() && (selectedTeams.isEmpty() || selectedTeams.contains(teamName))) {
                        if (query.isEmpty()) {
                            if (!marksByTeam.containsKey(teamName)) {
                                marksByTeam.put(teamName, new ArrayList());
                            }

                            marksByTeam.get(teamName).add(row);
                        } else {
                            String playerName = row.getAsString("name") != null ? row.getAsString("name") : "";

                            if (playerName.toLowerCase().contains(query)) {
                                if (!marksByTeam.containsKey(teamName)) {
                                    marksByTeam.put(teamName, new ArrayList());
                                }

                                marksByTeam.get(teamName).add(row);
                            }
                        }
                    }
                }

                // Sorting the team names fixes the alphabetical order of the cards and how adapter
                // positions map to teams.
                teamNames.addAll(marksByTeam.keySet());
                Collections.sort(teamNames);
            } catch (Exception ex) {
                Log.e("MARKS", ex.getLocalizedMessage());
            } finally {
                // Runs even after an exception, so the list shows whatever was rebuilt and the
                // loading dialog is closed.
                refreshMarkList();

                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        }
    }

    /**
     * Shows one row per team. Each row stacks one PlayerMarkView per mark, so a team's players
     * scroll together with their team header.
     */
    private class MarksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public List<ContentValues> getTeamMarks(int adapterPosition) {
            List<ContentValues> marks = null;

            try {
                if (marksByTeam != null && marksByTeam.size() != 0) {
                    // Uses the position to look up the team name, then that team's rows; returns
                    // null when there is no data or the position is out of range.
                    marks = marksByTeam.get(teamNames.get(adapterPosition));
                }
            } catch (Exception ex) {
            }

            return marks;
        }

        public void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Equals teamNames.size() after each load, because teamNames is filled from
            // marksByTeam's keys.
            return marksByTeam.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int adapterPosition) {
            try {
                NewMarksActivity.MarksAdapter.TeamViewHolder teamHolder = (NewMarksActivity.MarksAdapter.TeamViewHolder) holder;
                teamHolder.bind(teamNames.get(adapterPosition), getTeamMarks(adapterPosition));
            } catch (Exception ex) {
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            NewMarksActivity.MarksAdapter.TeamViewHolder viewHolder = null;

            try {
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_marks_cell_layout, parent, false);
                viewHolder = new NewMarksActivity.MarksAdapter.TeamViewHolder(root);
            } catch (Exception ex) {
            }

            return viewHolder;
        }

        public class TeamViewHolder extends RecyclerView.ViewHolder {
            private TextView teamName = null;
            private ImageView teamImage = null;
            private LinearLayout playersContainer = null;

            public TeamViewHolder(View itemView) {
                super(itemView);
                teamName = (TextView) itemView.findViewById(R.id.teamName);
                teamImage = (ImageView) itemView.findViewById(R.id.teamImage);
                playersContainer = (LinearLayout) itemView.findViewById(R.id.playersContainer);
            }

            /**
             * Recycled holders keep the previous team's player views, so they are removed and the
             * container hidden before a new team is bound.
             */
            private void clearCell() {
                try {
                    teamName.setText("");
                    teamImage.setImageDrawable(null);
                    playersContainer.removeAllViews();
                    playersContainer.setVisibility(View.GONE);
                } catch (Exception ex) {
                }
            }

            /**
             * Creates a new PlayerMarkView for each row on every bind, with this activity as the
             * click listener. The player container stays hidden when the team has no marks.
             */
            public void bind(String currentTeam, List<ContentValues> marks) {
                try {
                    clearCell();
                    MyApplication.loadTeamLogo(teamImage, currentTeam);
                    teamName.setText(currentTeam.toUpperCase());

                    if (marks != null && !marks.isEmpty()) {
                        Iterator<ContentValues> iterator = marks.iterator();

                        while (iterator.hasNext()) {
                            ContentValues row = iterator.next();
                            PlayerMarkView playerView = new PlayerMarkView(NewMarksActivity.this);
                            playerView.setLayoutParams(new LinearLayout.LayoutParams
                                    (LinearLayout.LayoutParams.MATCH_PARENT, PlayerMarkView.getViewHeight()));
                            playerView.setData(row);
                            playerView.setListener(NewMarksActivity.this);
                            playersContainer.addView(playerView);
                        }

                        playersContainer.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }
}
