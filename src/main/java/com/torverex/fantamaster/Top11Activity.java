/*
 * Shows a top eleven on a read-only field in two versions chosen by a tab. One is built locally
 * from a ranked list of player names; the other is read from a JSON object holding a formation and
 * a players array. Both inputs arrive as intent extras and are kept in static fields. buildLineup
 * runs once in onCreate to fill lineup and the name-to-player map, and showLineup re-binds the
 * field fragment on every tab change. Player details for both versions come from that map, so a
 * name it lacks leaves its slot unbound.
 */
package com.torverex.fantamaster;

import android.content.ContentValues;
import android.os.Bundle;
import android.util.Log;

import com.google.android.material.tabs.TabLayout;
import com.torverex.fantamaster.playersCompare.PlayerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Top11Activity extends MyBaseActivity {
    /**
     * Static, so if an instance starts without the extras, or the JSON fails to parse, the values
     * from an earlier instance are used instead.
     */
    private static JSONObject top11Json;
    private static List<String> scores;
    private List<String> lineup;
    private String formation;
    /**
     * Every player from TeamRepository keyed by name; filled in buildLineup and read by showLineup
     * for both tabs.
     */
    private Map<String, ContentValues> playersByName;

    /**
     * The formation is fixed at 3-4-3 and its three counts are parsed back out of the string, so
     * changing the string alone changes the quotas. Names in scores are taken in list order, so
     * earlier names win the slots.
     */
    private void buildLineup() {
        formation = "3-4-3";
        List<ContentValues> player_ranks = TeamRepository.getAllPlayers();
        playersByName = new HashMap<>();
        for (ContentValues p : player_ranks) {
            playersByName.put(p.getAsString("name"), p);
        }

        // Example: "3-4-3" splits into 3 defenders, 4 midfielders and 3 strikers.
        int defenders_count = Integer.parseInt(formation.split("-")[0]);
        int midfielders_count = Integer.parseInt(formation.split("-")[1]);
        int strikers_count = Integer.parseInt(formation.split("-")[2]);

        List<String> goalkeepers = new ArrayList<String>();
        List<String> defenders = new ArrayList<String>();
        List<String> midfielders = new ArrayList<String>();
        List<String> strikers = new ArrayList<String>();

        int goalkeepers_count = 0;
        int defenders_added = 0;
        int midfielders_added = 0;
        int strikers_added = 0;

        // Names missing from the repository or without a role are skipped, and roles other than P,
        // D, C or A are ignored.
        for (String player_name : scores) {
            ContentValues player = playersByName.get(player_name);
            if (player == null) {
                continue;
            }
            String player_role = player.getAsString("role");

            if (player_role == null) {
                continue;
            }

            if (player_role.equalsIgnoreCase("P")) {
                if (goalkeepers_count < 1) {
                    goalkeepers.add(player_name);
                    goalkeepers_count++;
                }
            } else if (player_role.equalsIgnoreCase("D")) {
                if (defenders_added < defenders_count) {
                    defenders.add(player_name);
                    defenders_added++;
                }
            } else if (player_role.equalsIgnoreCase("C")) {
                if (midfielders_added < midfielders_count) {
                    midfielders.add(player_name);
                    midfielders_added++;
                }
            } else if (player_role.equalsIgnoreCase("A")) {
                if (strikers_added < strikers_count) {
                    strikers.add(player_name);
                    strikers_added++;
                }
            }

            // Stops once every quota is met; if scores runs out first, lineup ends up with fewer
            // than eleven names.
            if (goalkeepers_count == 1 && defenders_added == defenders_count && midfielders_added == midfielders_count && strikers_added == strikers_count) {
                break;
            }
        }

        // Ordered goalkeeper, defenders, midfielders, strikers; bindPlayerView reads it by slot
        // index.
        lineup = new ArrayList<String>();
        lineup.addAll(goalkeepers);
        lineup.addAll(defenders);
        lineup.addAll(midfielders);
        lineup.addAll(strikers);
    }

    /**
     * Reads the selected tab when called, so it runs once after the tabs exist and again on each
     * selection. Errors such as the fragment not being found are logged rather than thrown.
     */
    private void showLineup() {
        try {
            LineupFieldFragment fieldFragment = (LineupFieldFragment) getSupportFragmentManager().findFragmentById(R.id.fieldFragment);
            final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
            // Tab 0 shows the locally built lineup; any other position uses the JSON top eleven.
            final boolean isFantamasterTab = tabLayout.getSelectedTabPosition() == 0;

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
                    try {
                        // A missing formation key in the JSON gives null instead of an exception.
                        return isFantamasterTab ? formation : top11Json.getString("formation");
                    } catch (Exception e) {
                        return null;
                    }
                }

                @Override
                public boolean isEmptySlot(int index) {
                    return false;
                }

                @Override
                public void bindPlayerView(PlayerView playerView, int index) {
                    // An index past the chosen list, a JSON error or a name missing from
                    // playersByName all leave this view unbound, because the method either returns
                    // early or the exception is swallowed.
                    try {
                        String playerName = isFantamasterTab ? lineup.get(index) : top11Json.getJSONArray("players").getString(index);
                        ContentValues playerRanking = playersByName.get(playerName);

                        if (playerRanking == null) {
                            return;
                        }

                        playerView.setPlayerPictureForPlayer(playerName);
                        playerView.setPlayerName(playerName);
                        playerView.setPlayerRole(playerRanking.getAsString("role"));
                        playerView.setTeam(playerRanking.getAsString("team"));
                        playerView.setPlayerIndex(0);

                        // "R" shows the player's role and "Q" the stored value as text.
                        playerView.setBottomLeftLabel("R");
                        playerView.setBottomRightLabel("Q");

                        playerView.hideProgressBar();
                        playerView.setCaptain(false);

                        playerView.setBottomLeftValue(playerRanking.getAsString("role"));
                        playerView.setBottomRightValue(String.valueOf(playerRanking.getAsInteger("value")));
                    } catch (Exception e) {
                    }
                }
            });

            fieldFragment.refreshLineup();
        } catch (Exception e) {
            Log.e("Top11", "Error: " + e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top11);

        // A malformed JSON string is ignored, leaving top11Json as it was; the activity closes if
        // either input is still null.
        String top11String = getIntent().getStringExtra("top11");
        if (top11String != null) {
            try {
                top11Json = new JSONObject(top11String);
            } catch (JSONException e) {
            }
        }

        List<String> scoresList = getIntent().getStringArrayListExtra("scores");
        if (scoresList != null) {
            scores = scoresList;
        }

        if (top11Json == null || scores == null) {
            finish();
            return;
        }

        // Built once here; switching tabs only re-binds the field, since the local lineup does not
        // depend on the tab.
        buildLineup();

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText("FANTAMASTER"));
        tabLayout.addTab(tabLayout.newTab().setText("SCELTI DA VOI"));
        // Selected before the listener is attached, so the first display comes from the explicit
        // showLineup call below.
        tabLayout.getTabAt(0).select();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showLineup();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        showLineup();

        // Any failure showing the interstitial, including the cast, is swallowed so the screen
        // still opens.
        try {
            MyApplication application = (MyApplication) getApplication();
            application.maybeShowInterstitial(this);
        } catch (Exception e) {
        }

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("Top11");
    }
}
