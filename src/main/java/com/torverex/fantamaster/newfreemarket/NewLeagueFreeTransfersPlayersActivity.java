/*
 * Lets the user pick players from the current league's pool who are not already on their team,
 * tracks a running budget, and returns the picks to the calling activity as a JSON string.
 * onCreate reads the league and the intent extras (budget, team players, already-selected
 * players), builds the role tabs, then fetches the league's players. addPlayers drops team members
 * into allPlayers, and applyFilters derives filteredPlayers from the selected role tab, the search
 * text and the value range, sorts it and refreshes the list. Tapping a row toggles the player in
 * selectedPlayers and moves that player's value between the budget and the selection. A bottom
 * sheet edits the sort mode and value range in pending fields that take effect only when its apply
 * button is pressed.
 */
package com.torverex.fantamaster.newfreemarket;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.tabs.TabLayout;
import com.jaygoo.widget.RangeSeekBar;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.R;

import com.loopj.android.http.JsonHttpResponseHandler;
import app.widget.RangeSeekBarListener;
import me.grantland.widget.AutofitHelper;
import cz.msebera.android.httpclient.Header;
import toast.ToastUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// New free transfers players activity where you can filter and select players
public class NewLeagueFreeTransfersPlayersActivity extends MyBaseActivity {
    /**
     * Static, so it is shared by every instance; onCreate sets it from
     * MyApplication.currentLeague, and bind and loadPlayers read its "options" object and "id"
     * from here.
     */
    private static JSONObject league = null; // Current league
    /**
     * Filled once per process in onCreate as P, D, C, T, A; the team sort orders roles by their
     * index here, so a role missing from the list gets index -1 and sorts before P.
     */
    private static List<String> roleOrder = null; // Order of player roles

    private BottomSheetLayout bottomSheet; // Filters bottom sheet
    private Dialog progressDialog = null; // Progress dialog while you wait for data
    /**
     * applyFilters reads the query afresh on every run instead of caching it.
     */
    private SearchView searchView = null; // When you type a player name in search it's stored here
    /**
     * Each tab's text is used directly as the role code to match, and the T tab exists only when
     * the league's playmaker option is YES.
     */
    private TabLayout tabLayout = null; // Used to select player roles {P, D, C, T, A}
    private RecyclerView playersList = null; // List of players
    private PlayersAdapter playersAdapter = null; // Adapter of the list of players
    private TextView countText = null; // Total number of selected players
    private TextView budgetText = null; // Remaining budget

    /**
     * Filled by addPlayers from the API response with team members already removed; onSuccess
     * clears it before each fill so reloads do not duplicate entries.
     */
    private List<JSONObject> allPlayers = new ArrayList<>(); // API players data
    /**
     * applyFilters replaces this with a new list every run; the adapter reads the field on each
     * call, so it always sees the current list.
     */
    private List<JSONObject> filteredPlayers = new ArrayList<>(); // Filtered players
    /**
     * Entries are matched by case-insensitive name, not by object identity, so players parsed from
     * the intent extras still show as selected against the separate objects from the API.
     */
    private List<JSONObject> selectedPlayers = new ArrayList<>(); // Selected players
    /**
     * Entries are matched on their "player" key, not "name" as API players are.
     */
    private List<JSONObject> teamPlayers = new ArrayList<>(); // Players already in team
    /**
     * Starts from the "budget" extra; selecting subtracts the player's "value" and deselecting
     * adds it back, with no lower bound enforced here.
     */
    private int budget = 0; // Current budget

    // Sort mode
    private enum SortMode {name, value, team}
    /**
     * Defaults to value, which the comparator sorts from highest to lowest.
     */
    private SortMode sortMode = SortMode.value; // Current sort mode

    // Range
    private int minValue = 1; // Minimum value filter
    /**
     * The pair 1..50 is read by applyFilters as "no range", so the value check is skipped entirely
     * at these defaults.
     */
    private int maxValue = 50; // Maximum value filter

    // Temporary values used in filters editor screen, used to confirm changes
    private SortMode pendingSortMode = sortMode;
    /**
     * showFilters copies the committed values into these each time the sheet opens, so edits from
     * a sheet closed without pressing apply are dropped.
     */
    private int pendingMinValue = minValue;
    private int pendingMaxValue = maxValue;

    // Adapter for the players list
    private class PlayersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        // Get player in this position
        private JSONObject getPlayer(int position)
        {
            // An out-of-range position yields null instead of an exception; bind then leaves the
            // row blank and unclickable.
            try {
                return filteredPlayers.get(position);
            }
            catch (Exception e) {
                return null;
            }
        }

        @Override
        public int getItemCount() {
            try {
                // Falls back to 0 rows if reading the list throws.
                return filteredPlayers.size();
            }
            catch (Exception e) {
                return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder retVal = null;
            try {
                // If inflation throws, null is returned.
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fm_my_player_selector_item, parent, false);
                retVal = new PlayersAdapter.PlayerViewHolder(itemView);
            }
            catch (Exception e) {
                //
            }
            return retVal;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // A failing cast or bind is swallowed, leaving the holder as reset last left it.
            try {
                ((PlayersAdapter.PlayerViewHolder) holder).bind(getPlayer(position), position);
            }
            catch (Exception e) {
                //
            }
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, which the setHasStableIds(true) call in onCreate
            // relies on; the id follows the position, not the player.
            return position;
        }

        // Player viewholder
        public class PlayerViewHolder extends RecyclerView.ViewHolder
        {
            // Views
            private RelativeLayout headerLayout = null;
            /**
             * bind never shows the header, so reset's GONE keeps it hidden on every row.
             */
            private RelativeLayout mainLayout = null;
            private TextView headerText = null;
            private ImageView checkBox = null;

            private CircleImageView playerImage = null;
            private TextView roleText = null;
            private TextView budgetText = null;
            private TextView nameText = null;
            private ImageView teamImage = null;
            private TextView teamLabel = null;
            private TextView valueTitle = null;
            private TextView valueLabel = null;

            public PlayerViewHolder(@NonNull View itemView) {
                super(itemView);
                // Find views
                headerLayout = itemView.findViewById(R.id.layoutHeader);
                mainLayout =itemView.findViewById(R.id.layoutMain);
                headerText = itemView.findViewById(R.id.headerText);
                checkBox = itemView.findViewById(R.id.checkBox);

                playerImage = itemView.findViewById(R.id.playerImage);
                roleText = itemView.findViewById(R.id.playerRole);
                budgetText = itemView.findViewById(R.id.textBudget);
                nameText = itemView.findViewById(R.id.playerName);
                teamImage = itemView.findViewById(R.id.teamImage);
                teamLabel = itemView.findViewById(R.id.teamLabel);
                valueTitle = itemView.findViewById(R.id.valueTitle);
                valueLabel = itemView.findViewById(R.id.valueLabel);
                // Lets the name text shrink so long upper-cased names fit the view.
                AutofitHelper.create(nameText);
            }

            // Reset player viewholder view
            private void reset()
            {
                // Holders are recycled, so every field, the click listener and the checkbox must
                // be cleared before binding, or a row would keep the previous player's data.
                try {
                    // Middle header
                    headerLayout.setVisibility(View.GONE);
                    mainLayout.setBackgroundResource(R.drawable.new_free_transfers_settings_button_background);
                    mainLayout.setClickable(false);
                    headerText.setText("");
                    mainLayout.setOnClickListener(null);
                    checkBox.setImageResource(R.drawable.league_creation_check_box);

                    playerImage.setImageDrawable(null);
                    roleText.setText("");
                    roleText.setVisibility(View.INVISIBLE);
                    budgetText.setText("");
                    nameText.setText("");
                    teamImage.setImageDrawable(null);
                    teamLabel.setText("");
                    valueTitle.setText("");
                    valueLabel.setText("");
                }
                catch (Exception e) {
                    //
                }
            }

            // Bind player data to the viewholder view
            public void bind(JSONObject player, int position)
            {
                try
                {
                    reset();
                    // A null or empty player keeps the blank, non-clickable look set by reset.
                    if ((player != null) && (player.length() != 0)) {
                        // Handle selection
                        if (isSelected(player)) {
                            mainLayout.setBackgroundResource(R.drawable.new_free_transfers_settings_button_selected_background);
                            checkBox.setImageResource(R.drawable.league_creation_check_box_filled);
                        }
                        else {
                            mainLayout.setBackgroundResource(R.drawable.new_free_transfers_settings_button_background);
                            checkBox.setImageResource(R.drawable.league_creation_check_box);
                        }
                        mainLayout.setClickable(true);
                        mainLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The bind-time position is captured so togglePlayer can redraw
                                // only this row.
                                togglePlayer(player, position);
                            }
                        });

                        // Data
                        String playerName = player.optString("name", "").trim();
                        String playerTeam = player.optString("team", "");
                        String playerRole = player.optString("role", "");

                        nameText.setText(playerName.toUpperCase());

                        // Role
                        roleText.setText(playerRole);
                        // A role outside P, D, C, T and A leaves the role badge invisible as reset
                        // set it.
                        switch (playerRole) {
                            case "P":
                                playerImage.setBorderColor(ContextCompat.getColor(NewLeagueFreeTransfersPlayersActivity.this, R.color.goalkeeper));
                                roleText.setBackgroundResource(R.drawable.guida_gk_small_background);
                                roleText.setVisibility(View.VISIBLE);
                                break;
                            case "D":
                                playerImage.setBorderColor(ContextCompat.getColor(NewLeagueFreeTransfersPlayersActivity.this, R.color.defender));
                                roleText.setBackgroundResource(R.drawable.guida_df_small_background);
                                roleText.setVisibility(View.VISIBLE);
                                break;
                            case "C":
                                playerImage.setBorderColor(ContextCompat.getColor(NewLeagueFreeTransfersPlayersActivity.this, R.color.midfielder));
                                roleText.setBackgroundResource(R.drawable.guida_md_small_background);
                                roleText.setVisibility(View.VISIBLE);
                                break;
                            case "T":
                                playerImage.setBorderColor(ContextCompat.getColor(NewLeagueFreeTransfersPlayersActivity.this, R.color.playmaker));
                                roleText.setBackgroundResource(R.drawable.guida_pm_small_background);
                                roleText.setVisibility(View.VISIBLE);
                                break;
                            case "A":
                                playerImage.setBorderColor(ContextCompat.getColor(NewLeagueFreeTransfersPlayersActivity.this, R.color.attacker));
                                roleText.setBackgroundResource(R.drawable.guida_at_small_background);
                                roleText.setVisibility(View.VISIBLE);
                                break;
                        }

                        // Both images are looked up from the name and team strings, not from an
                        // id.
                        MyApplication.loadPlayerImage(playerImage, playerName, playerTeam, false);
                        MyApplication.loadTeamLogo(teamImage, playerTeam);
                        // At most the first three characters of the team name are shown.
                        teamLabel.setText(playerTeam.substring(0, Math.min(3, playerTeam.length())).toUpperCase());

                        // Get some league options
                        JSONObject options = league.getJSONObject("options");
                        String valueType = options.optString("free_value", "COSTO");
                        int valuePercentage = Integer.valueOf(options.optString("free_percentage", "100"));
                        int playerValue = player.optInt("value", 0);

                        valueTitle.setText("Q. AT.");
                        // Shows the raw "value" field, 0 when missing; a player valued 23 reads
                        // "23 M".
                        valueLabel.setText(String.format("%d M", playerValue));
                    }
                }
                catch (Exception e) {
                    //
                }
            }
        }
    }

    // Adapter for the sort mode in filters screen
    private class SortAdapter extends RecyclerView.Adapter<SortAdapter.SortViewHolder> {

        private Context context = null;
        /**
         * Computed by showFilters from the screen width so three cells fill one row.
         */
        private int cellWidth = 0; // Width of each cell, in DP

        // Constructor
        public SortAdapter(int cellWidth) {
            try {
                this.cellWidth = cellWidth;
            }
            catch (Exception e) {
                //
            }
        }

        // Gets the sort mode at specified position in the list
        public SortMode getSortModeAt(int position) {
            // Position 0 maps to name, 1 to value and any other position to team, which covers the
            // three rows getItemCount reports.
            SortMode retVal = SortMode.team;
            if (position == 0) {
                retVal = SortMode.name;
            }
            else if (position == 1) {
                retVal = SortMode.value;
            }
            return retVal;
        }

        @Override
        public int getItemCount() {
            // One cell per SortMode constant, three in all.
            return SortMode.values().length;
        }

        @Override
        public void onBindViewHolder(@NonNull SortViewHolder holder, int position) {
            try {
                holder.bind(getSortModeAt(position));
            } catch (Exception e) {
                //
            }
        }

        @Override
        public @NonNull SortViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_stats_selector_cell_view, parent, false);
            // The cast holds because the sort list uses a GridLayoutManager, which showFilters
            // sets before attaching this adapter.
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) itemView.getLayoutParams();
            lp.width = DimensionUtils.dpToPx(cellWidth);
            // 40 dp matches the height showFilters gives the sort list, so the three cells form a
            // single row.
            lp.height = DimensionUtils.dpToPx(40);
            itemView.setLayoutParams(lp);
            return new SortViewHolder(itemView);
        }

        // Sort mode cell
        public class SortViewHolder extends RecyclerView.ViewHolder {

            // Views
            private RelativeLayout container = null; // Root layout of the view
            private TextView labelText = null; // Sort mode label

            public SortViewHolder(@NonNull View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.layoutContainer);
                labelText = itemView.findViewById(R.id.labelTitle);
            }

            // Puts the cell in default non-selected appearance
            private void reset() {
                // Clears the listener and highlight left by the previous mode bound to this
                // recycled cell.
                try {
                    container.setClickable(false);
                    container.setOnClickListener(null);
                    labelText.setText("");
                    setHighlighted(false);
                } catch (Exception e) {
                    //
                }
            }

            // Sets highlight status of the cell
            private void setHighlighted(boolean highlight) {
                try {
                    if (highlight) {
                        container.setBackgroundResource(R.drawable.new_stats_cell_selected_background);
                        labelText.setTextColor(ContextCompat.getColor(NewLeagueFreeTransfersPlayersActivity.this, R.color.white));
                    } else {
                        container.setBackgroundResource(R.drawable.new_stats_cell_background);
                        labelText.setTextColor(ContextCompat.getColor(NewLeagueFreeTransfersPlayersActivity.this, R.color.darktext));
                    }
                } catch (Exception e) {
                    //
                }
            }

            public void bind(SortMode mode) {
                try {
                    reset();

                    // Label
                    switch (mode)
                    {
                        case name:
                            labelText.setText("Nome");
                            break;
                        case value:
                            labelText.setText("Valore");
                            break;
                        case team:
                            labelText.setText("Squadra");
                            break;
                    }

                    // Selected cell
                    if (mode == pendingSortMode) {
                        setHighlighted(true);
                    }

                    // Click handler
                    container.setClickable(true);
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the pending value changes here; notifyDataSetChanged rebinds
                            // all three cells so the old highlight is removed and the new one
                            // drawn.
                            pendingSortMode = mode;
                            notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    //
                }
            }
        }
    }

    // Returns selected players to the previous activity
    private void confirmSelection()
    {
        try {
            // Prepare selection array
            JSONArray selectedArray = new JSONArray();
            if (!selectedPlayers.isEmpty()) {
                for (JSONObject player : selectedPlayers) {
                    selectedArray.put(player);
                }
            }

            // Create result intent
            Intent resultIntent = new Intent();
            resultIntent.putExtra("selected_players", selectedArray.toString());
            // RESULT_OK is set before finish so the caller receives the array.
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
        catch (Exception e){
            Log.e("GNFD", e.getLocalizedMessage());
        }
    }

    // Applies filters to the list of players
    private void applyFilters()
    {
        try {
            // Initialize the filtered list
            filteredPlayers.clear();
            // Rebuilds the list from allPlayers each run, so filters never stack on an earlier
            // result.
            filteredPlayers = new ArrayList<>();

            // Role
            String role = tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getText().toString();

            // Get search string
            String searchString = null;
            if (searchView.getQuery() != null) {
                searchString = searchView.getQuery().toString().trim();
            }

            // Check if there is a value range
            boolean checkRange = true;
            // With the defaults, a player valued 60 still appears; narrowing the range to 1..49
            // turns the check on and hides that player, and restoring 1..50 shows them again.
            if ((minValue == 1) && (maxValue == 50)) {
                checkRange = false;
            }

            // Filter players
            if ((searchString != null) && (!searchString.isEmpty())) searchString = searchString.toLowerCase();
            for (JSONObject player : allPlayers) {
                String playerName = player.optString("name", "");
                String playerRole = player.optString("role", "");

                // Search bar filter
                if (((searchString == null) || (playerName.toLowerCase().contains(searchString))) &&
                        (playerRole.equalsIgnoreCase(role))) {

                    // Min-Max value filter
                    boolean ok = true;
                    // isNull is true for a missing key as well as a JSON null, so players without
                    // a value always pass the range check; a non-numeric value makes getInt throw,
                    // which ends the loop and shows only the players added so far.
                    if (checkRange && (!player.isNull("value"))) {
                        int value = player.getInt("value");
                        if ((value < minValue) || (value > maxValue)) {
                            ok = false;
                        }
                    }

                    if (ok) {
                        filteredPlayers.add(player);
                    }
                }
            }

            // Sort list
            Collections.sort(filteredPlayers, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    try {
                        if (sortMode == SortMode.name) {
                            return o1.getString("name").compareTo(o2.getString("name"));
                        } else if (sortMode == SortMode.value) {
                            return Integer.compare(o1.getInt("value"), o2.getInt("value")) * (-1);
                        } else if (sortMode == SortMode.team) {
                            String team1 = o1.getString("team");
                            String team2 = o2.getString("team");
                            // Teams that differ only in case count as the same team here and fall
                            // through to the role comparison.
                            if (!team1.equalsIgnoreCase(team2)) return team1.compareTo(team2);
                            else {
                                String role1 = o1.getString("role");
                                String role2 = o2.getString("role");
                                if (!role1.equalsIgnoreCase(role2)) {
                                    return Integer.compare(roleOrder.indexOf(role1), roleOrder.indexOf(role2));
                                } else {
                                    return Integer.compare(o1.getInt("value"), o2.getInt("value")) * (-1);
                                }
                            }
                        }
                    }
                    catch (JSONException e) {
                        //
                    }
                    // A missing or non-string key throws JSONException and the pair is treated as
                    // equal.
                    return 0;
                }
            });
        }
        catch (Exception e) {
            //
        }

        // After applying filters, refresh the players list, and scroll to top
        finally {
            // Runs even when filtering throws, so the list and counters always redraw, scrolled
            // back to the first row.
            refreshList(true);
        }
    }

    // Reads budget, team players and selected players from the activity extras
    private void readIntentExtras()
    {
        try
        {
            // Budget is read first, so it survives a later JSON parse failure; a malformed array
            // stops parsing there and keeps any entries already added.
            Intent intent = getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {

                    // Budget of the user
                    if (extras.containsKey("budget")) {
                        // Taken as passed; values of pre-selected players are not subtracted here,
                        // though deselecting one of them adds its value back.
                        budget = extras.getInt("budget",0);
                    }

                    // Team players
                    if (extras.containsKey("team_players")) {
                        // team_players must be a JSON array of objects; isInTeam later reads their
                        // "player" key.
                        teamPlayers.clear();
                        String teamPlayersString = extras.getString("team_players","");
                        JSONArray teamPlayersArray = new JSONArray(teamPlayersString);
                        if (teamPlayersArray.length() > 0) {
                            for (int i = 0; i < teamPlayersArray.length(); i++) {
                                JSONObject player = teamPlayersArray.getJSONObject(i);
                                teamPlayers.add(player);
                            }
                        }
                    }

                    // Selected players
                    if (extras.containsKey("selected_players")) {
                        // selected_players must be a JSON array of player objects; isSelected
                        // matches them on "name" and removal credits their "value".
                        selectedPlayers.clear();
                        String selectedPlayersString = extras.getString("selected_players","");
                        JSONArray selectedPlayersArray = new JSONArray(selectedPlayersString);
                        if (selectedPlayersArray.length() > 0) {
                            for (int i = 0; i < selectedPlayersArray.length(); i++) {
                                JSONObject player = selectedPlayersArray.getJSONObject(i);
                                selectedPlayers.add(player);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            //
        }
    }

    // Adds a selected player to the list of selected players
    private void addToSelection(JSONObject player)
    {
        // No duplicate check is done here; togglePlayer calls this only after isSelected returned
        // false.
        if (player == null) return;
        try
        {
            selectedPlayers.add(player);

            // Update budget value
            int playerValue = player.optInt("value", 0);
            // A missing value counts as 0, leaving the budget unchanged.
            budget -= playerValue;
        }
        catch (Exception e) {
            Log.e("GNFD", e.getLocalizedMessage());
        }
    }

    // Removes a player from the list of selected players
    private void removeSelectedPlayer(JSONObject player)
    {
        try
        {
            // Players with an empty or missing name are never matched, so nothing is removed and
            // the budget is untouched.
            if (selectedPlayers.isEmpty()) return;
            else if ((player == null) || (player.length() == 0)) return;

            // Get player name
            String name = player.optString("name","");
            if (name.isEmpty()) return;

            // Only the first name match is removed, and the value credited back is the stored
            // entry's, not the passed object's.
            for (int i = 0; i < selectedPlayers.size(); i++) {
                JSONObject selectedPlayer = selectedPlayers.get(i);
                String selectedPlayerName = selectedPlayer.optString("name", "");
                if (name.equalsIgnoreCase(selectedPlayerName)) {

                    // Update budget value
                    int playerValue = selectedPlayer.optInt("value", 0);
                    budget += playerValue;

                    // Remove player
                    selectedPlayers.remove(i);
                    break;
                }
            }
        }
        catch (Exception e) {
            Log.e("GNFD", e.getLocalizedMessage());
        }
    }

    // Checks if a player is already a selected player
    private boolean isSelected(JSONObject player)
    {
        boolean isSelected = false;

        try {
            // If no players are selected
            if (selectedPlayers.isEmpty()) return false;
            if (player == null) return false;
            else if (player.length() == 0) return false;

            // Get player name
            String name = player.optString("name","");
            if (name.isEmpty()) return false;

            for (JSONObject selectedPlayer : selectedPlayers) {
                String selectedPlayerName = selectedPlayer.optString("name","");
                // Case-insensitive, so "ROSSI" and "Rossi" are treated as the same player.
                if (name.equalsIgnoreCase(selectedPlayerName)) {
                    isSelected = true;
                    break;
                }
            }
        }
        catch (Exception e) {
            Log.e("GNFD", e.getLocalizedMessage());
        }

        return isSelected;
    }

    // Updates the budget text
    private void updateBudgetText()
    {
        try {
            // A budget of 150 is shown as "150 M".
            budgetText.setText(String.format("%d M", budget));
        }
        catch (Exception e){
            Log.e("GNFD", e.getLocalizedMessage());
        }
    }

    // Updates the selected players counter text
    private void updateCountText()
    {
        try {
            int count = selectedPlayers.size();
            // The count is the size of the selection, including players passed in through the
            // extras.
            countText.setText(String.format("%d", count));
        }
        catch (Exception e){
            Log.e("GNFD", e.getLocalizedMessage());
        }
    }

    // Updates the counter texts
    private void updateCounters()
    {
        try {
            // Called after every toggle and every refresh so both labels follow the selection.
            updateCountText();
            updateBudgetText();
        }
        catch (Exception e){
            Log.e("GNFD", e.getLocalizedMessage());
        }
    }

    // Sets up the search view
    private void setupSearch()
    {
        try {
            searchView = findViewById(R.id.searchView);
            try {
                // Set search "magnifier" icon color
                ImageView searchIcon = (ImageView)searchView.findViewById(R.id.search_button);
                searchIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary));
            }
            catch (Exception e) {
                //
            }
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Every keystroke re-runs the full filter and sort over allPlayers, scrolling
                    // back to the top.
                    applyFilters();
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    applyFilters();
                    return true;
                }
            });
        }
        catch (Exception e) {
            //
        }
    }

    // Refresh the list
    private void refreshList(boolean scrollToTop)
    {
        try {
            if (playersAdapter != null) {
                // A full data-set change is needed because applyFilters replaces filteredPlayers
                // as a whole.
                playersAdapter.notifyDataSetChanged();
            }
            updateCounters();
            if (scrollToTop) {
                scrollToTop();
            }
        }
        catch (Exception e) {
            //
        }
    }

    // Scroll the list of players to top
    private void scrollToTop()
    {
        try {
            // Position 0 is the highest-ranked player under the current sort.
            playersList.scrollToPosition(0);
        }
        catch (Exception e) {
            //
        }
    }

    // Checks if a player is already in the team
    private boolean isInTeam(String playerName)
    {
        boolean isInTeam = false;

        try {
            // An empty name never matches, so nameless API players are always kept.
            if ((playerName == null) || (playerName.isEmpty())) return false;
            if ((teamPlayers == null) || (teamPlayers.isEmpty())) return false;

            for (JSONObject player : teamPlayers) {
                // Team entries are compared on "player", case-insensitively, against the API
                // player's "name".
                String teamPlayerName = player.optString("player", "");
                if (playerName.equalsIgnoreCase(teamPlayerName)) {
                    isInTeam = true;
                    break;
                }
            }
        }
        catch (Exception e) {
            //
        }

        return isInTeam;
    }

    // Add the current jsonarray of players to the allPlayers array, skipping players already in the team
    private void addPlayers(JSONArray response)
    {
        try {
            // Appends without clearing; onSuccess clears allPlayers first.
            if ((response != null) && (response.length() > 0)) {
                for (int i = 0; i < response.length(); i++) {
                    JSONObject player = response.getJSONObject(i);
                    String playerName = player.optString("name", "");
                    if (!isInTeam(playerName)) {
                        allPlayers.add(player);
                    }
                }
            }
        }
        catch (Exception e) {
            //
        }
    }

    // Loads league players from the API
    private void loadPlayers(boolean showDialog)
    {
        try {
            // Show loading progress dialog
            if (showDialog) {
                // Without a dialog the field is set to null so the callbacks skip dismissing a
                // dialog from an earlier call.
                progressDialog = ProgressDialogs.show(this, "GIOCATORI", "Caricamento in corso...", true, false);
            }
            else {
                progressDialog = null;
            }
            // The request is keyed on the league's numeric id; if "id" is missing, getLong throws
            // and no request is sent.
            ApiClient.getLeaguePlayers(league.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Text-body failures are routed to the JSONObject overload with a null
                    // response, so the getString below throws and the generic message is shown.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    // Activity destroyed
                    if (isDestroyed()) return;

                    // Dismiss loading dialog
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // Show API error message
                    try {
                        String errorMessage = response.getString("error_message");
                        ToastUtils.normal(NewLeagueFreeTransfersPlayersActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    catch (Exception e) {
                        ToastUtils.normal(NewLeagueFreeTransfersPlayersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Activity destroyed
                    if (isDestroyed()) return;

                    // GetLeaguePlayers API responded successfully
                    try {
                        allPlayers.clear();
                        // If "players" is missing, allPlayers stays empty and the list shows no
                        // rows.
                        JSONArray playersList = response.getJSONArray("players");
                        addPlayers(playersList);
                    }
                    catch (JSONException e) {
                        //
                    }

                    // Filtering runs even after a parse failure, so the list and counters are
                    // always refreshed before the dialog closes.
                    applyFilters();

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
        catch (Exception e) {
            //
        }
    }

    // Shows filters bottom sheet with filter settings
    private void showFilters()
    {
        try
        {
            // onCreate already looks the sheet up; this repeats the lookup only if that lookup
            // left it null.
            if (bottomSheet == null) {
                bottomSheet = findViewById(R.id.bottomSheet);
            }
            // Initialize temporary values
            pendingSortMode = sortMode;
            pendingMinValue = minValue;
            pendingMaxValue = maxValue;

            // Set peek size
            bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(380));

            // Inflate filters bottom sheet
            LayoutInflater inflater = LayoutInflater.from(this);
            View filtersEditor = inflater.inflate(R.layout.new_league_free_transfers_filters, bottomSheet, false);
            bottomSheet.showWithSheetView(filtersEditor);

            // Setup sort list
            RecyclerView sortList = (RecyclerView) filtersEditor.findViewById(R.id.sortList);
            sortList.setHasFixedSize(true);
            sortList.setLayoutManager(new GridLayoutManager(this, 3));

            ViewGroup.LayoutParams lp = sortList.getLayoutParams();
            lp.height = DimensionUtils.dpToPx(40);
            sortList.setLayoutParams(lp);

            // Screen width minus 24 and 16 dp, split three ways with integer division; a 360 dp
            // screen gives (360 - 40) / 3 = 106 dp per cell.
            int cellWidth = (DimensionUtils.getScreenWidthDp()-24-16)/3;
            sortList.setAdapter(new SortAdapter(cellWidth));

            // Range slider views
            TextView textMinFilter = filtersEditor.findViewById(R.id.textMinFilter);
            TextView textMaxFilter = filtersEditor.findViewById(R.id.textMaxFilter);
            RangeSeekBar rangeSlider = (RangeSeekBar) filtersEditor.findViewById(R.id.rangeSlider);

            // Setup range slider
            textMinFilter.setText(String.format("%d", pendingMinValue));
            textMaxFilter.setText(String.format("%d", pendingMaxValue));
            // The slider starts at the pending values, so it reopens showing the committed range.
            rangeSlider.setProgress(pendingMinValue, pendingMaxValue);
            rangeSlider.setOnRangeChangedListener(new RangeSeekBarListener() {
                @Override
                public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                    try {
                        // The slider reports floats, rounded to whole values, so 12.6 becomes 13.
                        pendingMinValue = Math.round(min);
                        pendingMaxValue = Math.round(max);

                        textMinFilter.setText(String.format("%d", pendingMinValue));
                        textMaxFilter.setText(String.format("%d", pendingMaxValue));
                    } catch (Exception e) {
                        //
                    }
                }

                @Override
                public void onStartTouch(RangeSeekBar view, boolean isLeft) {
                }

                @Override
                public void onStopTouch(RangeSeekBar view, boolean isLeft) {
                }
            });

            // Apply filters
            LinearLayout applyFiltersButton = filtersEditor.findViewById(R.id.button_filter);
            applyFiltersButton.setClickable(true);
            applyFiltersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Update filters from temporary values
                        sortMode = pendingSortMode;
                        minValue = pendingMinValue;
                        maxValue = pendingMaxValue;

                        // Re-apply filters
                        applyFilters();
                    } catch (Exception e) {
                        Log.e("GNFD", e.getLocalizedMessage());
                    } finally {
                        // The sheet closes even if filtering throws.
                        bottomSheet.dismissSheet();
                    }
                }
            });
        }
        catch (Exception e) {
            Log.e("GNFD", e.getLocalizedMessage());
        }
    }

    // Player click handler
    private void togglePlayer(JSONObject player, int position)
    {
        try
        {
            // Adding or removing also moves the player's value out of or back into the budget.
            if (isSelected(player)) {
                removeSelectedPlayer(player);
            }
            else {
                addToSelection(player);
            }

            if (playersAdapter != null) {
                // Only the tapped row is redrawn, using the position captured when it was bound.
                playersAdapter.notifyItemChanged(position);
            }

            // Counters are refreshed after the selection change so count and budget match the new
            // state.
            updateCounters();
        }
        catch (Exception e) {
            Log.e("GNFD", e.getLocalizedMessage());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The caller receives no selected_players extra on this path.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    // Activity creation
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Order matters below: the league must be set before anything reads its options, views
            // must be found before updateCounters, and readIntentExtras must run before
            // loadPlayers so team members are excluded.
            setContentView(R.layout.activity_new_league_free_transfers_players);

            // Get info about selected league
            league = MyApplication.currentLeague;
            // With no league, nothing else is set up and the activity closes immediately.
            if (league == null) {
                finish();
                return;
            }

            // roleOrder is static, so it is filled only on the first creation in the process.
            if (roleOrder == null) {
                roleOrder = new ArrayList<>();
                roleOrder.add("P");
                roleOrder.add("D");
                roleOrder.add("C");
                roleOrder.add("T");
                roleOrder.add("A");
            }

            // Setup search bar
            setupSearch();
            bottomSheet = findViewById(R.id.bottomSheet);

            // Setup role filter
            tabLayout = findViewById(R.id.tabLayout);
            tabLayout.addTab(tabLayout.newTab().setText("P"));
            tabLayout.addTab(tabLayout.newTab().setText("D"));
            tabLayout.addTab(tabLayout.newTab().setText("C"));

            try {
                JSONObject options = league.getJSONObject("options");
                // A missing playmaker option throws JSONException, which is caught, so the T tab
                // is simply left out.
                String usePlaymaker = options.getString("playmaker");
                if (usePlaymaker.equalsIgnoreCase("YES")) {
                    tabLayout.addTab(tabLayout.newTab().setText("T"));
                }
            }
            catch (JSONException e) {
                //
            }

            tabLayout.addTab(tabLayout.newTab().setText("A"));
            // Selected before the listener is attached, so this does not trigger filtering; the
            // first filter runs when players arrive.
            tabLayout.getTabAt(0).select();
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    applyFilters();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // Re-tapping the current tab re-runs filtering, which also scrolls back to the
                    // top.
                    applyFilters();
                }
            });

            // Counters
            countText = findViewById(R.id.textPlayersCount);
            budgetText = findViewById(R.id.textBudget);
            // Placeholders until updateCounters shows the values read from the extras.
            countText.setText("0");
            budgetText.setText("0 M");

            // Player list
            playersList = findViewById(R.id.list);
            playersList.setHasFixedSize(true);
            playersList.setVerticalScrollBarEnabled(false);
            playersList.setLayoutManager(new LinearLayoutManager(this));
            playersAdapter = new PlayersAdapter();
            // Ids come from getItemId, which returns the row position.
            playersAdapter.setHasStableIds(true);
            playersList.setAdapter(playersAdapter);
            playersList.setVisibility(View.VISIBLE);

            // Confirm button
            LinearLayout confirmButton = findViewById(R.id.button_confirm);
            confirmButton.setClickable(true);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmSelection();
                }
            });

            // Read budget, team players and selected players
            readIntentExtras();

            // Shows the passed-in budget and selection count before the player data arrives.
            updateCounters();

            // Load data
            loadPlayers(true);

            // Show interstitial
            try {
                MyApplication app = (MyApplication) getApplication();
                // Failures from the interstitial are swallowed so they cannot end setup.
                app.maybeShowInterstitial(this);
            }
            catch (Exception e) {
                //
            }

            // Log analytics event
            AnalyticsHelper.noop();
            AnalyticsHelper.logEvent("LeaguePlayersMultiSelect");
        } catch (Exception e) {
            //
        }
    }

    // Action bar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_free_transfers_players, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {
            // Show filters
            if (item.getItemId() == R.id.action_filters) {
                // Opens the sheet with pending values reset from the committed filters.
                showFilters();
                return true;
            }
            // Back button
            else if (item.getItemId() == android.R.id.home) {
                // The toolbar back arrow takes the same cancel path as the system back button.
                onBackPressed();
                return true;
            }
        } catch (Exception e) {
            //
        }

        return super.onOptionsItemSelected(item);
    }
}
