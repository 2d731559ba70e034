/*
 * Shows which fantasy teams in the current league own each player, as a searchable list split by
 * role tabs with a bottom sheet of owning teams. onCreate reads the league from
 * MyApplication.currentLeague, indexes its teams by id into teamsById, builds the role tabs, wires
 * the search box and list, then calls loadPlayers, which fetches the players over HTTP into
 * allPlayers. applyFilters rebuilds filteredPlayers from allPlayers using the selected tab and the
 * search text, and always finishes with updateList to refresh PlayerListAdapter and the empty
 * view. Tapping a player row resolves its league_teams ids through teamsById and shows them with
 * TeamListAdapter in the bottom sheet.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.tabs.TabLayout;
import android.util.Log;

import de.hdodenhof.circleimageview.CircleImageView;
import me.grantland.widget.AutofitHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;

public class LeagueWhoHasThePlayerNewActivity extends MyBaseActivity
{
    private RecyclerView recyclerView;
    private PlayerListAdapter playersAdapter;

    /**
     * Every player returned by the last successful load; filteredPlayers is the subset shown, and
     * both are cleared and refilled in place, never replaced.
     */
    private List<JSONObject> allPlayers;
    private List<JSONObject> filteredPlayers;
    /**
     * Static, so it is shared by all instances of this activity; onCreate overwrites it from
     * MyApplication.currentLeague on each creation.
     */
    private static JSONObject leagueData;
    private Dialog loadingDialog;

    /**
     * Team JSON objects keyed by their "id", filled once in onCreate and used to turn a player's
     * league_teams ids into team data for the row label and the sheet.
     */
    private Map<Long, JSONObject> teamsById;

    /**
     * True only when the league options set "playmaker" to "YES" (any case); it adds the "T" tab
     * and shifts the tab positions that the header title depends on.
     */
    private boolean playmakerEnabled;


    private SearchView searchView;
    private TabLayout roleTabs;
    private TextView emptyView;
    private BottomSheetLayout bottomSheet;

    public LeagueWhoHasThePlayerNewActivity()
    {
        super();

        // The lists start empty rather than null so applyFilters and the adapters can run before
        // any data has arrived.
        allPlayers = new ArrayList<>();
        filteredPlayers = new ArrayList<>();
        teamsById = new HashMap<>();

        playmakerEnabled = false;

        searchView = null;
        roleTabs = null;
        emptyView = null;
        recyclerView = null;
        playersAdapter = null;
    }

    /**
     * Fetches the league's players and fills allPlayers, then applies the current filters; on any
     * failure it dismisses the loading dialog and shows an error toast.
     */
    private void loadPlayers()
    {
        try
        {
            loadingDialog = ProgressDialogs.show(LeagueWhoHasThePlayerNewActivity.this,
                                                 "Chi ce l'ha?",
                                                 "Caricamento in corso...",
                                                 true,
                                                 false);

            // The league id comes from leagueData; if the "id" key is missing, getLong throws and
            // the outer catch ends the activity.
            ApiClient.getTeamsPlayers(leagueData.getLong("id"), new JsonHttpResponseHandler()
            {
                // Request succeeded
                @Override
                public void onSuccess(int statusCode,
                              Header[] headers,
                              JSONObject response)
                {
                    // The response can arrive after the activity is gone, so nothing in the UI is
                    // touched in that case.
                    if (isDestroyed())
                        return;

                    if (loadingDialog != null)
                        loadingDialog.dismiss();

                    try
                    {
                        JSONArray playersArray = response.getJSONArray("players");
                        // The list is cleared before refilling, so a repeated load replaces the
                        // old players instead of appending duplicates.
                        allPlayers.clear();

                        for (int i = 0; i < playersArray.length(); i++)
                            allPlayers.add(playersArray.getJSONObject(i));

                        // Runs even when no players came back, so the header row and the empty
                        // view still reflect the result.
                        applyFilters();

                        // An empty list together with the league option hide_teams set to "YES"
                        // means rosters are hidden, so a warning explains the empty screen instead
                        // of an error.
                        if (allPlayers.isEmpty() && leagueData.getJSONObject("options").optString("hide_teams", "NO").equalsIgnoreCase("YES"))
                        {
                            toast.ToastUtils.warning(LeagueWhoHasThePlayerNewActivity.this,
                                     "Modalita' Rose Invisibili attivata",
                                     Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (JSONException e)
                    {
                        toast.ToastUtils.error(LeagueWhoHasThePlayerNewActivity.this,
                                 "Si e' verificato un errore",
                                 Toast.LENGTH_LONG).show();
                    }
                }


                // Text-body failures are forwarded with a null JSON body; in the JSON overload
                // getString on null throws, and its catch then shows the generic error message.
                @Override
                public void onFailure(int statusCode,
                              Header[] headers,
                              String responseString,
                              Throwable throwable)
                {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                // Request failed
                @Override
                public void onFailure(int statusCode,
                              Header[] headers,
                              Throwable throwable,
                              JSONObject errorResponse)
                {
                    if (isDestroyed())
                        return;

                    if (loadingDialog != null)
                        loadingDialog.dismiss();

                    try
                    {
                        // Shows the server's own error_message when the body has one; a missing
                        // body or key falls through to the generic message below.
                        toast.ToastUtils.error(LeagueWhoHasThePlayerNewActivity.this,
                                 errorResponse.getString("error_message"),
                                 Toast.LENGTH_LONG).show();
                    }
                    catch (Exception e)
                    {
                        toast.ToastUtils.error(LeagueWhoHasThePlayerNewActivity.this,
                                 "Si e' verificato un errore",
                                 Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        catch (Exception e)
        {
            // Reached when building the request throws synchronously, for example when leagueData
            // has no "id"; the screen cannot work without players, so it finishes.
            if (isDestroyed())
                return;

            if (loadingDialog != null)
                loadingDialog.dismiss();

            toast.ToastUtils.error(LeagueWhoHasThePlayerNewActivity.this,
                     "Si e' verificato un errore",
                     Toast.LENGTH_LONG).show();

            LeagueWhoHasThePlayerNewActivity.this.finish();
        }
    }

    /**
     * Rebuilds filteredPlayers from allPlayers using the selected role tab and the search text,
     * then refreshes the list in the finally block whether or not filtering failed.
     */
    private void applyFilters()
    {
        try
        {
            filteredPlayers.clear();

            if (allPlayers != null)
            {
                // The query is trimmed and lowercased so matching ignores case and surrounding
                // spaces; a null query becomes empty, and an empty query matches every name.
                String query = searchView.getQuery() != null ? searchView.getQuery().toString().trim().toLowerCase() : "";
                // Tab 0 is "Tutti", so position 0 disables the role test; other tabs use their own
                // label text ("P", "D", "C", "T", "A") as the role to match.
                boolean allRoles = roleTabs.getSelectedTabPosition() == 0;
                String role = !allRoles ? roleTabs.getTabAt(roleTabs.getSelectedTabPosition()).getText().toString() : null;

                for (JSONObject player : allPlayers)
                {
                    // "T" is not compared with the player's role; it keeps only players whose
                    // boolean "playmaker" is true. Other tabs compare "role" ignoring case, so tab
                    // "D" keeps a player whose role is "d".
                    if ((!allRoles) &&
                        (
                            (role.equalsIgnoreCase("T") && !player.getBoolean("playmaker")) ||
                            (!role.equalsIgnoreCase("T") && !player.getString("role").equalsIgnoreCase(role))
                        )
                       )
                    {
                        continue;
                    }

                    // Name match is a lowercase substring test: with query "ar", a player named
                    // "Marco" is kept because "marco" contains "ar".
                    if (query.length() > 0 && !player.getString("name").toLowerCase().contains(query))
                        continue;

                    filteredPlayers.add(player);
                }
            }
        }
        catch (Exception e)
        {
            // A player missing "playmaker", "role" or "name" throws out of the loop, so
            // filteredPlayers keeps only the players accepted before that one.
            toast.ToastUtils.error(this,
                     "Si e' verificato un errore filtrando",
                     Toast.LENGTH_SHORT).show();
        }
        finally
        {
            // Always runs, so the list and empty view match filteredPlayers even after an error.
            updateList();
        }

    }

    /**
     * Attaches PlayerListAdapter to the main list; it must run before loadPlayers so that
     * updateList finds a non-null adapter to notify.
     */
    private void setupRecyclerView()
    {
        try
        {
            recyclerView = findViewById(R.id.list);

            recyclerView.setHasFixedSize(true);
            recyclerView.setVerticalScrollBarEnabled(false);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            playersAdapter = new PlayerListAdapter();
            // Stable ids are declared while getItemId returns the row position, so each row's id
            // is its index.
            playersAdapter.setHasStableIds(true);

            recyclerView.setAdapter(playersAdapter);
        }
        catch (Exception e)
        {
            Log.e("error", e.getLocalizedMessage());
        }

    }

    /**
     * Wires the search box so both typing and submitting re-run applyFilters; applyFilters reads
     * searchView, so this must run before any filtering.
     */
    private void setupSearch()
    {
        try
        {
            searchView = findViewById(R.id.searchView);

            // Tinting the search icon is cosmetic, so failing to find or tint it is ignored and
            // the listener is still attached.
            try
            {
                ((ImageView)searchView.findViewById(R.id.search_button)).setColorFilter(ContextCompat.getColor(this,
                                                                                                               R.color.colorPrimary));
            }
            catch (Exception e)
            {}

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    applyFilters();
                    return true;
                }


                @Override
                public boolean onQueryTextChange(String newText)
                {
                    applyFilters();
                    return true;
                }
            });
        }
        catch (Exception e)
        {}
    }

    /**
     * Scrolls to the top and redraws the whole list, then shows the "no player" view only when
     * filteredPlayers is empty.
     */
    private void updateList()
    {
        try
        {
            // The adapter is null until setupRecyclerView has run, in which case only the empty
            // view is updated.
            if (playersAdapter !=null)
            {
                scrollToTop();
                playersAdapter.notifyDataSetChanged();
            }

            // Because the header row is always counted, the list never becomes empty by itself, so
            // this view is what signals no results.
            emptyView.setVisibility(filteredPlayers != null && !filteredPlayers.isEmpty()? View.GONE : View.VISIBLE);
        }
        catch (Exception e)
        {}
    }

    private void scrollToTop()
    {
        try
        {
            recyclerView.smoothScrollToPosition(0);
        }
        catch (Exception e)
        {}
    }

    /**
     * Opens the bottom sheet listing the league teams that own the player, by turning each id in
     * the player's league_teams into the team object held in teamsById.
     */
    private void showTeamsSheet(JSONObject player)
    {
        try
        {
            // A null or key-less player has nothing to show, so the sheet is not opened.
            if (player == null || player.length() == 0)
                return;

            List<JSONObject> teamList = new ArrayList<>();

            JSONArray teamIds = player.optJSONArray("league_teams");

            if (teamIds != null && teamsById != null)
            {
                for (int i = 0; i < teamIds.length(); i++)
                {
                    long teamId = teamIds.getLong(i);
                    JSONObject team = teamsById.get(teamId);

                    // Ids with no matching team in teamsById are skipped, so the sheet can list
                    // fewer teams than league_teams holds.
                    if (team != null)
                        teamList.add(team);
                }
            }

            // The field is normally set in onCreate; this lookup covers the case where it is still
            // null.
            if (bottomSheet == null)
                bottomSheet = findViewById(R.id.bottomSheet);

            View sheetView = LayoutInflater.from(this).inflate(R.layout.who_has_player_teams_layout, bottomSheet, false);
            // The sheet view is shown before its title and list are filled; they are filled on the
            // same view object, so the content appears once bound.
            bottomSheet.showWithSheetView(sheetView);
            // The sheet first peeks at 460 dp, converted to pixels for the current screen density.
            bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(460));

            TextView textTitle = sheetView.findViewById(R.id.textTitle);
            textTitle.setText(player.optString("name", "").toUpperCase());

            RecyclerView list = sheetView.findViewById(R.id.list);

            list.setHasFixedSize(true);
            list.setVerticalScrollBarEnabled(false);
            list.setLayoutManager(new LinearLayoutManager(this));

            // The adapter copies teamList, so each open of the sheet works with its own list.
            TeamListAdapter listAdapter = new TeamListAdapter(teamList);
            listAdapter.setHasStableIds(true);

            list.setAdapter(listAdapter);
        }
        catch (Exception e)
        {}
    }

    /**
     * Reads the league, indexes its teams, builds the role tabs, wires search and list, then
     * starts the load; this order matters because applyFilters and updateList need searchView,
     * roleTabs, emptyView and the adapter to exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_who_has_the_player_new);

        leagueData = MyApplication.currentLeague;

        // Without a current league there is no id to load or teams to index, so the screen closes
        // at once.
        if (leagueData == null)
        {
            LeagueWhoHasThePlayerNewActivity.this.finish();
            return;
        }

        // If "teams" is missing or an entry lacks "id", indexing stops there and teamsById keeps
        // only the teams indexed before the failure.
        try
        {
            JSONArray teamList = leagueData.getJSONArray("teams");

            for (int i = 0; i < teamList.length(); i++)
            {
                JSONObject teamData = teamList.getJSONObject(i);
                teamsById.put(teamData.getLong("id"), teamData);
            }
        }
        catch (JSONException e)
        {}

        try
        {
            playmakerEnabled = leagueData.getJSONObject("options").optString("playmaker", "").equalsIgnoreCase("YES");
        }
        catch (JSONException e)
        {}


        // Hidden at first so it does not flash before the first load result arrives.
        emptyView = findViewById(R.id.noPlayerFound);
        emptyView.setVisibility(View.GONE);

        bottomSheet = findViewById(R.id.bottomSheet);
        
        // The tab order fixes the positions that HeaderViewHolder.bindTitle maps to titles: 0 all,
        // 1 P, 2 D, 3 C, then T at 4 and A at 5 when playmakers are on, or A at 4 when they are
        // off.
        roleTabs = findViewById(R.id.roleTabLayout);
        roleTabs.addTab(roleTabs.newTab().setText("Tutti"));
        roleTabs.addTab(roleTabs.newTab().setText("P"));
        roleTabs.addTab(roleTabs.newTab().setText("D"));
        roleTabs.addTab(roleTabs.newTab().setText("C"));
        
        if (playmakerEnabled)
            roleTabs.addTab(roleTabs.newTab().setText("T"));
        
        roleTabs.addTab(roleTabs.newTab().setText("A"));

        // Only a change of tab re-filters; reselecting the same tab does nothing because the
        // result would be identical.
        roleTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                applyFilters();
            }


            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {}


            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {}
        });


        setupSearch();
        setupRecyclerView();

        loadPlayers();
        
        try
        {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        }
        catch (Exception e)
        {}

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("WhoHasThisPlayer");
    }

    /**
     * Lists the filtered players under one header row; adapter position 0 is the header and
     * position n is filteredPlayers index n - 1.
     */
    private class PlayerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private final int TYPE_PLAYER = 1;
        private final int TYPE_HEADER = 2;

        // Position 0 is the header row, so players are shifted by one
        private JSONObject getPlayer(int position)
        {
            try
            {
                // An empty list returns null; position 0 asks for index -1, which throws and is
                // caught, so it also yields null.
                if (filteredPlayers != null && !filteredPlayers.isEmpty())
                    return filteredPlayers.get(position - 1);
            }
            catch (Exception e)
            {}

            return null;
        }


        @Override
        public int getItemCount()
        {
            try
            {
                if (filteredPlayers == null)
                    return 0;

                // One extra row for the header: three filtered players give a count of 4, and no
                // players still give 1.
                return filteredPlayers.size() + 1;
            }
            catch (Exception e)
            {
                return 0;
            }
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            try
            {
                // The list index is passed as position - 1 to match getPlayer; bind itself does
                // not read it.
                if (getItemViewType(position) == TYPE_PLAYER)
                    ((PlayerViewHolder)holder).bind(getPlayer(position), (position - 1));
                else
                    ((HeaderViewHolder)holder).bindTitle();
            }
            catch (Exception e)
            {
                Log.e("dsds", e.getLocalizedMessage());
            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            try
            {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());

                // Players get the item layout; any other view type, which here means the header,
                // gets the header layout.
                if (viewType == TYPE_PLAYER)
                {
                    View viewPlayer = inflater.inflate(R.layout.who_has_new_player_item, parent, false);
                    return new PlayerViewHolder(viewPlayer);
                }

                View viewHeader = inflater.inflate(R.layout.guida_new_player_header, parent, false);
                return new HeaderViewHolder(viewHeader);
            }
            catch (Exception e)
            {
                Log.e("error", e.getLocalizedMessage());
                return null;
            }
        }


        @Override
        public long getItemId(int position)
        {
            return position;
        }


        @Override
        public int getItemViewType(int position)
        {
            // Only the first row is the header; every other position is a player.
            if (position == 0)
                return TYPE_HEADER;

            return TYPE_PLAYER;
        }

        /**
         * Shows the header title naming the role group of the selected tab.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private TextView titleView;

            public HeaderViewHolder(View itemView)
            {
                super(itemView);

                titleView = null;
                titleView = itemView.findViewById(R.id.text_title);
            }

            private void clearTitle()
            {
                try
                {
                    titleView.setText("");
                }
                catch (Exception e)
                {}
            }

            public void bindTitle()
            {
                try
                {
                    clearTitle();

                    // The title is chosen by tab position, not tab text, so it must follow the tab
                    // order set in onCreate.
                    if (roleTabs.getSelectedTabPosition() == 0)
                        titleView.setText("tutti i giocatori".toUpperCase());
                    else if (roleTabs.getSelectedTabPosition() == 1)
                        titleView.setText("portieri".toUpperCase());
                    else if (roleTabs.getSelectedTabPosition() == 2)
                        titleView.setText("difensori".toUpperCase());
                    else if (roleTabs.getSelectedTabPosition() == 3)
                        titleView.setText("centrocampisti".toUpperCase());
                    else if (roleTabs.getSelectedTabPosition() == 4)
                    {
                        // Position 4 is the "T" tab only when playmakers are enabled; otherwise
                        // "A" sits there, so the title switches with the flag.
                        if (playmakerEnabled)
                            titleView.setText("trequartisti".toUpperCase());
                        else
                            titleView.setText("attaccanti".toUpperCase());
                    }
                    else if (roleTabs.getSelectedTabPosition() == 5)
                        titleView.setText("attaccanti".toUpperCase());
                }
                catch (Exception e)
                {}
            }
        }


        /**
         * Binds one player row: name, role badge and border color, player photo, club logo and
         * code, and a summary of the owning league teams.
         */
        public class PlayerViewHolder extends RecyclerView.ViewHolder
        {
            private RelativeLayout mainLayout;
            private CircleImageView playerImage;
            private TextView roleBadge;
            private TextView nameView;
            private ImageView teamImage;
            private TextView teamLabel;
            private TextView valueView;

            public PlayerViewHolder(View itemView)
            {
                super(itemView);

                mainLayout = null;
                playerImage = null;
                roleBadge = null;
                nameView = null;
                teamImage = null;
                teamLabel = null;
                valueView = null;


                mainLayout = itemView.findViewById(R.id.layoutMain);
                playerImage = itemView.findViewById(R.id.playerImage);
                roleBadge = itemView.findViewById(R.id.playerRole);
                nameView = itemView.findViewById(R.id.playerName);
                // The name text is set to resize itself to fit the row width.
                AutofitHelper.create(nameView);
                teamImage = itemView.findViewById(R.id.teamImage);
                teamLabel = itemView.findViewById(R.id.teamLabel);
                valueView = itemView.findViewById(R.id.textValue);
            }

            /**
             * Fills the value text with who owns the player: with one owner it shows that team's
             * name, falling back to "1 SQUADRA" when no name is found; with several it shows the
             * count.
             */
            private void showValue(JSONObject player)
            {
                try
                {
                    valueView.setText("");
                    
                    if (player == null || player.length() == 0)
                        return;

                    JSONArray teams = player.optJSONArray("league_teams");

                    if (teams == null || teams.length() == 0)
                        return;

                    if (teams.length() == 1)
                    {
                        String teamName = findTeamName(teams.getLong(0));

                        if (teamName == null || teamName.isEmpty())
                            valueView.setText("1 SQUADRA");
                        else
                            valueView.setText(teamName.toUpperCase());
                    }
                    else if (teams.length() > 1)
                    {
                        // The count is the length of league_teams, so three ids show "3 SQUADRE"
                        // even when some ids have no team in teamsById.
                        valueView.setText(String.format("%d SQUADRE", teams.length()));
                    }
                }
                catch (Exception e)
                {}

            }

            /**
             * Scans teamsById for the id and returns its "team_name"; the result is null when the
             * map is empty or the id is absent, and "" when the team has no name.
             */
            private String findTeamName(long teamId)
            {
                String teamName = null;
                
                try
                {
                    if (teamsById == null || teamsById.isEmpty())
                        return teamName;

                    for (Map.Entry<Long, JSONObject> entry : teamsById.entrySet())
                    {
                        // The Long key is unboxed, so this compares numeric values rather than
                        // object identity.
                        if (entry.getKey() == teamId)
                        {
                            teamName = entry.getValue().optString("team_name", "");
                            break;
                        }
                    }
                }
                catch (Exception e)
                {}
                
                return teamName;
            }

            /**
             * Rows are recycled, so the previous player's text, images and click listener are
             * cleared before binding, and the badge stays invisible unless a known role sets it.
             */
            private void resetViews()
            {
                try
                {
                    mainLayout.setClickable(false);
                    mainLayout.setOnClickListener(null);
                    playerImage.setImageDrawable(null);
                    roleBadge.setText("");
                    roleBadge.setVisibility(View.INVISIBLE);
                    nameView.setText("");
                    teamImage.setImageDrawable(null);
                    teamLabel.setText("");
                    valueView.setText("");
                }
                catch (Exception e)
                {}
            }

            public void bind(JSONObject player, int position)
            {
                try
                {
                    resetViews();
                    
                    // An empty or null player leaves the row blank and not clickable.
                    if (player == null || player.length() == 0)
                        return;

                    String playerName = player.optString("name", "");
                    nameView.setText(playerName.toUpperCase());

                    String role = player.optString("role", "");
                    roleBadge.setText(role);

                    // Only the roles P, D, C, A and T show the badge, with a matching background
                    // and photo border color; any other role keeps the badge hidden.
                    switch (role)
                    {
                        case "P":
                            playerImage.setBorderColor(ContextCompat.getColor(LeagueWhoHasThePlayerNewActivity.this, R.color.goalkeeper));
                            roleBadge.setBackgroundResource(R.drawable.guida_gk_small_background);
                            roleBadge.setVisibility(View.VISIBLE);
                            break;
                        case "D":
                            playerImage.setBorderColor(ContextCompat.getColor(LeagueWhoHasThePlayerNewActivity.this, R.color.defender));
                            roleBadge.setBackgroundResource(R.drawable.guida_df_small_background);
                            roleBadge.setVisibility(View.VISIBLE);
                            break;
                        case "C":
                            playerImage.setBorderColor(ContextCompat.getColor(LeagueWhoHasThePlayerNewActivity.this, R.color.midfielder));
                            roleBadge.setBackgroundResource(R.drawable.guida_md_small_background);
                            roleBadge.setVisibility(View.VISIBLE);
                            break;
                        case "A":
                            playerImage.setBorderColor(ContextCompat.getColor(LeagueWhoHasThePlayerNewActivity.this, R.color.attacker));
                            roleBadge.setBackgroundResource(R.drawable.guida_at_small_background);
                            roleBadge.setVisibility(View.VISIBLE);
                            break;
                        case "T":
                            playerImage.setBorderColor(ContextCompat.getColor(LeagueWhoHasThePlayerNewActivity.this, R.color.playmaker));
                            roleBadge.setBackgroundResource(R.drawable.guida_playmaker_small_background);
                            roleBadge.setVisibility(View.VISIBLE);
                            break;
                    }

                    // The photo is loaded by player name and the player's club string, the same
                    // club string used for the logo and the three-letter label below.
                    MyApplication.loadPlayerImage(playerImage, playerName, player.optString("team", ""), true);

                    MyApplication.loadTeamLogo(teamImage, player.optString("team", ""));
                    // The label shows the first three characters of the team: "abcde" gives "ABC".
                    // A shorter string is shown whole.
                    String teamCode = player.optString("team", "");
                    teamLabel.setText(teamCode.substring(0, Math.min(3, teamCode.length())).toUpperCase());

                    showValue(player);

                    // Clicks are enabled last, so a row that failed during binding stays
                    // unclickable.
                    mainLayout.setClickable(true);
                    mainLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // The listener captures this row's player, so the sheet shows the
                            // player bound at that moment even after recycling rebinds the row.
                            showTeamsSheet(player);
                        }
                    });
                }
                catch (Exception e)
                {}
            }
        }
    }

    /**
     * Lists the league teams owning a player inside the bottom sheet; it keeps its own copy of the
     * list passed in.
     */
    private class TeamListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private List<JSONObject> teams;


        public TeamListAdapter(List<JSONObject> list)
        {
            teams = new ArrayList<>();

            // A null list leaves the adapter empty instead of failing.
            if (list != null)
                teams.addAll(list);
        }

        private JSONObject getTeam(int position)
        {
            try
            {
                // Positions outside the list throw and are caught, so they yield null, which
                // bindTeam treats as a blank row.
                if (teams != null && !teams.isEmpty())
                    return teams.get(position);
            }
            catch (Exception e)
            {}

            return null;
        }


        @Override
        public int getItemCount()
        {
            try
            {
                if (teams == null)
                    return 0;

                return teams.size();
            }
            catch (Exception e)
            {
                return 0;
            }
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            try
            {
                ((TeamViewHolder)holder).bindTeam(getTeam(position));
            }
            catch (Exception e)
            {
                Log.e("dsds", e.getLocalizedMessage());
            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            TeamViewHolder holder = null;
            
            try
            {
                // Every row uses the same team item layout, so the view type is ignored.
                holder = new TeamViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.who_has_new_player_team_item, parent, false));
            }
            catch (Exception e)
            {
                Log.e("dsds", e.getLocalizedMessage());
            }

            return holder;
        }


        @Override
        public long getItemId(int position)
        {
            return position;
        }


        /**
         * Binds a team row: name, coach or coaches, coach photo and team logo. The views are found
         * by ids that carry player-style names in this layout.
         */
        public class TeamViewHolder extends RecyclerView.ViewHolder
        {
            private CircleImageView teamLogo;
            private TextView teamName;
            private CircleImageView coachImage;
            private TextView coachLabel;

            public TeamViewHolder(View itemView)
            {
                super(itemView);

                teamLogo = null;
                teamName = null;
                coachImage = null;
                coachLabel = null;

                teamLogo = itemView.findViewById(R.id.playerImage);
                teamName = itemView.findViewById(R.id.playerName);
                coachImage = itemView.findViewById(R.id.teamImage);
                coachLabel = itemView.findViewById(R.id.teamLabel);
            }

            private void clearViews()
            {
                try
                {
                    teamLogo.setImageDrawable(null);
                    teamName.setText("");
                    coachImage.setImageDrawable(null);
                    coachLabel.setText("");
                }
                catch (Exception e)
                {}
            }

            public void bindTeam(JSONObject team)
            {
                try
                {
                    // Clears recycled content first, so a failure later in binding leaves blank
                    // fields rather than another team's data.
                    clearViews();
                    
                    if (team == null || team.length() == 0)
                        return;

                    teamName.setText(team.optString("team_name", "").toUpperCase());
                    
                    // A JSON null coach shows as "-", while a missing key gives an empty string.
                    String coachName = team.isNull("coach")? "-" : team.optString("coach", "");
                    // With no second coach, or one without a name, only the main coach is shown.
                    if (team.isNull("second_coach") || team.getJSONObject("second_coach").optString("name", "").isEmpty())
                    {
                        coachLabel.setText(coachName);
                    }
                    else
                    {
                        String secondCoachName = team.getJSONObject("second_coach").getString("name");
                        
                        // first_coach decides the order: with coach "A", second coach "B" and
                        // first_coach 1 the label reads "A & B"; any other value reads "B & A".
                        if (team.optInt("first_coach", 0) == 1)
                            coachLabel.setText(String.format(Locale.getDefault(), "%s & %s", coachName, secondCoachName));
                        else
                            coachLabel.setText(String.format(Locale.getDefault(), "%s & %s", secondCoachName, coachName));
                    }
                    
                    // A null or empty coach_pic falls back to the bundled player drawable instead
                    // of a remote image.
                    if (team.isNull("coach_pic") || team.getString("coach_pic").isEmpty())
                    {
                        coachImage.setImageResource(R.drawable.player);
                    }
                    else
                    {
                        // The old image is removed before the asynchronous load so a recycled row
                        // does not show the previous team's coach meanwhile.
                        coachImage.setImageDrawable(null);
                        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(team.getString("coach_pic"),
                                     coachImage,
                                     AppUtils.DISPLAY_OPTIONS);
                    }
                    
                    // Without a logo URL a default logo is drawn from the team colors instead.
                    if (!team.has("team_logo") || team.isNull("team_logo"))
                    {
                        // Colors are stored as hex digits without "#"; missing ones default to
                        // black ("000000") and white ("FFFFFF"), and the "#" is added before
                        // Color.parseColor.
                        String teamPrimary = team.isNull("primary_color")? "000000" : team.getString("primary_color");
                        String teamSecondary = team.isNull("secondary_color")? "FFFFFF" : team.getString("secondary_color");

                        MyApplication.setDefaultTeamLogo(teamLogo, Color.parseColor("#" + teamPrimary), Color.parseColor("#" + teamSecondary));
                    }
                    else
                    {
                        // Cleared first so a recycled row does not show the previous team's logo
                        // while the new one loads.
                        teamLogo.setImageDrawable(null);
                        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(team.getString("team_logo"),
                                     teamLogo,
                                     AppUtils.DISPLAY_OPTIONS);
                    }
                }
                catch (Exception e)
                {}
            }
        }
    }
}
