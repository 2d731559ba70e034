/*
 * Loads the live of a league team or game from the server and shows a title, a score line and a
 * flat list of lineup players. onCreate checks the extras, indexes the league's teams by id for
 * name lookups, sets up the list and calls loadLive. On success, loadLive fills liveData, homeLive
 * and awayLive, and showLive rebuilds the shared players list from both sides. openSimulation
 * reads the same three fields, so it does nothing until a load has succeeded.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;
import toast.ToastUtils;

/**
 * The live of one team ("type" "team", with the "competition" it plays) or of one game ("type"
 * "game") of the current league, "target" being the team's or the game's id: the live scores and
 * each lineup player's mark and fantamark. The simulate button opens LeagueSimulatedLiveActivity on
 * the same live.
 */
public class LeagueLiveActivity extends MyBaseActivity {

    /**
     * league comes from MyApplication.currentLeague; competitionId stays null when no competition
     * was passed.
     */
    private JSONObject league;
    private String liveType;
    private long targetId;
    private Long competitionId;

    private JSONObject liveData;
    private JSONObject homeLive;
    /**
     * Null for a team live; showLive and openSimulation use that null to tell a team live from a
     * game live.
     */
    private JSONObject awayLive;

    /**
     * Keyed by team id so that teamName can resolve a live's "team" field.
     */
    private final Map<Long, JSONObject> teams = new HashMap<>();
    /**
     * Home players first, then away players; cleared and refilled on each showLive.
     */
    private final List<JSONObject> players = new ArrayList<>();
    private PlayersAdapter adapter;
    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_live);

        league = MyApplication.currentLeague;
        liveType = getIntent().getStringExtra("type");
        targetId = getIntent().getLongExtra("target", 0);
        // getLongExtra defaults to 0, so a target of 0 counts as missing.
        if (league == null || liveType == null || targetId == 0) {
            finish();
            return;
        }
        long competition = getIntent().getLongExtra("competition", -1);
        // -1 marks an absent competition and becomes null, so openSimulation forwards a
        // competition only when one was given.
        competitionId = competition != -1 ? competition : null;

        try {
            // A missing "teams" array or a malformed entry ends the loop; teams indexed before
            // that stay, and the others get empty names in teamName.
            JSONArray leagueTeams = league.getJSONArray("teams");
            for (int i = 0; i < leagueTeams.length(); i++) {
                JSONObject team = leagueTeams.getJSONObject(i);
                teams.put(team.getLong("id"), team);
            }
        } catch (JSONException ignored) {
        }

        RecyclerView playersList = (RecyclerView) findViewById(R.id.playersList);
        playersList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is kept in a field so showLive can notify it after each load.
        playersList.setAdapter(adapter = new PlayersAdapter());

        Button simulateButton = (Button) findViewById(R.id.simulateButton);
        simulateButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        simulateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSimulation();
            }
        });

        loadLive();

        AnalyticsHelper.logEvent("LeagueLive");
    }

    private void loadLive() {
        // The dialog stays open until a handler below or the catch dismisses it.
        loadingDialog = ProgressDialogs.show(this, "LIVE", "Caricamento in corso...", true, false);
        try {
            ApiClient.getLeagueLive(league.getLong("id"), liveType, targetId, competitionId, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // The answer can arrive after the activity is gone; returning here keeps the
                    // handler from touching destroyed views.
                    if (isDestroyed()) {
                        return;
                    }
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    try {
                        // A game's live holds both sides; a team's live is that team's side.
                        liveData = response.getJSONObject("live");
                        // Only "game", in any case, reads two sides; any other type is handled as
                        // a team live.
                        if (liveType.equalsIgnoreCase("game")) {
                            homeLive = liveData.getJSONObject("home_live");
                            awayLive = liveData.getJSONObject("away_live");
                        } else {
                            homeLive = liveData;
                            awayLive = null;
                        }
                        showLive();
                    } catch (JSONException e) {
                        ToastUtils.error(LeagueLiveActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A non-JSON failure is forwarded with a null body, so both failure kinds
                    // share one path and the default message.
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
                    String message = "Si e' verificato un errore";
                    if (errorResponse != null) {
                        // The server's error_message replaces the default only when the body has
                        // one.
                        message = errorResponse.optString("error_message", message);
                    }
                    ToastUtils.error(LeagueLiveActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });
        } catch (JSONException e) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    private String teamName(JSONObject live) {
        // A null live, a missing "team" (optLong gives 0) or an unknown id all give an empty name.
        JSONObject team = live == null ? null : teams.get(live.optLong("team"));
        return team == null ? "" : team.optString("team_name", "");
    }

    private String formatScore(JSONObject live) {
        // For example, a live_score of 67.5 shows "67.5" even in locales that format "67,5"; a
        // missing score shows "0.0".
        return String.format("%.1f", live.optDouble("live_score", 0)).replace(",", ".");
    }

    private void showLive() {
        TextView titleView = (TextView) findViewById(R.id.teamName);
        TextView scoreView = (TextView) findViewById(R.id.scoreLabel);
        titleView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        scoreView.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
        if (awayLive != null) {
            titleView.setText(teamName(homeLive) + " - " + teamName(awayLive));
            // For example, home_score 2, away_score 1 and live scores 72.5 and 68 give "2  -  1
            // (72.5 - 68.0)"; optInt yields 0 for missing goals.
            scoreView.setText(String.format("%d  -  %d   (%s - %s)", liveData.optInt("home_score"), liveData.optInt("away_score"),
                    formatScore(homeLive), formatScore(awayLive)));
        } else {
            titleView.setText(teamName(homeLive));
            scoreView.setText(formatScore(homeLive));
        }
        // Clearing first keeps a repeated showLive from duplicating players.
        players.clear();
        addLineup(homeLive);
        addLineup(awayLive);
        adapter.notifyDataSetChanged();
    }

    private void addLineup(JSONObject live) {
        try {
            // A side with no lineup, or a null one, adds no players.
            if (live == null || live.isNull("lineup")) {
                return;
            }
            JSONArray lineup = live.getJSONObject("lineup").getJSONArray("players");
            for (int i = 0; i < lineup.length(); i++) {
                players.add(lineup.getJSONObject(i));
            }
        } catch (JSONException ignored) {
        }
    }

    private void openSimulation() {
        // Until a load succeeds, the simulate button does nothing.
        if (liveData == null || homeLive == null) {
            return;
        }
        Intent intent = new Intent(this, LeagueSimulatedLiveActivity.class);
        intent.putExtra("type", liveType);
        intent.putExtra("target", targetId);
        if (competitionId != null) {
            intent.putExtra("competition", competitionId.longValue());
        }
        // The lives travel as JSON strings because intent extras cannot carry JSONObject.
        intent.putExtra("liveData", liveData.toString());
        intent.putExtra("homeLive", homeLive.toString());
        // Omitted for a team live, where awayLive is null.
        if (awayLive != null) {
            intent.putExtra("awayLive", awayLive.toString());
        }
        startActivity(intent);
    }

    private class PlayersAdapter extends RecyclerView.Adapter<PlayersAdapter.PlayerViewHolder> {

        @Override
        public PlayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.league_live_player_cell, parent, false);
            return new PlayerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PlayerViewHolder holder, int position) {
            JSONObject player = players.get(position);
            holder.nameView.setText(player.optString("player", ""));
            holder.roleView.setText(player.optString("role", ""));
            // A player who has not played yet has no mark: a dash stands for it.
            holder.markView.setText(player.isNull("mark") ? "-" : String.format("%.1f", player.optDouble("mark")).replace(",", "."));
            // fmark follows the same rule as mark: a dash when null, otherwise one decimal with a
            // dot.
            holder.fmarkView.setText(player.isNull("fmark") ? "-" : String.format("%.1f", player.optDouble("fmark")).replace(",", "."));
        }

        @Override
        public int getItemCount() {
            return players.size();
        }

        class PlayerViewHolder extends RecyclerView.ViewHolder {
            final TextView nameView;
            final TextView roleView;
            final TextView markView;
            final TextView fmarkView;

            PlayerViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.playerName);
                roleView = (TextView) itemView.findViewById(R.id.playerRole);
                markView = (TextView) itemView.findViewById(R.id.playerMark);
                fmarkView = (TextView) itemView.findViewById(R.id.playerFmark);
                // The typeface is set once when the holder is created, not on every bind.
                nameView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            }
        }
    }
}
