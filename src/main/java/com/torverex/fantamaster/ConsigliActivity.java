/*
 * Lets the user choose players of one role, pick how many of them to field (1 to 5), and see the
 * chosen players as cards ordered by score, with the top ones marked as starters, before opening a
 * comparison screen. onCreate builds playersData from local repository stats and may load a cached
 * copy into scoresData. loadData then runs two network requests that add score, index, opponent
 * and starting probability to the same object. Whichever request reports back second publishes it
 * as scoresData, which the grid, card binding and compare launch all read. A layout listener
 * resizes the picker list in the bottom sheet as the visible height changes.
 */
package com.torverex.fantamaster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import cache.CacheManager;
import cache.CacheReadCallback;
import cache.CacheWriteCallback;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.newstats.NewStatsDetailActivity;
import com.torverex.fantamaster.playersCompare.PlayerView;
import com.torverex.fantamaster.playersCompare.PlayersCompareActivity;
import com.torverex.fantamaster.playersCompare.PlayersCompareChooseMainActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import app.ui.picker.PickerDialog;
import promo.PremiumPromptBuilder;
import promo.PromoDialog;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import toast.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsigliActivity extends MyBaseActivity {

    /**
     * Assigned in onCreate and again each time the picker opens; restrictPlayersLayout and
     * expandPlayersLayout check its state before resizing the list inside it.
     */
    BottomSheetLayout bottomSheet;
    /**
     * Backing list of the picker adapter; filterPlayers clears and refills this same instance so
     * the adapter sees the change, and each showPlayerPicker call replaces it with a new list.
     */
    List<ContentValues> filteredPlayers;
    /**
     * Number of players to field, set to 3 in onCreate and then from the five number buttons; the
     * picker needs lineupSize + 1 selections before its OK button enables, and the first
     * lineupSize cards in the grid are drawn green.
     */
    private int lineupSize;
    /**
     * Repository players minus those flagged as transferred, sorted by name; it stays null only
     * when the repository returns null, in which case onCreate finishes the activity.
     */
    private List<ContentValues> players;
    /**
     * Names of the picked players; null until the picker first opens, cleared on every reopening,
     * and re-sorted in place by score on each grid refresh.
     */
    private List<String> selectedPlayers;
    /**
     * Hidden until the picker's OK button is pressed, and hidden again whenever the picker reopens
     * and the selection is cleared.
     */
    private Button compareButton;

    private String roleFilter;
    /**
     * JSON object keyed by player name; each value starts with role, team, markavg and fmarkavg,
     * and loadData later adds score, index, away and prob to these same objects.
     */
    private JSONObject playersData;
    /**
     * Stays null until either the cached copy is read or both loadData requests have reported
     * back; after loading it refers to the same object as playersData. openCompare and
     * refreshSelectedGrid show a connection error while it is null.
     */
    private JSONObject scoresData;
    /**
     * Static, so it is shared by every instance; updateScores fills it with the raw score entries
     * in response order, and the top 11 menu item works only while it is non-empty.
     */
    private static Map<String, JSONObject> playersByName;
    private static final String TAG = "PlayersScores";
    /**
     * Set after a rewarded video completes or fails for a reason other than the network; from then
     * on this instance opens the comparison without the premium prompt.
     */
    private Boolean adUnlocked = false;
    private ViewGroup bottomSheetContainer;
    /**
     * Keeps addLayoutListener from registering the same listener twice.
     */
    private boolean layoutListenerAdded = false;
    /**
     * Runs after every layout pass while registered. A gap of at most 200dp between root and
     * container selects the fixed-height list; a larger gap selects the full-height one. For
     * example, root and container both 1920px give a gap of 0, so the list is restricted.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int heightDiff = bottomSheetContainer.getRootView().getHeight() - bottomSheetContainer.getHeight();
            if (heightDiff <= DimensionUtils.dpToPx(200)) {
                restrictPlayersLayout();
            } else {
                expandPlayersLayout();
            }
        }
    };

    /**
     * Indexes each entry by its "player" value; a later duplicate name overwrites an earlier one.
     * A missing field throws JSONException to the caller.
     */
    private void putPlayersByName(Map<String, JSONObject> toMap, JSONArray array) throws JSONException {
        for (int p = 0; p < array.length(); p++) {
            JSONObject player = array.getJSONObject(p);
            toMap.put(player.getString("player"), player);
        }
    }

    /**
     * Starts two requests that run concurrently and both write into playersData. The lock keeps
     * their writes from interleaving, and the counter reaches 2 exactly once, in whichever
     * callback finishes second, whether it succeeded, failed or hit a parse error. Only that
     * callback publishes scoresData. It caches the result only on the success paths.
     */
    private void loadData() {
        // Rebuilt here so the top 11 menu item stays disabled until a fresh scores response
        // arrives.
        playersByName = new LinkedHashMap<>();
        // Fair lock, so the two callbacks take it in the order they ask for it.
        final Lock lock = new ReentrantLock(true);
        final AtomicInteger completed = new AtomicInteger();

        // Load player scores (score, index)
        ApiClient.getPlayersScores(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A destroyed activity returns without counting, so nothing is published or cached
                // afterwards.
                if (isDestroyed()) return;
                try {
                    lock.lock();
                    // Copies score and index into playersData under the lock, because the
                    // formations callback may be writing into the same objects.
                    updateScores(response.getJSONArray("players"));
                    lock.unlock();
                    if (completed.incrementAndGet() == 2) {
                        // Same key that onCreate reads, so the next launch can start with these
                        // merged values before the network answers.
                        CacheManager.putAsync("players_advice_1", playersData.toString(), new CacheWriteCallback() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.d(TAG, "Failed caching players scores: " + e.getMessage());
                            }

                            @Override
                            public void onSuccess() {
                                Log.d(TAG, "Cached players scores");
                            }
                        });
                        // Plain reference assignment: scoresData and playersData now name the same
                        // object.
                        scoresData = playersData;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing response");
                    if (completed.incrementAndGet() == 2) {
                        scoresData = playersData;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                if (isDestroyed()) return;
                if (completed.incrementAndGet() == 2) {
                    scoresData = playersData;
                }
            }
        });

        // Load probable formations (probability, away team)
        ApiClient.getProbableForm(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (isDestroyed()) return;
                try {
                    // Each match holds a "likely" object whose keys are the two team names, each
                    // mapping to "mostlikely" and "lesslikely" arrays.
                    JSONArray matches = response.getJSONArray("lineups");
                    Map<String, List<ContentValues>> grouped = groupPlayersByTeam();
                    for (int i = 0; i < matches.length(); i++) {
                        JSONObject match = matches.getJSONObject(i);
                        JSONObject likely = match.getJSONObject("likely");
                        // The first two keys of "likely" are taken as the two teams of the match.
                        Iterator<String> keys = likely.keys();
                        String team1 = keys.next();
                        String team2 = keys.next();
                        Map<String, JSONObject> playerByName = new HashMap<>();
                        // Less likely entries go in first and most likely ones after, so a name in
                        // both lists keeps its most likely entry.
                        putPlayersByName(playerByName, likely.getJSONObject(team1).getJSONArray("lesslikely"));
                        putPlayersByName(playerByName, likely.getJSONObject(team1).getJSONArray("mostlikely"));
                        putPlayersByName(playerByName, likely.getJSONObject(team2).getJSONArray("lesslikely"));
                        putPlayersByName(playerByName, likely.getJSONObject(team2).getJSONArray("mostlikely"));
                        lock.lock();
                        // Each team's opponent is the other of the pair; team is always one of
                        // these two references, so the reference comparison picks the other one.
                        for (String team : Arrays.asList(team1, team2)) {
                            String teamAway = team == team1 ? team2 : team1;
                            // Teams with no players in the local list are skipped.
                            if (grouped.containsKey(team)) {
                                for (ContentValues p : grouped.get(team)) {
                                    String playerName = p.getAsString("name");
                                    // Every local player of the team gets the opponent, even if
                                    // absent from the published lineups; getJSONObject throws if
                                    // the name has no playersData entry.
                                    playersData.getJSONObject(playerName).put("away", teamAway);
                                    JSONObject likelyEntry = playerByName.get(playerName);
                                    // Probability is set only for players listed in this match's
                                    // lineups, so other players keep no "prob" key and their cards
                                    // show no bar value.
                                    if (likelyEntry != null) {
                                        playersData.getJSONObject(playerName).put("prob", likelyEntry.getDouble("prob"));
                                    }
                                }
                            }
                        }
                        lock.unlock();
                    }
                    // Same completion step as in the scores callback: the second callback to
                    // arrive caches and publishes.
                    if (completed.incrementAndGet() == 2) {
                        CacheManager.putAsync("players_advice_1", playersData.toString(), new CacheWriteCallback() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.d(TAG, "Failed caching players scores: " + e.getMessage());
                            }

                            @Override
                            public void onSuccess() {
                                Log.d(TAG, "Cached players scores");
                            }
                        });
                        scoresData = playersData;
                    }
                } catch (JSONException e) {
                    // Counts as finished on a parse error so publication is not blocked.
                    if (completed.incrementAndGet() == 2) {
                        scoresData = playersData;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                if (isDestroyed()) return;
                if (completed.incrementAndGet() == 2) {
                    scoresData = playersData;
                }
            }
        });
    }

    /**
     * Spreads up to four 76dp cards evenly across the screen width with margin = (screenWidth - n
     * * width) / (n + 1). For example, on a 1080px screen where 76dp is 200px, four cards give
     * (1080 - 800) / 5 = 56px, and one card gives (1080 - 200) / 2 = 440px. Only the left and top
     * margins are set.
     */
    private ConstraintLayout.LayoutParams createCardLayoutParams() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int maxSize = Math.min(4, selectedPlayers.size());
        int width = DimensionUtils.dpToPx(76);
        int screenWidth = displaymetrics.widthPixels;
        int margin = (screenWidth - maxSize * width) / (maxSize + 1);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                DimensionUtils.dpToPx(76),
                DimensionUtils.dpToPx(112));
        params.setMargins(margin, DimensionUtils.dpToPx(12), 0, 0);
        return params;
    }

    /**
     * Maps each team name to its players in the order of the players field, which onCreate sorts
     * by name.
     */
    private Map<String, List<ContentValues>> groupPlayersByTeam() {
        Map<String, List<ContentValues>> grouped = new HashMap<>();
        for (ContentValues player : players) {
            if (grouped.containsKey(player.getAsString("team"))) {
                grouped.get(player.getAsString("team")).add(player);
            } else {
                List<ContentValues> playerList = new ArrayList<>();
                playerList.add(player);
                grouped.put(player.getAsString("team"), playerList);
            }
        }
        return grouped;
    }

    /**
     * Builds the JSON handed to the multi-player compare screen: name, role, and a lineup_info
     * object with the match, index, starting chance and averages. Keys missing from scoresData are
     * left out. An exception ends the loop, so the array holds only the players built before it.
     */
    private JSONArray buildSelectedPlayersJson() {
        JSONArray playersArray = new JSONArray();
        try {
            for (String playerName : selectedPlayers) {
                JSONObject playerData = scoresData.getJSONObject(playerName);
                JSONObject playerJson = new JSONObject();
                playerJson.put("player", playerName);
                playerJson.put("name", playerName);
                playerJson.put("role", playerData.getString("role"));
                JSONObject lineupInfo = new JSONObject();
                JSONObject match = new JSONObject();
                if (playerData.has("team")) {
                    match.put("home", playerData.getString("team"));
                }
                if (playerData.has("away")) {
                    match.put("away", playerData.getString("away"));
                }
                lineupInfo.put("match", match);
                if (playerData.has("index")) {
                    lineupInfo.put("index", playerData.getInt("index"));
                }
                if (playerData.has("prob")) {
                    // getInt on a fractional probability drops the fraction, so 72.5 becomes 72.
                    lineupInfo.put("starting", playerData.getInt("prob"));
                }
                if (playerData.has("markavg")) {
                    lineupInfo.put("avg", playerData.getDouble("markavg"));
                }
                if (playerData.has("fmarkavg")) {
                    lineupInfo.put("favg", playerData.getDouble("fmarkavg"));
                }
                playerJson.put("lineup_info", lineupInfo);
                playersArray.put(playerJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return playersArray;
    }

    /**
     * With more than two players selected, it opens the chooser screen with the full JSON.
     * Otherwise it passes the names as extras "player1", "player2" and so on. The selection order
     * is the score order that refreshSelectedGrid has left in place.
     */
    private void openCompare() {
        if (scoresData == null) {
            ToastUtils.normal(ConsigliActivity.this, "Errore di connessione", Toast.LENGTH_SHORT).show();
            return;
        }
        final Intent compareIntent;
        if (selectedPlayers.size() > 2) {
            compareIntent = new Intent(ConsigliActivity.this, PlayersCompareChooseMainActivity.class);
            compareIntent.putExtra("teamPlayers", buildSelectedPlayersJson().toString());
        } else {
            compareIntent = new Intent(ConsigliActivity.this, PlayersCompareActivity.class);
            int count = 0;
            for (String playerName : selectedPlayers) {
                count++;
                compareIntent.putExtra("player" + count, playerName);
            }
        }
        startActivity(compareIntent);
    }

    /**
     * Case-insensitive substring match on the name; an empty or blank query keeps every player. It
     * refills the shared filteredPlayers list and then notifies the adapter.
     */
    private void filterPlayers(SearchView searchView, List players, ArrayAdapter adapter) {
        filteredPlayers.clear();
        String query = "";
        if (searchView.getQuery() != null)
            query = searchView.getQuery().toString().trim().toLowerCase();

        try {
            Iterator it = players.iterator();
            while (it.hasNext()) {
                ContentValues elem = (ContentValues) it.next();
                if (query.length() > 0) {
                    if (!elem.getAsString("name").toLowerCase().contains(query)) continue;
                }
                filteredPlayers.add(elem);
            }
        } catch (Exception ex) {
            // On an error, the players added before it stay in the list, and the adapter is still
            // notified below.
            ToastUtils.normal(ConsigliActivity.this, "Si e' verificato un errore filtrando", Toast.LENGTH_SHORT).show();
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Each opening starts a fresh selection, so the compare button and grid are reset first. It
     * then builds the list adapter, shows the sheet, and wires search, selection toggling and the
     * OK button.
     */
    private void showPlayerPicker(List<ContentValues> players) {
        if (selectedPlayers == null) {
            selectedPlayers = new ArrayList<String>();
        } else {
            selectedPlayers.clear();
        }
        compareButton.setVisibility(View.GONE);
        filteredPlayers = new ArrayList<>(players);
        updateRoleButtons();
        refreshSelectedGrid();
        // The adapter reads filteredPlayers, so filtering only needs to mutate that list and
        // notify.
        ArrayAdapter adapter = new ArrayAdapter<ContentValues>(ConsigliActivity.this, R.layout.select_player_cell, filteredPlayers) {
            @Override
            public View getView(int position, View convertView, ViewGroup viewGroup) {
                // Recycled cells are reused, so every field below is set in both branches to clear
                // state left over from another player.
                View cellView = convertView;
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    cellView = vi.inflate(R.layout.select_player_cell, viewGroup, false);
                }

                final ContentValues cv = filteredPlayers.get(position);
                ImageView teamImage = (ImageView) cellView.findViewById(R.id.teamImage);
                TextView teamLabel = (TextView) cellView.findViewById(R.id.teamLabel);
                ImageView playerImage = (ImageView) cellView.findViewById(R.id.playerImage);

                TextView playerName = (TextView) cellView.findViewById(R.id.playerName);
                CircleImageView playerCheckmark = (CircleImageView) cellView.findViewById(R.id.playerCheckmark);

                final View role = cellView.findViewById(R.id.role);
                role.setVisibility(View.GONE);

                playerName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                teamLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                String name = cv.getAsString("name");
                playerName.setText(name);
                // Check state is drawn from selectedPlayers, so a recycled or re-filtered cell
                // shows the right mark.
                if (selectedPlayers.contains(name)) {
                    cellView.setBackgroundResource(R.color.transparentgray);
                    playerCheckmark.setImageResource(R.drawable.ic_done_white_48dp);
                    playerCheckmark.setBackground(null);
                    playerCheckmark.setCircleBackgroundColorResource(R.color.colorPrimary);
                } else {
                    cellView.setBackgroundResource(android.R.color.transparent);
                    playerCheckmark.setImageDrawable(null);
                    playerCheckmark.setBackgroundResource(R.drawable.empty_checkmark);
                    playerCheckmark.setCircleBackgroundColorResource(android.R.color.white);
                }
                String team = cv.getAsString("team");
                // Shows the first three letters of the team in upper case, e.g. "Verde" becomes
                // "VER"; a team name shorter than three characters would throw.
                teamLabel.setText(team.substring(0, 3).toUpperCase());
                MyApplication.loadTeamLogo(teamImage, team);
                MyApplication.loadPlayerImage(playerImage, name, team, true);
                return cellView;
            }
        };

        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
        final View sheetView = LayoutInflater.from(this).inflate(R.layout.player_picker_advice, bottomSheet, false);
        // okButton and searchView are looked up only after the sheet view is attached, because
        // they live in the inflated sheet layout.
        bottomSheet.showWithSheetView(sheetView);
        final Button okButton = (Button) bottomSheet.findViewById(R.id.okButton);
        // Peek height matches the 500dp fixed list height used by restrictPlayersLayout.
        bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(500));

        final SearchView searchView = (SearchView) bottomSheet.findViewById(R.id.searchView);

        bottomSheet.addOnSheetDismissedListener(new OnSheetDismissedListener() {
            @Override
            public void onDismissed(BottomSheetLayout bottomsheet) {
                // Removes itself so listeners do not pile up across repeated openings of the
                // picker.
                bottomsheet.removeOnSheetDismissedListener(this);
                View view = ConsigliActivity.this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) ConsigliActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        // players here is the method parameter, the role-filtered list, not the field, so search
        // narrows within the chosen role.
        final Runnable filter = () -> filterPlayers(searchView, players, adapter);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                filter.run();
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                filter.run();
                return true;
            }
        });

        ListView playersList = (ListView) bottomSheet.findViewById(R.id.playersList);
        // Toggles the tapped name and restyles the tapped view directly instead of redrawing the
        // whole list; getView applies the same state when cells are redrawn.
        playersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position refers to filteredPlayers because that list backs the adapter.
                ContentValues cv = filteredPlayers.get(i);
                String name = cv.getAsString("name");
                CircleImageView playerCheckmark = (CircleImageView) view.findViewById(R.id.playerCheckmark);
                if (selectedPlayers.contains(name)) {
                    selectedPlayers.remove(name);
                    view.setBackgroundResource(android.R.color.transparent);
                    playerCheckmark.setImageDrawable(null);
                    playerCheckmark.setBackgroundResource(R.drawable.empty_checkmark);
                    playerCheckmark.setCircleBackgroundColorResource(android.R.color.white);
                } else {
                    selectedPlayers.add(name);
                    view.setBackgroundResource(R.color.background);
                    playerCheckmark.setImageResource(R.drawable.ic_done_white_48dp);
                    playerCheckmark.setBackground(null);
                    playerCheckmark.setCircleBackgroundColorResource(R.color.colorPrimary);
                }

                // Needs one more selection than lineupSize: with lineupSize 3, four selected
                // players enable "Calcola" while three keep it disabled.
                if (selectedPlayers.size() >= lineupSize + 1) {
                    okButton.setText("Calcola");
                    okButton.setEnabled(true);
                    okButton.setTextColor(ContextCompat.getColor(ConsigliActivity.this, R.color.darkfmblue));
                    okButton.setBackgroundResource(R.drawable.green_button_background);
                } else {
                    okButton.setText("Seleziona un altro calciatore");
                    okButton.setEnabled(false);
                    okButton.setTextColor(ContextCompat.getColor(ConsigliActivity.this, R.color.bluegrey));
                    okButton.setBackgroundResource(R.drawable.gray_button_background);
                }

            }
        });
        playersList.setAdapter(adapter);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before the sheet is dismissed, then the buttons and grid
                // are redrawn for the new selection.
                compareButton.setVisibility(View.VISIBLE);
                View focusView = ConsigliActivity.this.getCurrentFocus();
                if (focusView != null) {
                    InputMethodManager imm = (InputMethodManager) ConsigliActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                bottomSheet.dismissSheet();
                updateRoleButtons();
                refreshSelectedGrid();
            }
        });
    }

    /**
     * Clears and refills playersByName, then copies score and index into each player's playersData
     * entry. Because the map put comes before the lookup, names absent from playersData still land
     * in playersByName. Their lookup throws, and that exception is caught per player, so the loop
     * goes on.
     */
    private void updateScores(JSONArray players) {
        playersByName.clear();
        for (int i = 0; i < players.length(); i++) {
            try {
                JSONObject player = players.getJSONObject(i);
                playersByName.put(player.getString("player"), player);

                String playerName = player.getString("player");
                if (playerName != null) {
                    JSONObject playerReviews = playersData.getJSONObject(playerName);
                    if (playerReviews != null) {
                        playerReviews.put("score", player.getDouble("score"));
                        playerReviews.put("index", player.getInt("index"));
                        playersData.put(playerName, playerReviews);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Highlights the number button equal to lineupSize (button1 for 1 through button5 for 5) and
     * greys the rest. The select button asks for lineupSize + 1 players while nothing is selected,
     * e.g. "Seleziona almeno 4 giocatori" for lineupSize 3.
     */
    private void updateRoleButtons() {
        final Button button1 = (Button) findViewById(R.id.button1);
        final Button button2 = (Button) findViewById(R.id.button2);
        final Button button3 = (Button) findViewById(R.id.button3);
        final Button button4 = (Button) findViewById(R.id.button4);
        final Button button5 = (Button) findViewById(R.id.button5);

        button1.setBackgroundResource(android.R.color.transparent);
        button2.setBackgroundResource(android.R.color.transparent);
        button3.setBackgroundResource(android.R.color.transparent);
        button4.setBackgroundResource(android.R.color.transparent);
        button5.setBackgroundResource(android.R.color.transparent);

        if (lineupSize == 1)
            button1.setBackgroundResource(R.drawable.consigli_button_background);
        else if (lineupSize == 2)
            button2.setBackgroundResource(R.drawable.consigli_button_background);
        else if (lineupSize == 3)
            button3.setBackgroundResource(R.drawable.consigli_button_background);
        else if (lineupSize == 4)
            button4.setBackgroundResource(R.drawable.consigli_button_background);
        else if (lineupSize == 5)
            button5.setBackgroundResource(R.drawable.consigli_button_background);

        button1.setTextColor(ContextCompat.getColor(ConsigliActivity.this, lineupSize == 1 ? R.color.colorPrimary : R.color.bluegrey));
        button2.setTextColor(ContextCompat.getColor(ConsigliActivity.this, lineupSize == 2 ? R.color.colorPrimary : R.color.bluegrey));
        button3.setTextColor(ContextCompat.getColor(ConsigliActivity.this, lineupSize == 3 ? R.color.colorPrimary : R.color.bluegrey));
        button4.setTextColor(ContextCompat.getColor(ConsigliActivity.this, lineupSize == 4 ? R.color.colorPrimary : R.color.bluegrey));
        button5.setTextColor(ContextCompat.getColor(ConsigliActivity.this, lineupSize == 5 ? R.color.colorPrimary : R.color.bluegrey));

        final Button button = (Button) findViewById(R.id.selectPlayersButton);
        if (selectedPlayers == null || selectedPlayers.size() == 0) {
            button.setText(String.format("Seleziona almeno %d giocatori", lineupSize + 1));
        } else {
            button.setText("Compara altri giocatori");
        }
    }

    /**
     * Rebuilds the grid from scratch. With no selection it shows the placeholder. With scoresData
     * loaded it sorts the selection and adds one card per player. Otherwise it shows a connection
     * error and leaves the grid empty.
     */
    private void refreshSelectedGrid() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        GridLayout grid = (GridLayout) findViewById(R.id.selectedPlayersGrid);
        grid.removeAllViews();
        LinearLayout noPlayerLinearLayout = (LinearLayout) findViewById(R.id.noPlayerLayout);

        if (selectedPlayers == null || selectedPlayers.size() <= 0) {
            noPlayerLinearLayout.setVisibility(View.VISIBLE);
        } else if (scoresData != null) {
            // Sorts by score, highest first, with a missing score counted as 0: scores B 8.0, A
            // 7.1 and C absent give B, A, C. The sort changes selectedPlayers itself, so
            // openCompare sends players in this order.
            Collections.sort(selectedPlayers, new Comparator<String>() {
                @Override
                public int compare(String left, String right) {
                    try {
                        JSONObject p1 = scoresData.getJSONObject(left);
                        JSONObject p2 = scoresData.getJSONObject(right);

                        double score1 = p1.has("score") ? p1.getDouble("score") : 0;
                        double score2 = p2.has("score") ? p2.getDouble("score") : 0;

                        return Double.compare(score2, score1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return 0;
                    }
                }
            });

            noPlayerLinearLayout.setVisibility(View.GONE);

            for (int i = 0; i < selectedPlayers.size(); i++) {
                final String playerName = selectedPlayers.get(i);
                ConstraintLayout card = (ConstraintLayout) inflater.inflate(R.layout.consigli_player_card, grid, false);
                // Each card gets its own params object, sized from the current number of selected
                // players.
                card.setLayoutParams(createCardLayoutParams());

                PlayerView player1 = (PlayerView) card.findViewById(R.id.player1);
                try {
                    // The first lineupSize players by score are drawn as starters; with lineupSize
                    // 2 and four players, cards 0 and 1 are green and cards 2 and 3 red.
                    bindPlayerCard(player1, playerName, i < lineupSize);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                card.setClickable(true);
                card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // show player details
                        Intent detailsIntent = new Intent(ConsigliActivity.this, NewStatsDetailActivity.class);
                        detailsIntent.putExtra("player", playerName);
                        detailsIntent.putExtra("activity", "stats");
                        startActivity(detailsIntent);
                    }
                });
                grid.addView(card);
            }
        } else {
            ToastUtils.normal(ConsigliActivity.this, "Errore di connessione", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Registers the layout listener once on the bottom sheet container; onDestroy removes it using
     * the same container reference.
     */
    protected void addLayoutListener() {
        if (layoutListenerAdded) return;
        bottomSheetContainer = (ViewGroup) findViewById(R.id.bottomsheet);
        ViewTreeObserver observer = bottomSheetContainer.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(keyboardLayoutListener);
        layoutListenerAdded = true;
    }

    /**
     * Fills a card from the player's scoresData entry; a name missing there throws before the card
     * is touched, and refreshSelectedGrid catches it.
     */
    protected void bindPlayerCard(PlayerView card, String playerName, Boolean bold) throws JSONException {
        JSONObject player = scoresData.getJSONObject(playerName);
        card.setPlayerPictureForPlayer(playerName);
        card.setPlayerName(playerName);
        if (player != null) {
            try {
                // Green marks a player inside the lineup size, red one outside it.
                card.setCustomColor(ContextCompat.getColor(this, bold ? R.color.emeraldgreen : R.color.red));
                // Set player team and away
                if (player.has("team")) {
                    card.setHomeTeam(player.getString("team"));
                }
                if (player.has("away")) {
                    card.setAwayTeam(player.getString("away"));
                }
                if (player.has("index")) {
                    card.setPlayerIndex(player.getInt("index"));
                } else {
                    // Players without an index show 1.
                    card.setPlayerIndex(1);
                }
                // Set player probability
                if (player.has("prob")) {
                    // The bar never drops below 5, so a probability of 0 still shows a sliver
                    // while 80 shows 80.
                    card.setPlayerProgressBarValue(Math.max(5, player.getInt("prob")));
                }
                // Set player markavg
                if (player.has("markavg")) {
                    double markavg = player.getDouble("markavg");
                    if (markavg != 0) {
                        // Two decimals, with any comma turned into a dot because the default
                        // locale may format 6.5 as "6,50"; it becomes "6.50". An average of
                        // exactly 0 shows "SV".
                        card.setBottomLeftValue(String.format("%.02f", markavg).replace(",", "."));
                    } else {
                        card.setBottomLeftValue("SV");
                    }
                } else {
                    card.setBottomLeftValue("SV");
                }
                // Set player fmarkavg
                if (player.has("fmarkavg")) {
                    double fmarkavg = player.getDouble("fmarkavg");
                    if (fmarkavg != 0) {
                        card.setBottomRightValue(String.format("%.02f", fmarkavg).replace(",", "."));
                    } else {
                        card.setBottomRightValue("SV");
                    }
                } else {
                    card.setBottomRightValue("SV");
                }

                card.setBottomLeftLabel("M");
                card.setBottomRightLabel("FM");
            } catch (Exception ignored) {
                card.setPlayerRole(null);
                card.setHomeTeam(null);
                card.setAwayTeam(null);
                card.setPlayerProgressBarValue(0);
                card.setPlayerIndex(0);
                card.setBottomLeftLabel("M");
                card.setBottomRightLabel("FM");
                card.setBottomLeftValue("-");
                card.setBottomRightValue("-");
            }
        } else {
            card.setPlayerRole(null);
            card.setHomeTeam(null);
            card.setAwayTeam(null);
            card.setPlayerProgressBarValue(0);
            card.setPlayerIndex(0);
            card.setBottomLeftLabel("M");
            card.setBottomRightLabel("FM");
            card.setBottomLeftValue("-");
            card.setBottomRightValue("-");
        }
    }

    /**
     * Acts only while the sheet is shown. Height is reassigned only when it differs, because
     * setting layout params causes another layout pass, which calls the listener again.
     */
    protected void restrictPlayersLayout() {
        if (bottomSheet != null && bottomSheet.getState() != BottomSheetLayout.State.PREPARING && bottomSheet.getState() != BottomSheetLayout.State.HIDDEN) {
            FrameLayout layout = (FrameLayout) bottomSheet.findViewById(R.id.playersLayout);
            if (layout != null) {
                if (layout.getLayoutParams().height != DimensionUtils.dpToPx(500)) {
                    layout.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(500)));
                }
            }
        }
    }

    /**
     * Same guards as restrictPlayersLayout, but it stretches the list to fill the sheet.
     */
    protected void expandPlayersLayout() {
        if (bottomSheet != null && bottomSheet.getState() != BottomSheetLayout.State.PREPARING && bottomSheet.getState() != BottomSheetLayout.State.HIDDEN) {
            FrameLayout layout = (FrameLayout) bottomSheet.findViewById(R.id.playersLayout);
            if (layout != null) {
                if (layout.getLayoutParams().height != FrameLayout.LayoutParams.MATCH_PARENT) {
                    layout.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                }
            }
        }
    }

    /**
     * The order matters: layout and listener first, then an async cache read that may give
     * scoresData early. The player list and playersData follow, built before loadData because its
     * callbacks write into playersData. UI wiring comes after, and loadData is called last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_consigli);
        addLayoutListener();
        try {
            // The cached merged data becomes a separate scoresData object; when loadData
            // completes, scoresData is replaced by playersData.
            if(CacheManager.contains("players_advice_1")) {
                CacheManager.getAsync("players_advice_1", String.class, new CacheReadCallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        try {
                            scoresData = new JSONObject(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "Error access cache");
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Error access cache");
        }

        List<ContentValues> cvs = TeamRepository.getAllPlayers();
        if (cvs != null) {
            players = new ArrayList<ContentValues>();
            for (ContentValues cv : cvs) {
                //SKIP TRANSFERRED PLAYERS
                if (cv.containsKey("transferred")) {
                    if (cv.getAsInteger("transferred") == 1) {
                        continue;
                    }
                }
                players.add(cv);
            }
            // Stats keyed by player name; those keys become the keys of playersData that all later
            // lookups use.
            Map<String, ContentValues> scores =  TeamRepository.getPlayerStats(players, "corriere", false);
            playersData = new JSONObject();
            try {
                for (Map.Entry<String, ContentValues> e : scores.entrySet()) {
                    JSONObject plr = new JSONObject();
                    plr.put("role", e.getValue().getAsString("role"));
                    plr.put("team", e.getValue().getAsString("team"));
                    plr.put("markavg", e.getValue().getAsDouble("markavg"));
                    plr.put("fmarkavg", e.getValue().getAsDouble("fmarkavg"));
                    playersData.put(e.getKey(), plr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Case-insensitive name order, which the picker list and the per-team groups follow.
            Collections.sort(players, new Comparator<ContentValues>() {
                @Override
                public int compare(ContentValues left, ContentValues right) {
                    return left.getAsString("name").compareToIgnoreCase(right.getAsString("name"));
                }
            });
        }

        // Only reached with a null players list when the repository returned null.
        if (players == null) {
            ToastUtils.normal(ConsigliActivity.this, "Errore di connessione con il database", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        TextView infoText = (TextView) findViewById(R.id.infoText);
        TextView noPlayerInfo = (TextView) findViewById(R.id.noPlayerText);
        infoText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        noPlayerInfo.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        // Default lineup size, drawn before any player is selected.
        lineupSize = 3;
        updateRoleButtons();

        compareButton = (Button) findViewById(R.id.compare);
        compareButton.setVisibility(View.GONE);
        compareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Users with no paid pack who have not unlocked by video get a prompt offering a
                // purchase or a rewarded video; everyone else goes straight to the comparison.
                if (!MyApplication.hasAnyPaidPack() && !adUnlocked) {
                    PremiumPromptBuilder promptInfo = new PremiumPromptBuilder("DIVENTA UN\nFANTALLENATORE PRO");
                    promptInfo.setSubtitle("HAI QUALCHE DUBBIO DI FORMAZIONE?");
                    promptInfo.setMessage("Fatti aiutare dal nostro comparatore che confronta per te tutte le statistiche più importanti");
                    promptInfo.setPrimaryButtonText("PROVA GRATIS IL MASTER PACK");
                    promptInfo.setSeparatorText("OPPURE");
                    promptInfo.setSecondaryButtonText("GUARDA UN VIDEO PUBBLICITARIO");
                    new PromoDialog(ConsigliActivity.this, promptInfo, new PromoDialog.PremiumPromptListener() {
                        @Override
                        public void onPrimaryClick() {
                            try {
                                MyApplication.openInAppPurchaseDirect(ConsigliActivity.this, true);
                            } catch (Exception ex) {
                            }
                        }
                        @Override
                        public void onSecondaryClick() {
                            try {
                                RewardedAdManager.getInstance().showRewardedVideo(ConsigliActivity.this, "Vice Allenatore", new RewardedAdManager.RewardCallback() {
                                    @Override
                                    public void onComplete() {
                                        if (isDestroyed()) {
                                            return;
                                        }
                                        adUnlocked = true;
                                        // A completed video unlocks the comparison for this
                                        // instance and opens it at once.
                                        openCompare();
                                    }
                                    @Override
                                    public void onError(int adLoadError) {
                                        if (isDestroyed()) return;
                                        // Ad errors other than network errors also unlock, so only
                                        // a network error keeps the comparison locked.
                                        if (!RewardedAdManager.isNetworkError(adLoadError)) {
                                            adUnlocked = true;
                                            openCompare();
                                        }
                                    }
                                });
                            } catch (Exception exc) {
                            }
                        }
                    }).show();
                } else {
                    openCompare();
                }
            }
        });

        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);


        final Button button1 = (Button) findViewById(R.id.button1);
        final Button button2 = (Button) findViewById(R.id.button2);
        final Button button3 = (Button) findViewById(R.id.button3);
        final Button button4 = (Button) findViewById(R.id.button4);
        final Button button5 = (Button) findViewById(R.id.button5);
        final Button openButton = (Button) findViewById(R.id.selectPlayersButton);

        View.OnClickListener buttonSelected = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button button = (Button) view;
                // The lineup size comes from the tapped button's label, e.g. "4" gives 4; the grid
                // is redrawn so the card colours follow the new size.
                lineupSize = Integer.parseInt(button.getText().toString());
                updateRoleButtons();
                refreshSelectedGrid();
            }
        };

        button1.setOnClickListener(buttonSelected);
        button2.setOnClickListener(buttonSelected);
        button3.setOnClickListener(buttonSelected);
        button4.setOnClickListener(buttonSelected);
        button5.setOnClickListener(buttonSelected);

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Role letters in picker order; the chosen item's id indexes this array.
                final String[] roles = new String[]{"P", "D", "C", "T", "A"};
                PickerDialog picker = new PickerDialog(ConsigliActivity.this, "RUOLO");
                picker.addItems(PickerDialog.createRoleItems(ConsigliActivity.this, roles, 0));
                picker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        roleFilter = roles[(int) l];

                        final List<ContentValues> filtered = new ArrayList<ContentValues>();

                        // "T" selects by the playmaker flag rather than the role field; the other
                        // letters match the role case-insensitively.
                        if(roleFilter.equalsIgnoreCase("T")) {
                            for (ContentValues cv : players) {
                                if (cv.getAsInteger("playmaker") == 1) {
                                    filtered.add(cv);
                                }
                            }
                        } else {
                            for (ContentValues cv : players) {
                                if (cv.getAsString("role").equalsIgnoreCase(roleFilter)) {
                                    filtered.add(cv);
                                }
                            }
                        }

                        // Opens the picker with only this role's players, which also clears any
                        // earlier selection.
                        showPlayerPicker(filtered);
                    }
                });
                picker.show();
            }
        });

        button1.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        button2.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        button3.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        button4.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        button5.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        openButton.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));

        // With no selection yet this only shows the placeholder layout.
        refreshSelectedGrid();
        // Called after playersData exists, since both request callbacks write into it.
        loadData();
        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("Consigli");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.consigli, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener registered by addLayoutListener so it no longer runs on that view
        // tree.
        if (keyboardLayoutListener != null && bottomSheetContainer != null) {
            bottomSheetContainer.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_info) {
            new AlertDialog.Builder(this)
                    .setTitle("AIUTO")
                    .setMessage("Seleziona i giocatori a tua disposizione e il numero di giocatori che vuoi schierare. Il sistema ti suggerirà in automatico i migliori.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
            return true;
        }else if (id == R.id.action_top11) {
            // Allowed only after the scores request has filled playersByName.
            if (playersByName != null && playersByName.size() != 0) {
                final Dialog progress = ProgressDialogs.show(this, "TOP 11","Caricamento in corso...", true, false);
                ApiClient.getTop11(new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (isDestroyed()) return;
                        if (progress != null)
                            progress.dismiss();
                        try {
                            ArrayList<String> playerNames = new ArrayList<>();
                            // Names follow the order of the scores response, because playersByName
                            // is a LinkedHashMap.
                            playerNames.addAll(playersByName.keySet());

                            Intent top11Intent = new Intent(ConsigliActivity.this, Top11Activity.class);
                            top11Intent.putExtra("top11", response.getJSONObject("top11").toString());
                            top11Intent.putStringArrayListExtra("scores", playerNames);
                            startActivity(top11Intent);
                        } catch (JSONException ignored) {
                            return;
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Text failures go through the JSON failure path, so both kinds dismiss
                        // the progress dialog and show the same message.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                        if (isDestroyed()) return;
                        if (progress != null)
                            progress.dismiss();
                        ToastUtils.normal(ConsigliActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
                    }

                });
            } else {
                ToastUtils.normal(this, "Caricamento dati non completato", Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
