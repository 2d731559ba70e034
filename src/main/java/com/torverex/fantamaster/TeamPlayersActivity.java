/*
 * Shows a team's squad grouped by role, in one of two modes chosen by the "type" extra: "teams",
 * where the squad is read and saved through TeamRepository, and "leagues", where it is loaded from
 * and saved to the server through ApiClient. selectedPlayers, keyed by player name, is the working
 * selection. sortPlayersByRole turns it into the ordered players list and the per-role counts, and
 * refreshPlayersList rebuilds every header and row from those, so after any change the two must
 * run in that order. Edit mode shows delete buttons and the add button; the picker activities it
 * opens return a new selection through onActivityResult, and the save menu item writes players
 * back. Probable lineups, read from a cache and from the network, fill static sets of disqualified
 * and unavailable names that drive the status icons.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.torverex.fantamaster.newstats.NewStatsDetailActivity;

import cache.CacheManager;
import cache.CacheReadCallback;
import cache.CacheWriteCallback;
import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import com.nostra13.universalimageloader.core.ImageLoader;
import toast.ToastUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most mode flags and the shared name sets are static, so they outlive one instance and are shared
 * by every instance in the process. onCreate overwrites activityType only when the intent carries
 * "type", and teamInfo, isNewTeam and editMode only when it carries "teamInfo"; otherwise the
 * values left by the previous launch stay in effect.
 */
public class TeamPlayersActivity extends MyBaseActivity {
    /**
     * Compared case-insensitively with "teams" and "leagues". Where a branch tests only for
     * "teams", any other value takes the leagues path.
     */
    private static String activityType;
    /**
     * Copied from MyApplication.currentLeague in leagues mode; onCreate finishes the activity when
     * that copy is null.
     */
    private static JSONObject leagueInfo = null;
    /**
     * The team being shown. Keys read here include id, name, emblemtype and the emblem colours as
     * hex without a leading '#'; in leagues mode also budget, coach, coach_pic, coach_id, shirt,
     * team_logo, the owner and admin emails and allow_squad_editing.
     */
    private static ContentValues teamInfo = null;
    /**
     * True when the intent asks to create a team. It also starts the screen in edit mode, and it
     * hides the status icons and most menu items.
     */
    private static boolean isNewTeam = false;
    /**
     * While true, rows show delete buttons, row taps are ignored, the add button and the save item
     * are shown, and status icons are hidden.
     */
    private static boolean editMode = false;
    /**
     * Set just before a picker activity starts and cleared when its result arrives. onCreate skips
     * the league squad download while it is set, so a pending pick is not overwritten.
     */
    private static boolean isPickingPlayers = false;
    /**
     * Player names parsed from the probable lineups. They are cleared and refilled on each parse
     * and shared by all instances.
     */
    private static Set<String> unavailablePlayers;
    private static Set<String> disqualifiedPlayers;

    /**
     * The "stats" object of the last full team response. updateScores reads "latest_score" and
     * "avg" from it in leagues mode.
     */
    private JSONObject stats;

    /**
     * Working squad keyed by player name, so two players with the same name cannot both be kept.
     * Every load, pick or server response replaces or refills it.
     */
    private Map<String, ContentValues> selectedPlayers;
    /**
     * Ordered view of selectedPlayers built by sortPlayersByRole. Rows, saving, sharing and the
     * launched detail activities all use this list. The instance is created once in onCreate and
     * then cleared and refilled, so it is always an ArrayList.
     */
    private List<ContentValues> players;
    /**
     * Per-name numbers from TeamRepository.getPlayerValues, shown in each row's score column, or
     * "-" when a name is missing.
     */
    private Map<String, Integer> playerScores;
    /**
     * Names from TeamRepository, marked in the list with the transferred icon.
     */
    private List<String> transferredPlayers;
    /**
     * Set after the network lineups have been applied, so a cache read that completes later is
     * ignored.
     */
    private boolean probablesLoaded;

    /**
     * Per-role sizes computed by sortPlayersByRole and printed in the section headers; they are
     * stale until that method runs again.
     */
    private int goalkeeperCount;
    private int defenderCount;
    private int midfielderCount;
    private int playmakerCount;
    private int attackerCount;

    /**
     * Found in onCreateOptionsMenu, so it is null until the menu has been created;
     * onActivityResult checks for null before using it.
     */
    private MenuItem saveMenuItem;


    /**
     * Rebuilds the whole list view from players: a header for each role in display order,
     * including empty roles, followed by one row per player. It relies on players being grouped in
     * that same role order and on the counts set by sortPlayersByRole. It also recomputes
     * playerScores and, in teams mode, the total value.
     */
    private void refreshPlayersList() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout playersList = findViewById(R.id.playersList);
        playersList.removeAllViews();

        // Roles in display order. The list is consumed from the front as headers are added, so
        // whatever is left after the loop is the set of trailing roles that have no players. "T"
        // is included only when teamInfo has playmaker "YES".
        List<String> roles;
        if (teamInfo.containsKey("playmaker") && teamInfo.getAsString("playmaker").equalsIgnoreCase("YES")) {
            roles = new ArrayList<>(Arrays.asList("P", "D", "C", "T", "A"));
        } else {
            roles = new ArrayList<>(Arrays.asList("P", "D", "C", "A"));
        }

        // Recomputed on every refresh from the current list, so scores follow deletions and new
        // picks.
        playerScores = TeamRepository.getPlayerValues(players);

        String currentRole = "";

        int teamValue = 0;

        for(final ContentValues player : players) {
            // Accumulated as an integer and shown only in teams mode; a null "value" would fail
            // the unboxing here.
            teamValue += player.getAsInteger("value");

            String role = player.getAsString("role");
            if (!role.equalsIgnoreCase(currentRole)) {
                // add the headers of every role up to this one, including empty ones
                int counter = roles.indexOf(role);
                // Removes and emits every role up to and including this one. Example without
                // playmakers, players D, D, A: roles start as [P, D, C, A]. The first D has index
                // 1, so the P header (count 0) and the D header are added, leaving [C, A]. A then
                // has index 1, so the C and A headers are added. A role not in the list gives
                // index -1, which adds no header.
                for(int z = 0; z <= counter; z++) {
                    final String roleTitle = roles.remove(0);
                    View rowView = inflater.inflate(R.layout.team_players_header, playersList, false);
                    TextView title = rowView.findViewById(R.id.headerTitle);
                    TextView giocatore = rowView.findViewById(R.id.giocatoreLabel);
                    TextView qtAt = rowView.findViewById(R.id.qtAtLabel);
                    TextView qtAc = rowView.findViewById(R.id.qtAcLabel);

                    title.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
                    giocatore.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    qtAc.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    qtAt.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                    switch (roleTitle) {
                        case "P":
                            title.setText(String.format("Portieri (%d)", goalkeeperCount));
                            title.setBackgroundResource(R.color.goalkeeper);
                            break;
                        case "D":
                            title.setText(String.format("Difensori (%d)", defenderCount));
                            title.setBackgroundResource(R.color.defender);
                            break;
                        case "C":
                            title.setText(String.format("Centrocampisti (%d)", midfielderCount));
                            title.setBackgroundResource(R.color.midfielder);
                            break;
                        case "T":
                            title.setText(String.format("Trequartisti (%d)", playmakerCount));
                            title.setBackgroundResource(R.color.playmaker);
                            break;
                        case "A":
                            title.setText(String.format("Attaccanti (%d)", attackerCount));
                            title.setBackgroundResource(R.color.attacker);
                            break;
                    }

                    playersList.addView(rowView);
                }
                // Later players with the same role skip the header step, which is why players must
                // be grouped by role.
                currentRole = role;
            }

            final View rowView = inflater.inflate(R.layout.team_players_cell, playersList, false);
            CircleImageView playerImage = rowView.findViewById(R.id.playerImage);
            ImageView teamImage = rowView.findViewById(R.id.teamImage);
            TextView playerName = rowView.findViewById(R.id.playerName);
            TextView teamName = rowView.findViewById(R.id.teamLabel);
            TextView playerValue = rowView.findViewById(R.id.playerCost);
            TextView playerScore = rowView.findViewById(R.id.playerQa);
            Button deleteButton = rowView.findViewById(R.id.deleteButton);
            ImageView playerStatus = rowView.findViewById(R.id.playerStatus);
            ImageView playerTransferred = rowView.findViewById(R.id.playerTransferred);

            playerName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            teamName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            playerValue.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            playerScore.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            deleteButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            final String playerNameString = player.getAsString("name");

            // The final argument and the image source are decided inside MyApplication; the border
            // colour below marks the role.
            MyApplication.loadPlayerImage(playerImage, playerNameString, player.getAsString("team"), true);

            switch (role) {
                case "P":
                    playerImage.setBorderColor(ContextCompat.getColor(this, R.color.goalkeeper));
                    break;
                case "D":
                    playerImage.setBorderColor(ContextCompat.getColor(this, R.color.defender));
                    break;
                case "C":
                    playerImage.setBorderColor(ContextCompat.getColor(this, R.color.midfielder));
                    break;
                case "T":
                    playerImage.setBorderColor(ContextCompat.getColor(this, R.color.playmaker));
                    break;
                case "A":
                    playerImage.setBorderColor(ContextCompat.getColor(this, R.color.attacker));
                    break;
            }

            playerName.setText(playerNameString);
            // Read as a float and truncated, so 12.9 is shown as 12, while the total above reads
            // the same key as an Integer.
            playerValue.setText(String.format("%d", player.getAsFloat("value").intValue()));
            // A missing entry or a null map gives "-" instead of a number.
            if (playerScores != null && playerScores.containsKey(playerNameString)) {
                playerScore.setText(String.format("%d", playerScores.get(playerNameString)));
            } else {
                playerScore.setText("-");
            }
            // Shows the first three letters of the club name in upper case, which requires the
            // name to be at least three characters long.
            teamName.setText(player.getAsString("team").substring(0, 3).toUpperCase());

            MyApplication.loadTeamLogo(teamImage, player.getAsString("team"));

            // Compared by name, so any player sharing a transferred player's name also gets the
            // icon.
            if (transferredPlayers != null && transferredPlayers.contains(playerNameString)) {
                playerTransferred.setVisibility(View.VISIBLE);
            } else {
                playerTransferred.setVisibility(View.GONE);
            }

            if (editMode) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
            }

            // Shown only outside edit mode for an existing team. A disqualification outranks an
            // unavailability, so a player in both sets gets the red card icon.
            if (!editMode && !isNewTeam) {
                if (disqualifiedPlayers.contains(playerNameString)) {
                    playerStatus.setVisibility(View.VISIBLE);
                    playerStatus.setImageResource(R.drawable.redcard);
                } else if (unavailablePlayers.contains(playerNameString)) {
                    playerStatus.setVisibility(View.VISIBLE);
                    playerStatus.setImageResource(R.drawable.playerinjury);
                } else {
                    playerStatus.setVisibility(View.GONE);
                }
            } else {
                playerStatus.setVisibility(View.GONE);
            }

            // Removes the player from both the ordered list and the map, and removes the row
            // alone. Header counts and the total keep their old numbers until the next refresh
            // rebuilds the list.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editMode) {
                        final String playerNameString = player.getAsString("name");
                        players.remove(player);
                        selectedPlayers.remove(playerNameString);
                        playersList.removeView(rowView);
                    }
                }
            });

            // Outside edit mode a tap opens the player's stats screen; in edit mode the listener
            // is cleared. The handler still checks editMode, because the flag can change while
            // this row stays on screen.
            if (!editMode) {
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!editMode) {
                            final String playerNameString = player.getAsString("name");
                            Intent intent = new Intent(TeamPlayersActivity.this, NewStatsDetailActivity.class);
                            intent.putExtra("player", playerNameString);
                            intent.putExtra("activity", "team");
                            startActivity(intent);
                        }
                    }
                });
            } else {
                rowView.setOnClickListener(null);
            }

            playersList.addView(rowView);
        }

        // Adds headers for the roles that follow the last player's role, each with a count of
        // zero. When players is empty, this loop adds every header.
        for(int z = 0; z < roles.size(); z++) {
            String roleTitle = roles.get(z);
            View rowView = inflater.inflate(R.layout.team_players_header, playersList, false);
            TextView title = rowView.findViewById(R.id.headerTitle);
            TextView giocatore = rowView.findViewById(R.id.giocatoreLabel);
            TextView qtAt = rowView.findViewById(R.id.qtAtLabel);
            TextView qtAc = rowView.findViewById(R.id.qtAcLabel);

            title.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            giocatore.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            qtAc.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            qtAt.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            switch (roleTitle) {
                case "P":
                    title.setText(String.format("Portieri (%d)", goalkeeperCount));
                    title.setBackgroundResource(R.color.goalkeeper);
                    break;
                case "D":
                    title.setText(String.format("Difensori (%d)", defenderCount));
                    title.setBackgroundResource(R.color.defender);
                    break;
                case "C":
                    title.setText(String.format("Centrocampisti (%d)", midfielderCount));
                    title.setBackgroundResource(R.color.midfielder);
                    break;
                case "T":
                    title.setText(String.format("Trequartisti (%d)", playmakerCount));
                    title.setBackgroundResource(R.color.playmaker);
                    break;
                case "A":
                    title.setText(String.format("Attaccanti (%d)", attackerCount));
                    title.setBackgroundResource(R.color.attacker);
                    break;
            }

            playersList.addView(rowView);
        }

        // In leagues mode the same view holds the budget set in onCreate, so it is left untouched
        // here.
        if (activityType.equalsIgnoreCase("teams")) {
            TextView teamTotalValue = findViewById(R.id.teamTotalValue);
            teamTotalValue.setText(String.format("%d", teamValue));
        }
    }

    /**
     * Rebuilds players from selectedPlayers in role order P, D, C, T, A. Within a role, players
     * are ordered by the natural String order of their names, which is case-sensitive. It also
     * sets the five counts used by the headers.
     */
    private void sortPlayersByRole() {
        if (players != null) {
            players.clear();
        } else {
            players = new ArrayList<>();
        }

        // A sorted copy of the keys gives a stable alphabetical order inside each role, whatever
        // the iteration order of the map.
        TreeSet<String> sortedSelectedPlayersKeys = new TreeSet<>(selectedPlayers.keySet());

        List<ContentValues> goalkeepers = new ArrayList<>();
        List<ContentValues> defenders = new ArrayList<>();
        List<ContentValues> midfielders = new ArrayList<>();
        List<ContentValues> playmakers = new ArrayList<>();
        List<ContentValues> attackers = new ArrayList<>();

        for(String key : sortedSelectedPlayersKeys) {
            ContentValues player = selectedPlayers.get(key);
            String role = player.getAsString("role");
            // A role outside these five is left out of players and out of every count, although it
            // stays in selectedPlayers.
            switch (role) {
                case "P":
                    goalkeepers.add(player);
                    break;
                case "D":
                    defenders.add(player);
                    break;
                case "C":
                    midfielders.add(player);
                    break;
                case "T":
                    playmakers.add(player);
                    break;
                case "A":
                    attackers.add(player);
                    break;
            }
        }

        // Must be stored before refreshPlayersList runs, because the headers read these fields and
        // not the list.
        goalkeeperCount = goalkeepers.size();
        defenderCount = defenders.size();
        midfielderCount = midfielders.size();
        playmakerCount = playmakers.size();
        attackerCount = attackers.size();

        players.addAll(goalkeepers);
        players.addAll(defenders);
        players.addAll(midfielders);
        players.addAll(playmakers);
        players.addAll(attackers);
    }

    /**
     * Parses a probable-lineups response into the two static name sets and then redraws the list.
     * Any missing key throws JSONException to the caller after the sets have been cleared, so they
     * can be left partly filled.
     */
    private void loadProbableLineups(JSONObject response) throws JSONException {
        // Cleared first, so each response replaces the previous one instead of adding to it.
        disqualifiedPlayers.clear();
        unavailablePlayers.clear();
        JSONArray lineups = response.getJSONArray("lineups");
        for (int z = 0; z < lineups.length(); z++) {
            JSONObject current = lineups.getJSONObject(z);
            JSONObject fantagazzetta = current.getJSONObject("fantagazzetta");
            JSONObject home_details = fantagazzetta.getJSONObject("home_details");
            JSONObject away_details = fantagazzetta.getJSONObject("away_details");
            // Disqualified names arrive as one comma-separated string for each side; surrounding
            // spaces are trimmed.
            String disqualified_home = home_details.getString("disqualified");
            String[] homeDisqualified = disqualified_home.split(",");
            for (int i = 0; i < homeDisqualified.length; i++) {
                disqualifiedPlayers.add(homeDisqualified[i].trim());
            }
            String disqualified_away = away_details.getString("disqualified");
            String[] awayDisqualified = disqualified_away.split(",");
            for (int i = 0; i < awayDisqualified.length; i++) {
                disqualifiedPlayers.add(awayDisqualified[i].trim());
            }
            String unavailable_home = home_details.getString("unavailable");
            // Unavailable entries arrive one per line, with the name before the first colon. For
            // example, "Name: reason" adds "Name".
            String[] homeUnavailable = unavailable_home.split("\n");
            for (int i = 0; i < homeUnavailable.length; i++) {
                // A line made only of colons splits into an empty array, so indexing it throws;
                // the catch skips such lines.
                try {
                    unavailablePlayers.add(homeUnavailable[i].split(":")[0].trim());
                } catch (Exception ignored) {
                }
            }
            String unavailable_away = away_details.getString("unavailable");
            String[] awayUnavailable = unavailable_away.split("\n");
            for (int i = 0; i < awayUnavailable.length; i++) {
                try {
                    unavailablePlayers.add(awayUnavailable[i].split(":")[0].trim());
                } catch (Exception ignored) {
                }
            }
        }
        // Redraws so the status icons match the new sets.
        refreshPlayersList();
    }

    /**
     * Redraws the name, shirt and logo from teamInfo, which onActivityResult changes after a
     * customization and which onResume passes back through. Any failure, such as a missing colour
     * or one that Color.parseColor rejects, is swallowed and leaves the views as they were.
     */
    private void updateTeamHeader() {
        try {
            TextView teamName = findViewById(R.id.teamName);
            ImageView teamImage = findViewById(R.id.teamImage);
            ImageView teamLogo = findViewById(R.id.teamLogo);

            if (activityType.equalsIgnoreCase("teams")) {
                if (isNewTeam) {
                    teamName.setText("Nuova squadra");
                    MyApplication.setDefaultTeamLogo(teamLogo, Color.BLACK, Color.WHITE);
                    MyApplication.setDefaultTeamShirt(teamImage, 1, Color.BLACK, Color.WHITE);
                } else {
                    teamName.setText(teamInfo.getAsString("name"));
                    // Stored colours have no '#', so it is added before parsing; "000000" becomes
                    // "#000000".
                    MyApplication.setDefaultTeamLogo(teamLogo, Color.parseColor("#" + teamInfo.getAsString("emblemprimarycolor")), Color.parseColor("#" + teamInfo.getAsString("emblemsecondarycolor")));
                    MyApplication.setDefaultTeamShirt(teamImage, teamInfo.getAsInteger("emblemtype"), Color.parseColor("#" + teamInfo.getAsString("emblemprimarycolor")), Color.parseColor("#" + teamInfo.getAsString("emblemsecondarycolor")));
                }
            } else {
                teamName.setText(teamInfo.getAsString("name"));
                // The generated white shirt is drawn first and stays in place until the remote
                // image replaces it.
                if (teamInfo.containsKey("shirt") && teamInfo.getAsString("shirt") != null) {
                    MyApplication.setDefaultTeamShirt(teamImage, 1, Color.WHITE, Color.WHITE);
                    ImageLoader.getInstance().displayImage(teamInfo.getAsString("shirt"), teamImage);
                } else {
                    MyApplication.setDefaultTeamShirt(teamImage, teamInfo.getAsInteger("emblemtype"), Color.parseColor("#" + teamInfo.getAsString("emblemprimarycolor")), Color.parseColor("#" + teamInfo.getAsString("emblemsecondarycolor")));
                }
                if (teamInfo.containsKey("team_logo") && teamInfo.getAsString("team_logo") != null) {
                    MyApplication.setDefaultTeamLogo(teamLogo, Color.parseColor("#" + teamInfo.getAsString("emblemprimarycolor")), Color.parseColor("#" + teamInfo.getAsString("emblemsecondarycolor")));
                    ImageLoader.getInstance().displayImage(teamInfo.getAsString("team_logo"), teamLogo, AppUtils.DISPLAY_OPTIONS);
                } else {
                    MyApplication.setDefaultTeamLogo(teamLogo, Color.parseColor("#" + teamInfo.getAsString("emblemprimarycolor")), Color.parseColor("#" + teamInfo.getAsString("emblemsecondarycolor")));
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Fills the average and latest score. In teams mode they come from the local lineup history;
     * in leagues mode they come from stats, and "-" is shown whenever no data is available.
     */
    private void updateScores() {
        TextView teamAvgScore = findViewById(R.id.teamAvgScore);
        TextView teamLatestScore = findViewById(R.id.teamLatestScore);

        if (activityType.equalsIgnoreCase("teams")) {
            if (isNewTeam) {
                teamAvgScore.setText("-");
                teamLatestScore.setText("-");
            } else {
                // Latest is taken from the last entry in the order the repository returns, and the
                // average from every entry.
                List<ContentValues> scores = TeamRepository.getLineupHistory(teamInfo.getAsInteger("id"));
                float totalScores = 0;
                float latestScore = 0;
                int count = 0;
                for (int z = 0; z < scores.size(); z++) {
                    final ContentValues score = scores.get(z);
                    count++;
                    latestScore = score.getAsFloat("total");
                    totalScores += latestScore;
                }
                if (count > 0) {
                    // Example with totals 70 and 74.5: the average is 144.5 / 2 = 72.25, shown as
                    // 72.3, and the latest is 74.5. "%.1f" uses the default locale, so the decimal
                    // separator can be a comma.
                    teamAvgScore.setText(String.format("%.1f", totalScores / count));
                    teamLatestScore.setText(String.format("%.1f", latestScore));
                } else {
                    teamAvgScore.setText("-");
                    teamLatestScore.setText("-");
                }
            }
        } else {
            // Any JSON error leaves both fields as "-" instead of a partial update.
            if (stats != null) {
                try {
                    if (stats.isNull("latest_score")) {
                        teamLatestScore.setText("-");
                    } else {
                        teamLatestScore.setText(stats.getString("latest_score"));
                    }

                    if (stats.isNull("avg")) {
                        teamAvgScore.setText("-");
                    } else {
                        teamAvgScore.setText(String.format("%.1f", stats.getDouble("avg")));
                    }
                } catch (JSONException e) {
                    teamAvgScore.setText("-");
                    teamLatestScore.setText("-");
                }
            } else {
                teamAvgScore.setText("-");
                teamLatestScore.setText("-");
            }
        }
    }

    /**
     * Handles three request codes. Code 2 comes from the league multi-selection picker and code 0
     * from the Quotazioni picker; each returns a map under "selectedPlayers", or is cancelled.
     * Code 1 comes from the logo customization screen and returns the team as a JSON string. Every
     * pick result clears isPickingPlayers and leaves the screen in edit mode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // Unchecked cast of the serialized map; the map replaces the whole selection, and
                // sortPlayersByRole must run before the refresh.
                selectedPlayers = (Map<String, ContentValues>) data.getSerializableExtra("selectedPlayers");
                editMode = true;
                isPickingPlayers = false;
                if (saveMenuItem != null)
                    saveMenuItem.setVisible(true);
                findViewById(R.id.addPlayer).setVisibility(View.VISIBLE);
                sortPlayersByRole();
                refreshPlayersList();
            } else if (resultCode == RESULT_CANCELED) {
                // A cancelled league pick reloads the squad from the server. The map is replaced
                // at once, while players and the list keep their contents until the response
                // arrives.
                editMode = true;
                isPickingPlayers = false;
                if (saveMenuItem != null)
                    saveMenuItem.setVisible(true);
                findViewById(R.id.addPlayer).setVisibility(View.VISIBLE);

                selectedPlayers = new HashMap<>();

                final Dialog loadingDialog = ProgressDialogs.show(TeamPlayersActivity.this, "Squadra", "Caricamento giocatori in corso...", true, false);

                // The same request and parsing appear in the code 0 branch and in onCreate. A
                // change to the response format has to be made in all three places.
                ApiClient.getTeamFullInfo(teamInfo.getAsLong("id"), new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // A failure with a plain string body is sent to the JSON overload with a
                        // null response. getString then throws, and the catch shows the generic
                        // message.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        // The response can arrive after the activity is gone; touching views or
                        // dialogs then is skipped.
                        if (isDestroyed()) {
                            return;
                        }
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        try {
                            // The server's "error_message" is shown when the body has one;
                            // otherwise the fallback text is shown.
                            ToastUtils.error(TeamPlayersActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                        } catch (Exception ex) {
                            ToastUtils.error(TeamPlayersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                        }
                        // A failed load closes the screen instead of leaving an empty squad.
                        TeamPlayersActivity.this.finish();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (isDestroyed()) {
                            return;
                        }
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        try {
                            // A missing "stats" throws before any player is read, so the old list
                            // stays on screen.
                            stats = response.getJSONObject("stats");
                            updateScores();

                            // Clears the map that this branch created, because a repeated load
                            // could otherwise mix squads.
                            selectedPlayers.clear();

                            JSONArray players = response.getJSONArray("players");
                            for (int i = 0; i < players.length(); i++) {
                                final JSONObject player = players.getJSONObject(i);
                                final ContentValues contentValues = new ContentValues();
                                contentValues.put("player", player.getString("player"));
                                contentValues.put("name", player.getString("name"));
                                contentValues.put("role", player.getString("role"));
                                contentValues.put("team", player.getString("team"));
                                contentValues.put("value", player.getInt("value"));
                                // Keyed by display name, so a later player with the same name
                                // overwrites an earlier one.
                                selectedPlayers.put(player.getString("name"), contentValues);
                            }

                            sortPlayersByRole();
                            refreshPlayersList();
                        } catch (JSONException e) {
                            Log.e("TeamPlayers", e.getMessage());
                        }

                    }
                });
            }
        } else if (requestCode == 1) {
            // Copies the customized look into teamInfo. Missing values fall back to emblem type 1,
            // primary "000000" and secondary "FFFFFF". An absent logo or shirt removes the stored
            // key, so updateTeamHeader goes back to the generated images.
            if (resultCode == RESULT_OK) {
                try {
                    // Any parse error skips the whole update, leaving teamInfo and the header
                    // unchanged.
                    JSONObject team = new JSONObject(data.getStringExtra("team"));
                    teamInfo.put("name", team.getString("team_name"));
                    teamInfo.put("emblemtype", team.isNull("emblem_type") ? 1 : team.getInt("emblem_type"));
                    teamInfo.put("emblemprimarycolor", team.isNull("primary_color") ? "000000" : team.getString("primary_color"));
                    teamInfo.put("emblemsecondarycolor", team.isNull("secondary_color") ? "FFFFFF" : team.getString("secondary_color"));
                    if (team.has("team_logo") && !team.isNull("team_logo")) {
                        teamInfo.put("team_logo", team.getString("team_logo"));
                    } else {
                        if (teamInfo.containsKey("team_logo")) {
                            teamInfo.remove("team_logo");
                        }
                    }
                    if (team.has("shirt") && !team.isNull("shirt")) {
                        // The shirt arrives as an object, and only its "shirt_url" is stored.
                        teamInfo.put("shirt", team.getJSONObject("shirt").getString("shirt_url"));
                    } else {
                        if (teamInfo.containsKey("shirt")) {
                            teamInfo.remove("shirt");
                        }
                    }
                    updateTeamHeader();
                } catch (Exception ignored) {
                }
            }
        } else if (requestCode == 0) {
            // Same handling as the code 2 result. On cancel, a server reload happens only in
            // leagues mode, so a cancelled teams pick keeps the current selection.
            if (resultCode == RESULT_OK) {
                selectedPlayers = (Map<String, ContentValues>) data.getSerializableExtra("selectedPlayers");
                sortPlayersByRole();
                editMode = true;
                isPickingPlayers = false;
                if (saveMenuItem != null)
                    saveMenuItem.setVisible(true);
                findViewById(R.id.addPlayer).setVisibility(View.VISIBLE);
                refreshPlayersList();
            } else if (resultCode == RESULT_CANCELED) {
                editMode = true;
                isPickingPlayers = false;
                if (saveMenuItem != null)
                    saveMenuItem.setVisible(true);
                findViewById(R.id.addPlayer).setVisibility(View.VISIBLE);
                if (activityType.equalsIgnoreCase("leagues")) {
                    selectedPlayers = new HashMap<>();

                    final Dialog loadingDialog = ProgressDialogs.show(TeamPlayersActivity.this, "Squadra", "Caricamento giocatori in corso...", true, false);

                    ApiClient.getTeamFullInfo(teamInfo.getAsLong("id"), new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                            if (isDestroyed()) {
                                return;
                            }
                            if (loadingDialog != null)
                                loadingDialog.dismiss();
                            try {
                                ToastUtils.error(TeamPlayersActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                            } catch (Exception ex) {
                                ToastUtils.error(TeamPlayersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                            }
                            TeamPlayersActivity.this.finish();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            if (isDestroyed()) {
                                return;
                            }
                            if (loadingDialog != null)
                                loadingDialog.dismiss();
                            try {
                                stats = response.getJSONObject("stats");
                                updateScores();

                                selectedPlayers.clear();

                                JSONArray players = response.getJSONArray("players");
                                for (int i = 0; i < players.length(); i++) {
                                    final JSONObject player = players.getJSONObject(i);
                                    final ContentValues contentValues = new ContentValues();
                                    contentValues.put("player", player.getString("player"));
                                    contentValues.put("name", player.getString("name"));
                                    contentValues.put("role", player.getString("role"));
                                    contentValues.put("team", player.getString("team"));
                                    contentValues.put("value", player.getInt("value"));
                                    selectedPlayers.put(player.getString("name"), contentValues);
                                }

                                sortPlayersByRole();
                                refreshPlayersList();
                            } catch (JSONException e) {
                                Log.e("TeamPlayers", e.getMessage());
                            }

                        }
                    });
                }
            }
        }
    }

    /**
     * Validates the mode and team, sets up the header for the mode, loads the squad from
     * TeamRepository in teams mode or from the server in leagues mode, and wires the add button.
     * It then starts the probable-lineup reads from the cache and the network. Each early finish()
     * returns before any view is filled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_players);

        // A missing extra keeps the static value from an earlier launch; only when neither exists
        // does the screen close.
        final String activity = getIntent().getStringExtra("type");
        if (activity != null) {
            activityType = activity;
        }

        if (activityType == null) {
            finish();
            return;
        }

        // Leagues mode needs a current league in MyApplication, or the screen closes.
        if (activityType.equalsIgnoreCase("leagues")) {
            leagueInfo = MyApplication.currentLeague;
            if (leagueInfo == null) {
                finish();
                return;
            }
        }

        // isNewTeam and editMode are reset only together with teamInfo. A new team starts in edit
        // mode, and any other team starts out of it.
        ContentValues team = getIntent().getParcelableExtra("teamInfo");
        if (team != null) {
            teamInfo = team;
            isNewTeam =  getIntent().getBooleanExtra("newTeam", false);
            editMode = isNewTeam;
        }

        if (teamInfo == null) {
            finish();
            return;
        }

        // A fresh list for this instance; sortPlayersByRole later clears and refills this same
        // object.
        players = new ArrayList<>();

        // The sets are created once per process and then reused by later instances.
        if (unavailablePlayers == null) {
            unavailablePlayers = new HashSet<>();
        }
        if (disqualifiedPlayers == null) {
            disqualifiedPlayers = new HashSet<>();
        }
        transferredPlayers = TeamRepository.getTransferredPlayerNames();

        TextView teamName = findViewById(R.id.teamName);
        TextView coachName = findViewById(R.id.coachName);
        ImageView teamImage = findViewById(R.id.teamImage);
        ImageView teamLogo = findViewById(R.id.teamLogo);
        ImageView coachImage = findViewById(R.id.coachImage);
        Button editTeamButton = findViewById(R.id.editTeamButton);
        TextView palmaresLabel = findViewById(R.id.palmaresLabel);
        TextView mediaLabel = findViewById(R.id.mediaLabel);
        TextView costoLabel = findViewById(R.id.costoLabel);
        TextView risultatoLabel = findViewById(R.id.risultatoLabel);
        TextView teamTotalValue = findViewById(R.id.teamTotalValue);
        TextView teamAvgScore = findViewById(R.id.teamAvgScore);
        TextView teamLatestScore = findViewById(R.id.teamLatestScore);
        LinearLayout palmaresLayout = findViewById(R.id.palmaresLayout);

        teamName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        coachName.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
        editTeamButton.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
        palmaresLabel.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
        mediaLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        costoLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        risultatoLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        teamTotalValue.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        teamAvgScore.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        teamLatestScore.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        // Teams mode hides the coach, the edit button and the palmares area, and fills the list at
        // once from local data.
        if (activityType.equalsIgnoreCase("teams")) {
            coachName.setVisibility(View.INVISIBLE);
            coachImage.setVisibility(View.INVISIBLE);
            editTeamButton.setVisibility(View.INVISIBLE);
            palmaresLayout.setVisibility(View.INVISIBLE);

            // A new team starts with an empty map, so refreshPlayersList shows only the empty
            // headers.
            if (isNewTeam) {
                setTitle("Seleziona Rosa");
                selectedPlayers = new HashMap<>();
                teamName.setText("Nuova squadra");
                MyApplication.setDefaultTeamLogo(teamLogo, Color.BLACK, Color.WHITE);
                MyApplication.setDefaultTeamShirt(teamImage, 1, Color.BLACK, Color.WHITE);
            } else {
                setTitle("Rosa \"" + teamInfo.getAsString("name") + "\"");
                // Local squad for this team id; it is sorted before the first refresh, because the
                // list and the counts come from sorting.
                selectedPlayers = TeamRepository.getTeamPlayersByName(teamInfo.getAsInteger("id"));
                sortPlayersByRole();
                teamName.setText(teamInfo.getAsString("name"));
                MyApplication.setDefaultTeamLogo(teamLogo, Color.parseColor("#" + teamInfo.getAsString("emblemprimarycolor")), Color.parseColor("#" + teamInfo.getAsString("emblemsecondarycolor")));
                MyApplication.setDefaultTeamShirt(teamImage, teamInfo.getAsInteger("emblemtype"), Color.parseColor("#" + teamInfo.getAsString("emblemprimarycolor")), Color.parseColor("#" + teamInfo.getAsString("emblemsecondarycolor")));
            }

            refreshPlayersList();
        } else {
            // Leagues mode fills the header from teamInfo and shows the budget where teams mode
            // shows the total value.
            setTitle("Rosa \"" + teamInfo.getAsString("name") + "\"");
            teamName.setText(teamInfo.getAsString("name"));
            coachName.setText(teamInfo.containsKey("coach") ? teamInfo.getAsString("coach") : "-");
            costoLabel.setText("Budget");
            // "budget" must be present, because "%d" cannot format a null Integer.
            teamTotalValue.setText(String.format("%d", teamInfo.getAsInteger("budget")));

            // A remote shirt gets a generated white placeholder first; otherwise the shirt is
            // generated from the emblem fields.
            if (teamInfo.containsKey("shirt") && teamInfo.getAsString("shirt") != null) {
                MyApplication.setDefaultTeamShirt(teamImage, 1, Color.WHITE, Color.WHITE);
                ImageLoader.getInstance().displayImage(teamInfo.getAsString("shirt"), teamImage);
            } else {
                MyApplication.setDefaultTeamShirt(teamImage, teamInfo.getAsInteger("emblemtype"), Color.parseColor("#" + teamInfo.getAsString("emblemprimarycolor")), Color.parseColor("#" + teamInfo.getAsString("emblemsecondarycolor")));
            }

            // A coach_pic key that is absent or null hides the image view.
            if (teamInfo.containsKey("coach_pic")) {
                String picUrl = teamInfo.getAsString("coach_pic");
                if (picUrl != null) {
                    ImageLoader.getInstance().displayImage(picUrl, coachImage);
                } else {
                    coachImage.setVisibility(View.INVISIBLE);
                }
            } else {
                coachImage.setVisibility(View.INVISIBLE);
            }

            if (teamInfo.containsKey("team_logo") && teamInfo.getAsString("team_logo") != null) {
                MyApplication.setDefaultTeamLogo(teamLogo, Color.parseColor("#" + teamInfo.getAsString("emblemprimarycolor")), Color.parseColor("#" + teamInfo.getAsString("emblemsecondarycolor")));
                ImageLoader.getInstance().displayImage(teamInfo.getAsString("team_logo"), teamLogo, AppUtils.DISPLAY_OPTIONS);
            } else {
                MyApplication.setDefaultTeamLogo(teamLogo, Color.parseColor("#" + teamInfo.getAsString("emblemprimarycolor")), Color.parseColor("#" + teamInfo.getAsString("emblemsecondarycolor")));
            }

            // Only the logged-in user whose email matches team_user_email keeps the edit button,
            // which opens customization with request code 1.
            if (SessionManager.getInstance().isLoggedIn() && SessionManager.getInstance().getEmail().equalsIgnoreCase(teamInfo.getAsString("team_user_email"))) {
                editTeamButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TeamPlayersActivity.this, LeagueCustomizeLogoActivity.class);
                        startActivityForResult(intent, 1);
                    }
                });
            } else {
                editTeamButton.setVisibility(View.GONE);
            }

            // Palmares opens only when a coach id is stored; otherwise its area is removed from
            // the layout.
            if (teamInfo.containsKey("coach_id") && teamInfo.getAsLong("coach_id") != null) {
                palmaresLayout.setClickable(true);
                palmaresLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent palmaresIntent = new Intent(TeamPlayersActivity.this, UserPalmaresNewActivity.class);
                        palmaresIntent.putExtra("user", teamInfo.getAsLong("coach_id"));
                        startActivity(palmaresIntent);
                    }
                });
            } else {
                palmaresLayout.setVisibility(View.GONE);
            }

            // Loads the squad only when no pick is pending. onActivityResult reloads it itself
            // after a cancelled pick.
            if (!isPickingPlayers) {
                selectedPlayers = new HashMap<>();

                final Dialog loadingDialog = ProgressDialogs.show(TeamPlayersActivity.this, "Squadra", "Caricamento giocatori in corso...", true, false);

                ApiClient.getTeamFullInfo(teamInfo.getAsLong("id"), new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        if (isDestroyed()) {
                            return;
                        }
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        try {
                            ToastUtils.error(TeamPlayersActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                        } catch (Exception ex) {
                            ToastUtils.error(TeamPlayersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                        }
                        TeamPlayersActivity.this.finish();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (isDestroyed()) {
                            return;
                        }
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        try {
                            stats = response.getJSONObject("stats");
                            updateScores();

                            selectedPlayers.clear();

                            JSONArray players = response.getJSONArray("players");
                            for (int i = 0; i < players.length(); i++) {
                                final JSONObject player = players.getJSONObject(i);
                                final ContentValues contentValues = new ContentValues();
                                contentValues.put("player", player.getString("player"));
                                contentValues.put("name", player.getString("name"));
                                contentValues.put("role", player.getString("role"));
                                contentValues.put("team", player.getString("team"));
                                contentValues.put("value", player.getInt("value"));
                                selectedPlayers.put(player.getString("name"), contentValues);
                            }

                            sortPlayersByRole();
                            refreshPlayersList();
                        } catch (JSONException e) {
                            Log.e("TeamPlayers", e.getMessage());
                        }

                    }
                });
            }
        }

        // The add button follows editMode, and menu actions toggle it later.
        FloatingActionButton fab = findViewById(R.id.addPlayer);
        if (editMode) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.INVISIBLE);
        }
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Teams mode opens the Quotazioni picker with the current selection and the
                // playmaker flag under request code 0. Leagues mode opens the multi-selection
                // picker under code 2 with custom values enabled.
                if (activityType.equalsIgnoreCase("teams")) {
                    Intent quotazioniIntent = new Intent(TeamPlayersActivity.this, QuotazioniActivity.class);
                    quotazioniIntent.putExtra("activity", "Team");
                    quotazioniIntent.putExtra("pick", true);
                    quotazioniIntent.putExtra("selectedPlayers", (HashMap<String, ContentValues>) selectedPlayers);
                    if (teamInfo.containsKey("playmaker") && teamInfo.getAsString("playmaker").equalsIgnoreCase("YES")) {
                        quotazioniIntent.putExtra("playmaker", "YES");
                    } else {
                        quotazioniIntent.putExtra("playmaker", "NO");
                    }
                    quotazioniIntent.putExtra("public_league", "NO");
                    // Set before launching, so onCreate will not reload the squad if it runs again
                    // before the result arrives.
                    isPickingPlayers = true;
                    startActivityForResult(quotazioniIntent, 0);
                } else {
                    Intent intent = new Intent(TeamPlayersActivity.this, LeaguePlayersMultiSelectionActivity.class);
                    intent.putExtra("selectedPlayers", (HashMap<String, ContentValues>) selectedPlayers);
                    intent.putExtra("customValues", "YES");
                    isPickingPlayers = true;
                    startActivityForResult(intent, 2);
                }
            }
        });

        // The cached lineups are shown straight away while the network request below runs. Both
        // reads are asynchronous and both call loadProbableLineups; cached data is skipped once the
        // network data has been shown. If the request fails, only the cached data is shown.
        try {
            // The read is attempted only when the key exists; any exception from the cache itself
            // is logged and ignored.
            if (CacheManager.contains("probabili")) {
                Log.d("Probabili", "Found cached probabili");
                CacheManager.getAsync("probabili", String.class, new CacheReadCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        // If the network data was applied first, the older cached copy is dropped.
                        if (probablesLoaded) {
                            return;
                        }
                        try {
                            JSONObject response = new JSONObject(s);
                            loadProbableLineups(response);
                        } catch (JSONException e) {
                            Log.e("Probabili", "Error parsing cache");
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.e("Probabili", "Error access cache");
                    }
                });
            }
        } catch (Exception e) {
            Log.e("Probabili", "Error access cache");
        }

        ApiClient.getProbableForm(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("Probabili", "Probabili formazioni " + statusCode);
                try {
                    loadProbableLineups(response);
                    // Set only after parsing succeeds, so a malformed response still lets the
                    // cached copy be shown.
                    probablesLoaded = true;
                    // Only a response that parsed successfully is cached, so the cache never holds
                    // data that failed here.
                    CacheManager.putAsync("probabili", response.toString(), new CacheWriteCallback() {
                        @Override
                        public void onSuccess() {
                            Log.d("Probabili", "Cached probabili");
                        }

                        @Override
                        public void onFailure(Exception e) {
                            Log.d("Probabili", "Failed caching probabili: " + e.getMessage());
                        }
                    });
                } catch (JSONException e) {
                    Log.e("Probabili", "Error parsing response");
                }
            }

            // Network failure is ignored; whatever the cache supplied stays on screen.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });

        // Any exception from the interstitial call is swallowed, so it cannot stop onCreate.
        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception ignored) {}

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("TeamPlayers");
    }

    /**
     * Shows or hides items by position, so it depends on the order of items in the team menu
     * resource. It stores the save item for later toggling.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.team, menu);
        // Without a mode the full menu is shown unchanged.
        if (activityType == null) {
            return true;
        }
        if (activityType.equalsIgnoreCase("teams")) {
            if (isNewTeam) {
                // For a new team, positions 1 through 8 are hidden and position 0 stays visible.
                for(int x = 1; x <= 8; x++) {
                    MenuItem item = menu.getItem(x);
                    item.setVisible(false);
                }
            } else {
                MenuItem saveItem = menu.getItem(0);
                saveItem.setVisible(editMode);
            }
        } else {
            // Leagues mode shows the save item only in edit mode, hides positions 2, 4 and 7, and
            // retitles position 6.
            MenuItem saveItem = menu.getItem(0);
            saveItem.setVisible(editMode);
            menu.getItem(2).setVisible(false);
            menu.getItem(4).setVisible(false);
            MenuItem customize = menu.getItem(6);
            customize.setTitle("Personalizza Squadra");
            menu.getItem(7).setVisible(false);
        }
        // Looked up by id rather than position, and used by later menu actions and pick results.
        saveMenuItem = menu.findItem(R.id.action_save);
        return true;
    }

    /**
     * Dispatches each menu action by mode and id. Save and edit in leagues mode check the current
     * user against teamInfo, while teams mode acts directly on local data. The remaining actions
     * open other screens or share the squad.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // League save is allowed for the admin, or for the owner when allow_squad_editing is
        // "YES". For anyone else nothing happens, and the action is still reported as handled.
        if (activityType.equalsIgnoreCase("leagues") && id == R.id.action_save) {
            try {
                boolean allow = false;
                // Any exception, such as a missing email or flag, is caught below and logged.
                if (SessionManager.getInstance().getEmail().equalsIgnoreCase(teamInfo.getAsString("admin_email"))) { // admin
                    allow = true;
                } else if (SessionManager.getInstance().getEmail().equalsIgnoreCase(teamInfo.getAsString("team_user_email")) && teamInfo.getAsString("allow_squad_editing").equalsIgnoreCase("YES")) {
                    allow = true;
                }
                if (allow) {
                    final Dialog savingDialog = ProgressDialogs.show(this, "Squadra", "Salvataggio Rosa in corso...", true, false);

                    // Sends players, the list after deletions, not selectedPlayers. A failure
                    // keeps edit mode on so the user can try again.
                    ApiClient.updatePlayers(teamInfo.getAsLong("id"), players, null, new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                            if (isDestroyed()) {
                                return;
                            }
                            if (savingDialog != null)
                                savingDialog.dismiss();

                            try {
                                ToastUtils.error(TeamPlayersActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                            } catch (Exception ex) {
                                ToastUtils.error(TeamPlayersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            if (isDestroyed()) {
                                return;
                            }
                            if (savingDialog != null)
                                savingDialog.dismiss();
                            // On success, edit mode ends and the list is rebuilt from
                            // selectedPlayers, so header counts that went stale after deletions
                            // are corrected.
                            editMode = false;
                            sortPlayersByRole();
                            refreshPlayersList();
                            saveMenuItem.setVisible(false);
                            findViewById(R.id.addPlayer).setVisibility(View.INVISIBLE);
                        }
                    });
                }
            } catch (Exception e) {
                Log.e("TeamPlayers", "Error parsing league info: " + e.getMessage());
            }
            return true;
        }

        // Teams mode saves locally. A new team is inserted first, its returned id receives the
        // players, and the screen closes.
        if (activityType.equalsIgnoreCase("teams") && id == R.id.action_save) {
            if (isNewTeam) {
                TeamRepository.saveTeamPlayers(TeamRepository.insertTeam(teamInfo), players);
                finish();
                AnalyticsHelper.logEvent("CreatedTeam");
            } else {
                TeamRepository.saveTeamPlayers(teamInfo.getAsInteger("id"), players);
                editMode = false;
                sortPlayersByRole();
                refreshPlayersList();
                saveMenuItem.setVisible(false);
                findViewById(R.id.addPlayer).setVisibility(View.INVISIBLE);
            }
            // Called after either kind of local save.
            MyApplication.updateNotificationTopics();
            return true;
        }

        // Edit permission follows the same rule as saving. Anyone else gets a warning toast.
        if (activityType.equalsIgnoreCase("leagues") && id == R.id.action_edit) {
            try {
                if (SessionManager.getInstance().getEmail().equalsIgnoreCase(teamInfo.getAsString("admin_email"))) { // admin
                    editMode = true;
                    refreshPlayersList();
                    saveMenuItem.setVisible(true);
                    findViewById(R.id.addPlayer).setVisibility(View.VISIBLE);
                } else {
                    if (SessionManager.getInstance().getEmail().equalsIgnoreCase(teamInfo.getAsString("team_user_email")) && teamInfo.getAsString("allow_squad_editing").equalsIgnoreCase("YES")) {
                        editMode = true;
                        refreshPlayersList();
                        saveMenuItem.setVisible(true);
                        findViewById(R.id.addPlayer).setVisibility(View.VISIBLE);
                    } else {
                        ToastUtils.warning(TeamPlayersActivity.this, "Solo l'admin e' autorizzato a modificare le rose", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                Log.e("TeamPlayers", "Error parsing league info: " + e.getMessage());
            }
            return true;
        }

        // Local teams can always be edited; the refresh shows the delete buttons.
        if (activityType.equalsIgnoreCase("teams") && id == R.id.action_edit) {
            editMode = true;
            refreshPlayersList();
            saveMenuItem.setVisible(true);
            findViewById(R.id.addPlayer).setVisibility(View.VISIBLE);
            return true;
        }

        // Builds a plain-text list with one "(role) name" line for each player, in display order,
        // plus a fixed footer line. It opens the share chooser and also passes the text to
        // copyShareText.
        if (id == R.id.action_share) {
            String message = "Squadra: " + teamInfo.getAsString("name") + ":\n\n";
            for(ContentValues player : players) {
                message += "(" + player.getAsString("role") + ") " + player.getAsString("name") + "\n";
            }
            message += "\nvia SquadraApp http://www.squadraapp.example";

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Condividi"));

            MyApplication.copyShareText(message, this);

            AnalyticsHelper.logEvent("SharedTeamPlayers");

            return true;
        }

        // Customization is allowed only for the logged-in owner. Its result comes back as request
        // code 1.
        if (activityType.equalsIgnoreCase("leagues") && id == R.id.action_settings) {
            if (SessionManager.getInstance().isLoggedIn() && SessionManager.getInstance().getEmail().equalsIgnoreCase(teamInfo.getAsString("team_user_email"))) {
                Intent intent = new Intent(TeamPlayersActivity.this, LeagueCustomizeLogoActivity.class);
                startActivityForResult(intent, 1);
            } else {
                ToastUtils.warning(TeamPlayersActivity.this, "Solo il fantallenatore di questa squadra puo' personalizzarla", Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        // Local team settings open without waiting for a result. The header is redrawn from
        // teamInfo in onResume when this screen returns.
        if (activityType.equalsIgnoreCase("teams") && id == R.id.action_settings) {
            Intent intent = new Intent(TeamPlayersActivity.this, CreateTeamActivity.class);
            intent.putExtra("newTeam", false);
            intent.putExtra("teamInfo", teamInfo);
            startActivity(intent);
            return true;
        }

        if (activityType.equalsIgnoreCase("teams") && id == R.id.action_lineup) {
            Intent intent = new Intent(TeamPlayersActivity.this, TeamLineupsActivity.class);
            intent.putExtra("teamInfo", teamInfo);
            // The cast holds because players is always an ArrayList. The list is passed as
            // parcelables together with teamInfo.
            intent.putParcelableArrayListExtra("players", (ArrayList<? extends Parcelable>) players);
            startActivity(intent);
            return true;
        }

        // Stats and top/flop are available in both modes and receive the same team and list
        // extras.
        if (id == R.id.action_stats) {
            Intent intent = new Intent(TeamPlayersActivity.this, TeamStatsActivity.class);
            intent.putExtra("teamInfo", teamInfo);
            intent.putParcelableArrayListExtra("players", (ArrayList<? extends Parcelable>) players);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_topandflop) {
            Intent intent = new Intent(TeamPlayersActivity.this, TeamTopFlopActivity.class);
            intent.putExtra("teamInfo", teamInfo);
            intent.putParcelableArrayListExtra("players", (ArrayList<? extends Parcelable>) players);
            startActivity(intent);
            return true;
        }

        if (activityType.equalsIgnoreCase("teams") && id == R.id.action_scores) {
            Intent intent = new Intent(TeamPlayersActivity.this, TeamResultsActivity.class);
            intent.putExtra("teamInfo", teamInfo);
            intent.putParcelableArrayListExtra("players", (ArrayList<? extends Parcelable>) players);
            startActivity(intent);
            return true;
        }

        // Rankings open with no extras and only in teams mode.
        if (activityType.equalsIgnoreCase("teams") && id == R.id.action_ranking) {
            Intent intent = new Intent(TeamPlayersActivity.this, TeamRankingsActivity.class);
            startActivity(intent);
            return true;
        }

        // Ids this method does not handle, and actions that do not apply to the current mode, fall
        // through to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes the scores and header each time the screen returns, so changes made in other
     * screens, such as new lineup totals or a customized look, appear without recreating it.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateScores();
        updateTeamHeader();
    }
}
