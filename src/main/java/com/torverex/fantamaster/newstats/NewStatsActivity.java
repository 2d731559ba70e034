/*
 * Shows a searchable, filterable, sortable list of player season statistics, with a header row and
 * swipeable rows for toggling favourites. loadPlayers fetches every player for the chosen season,
 * source and period from TeamRepository on a background task and stores them in allPlayers. It
 * then calls reloadPlayers, which starts a FilterPlayersTask that applies the search text,
 * favourites, role and caps filters, sorts by the chosen column and order, and copies the result
 * into visiblePlayers. Each filter result rebuilds PlayerAdapter, which re-reads saved favourites
 * into the rows and binds them below a fixed header at position 0. Changing season, source, period
 * or sort in the filter sheet re-queries the repository, while search text, role, the favourites
 * toggle and favourite broadcasts only re-filter the rows already loaded.
 */
package com.torverex.fantamaster.newstats;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.TeamRepository;
import toast.ToastUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The background tasks read sortField, sortOrder, season, source, period and seasonLastDay
 * straight from these fields when they run, not from their options array.
 */
public class NewStatsActivity extends MyBaseActivity {

    private TextView roleText = null;
    private TextView filtersText  = null;

    /**
     * When true, every player row also shows its second row of four stats; toggling it rebuilds
     * the adapter so rows rebind.
     */
    private boolean unfolded = false;

    /**
     * When true, the filter keeps only players whose names are in the saved favourites set.
     */
    private boolean favouritesOnly = false;

    /**
     * Sort column and direction applied by FilterPlayersTask; desc wraps the column comparator in
     * a reversed order.
     */
    private StatColumn sortField = StatColumn.fm;
    private SortOrder sortOrder = SortOrder.desc;
    /**
     * Starts as the bare year "2025"; the filter sheet may replace it with a label such as
     * "2025/26". Every reader uses only its first four characters.
     */
    private String season = String.format("%d", 2025);
    /**
     * Empty until onCreate restores it from preferences or falls back to NewsSource.fm; it is
     * lower-cased for the repository query.
     */
    private String source = "";
    private RoleFilter roleFilter = RoleFilter.all;
    /**
     * Only last5 changes the query, asking the repository for a last-five limit; any other value
     * queries the whole season.
     */
    private PeriodFilter period = PeriodFilter.season;
    /**
     * Minimum played share; its value is a percentage that minCaps turns into a minimum caps
     * count.
     */
    private PlayedPercentage capsFilter = PlayedPercentage.all;

    /**
     * Season reference value from TeamRepository.getLastDay, refreshed by each loadPlayers; 0
     * disables the caps threshold.
     */
    private int seasonLastDay = 0;

    /**
     * Unfiltered result of the last successful load; stays null until a load returns a list, and
     * filter runs return null while it is.
     */
    private List<ContentValues> allPlayers;
    /**
     * Filtered and sorted rows bound by the adapter. It is the same list object for the activity's
     * lifetime: filter runs clear and refill it, and favourites-only mode removes rows from it
     * directly. Its ContentValues objects are shared with allPlayers.
     */
    private List<ContentValues> visiblePlayers;

    private RecyclerView listView = null;

    private PlayerAdapter adapter = null;

    /**
     * Latest filter run, kept so the next reloadPlayers can cancel it; loads started by
     * loadPlayers are never stored here.
     */
    private AsyncTask loadTask;
    /**
     * Dialog handed to the next FilterPlayersTask when its onPreExecute runs.
     */
    private Dialog loadingDialog;

    /**
     * Re-filters allPlayers without querying the repository. A running or pending earlier filter
     * run is cancelled first, so rapid successive calls, such as one per search keystroke, publish
     * only the last result.
     */
    private void reloadPlayers(boolean showProgress) {

        if (loadTask != null) {
            if (loadTask.getStatus() == AsyncTask.Status.RUNNING || loadTask.getStatus() == AsyncTask.Status.PENDING) {
                loadTask.cancel(true);
            }
            loadTask = null;
        }

        // Each filter run keeps the dialog it was started with, null without showProgress, and
        // dismisses only that one, also when cancelled.
        loadingDialog = showProgress ? ProgressDialogs.show(this, "STATISTICHE", "Caricamento in corso...", true, false) : null;

        // Reads the search text from the view at call time, so every caller, not only the search
        // listener, filters by the current query.
        SearchView searchView = findViewById(R.id.searchView);
        String filter = searchView.getQuery() != null ? searchView.getQuery().toString() : "";

        String onlyFavOption = favouritesOnly ? "1" : "0";

        // A null role filter falls back to the option "A".
        String roleOption = roleFilter != null ? roleFilter.toString() : "A";

        String progressOption = showProgress ? "YES" : "NO";
        String capsOption = String.valueOf(capsFilter.getValue());

        // The order is fixed and matches the indexes doInBackground reads: query, favourites flag
        // "1" or "0", role, "YES" or "NO" for progress, and the caps percentage.
        String[] options = new String[] {filter, onlyFavOption, roleOption, progressOption, capsOption};
        // execute runs the task's onPreExecute before it returns, so the task captures the
        // loadingDialog assigned above; assigning the dialog after this call would give the run
        // the wrong one.
        loadTask = new FilterPlayersTask().execute(options);
    }

    /**
     * Builds the season labels for the filter sheet, newest first, from 2025 down to 2006, 20
     * entries in all. The second part is the next year's last two digits, so 2025 gives "2025/26"
     * and 2006 gives "2006/07".
     */
    private List<String> buildSeasonList() {
        List<String> seasons = new ArrayList<>();
        try {
            for (int year = 2025; year >= 2006; year--) {
                seasons.add(String.format("%d/%02d", year, year + 1 - 2000));
            }
        } catch (Exception e) {}
        return seasons;
    }

    /**
     * Re-queries the repository for the current season, source and period. seasonLastDay is set
     * here on the UI thread before the task starts, because the filter run that follows the load
     * reads it through minCaps.
     */
    private void loadPlayers() {
        // Only the leading four-digit year is parsed, so both the bare "2025" form and the
        // "2025/26" label form work. A season that fails to parse leaves seasonLastDay at 0, and
        // minCaps then always returns 0.
        Integer seasonInt = null;
        try {
            seasonInt = Integer.valueOf(season.substring(0, 4));
        } catch (Exception e) {}
        if (seasonInt == null) {
            seasonLastDay = 0;
        } else {
            seasonLastDay = TeamRepository.getLastDay(seasonInt);
        }
        // The task is not kept, so reloadPlayers never cancels a load; on success the load starts
        // a filter run itself.
        new LoadPlayersTask().execute();
    }

    /**
     * Ignores a null role; otherwise shows the role's long label and re-filters the loaded rows
     * with a progress dialog, without a new repository query.
     */
    private void setRole(RoleFilter roleFilter) {
        try {
            if (roleFilter == null) return;
            this.roleFilter = roleFilter;
            this.roleText.setText(roleFilter.getLongLabel());
            reloadPlayers(true);
        } catch (Exception e) {}
    }

    /**
     * Opens the sort-and-filter sheet preset to the current choices. Any selection reported by the
     * sheet re-queries the repository through loadPlayers, even when only the sort changed.
     */
    private void showFiltersDialog() {
        try {
            StatsFilterSheet sheet = new StatsFilterSheet(
                    this,
                    buildSeasonList(),
                    PeriodFilter.listAll(),
                    NewsSource.getAll(),
                    SortOrder.listAll(),
                    StatColumn.listAll(),
                    PlayedPercentage.listAll()
            );
            sheet.listener = new StatsFilterSheet.FilterListener() {
                @Override
                public void onSelectionChanged(PeriodFilter newPeriod, StatColumn newCriteria, SortOrder newSort, String newSource, String newSeason, PlayedPercentage newCap) {
                    try {
                        // Null arguments keep the current values, and empty season or source
                        // strings are ignored as well.
                        if (newPeriod != null) period = newPeriod;
                        if (newCap != null) capsFilter = newCap;
                        if (newCriteria != null) sortField = newCriteria;
                        if (newSort != null) sortOrder = newSort;
                        if (newSeason != null && !newSeason.isEmpty()) season = newSeason;
                        if (newSource != null && !newSource.isEmpty()) {
                            source = newSource;
                            // A new source is stored under the same key onCreate reads, so the
                            // next launch restores it.
                            PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext)
                                    .edit().putString("stats_selected_source", source).apply();
                        }
                        loadPlayers();
                    } catch (Exception e) {}
                }
            };
            // The sheet receives only the four-digit year, even when season holds a label such as
            // "2025/26".
            sheet.show(
                    season.substring(0, 4),
                    period,
                    source,
                    sortOrder,
                    sortField,
                    capsFilter
            );
        } catch (Exception e) {}
    }

    /**
     * position is an index into visiblePlayers, already shifted past the header by the adapter.
     * Only the player's name is passed to the detail screen.
     */
    private void openPlayerDetail(int position) {
        try {
            ContentValues item = visiblePlayers.get(position);
            Log.d("Player", item.getAsString("name"));
            Intent intent = new Intent(NewStatsActivity.this, NewStatsDetailActivity.class);
            intent.putExtra("name", item.getAsString("name"));
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Shows the role picker with the current role preselected; a pick goes through setRole.
     */
    private void showRoleDialog() {
        try {
            RolePicker picker = new RolePicker(this, RoleFilter.listAll());
            picker.listener = new RolePicker.RoleSelectionListener() {
                @Override
                public void onRoleSelected(RoleFilter role) {
                    setRole(role);
                }
            };
            picker.show(roleFilter);
        } catch (Exception e) {}
    }

    /**
     * True only when source matches the text of one of NewsSource.getAll(), ignoring case; null or
     * empty gives false.
     */
    private boolean isSourceValid() {
        boolean result = false;
        try {
            if (source != null && !source.isEmpty()) {
                for (NewsSource ns : NewsSource.getAll()) {
                    if (source.equalsIgnoreCase(ns.toString())) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * Calls finish after the default back handling; the action-bar home button routes here too.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Setup order matters: the source is restored before loadPlayers reads it, visiblePlayers and
     * the adapter exist before any filter run refills them, and the favourites receiver is
     * registered last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_stats);

        // Restore persisted source, fallback to default if missing or invalid
        String savedSource = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getString("stats_selected_source", null);
        source = savedSource;
        if (source == null || source.isEmpty() || !isSourceValid()) {
            // The fallback is written back, so the stored value is valid on the next start.
            source = NewsSource.fm.toString();
            PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext)
                    .edit().putString("stats_selected_source", source).apply();
        }

        SearchView searchView = findViewById(R.id.searchView);
        // Each submit or text change re-filters without a progress dialog; because reloadPlayers
        // cancels the previous run, fast typing publishes only the last query's result.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                reloadPlayers(false);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                reloadPlayers(false);
                return true;
            }
        });

        roleText = findViewById(R.id.textRole);
        filtersText = findViewById(R.id.textFilters);

        roleText.setText(roleFilter.getLongLabel());
        filtersText.setText("ORDINA E FILTRA");

        RelativeLayout roleLayout = findViewById(R.id.filterRoleLayout);
        roleLayout.setClickable(true);
        roleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRoleDialog();
            }
        });

        RelativeLayout filtersLayout = findViewById(R.id.filterFiltersLayout);
        filtersLayout.setClickable(true);
        filtersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFiltersDialog();
            }
        });

        // Created once here; later filter runs clear and refill this same list instead of
        // replacing it.
        visiblePlayers = new ArrayList<>();

        listView = findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setScrollbarFadingEnabled(true);
        listView.setVisibility(View.VISIBLE);
        // An adapter is set before the first load, so the list shows only the header until the
        // first filter run finishes.
        setupAdapter();

        loadPlayers();

        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception e) {}

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("Stats");

        // Paired with the unregister call in onDestroy.
        registerFavouriteReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_stats, menu);
        return true;
    }

    /**
     * Unregisters the local favourite receiver before the activity goes away; a failure to
     * unregister is swallowed.
     */
    @Override
    public void onDestroy()
    {
        try {
            unregisterFavouriteReceiver();
        } catch (Exception e) {}
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action-bar home button behaves like back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the unfold and favourites buttons, both custom action views. Their look is set from
     * the current flags each time the menu is prepared, and their click listeners flip those
     * flags.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            View unfoldActionView = (FrameLayout)menu.findItem(R.id.unfold).getActionView();
            final ImageButton unfoldButton = unfoldActionView.findViewById(R.id.unfoldButton);
            // Unfolded shows a white background with a primary-coloured icon; folded shows the
            // reverse.
            if (this.unfolded) {
                unfoldButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                unfoldButton.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
            } else {
                unfoldButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
                unfoldButton.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            }
            unfoldButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unfolded = !unfolded;
                    // A new adapter makes every visible row rebind, which applies the new unfolded
                    // value to each second row.
                    setupAdapter();
                    if (unfolded) {
                        unfoldButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                        unfoldButton.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(NewStatsActivity.this, R.color.colorPrimary)));
                    } else {
                        unfoldButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(NewStatsActivity.this, R.color.colorPrimary)));
                        unfoldButton.setImageTintList(ColorStateList.valueOf(Color.WHITE));
                    }
                }
            });

            View favouriteActionView = (FrameLayout)menu.findItem(R.id.favourites).getActionView();
            final ImageButton favouriteButton = favouriteActionView.findViewById(R.id.favouriteButton);
            // A filled star means favourites-only mode is on; an outline star means it is off.
            if (!favouritesOnly) {
                favouriteButton.setImageResource(R.drawable.baseline_star_border_24);
            } else {
                favouriteButton.setImageResource(R.drawable.baseline_star_24);
            }
            favouriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    favouritesOnly = !favouritesOnly;
                    if (!favouritesOnly) {
                        favouriteButton.setImageResource(R.drawable.baseline_star_border_24);
                    } else {
                        favouriteButton.setImageResource(R.drawable.baseline_star_24);
                    }
                    // Re-filters with a progress dialog; the favourites filter reads the saved
                    // name set, not the rows' flags.
                    reloadPlayers(true);
                }
            });
        } catch (Exception e) {}

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds a header cell at position 0 followed by one cell per entry in visiblePlayers, so
     * adapter position p shows visiblePlayers index p - 1. setupAdapter creates a new instance for
     * every refresh.
     */
    private class PlayerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View type codes returned by getItemViewType and checked by onCreateViewHolder.
         */
        private final int TYPE_HEADER = 0;
        private final int TYPE_PLAYER = 1;

        /**
         * Receives visiblePlayers indexes when a row's main layout is tapped.
         */
        private PlayerClickListener clickListener;

        /**
         * Writes the "favourite" flag into the shared row objects themselves. The same
         * ContentValues also sit in allPlayers, so the flag persists across later filter runs.
         * Returns early on an empty list. With no favourites saved, every flag is set to false.
         */
        private void loadFavourites() {
            try {
                if (visiblePlayers.isEmpty()) {
                    return;
                }

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
                // getStringSet returns null when nothing was ever saved, so a missing set is
                // treated as empty.
                Set<String> favSet = preferences.getStringSet(getPackageName() + ".favorites", null);
                if (favSet == null) favSet = new HashSet<>();

                for (int i = 0; i < visiblePlayers.size(); i++) {
                    String name = visiblePlayers.get(i).getAsString("name");
                    // Rows without a name are never marked favourite.
                    if (name == null || name.isEmpty()) {
                        visiblePlayers.get(i).put("favourite",false);
                        continue;
                    }
                    boolean fav = favSet.contains(name);
                    visiblePlayers.get(i).put("favourite", fav);
                }
            } catch (Exception e) {}
        }

        /**
         * Rebinds all rows without touching the data; toggleFavorite uses it when saving the
         * favourites set fails.
         */
        public void refresh() {
            this.notifyDataSetChanged();
        }

        /**
         * Loading favourites in the constructor means each new adapter reflects the saved set as
         * it was when setupAdapter ran.
         */
        public PlayerAdapter(PlayerClickListener clickListener) {
            try {
                this.clickListener = clickListener;
                loadFavourites();
            } catch (Exception e) {}
        }

        /**
         * Applies a favourite change saved by toggleFavorite; position is an index in
         * visiblePlayers. In favourites-only mode an unfavourited row is dropped from
         * visiblePlayers but not from allPlayers, and adding a favourite there changes nothing,
         * since every shown row already is one. Otherwise the row's flag is set and all rows
         * rebind.
         */
        public void updateFavourite(int position, boolean isFavourite) {
            try {
                if (favouritesOnly) {
                    if (!isFavourite) {
                        visiblePlayers.remove(position);
                        this.notifyDataSetChanged();
                    }
                } else {
                    visiblePlayers.get(position).put("favourite",isFavourite);
                    this.notifyDataSetChanged();
                }
            } catch (Exception e) {}
        }

        @Override
        public int getItemCount() {
            // One extra item for the header; a null list still shows the header alone.
            return visiblePlayers != null ? visiblePlayers.size() + 1 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            try {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                // Any view type other than TYPE_HEADER gets a player cell.
                if (viewType == TYPE_HEADER) {
                    View view = inflater.inflate(R.layout.new_stats_header_cell, parent, false);
                    viewHolder = new HeaderHolder(view);
                } else {
                    View view = inflater.inflate(R.layout.new_stats_cell, parent, false);
                    viewHolder = new PlayerHolder(view);
                }
            } catch (Exception e) {}
            return viewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_HEADER : TYPE_PLAYER;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            try {
                if (getItemViewType(position) == TYPE_HEADER) {
                    HeaderHolder headerHolder = (HeaderHolder) holder;
                    headerHolder.bind();
                } else {
                    PlayerHolder playerHolder = (PlayerHolder) holder;
                    // The data index is the adapter position minus one for the header; the same
                    // index goes to bind for the favourite and click callbacks.
                    playerHolder.bind(visiblePlayers.get(position - 1), unfolded, position - 1, clickListener);
                }
            } catch (Exception e) {}
        }

        public class HeaderHolder extends RecyclerView.ViewHolder {

            public HeaderHolder(@NonNull View itemView) {

                super(itemView);

            }

            /**
             * The header's content comes from its layout alone, so there is nothing to bind.
             */
            public void bind() {
            }
        }

        /**
         * Holds one swipeable player row: a main layout with name, role, team, averages and a
         * favourite marker, a label revealed by swiping that toggles the favourite, and an
         * optional second row of four stats.
         */
        public class PlayerHolder extends RecyclerView.ViewHolder {

            private SwipeLayout swipeLayout = null;
            private LinearLayout mainLayout = null;
            private CircleImageView playerImage = null;
            private TextView nameText = null;
            private TextView roleText = null;
            private TextView mvText = null;
            private TextView mfvText = null;
            private TextView teamText = null;
            private CircleImageView favouriteImage = null;

            private CircleImageView teamImage = null;

            private RelativeLayout secondRowLayout = null;

            private TextView valueText1 = null;
            private TextView titleText1 = null;
            private TextView valueText2 = null;
            private TextView titleText2 = null;
            private TextView valueText3 = null;
            private TextView titleText3 = null;
            private TextView valueText4 = null;
            private TextView titleText4 = null;

            private TextView favouriteLabel = null;

            public PlayerHolder(@NonNull View itemView) {
                super(itemView);

                // The player cell's root view must be a SwipeLayout, or this cast throws; each new
                // row starts closed, without animation.
                swipeLayout = (SwipeLayout)itemView;
                swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                swipeLayout.close(false, false);

                favouriteLabel = itemView.findViewById(R.id.favouriteLabel);
                mainLayout = itemView.findViewById(R.id.mainLayout);
                playerImage = itemView.findViewById(R.id.playerImage);
                nameText = itemView.findViewById(R.id.textName);
                roleText = itemView.findViewById(R.id.textRole);
                mvText = itemView.findViewById(R.id.textMv);
                mfvText = itemView.findViewById(R.id.textMfv);
                teamText = itemView.findViewById(R.id.textTeam);

                favouriteImage = itemView.findViewById(R.id.favouriteImage);

                teamImage = itemView.findViewById(R.id.teamImage);

                secondRowLayout = itemView.findViewById(R.id.secondRowLayout);
                valueText1 = itemView.findViewById(R.id.textValue1);
                titleText1 = itemView.findViewById(R.id.textTitle1);
                valueText2 = itemView.findViewById(R.id.textValue2);
                titleText2 = itemView.findViewById(R.id.textTitle2);
                valueText3 = itemView.findViewById(R.id.textValue3);
                titleText3 = itemView.findViewById(R.id.textTitle3);
                valueText4 = itemView.findViewById(R.id.textValue4);
                titleText4 = itemView.findViewById(R.id.textTitle4);

            }

            /**
             * Fills the four stat columns of the second row. Column one is always caps; the other
             * three depend on the role code, compared ignoring case: P shows clean sheets, goals
             * conceded and saved penalties, D shows yellow cards, goals and assists, and C and A
             * show scored penalties, goals and assists. A missing value shows "0", and any other
             * role leaves columns two to four blank from clearViews.
             */
            private void bindStats(ContentValues item, String role) {
                try {

                    titleText1.setText("PRESENZE");
                    Integer caps = item.getAsInteger("caps");
                    valueText1.setText(caps == null ? "0" : String.valueOf(caps));

                    if (role.equalsIgnoreCase("P")) {

                        titleText2.setText("CLEAN SHEET");
                        Integer cleansheet = item.getAsInteger("cleansheet");
                        valueText2.setText(cleansheet == null ? "0" : String.valueOf(cleansheet));
                        titleText3.setText("GOL SUBITI");
                        Integer gotgoals = item.getAsInteger("gotgoals");
                        valueText3.setText(gotgoals == null ? "0" : String.valueOf(gotgoals));
                        titleText4.setText("RIG. PARATI");
                        Integer spenalties = item.getAsInteger("spenalties");
                        valueText4.setText(spenalties == null ? "0" : String.valueOf(spenalties));

                    } else if (role.equalsIgnoreCase("D")) {

                        titleText2.setText("AMMONIZIONI");
                        Integer ycards = item.getAsInteger("ycards");
                        valueText2.setText(ycards == null ? "0" : String.valueOf(ycards));
                        titleText3.setText("GOL FATTI");
                        Integer goals = item.getAsInteger("goals");
                        valueText3.setText(goals == null ? "0" : String.valueOf(goals));
                        titleText4.setText("ASSIST");
                        Integer assists = item.getAsInteger("assists");
                        valueText4.setText(assists == null ? "0" : String.valueOf(assists));

                    } else if (role.equalsIgnoreCase("C")) {

                        titleText2.setText("RIG. SEGNATI");
                        Integer penalties = item.getAsInteger("penalties");
                        valueText2.setText(penalties == null ? "0" : String.valueOf(penalties));
                        titleText3.setText("GOL FATTI");
                        Integer goals = item.getAsInteger("goals");
                        valueText3.setText(goals == null ? "0" : String.valueOf(goals));
                        titleText4.setText("ASSIST");
                        Integer assists = item.getAsInteger("assists");
                        valueText4.setText(assists == null ? "0" : String.valueOf(assists));

                    } else if (role.equalsIgnoreCase("A")) {

                        titleText2.setText("RIG. SEGNATI");
                        Integer penalties = item.getAsInteger("penalties");
                        valueText2.setText(penalties == null ? "0" : String.valueOf(penalties));
                        titleText3.setText("GOL FATTI");
                        Integer goals = item.getAsInteger("goals");
                        valueText3.setText(goals == null ? "0" : String.valueOf(goals));
                        titleText4.setText("ASSIST");
                        Integer assists = item.getAsInteger("assists");
                        valueText4.setText(assists == null ? "0" : String.valueOf(assists));

                    }
                } catch (Exception e) {}
            }

            /**
             * Resets every view a bind may change, because holders are recycled: without it a row
             * could keep the previous player's image, stats, favourite marker or click listener.
             */
            private void clearViews() {
                try {

                    mainLayout.setClickable(false);
                    mainLayout.setOnClickListener(null);
                    playerImage.setImageDrawable(null);
                    mvText.setText(" ");
                    mfvText.setText(" ");
                    nameText.setText(" ");
                    roleText.setText("");
                    teamText.setText("");
                    roleText.setBackgroundColor(Color.TRANSPARENT);
                    favouriteImage.setVisibility(View.GONE);
                    teamImage.setImageDrawable(null);
                    secondRowLayout.setVisibility(View.GONE);
                    valueText1.setText("");
                    titleText1.setText("");
                    valueText2.setText("");
                    titleText2.setText("");
                    valueText3.setText("");
                    titleText3.setText("");
                    valueText4.setText("");
                    titleText4.setText("");
                    favouriteLabel.setText("");
                    favouriteLabel.setClickable(false);
                    favouriteLabel.setOnClickListener(null);

                } catch (Exception e) {}
            }

            /**
             * Binds one player row. clearViews runs first, the main fields and listeners are set
             * inside the try, and the finally block always fills the stats and applies unfolded,
             * even when an earlier step threw; in that case role may still be empty, which leaves
             * columns two to four blank.
             */
            public void bind(ContentValues item, boolean unfolded, int position, PlayerClickListener clickListener) {
                String role = "";
                try {
                    clearViews();

                    String name = item.getAsString("name");
                    Boolean favouriteTmp = item.getAsBoolean("favourite");
                    // Rows not yet flagged by loadFavourites count as not favourite.
                    if (favouriteTmp == null) {
                        favouriteTmp = false;
                    }

                    boolean favourite = favouriteTmp;

                    favouriteImage.setVisibility(favourite ? View.VISIBLE : View.GONE);

                    Log.d("Favourite", String.format("%s: %d", name, favourite ? 1 : 0));

                    role = item.getAsString("role");
                    if (role == null) {
                        role = "";
                    }

                    String team = item.getAsString("team");
                    teamText.setText(team);
                    // The player image is loaded only for a non-empty name; since clearViews
                    // removed the old image, a nameless row shows none.
                    if (name != null && !name.isEmpty()) {
                        nameText.setText(name);

                        MyApplication.loadPlayerImage(playerImage, name, team, true);
                    }

                    // The swipe label offers the opposite of the current state.
                    favouriteLabel.setText(favourite ? "Rimuovi\ndai Preferiti" : "Aggiungi\nai Preferiti");
                    favouriteLabel.setClickable(true);
                    favouriteLabel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // position is the visiblePlayers index that updateFavourite uses after
                            // the preference is saved; the row then closes at once, without
                            // animation.
                            toggleFavorite(name, position);
                            swipeLayout.close(false, false);
                        }
                    });

                    // Both averages show "SV" when markavg is missing or zero; otherwise each is
                    // printed with two decimals in the default locale.
                    Float markavg = item.getAsFloat("markavg");
                    if (markavg == null || markavg == 0) {
                        mvText.setText("SV");
                    } else {
                        mvText.setText(String.format("%.2f", markavg));
                    }

                    Float fmarkavg = item.getAsFloat("fmarkavg");
                    if (markavg == null || markavg == 0) mfvText.setText("SV");
                    else mfvText.setText(String.format("%.2f", fmarkavg));

                    roleText.setText(role);
                    // Only P, D, C and A get a coloured badge; any other role keeps the
                    // transparent background set by clearViews.
                    switch (role) {
                        case "P":
                            roleText.setBackgroundResource(R.drawable.gk_small_background);
                            break;
                        case "D":
                            roleText.setBackgroundResource(R.drawable.df_small_background);
                            break;
                        case "C":
                            roleText.setBackgroundResource(R.drawable.md_small_background);
                            break;
                        case "A":
                            roleText.setBackgroundResource(R.drawable.at_small_background);
                            break;
                    }

                    MyApplication.loadTeamLogo(teamImage, team);

                    // Rows are clickable only when a listener was given; clearViews has already
                    // removed any old listener.
                    if (clickListener != null) {
                        mainLayout.setClickable(true);
                        mainLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                clickListener.onPlayerClick(position);
                            }
                        });
                    }


                } catch (Exception e) {} finally {

                    bindStats(item, role);
                    secondRowLayout.setVisibility(unfolded ? View.VISIBLE : View.GONE);

                }
            }
        }

    }

    /**
     * A local "favoritePlayerChanged" broadcast re-filters the loaded rows without a dialog, so
     * favourite changes made elsewhere show up here; other actions are ignored.
     */
    private BroadcastReceiver favouriteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                String action = intent.getAction();
                switch (action) {
                    case "favoritePlayerChanged":
                        reloadPlayers(false);
                        break;
                }

            } catch (Exception e) {}
        }
    };

    /**
     * Unregisters first, so calling this twice never leaves the same receiver registered twice.
     */
    protected void registerFavouriteReceiver() {
        try {
            unregisterFavouriteReceiver();

            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            IntentFilter intentFilter = new IntentFilter("favoritePlayerChanged");
            manager.registerReceiver(favouriteReceiver, intentFilter);
        } catch (Exception e) {}
    }

    protected void unregisterFavouriteReceiver() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(favouriteReceiver);
        } catch (Exception e) {}
    }

    /**
     * position is an index into visiblePlayers, not an adapter position.
     */
    private interface PlayerClickListener {
        void onPlayerClick(int position);
    }

    /**
     * Loads every player for the current season, source and period under its own progress dialog,
     * separate from the filter runs' dialog, then hands off to a filter run.
     */
    private class LoadPlayersTask extends AsyncTask<Void, Void, List<ContentValues>> {

        private Dialog progressDialog;

        @Override
        protected List<ContentValues> doInBackground(Void... unused) {

            // Only the last5 period narrows the query.
            boolean isLimit5 = period == PeriodFilter.last5;

            // The repository query runs under TeamRepository's lock, released also when it throws.
            TeamRepository.acquireLock();
            try {
            // The year is the first four characters of season, and the source name is passed
            // lower-cased.
            return TeamRepository.getPlayerSeasonStats(Integer.parseInt(season.substring(0, 4)), source.toLowerCase(), isLimit5);
            } finally {
                TeamRepository.releaseLock();
            }
        }

        @Override
        protected void onCancelled(List<ContentValues> list) {
            // A destroyed activity gets no UI work from a late callback.
            if (isDestroyed()) {
                return;
            }

            if (progressDialog != null) progressDialog.dismiss();

        }

        @Override
        protected void onPostExecute(List<ContentValues> list) {

            // A load that was cancelled, or that finished after the activity was destroyed,
            // publishes nothing.
            if (isCancelled()) return;
            if (isDestroyed()) {
                return;
            }

            if (progressDialog != null) progressDialog.dismiss();

            // A null list shows a database error toast and leaves allPlayers null, so later filter
            // runs return null until a load succeeds; a list replaces allPlayers and starts a
            // filter run with a progress dialog.
            allPlayers = list;

            if (allPlayers == null) ToastUtils.normal(NewStatsActivity.this ,"Errore durante la connessione con il database", Toast.LENGTH_SHORT).show();
            else reloadPlayers(true);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialogs.show(NewStatsActivity.this, "Statistiche", "Caricamento in corso...", true, false);
        }
    }

    /**
     * Filters and sorts allPlayers in the background from the options built by reloadPlayers, then
     * publishes into visiblePlayers. Whether it finishes or is cancelled, it dismisses only the
     * dialog captured in onPreExecute.
     */
    private class FilterPlayersTask extends AsyncTask<String, Void, List<ContentValues>> {

        private boolean showProgress;
        private Dialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = loadingDialog;
        }

        /**
         * Turns a percentage into a minimum number of caps, using seasonLastDay as the season's
         * reference value. For example, a reference of 38 with percent 50 gives 38 / 100 * 50 =
         * 19. With percent 25 it gives 9.5, which is truncated to 9. A zero or negative input on
         * either side disables the threshold.
         */
        private int minCaps(int percent) {
            try {
                if (percent <= 0 || seasonLastDay <= 0) {
                    return 0;
                }

                // Numero minimo di presenze pari alla percentuale indicata del valore di riferimento della stagione.
                return (int) ((float) seasonLastDay / 100.0f * percent);
            } catch (Exception e) {}
            return 0;
        }

        @Override
        protected List<ContentValues> doInBackground(String... options) {

            // No load has succeeded yet, for example when search text arrives before the first
            // load returns; the null result makes onPostExecute leave visiblePlayers unchanged.
            if (allPlayers == null) return null;
            List<ContentValues> list = new ArrayList<>();
            String filter = options[0];
            // The query is trimmed and lower-cased, and names are lower-cased when matched, so "
            // Lau " matches any name containing "lau" in any case.
            filter = filter != null ? filter.trim().toLowerCase() : "";
            boolean onlyFav = Integer.parseInt(options[1]) == 1;
            String role = options[2];
            int capsPercentageOption = Integer.parseInt(options[4]);
            // The threshold is worked out once for the whole run, from seasonLastDay as it stands
            // now.
            int minCaps = minCaps(capsPercentageOption);

            showProgress = options[3].equalsIgnoreCase("YES");

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
            // The favourites filter reads the saved name set directly; with no saved set,
            // favourites-only keeps no rows.
            Set<String> favSet = preferences.getStringSet(getPackageName() + ".favorites", null);

            // A role option of "T", ignoring case, keeps all roles; any other value keeps only
            // rows whose role matches it, ignoring case.
            boolean anyRole = role.equalsIgnoreCase("T");
            int year = Integer.parseInt(season.substring(0, 4));

            for (ContentValues item : allPlayers) {
                if (onlyFav) {
                    String name = item.getAsString("name");
                    if (favSet == null || !favSet.contains(name)) continue;
                }
                if (!anyRole && role.equalsIgnoreCase("T")) {
                    if (year < 2016 || item.getAsInteger("playmaker") == 0) continue;
                } else if (!anyRole && !role.equalsIgnoreCase("T") && !item.getAsString("role").equalsIgnoreCase(role)) continue;
                // The caps threshold applies only for a positive percentage, and a missing caps
                // value counts as 0. With minCaps 19, a player with 18 caps is dropped and one
                // with 19 is kept.
                if (capsPercentageOption > 0) {
                    Integer caps = item.getAsInteger("caps");
                    caps = caps == null ? 0 : caps;
                    if (caps < minCaps) continue;
                }
                if (filter.isEmpty() || item.getAsString("name").toLowerCase().contains(filter)) {
                    list.add(item);
                }
            }

            // Checked after the loop and again after sorting, so a run cancelled by a newer
            // reloadPlayers returns null instead of a stale list.
            if (isCancelled()) return null;

            Comparator<ContentValues> comparator = null;
            // The text of sortField picks the comparator; each one compares a single column of two
            // rows in ascending order.
            switch (sortField.toString()) {
                case "Nome":
                    comparator = new Comparator<ContentValues>() {
                        @Override
                        public int compare(ContentValues item1, ContentValues item2) {
                            return item1.getAsString("name").compareTo(item2.getAsString("name"));
                        }
                    };
                    break;
                case "Media":
                    comparator = new Comparator<ContentValues>() {
                        @Override
                        public int compare(ContentValues item1, ContentValues item2) {
                            return item1.getAsFloat("markavg").compareTo(item2.getAsFloat("markavg"));
                        }
                    };
                    break;
                case "Fantamedia":
                    comparator = new Comparator<ContentValues>() {
                        @Override
                        public int compare(ContentValues item1, ContentValues item2) {
                            return item1.getAsFloat("fmarkavg").compareTo(item2.getAsFloat("fmarkavg"));
                        }
                    };
                    break;
                case "Presenze":
                    comparator = new Comparator<ContentValues>() {
                        @Override
                        public int compare(ContentValues item1, ContentValues item2) {
                            return item1.getAsInteger("caps").compareTo(item2.getAsInteger("caps"));
                        }
                    };
                    break;
                case "Gol Fatti":
                    comparator = new Comparator<ContentValues>() {
                        @Override
                        public int compare(ContentValues item1, ContentValues item2) {
                            return item1.getAsInteger("goals").compareTo(item2.getAsInteger("goals"));
                        }
                    };
                    break;
                case "Gol Subiti":
                    comparator = new Comparator<ContentValues>() {
                        @Override
                        public int compare(ContentValues item1, ContentValues item2) {
                            return item1.getAsInteger("gotgoals").compareTo(item2.getAsInteger("gotgoals"));
                        }
                    };
                    break;
                case "Clean Sheet":
                    comparator = new Comparator<ContentValues>() {
                        @Override
                        public int compare(ContentValues item1, ContentValues item2) {
                            return item1.getAsInteger("cleansheet").compareTo(item2.getAsInteger("cleansheet"));
                        }
                    };
                    break;
                case "Assist":
                    comparator = new Comparator<ContentValues>() {
                        @Override
                        public int compare(ContentValues item1, ContentValues item2) {
                            return item1.getAsInteger("assists").compareTo(item2.getAsInteger("assists"));
                        }
                    };
                    break;
                case "Ammonizioni":
                    comparator = new Comparator<ContentValues>() {
                        @Override
                        public int compare(ContentValues item1, ContentValues item2) {
                            return item1.getAsInteger("ycards").compareTo(item2.getAsInteger("ycards"));
                        }
                    };
                    break;
                case "Espulsioni":
                    comparator = new Comparator<ContentValues>() {
                        @Override
                        public int compare(ContentValues item1, ContentValues item2) {
                            return item1.getAsInteger("rcards").compareTo(item2.getAsInteger("rcards"));
                        }
                    };
                    break;
                case "Rigori Segnati":
                    comparator = new Comparator<ContentValues>() {
                        @Override
                        public int compare(ContentValues item1, ContentValues item2) {
                            return item1.getAsInteger("penalties").compareTo(item2.getAsInteger("penalties"));
                        }
                    };
                    break;
                case "Rigori Parati":
                    comparator = new Comparator<ContentValues>() {
                        @Override
                        public int compare(ContentValues item1, ContentValues item2) {
                            return item1.getAsInteger("spenalties").compareTo(item2.getAsInteger("spenalties"));
                        }
                    };
                    break;
                case "Rigori Sbagliati":
                    comparator = new Comparator<ContentValues>() {
                        @Override
                        public int compare(ContentValues item1, ContentValues item2) {
                            return item1.getAsInteger("mpenalties").compareTo(item2.getAsInteger("mpenalties"));
                        }
                    };
                    break;
            }

            // Descending order reverses the comparator, so sorting Presenze descending with caps
            // 30, 12 and 25 gives 30, 25, 12. Collections.sort is stable, so rows with equal
            // values keep their order from allPlayers.
            Collections.sort(list, sortOrder == SortOrder.desc ? Collections.reverseOrder(comparator) : comparator);

            if (isCancelled()) return null;

            return list;
        }

        /**
         * Cancelling a run dismisses only its own dialog, unless the activity is already
         * destroyed; a newer run's dialog is left alone.
         */
        @Override
        protected void onCancelled(List<ContentValues> list) {
            if (isDestroyed()) {
                return;
            }

            if (dialog != null && dialog.isShowing()) dialog.dismiss();

        }

        @Override
        protected void onPostExecute(List<ContentValues> list) {

            if (isCancelled()) return;
            if (isDestroyed()) {
                return;
            }

            if (dialog != null && dialog.isShowing()) dialog.dismiss();

            // A null list means no players have been loaded, so the current rows stay.
            if (list == null) return;

            // The list is refilled in place, so visiblePlayers stays the same object, and a fresh
            // adapter then re-reads the favourite flags.
            visiblePlayers.clear();
            visiblePlayers.addAll(list);
            setupAdapter();
        }
    }

    /**
     * Adds the name to the saved favourites set when absent, otherwise removes it, then reports
     * the new state for the row at position. The set from getStringSet is copied before the
     * change, since SharedPreferences requires that the returned instance not be modified. commit
     * writes synchronously and returns success: on failure the rows are only rebound unchanged,
     * and on success updateFavourite applies the new flag.
     */
    private void toggleFavorite(String name, int position) {
        try {
            // A nameless row cannot be a favourite.
            if (name == null || name.isEmpty()) return;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
            Set<String> favSet = preferences.getStringSet(getPackageName() + ".favorites", null);
            if (favSet == null) {
                favSet = new HashSet<>();
            } else {
                favSet = new HashSet<>(favSet);
            }
            boolean isFavourite = false;
            if (favSet.contains(name)) {
                favSet.remove(name);
                AnalyticsHelper.logEvent("RemovedFromFavorites");
            } else {
                favSet.add(name);
                isFavourite = true;
                AnalyticsHelper.logEvent("AddedToFavorites");
            }
            if (!preferences.edit().putStringSet(getPackageName() + ".favorites", favSet).commit()) {
                Log.e("Prefs", "Error updating favorites");
                if (adapter != null) adapter.refresh();
            } else {
                if (adapter != null) adapter.updateFavourite(position, isFavourite);
            }
        } catch (Exception e) {}
    }

    /**
     * Replaces the adapter with a new one whose constructor reloads the favourite flags; taps open
     * the player's detail screen. It runs after each filter result, on each unfold toggle and once
     * in onCreate.
     */
    private void setupAdapter() {
        try {
            adapter = new PlayerAdapter(new PlayerClickListener() {
                @Override
                public void onPlayerClick(int position) {
                    openPlayerDetail(position);
                }
            });
            listView.setAdapter(adapter);
        } catch (Exception e) {}
    }

}
