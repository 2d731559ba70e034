/*
 * Lets the signed-in user's team mark owned players for sale and pick new players to buy in a
 * league's free market, then sends both lists to the server. onCreate finds the team in the shared
 * league JSON, sets up two lists and starts loadPlayersAndLimits, which fills the roster and the
 * exchange limits; the multi-selection picker returns purchases to onActivityResult. playersOut
 * holds the same objects as teamPlayers, playersIn is rebuilt from selectedPlayers, and
 * refreshCounters recomputes role counts and the remaining budget from those lists after every
 * change. The save action repeats that arithmetic as validation before calling
 * updateFreeTransfers, and on success reloadBudget stores the refreshed teams and closes the
 * screen.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toast.ToastUtils;

/**
 * Activity holding all list state in the fields below; the adapters, click listeners and network
 * callbacks all read and write these same fields.
 */
public class LeagueNewFreeTransfersActivity extends MyBaseActivity {
    /**
     * Static, so one league object is shared by every instance of this activity; onCreate
     * reassigns it from MyApplication.currentLeague, and reloadBudget writes the refreshed teams
     * array into this same object.
     */
    private static JSONObject league;
    /**
     * The league team whose team_user_email matches the session email; its budget is the starting
     * point of every budget calculation, and onResume looks it up again.
     */
    private JSONObject selectedTeam;
    /**
     * Adapter over teamPlayers; rows whose player is also in playersOut are drawn gray.
     */
    private PlayerAdapter playersOutAdapter;
    /**
     * Adapter over playersIn; getView compares itself with playersOutAdapter to decide which list
     * to read.
     */
    private PlayerAdapter playersInAdapter;
    /**
     * Selection map exchanged with LeaguePlayersMultiSelectionActivity; playersIn is rebuilt from
     * its values, and tapping a bought row removes the key equal to that player's name.
     */
    private Map<String, ContentValues> selectedPlayers;
    /**
     * Current roster from the server, sorted by role then name.
     */
    private List<JSONObject> teamPlayers;
    /**
     * Players marked for sale; it holds the same instances as teamPlayers, since contains() and
     * remove() on JSONObject compare by identity.
     */
    private List<JSONObject> playersOut;
    /**
     * Players to buy, built from selectedPlayers; each carries player, team, role and value keys
     * like the roster entries.
     */
    private List<JSONObject> playersIn;
    /**
     * Limits object from the server, or null when the response has none; null or a JSON null
     * ops_max both mean no cap.
     */
    private JSONObject limits;
    private MenuItem firstMenuItem;

    /**
     * Starts two independent requests: the roster request fills teamPlayers and resets sale marks,
     * and the limits request fills limits and redraws the limits panel. Only the roster request
     * owns the progress dialog, so the dialog can close before the limits arrive. A missing team
     * or league id throws before the matching request is sent and is ignored.
     */
    private void loadPlayersAndLimits() {
        Dialog progressDialog = ProgressDialogs.show(LeagueNewFreeTransfersActivity.this, "MERCATO", "Caricamento in corso...", true, false);
        try {
            ApiClient.getTeamPlayers(selectedTeam.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Non-JSON failures are forwarded with a null body so the same dismiss and
                    // toast logic runs; getString on null then throws and the generic message is
                    // shown.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject response) {
                    // The response can arrive after the screen is destroyed; returning here keeps
                    // the dialog and views of a finished activity untouched.
                    if (isDestroyed())
                        return;
                    progressDialog.dismiss();
                    try {
                        ToastUtils.error(LeagueNewFreeTransfersActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ToastUtils.error(LeagueNewFreeTransfersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed())
                        return;
                    progressDialog.dismiss();

                    // Cleared before refilling so a repeated load does not duplicate rows; a
                    // malformed players array keeps the entries parsed before the error, unsorted.
                    teamPlayers.clear();
                    try {
                        JSONArray players = response.getJSONArray("players");
                        for (int i = 0; i < players.length(); i++) {
                            teamPlayers.add(players.getJSONObject(i));
                        }
                        sortPlayersByRole(teamPlayers);
                    } catch (JSONException e) {
                        Log.e("TeamPlayers", e.getMessage());
                    }
                    // Sale marks are dropped because they point at the previous objects; with
                    // identity comparison they could never match the new roster.
                    playersOut.clear();
                    // playersOutAdapter wraps teamPlayers itself, so this one notify redraws the
                    // refilled roster and removes the gray marks.
                    if (playersOutAdapter != null)
                        playersOutAdapter.notifyDataSetChanged();
                    // Counts and budget are recomputed against the fresh roster with no sales.
                    refreshCounters();
                }
            });

            ApiClient.getFreeTransfersLimits(league.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject response) {
                    if (isDestroyed())
                        return;
                    // A failure body without error_message falls back to the generic error toast.
                    try {
                        ToastUtils.error(LeagueNewFreeTransfersActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ToastUtils.error(LeagueNewFreeTransfersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed())
                        return;
                    try {
                        // A response without limits stores null, which showExchangeLimits shows as
                        // unlimited.
                        limits = response.has("limits") ? response.getJSONObject("limits") : null;
                    } catch (JSONException e) {
                        Log.e("Free Transfers Limits", e.getMessage());
                    }
                    showExchangeLimits();
                }
            });
        } catch (JSONException e) {
            // Nothing
        }
    }

    /**
     * Sorts the list in place into role order P, D, C, T, A, and alphabetically by player name
     * within a role. Non-T roles are compared by reversed character order: P against D gives
     * "P".compareTo("D") = 12, negated to -12, so P comes first. T is special-cased to fall
     * between C and A. A failed role or name read compares as equal, and any exception from the
     * sort itself is swallowed.
     */
    private void sortPlayersByRole(List<JSONObject> players) {
        try {
            Collections.sort(players, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject player1, JSONObject player2) {
                    try {
                        String role1 = player1.getString("role");
                        String role2 = player2.getString("role");
                        // Two T players are ordered by name only.
                        if (role1.equalsIgnoreCase("T") && role2.equalsIgnoreCase("T")) {
                            return player1.getString("player").compareTo(player2.getString("player"));
                        } else if (role1.equalsIgnoreCase("T")) {
                            // T against A returns -1, so T comes first; against P, D or C it
                            // returns 1, placing T after them.
                            if (role2.equalsIgnoreCase("A"))
                                return -1;
                            return 1;
                        } else if (role2.equalsIgnoreCase("T")) {
                            // Mirror of the case above with the operands swapped, so results stay
                            // antisymmetric.
                            if (role1.equalsIgnoreCase("A"))
                                return 1;
                            return -1;
                        } else if (role1.equalsIgnoreCase(role2)) {
                            // Same non-T role: alphabetical by player name.
                            return player1.getString("player").compareTo(player2.getString("player"));
                        }
                        // Negation makes the order descending by character, which for P, D, C and
                        // A yields P, D, C, A.
                        return role1.compareTo(role2) * -1;
                    } catch (JSONException e) {
                        return 0;
                    }
                }
            });
        } catch (Exception e) {
            // Nothing
        }
    }

    /**
     * Recomputes the count per role (kept plus bought) and the budget left after sales and
     * purchases, then writes them into the header views. The same arithmetic is repeated in the
     * save branch of onOptionsItemSelected, so a change here must be made there too. Any parse or
     * lookup failure is logged and leaves the views not yet updated as they were.
     */
    private void refreshCounters() {
        TextView gkCount = findViewById(R.id.goalkeeperCount);
        TextView dfCount = findViewById(R.id.defenderCount);
        TextView mdCount = findViewById(R.id.midfielderCount);
        TextView trCount = findViewById(R.id.playmakerCount);
        TextView atCount = findViewById(R.id.attackerCount);
        TextView budget = findViewById(R.id.transferBudget);
        try {
            // The starting budget comes from selectedTeam, so it reflects the last teams array
            // stored in the league.
            int teamBudget = selectedTeam.getInt("budget");
            JSONObject options = league.getJSONObject("options");
            // Options are read as strings; teamLimits is on only for YES in any case, and a
            // non-numeric count option raises NumberFormatException, caught at the end.
            boolean teamLimits = options.optString("teamLimits", "NO").equalsIgnoreCase("YES");
            int teamGoalkeepers = Integer.valueOf(options.optString("teamGoalkeepers", "3"));
            int teamDefenders = Integer.valueOf(options.optString("teamDefenders", "8"));
            int teamMidfielders = Integer.valueOf(options.optString("teamMidfielders", "8"));
            int teamPlaymakers = Integer.valueOf(options.optString("teamPlaymakers", "4"));
            int teamAttackers = Integer.valueOf(options.optString("teamAttackers", "6"));
            // Share of a sold player's value refunded to the budget; the default of 100 refunds
            // the full value.
            int freePercentage = Integer.valueOf(options.optString("free_percentage", "100"));
            // COSTO refunds the value from the roster entry; any other setting looks the player up
            // by name in TeamRepository and uses that row's value.
            String freeValue = league.getJSONObject("options").optString("free_value", "COSTO");
            int gkSize = 0;
            int dfSize = 0;
            int mdSize = 0;
            int trSize = 0;
            int atSize = 0;
            // Kept players count toward their role; sold players add their refund to the budget
            // and are not counted.
            for (JSONObject player : teamPlayers) {
                if (!playersOut.contains(player)) {
                    // Role strings other than P, D, C, T and A are counted nowhere.
                    switch (player.getString("role")) {
                        case "P":
                            gkSize += 1;
                            break;
                        case "D":
                            dfSize += 1;
                            break;
                        case "C":
                            mdSize += 1;
                            break;
                        case "T":
                            trSize += 1;
                            break;
                        case "A":
                            atSize += 1;
                            break;
                    }
                } else {
                    int cost;
                    if (freeValue.equalsIgnoreCase("COSTO")) {
                        cost = player.getInt("value");
                    } else {
                        ContentValues cachedPlayer = TeamRepository.getPlayerRowByName(player.getString("player"));
                        try {
                            // A null row, or a row without value (getAsInteger returns null, which
                            // fails on unboxing), throws here and falls back to the roster value.
                            cost = cachedPlayer.getAsInteger("value");
                        } catch (Exception e) {
                            cost = player.getInt("value");
                        }
                    }
                    // The refund is computed in float and truncated toward zero: value 15 with
                    // free_percentage 50 gives 7.5, added as 7.
                    teamBudget += (int)(cost * freePercentage / 100f);
                }
            }
            // Every bought player counts toward its role and subtracts its full value;
            // free_percentage applies only to sales.
            for (JSONObject player : playersIn) {
                switch (player.getString("role")) {
                    case "P":
                        gkSize += 1;
                        break;
                    case "D":
                        dfSize += 1;
                        break;
                    case "C":
                        mdSize += 1;
                        break;
                    case "T":
                        trSize += 1;
                        break;
                    case "A":
                        atSize += 1;
                        break;
                }
                teamBudget -= player.getInt("value");
            }
            // With teamLimits on, each count shows against its required total, for example 2/3;
            // otherwise the required side is a dash.
            if (teamLimits) {
                gkCount.setText(String.format("%d/%d", gkSize, teamGoalkeepers));
                dfCount.setText(String.format("%d/%d", dfSize, teamDefenders));
                mdCount.setText(String.format("%d/%d", mdSize, teamMidfielders));
                atCount.setText(String.format("%d/%d", atSize, teamAttackers));
            } else {
                gkCount.setText(String.format("%d/-", gkSize));
                dfCount.setText(String.format("%d/-", dfSize));
                mdCount.setText(String.format("%d/-", mdSize));
                atCount.setText(String.format("%d/-", atSize));
            }
            // getString throws if the league has no playmaker option, which skips the playmaker
            // counter and the budget updates below.
            if (options.getString("playmaker").equalsIgnoreCase("YES")) {
                if (teamLimits) {
                    trCount.setText(String.format("%d/%d", trSize, teamPlaymakers));
                } else {
                    trCount.setText(String.format("%d/-", trSize));
                }
            } else {
                trCount.setText("-");
            }
            // A budget of exactly zero is still shown green; save rejects only a negative budget.
            if (teamBudget >= 0) {
                budget.setBackgroundColor(ContextCompat.getColor(this, R.color.fmgreen));
                budget.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            } else {
                budget.setBackgroundColor(ContextCompat.getColor(this, R.color.red));
                budget.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
            budget.setText(String.format("Milioni: %d", teamBudget));
        } catch (Exception e) {
            Log.e("LeagueTransfers", "Error: " + e.getMessage());
        }
    }

    /**
     * Shows how many free-market operations the team has used against the league cap, as text and
     * as a two-slice donut chart, or Illimitati with the chart hidden when there is no cap.
     */
    private void showExchangeLimits() {
        TextView lbl = findViewById(R.id.exchangesLimitsLabel);
        TextView lblEnd = findViewById(R.id.exchangesLimitsEndLabel);
        TextView value = findViewById(R.id.exchangesLimitsValue);
        PieChart chart = findViewById(R.id.exchangesLimitsChart);

        lbl.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
        lblEnd.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
        value.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        // INVISIBLE rather than GONE keeps the chart's layout space, so the labels do not shift
        // between capped and uncapped leagues.
        if (limits == null || limits.isNull("ops_max")) {
            value.setText("Illimitati");
            lblEnd.setText("-");
            chart.setVisibility(View.INVISIBLE);
        } else {
            try {
                value.setText(String.format("%d/%d", limits.getInt("ops_count"), limits.getInt("ops_max")));

                // A null end date means the limit lasts until the end of the season.
                if (!limits.isNull("end")) {
                    lblEnd.setText(String.format("Fino a: %s", limits.getString("end")));
                } else {
                    lblEnd.setText("Fino a: Fine Stagione");
                }

                chart.setVisibility(View.VISIBLE);
                chart.setDescription(null);
                chart.setContentDescription("");
                chart.setNoDataText("");
                chart.setTransparentCircleRadius(0);
                chart.setHoleRadius(80f);
                chart.getLegend().setEnabled(false);
                chart.setUsePercentValues(true);
                chart.setDrawEntryLabels(false);
                List<PieEntry> entries = new ArrayList<>();
                entries.add(new PieEntry(limits.getInt("ops_count"), "Value"));
                // The second slice is the operations still available, clamped at zero: ops_count 2
                // with ops_max 5 gives slices 2 and 3 (40% orange), while 6 of 5 gives 6 and 0.
                entries.add(new PieEntry(Math.max(0, limits.getInt("ops_max") - limits.getInt("ops_count")), "Value"));
                PieDataSet set = new PieDataSet(entries, "Dataset");
                set.setDrawValues(false);
                set.setColors(
                        ContextCompat.getColor(this, R.color.orange),
                        ContextCompat.getColor(this, R.color.bluegrey));
                chart.setData(new PieData(set));
                chart.setTouchEnabled(false);
                chart.invalidate();
            } catch (JSONException e) {
                // Nothing
            }
        }
    }

    /**
     * Called after a successful save: fetches the league's teams, stores them into the shared
     * league object so its budgets reflect the transfers, asks MyApplication.refreshLeague to
     * reload the league and closes this screen.
     */
    private void reloadBudget() {
        Dialog progressDialog = ProgressDialogs.show(this, "BUDGET", "Caricamento in corso...", true, false);
        try {
            ApiClient.getLeagueTeams(league.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject response) {
                    if (isDestroyed())
                        return;
                    progressDialog.dismiss();
                    try {
                        ToastUtils.error(LeagueNewFreeTransfersActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ToastUtils.error(LeagueNewFreeTransfersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed())
                        return;
                    progressDialog.dismiss();
                    try {
                        JSONArray teams = response.getJSONArray("teams");
                        // Replaces the teams array inside the shared league object; onCreate and
                        // onResume look selectedTeam up from this array.
                        league.put("teams", teams);
                        ToastUtils.success(LeagueNewFreeTransfersActivity.this, "Operazione eseguita con successo", Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        ToastUtils.error(LeagueNewFreeTransfersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                        // On a malformed response the screen stays open and refreshLeague is not
                        // called.
                        return;
                    }
                    try {
                        Long leagueId = league.getLong("id");
                        // A failing refresh is ignored; the screen closes either way.
                        MyApplication.refreshLeague(leagueId);
                    } catch (Exception e) {
                        // Nothing
                    }
                    finish();
                }
            });
        } catch (JSONException e) {
            // Reached when the league has no id; the dialog is closed here because no callback
            // will run.
            progressDialog.dismiss();
        }
    }

    /**
     * Handles the result of the multi-selection picker started with request code 0; any other code
     * or a cancelled result leaves the purchases unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // The returned map replaces the previous selection wholesale, so playersIn is rebuilt
            // from scratch rather than merged.
            selectedPlayers = (Map<String, ContentValues>) data.getSerializableExtra("selectedPlayers");
            playersIn.clear();
            for (String player : selectedPlayers.keySet()) {
                ContentValues values = selectedPlayers.get(player);
                try {
                    JSONObject playerIn = new JSONObject();
                    // Picker rows use name where roster objects use player; copying it under
                    // player lets all three lists share the same keys.
                    playerIn.put("player", values.getAsString("name"));
                    playerIn.put("team", values.getAsString("team"));
                    playerIn.put("role", values.getAsString("role"));
                    playerIn.put("value", values.getAsInteger("value"));
                    playersIn.add(playerIn);
                } catch (JSONException e) {
                    // Nothing
                }
            }
            // Sorted so the bought list uses the same role order as the roster.
            sortPlayersByRole(playersIn);
            if (playersInAdapter != null)
                playersInAdapter.notifyDataSetChanged();
            TextView inHeader = findViewById(R.id.inExchangeHeader);
            inHeader.setText(String.format("(%d) Compri", playersIn.size()));
            refreshCounters();
        }
    }

    /**
     * Resolves the league and this user's team, leaving immediately if either is missing, then
     * styles the views, wires the picker button and both lists, and starts loading. The lists and
     * adapters are created before loadPlayersAndLimits because its callbacks write into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_new_free_transfers);

        league = MyApplication.currentLeague;
        if (league == null) {
            finish();
            return;
        }
        selectedTeam = null;
        try {
            JSONArray teams = league.getJSONArray("teams");
            for (int i = 0; i < teams.length(); i++) {
                JSONObject team = teams.getJSONObject(i);
                // The team is matched by the session email ignoring case; the first match wins.
                if (team.optString("team_user_email", "").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                    selectedTeam = team;
                    break;
                }
            }
        } catch (JSONException e) {
            Log.e("LeagueTransfers", "Error: " + e.getMessage());
        }
        // Without a team there is no budget or roster to work with, so the screen closes with a
        // warning.
        if (selectedTeam == null) {
            ToastUtils.warning(this, "Squadra non trovata").show();
            finish();
            return;
        }

        final TextView outHeader = findViewById(R.id.offerHeader);
        final TextView inHeader = findViewById(R.id.inExchangeHeader);
        TextView gkCount = findViewById(R.id.goalkeeperCount);
        TextView gkLabel = findViewById(R.id.goalkeeperLabel);
        TextView dfCount = findViewById(R.id.defenderCount);
        TextView dfLabel = findViewById(R.id.defenderLabel);
        TextView mdCount = findViewById(R.id.midfielderCount);
        TextView mdLabel = findViewById(R.id.midfielderLabel);
        TextView trCount = findViewById(R.id.playmakerCount);
        TextView trLabel = findViewById(R.id.playmakerLabel);
        TextView atCount = findViewById(R.id.attackerCount);
        TextView atLabel = findViewById(R.id.attackerLabel);
        TextView squadBudget = findViewById(R.id.transferBudget);
        Button addPlayerButton = findViewById(R.id.addPlayer);

        outHeader.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        inHeader.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        gkCount.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        dfCount.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        mdCount.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        trCount.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        atCount.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        gkLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        dfLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        mdLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        trLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        atLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        squadBudget.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        addPlayerButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        try {
            JSONObject options = league.getJSONObject("options");
            // Leagues without the playmaker role dim the T row to half opacity; refreshCounters
            // then shows a dash in its counter.
            if (options.getString("playmaker").equalsIgnoreCase("NO")) {
                ((RelativeLayout) trLabel.getParent()).setAlpha(0.5f);
            }
        } catch (Exception e) {
            // nothing
        }

        addPlayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LeagueNewFreeTransfersActivity.this, LeaguePlayersMultiSelectionActivity.class);
                // The current selection is passed to the picker; its result returns in
                // onActivityResult under request code 0.
                intent.putExtra("selectedPlayers", (HashMap<String, ContentValues>) selectedPlayers);
                intent.putExtra("customValues", "NO");
                startActivityForResult(intent, 0);
            }
        });

        teamPlayers = new ArrayList<JSONObject>();
        playersOut = new ArrayList<JSONObject>();
        playersIn = new ArrayList<JSONObject>();
        selectedPlayers = new HashMap<String, ContentValues>();
        ListView playersOutList = findViewById(R.id.playersOutList);
        ListView playersInList = findViewById(R.id.playersInList);
        // The out adapter wraps teamPlayers itself, so every roster row stays visible and the sale
        // state shows only as row color.
        playersOutAdapter = new PlayerAdapter(this, R.layout.player_small_cell, teamPlayers);
        playersInAdapter = new PlayerAdapter(this, R.layout.player_small_cell, playersIn);
        playersOutList.setAdapter(playersOutAdapter);
        playersInList.setAdapter(playersInAdapter);
        playersOutList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a roster row toggles its sale mark; the background is set on the tapped
                // view right away, and getView repaints the same state when rows are recycled.
                JSONObject player = teamPlayers.get(position);
                if (playersOut.contains(player)) {
                    playersOut.remove(player);
                    view.setBackgroundResource(R.color.white);
                } else {
                    playersOut.add(player);
                    view.setBackgroundResource(R.color.transparentgray);
                }
                TextView offerHeader = findViewById(R.id.offerHeader);
                offerHeader.setText(String.format("(%d) Vendi", playersOut.size()));
                refreshCounters();
            }
        });
        playersInList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a bought row removes it from playersIn and from selectedPlayers, so the
                // next picker launch no longer carries it.
                JSONObject player = playersIn.remove(position);
                try {
                    String playerName = player.getString("player");
                    if (selectedPlayers.containsKey(playerName)) {
                        selectedPlayers.remove(playerName);
                    }
                } catch (JSONException e) {
                    // Nothing
                }
                if (playersInAdapter != null)
                    playersInAdapter.notifyDataSetChanged();
                TextView inHeader = findViewById(R.id.inExchangeHeader);
                inHeader.setText(String.format("(%d) Compri", playersIn.size()));
                refreshCounters();
            }
        });

        // Loading starts only after adapters and listeners exist, since the roster callback
        // notifies playersOutAdapter and refreshes the counters.
        loadPlayersAndLimits();

        try {
            JSONObject options = league.getJSONObject("options");
            // Only a warning here; the screen stays usable and the save action repeats a stricter
            // check.
            if (options.getString("is_market_open").equalsIgnoreCase("NO") || !options.getString("market_mode").equalsIgnoreCase("LIBERO")) {
                ToastUtils.error(this, "Il mercato e' chiuso o non e' impostato su LIBERO", Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            // Nothing..
        }
        // Any exception from this call is swallowed so it cannot abort onCreate.
        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception e) {
            // Nothing
        }
        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueNewFreeTransfers");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.free_transfers, menu);
        firstMenuItem = menu.getItem(0);
        return true;
    }

    /**
     * History, budget and limits items open their screens; the save item validates the planned
     * transfers and submits them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_history) {
            Intent intent = new Intent(this, LeagueFreeTransfersHistoryActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_budget) {
            Intent intent = new Intent(this, LeagueBudgetsActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_limits) {
            Intent intent = new Intent(this, LeagueFreeTransfersLimitsActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_save) {
            try {
                JSONObject options = league.getJSONObject("options");
                // This block repeats the refreshCounters arithmetic so the numbers validated match
                // what the header shows.
                int teamBudget = selectedTeam.getInt("budget");
                boolean teamLimits = options.optString("teamLimits", "NO").equalsIgnoreCase("YES");
                int teamGoalkeepers = Integer.valueOf(options.optString("teamGoalkeepers", "3"));
                int teamDefenders = Integer.valueOf(options.optString("teamDefenders", "8"));
                int teamMidfielders = Integer.valueOf(options.optString("teamMidfielders", "8"));
                int teamPlaymakers = Integer.valueOf(options.optString("teamPlaymakers", "4"));
                int teamAttackers = Integer.valueOf(options.optString("teamAttackers", "6"));
                int freePercentage = Integer.valueOf(options.optString("free_percentage", "100"));
                String freeValue = league.getJSONObject("options").optString("free_value", "COSTO");
                int gkSize = 0;
                int dfSize = 0;
                int mdSize = 0;
                int trSize = 0;
                int atSize = 0;
                for (JSONObject player : teamPlayers) {
                    if (!playersOut.contains(player)) {
                        switch (player.getString("role")) {
                            case "P":
                                gkSize += 1;
                                break;
                            case "D":
                                dfSize += 1;
                                break;
                            case "C":
                                mdSize += 1;
                                break;
                            case "T":
                                trSize += 1;
                                break;
                            case "A":
                                atSize += 1;
                                break;
                        }
                    } else {
                        int cost;
                        if (freeValue.equalsIgnoreCase("COSTO")) {
                            cost = player.getInt("value");
                        } else {
                            ContentValues cachedPlayer = TeamRepository.getPlayerRowByName(player.getString("player"));
                            try {
                                cost = cachedPlayer.getAsInteger("value");
                            } catch (Exception e) {
                                cost = player.getInt("value");
                            }
                        }
                        teamBudget += (int) (cost * freePercentage / 100f);
                    }
                }
                for (JSONObject player : playersIn) {
                    switch (player.getString("role")) {
                        case "P":
                            gkSize += 1;
                            break;
                        case "D":
                            dfSize += 1;
                            break;
                        case "C":
                            mdSize += 1;
                            break;
                        case "T":
                            trSize += 1;
                            break;
                        case "A":
                            atSize += 1;
                            break;
                    }
                    teamBudget -= player.getInt("value");
                }
                // An empty plan is rejected before any budget or role check.
                if (playersOut.size() == 0 && playersIn.size() == 0) {
                    ToastUtils.warning(this, "Non hai effettuato nessuna cessione e nessun acquisto").show();
                    return true;
                }
                if (teamBudget < 0) {
                    ToastUtils.warning(this, "Hai superato il budget a disposizione").show();
                    return true;
                }
                // Role totals must match exactly, not merely stay under: with teamGoalkeepers 3,
                // keeping 2 goalkeepers and buying none fails with the goalkeeper message.
                if (teamLimits && (gkSize != teamGoalkeepers)) {
                    ToastUtils.warning(this, String.format("Devi avere %d portieri", teamGoalkeepers)).show();
                    return true;
                } else if (teamLimits && (dfSize != teamDefenders)) {
                    ToastUtils.warning(this, String.format("Devi avere %d difensori", teamDefenders)).show();
                    return true;
                } else if (teamLimits && (mdSize != teamMidfielders)) {
                    ToastUtils.warning(this, String.format("Devi avere %d centrocampisti", teamMidfielders)).show();
                    return true;
                } else if (teamLimits && (atSize != teamAttackers)) {
                    ToastUtils.warning(this, String.format("Devi avere %d attaccanti", teamAttackers)).show();
                    return true;
                } else if (teamLimits && (options.getString("playmaker").equalsIgnoreCase("YES") && (trSize != teamPlaymakers))) {
                    // Reached only when the league uses the playmaker role and the T count differs
                    // from teamPlaymakers.
                    ToastUtils.warning(this, String.format("Devi avere %d trequartisti", teamPlaymakers)).show();
                    return true;
                }

                // Blocks unless is_market_open is YES and market_mode is LIBERO, ignoring case; a
                // missing key throws into the catch below with only a log entry.
                if (!options.getString("is_market_open").equalsIgnoreCase("YES") || !options.getString("market_mode").equalsIgnoreCase("LIBERO")) {
                    ToastUtils.error(this, "Il mercato e' chiuso o non e' impostato su LIBERO", Toast.LENGTH_LONG).show();
                    return true;
                }

                List<String> oldTeam = new ArrayList<String>();
                List<String> newPlayers = new ArrayList<String>();
                List<String> freedPlayers = new ArrayList<String>();
                for (JSONObject player : teamPlayers)
                    oldTeam.add(player.getString("player"));
                for (JSONObject player : playersOut)
                    freedPlayers.add(player.getString("player"));
                for (JSONObject player : playersIn)
                    newPlayers.add(player.getString("player"));

                // Bought names are intersected with the whole roster, including players marked for
                // sale, so releasing and buying back the same name in one save is refused.
                Set<String> intersection = new HashSet<String>();
                intersection.addAll(newPlayers);
                Set<String> oldTeamSet = new HashSet<String>();
                oldTeamSet.addAll(oldTeam);
                intersection.retainAll(oldTeamSet);
                if (intersection.size() > 0) {
                    ToastUtils.warning(this, "Non e' possibile acquistare un giocatore che e' gia' in squadra").show();
                    return true;
                }

                final Dialog progressDialog = ProgressDialogs.show(this, "MERCATO LIBERO", "Operazione in corso...", true, false);
                // Only names are sent: the bought names and the released names, for the team's id.
                ApiClient.updateFreeTransfers(selectedTeam.getLong("id"), newPlayers, freedPlayers, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject response) {
                        if (isDestroyed())
                            return;
                        progressDialog.dismiss();
                        try {
                            ToastUtils.error(LeagueNewFreeTransfersActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            ToastUtils.error(LeagueNewFreeTransfersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (isDestroyed())
                            return;
                        progressDialog.dismiss();
                        // This dialog is closed before reloadBudget opens its own, which ends by
                        // closing the screen.
                        reloadBudget();
                    }
                });
            } catch (JSONException | NumberFormatException e) {
                // Malformed options or player JSON stop the save with only this log entry.
                Log.e("LeagueTransfers", "Error: " + e.getMessage());
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Picks the team again from the shared league, so a budget changed while another screen was on
     * top is what refreshCounters uses; if no team matches, the previous selectedTeam stays.
     * Before the roster arrives the lists are empty, so the header shows zero counts and the
     * unchanged budget.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            JSONArray teams = league.getJSONArray("teams");
            for (int i = 0; i < teams.length(); i++) {
                JSONObject team = teams.getJSONObject(i);
                if (team.optString("team_user_email", "").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                    selectedTeam = team;
                    break;
                }
            }
        } catch (JSONException e) {
            Log.e("LeagueTransfers", "Error: " + e.getMessage());
        }
        refreshCounters();
    }

    /**
     * Row view for both lists: role badge and border color, player name, three-letter team code,
     * team logo and player photo.
     */
    private class PlayerAdapter extends ArrayAdapter<JSONObject> {
        public PlayerAdapter(Context context, int resource, List<JSONObject> players) {
            super(context, resource, players);
        }

        /**
         * Rows are recycled through convertView, so every visual state must be set on each call.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.player_small_cell, parent, false);
            }

            // The backing list is chosen by adapter identity rather than getItem, relying on the
            // two adapters wrapping teamPlayers and playersIn.
            List<JSONObject> rawPlayers = teamPlayers;
            if (this != playersOutAdapter)
                rawPlayers = playersIn;
            JSONObject player = rawPlayers.get(position);

            // Both branches set a background because a recycled view would otherwise keep the gray
            // of an earlier sold row.
            if (this == playersOutAdapter) {
                if (playersOut.contains(player))
                    convertView.setBackgroundResource(R.color.transparentgray);
                else
                    convertView.setBackgroundResource(R.color.white);
            } else {
                convertView.setBackgroundResource(R.color.white);
            }

            TextView role = convertView.findViewById(R.id.playerRole);
            TextView name = convertView.findViewById(R.id.playerName);
            ImageView teamImage = convertView.findViewById(R.id.teamImage);
            CircleImageView playerImage = convertView.findViewById(R.id.playerImage);
            TextView teamName = convertView.findViewById(R.id.teamLabel);

            name.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            role.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            teamName.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            try {
                name.setText(player.getString("player"));
                // The team label is the first three characters of the team name, upper-cased.
                teamName.setText(player.getString("team").substring(0, 3).toUpperCase());

                MyApplication.loadTeamLogo(teamImage, player.getString("team"));
                MyApplication.loadPlayerImage(playerImage, player.getString("player"), player.getString("team"), false);

                String label = player.getString("role");
                role.setText(label);

                // Role strings outside P, D, C, T and A keep whatever border and badge the
                // recycled view already had.
                switch (label) {
                    case "P":
                        playerImage.setBorderColor(ContextCompat.getColor(LeagueNewFreeTransfersActivity.this, R.color.goalkeeper));
                        role.setBackgroundResource(R.drawable.gk_small_background);
                        break;
                    case "D":
                        playerImage.setBorderColor(ContextCompat.getColor(LeagueNewFreeTransfersActivity.this, R.color.defender));
                        role.setBackgroundResource(R.drawable.df_small_background);
                        break;
                    case "C":
                        playerImage.setBorderColor(ContextCompat.getColor(LeagueNewFreeTransfersActivity.this, R.color.midfielder));
                        role.setBackgroundResource(R.drawable.md_small_background);
                        break;
                    case "T":
                        playerImage.setBorderColor(ContextCompat.getColor(LeagueNewFreeTransfersActivity.this, R.color.playmaker));
                        role.setBackgroundResource(R.drawable.tr_small_background);
                        break;
                    case "A":
                        playerImage.setBorderColor(ContextCompat.getColor(LeagueNewFreeTransfersActivity.this, R.color.attacker));
                        role.setBackgroundResource(R.drawable.at_small_background);
                        break;
                }
            } catch (JSONException e) {
                Log.e("LeagueExchanges", "Error: " + e.getMessage());
            }

            return convertView;
        }
    }
}
