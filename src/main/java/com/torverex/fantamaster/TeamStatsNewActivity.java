/*
 * Shows the players of one team as a list: a header row, then one row per player with name, role,
 * team, favourite mark, average ratings and four role-dependent counts. The player list and team
 * info come from intent extras into static fields, and the activity closes if no player list is
 * available. Picking a rating source or a period reloads per-player stats, keyed by player name,
 * from TeamRepository and rebuilds the adapter. A menu button toggles `unfolded` to show or hide
 * each row's second line of counts. Tapping a row opens NewStatsDetailActivity for that player's
 * name.
 */
package com.torverex.fantamaster;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.newstats.NewStatsDetailActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
TeamStatsNewActivity displays statistics about the players
of a team passed in the intent.
(includes favorite information and player ratings)
 */

public class TeamStatsNewActivity extends MyBaseActivity {

    /**
     * Static, so it outlives this activity instance; onCreate replaces it only when the intent
     * carries a "teamInfo" extra.
     */
    private static ContentValues teamInfo;
    /**
     * Static and replaced only when the intent carries a "players" extra, so a launch without one
     * reuses the previous list. Its order defines row order: adapter position p shows players[p -
     * 1].
     */
    private static List<ContentValues> players;
    /**
     * Stats per player, looked up by the player's "name" value. It is null before the first load
     * and after a failed load, and rows then leave their averages blank.
     */
    private Map<String, ContentValues> playerStats;

    private BottomSheetLayout bottomSheet = null;
    private TextView sourceText = null;
    private TextView filtersText = null;
    private RecyclerView listView = null;
    private PlayerAdapter adapter = null;

    /**
     * Read by every row bind to decide whether the second row of counts is visible; flipped by the
     * menu's unfold button.
     */
    private boolean unfolded = false;
    /**
     * Start-up filters; their labels are written into the two filter texts in onCreate.
     */
    private PeriodFilter periodFilter = PeriodFilter.season;
    private RatingSource sourceFilter = RatingSource.fm;

    /**
     * Receives an index into `players`, not an adapter position, because the header offset is
     * removed before the call.
     */
    private interface OnPlayerClickListener {
        void onPlayerClick(int position);
    }

    /* ----- LOADING DATA ----- */

    private void refreshStats() {

        // Any failure while loading clears playerStats and still rebuilds the list, so rows show
        // no averages rather than values from an earlier filter.
        try {

            // (Re)load player stats
            if (players == null || players.isEmpty()) return;
            // Only PeriodFilter.last5 requests recent-match stats; every other period passes
            // false.
            boolean last5 = periodFilter == PeriodFilter.last5;
            // The source is passed as the lower-cased toString of the selected RatingSource.
            playerStats = TeamRepository.getPlayerStats(players, sourceFilter.toString().toLowerCase(), last5);
            // A new adapter is needed so that rows already on screen bind again against the new
            // playerStats.
            refreshList();

        }
        catch (Exception e) {
            Log.e("TeamStats", "Loading stats failed", e);
            playerStats = null;
            refreshList();
        }

    }

    /* ----- UI HANDLERS ----- */

    private void showPeriodDialog() {

        // Any exception while building or showing the picker is swallowed, and the current filter
        // stays unchanged.
        try {

            TeamStatsPeriodPicker picker = new TeamStatsPeriodPicker(this, PeriodFilter.allPeriods());
            picker.listener = new TeamStatsPeriodPicker.PeriodSelectedListener() {
                @Override public void onPeriodSelected(PeriodFilter selected) {
                    try {
                        // Choosing the already active period returns early and triggers no reload.
                        if (periodFilter == selected) return;
                        periodFilter = selected;
                        // The label is updated before the reload, so it changes even if loading
                        // then fails.
                        filtersText.setText(periodFilter.toString());
                        refreshStats();
                    }
                    catch (Exception ignored) {}
                }
            };
            // Passes the current filter so the picker can show it as the selected option.
            picker.show(periodFilter);
        }
        catch (Exception ignored) {}

    }

    private void openPlayerDetail(int position) {

        try {

            // `position` is already an index into `players` (adapter position minus one), so no
            // header offset is applied here.
            ContentValues player = players.get(position);
            Log.d("Player", player.getAsString("name"));
            Intent intent = new Intent(TeamStatsNewActivity.this, NewStatsDetailActivity.class);
            intent.putExtra("name", player.getAsString("name"));
            // Asks the detail screen to hide its favourite control, matching the hidden favourites
            // menu item here.
            intent.putExtra("hideFavourite", true);
            startActivity(intent);

        }
        catch (Exception ignored) {}

    }

    private void showSourceDialog() {

        try {

            // Same flow as the period picker: the current source is preselected and only a
            // different choice reloads stats.
            SourcePicker picker = new SourcePicker(this, RatingSource.listAll());
            picker.listener = new SourcePicker.SourceListener() {
                @Override
                public void onSourceSelected(RatingSource selected) {
                    try {
                        // Re-selecting the active source returns early, skipping the label update
                        // and the reload.
                        if (selected == sourceFilter) return;
                        sourceFilter = selected;
                        sourceText.setText(sourceFilter.getDisplayName());
                        refreshStats();
                    }
                    catch (Exception ignored) {}
                }
            };
            picker.show(sourceFilter);

        }
        catch (Exception ignored) {}

    }

    /* ----- DATA ----- */


    private void refreshList() {

        // Builds a fresh adapter on every call instead of notifying the existing one, so all
        // visible rows rebind with the current `unfolded` and `playerStats` values.
        try {
            adapter = new PlayerAdapter(new OnPlayerClickListener() {
                @Override
                public void onPlayerClick(int position) {
                    try {
                        openPlayerDetail(position);
                    }
                    catch (Exception ignored) {}
                }
            });
            listView.setAdapter(adapter);

        }
        catch (Exception ignored) {}

    }

    /**
     * Position 0 is always the header, and positions 1..n map to players[0..n-1].
     */
    private class PlayerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int HEADER_TYPE = 0;
        private final int PLAYER_TYPE = 1;

        public PlayerAdapter(OnPlayerClickListener listener) {
            try{
                clickListener = listener;
            }
            catch (Exception ignored) {}
        }

        private OnPlayerClickListener clickListener;

        @Override
        public int getItemCount() {

            // One extra item for the header; for example, 25 players give 26 items. With no list,
            // only the header is shown.
            if (players != null)
                return players.size() + 1;
            else
                return 1; // Only header

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position){

            try {
                if (getItemViewType(position) == HEADER_TYPE) {
                    PlayerAdapter.HeaderViewHolder headerViewHolder = (PlayerAdapter.HeaderViewHolder) viewHolder;
                    headerViewHolder.bind();
                } else {
                    PlayerViewHolder playerViewHolder = (PlayerViewHolder) viewHolder;
                    // Removes the header offset: adapter position 3 binds players[2], and 2 is
                    // also the index handed to the click listener.
                    playerViewHolder.bind(players.get(position - 1), unfolded, position - 1, clickListener);
                }
            }
            catch (Exception ignored) {}

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Stays null if inflation or holder construction throws, because the exception is
            // swallowed below.
            RecyclerView.ViewHolder viewHolder = null;

            try {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                if (viewType == HEADER_TYPE) {
                    View view = inflater.inflate(R.layout.new_stats_header_cell, parent, false);
                    viewHolder = new PlayerAdapter.HeaderViewHolder(view);
                } else {
                    View view = inflater.inflate(R.layout.new_stats_cell, parent, false);
                    viewHolder = new PlayerViewHolder(view);
                }
            }
            catch (Exception ignored) {}

            return viewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is the header; every other position is a player row.
            if (position == 0) {
                return HEADER_TYPE;
            } else {
                return PLAYER_TYPE;
            }
        }

        /**
         * Row layout whose root is a SwipeLayout. It has a main line that is always shown and a
         * second line of four title/value pairs shown only when unfolded.
         */
        public class PlayerViewHolder extends RecyclerView.ViewHolder {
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
            private TextView value1Text = null;
            private TextView title1Text = null;
            private TextView value2Text = null;
            private TextView title2Text = null;
            private TextView value3Text = null;
            private TextView title3Text = null;
            private TextView value4Text = null;
            private TextView title4Text = null;

            private TextView favouriteLabel = null;

            public PlayerViewHolder(View itemView) {
                super(itemView);

                // Initialize swipe layout
                swipeLayout = (SwipeLayout) itemView;
                swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                swipeLayout.close(false, false);

                // The label sits in the swipe layout's hidden area; resetViews clears its text and
                // click handler on every bind.
                favouriteLabel = (TextView) swipeLayout.findViewById(R.id.favouriteLabel);

                // Normal cell views
                mainLayout = (LinearLayout) itemView.findViewById(R.id.mainLayout);
                playerImage = (CircleImageView) itemView.findViewById(R.id.playerImage);
                nameText = (TextView) itemView.findViewById(R.id.textName);
                roleText = (TextView) itemView.findViewById(R.id.textRole);
                mvText = (TextView) itemView.findViewById(R.id.textMv);
                mfvText = (TextView) itemView.findViewById(R.id.textMfv);
                teamText = (TextView) itemView.findViewById(R.id.textTeam);
                favouriteImage = (CircleImageView) itemView.findViewById(R.id.favouriteImage);
                teamImage = (CircleImageView) itemView.findViewById(R.id.teamImage);
                secondRowLayout = (RelativeLayout) itemView.findViewById(R.id.secondRowLayout);
                value1Text = (TextView) itemView.findViewById(R.id.textValue1);
                title1Text = (TextView) itemView.findViewById(R.id.textTitle1);
                value2Text = (TextView) itemView.findViewById(R.id.textValue2);
                title2Text = (TextView) itemView.findViewById(R.id.textTitle2);
                value3Text = (TextView) itemView.findViewById(R.id.textValue3);
                title3Text = (TextView) itemView.findViewById(R.id.textTitle3);
                value4Text = (TextView) itemView.findViewById(R.id.textValue4);
                title4Text = (TextView) itemView.findViewById(R.id.textTitle4);
            }

            /**
             * Fills the four title/value pairs. Column 1 is appearances for every role, and
             * columns 2–4 depend on the role letter, compared ignoring case. Any missing count
             * shows "0".
             */
            private void bindRoleStats(ContentValues stats, String role) {

                try {
                    // With no stats the method returns at once, leaving the blank titles and
                    // values set by resetViews.
                    if (stats == null || stats.size() == 0) return;

                    // All roles
                    title1Text.setText("PRESENZE");
                    Integer caps = stats.getAsInteger("caps");
                    value1Text.setText(caps == null ? "0" : String.valueOf(caps));

                    // Goalkeepers
                    if (role.equalsIgnoreCase("P")) {
                        title2Text.setText("CLEAN SHEET");
                        Integer cleansheet = stats.getAsInteger("cleansheet");
                        value2Text.setText(cleansheet == null ? "0" : String.valueOf(cleansheet));

                        title3Text.setText("GOL SUBITI");
                        Integer goalsconceded = stats.getAsInteger("gotgoals");
                        value3Text.setText(goalsconceded == null ? "0" : String.valueOf(goalsconceded));

                        title4Text.setText("RIG. PARATI");
                        Integer spenalties = stats.getAsInteger("spenalties");
                        value4Text.setText(spenalties == null ? "0" : String.valueOf(spenalties));
                    }

                    // Defenders
                    else if (role.equalsIgnoreCase("D")) {
                        title2Text.setText("AMMONIZIONI");
                        Integer ycards = stats.getAsInteger("ycards");
                        value2Text.setText(ycards == null ? "0" : String.valueOf(ycards));

                        title3Text.setText("GOL FATTI");
                        Integer goal = stats.getAsInteger("goals");
                        value3Text.setText(goal == null ? "0" : String.valueOf(goal));

                        title4Text.setText("ASSIST");
                        Integer assists = stats.getAsInteger("assists");
                        value4Text.setText(assists == null ? "0" : String.valueOf(assists));
                    }

                    // Midfielders
                    else if (role.equalsIgnoreCase("C")) {
                        title2Text.setText("RIG. SEGNATI");
                        Integer penalties = stats.getAsInteger("penalties");
                        value2Text.setText(penalties == null ? "0" : String.valueOf(penalties));

                        title3Text.setText("GOL FATTI");
                        Integer goal = stats.getAsInteger("goals");
                        value3Text.setText(goal == null ? "0" : String.valueOf(goal));

                        title4Text.setText("ASSIST");
                        Integer assists = stats.getAsInteger("assists");
                        value4Text.setText(assists == null ? "0" : String.valueOf(assists));
                    }

                    // Forwards
                    else if (role.equalsIgnoreCase("A")) {
                        title2Text.setText("RIG. SEGNATI");
                        Integer penalties = stats.getAsInteger("penalties");
                        value2Text.setText(penalties == null ? "0" : String.valueOf(penalties));

                        title3Text.setText("GOL FATTI");
                        Integer goal = stats.getAsInteger("goals");
                        value3Text.setText(goal == null ? "0" : String.valueOf(goal));

                        title4Text.setText("ASSIST");
                        Integer assists = stats.getAsInteger("assists");
                        value4Text.setText(assists == null ? "0" : String.valueOf(assists));
                    }

                }
                catch (Exception ignored) {}

            }

            /**
             * Holders are recycled between players, so every view touched by bind is cleared
             * first; otherwise a field the new player lacks would keep the previous player's
             * value.
             */
            private void resetViews() {
                try {
                    mainLayout.setClickable(false);
                    mainLayout.setOnClickListener(null);

                    playerImage.setImageDrawable(null);
                    // The rating and name texts reset to a single space rather than an empty
                    // string; role, team and the counts reset to "".
                    mvText.setText(" ");
                    mfvText.setText(" ");
                    nameText.setText(" ");
                    roleText.setText("");
                    teamText.setText("");
                    roleText.setBackgroundColor(Color.TRANSPARENT);
                    favouriteImage.setVisibility(View.GONE);
                    teamImage.setImageDrawable(null);

                    secondRowLayout.setVisibility(View.GONE);
                    value1Text.setText("");
                    title1Text.setText("");
                    value2Text.setText("");
                    title2Text.setText("");
                    value3Text.setText("");
                    title3Text.setText("");
                    value4Text.setText("");
                    title4Text.setText("");

                    favouriteLabel.setText("");
                    favouriteLabel.setClickable(false);
                    favouriteLabel.setOnClickListener(null);
                }
                catch (Exception ignored) {}
            }

            /**
             * `unfolded` and `position` are passed in by the adapter. `stats` and `role` are
             * declared outside the try so the finally block can use whatever was set before any
             * failure.
             */
            public void bind(ContentValues player, boolean unfolded, final int position, final OnPlayerClickListener listener) {

                ContentValues stats = null;
                String role = "";

                try {

                    //Clear views
                    resetViews();

                    // Disable swipe
                    swipeLayout.setSwipeEnabled(false);

                    // Basic info
                    String name = player.getAsString("name");
                    Boolean favourite = player.getAsBoolean("favourite");
                    // A missing or null "favourite" value counts as not favourite.
                    boolean fav = favourite == null ? false : favourite;
                    favouriteImage.setVisibility(fav ? View.VISIBLE : View.GONE);
                    Log.d("Favourite", String.format("%s: %d", name, fav?1:0));
                    role = player.getAsString("role");
                    // Null becomes "", because a Java switch on a null String throws
                    // NullPointerException.
                    if (role == null) role = "";
                    String team = player.getAsString("team");
                    teamText.setText(team);

                    // Player image
                    if (name != null && !name.isEmpty()) {
                        nameText.setText(name);
                        MyApplication.loadPlayerImage(playerImage, name, team, true);
                        // Main stats
                        if (playerStats != null) {
                            try {
                                stats = playerStats.get(name);
                            }
                            catch (Exception ignored) {}
                        }
                    }
                    if (stats != null) {
                        Float markavg = stats.getAsFloat("markavg");
                        // Null or zero averages show "SV"; otherwise two decimals, e.g. 6.25 gives
                        // "6.25" and 6.0 gives "6.00", with the default locale's decimal
                        // separator.
                        if (markavg == null || markavg == 0.0)
                            mvText.setText("SV");
                        else
                            mvText.setText(String.format("%.2f", markavg));
                        // The second average ("fmarkavg") uses the same rule and fills the MFV
                        // text.
                        Float fmarkavg = stats.getAsFloat("fmarkavg");
                        if (fmarkavg == null || fmarkavg == 0.0)
                            mfvText.setText("SV");
                        else
                            mfvText.setText(String.format("%.2f", fmarkavg));
                    }

                    // Role and team
                    roleText.setText(role);
                    // These cases are case-sensitive, unlike bindRoleStats. A lower-case role
                    // keeps the transparent background from resetViews but still gets that role's
                    // counts.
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

                    // Team logo
                    MyApplication.loadTeamLogo(teamImage, team);

                    // Click
                    if (listener != null) {
                        mainLayout.setClickable(true);
                        mainLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // `position` is final and captured per bind, so each click reports
                                // the index of the player bound most recently.
                                listener.onPlayerClick(position);
                            }
                        });
                    }

                }
                catch (Exception ignored) {}
                finally {
                    // Runs even if the steps above threw, using the `stats` and `role` reached so
                    // far, so the second row and its visibility are always set for the current
                    // `unfolded` value.
                    bindRoleStats(stats, role);
                    secondRowLayout.setVisibility(unfolded ? View.VISIBLE : View.GONE);
                }

            }

        }

        /**
         * The header layout is static, so bind does nothing and is called only for the type check
         * in onBindViewHolder.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            public HeaderViewHolder(View itemView) {
                super(itemView);
            }

            public void bind() {
            }


        }

    }

    /* ----- UI ----- */

    @Override
    public void onBackPressed() {
        // finish() is called after the default back handling, closing this activity explicitly.
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Any failure during setup is swallowed, which can leave the screen partly set up.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_team_stats_new);

            // Try to get players
            ContentValues teamInfoTry = getIntent().getParcelableExtra("teamInfo");
            // Each extra replaces the static field only when present, so an earlier value survives
            // a launch without it.
            if (teamInfoTry != null) teamInfo = teamInfoTry;
            ArrayList<ContentValues> playersTry = getIntent().getParcelableArrayListExtra("players");
            if (playersTry != null) players = playersTry;
            // Closes at once when neither this intent nor an earlier launch supplied a player
            // list.
            if (players == null) {finish();return;}

            // Init vars
            bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
            // The source label is the view with id textRole in the activity layout, separate from
            // each row's role text.
            sourceText = (TextView) findViewById(R.id.textRole);
            filtersText = (TextView) findViewById(R.id.textFilters);
            sourceText.setText(sourceFilter.getDisplayName());
            filtersText.setText(periodFilter.toString());

            // Init filter layout
            RelativeLayout filterRoleLayout = (RelativeLayout) findViewById(R.id.filterRoleLayout);
            // Tapping this area opens the source picker; the layout below opens the period picker.
            filterRoleLayout.setClickable(true);
            filterRoleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSourceDialog();
                }
            });
            RelativeLayout filterFiltersLayout = (RelativeLayout) findViewById(R.id.filterFiltersLayout);
            filterFiltersLayout.setClickable(true);
            filterFiltersLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPeriodDialog();
                }
            });

            // Setup list
            listView = (RecyclerView) findViewById(R.id.listView);
            // Fixed size tells the RecyclerView that changes to its content will not change its
            // own dimensions.
            listView.setHasFixedSize(true);
            listView.setVerticalScrollBarEnabled(false);
            listView.setLayoutManager(new LinearLayoutManager(this));
            listView.setScrollbarFadingEnabled(true);
            listView.setVisibility(View.VISIBLE);
            // The list is shown once before loading, with blank ratings, and refreshStats then
            // rebuilds it with stats.
            refreshList();

            // Load stats
            refreshStats();

            // A failure to show the interstitial is ignored so that it cannot stop the rest of
            // onCreate.
            try{((MyApplication)getApplication()).maybeShowInterstitial(this);}catch(Exception ignored){}

            AnalyticsHelper.noop();
            // Records a "TeamStats" event each time this screen is created.
            AnalyticsHelper.logEvent("TeamStats");

        }
        catch (Exception ignored) {}

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_stats, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Allow back button
        if (id == android.R.id.home) {
            // The toolbar's up arrow behaves the same as the system back button.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Colours the unfold button by state: white background with primary-coloured icon when
     * unfolded, the reverse when folded. It also wires the toggle and hides the favourites item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        try {
            // Init unfold button
            MenuItem unfoldItem = menu.findItem(R.id.unfold);
            // The unfold menu item must carry a FrameLayout action view containing
            // R.id.unfoldButton; otherwise the exception is swallowed and the button stays
            // unwired.
            FrameLayout rootView = (FrameLayout) unfoldItem.getActionView();
            final ImageButton unfoldButton = (ImageButton) rootView.findViewById(R.id.unfoldButton);
            if (unfolded) {
                unfoldButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                unfoldButton.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
            } else {
                unfoldButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
                unfoldButton.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            }
            unfoldButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the state and rebuilds the adapter so every row's second line matches,
                    // then swaps the colours the same way as above.
                    unfolded = !unfolded;
                    refreshList();
                    if (unfolded) {
                        unfoldButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                        unfoldButton.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(TeamStatsNewActivity.this, R.color.colorPrimary)));
                    } else {
                        unfoldButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(TeamStatsNewActivity.this, R.color.colorPrimary)));
                        unfoldButton.setImageTintList(ColorStateList.valueOf(Color.WHITE));
                    }
                }
            });

            // Hide favourites
            MenuItem favItem = menu.findItem(R.id.favourites);
            // Favourites cannot be changed from this screen, so the menu item is hidden.
            favItem.setVisible(false);

        }
        catch (Exception ignored) {}

        // Returns the superclass result after the changes above have been applied to the menu.
        return super.onPrepareOptionsMenu(menu);
    }

}
