/*
 * Lets the user pick several players of the current league, loaded from the server, and hands the
 * picks back to the calling screen. onCreate restores any earlier selection from the intent,
 * builds the role tabs and the list, then calls loadPlayers, which fills allPlayers.
 * updatePlayerList narrows allPlayers to the selected tab and search text, writes the result into
 * shownPlayers and sorts it by sortField. PlayerAdapter draws shownPlayers. Tapping a row adds or
 * removes the player in selectedPlayers, keyed by name, and asks for a price first when
 * customValues is "YES". The done action returns selectedPlayers as the "selectedPlayers" result
 * extra.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.tabs.TabLayout;

import decoration.SpacingItemDecoration;
import com.loopj.android.http.JsonHttpResponseHandler;
import app.ui.picker.PickerDialog;
import app.ui.picker.PickerItem;
import cz.msebera.android.httpclient.Header;
import ui.sheet.BottomSheetHelper;
import toast.ToastUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaguePlayersMultiSelectionActivity extends MyBaseActivity {
    /**
     * Static, so every instance shares it. onCreate sets it from MyApplication.currentLeague, and
     * loadPlayers reads its "id".
     */
    private static JSONObject league;
    /**
     * Static and built once by the first onCreate. The team sort ranks roles by their index here;
     * a role not in the list gets -1 and sorts before "P".
     */
    private static List<String> roleOrder;
    private PlayerAdapter adapter;
    /**
     * Holds the full server list. shownPlayers is the filtered, sorted subset that the adapter
     * reads by position.
     */
    private List<JSONObject> allPlayers = new ArrayList<>();
    private List<JSONObject> shownPlayers = new ArrayList<>();
    /**
     * Keyed by player name, so two players with the same name share one entry. Each value holds
     * name, player, team, role and value, with value being the chosen price.
     */
    private Map<String, ContentValues> selectedPlayers = new HashMap<>();
    private Dialog loadingDialog;
    /**
     * Only "YES", in any case, makes selectPlayer ask for a price. Any other value selects at the
     * listed value.
     */
    private String customValues = "NO";
    /**
     * Takes one of "value", "name" or "team". The default sorts by value, highest first.
     */
    private String sortField = "value";

    /**
     * Removes the entry by name, then refreshes every row so the checkmark clears.
     */
    private void removePlayer(JSONObject player) throws JSONException {
        selectedPlayers.remove(player.getString("name"));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds shownPlayers from allPlayers and re-sorts it. It needs the tabs, and at least one
     * of them, to exist already.
     */
    private void updatePlayerList() {
        shownPlayers.clear();
        TabLayout tabs = findViewById(R.id.tabLayout);
        SearchView searchView = findViewById(R.id.searchView);
        // The tab text is the role code, for example "D", and it is matched against each player's
        // "role" ignoring case.
        String role = tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString();
        // An empty query is still non-null, and every name contains "", so an empty search keeps
        // every player of the role.
        String query = (searchView.getQuery() != null) ? searchView.getQuery().toString() : null;
        try {
            if (query != null && !query.isEmpty()) {
                query = query.toLowerCase();
            }
            for (JSONObject player : allPlayers) {
                if (!player.getString("role").equalsIgnoreCase(role)) {
                    continue;
                }
                if (query != null && !player.getString("name").toLowerCase().contains(query)) {
                    continue;
                }
                shownPlayers.add(player);
            }
        } catch (JSONException ignored) {
        }

        // "name" sorts ascending and is case-sensitive. "value" is negated to sort descending: for
        // 30 against 12, compare gives 1, and times -1 gives -1, so 30 comes first. An unknown
        // field or a JSON error returns 0, and the stable sort then keeps the server order.
        Collections.sort(shownPlayers, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                try {
                    if (sortField.equalsIgnoreCase("name")) {
                        return lhs.getString("name").compareTo(rhs.getString("name"));
                    }
                    if (sortField.equalsIgnoreCase("value")) {
                        return Integer.compare(lhs.getInt("value"), rhs.getInt("value")) * -1;
                    }
                    // The team sort orders by team, then by role in roleOrder, then by value from
                    // highest. Teams count as equal ignoring case, but unequal teams are ordered
                    // with case-sensitive compareTo.
                    if (sortField.equalsIgnoreCase("team")) {
                        String lhsTeam = lhs.getString("team");
                        String rhsTeam = rhs.getString("team");
                        if (!lhsTeam.equalsIgnoreCase(rhsTeam)) {
                            return lhsTeam.compareTo(rhsTeam);
                        }
                        String lhsRole = lhs.getString("role");
                        String rhsRole = rhs.getString("role");
                        if (!lhsRole.equalsIgnoreCase(rhsRole)) {
                            return Integer.compare(roleOrder.indexOf(lhsRole), roleOrder.indexOf(rhsRole));
                        }
                        return Integer.compare(lhs.getInt("value"), rhs.getInt("value")) * -1;
                    }
                } catch (JSONException ignored1) {
                }
                return 0;
            }
        });

        // Jumps back to the top, so a new filter or sort starts at its first entry.
        RecyclerView list = findViewById(R.id.playersList);
        list.scrollToPosition(0);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * With showLoading false, loadingDialog is set to null so the callbacks skip the dismiss. The
     * only call here passes true.
     */
    private void loadPlayers(boolean showLoading) {
        if (showLoading) {
            loadingDialog = ProgressDialogs.show(this, "GIOCATORI", "Caricamento in corso...", true, false);
        } else {
            loadingDialog = null;
        }

        try {
            // If the league has no "id", the JSONException is swallowed and no request is made.
            ApiClient.getLeaguePlayers(league.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // If the activity was destroyed before the response arrived, all UI work is
                    // skipped.
                    if (isDestroyed()) {
                        return;
                    }
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    try {
                        // The list is cleared before filling, so a repeated load replaces players
                        // instead of adding duplicates.
                        allPlayers.clear();
                        JSONArray players = response.getJSONArray("players");
                        for (int i = 0; i < players.length(); i++) {
                            JSONObject player = players.getJSONObject(i);
                            allPlayers.add(player);
                        }
                        // Refilters and notifies the adapter, which already exists because
                        // onCreate sets it before calling loadPlayers.
                        updatePlayerList();
                    } catch (JSONException ignored) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Failures with a plain-text body are passed on with a null JSON body.
                    // getString on null then throws, and the catch shows the generic message.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isDestroyed()) {
                        return;
                    }
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    try {
                        // Shows the server's "error_message". If the body is null or the key is
                        // missing, the generic toast is shown instead.
                        ToastUtils.normal(LeaguePlayersMultiSelectionActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ToastUtils.normal(LeaguePlayersMultiSelectionActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (JSONException ignored) {
        }
    }

    /**
     * Stores the player under its name. The "name" and "player" fields both hold that name.
     */
    private void selectPlayer(final JSONObject player) throws JSONException {
        final String name = player.getString("name");
        // With custom values enabled the user types the player's price first
        if (customValues.equalsIgnoreCase("YES")) {
            final BottomSheetLayout bottomSheet = findViewById(R.id.bottomSheet);
            BottomSheetHelper sheetHelper = new BottomSheetHelper(bottomSheet);
            // Opens a text prompt prefilled with the listed value. Cancel only closes the sheet
            // and changes nothing.
            sheetHelper.showTextInput(this,
                    "Inserisci il prezzo di " + name.toUpperCase(),
                    String.valueOf(player.getInt("value")),
                    "Conferma",
                    "Annulla",
                    new BottomSheetHelper.ClickCallback() {
                        @Override
                        public void onClick() {
                            bottomSheet.dismissSheet();
                        }
                    },
                    new BottomSheetHelper.TextCallback() {
                        @Override
                        public void onClick(String text) {
                            try {
                                // Blank or whitespace input is rejected, "abc" fails to parse and
                                // is rejected, and "0" or "-5" are rejected. " 25 " is trimmed and
                                // stored as 25. Every rejection lands in the catch and shows the
                                // invalid-amount toast.
                                if (text.isEmpty() || text.trim().isEmpty()) {
                                    throw new Exception();
                                }
                                int value = Integer.parseInt(text.trim());
                                if (value <= 0) {
                                    throw new Exception();
                                }

                                // bottomSheet.dismissSheet() runs only after the amount passes validation.
                                // With invalid input, only the toast is shown.
                                bottomSheet.dismissSheet();
                                ContentValues cv = new ContentValues();
                                cv.put("name", name);
                                cv.put("player", name);
                                cv.put("team", player.getString("team"));
                                cv.put("role", player.getString("role"));
                                cv.put("value", value);
                                // put replaces any earlier entry for this name.
                                selectedPlayers.put(name, cv);
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                ToastUtils.normal(LeaguePlayersMultiSelectionActivity.this, "L'importo inserito non e' valido").show();
                            }
                        }
                    });
        } else {
            // Without custom prices, the stored value is the player's listed "value".
            ContentValues cv = new ContentValues();
            cv.put("name", name);
            cv.put("player", name);
            cv.put("team", player.getString("team"));
            cv.put("role", player.getString("role"));
            cv.put("value", player.getInt("value"));
            selectedPlayers.put(name, cv);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_players_multi_selection);
        // There is nothing to list without a current league, so the screen closes at once.
        league = MyApplication.currentLeague;
        if (league == null) {
            finish();
            return;
        }

        // Restores an earlier selection so the user can edit it. The cast expects a map of String
        // to ContentValues, the shape returned by action_done.
        Serializable passedSelection = getIntent().getSerializableExtra("selectedPlayers");
        if (passedSelection != null) {
            selectedPlayers.clear();
            //noinspection unchecked
            selectedPlayers.putAll((Map<? extends String, ? extends ContentValues>) passedSelection);
        }
        String valuesString = getIntent().getStringExtra("customValues");
        if (valuesString != null) {
            customValues = valuesString;
        }

        // The order P, D, C, T, A matches the tab order and drives the role tie-break in the team
        // sort.
        if (roleOrder == null) {
            roleOrder = new ArrayList<>();
            roleOrder.add("P");
            roleOrder.add("D");
            roleOrder.add("C");
            roleOrder.add("T");
            roleOrder.add("A");
        }

        SearchView searchView = findViewById(R.id.searchView);
        // Both submitting and every keystroke refilter the list immediately.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                updatePlayerList();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                updatePlayerList();
                return true;
            }
        });

        TabLayout tabs = findViewById(R.id.tabLayout);
        tabs.addTab(tabs.newTab().setText("P"));
        tabs.addTab(tabs.newTab().setText("D"));
        tabs.addTab(tabs.newTab().setText("C"));
        // The "T" tab is added only when the league option "playmaker" is "YES". Missing options
        // skip it silently, and "A" is always the last tab.
        try {
            JSONObject options = league.getJSONObject("options");
            if (options.getString("playmaker").equalsIgnoreCase("YES")) {
                tabs.addTab(tabs.newTab().setText("T"));
            }
        } catch (JSONException ignored) {
        }
        tabs.addTab(tabs.newTab().setText("A"));

        // The listener is added after this selection, so no refilter runs now. The first filter
        // happens when the players arrive.
        tabs.getTabAt(0).select();
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updatePlayerList();
            }

            // Reselecting the current tab also refilters.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                updatePlayerList();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });

        RecyclerView recyclerView = findViewById(R.id.playersList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingItemDecoration(DimensionUtils.dpToPx(1)));

        // The adapter must be set before loadPlayers, so the success callback's notify reaches it.
        // The earlier null checks cover calls made before this point.
        adapter = new PlayerAdapter();
        recyclerView.setAdapter(adapter);

        loadPlayers(true);

        // A failure to show the interstitial is swallowed, so the screen still opens.
        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception ignored) {
        }

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeaguePlayersMultiSelect");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.league_players_multi_selection, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // selectedPlayers is created as a HashMap and never reassigned, so the cast holds. The map
        // goes back as the result extra with RESULT_OK.
        if (id == R.id.action_done) {
            Intent newIntent = new Intent();
            newIntent.putExtra("selectedPlayers", (HashMap<String, ContentValues>) selectedPlayers);
            setResult(RESULT_OK, newIntent);
            finish();
            return true;
        }

        if (id == R.id.action_sort) {
            PickerDialog dialog = new PickerDialog(this, "Ordina Giocatori");
            dialog.addItems(new PickerItem[]{
                    new PickerItem(0, "Valore", null),
                    new PickerItem(1, "Nome", null),
                    new PickerItem(2, "Squadra", null)
            });
            // The handler reads the id argument: 0 sorts by value, 1 by name and 2 by team. Any
            // other id keeps the current field but still refreshes.
            dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch ((int) id) {
                        case 0:
                            sortField = "value";
                            break;
                        case 1:
                            sortField = "name";
                            break;
                        case 2:
                            sortField = "team";
                            break;
                    }
                    updatePlayerList();
                }
            });
            dialog.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds each shownPlayers entry to a row. Whether the row shows as selected is read from
     * selectedPlayers.
     */
    private class PlayerAdapter extends RecyclerView.Adapter<PlayerAdapter.PlayerViewHolder> {
        @Override
        public PlayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.quotazioni_cell, parent, false);
            rootView.setClickable(true);
            ((TextView) rootView.findViewById(R.id.playerName)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
            ((TextView) rootView.findViewById(R.id.teamLabel)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
            ((TextView) rootView.findViewById(R.id.playerRole)).setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            ((TextView) rootView.findViewById(R.id.playerValue)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
            return new PlayerViewHolder(rootView);
        }

        @Override
        public void onBindViewHolder(PlayerViewHolder holder, int position) {
            // Declared final so the click listener below refers to this row's player.
            final JSONObject player = shownPlayers.get(position);

            TextView playerNameLabel = holder.itemView.findViewById(R.id.playerName);
            TextView teamLabel = holder.itemView.findViewById(R.id.teamLabel);
            ImageView teamImage = holder.itemView.findViewById(R.id.teamImage);
            CircleImageView playerImage = holder.itemView.findViewById(R.id.playerImage);
            TextView roleLabel = holder.itemView.findViewById(R.id.playerRole);
            TextView valueLabel = holder.itemView.findViewById(R.id.playerValue);
            CircleImageView checkImage = holder.itemView.findViewById(R.id.playerCheckmark);

            try {
                String playerName = player.getString("name");
                String teamName = player.getString("team");
                String playerRole = player.getString("role");
                int playerValue = player.getInt("value");

                playerNameLabel.setText(playerName);
                // Shows at most three uppercase letters: "Ravens" becomes "RAV", and "Bo" becomes
                // "BO".
                teamLabel.setText(teamName.length() > 3 ? teamName.substring(0, 3).toUpperCase() : teamName.toUpperCase());

                roleLabel.setText(playerRole);
                switch (playerRole) {
                    case "P":
                        roleLabel.setBackgroundResource(R.drawable.gk_small_background);
                        playerImage.setBorderColor(ContextCompat.getColor(LeaguePlayersMultiSelectionActivity.this, R.color.goalkeeper));
                        break;
                    case "D":
                        roleLabel.setBackgroundResource(R.drawable.df_small_background);
                        playerImage.setBorderColor(ContextCompat.getColor(LeaguePlayersMultiSelectionActivity.this, R.color.defender));
                        break;
                    case "C":
                        roleLabel.setBackgroundResource(R.drawable.md_small_background);
                        playerImage.setBorderColor(ContextCompat.getColor(LeaguePlayersMultiSelectionActivity.this, R.color.midfielder));
                        break;
                    case "T":
                        roleLabel.setBackgroundResource(R.drawable.tr_small_background);
                        playerImage.setBorderColor(ContextCompat.getColor(LeaguePlayersMultiSelectionActivity.this, R.color.playmaker));
                        break;
                    case "A":
                        roleLabel.setBackgroundResource(R.drawable.at_small_background);
                        playerImage.setBorderColor(ContextCompat.getColor(LeaguePlayersMultiSelectionActivity.this, R.color.attacker));
                        break;
                }

                MyApplication.loadTeamLogo(teamImage, teamName);
                MyApplication.loadPlayerImage(playerImage, playerName, null, false);
                valueLabel.setText(Integer.toString(playerValue));

                // Both branches set the background, image and circle colour, because recycled
                // holders may still carry the other state.
                if (selectedPlayers.containsKey(playerName)) {
                    holder.itemView.setBackgroundResource(R.color.transparentgray);
                    checkImage.setImageResource(R.drawable.ic_done_white_48dp);
                    checkImage.setBackground(null);
                    checkImage.setCircleBackgroundColorResource(R.color.colorPrimary);
                } else {
                    holder.itemView.setBackgroundResource(R.color.white);
                    checkImage.setImageDrawable(null);
                    checkImage.setBackgroundResource(R.drawable.empty_checkmark);
                    checkImage.setCircleBackgroundColorResource(android.R.color.white);
                }
            } catch (JSONException ignored) {
            }

            // The listener is replaced on every bind so it refers to the current player. A tap
            // removes the player if selected and selects them otherwise.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String name = player.getString("name");
                        if (selectedPlayers.containsKey(name)) {
                            removePlayer(player);
                        } else {
                            selectPlayer(player);
                        }
                    } catch (JSONException ignored) {
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return shownPlayers.size();
        }

        /**
         * itemView shadows the base field with a ViewGroup cast, so the cell layout's root must be
         * a ViewGroup.
         */
        public class PlayerViewHolder extends RecyclerView.ViewHolder {
            public ViewGroup itemView;

            public PlayerViewHolder(View itemView) {
                super(itemView);
                this.itemView = (ViewGroup) itemView;
            }
        }
    }
}
