/*
 * Shows a team's best or worst eleven on a read-only field, picked from the team's player
 * averages. The player list arrives as an intent extra and is kept in a static field. Two tab
 * rows, type (top or flop) and range (season or last five), share one listener, and every
 * selection reruns buildTopFlop. That method ranks the players, greedily picks a valid eleven and
 * derives the formation from the counts it picked. It then hands both to the field fragment
 * through a non-interactive listener before asking the fragment to refresh.
 */
package com.torverex.fantamaster;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.material.tabs.TabLayout;
import com.torverex.fantamaster.playersCompare.PlayerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import toast.ToastUtils;

public class TeamTopFlopActivity extends MyBaseActivity {
    /**
     * Both fields are static, so they outlive the activity instance; onCreate overwrites them only
     * when the matching extra is present.
     */
    private static ContentValues teamInfo;
    private static List<ContentValues> players;

    /**
     * Reads both tab positions at call time, so it must run after onCreate has added the tabs. If
     * no valid eleven can be formed, it shows a warning and returns before touching the fragment,
     * so the field keeps whatever lineup it showed before.
     */
    private void buildTopFlop() {
        LineupFieldFragment fieldFragment = (LineupFieldFragment) getSupportFragmentManager().findFragmentById(R.id.fieldFragment);
        final TabLayout typeTabs = (TabLayout) findViewById(R.id.typeTabLayout);
        TabLayout rangeTabs = (TabLayout) findViewById(R.id.rangeTabLayout);

        // Position 1 is the "ULTIME 5" tab; any other position passes false.
        boolean newest = rangeTabs.getSelectedTabPosition() == 1;
        List<ContentValues> ranking = TeamRepository.getPlayerAverages(players, newest);

        boolean flop = typeTabs.getSelectedTabPosition() == 1;
        // Flop reverses the ranking in place, so the same greedy walk below takes players from the
        // other end first.
        if (flop) {
            Collections.reverse(ranking);
        }

        // Roles are keyed by name from the input list, and both the selection loop and
        // bindPlayerView read this map; with duplicate names the later entry's role wins.
        Map<String, String> playerRoleMap = new HashMap<>();
        for (ContentValues p : players) {
            playerRoleMap.put(p.getAsString("name"), p.getAsString("role"));
        }

        // Slots left to fill; it reaches 0 only when a full eleven has been picked.
        int stillNeeded = 11;
        List<ContentValues> goalkeepers = new ArrayList<>();
        List<ContentValues> defenders = new ArrayList<>();
        List<ContentValues> midfielders = new ArrayList<>();
        List<ContentValues> strikers = new ArrayList<>();
        int goalkeeperCount = 0;
        int defenderCount = 0;
        int midfieldersCount = 0;
        int strikersCount = 0;

        // Take players in ranking order while leaving enough free slots for a valid formation
        for (ContentValues player : ranking) {
            String role = playerRoleMap.get(player.getAsString("name"));

            // Only the first goalkeeper in ranking order is taken; later ones are skipped without
            // using a slot.
            if (role.equalsIgnoreCase("P")) {
                if (goalkeeperCount == 0) {
                    goalkeepers.add(player);
                    goalkeeperCount++;
                    stillNeeded--;
                }
            } else if (role.equalsIgnoreCase("D")) {
                // The subtracted terms count the slots still reserved for the other roles'
                // minimums: three midfielders, one striker and one goalkeeper, five at most. A
                // defender is taken only while more slots remain than that reserve, and never
                // beyond five. Example: with the goalkeeper and four defenders picked, stillNeeded
                // is 6 and the reserve is 5 - 0 - 0 - 1 = 4, so a fifth defender fits.
                if (defenderCount < 5 && stillNeeded > (5 - Math.min(midfieldersCount, 3) - Math.min(strikersCount, 1) - Math.min(1, goalkeeperCount))) {
                    defenders.add(player);
                    defenderCount++;
                    stillNeeded--;
                }
            } else if (role.equalsIgnoreCase("C")) {
                // Same rule for midfielders: the reserve is three defenders, one striker and one
                // goalkeeper, minus those already covered, with a cap of five.
                if (midfieldersCount < 5 && stillNeeded > (5 - Math.min(defenderCount, 3) - Math.min(strikersCount, 1) - Math.min(1, goalkeeperCount))) {
                    midfielders.add(player);
                    midfieldersCount++;
                    stillNeeded--;
                }
            } else if (role.equalsIgnoreCase("A")) {
                // Strikers are capped at three, and their reserve is seven slots: three
                // midfielders, three defenders and a goalkeeper. Once all those minimums are met
                // the reserve is 7 - 3 - 3 - 1 = 0, so strikers can fill any last slots up to the
                // cap.
                if (strikersCount < 3 && stillNeeded > (7 - Math.min(midfieldersCount, 3) - Math.min(defenderCount, 3) - Math.min(1, goalkeeperCount))) {
                    strikers.add(player);
                    strikersCount++;
                    stillNeeded--;
                }
            }

            // Stopping as soon as eleven are chosen means lower-ranked players are never
            // considered.
            if (stillNeeded == 0) {
                break;
            }
        }

        // Reached when the ranking runs out first, for example with no goalkeeper or too few
        // players of some role.
        if (stillNeeded != 0) {
            ToastUtils.warning(this, "Siamo spiacenti ma non ci sono abbastanza calciatori disponibili per poter elaborare la top e la flop 11", Toast.LENGTH_SHORT).show();
            return;
        }

        // The goalkeeper is left out of the string; for example 3 defenders, 4 midfielders and 3
        // strikers give "3-4-3".
        final String formation = String.format("%d-%d-%d", defenderCount, midfieldersCount, strikersCount);

        // Ordered goalkeeper, defenders, midfielders, strikers; bindPlayerView reads this list by
        // the slot index the fragment passes in.
        final List<ContentValues> lineupPlayers = new ArrayList<>();
        lineupPlayers.addAll(goalkeepers);
        lineupPlayers.addAll(defenders);
        lineupPlayers.addAll(midfielders);
        lineupPlayers.addAll(strikers);

        // Every interaction callback is a no-op, and isInteractive and isDragEnabled return false,
        // so the field is display-only. The listener captures formation and lineupPlayers from
        // this call, so each rebuild installs a fresh one.
        fieldFragment.setListener(new LineupFieldFragment.FieldListener() {
            @Override
            public void onPlayerClick(int index) {

            }

            @Override
            public boolean isInteractive() {
                return false;
            }

            @Override
            public boolean isDragEnabled() {
                return false;
            }

            @Override
            public void onPlayerLongClick(PlayerView playerView, int index) {

            }

            @Override
            public void onEmptySlotClick(int index) {

            }

            @Override
            public void moveDrag(float x) {

            }

            @Override
            public void swapPlayers(int fromIndex, int toIndex) {

            }

            @Override
            public void onBenchDrop(int fromIndex, int toIndex, String source) {

            }

            @Override
            public String getFormation() {
                return formation;
            }

            @Override
            public boolean isEmptySlot(int index) {
                return false;
            }

            @Override
            public void bindPlayerView(PlayerView playerView, int index) {
                ContentValues player = lineupPlayers.get(index);
                String playerName = player.getAsString("name");

                playerView.setPlayerPictureForPlayer(playerName);
                playerView.setPlayerName(playerName);
                playerView.setPlayerRole(playerRoleMap.get(playerName));
                playerView.setTeam(player.getAsString("team"));
                playerView.setPlayerIndex(0);

                playerView.setBottomLeftLabel("M");
                playerView.setBottomRightLabel("FM");

                playerView.hideProgressBar();
                playerView.setCaptain(false);

                float ratingF = player.getAsFloat("points");
                float fantaRatingF = player.getAsFloat("fpoints");

                // A zero rating shows "SV" in both boxes, even when fantasy points are non-zero;
                // other values use two decimals in the default locale, e.g. 6.5 becomes "6.50".
                playerView.setBottomLeftValue(ratingF == 0f ? "SV" : String.format("%.02f", ratingF));
                playerView.setBottomRightValue(ratingF == 0f ? "SV" : String.format("%.02f", fantaRatingF));
            }
        });

        // Must follow setListener, so the refresh reads the new formation and players.
        fieldFragment.refreshLineup();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_top_flop);

        // Extras only replace the static fields when present; otherwise an earlier instance's
        // values are reused, and with no player list at all the activity closes.
        ContentValues team = getIntent().getParcelableExtra("teamInfo");
        if (team != null) {
            teamInfo = team;
        }

        List<ContentValues> playersList = getIntent().getParcelableArrayListExtra("players");
        if (playersList != null) {
            players = playersList;
        }

        if (players == null) {
            finish();
            return;
        }

        // One listener serves both tab rows, so changing either criterion rebuilds the whole
        // eleven.
        TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                buildTopFlop();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        };

        final TabLayout typeTabs = (TabLayout) findViewById(R.id.typeTabLayout);
        typeTabs.addTab(typeTabs.newTab().setText("TOP"));
        typeTabs.addTab(typeTabs.newTab().setText("FLOP"));
        // The default tab is selected before the listener is attached, so it triggers no build;
        // the explicit call below does the first one.
        typeTabs.getTabAt(0).select();
        typeTabs.addOnTabSelectedListener(tabListener);

        TabLayout rangeTabs = (TabLayout) findViewById(R.id.rangeTabLayout);
        rangeTabs.addTab(rangeTabs.newTab().setText("STAGIONE"));
        rangeTabs.addTab(rangeTabs.newTab().setText("ULTIME 5"));
        rangeTabs.getTabAt(0).select();
        rangeTabs.addOnTabSelectedListener(tabListener);

        buildTopFlop();

        // Any failure showing the interstitial, including the cast, is swallowed so the screen
        // still opens.
        try {
            MyApplication application = (MyApplication) getApplication();
            application.maybeShowInterstitial(this);
        } catch (Exception e) {
        }

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("TeamTopFlop");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's home button closes this screen.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }
}
