/*
 * Builds a sectioned list of goalkeeper pairings from the bundled gk_grid.json and the
 * repository's teams and goalkeepers. onCreate groups the available goalkeepers by their "team"
 * value, then parses the grid into the per-team object and two filtered arrays. It adds a pair
 * section followed by up to two matchup sections. Tapping a slot in the pair section calls
 * showTeamsSheet, which writes the chosen team into the pair adapter's firstTeam or secondTeam and
 * refreshes the whole list. Back closes an open sheet before it leaves the screen.
 */
package com.torverex.fantamaster.guida;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.AppUtils;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.TeamRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import app.guide.ClickCallback;
import app.guide.MatchupAdapter;
import app.guide.TeamFilterAdapter;

/**
 * Goalkeeper pairings of the first guide. The top row compares two teams picked by the user: their
 * goalkeepers and the count of the pairing from gk_grid.json's "byteam". Below it come the best and
 * the worst pairings of "all", split by their "count".
 */
public class GuidaGoalkeepersActivity extends MyBaseActivity {

    /**
     * Same thresholds as the new guide: a count of 28 or more is a best pairing, under 25 a worst one.
     */
    private final int minBestCount = 28;
    /**
     * The bound is strict, so counts from 25 to 27 fall in neither section; for example, 27 is
     * below 28 and is not below 25.
     */
    private final int maxWorstCount = 25;

    BottomSheetLayout bottomSheet;
    private SectionedRecyclerViewAdapter adapter;
    private GuidaGoalkeepersAdapter pairAdapter;
    private List<ContentValues> teams;
    /**
     * Maps a team name to its goalkeepers in the order the repository returns them; a team with no
     * available goalkeeper has no key. The pair section and both matchup sections read this same
     * map.
     */
    private Map<String, List<ContentValues>> goalkeepersByTeam = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guida_goalkeepers);
        bottomSheet = findViewById(R.id.bottomSheet);

        teams = TeamRepository.getTeamsSortedByName();
        for (ContentValues goalkeeper : TeamRepository.getAvailableGoalkeepers()) {
            String team = goalkeeper.getAsString("team");
            // The first goalkeeper seen for a team creates that team's list.
            if (!goalkeepersByTeam.containsKey(team)) {
                goalkeepersByTeam.put(team, new ArrayList<ContentValues>());
            }
            goalkeepersByTeam.get(team).add(goalkeeper);
        }

        // These empty defaults stay in place if the grid fails to load, so the sections are never
        // given null data.
        JSONObject byTeam = new JSONObject();
        JSONArray bestMatches = new JSONArray();
        JSONArray worstMatches = new JSONArray();
        // A failure partway through "all" keeps the entries already put in the two arrays, and
        // keeps byTeam as it was read.
        try {
            JSONObject grid = new JSONObject(AppUtils.readAssetText(this, "gk_grid.json"));
            byTeam = grid.getJSONObject("byteam");
            JSONArray all = grid.getJSONArray("all");
            // Each entry is tested against both thresholds separately. Best needs at least 28 and
            // worst needs under 25, so no entry lands in both.
            for (int i = 0; i < all.length(); i++) {
                int count = all.getJSONObject(i).getInt("count");
                if (count >= minBestCount)
                    bestMatches.put(all.getJSONObject(i));
                if (count < maxWorstCount)
                    worstMatches.put(all.getJSONObject(i));
            }
        } catch (Exception e) {
            // A missing or malformed grid leaves the two teams to pick with no counts
        }

        adapter = new SectionedRecyclerViewAdapter();
        pairAdapter = new GuidaGoalkeepersAdapter(goalkeepersByTeam, byTeam, new GuidaGoalkeepersAdapter.SlotClickListener() {
            @Override
            public void onSlotClick(int slot, String otherTeam) {
                showTeamsSheet(slot, otherTeam);
            }
        }, this);
        // The pair section always comes first; each matchup section is added only when it has at
        // least one entry.
        adapter.addSection(pairAdapter);
        if (bestMatches.length() > 0)
            adapter.addSection(new MatchupAdapter(bestMatches, "Migliori abbinamenti".toUpperCase(), goalkeepersByTeam, this));
        if (worstMatches.length() > 0)
            adapter.addSection(new MatchupAdapter(worstMatches, "Peggiori abbinamenti".toUpperCase(), goalkeepersByTeam, this));

        RecyclerView list = findViewById(R.id.list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(linearLayoutManager);
        list.setAdapter(adapter);

        AnalyticsHelper.logEvent("GuidaGoalkeepers");
    }

    /**
     * Opens the grid of teams for one slot. The team already in the other slot can't be picked.
     */
    private void showTeamsSheet(final int slot, String otherTeam) {
        bottomSheet.showWithSheetView(LayoutInflater.from(this).inflate(R.layout.bottom_sheet_guida_teams, bottomSheet, false));
        RecyclerView teamsRecycler = bottomSheet.findViewById(R.id.teamsRecycler);
        // Shows five teams per row.
        teamsRecycler.setLayoutManager(new GridLayoutManager(this, 5));
        teamsRecycler.setAdapter(new TeamFilterAdapter(teams, otherTeam, this, new ClickCallback() {
            @Override
            public void onClick(String name) {
                // Slot 0 sets the first team; any other slot value sets the second.
                if (slot == 0) {
                    pairAdapter.firstTeam = name;
                } else {
                    pairAdapter.secondTeam = name;
                }
                bottomSheet.dismissSheet();
                // The whole list is notified, so the pair row is bound again with the new team.
                adapter.notifyDataSetChanged();
            }
        }));
    }

    @Override
    public void onBackPressed() {
        // bottomSheet can be null if the layout lacks the view, so it is checked before
        // isSheetShowing.
        if (bottomSheet != null && bottomSheet.isSheetShowing()) {
            bottomSheet.dismissSheet();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up button goes through onBackPressed, so an open sheet closes first,
            // just as with the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
