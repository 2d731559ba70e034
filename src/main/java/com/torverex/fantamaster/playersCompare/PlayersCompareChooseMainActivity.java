/*
 * Lets the user pick two players from a team roster passed as a JSON string extra, then opens the
 * comparison screen with their names. onCreate groups the roster by role, and setupRecyclerView
 * lays out a four-column grid where each present role gets a full-width header followed by its
 * players. roleHeaderPositions and itemCount are built once there, and the adapter, span lookup
 * and spacing decoration all read them to map a grid position back to a header or a player. Taps
 * toggle entries in selectedPlayers, after which updateButtons swaps the hint button for the
 * compare button. dismiss either clears the selection or closes the screen.
 */
package com.torverex.fantamaster.playersCompare;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayersCompareChooseMainActivity extends AppCompatActivity {

    /**
     * Roster grouped by the "role" field; each list keeps the order of the JSON array.
     */
    private HashMap<String, List<JSONObject>> rolePlayers;
    /**
     * Grid position of each role header mapped to its role code; lookups go by exact key or by
     * walking positions downward.
     */
    private TreeMap<Integer, String> roleHeaderPositions;
    /**
     * Total rows in the grid: every shown player plus one header per present role.
     */
    private int itemCount;

    private PlayersAdapter adapter;
    /**
     * Adapter position of each selected player cell mapped to the player name, kept in insertion
     * order so the first pick becomes player1 in comparePlayers; togglePlayer keeps it at two
     * entries at most.
     */
    private Map<Integer, String> selectedPlayers;

    private void setupRecyclerView() {
        selectedPlayers = new LinkedHashMap<>();

        RecyclerView recyclerView = findViewById(R.id.recycler);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(gridLayoutManager);

        // Compute column spacing to fit the screen width
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        int deviceWidth = displayMetrics.widthPixels;
        int playerCellWidthPx = DimensionUtils.dpToPx(76);
        // Five equal gaps around four cells: with a 1080 px screen and 200 px cells, (1080 - 800)
        // / 5 = 56 px per gap.
        int columnSpacingPx = (deviceWidth - (4 * playerCellWidthPx)) / 5;
        recyclerView.addItemDecoration(new ItemSpacingDecoration(4, columnSpacingPx));

        roleHeaderPositions = new TreeMap<>();
        // Sections are laid out in the order P, D, C, T, A, each call starting at the count
        // returned by the one before. With 3 P and 8 D players and no others, headers land at 0
        // and 4 and itemCount is 13. Players whose role is none of these five codes are grouped
        // but never shown.
        itemCount = addRoleSection("A", addRoleSection("T", addRoleSection("C", addRoleSection("D", addRoleSection("P", 0)))));

        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers fill the whole row so each section starts on a fresh row.
                if (roleHeaderPositions.containsKey(position)) {
                    return 4;
                }
                return 1;
            }
        });

        recyclerView.setAdapter(adapter = new PlayersAdapter());
    }

    private void updateButtons() {
        Button infoButton = findViewById(R.id.infoButton);
        Button compareButton = findViewById(R.id.compareButton);
        // Counts above two cannot arise, since togglePlayer refuses a third pick.
        if (selectedPlayers.size() > 1) {
            infoButton.setVisibility(View.GONE);
            compareButton.setVisibility(View.VISIBLE);
        } else if (selectedPlayers.size() == 1) {
            compareButton.setVisibility(View.GONE);
            infoButton.setVisibility(View.VISIBLE);
            infoButton.setText("Seleziona 1 giocatore");
        } else if (selectedPlayers.size() == 0) {
            compareButton.setVisibility(View.GONE);
            infoButton.setVisibility(View.VISIBLE);
            infoButton.setText("Seleziona 2 giocatori");
        }
    }

    public void comparePlayers(View view) {
        Intent i = new Intent(this, PlayersCompareActivity.class);
        int j = 0;
        // Names are sent as extras player1 and player2 in the order they were picked.
        for (String playerName : selectedPlayers.values()) {
            j++;
            i.putExtra("player" + j, playerName);
        }
        startActivity(i);
    }

    public void dismiss(View view) {
        // The close button first clears the selection and only closes the screen when nothing is
        // selected.
        if (selectedPlayers.isEmpty()) {
            finish();
        } else {
            for (int position: selectedPlayers.keySet()) {
                // Marks each selected cell for rebinding. The rebind runs on a later layout pass,
                // after the clear below, so onBindViewHolder no longer finds the position selected
                // and draws it without the highlight.
                adapter.notifyItemChanged(position);
            }
            selectedPlayers.clear();
            updateButtons();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Custom Actionbar
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.players_compare_title);
        TextView titleTextView = getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
        titleTextView.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        ((View)getSupportActionBar().getCustomView().findViewById(R.id.dismiss)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(v);
            }
        });

        // The content view must be set before setupRecyclerView looks up the recycler by id.
        setContentView(R.layout.activity_players_compare_choose_main);

        String teamPlayersJsonString = getIntent().getStringExtra("teamPlayers");
        // Without the roster there is nothing to choose from, so the screen closes at once; the
        // return keeps the rest of onCreate from running.
        if (teamPlayersJsonString == null) {
            finish();
            return;
        }

        try {
            JSONArray teamPlayers = new JSONArray(teamPlayersJsonString);
            rolePlayers = new HashMap<>();
            // A player entry without a "role" field throws JSONException here and the whole screen
            // closes.
            for (int i = 0 ; i < teamPlayers.length(); i++) {
                JSONObject playerInfo = teamPlayers.getJSONObject(i);
                String role = playerInfo.getString("role");
                if (rolePlayers.containsKey(role)) {
                    rolePlayers.get(role).add(playerInfo);
                } else {
                    List<JSONObject> players = new ArrayList<>();
                    players.add(playerInfo);
                    rolePlayers.put(role, players);
                }
            }
            setupRecyclerView();
        } catch (JSONException e) {
            finish();
            return;
        }
    }

    /**
     * Fills one player cell from a roster entry; togglePlayer also calls it to redraw a cell on
     * deselection. Only the presence of lineup_info decides between real values and dashes, and a
     * missing "player" or "role" field throws to the caller.
     */
    protected void bindPlayerInfo(PlayerView playerView, JSONObject playerInfo) throws JSONException {

        String playerName = playerInfo.getString("player");
        playerView.setPlayerPictureForPlayer(playerName);
        playerView.setPlayerName(playerName);
        playerView.setPlayerRole(playerInfo.getString("role"));

        if (!playerInfo.isNull("lineup_info")) {
            // Lineup + stats available
            JSONObject lineupInfo = playerInfo.getJSONObject("lineup_info");
            if (!lineupInfo.isNull("match")) {
                JSONObject matchInfo = lineupInfo.getJSONObject("match");
                if (!matchInfo.isNull("home")) {
                    playerView.setHomeTeam(matchInfo.getString("home"));
                } else {
                    playerView.setHomeTeam(null);
                }
                if (!matchInfo.isNull("away")) {
                    playerView.setAwayTeam(matchInfo.getString("away"));
                } else {
                    playerView.setAwayTeam(null);
                }
            } else {
                playerView.setHomeTeam(null);
                playerView.setAwayTeam(null);
            }
            // Only one status is shown: injury first, then doubt, then ban. The form index
            // (default 1) is shown only for a player with none of them.
            if (lineupInfo.optBoolean("injured")) {
                playerView.setIsPlayerInjured(true);
            } else if (lineupInfo.optBoolean("injured_doubt")) {
                playerView.setIsPlayerInDoubt(true);
            } else if (lineupInfo.optBoolean("banned")) {
                playerView.setIsPlayerBanned(true);
            } else {
                playerView.setPlayerIndex(lineupInfo.optInt("index", 1));
            }
            playerView.setPlayerProgressBarValue(Math.max(lineupInfo.optInt("starting", 0), 5));

            double mediaVoto = lineupInfo.optDouble("avg", 0);
            double fantaMedia = lineupInfo.optDouble("favg", 0);
            playerView.setBottomLeftLabel("M");
            // Averages are formatted to two decimals and any locale comma becomes a dot, so 6.25
            // shows as "6.25" even where the locale would print "6,25". Both values show "SV" when
            // the plain average is 0, whatever the fanta average is.
            playerView.setBottomLeftValue(mediaVoto == 0 ? "SV" :
                    String.format("%.02f", mediaVoto).replace(",","."));
            playerView.setBottomRightLabel("FM");
            playerView.setBottomRightValue(mediaVoto == 0 ? "SV" :
                    String.format("%.02f", fantaMedia).replace(",","."));
        } else {
            // No lineup or stats -> "-" values
            playerView.setHomeTeam(null);
            playerView.setAwayTeam(null);
            playerView.setPlayerProgressBarValue(0);
            playerView.setPlayerIndex(0);
            playerView.setBottomLeftLabel("M");
            playerView.setBottomRightLabel("FM");
            playerView.setBottomLeftValue("-");
            playerView.setBottomRightValue("-");
        }
    }

    /**
     * Records a header for role at position itemCount when the role has players, then returns the
     * first free position after that header and its players. An absent role returns itemCount
     * unchanged and adds no header. Must run after rolePlayers is filled and roleHeaderPositions
     * is created.
     */
    int addRoleSection(String role, int itemCount) {
        if (rolePlayers.containsKey(role)) {
            roleHeaderPositions.put(itemCount, role);
            return itemCount + rolePlayers.get(role).size() + 1;
        }
        return itemCount;
    }

    /**
     * Spaces the grid cells: spacing is the gap size in pixels, used both between columns and
     * below each item.
     */
    public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;

        public ItemSpacingDecoration(int spanCount, int spacing) {
            this.spanCount = spanCount;
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            // The column is counted from the nearest header at or before this position, since
            // every section restarts at column 0 on a new row. With a header at 4 and spanCount 4,
            // position 9 gives (9 - 4 - 1) % 4 = 0.
            int position = parent.getChildAdapterPosition(view);
            int column = (position - 1) % spanCount;

            for(int p = position; p >= 0; p--) {
                if (roleHeaderPositions.containsKey(p)) {
                    column = (position - p - 1) % spanCount;
                    break;
                }
            }

            // Headers span the full width and get no side insets.
            if (!roleHeaderPositions.containsKey(position)) {
                // Splits each gap so outer edges get the full spacing and neighbours share it.
                // With spacing 48 and four columns, column 0 gets left 48 and right 12, column 1
                // gets left 36 and right 24, and column 3 gets left 12 and right 48, so every
                // inner gap adds up to 48.
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;
            }

            outRect.bottom = spacing;
        }
    }

    /**
     * Serves header rows (view type 0) and player cells (view type 1), resolving both from
     * roleHeaderPositions on each call.
     */
    private class PlayersAdapter extends RecyclerView.Adapter<PlayersAdapter.PlayerViewHolder> {

        public class PlayerViewHolder extends RecyclerView.ViewHolder {

            public ViewGroup container;
            public TextView title;
            public PlayerView playerView;

            public PlayerViewHolder(View itemView, int viewType) {
                super(itemView);
                container = (ViewGroup)itemView;
                if (viewType == 0) {
                    title = itemView.findViewById(R.id.title);
                } else if (viewType == 1) {
                    playerView = itemView.findViewById(R.id.playerView);
                }
            }
        }


        /**
         * Deselecting rebinds from the JSON to restore the cell, and errors there are ignored. A
         * third selection is ignored while two are already held. The name stored comes from the
         * "player" field.
         */
        private void togglePlayer(final int position, final JSONObject playerInfo, PlayerViewHolder playerViewHolder) {
            if (selectedPlayers.containsKey(position)) {
                // Remove
                selectedPlayers.remove(position);
                try {
                    bindPlayerInfo(playerViewHolder.playerView, playerInfo);
                } catch (Exception e) {}
            } else {
                // Add
                if (selectedPlayers.size() < 2) {
                    selectedPlayers.put(position, playerInfo.optString("player"));
                    // Highlights the clicked holder directly without notifying the adapter;
                    // onBindViewHolder reapplies the colour from selectedPlayers whenever the cell
                    // is rebound.
                    playerViewHolder.playerView.setCustomColor(
                            ContextCompat.getColor(PlayersCompareChooseMainActivity.this, R.color.colorPrimary));
                }
            }
        }

        @Override
        public void onBindViewHolder(final PlayerViewHolder holder, final int position) {
            if (roleHeaderPositions.containsKey(position)) {

                String role = roleHeaderPositions.get(position);
                // Headers exist only for these five codes, since addRoleSection is called only
                // with them.
                switch (role) {
                    case "P":
                        holder.title.setText("Portieri");
                        break;
                    case "D":
                        holder.title.setText("Difensori");
                        break;
                    case "C":
                        holder.title.setText("Centrocampisti");
                        break;
                    case "T":
                        holder.title.setText("Trequartisti");
                        break;
                    case "A":
                        holder.title.setText("Attaccanti");
                        break;
                }

            } else {
                JSONObject playerInfo = null;
                // Finds the owning section by walking back to the closest header. The player's
                // index in its role list is the distance from that header minus one, so position 6
                // under a header at 4 is entry 1.
                for (int headerPosition = position ; headerPosition >= 0 ; headerPosition--) {
                    if (roleHeaderPositions.containsKey(headerPosition)) {
                        List<JSONObject> players = rolePlayers.get(
                                roleHeaderPositions.get(headerPosition));
                        playerInfo = players.get(position - headerPosition - 1);
                        break;
                    }
                }

                try {
                    bindPlayerInfo(holder.playerView, playerInfo);
                    if (selectedPlayers.containsKey(position)) {
                        holder.playerView.setCustomColor(
                                ContextCompat.getColor(PlayersCompareChooseMainActivity.this,
                                        R.color.colorPrimary));
                    }

                    // Copied into a final local so the click listener can capture it; the listener
                    // also captures position as the selection key and holder for redrawing.
                    final JSONObject boundPlayerInfo = playerInfo;
                    holder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            togglePlayer(position, boundPlayerInfo, holder);
                            updateButtons();
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public PlayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            if (viewType == 0) {
                v = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.header_player_choose, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.player_compare_choose_cell, parent, false);
            }
            return new PlayerViewHolder(v, viewType);
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            // Must agree with onCreateViewHolder, which inflates the header layout for 0 and the
            // player cell otherwise.
            if (roleHeaderPositions.containsKey(position)) {
                return 0;
            } else {
                return 1;
            }
        }
    }

}
