/*
 * Shows the current league's fantacards in a grid and lets the user narrow them by player, round
 * and card type. loadCards fetches the cards into allCards, and applyFilters copies the cards that
 * match all three filter sets into filteredCards, which CardAdapter reads at bind time. The filter
 * buttons open pickers in a shared BottomSheetLayout, and each picker writes back into one of the
 * three sets before calling applyFilters. A global layout listener resizes the player picker when
 * the soft keyboard appears. The permission callback with request code 999 saves a PNG of the card
 * open in CollectionsFantaCardFragment and opens a share chooser for it.
 */
package com.torverex.fantamaster.fantaCollections;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.AppUtils;
import com.torverex.fantamaster.CaptureTarget;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.fantacard.FantaCardView;

import de.hdodenhof.circleimageview.CircleImageView;

import filter.FilterAdapter;
import filter.FilterListener;
import filter.GridSpacingDecoration;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;

public class FantaCollectionsMainActivity extends MyBaseActivity {
    /**
     * Static league object, taken from MyApplication.currentLeague in onCreate; its "id" selects
     * which league's cards loadCards requests.
     */
    private static JSONObject collectionData;
    private Dialog loadingDialog;
    private CardAdapter cardAdapter;
    private BottomSheetLayout bottomSheet;
    private ViewGroup bottomSheetView;
    private CollectionsFantaCardFragment alertFragment;
    /**
     * Every card from the last successful response; the filters never modify it, so clearing a
     * filter can restore the full set.
     */
    private JSONArray allCards = new JSONArray();
    /**
     * What the grid shows: applyFilters replaces it with a new array on each run, and CardAdapter
     * reads this field afresh on every bind and count.
     */
    private JSONArray filteredCards = new JSONArray();
    /**
     * Filter sets: an empty set means no filtering on that dimension. The player set holds names,
     * the round set holds strings such as "5a", and the card type set holds uppercased types.
     */
    private Set<String> playerFilter = new HashSet<>();
    private Set<String> roundFilter = new HashSet<>();
    private Set<String> cardTypeFilter = new HashSet<>();
    /**
     * Guards setupKeyboardListener so the layout listener is added to the view tree at most once.
     */
    private boolean listenerAttached = false;

    /**
     * Backing list of the player picker's ArrayAdapter; filterPlayers clears and refills this same
     * list object so the adapter sees the change after notifyDataSetChanged.
     */
    List<ContentValues> filteredPlayers;


    /**
     * Builds round keys in ascending order with an "a" suffix, e.g. buildRange(1, 3) gives "1a",
     * "2a", "3a"; the suffix matches the round+"a" lookup in applyFilters, and start greater than
     * end yields an empty set.
     */
    public static java.util.LinkedHashSet<String> buildRange(int start, int end) {
        java.util.LinkedHashSet<String> output = new java.util.LinkedHashSet<>();
        for (int i = start;i <= end;i++) {
            output.add(i +"a");
        }
        return output;
    }

    /**
     * Marks a filter button as active when its set is non-empty: with two rounds chosen it turns
     * blue, shows "2", and tints text and icon white; an empty set restores the primary-colour
     * outline look with no count.
     */
    private void updateFilterButton(View filter, Set<String> filterSet) {
        TextView title = filter.findViewById(R.id.title);
        TextView count = filter.findViewById(R.id.count);
        ImageView icon = filter.findViewById(R.id.icon);

        if (filterSet.size() > 0) {
            filter.setBackgroundResource(R.drawable.blue_button_background);
            count.setText(filterSet.size()+"");
            title.setTextColor(Color.WHITE);
            icon.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        } else {
            filter.setBackgroundResource(R.drawable.collections_filter_button);
            count.setText("");
            title.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            icon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
        }
    }

    /**
     * A card is kept only if it passes all three checks, and a check passes when its set is empty
     * or contains the card's value. Missing "release" or "model" data throws JSONException out of
     * the loop, leaving filteredCards with only the cards checked so far and skipping the refresh
     * below.
     */
    private void applyFilters() throws JSONException {
        filteredCards = new JSONArray();

        for (int i=0;i<allCards.length();i++) {
            JSONObject card = allCards.getJSONObject(i);

            String player = card.getJSONObject("release").getString("player");
            String cardType = card.getJSONObject("model").getString("type");
            String round = card.getJSONObject("release").getString("day");
            boolean filterApplied = false;
            if (playerFilter.size() == 0 || playerFilter.contains(player)) {
                // The type is uppercased because the card type picker offers uppercased values, so
                // "gold" and "GOLD" match the same selection.
                if (cardTypeFilter.size() == 0 || cardTypeFilter.contains(cardType.toUpperCase())) {
                    // The round is turned into the same "<n>a" form that buildRange produces for
                    // the round picker.
                    if (roundFilter.size() == 0 || roundFilter.contains(round+"a")) {
                        filterApplied = true;
                    }
                }
            }

            if (filterApplied) filteredCards.put(card);
        }

        // Rebinds the grid from the new filteredCards before the three buttons are restyled to
        // reflect the current set sizes.
        cardAdapter.notifyDataSetChanged();

        updateFilterButton(findViewById(R.id.filter1), playerFilter);
        updateFilterButton(findViewById(R.id.filter2), roundFilter);
        updateFilterButton(findViewById(R.id.filter3), cardTypeFilter);
    }

    /**
     * Reduces the column count until the gap left between columns is at least 12dp. The gap is the
     * leftover width shared by spans+1 gaps: if dpToPx(123) were 300 px and dpToPx(12) 29 px on a
     * 1080 px screen, 4 spans leave -120 px and recurse, while 3 spans leave 180 px, giving 45 px
     * gaps.
     */
    private GridSpacingDecoration fitGridSpacing(int spans) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int cardWidth = 123;
        double remaining = screenWidth - (spans * (double) DimensionUtils.dpToPx(cardWidth));
        double spacing = remaining / (spans + 1);
        if (spacing < DimensionUtils.dpToPx(12)) {
            return fitGridSpacing(spans-1);
        } else {
            return new GridSpacingDecoration(spans, (int) spacing);
        }
    }

    /**
     * The first guess divides the raw pixel width by 123 without converting to dp, e.g. 1080 / 123
     * floors to 8, so on dense screens it starts high and fitGridSpacing steps it down.
     */
    private GridSpacingDecoration computeGridSpacing() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        double cardWidth = 123;
        int spans = (int) Math.floor(screenWidth / cardWidth);
        return fitGridSpacing(spans);
    }

    /**
     * Titles the three filter buttons, clears their counts, and attaches the handlers that open
     * each picker.
     */
    private void setupFilters() {
        // Set filter headers
        View playerFilter = findViewById(R.id.filter1);
        View roundFilter = findViewById(R.id.filter2);
        View cardFilter = findViewById(R.id.filter3);

        TextView filter1Title = playerFilter.findViewById(R.id.title);
        TextView filter1Count = playerFilter.findViewById(R.id.count);
        filter1Title.setText("Giocatori");
        filter1Count.setText("");

        TextView filter2Title = roundFilter.findViewById(R.id.title);
        TextView filter2Count = roundFilter.findViewById(R.id.count);
        filter2Title.setText("Giornate");
        filter2Count.setText("");

        TextView filter3Title = cardFilter.findViewById(R.id.title);
        TextView filter3Count = cardFilter.findViewById(R.id.count);
        filter3Title.setText("Card");
        filter3Count.setText("");

        // Set on click listener
        findViewById(R.id.filter1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds one entry per distinct player name; the first card seen for a name
                // supplies its team and role, and a card with missing fields is skipped after its
                // stack trace is printed.
                List<ContentValues> players = new ArrayList<>();
                Set<String> existingNames = new HashSet<>();
                for (int i=0;i<allCards.length();i++) {

                    try {
                        String name = allCards.getJSONObject(i).getJSONObject("release").getString("player");
                        if (!existingNames.contains(name)) {
                            ContentValues player = new ContentValues();
                            player.put("name", name);
                            // Only the first character of the role is kept, which is what the
                            // picker's switch on P, D, C, A and T compares against; an empty role
                            // string would throw here.
                            player.put("role", allCards.getJSONObject(i).getJSONObject("release").getString("role").substring(0, 1));
                            player.put("team", allCards.getJSONObject(i).getJSONObject("release").getString("team"));
                            players.add(player);
                            existingNames.add(name);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // String.compareTo sorts case-sensitively, so names starting with an uppercase
                // letter come before lowercase ones.
                Collections.sort(players, new Comparator<ContentValues>() {
                    @Override
                    public int compare(ContentValues o1, ContentValues o2) {
                        return o1.getAsString("name").compareTo(o2.getAsString("name"));
                    }
                });

                showPlayerPicker(players);
            }
        });

        findViewById(R.id.filter2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rounds are always the fixed range 1 to 38, shown in 4 columns of 68dp items,
                // regardless of which rounds the loaded cards cover.
                showFilterSheet(buildRange(1, 38), FantaCollectionsMainActivity.this.roundFilter, "Filtra per giornata", 4, 68, new FilterListener() {
                    @Override
                    public void onApply(Set<String> selection) {
                        bottomSheet.dismissSheet();
                        // Apply replaces the set object with the picker's selection, while reset
                        // below empties the existing set in place.
                        FantaCollectionsMainActivity.this.roundFilter = selection;

                        try {
                            applyFilters();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void reset() {
                        bottomSheet.dismissSheet();
                        FantaCollectionsMainActivity.this.roundFilter.clear();

                        try {
                            applyFilters();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        findViewById(R.id.filter3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers only types present in the loaded cards, uppercased; the LinkedHashSet
                // drops duplicates and keeps first-seen order.
                java.util.LinkedHashSet<String> cardTypes = new java.util.LinkedHashSet<>();
                for (int i=0;i<allCards.length();i++) {
                    try {
                        cardTypes.add(allCards.getJSONObject(i).getJSONObject("model").getString("type").toUpperCase());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // An item size of 94dp is above the 90dp threshold in showFilterSheet, so these
                // rows are measured at 40dp instead of 32dp.
                showFilterSheet(cardTypes, FantaCollectionsMainActivity.this.cardTypeFilter, "Filtra per Card", 3, 94, new FilterListener() {
                    @Override
                    public void onApply(Set<String> selection) {
                        bottomSheet.dismissSheet();
                        FantaCollectionsMainActivity.this.cardTypeFilter = selection;

                        try {
                            applyFilters();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void reset() {
                        bottomSheet.dismissSheet();
                        cardTypeFilter.clear();

                        try {
                            applyFilters();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    private void setupRecyclerView() {
        RecyclerView recyclerViewLeague = findViewById(R.id.fantaCollections);

        // The column count is taken from the decoration so the layout manager and the spacing
        // decoration agree on the same number of spans.
        GridSpacingDecoration gridSpacing = computeGridSpacing();
        GridLayoutManager layoutManagerLeague = new GridLayoutManager(this, gridSpacing.spanCount);
        layoutManagerLeague.setOrientation(GridLayoutManager.VERTICAL);
        recyclerViewLeague.setLayoutManager(layoutManagerLeague);
        recyclerViewLeague.addItemDecoration(gridSpacing);

        cardAdapter = new CardAdapter();
        recyclerViewLeague.setAdapter(cardAdapter);
    }

    /**
     * Binds the shared bottom sheet and hides the soft keyboard whenever a sheet is dismissed,
     * since the player picker's search field can leave it open.
     */
    private void setupBottomSheet() {
        this.bottomSheet = findViewById(R.id.bottomSheet);
        this.bottomSheet.addOnSheetDismissedListener(new com.flipboard.bottomsheet.OnSheetDismissedListener() {
            @Override
            public void onDismissed(BottomSheetLayout bottomSheetLayout) {
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
    }


    /**
     * Sizes and shows a grid picker. The row count is the ceiling of items over columns: 38 rounds
     * in 4 columns give 9 full rows plus a remainder of 2, so 10 rows. The peek height then adds
     * per row a 32dp item (40dp above 90dp) plus 24dp, plus 132dp: for rounds 10*32 + 10*24 + 132
     * = 692dp, each term converted separately.
     */
    private void showFilterSheet(java.util.LinkedHashSet<String> data, Set<String> filter, String placeholder, int spans, int itemSize, FilterListener listener) {
        int rows = data.size() / spans;
        if (data.size() % spans > 0) {
            rows++;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int size = DimensionUtils.dpToPx(itemSize);
        // Equal integer gaps on both sides and between columns: the width left after the items is
        // split into spans+1 parts.
        int innerMargin = (screenWidth - (size * spans)) / (spans + 1);
        int sheetHeight = rows * DimensionUtils.dpToPx(itemSize > 90?40:32) + rows * DimensionUtils.dpToPx(24) + DimensionUtils.dpToPx(132);

        bottomSheet.setPeekSheetTranslation(sheetHeight);
        View bottomSheetView = LayoutInflater.from(this).inflate(R.layout.collections_filter, bottomSheet, false);
        bottomSheet.showWithSheetView(bottomSheetView);
        RecyclerView moduleRecycler;
        GridLayoutManager layoutManager = new GridLayoutManager(this, spans);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        TextView title = bottomSheetView.findViewById(R.id.title);
        title.setText(placeholder);

        moduleRecycler = bottomSheetView.findViewById(R.id.moduleRecycler);
        moduleRecycler.addItemDecoration(new GridSpacingDecoration(spans, innerMargin));
        moduleRecycler.setLayoutManager(layoutManager);
        moduleRecycler.setAdapter(new FilterAdapter(this, data, filter, itemSize, listener, (Button) bottomSheetView.findViewById(R.id.okButton), (Button) bottomSheetView.findViewById(R.id.reset), false));
    }

    /**
     * Refills the shared filteredPlayers list with the players whose name contains the trimmed
     * query, ignoring case; an empty query keeps every player. A thrown exception shows an error
     * toast and leaves the list with whatever was added so far.
     */
    private void filterPlayers(SearchView inputSearch, List<ContentValues> players, ArrayAdapter<ContentValues> adapter) {
        filteredPlayers.clear();

        String text;
        if (inputSearch.getQuery() != null) {
            text = inputSearch.getQuery().toString().trim().toLowerCase();
        } else {
            text = "";
        }

        try {
            for (ContentValues player : players) {
                if (text.length() > 0 && !player.getAsString("name").toLowerCase().contains(text)) continue;
                filteredPlayers.add(player);
            }
        } catch (Exception e) {
            toast.ToastUtils.error(this, "Si e' verificato un errore filtrando", Toast.LENGTH_SHORT).show();
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the player picker over a copy of the deduplicated, sorted player list. Taps add or
     * remove names directly in playerFilter, so the selection is live, but the grid is only
     * refiltered when ok or reset is pressed.
     */
    private void showPlayerPicker(List<ContentValues> players) {
        if (playerFilter == null) {
            playerFilter = new HashSet<String>();
        }
        filteredPlayers = new ArrayList<>(players);

        ArrayAdapter<ContentValues> adapter = new ArrayAdapter<ContentValues>(this, R.layout.select_player_cell, filteredPlayers) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the ListView supplies one and inflates a new one only
                // otherwise, so every visual property must be set on each call.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.select_player_cell, parent, false);
                }

                ContentValues player = filteredPlayers.get(position);

                ImageView teamImage = convertView.findViewById(R.id.teamImage);
                TextView teamName = convertView.findViewById(R.id.teamLabel);
                CircleImageView playerImage = convertView.findViewById(R.id.playerImage);
                TextView playerName = convertView.findViewById(R.id.playerName);
                CircleImageView playerCheckmark = convertView.findViewById(R.id.playerCheckmark);

                String role = player.getAsString("role");
                TextView roleTextView = convertView.findViewById(R.id.role);

                roleTextView.setText(role);

                // Colours the role badge and the photo border by role letter; roles outside these
                // five get no styling here.
                switch (role) {
                    case "P":
                        roleTextView.setBackgroundResource(R.drawable.gk_small_background);
                        playerImage.setBorderColor(ContextCompat.getColor(FantaCollectionsMainActivity.this, R.color.goalkeeper));
                        break;

                    case "D":
                        roleTextView.setBackgroundResource(R.drawable.df_small_background);
                        playerImage.setBorderColor(ContextCompat.getColor(FantaCollectionsMainActivity.this, R.color.defender));
                        break;

                    case "C":
                        roleTextView.setBackgroundResource(R.drawable.md_small_background);
                        playerImage.setBorderColor(ContextCompat.getColor(FantaCollectionsMainActivity.this, R.color.midfielder));
                        break;

                    case "A":
                        roleTextView.setBackgroundResource(R.drawable.at_small_background);
                        playerImage.setBorderColor(ContextCompat.getColor(FantaCollectionsMainActivity.this, R.color.attacker));
                        break;

                    case "T":
                        roleTextView.setBackgroundResource(R.drawable.tr_small_background);
                        playerImage.setBorderColor(ContextCompat.getColor(FantaCollectionsMainActivity.this, R.color.playmaker));
                        break;
                }

                playerName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                teamName.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                String playerNameString = player.getAsString("name");
                playerName.setText(playerNameString);
                // Selected players get a grey row and a filled checkmark, unselected ones a
                // transparent row and an empty checkmark, so recycled rows never keep a stale
                // state.
                if (playerFilter.contains(playerNameString)) {
                    convertView.setBackgroundResource(R.color.transparentgray);
                    playerCheckmark.setImageResource(R.drawable.ic_done_white_48dp);
                    playerCheckmark.setBackground(null);
                    playerCheckmark.setCircleBackgroundColorResource(R.color.colorPrimary);
                } else {
                    convertView.setBackgroundResource(android.R.color.transparent);
                    playerCheckmark.setImageDrawable(null);
                    playerCheckmark.setBackgroundResource(R.drawable.empty_checkmark);
                    playerCheckmark.setCircleBackgroundColorResource(android.R.color.white);
                }

                String team = player.getAsString("team");
                // The team label is the first three letters uppercased; a team name shorter than
                // three characters would throw StringIndexOutOfBoundsException.
                teamName.setText(team.substring(0, 3).toUpperCase());
                MyApplication.loadTeamLogo(teamImage, team);
                MyApplication.loadPlayerImage(playerImage, playerNameString, team, true);

                return convertView;
            }
        };

        View bottomSheetView = LayoutInflater.from(this).inflate(R.layout.collections_picker_player, bottomSheet, false);
        bottomSheet.showWithSheetView(bottomSheetView);

        Button resetButton = bottomSheetView.findViewById(R.id.reset);
        Button okButton = bottomSheetView.findViewById(R.id.okButton);
        // The 500dp peek matches the fixed height shrinkPlayersLayout gives the list while the
        // keyboard is closed.
        this.bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(500));

        final SearchView inputSearch = bottomSheetView.findViewById(R.id.searchView);
        // Filters on every keystroke and on submit; returning true marks the search event handled
        // so the SearchView takes no default action.
        final Runnable r = () -> filterPlayers(inputSearch, players, adapter);

        inputSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String text) {
                r.run();
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                r.run();
                return true;
            }
        });

        ListView playersList = bottomSheetView.findViewById(R.id.playersList);
        // Reset is shown only while at least one player is selected, and the click handler below
        // keeps this in step after each toggle.
        if (this.playerFilter.size() >= 1) {
            resetButton.setVisibility(View.VISIBLE);
        } else {
            resetButton.setVisibility(View.GONE);
        }

        playersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes filteredPlayers, the list currently displayed, so it stays
                // correct after a search narrows the rows.
                String playerName = filteredPlayers.get(position).getAsString("name");
                CircleImageView playerCheckmark = view.findViewById(R.id.playerCheckmark);
                // The tapped row is restyled in place instead of calling notifyDataSetChanged,
                // which would rebind every visible row.
                if (playerFilter.contains(playerName)) {
                    playerFilter.remove(playerName);
                    view.setBackgroundResource(android.R.color.transparent);
                    playerCheckmark.setImageDrawable(null);
                    playerCheckmark.setBackgroundResource(R.drawable.empty_checkmark);
                    playerCheckmark.setCircleBackgroundColorResource(android.R.color.white);

                } else {
                    playerFilter.add(playerName);
                    view.setBackgroundResource(R.color.background);
                    playerCheckmark.setImageResource(R.drawable.ic_done_white_48dp);
                    playerCheckmark.setBackground(null);
                    playerCheckmark.setCircleBackgroundColorResource(R.color.colorPrimary);
                }
                if (playerFilter.size() >= 1) {
                    resetButton.setVisibility(View.VISIBLE);
                } else {
                    resetButton.setVisibility(View.GONE);
                }
            }
        });
        playersList.setAdapter(adapter);

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                bottomSheet.dismissSheet();
                try {
                    // Reset swaps in a new empty set rather than clearing the old one, then
                    // refilters the grid so every card shows again.
                    playerFilter = new HashSet<String>();
                    applyFilters();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                bottomSheet.dismissSheet();
                try {
                    // Ok only refilters, because each tap in the list has already updated
                    // playerFilter.
                    applyFilters();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Shows a loading dialog and requests the cards for the current league's id. The callbacks use
     * cardAdapter, which onCreate only creates in setupRecyclerView after this method returns; a
     * missing "id" throws before the request is made.
     */
    private void loadCards() throws JSONException {
        loadingDialog = ProgressDialogs.show(this, "FantaCards", "Caricamento in corso...", true, false);

        ApiClient.getLeagueFantacards(collectionData.getLong("id"), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                try {
                    // Stops when the activity has been destroyed so no dialog or view of a dead
                    // activity is touched.
                    if (isDestroyed()) {
                        return;
                    }

                    loadingDialog.dismiss();
                    allCards = result.getJSONArray("cards");
                    // An empty card list returns without filtering, so filteredCards stays empty
                    // and the grid stays blank.
                    if (allCards == null || allCards.length() == 0) {
                        return;
                    }
                    applyFilters();
                    cardAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    loadingDialog.dismiss();
                    Log.e("Error", e.getLocalizedMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A plain-text failure is routed to the JSON overload with a null body;
                // errorResponse.getString then throws NullPointerException, which the catch turns
                // into the generic error toast.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (!isDestroyed() && loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                try {
                    // Shows the server's "error_message" when the body carries one; any other body
                    // falls through to the generic message.
                    String error = errorResponse.getString("error_message");
                    toast.ToastUtils.error(FantaCollectionsMainActivity.this, error, Toast.LENGTH_LONG).show();
                } catch (Exception e1) {
                    toast.ToastUtils.error(FantaCollectionsMainActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Watches global layout passes on the bottom sheet container to detect the soft keyboard; the
     * same view is kept in bottomSheetView so onDestroy can remove the listener.
     */
    protected void setupKeyboardListener() {
        if (listenerAttached) return;

        bottomSheetView = (ViewGroup) findViewById(R.id.bottomSheet);
        ViewTreeObserver vto = bottomSheetView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(keyboardLayoutListener);
        listenerAttached = true;
    }

    /**
     * Fixes the player list at 500dp, but only while a sheet is showing and it contains a
     * playersLayout view, which grid pickers built from other layouts may not have.
     */
    protected void shrinkPlayersLayout() {
        if (this.bottomSheet == null ||
                this.bottomSheet.getState() == BottomSheetLayout.State.PREPARING ||
                this.bottomSheet.getState() == BottomSheetLayout.State.HIDDEN) return;

        FrameLayout playersLayout = this.bottomSheet.findViewById(R.id.playersLayout);
        if (playersLayout == null) return;
        // Layout params are replaced only when the height differs, because each setLayoutParams
        // triggers another layout pass and so another onGlobalLayout call.
        if (playersLayout.getLayoutParams().height != DimensionUtils.dpToPx(500)) {
            playersLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(500)));
        }
    }

    /**
     * Lets the player list fill the sheet, with the same state checks and the same change-only
     * guard as shrinkPlayersLayout.
     */
    protected void expandPlayersLayout() {
        if (this.bottomSheet == null ||
                this.bottomSheet.getState() == BottomSheetLayout.State.PREPARING ||
                this.bottomSheet.getState() == BottomSheetLayout.State.HIDDEN) return;

        FrameLayout playersLayout = this.bottomSheet.findViewById(R.id.playersLayout);
        if (playersLayout == null) return;
        if (playersLayout.getLayoutParams().height != FrameLayout.LayoutParams.MATCH_PARENT) {
            playersLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener(){
        @Override
        public void onGlobalLayout() {
            // A large height difference means the soft keyboard is showing
            int heightDiff = bottomSheetView.getRootView().getHeight() - bottomSheetView.getHeight();

            // The threshold is 200dp: at or below it the list is fixed at 500dp, and above it the
            // list is stretched to match its parent.
            if (heightDiff <= DimensionUtils.dpToPx(200)) {
                shrinkPlayersLayout();
            } else{
                expandPlayersLayout();
            }
        }
    };

    /**
     * The keyboard listener is attached before the league check, so it exists even when the
     * activity finishes at once for lack of a current league. loadCards runs first; if it throws,
     * the grid, filters and sheet are never set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fanta_collections_main);
        setupKeyboardListener();
        collectionData = MyApplication.currentLeague;
        if (collectionData == null) {
            finish();
            return;
        }

        try {
            loadCards();
            setupRecyclerView();
            setupFilters();
            setupBottomSheet();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes the layout listener so the view tree no longer calls back into this activity after
     * it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (keyboardLayoutListener != null && bottomSheetView != null) {
            bottomSheetView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 999 covers saving and sharing a card image; nothing happens unless the
        // first permission in the result was granted.
        if(requestCode == 999){

            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    // The bitmap comes from the card in the fragment opened most recently from the
                    // grid, so this does nothing if no card has been opened.
                    if(alertFragment != null){

                        Bitmap bm = alertFragment.cardView.getScreenshot();

                        if(bm == null) return;

                        CaptureTarget captureTarget = AppUtils.createPngCaptureTarget(this, "FANTAMASTER");

                        OutputStream fOut = new FileOutputStream(captureTarget.getFile());
                        boolean success;
                        try {
                            // PNG is lossless, so the quality value 80 is ignored; the finally
                            // block closes the file stream even when compress or flush throws.
                            success = bm.compress(Bitmap.CompressFormat.PNG, 80, fOut);
                            fOut.flush();
                        } finally {
                            fOut.close();
                        }

                        if(success){
                            //Share intent
                            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The read grant lets the app picked in the chooser open the image at
                            // the capture target's URI.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, captureTarget.getUri());
                            shareIntent.setType("image/png");
                            startActivity(Intent.createChooser(shareIntent, "Condividi"));
                        }else{
                            toast.ToastUtils.error(this, "Errore durante il salvataggio dell'immagine").show();
                        }
                    }
                }catch (Exception e){
                    Log.e("UnlockFantacards", "Error: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Binds filteredCards to grid cells; because it reads the activity field on each call,
     * replacing that array and notifying is enough to show new results.
     */
    public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder>{


        public class CardViewHolder extends RecyclerView.ViewHolder {
            FantaCardView cardView;


            public CardViewHolder(View v) {
                super(v);

                cardView = v.findViewById(R.id.cardView);
            }
        }

        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new View
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View leagueView = inflater.inflate(R.layout.collections_card, parent, false);
            CardViewHolder vh = new CardViewHolder(leagueView);
            return vh;
        }

        @Override
        public void onBindViewHolder(CardViewHolder holder, int position) {
            try {
                // Looks up the card at this position in filteredCards, so positions always refer
                // to the filtered list, not allCards.
                JSONObject fantaCard = filteredCards.getJSONObject(position);
                holder.cardView.setFantaCard(fantaCard);

                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentTransaction transaction;
                        transaction = getSupportFragmentManager().beginTransaction();
                        // Remembers the opened fragment so the permission callback can take a
                        // screenshot of its card view.
                        alertFragment = new CollectionsFantaCardFragment(fantaCard);
                        transaction.add(alertFragment, "Alert").commit();
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return filteredCards.length();
        }
    }
}
