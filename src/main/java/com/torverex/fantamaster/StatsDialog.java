/*
 * Shows a dialog with three collapsible lists built from one JSON object: advanced stats under
 * "stats", team results under "team_history" and player match marks under "player_history". The
 * constructor runs setupViews, which copies each array into a list and gives each list an adapter.
 * Each adapter's getCount shows at most three rows until its expanded flag is set. Each ListView
 * gets an explicit height of row height times visible rows, so the more button sets the flag,
 * refreshes the adapter and enlarges the height. The adapters read the outer lists and flags
 * directly, so those fields are the state the two sides share.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsDialog extends Dialog {

    /**
     * Rows shown by AdvancedStatsAdapter; statsExpanded decides whether all of them are counted or
     * only the first three.
     */
    private List<JSONObject> advancedStats;
    private boolean statsExpanded;
    private AdvancedStatsAdapter advancedStatsAdapter;

    /**
     * Same pattern as the stats fields: the list backs the adapter and the flag lifts the
     * three-row limit.
     */
    private List<JSONObject> teamHistory;
    private boolean teamHistoryExpanded;
    private TeamHistoryAdapter teamHistoryAdapter;

    private List<JSONObject> playerHistory;
    private boolean playerHistoryExpanded;
    private PlayerHistoryAdapter playerHistoryAdapter;

    /**
     * The JSON passed to the constructor; it is read only in setupViews.
     */
    private JSONObject data;

    public StatsDialog(Context context, JSONObject inputData) {
        super(context);
        data = inputData;
        // setupViews reads data, so data must be assigned before this call.
        setupViews();
    }

    private void setupViews() {
        setContentView(R.layout.advanced_stats_layout);
        setTitle("STATISTICHE");

        ((TextView)findViewById(R.id.labelStats1)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView)findViewById(R.id.labelStats2)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView)findViewById(R.id.labelStats3)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView)findViewById(R.id.labelStats4)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((Button)findViewById(R.id.statsMoreButton)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView)findViewById(R.id.labelTeamHistory1)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((Button)findViewById(R.id.teamHistoryMoreButton)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView)findViewById(R.id.labelPlayerHistory1)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((Button)findViewById(R.id.playerHistoryMoreButton)).setTypeface(MyApplication.getTypeface("AkrobatBold"));

        // Pixels per dp, used to turn the fixed dp row heights below into pixel heights for the
        // lists.
        final float density = this.getContext().getResources().getDisplayMetrics().density;

        // advanced stats
        advancedStats = new ArrayList<JSONObject>();
        try {
            // A missing or null "stats" key leaves the list empty; a bad entry stops the copy and
            // keeps only the rows read before it.
            if (!data.isNull("stats")) {
                JSONArray statsArr = data.getJSONArray("stats");
                for (int i = 0; i < statsArr.length(); i++) {
                    advancedStats.add(statsArr.getJSONObject(i));
                }
            }
        } catch (Exception ignored) {}

        statsExpanded = false;
        advancedStatsAdapter = new AdvancedStatsAdapter(this.getContext(), R.layout.advanced_stats_cell, advancedStats);
        final ListView listView = findViewById(R.id.advancedStatsList);
        listView.setAdapter(advancedStatsAdapter);
        // The list is sized to fit the rows shown, 41 dp each, capped at three. With five stats at
        // density 2.0 that is 41 × 2.0 × 3 = 246 px, and an empty list gets height 0.
        listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (41 * density * Math.min(3, advancedStats.size()))));
        findViewById(R.id.statsMoreButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The flag must be set before notifyDataSetChanged. The refresh makes the ListView
                // ask getCount again, and only then does getCount return the full size.
                statsExpanded = true;
                advancedStatsAdapter.notifyDataSetChanged();
                // The expanded height covers every row: five stats at density 2.0 give 410 px. The
                // button then hides itself, since nothing is left to reveal.
                listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (41 * density * advancedStats.size())));
                v.setVisibility(View.GONE);
            }
        });

        // With three or fewer rows, the collapsed list already shows them all, so the button is
        // hidden from the start.
        if (advancedStats.size() <= 3) {
            findViewById(R.id.statsMoreButton).setVisibility(View.GONE);
        }

        // team history
        teamHistory = new ArrayList<JSONObject>();
        try {
            // Parsed the same way as the stats: a missing key gives an empty list, and a bad entry
            // ends the copy.
            if (!data.isNull("team_history")) {
                JSONArray tHistoryArr = data.getJSONArray("team_history");
                for (int i = 0; i < tHistoryArr.length(); i++) {
                    teamHistory.add(tHistoryArr.getJSONObject(i));
                }
            }
        } catch (Exception ignored) {}

        teamHistoryExpanded = false;
        teamHistoryAdapter = new TeamHistoryAdapter(this.getContext(), R.layout.team_history_cell, teamHistory);
        final ListView teamHistoryList = findViewById(R.id.teamHistoryList);
        teamHistoryList.setAdapter(teamHistoryAdapter);
        // Team rows are 100 dp each, so four results at density 3.0 start at 100 × 3.0 × 3 = 900
        // px and grow to 1200 px when expanded.
        teamHistoryList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (100 * density * Math.min(3, teamHistory.size()))));
        findViewById(R.id.teamHistoryMoreButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                teamHistoryExpanded = true;
                teamHistoryAdapter.notifyDataSetChanged();
                teamHistoryList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (100 * density * teamHistory.size())));
                v.setVisibility(View.GONE);
            }
        });

        if (teamHistory.size() <= 3) {
            findViewById(R.id.teamHistoryMoreButton).setVisibility(View.GONE);
        }

        // player history
        playerHistory = new ArrayList<JSONObject>();
        try {
            if (!data.isNull("player_history")) {
                JSONArray pHistoryArr = data.getJSONArray("player_history");
                for (int i = 0; i < pHistoryArr.length(); i++) {
                    playerHistory.add(pHistoryArr.getJSONObject(i));
                }
            }
        } catch (Exception ignored) {}

        playerHistoryExpanded = false;
        playerHistoryAdapter = new PlayerHistoryAdapter(this.getContext(), R.layout.player_history_cell, playerHistory);
        final ListView playerHistoryList = findViewById(R.id.playerHistoryList);
        playerHistoryList.setAdapter(playerHistoryAdapter);
        // Player rows are 145 dp each, again capped at three rows until the button is pressed.
        playerHistoryList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (145 * density * Math.min(3, playerHistory.size()))));
        findViewById(R.id.playerHistoryMoreButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                playerHistoryExpanded = true;
                playerHistoryAdapter.notifyDataSetChanged();
                playerHistoryList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (145 * density * playerHistory.size())));
                v.setVisibility(View.GONE);
            }
        });

        if (playerHistory.size() <= 3) {
            findViewById(R.id.playerHistoryMoreButton).setVisibility(View.GONE);
        }
    }

    /**
     * Renders one advanced stat per row, reading the outer advancedStats list by position.
     */
    private class AdvancedStatsAdapter extends ArrayAdapter<JSONObject> {

        public AdvancedStatsAdapter(Context context, int textViewResourceId, List<JSONObject> items) {
            super(context, textViewResourceId, items);
        }

        @Override
        public int getCount() {
            // Reads the outer flag on every call, which lets the more button change the row count
            // without replacing the adapter.
            if (statsExpanded) {
                return super.getCount();
            } else {
                // Math.min keeps the count within the list size, so two stats show two rows, not
                // three.
                return Math.min(3, super.getCount());
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            // Recycled rows are reused as they are; only a null convertView inflates a new cell,
            // which uses parent for layout params but is not attached to it.
            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.advanced_stats_cell, parent, false);
            }

            JSONObject advStat = advancedStats.get(position);

            TextView statName = v.findViewById(R.id.statName);
            TextView statValue = v.findViewById(R.id.statValue);
            TextView statValuePerMatch = v.findViewById(R.id.statValuePerMatch);

            statName.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
            statValue.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            statValuePerMatch.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            // A missing name or value throws and stops filling the cell at that field; the row is
            // still returned.
            try {
                statName.setText(advStat.getString("name"));
                statValue.setText(advStat.getString("value"));
                // value_per_match is optional, and a dash is shown when the key is absent.
                if (advStat.has("value_per_match")) {
                    statValuePerMatch.setText(advStat.getString("value_per_match"));
                } else {
                    statValuePerMatch.setText("-");
                }
            } catch (JSONException ignored) {}

            return v;
        }
    }

    /**
     * Renders one past match per row: three-letter team codes, logos, score, season, and a result
     * label coloured by outcome.
     */
    private class TeamHistoryAdapter extends ArrayAdapter<JSONObject> {

        public TeamHistoryAdapter(Context context, int textViewResourceId, List<JSONObject> items) {
            super(context, textViewResourceId, items);
        }

        @Override
        public int getCount() {
            if (teamHistoryExpanded) {
                return super.getCount();
            } else {
                return Math.min(3, super.getCount());
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.team_history_cell, parent, false);
            }

            JSONObject tHist = teamHistory.get(position);

            TextView seasonName = v.findViewById(R.id.seasonName);
            TextView matchResult = v.findViewById(R.id.matchResult);
            TextView homeTeamName = v.findViewById(R.id.homeTeamName);
            TextView awayTeamName = v.findViewById(R.id.awayTeamName);
            TextView gameScore = v.findViewById(R.id.gameScore);
            ImageView homeTeamImage = v.findViewById(R.id.homeTeamImage);
            ImageView awayTeamImage = v.findViewById(R.id.awayTeamImage);

            homeTeamName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            awayTeamName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            gameScore.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            seasonName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            matchResult.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            try {
                // Only the first three letters are shown, in upper case; Math.min keeps shorter
                // names within bounds, so a two-letter name stays two letters.
                homeTeamName.setText(tHist.getString("home_team").substring(0, Math.min(3, tHist.getString("home_team").length())).toUpperCase());
                awayTeamName.setText(tHist.getString("away_team").substring(0, Math.min(3, tHist.getString("away_team").length())).toUpperCase());
                MyApplication.loadTeamLogo(homeTeamImage, tHist.getString("home_team"));
                MyApplication.loadTeamLogo(awayTeamImage, tHist.getString("away_team"));
                // The score is formatted as home, dash, away: scores 2 and 1 give "2 - 1".
                gameScore.setText(String.format("%d - %d", tHist.getInt("home_score"), tHist.getInt("away_score")));
                seasonName.setText(tHist.getString("season_name"));

                // WIN, DRAW and LOSE set the label and colours; any other result leaves the label
                // text and colours as they were.
                switch (tHist.getString("result")) {
                    case "WIN":
                        gameScore.setTextColor(ContextCompat.getColor(getContext(), R.color.emeraldgreen));
                        matchResult.setText("Vittoria");
                        matchResult.setTextColor(ContextCompat.getColor(getContext(), R.color.emeraldgreen));
                        break;
                    case "DRAW":
                        // For a draw the score stays blue-grey while the label turns orange; in
                        // the other two cases both share one colour.
                        gameScore.setTextColor(ContextCompat.getColor(getContext(), R.color.bluegrey));
                        matchResult.setText("Pareggio");
                        matchResult.setTextColor(ContextCompat.getColor(getContext(), R.color.orange));
                        break;
                    case "LOSE":
                        gameScore.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                        matchResult.setText("Sconfitta");
                        matchResult.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                        break;
                }
            } catch (JSONException ignored) {}

            return v;
        }
    }

    /**
     * Renders one player mark per row: season, the match with the player's side in bold, the mark
     * and fmark values, and a row of event icons.
     */
    private class PlayerHistoryAdapter extends ArrayAdapter<JSONObject> {

        public PlayerHistoryAdapter(Context context, int textViewResourceId, List<JSONObject> items) {
            super(context, textViewResourceId, items);
        }

        @Override
        public int getCount() {
            if (playerHistoryExpanded) {
                return super.getCount();
            } else {
                return Math.min(3, super.getCount());
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.player_history_cell, parent, false);
            }

            JSONObject pHist = playerHistory.get(position);
            try {
                // Every field comes from the nested mark object; if it is missing, the outer catch
                // logs the error and the row is returned unfilled.
                JSONObject mark = pHist.getJSONObject("mark");

                TextView seasonName = v.findViewById(R.id.seasonName);
                TextView homeName = v.findViewById(R.id.homeName);
                TextView awayName = v.findViewById(R.id.awayName);
                ImageView homeImage = v.findViewById(R.id.homeImage);
                ImageView awayImage = v.findViewById(R.id.awayImage);
                LinearLayout eventsLayout = v.findViewById(R.id.eventsLayout);
                TextView playerVoto = v.findViewById(R.id.playerVoto);
                TextView playerFantavoto = v.findViewById(R.id.playerFantavoto);
                TextView vsLabel = v.findViewById(R.id.vsLabel);

                seasonName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                playerVoto.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                playerFantavoto.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                playerFantavoto.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                vsLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

                seasonName.setText(pHist.getString("season_name"));

                String home = mark.getJSONObject("match").getString("home");
                String away = mark.getJSONObject("match").getString("away");
                if (mark.getString("team").equalsIgnoreCase(home)) { // team is the home side
                    homeName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    awayName.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
                } else { // team is the away side
                    homeName.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
                    awayName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                }
                // Team names are cut to their first three letters and upper-cased for display.
                homeName.setText(home.substring(0, 3).toUpperCase());
                awayName.setText(away.substring(0, 3).toUpperCase());
                MyApplication.loadTeamLogo(homeImage, home);
                MyApplication.loadTeamLogo(awayImage, away);

                String voto = mark.getString("mark");
                // A mark of 0 or 0.0 is shown as SV in both columns, and in that case fmark is not
                // read.
                if (voto.equalsIgnoreCase("0") || voto.equalsIgnoreCase("0.0")) {
                    playerVoto.setText("SV");
                    playerFantavoto.setText("SV");
                } else {
                    playerVoto.setText(voto);
                    playerFantavoto.setText(mark.getString("fmark"));
                }

                // Cleared first because a recycled row still holds the icons of the match it
                // showed before.
                eventsLayout.removeAllViews();
                final float density = this.getContext().getResources().getDisplayMetrics().density;
                // Each icon is a 20 dp square with a 4 dp gap on its right; at density 2.0 that is
                // 40 px with an 8 px margin.
                final int eventSizePx = (int)(20 * density);
                // eventKeys and codes are parallel arrays: the event key at index i maps to the icon
                // code at index i. Their order sets the order of the icons in the row, and both
                // arrays must stay the same length.
                final String[] eventKeys = {"enter", "exit", "goal", "gotgoal", "assist", "penalty", "mpenalty", "spenalty", "owngoal", "ycard", "rcard"};
                final String[] codes = {"IN", "OUT", "G", "GG", "ASS", "PEN", "MP", "SP", "OG", "YC", "RC"};
                // Each event count adds that many icons, in key order: a mark with enter 1 and
                // goal 2 shows IN, G, G.
                for (int i = 0; i < eventKeys.length; i++) {
                    // The try wraps each event separately, so one unreadable count skips only that
                    // event's icons.
                    try {
                        int val = 0;
                        if (mark.has(eventKeys[i])) {
                            // Counts are read as strings and parsed as integers. A missing key
                            // counts as zero, and a value like "1.5" throws, so the catch skips
                            // that event.
                            val = Integer.valueOf(mark.getString(eventKeys[i]));
                        }
                        // Zero or negative counts add no icons.
                        if (val > 0) {
                            for (int q = 0; q < val; q++) {
                                ImageView img = new ImageView(getContext());
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(eventSizePx, eventSizePx);
                                lp.setMargins(0, 0, (int)(4 * density), 0);
                                img.setLayoutParams(lp);
                                MyApplication.loadEventIcon(img, codes[i]);
                                eventsLayout.addView(img);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("Advanced Stats", "Error parsing mark");
                    }
                }

            } catch (Exception e) {
                Log.e("Advanced Stats", "Error parsing data: " + e.getMessage());
            }

            return v;
        }
    }

}
