/*
 * Shows a goalkeeper pairing guide as a sectioned list: a header section followed by a "best" list
 * and a "worst" list built from the gk_grid.json asset. onCreate first groups the available
 * goalkeepers by team and splits the grid entries by their count against two thresholds. It then
 * adds sections, leaving out any list that is empty. Tapping the header opens a dialog with the
 * whole grid, and a button and a menu item open external pages in a browser.
 */
package com.torverex.fantamaster.newguida;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.AppUtils;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.TeamRepository;

import guide.GoalkeeperGuideDialog;
import guide.GoalkeeperSectionAdapter;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import toast.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuidaNewGoalkeepersActivity extends MyBaseActivity {
    private BottomSheetLayout bottomSheet;
    private SectionedRecyclerViewAdapter adapter;
    /**
     * Goalkeepers are keyed by their "team" value, and each list keeps the order the repository
     * returned.
     */
    private Map<String, List<ContentValues>> teamsByName;
    private List<ContentValues> allTeams;
    private JSONObject gkGrid;
    private JSONArray bestMatches;
    private JSONArray worstMatches;
    /**
     * Entries with a count of at least 28 are listed as best and those below 25 as worst. A count
     * of 25 to 27 appears in neither list; for example, 30 is best only and 20 is worst only.
     */
    private final int minBestCount = 28;
    private final int maxWorstCount = 25;

    private void loadPlayersByTeam() {
        try {
            List<ContentValues> allGKs = TeamRepository.getAvailableGoalkeepers();
            teamsByName = new HashMap<>();

            for (ContentValues player : allGKs) {
                List<ContentValues> playerList;
                if (teamsByName.containsKey(player.getAsString("team")))
                    playerList = teamsByName.get(player.getAsString("team"));
                else
                    playerList = new ArrayList<>();

                playerList.add(player);
                // Putting the list back under an existing key is harmless, because it is the same
                // list that was just extended.
                teamsByName.put(player.getAsString("team"), playerList);
            }
        } catch (Exception ignored) {
        }
    }

    private void loadGridData() {
        try {
            String json = AppUtils.readAssetText(this, "gk_grid.json");
            // If the asset cannot be read or parsed, both arrays stay null. An entry without a
            // "count" stops the loop but keeps the entries split before it.
            gkGrid = new JSONObject(json);
            JSONArray all = gkGrid.getJSONArray("all");
            worstMatches = new JSONArray();
            bestMatches = new JSONArray();

            for (int i = 0; i < all.length(); i++) {
                int count = all.getJSONObject(i).getInt("count");
                if (count >= minBestCount)
                    bestMatches.put(all.getJSONObject(i));
                if (count < maxWorstCount)
                    worstMatches.put(all.getJSONObject(i));
            }
        } catch (Exception ignored) {
        }
    }

    private void openAdvancedTool() {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://leghe.appsite.example/tool/goalkeepers/"));
            startActivity(browserIntent);
        } catch (Exception ex) {
            ToastUtils.error(this, "Errore nell'apertura del link").show();
        }
    }

    private void showTeamSelector() {
        try {
            // The dialog receives the full grid and both thresholds rather than the split arrays.
            new GoalkeeperGuideDialog(this, gkGrid, minBestCount, maxWorstCount).show();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // The sheet is dismissed, but the activity then closes regardless of whether it was
            // showing.
            if (bottomSheet != null && bottomSheet.isSheetShowing())
                bottomSheet.dismissSheet();
        } catch (Exception ignored) {
        }

        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_guida_new_goalkeepers);
            loadPlayersByTeam();
            loadGridData();
            allTeams = TeamRepository.getTeamsSortedByName();

            RelativeLayout buttonAdvancedTool = findViewById(R.id.buttonAdvancedTool);
            buttonAdvancedTool.setClickable(true);
            buttonAdvancedTool.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAdvancedTool();
                }
            });

            bottomSheet = findViewById(R.id.bottomSheet);
            RecyclerView list = findViewById(R.id.list);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            list.setLayoutManager(linearLayoutManager);
            adapter = new SectionedRecyclerViewAdapter();

            // The header section is added first so it stays above the two pairing lists.
            adapter.addSection(new GoalkeepersSection(this, new GoalkeepersSection.ClickListener() {
                @Override
                public void onSectionClick() {
                    showTeamSelector();
                }
            }));

            // A list section is added only when it has at least one entry.
            if (bestMatches.length() > 0)
                adapter.addSection(new GoalkeeperSectionAdapter(bestMatches, "Migliori abbinamenti".toUpperCase(), true, minBestCount, maxWorstCount, teamsByName, this));
            if (worstMatches.length() > 0)
                adapter.addSection(new GoalkeeperSectionAdapter(worstMatches, "peggiori abbinamenti".toUpperCase(), false, minBestCount, maxWorstCount, teamsByName, this));

            list.setAdapter(adapter);
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.guide_goalkeepers_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_info) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appsite.example/abbinamenti-portieri"));
                startActivity(browserIntent);
            } catch (Exception ex) {
                ToastUtils.error(this, "Errore nell'apertura del link").show();
            }

            return true;
        }

        // The toolbar home arrow goes through onBackPressed, so it also dismisses the sheet and
        // finishes the activity.
        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
