/*
 * Drives the screen where a fantasy team's lineup for one matchday is built, edited, suggested and
 * saved. onCreate reads the team, roster and any saved lineup from the intent into static fields,
 * builds the formation and bench lists, and starts cached and network loads of probable lineups
 * and player scores. applyLineups fills the shared probability and availability tables, and every
 * change to starters, bench, formation or captain ends in updateFieldFragment and a bench refresh.
 * Static entry points let the separate listener classes reach private steps, and saveLineup turns
 * the chosen names back into roster entries for the server.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import toast.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most lineup inputs are static, so they outlive one instance and are shared by every instance of
 * this screen; onCreate overwrites them only when the intent carries a team.
 */
public class CreateTeamLineupActivity extends MyBaseActivity {

    /**
     * Compared with "leagues" ignoring case; that value turns on competitions, the captain mark
     * and the per-role picker limits.
     */
    static String lineupType;
    /**
     * Taken from MyApplication.currentLeague; read keys are "competitions" and "options" (sources,
     * mod_captain, nGoalkeepers, nDefenders, nMidfielders, nAttackers).
     */
    static JSONObject leagueOptions;

    /**
     * Keys read from it are id, length_bench, sources and the YES/NO flags that add formations.
     */
    static ContentValues teamInfo;
    /**
     * Roster entries, each read for "name", "role" and "team"; names are matched ignoring case.
     */
    static List<ContentValues> teamPlayers;
    static boolean newLineup;
    /**
     * Saved lineup header and its players; lineupPlayers lists starters in its first eleven
     * entries and bench players after them.
     */
    static ContentValues lineupInfo;
    private static List<ContentValues> lineupPlayers;
    private static boolean admin;
    /**
     * day is the matchday being edited and currentDay the one the server last reported; when they
     * differ, probabilities are hidden and the vice button is off.
     */
    static int day;
    static int currentDay;

    /**
     * starters always has eleven slots and bench has length_bench slots (eleven if unset); an
     * empty slot holds null, so both lists keep their size.
     */
    List<String> starters;
    List<String> bench;
    String captain;
    /**
     * Dash-separated counts such as "4-4-2", shown by the field and highlighted in the formation
     * strip.
     */
    String formation;
    List<String> formations;
    /**
     * Results of PlayerSourceFilter for the sources configured for the league or team.
     */
    Map<String, ContentValues> playersFirstSource;
    Map<String, ContentValues> playersSecondSource;

    BenchAdapter benchAdapter;
    FormationAdapter formationAdapter;
    /**
     * Keeps a second picker dialog from opening while one is already shown.
     */
    boolean pickerOpen;

    /**
     * competitions holds those whose rounds list this day and team, selectedCompetition is the
     * spinner's choice, and savedCompetitions supplies the ids sent on save.
     */
    List<JSONObject> competitions;
    JSONObject selectedCompetition;
    List<JSONObject> savedCompetitions;

    /**
     * Image used by onRequestPermissionsResult; nothing is shared while it is null.
     */
    Bitmap lineupBitmap;

    /**
     * Player name to probability of playing, from the probable lineups; 100 counts as certain and
     * 0 or less as not expected.
     */
    static Map<String, Integer> playerProbs;

    /**
     * Club name to a map with "opponent" and "type" (HOME or AWAY) for the current matchday.
     */
    static Map<String, Map<String, String>> lineupsByTeam;

    /**
     * Replaced by each storeStats call; its insertion order is the order recommendLineup tries
     * players in.
     */
    static Map<String, JSONObject> statsByPlayer;
    static Set<String> disqualifiedPlayers;

    /**
     * Per-player data handed to StatsDialog when advanced stats are opened.
     */
    static Map<String, JSONObject> playerStats;
    static Set<String> unavailablePlayers;

    /**
     * Together with the advanced-stats purchase, hides the unlock button in the player picker.
     */
    boolean premium;

    /**
     * Static so code outside this instance can reach the loaded ad; createdAd remembers which ad
     * this instance made.
     */
    static InterstitialAd interstitialAd;
    private InterstitialAd createdAd;
    // Set once the network answers, so a cache read answering later does not replace its data.
    boolean probabiliLoaded, playersScoresLoaded;

    /**
     * Enabled only once the lineup can be saved: an existing lineup or a complete suggestion.
     */
    ImageButton saveButton;
    private android.widget.ImageButton viceButton;

    /**
     * Opens the stats dialog for one player with the entry held in playerStats, which may be
     * absent for that name.
     */
    final void openAdvancedStats(String playerName) {

        AnalyticsHelper.logEvent("OpenAdvancedStats");

        Dialog dialog = new StatsDialog(this, playerStats.get(playerName));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

    }

    // The screen a view of it belongs to, for the adapters' listener classes, which get only the
    // adapter; null for a view of another screen.
    static CreateTeamLineupActivity from(android.view.View view) {
        // Walks down the ContextWrapper chain, because a view's context can be a wrapper around
        // the activity rather than the activity itself.
        Context context = view.getContext();
        while (context instanceof android.content.ContextWrapper) {
            if (context instanceof CreateTeamLineupActivity)
                return (CreateTeamLineupActivity) context;
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    // Entry point for the listener classes, which cannot reach the private method
    static void startStatsLoading(CreateTeamLineupActivity activity, String playerName) {
        activity.loadStats(playerName);
    }

    /**
     * Shows a blocking progress dialog and asks the server for stats of this one player;
     * PlayersStatsCallback gets the dialog so it can close it when the answer arrives.
     */
    private void loadStats(String playerName) {

        Dialog progress = ProgressDialogs.show(this, "STATISTICHE", "Caricamento in corso...", true, false);

        List<String> playersToLoad = Collections.singletonList(playerName);

        ApiClient.fetchPlayersStats(playersToLoad, new PlayersStatsCallback(this, progress, playerName));

    }

    // Entry point for the listener classes, which cannot reach the private method
    static void storeStatsFrom(CreateTeamLineupActivity activity, JSONArray data) {
        activity.storeStats(data);
    }

    /**
     * Creates the map on first use and otherwise empties it, so only the latest answer is kept; an
     * element without a "player" string is skipped, and a repeated name keeps its first position
     * but takes the later value.
     */
    private void storeStats(JSONArray data) {

        if(statsByPlayer == null)
            statsByPlayer = new LinkedHashMap<>();
        else
            statsByPlayer.clear();

        for(int i = 0; i < data.length(); i++) {
            try {
                JSONObject playerStats = data.getJSONObject(i);
                statsByPlayer.put(playerStats.getString("player"), playerStats);
            }
            catch (JSONException e) {}
        }

    }

    /**
     * Builds an eleven from statsByPlayer in its stored order, taking only roster players with a
     * known probability, then fills the field and clears the bench.
     */
    final void recommendLineup() {

        // Stats are needed to rank candidates; without any answer, nothing is changed.
        if(statsByPlayer == null) {
            ToastUtils.error(this, "Non e' stato possibile recuperare le statistiche dal server. Verificare che la connessione sia funzionante.", Toast.LENGTH_LONG).show();
            return;
        }

        // Get player roles from team
        Map<String, String> playerRoles = new HashMap<>();
        for(ContentValues player : teamPlayers) {
            playerRoles.put(player.getAsString("name"), player.getAsString("role"));
        }

        List<String> possibleGoalkeepers = new ArrayList<>();
        List<String> possibleDefenders = new ArrayList<>();
        List<String> possibleMidfielders = new ArrayList<>();
        List<String> possibleWingers = new ArrayList<>();
        List<String> possibleAttackers = new ArrayList<>();

        int foundGoalkeepers = 0;
        int foundDefenders = 0;
        int foundMidfielders = 0;
        int foundWingers = 0;
        int foundAttackers = 0;

        // Counts down as players are taken; reaching zero means a full eleven was found.
        int remainingSpots = 11;

        for(String playerName : statsByPlayer.keySet()) {

            // Players outside the roster or missing from the probable lineups are never suggested.
            if(!playerRoles.containsKey(playerName) || !playerProbs.containsKey(playerName))
                continue;

            String role = playerRoles.get(playerName);

            // At most one goalkeeper is taken.
            if(role.equalsIgnoreCase("P")) {
                if(foundGoalkeepers < 1) {
                    possibleGoalkeepers.add(playerName);
                    remainingSpots--;
                    foundGoalkeepers++;
                }
            }
            else if(role.equalsIgnoreCase("D")) {
                // Up to five defenders, but only while enough spots stay free for the
                // still-missing goalkeeper, three midfield players and one attacker; with none
                // found, 11 free spots must exceed 5.
                if(foundDefenders < 5) {
                    if(remainingSpots > 4 + (1 - Math.min(foundGoalkeepers, 1))
                            - Math.min(foundMidfielders + foundWingers, 3)
                            - Math.min(foundAttackers, 1)) {
                        possibleDefenders.add(playerName);
                        remainingSpots--;
                        foundDefenders++;
                    }
                }
            }
            else if(role.equalsIgnoreCase("C")) {
                // Midfielders (C) and wingers (T) share a cap of five, and each must leave room
                // for a goalkeeper, three defenders and one attacker.
                if(foundMidfielders + foundWingers < 5) {
                    if(remainingSpots > 4 + (1 - Math.min(foundGoalkeepers, 1))
                            - Math.min(foundDefenders, 3)
                            - Math.min(foundAttackers, 1)) {
                        possibleMidfielders.add(playerName);
                        remainingSpots--;
                        foundMidfielders++;
                    }
                }
            }
            else if(role.equalsIgnoreCase("T")) {
                if(foundMidfielders + foundWingers < 5) {
                    if(remainingSpots > 4 + (1 - Math.min(foundGoalkeepers, 1))
                            - Math.min(foundDefenders, 3)
                            - Math.min(foundAttackers, 1)) {
                        possibleWingers.add(playerName);
                        remainingSpots--;
                        foundWingers++;
                    }
                }
            }
            else if(role.equalsIgnoreCase("A")) {
                // Up to three attackers, keeping room for a goalkeeper, three defenders and three
                // midfield players; with nothing found yet, 11 > 6 + 1 so the first attacker is
                // taken.
                if(foundAttackers < 3) {
                    if(remainingSpots > 6 + (1 - Math.min(foundGoalkeepers, 1))
                            - Math.min(foundMidfielders + foundWingers, 3)
                            - Math.min(foundDefenders, 3)) {
                        possibleAttackers.add(playerName);
                        remainingSpots--;
                        foundAttackers++;
                    }
                }
            }

            // Stops at the first full eleven, so later players in the stats order are never
            // considered.
            if(remainingSpots == 0)
                break;

        }

        if(remainingSpots == 0) {

            // Bench size is read the same way as in onCreate, so the clearing loop covers exactly
            // the slots bench holds.
            int benchLength = 11;
            if(teamInfo.containsKey("length_bench"))
                benchLength = Integer.valueOf(teamInfo.getAsString("length_bench"));

            // Set formation
            formation = String.format("%d-%d-%d", foundDefenders, foundMidfielders + foundWingers, foundAttackers);
            formationAdapter.notifyDataSetChanged();

            // Add players to the field
            for(int i = 0; i < 11; i++) {
                if(i < foundGoalkeepers) {
                    starters.set(i, possibleGoalkeepers.get(i));
                }
                else if(i < foundGoalkeepers + foundDefenders) {
                    starters.set(i, possibleDefenders.get(i - foundGoalkeepers));
                }
                else if(i < foundGoalkeepers + foundDefenders + foundMidfielders) {
                    starters.set(i, possibleMidfielders.get(i - foundGoalkeepers - foundDefenders));
                }
                else if(i < foundGoalkeepers + foundDefenders + foundMidfielders + foundWingers) {
                    starters.set(i, possibleWingers.get(i - foundGoalkeepers - foundDefenders - foundMidfielders));
                }
                else {
                    starters.set(i, possibleAttackers.get(i - foundGoalkeepers - foundDefenders - foundMidfielders - foundWingers));
                }
            }

            // Clear bench
            for(int i = 0; i < benchLength; i++)
                bench.set(i, null);

            updateFieldFragment();
            benchAdapter.notifyDataSetChanged();
            // A suggested eleven is complete, so saving is allowed even for a new lineup.
            saveButton.setEnabled(true);
            saveButton.setColorFilter(androidx.core.content.ContextCompat.getColor(this, saveButton.isEnabled()? R.color.colorPrimary : R.color.bluegrey));
        }
        else {
            // Fewer than eleven players met the role limits, so the current lineup is left as it
            // was.
            ToastUtils.error(this, "Siamo spiacenti ma non ci sono abbastanza calciatori disponibili per poter elaborare la formazione", Toast.LENGTH_SHORT).show();
        }

        AnalyticsHelper.logEvent("RecommendedLineup");

    }

    /**
     * Gives up and closes the screen when it has no lineup type, no league for a league lineup, or
     * no team or roster.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_team_lineup);

        // A missing "type" extra keeps the type from an earlier instance.
        String newLineupType = getIntent().getStringExtra("type");
        if(newLineupType != null)
            lineupType = newLineupType;

        if(lineupType == null) {
            finish();
            return;
        }

        if(lineupType.equalsIgnoreCase("leagues")) {
            leagueOptions = MyApplication.currentLeague;

            if(leagueOptions == null) {
                finish();
                return;
            }
        }

        // The other inputs are replaced only together with teamInfo; without it the values left by
        // an earlier instance are used.
        ContentValues newTeamInfo = getIntent().getParcelableExtra("teamInfo");
        if(newTeamInfo != null) {
            teamInfo = newTeamInfo;
            teamPlayers = getIntent().getParcelableArrayListExtra("teamPlayers");
            lineupInfo = getIntent().getParcelableExtra("lineupInfo");
            lineupPlayers = getIntent().getParcelableArrayListExtra("lineupPlayers");
            newLineup = getIntent().getBooleanExtra("newLineup", true);
            day = getIntent().getIntExtra("day", 0);

            admin = getIntent().getBooleanExtra("admin", false);

        }

        if(teamInfo == null || teamPlayers == null) {
            finish();
            return;
        }

        // Shared tables are created once and then reused and cleared by later loads rather than
        // replaced.
        if(playerProbs == null)
            playerProbs = new HashMap<>();

        if(lineupsByTeam == null)
            lineupsByTeam = new HashMap<>();

        if(playerStats == null)
            playerStats = new HashMap<>();

        if(unavailablePlayers == null)
            unavailablePlayers = new HashSet<>();

        if(disqualifiedPlayers == null)
            disqualifiedPlayers = new HashSet<>();

        // Slots start as null, and the bench takes length_bench slots, so a value of 7 gives seven
        // empty bench cells.
        starters = new ArrayList<>();
        bench = new ArrayList<>();
        for(int i = 0; i < 11; i++){
            starters.add(null);
        }
        int benchLength = 11;
        if(teamInfo.containsKey("length_bench"))
            benchLength = Integer.valueOf(teamInfo.getAsString("length_bench"));
        for(int i = 0; i < benchLength; i++){
            bench.add(null);
        }

        // Only league lineups pick competitions; other types hide the selector.
        if(lineupType.equalsIgnoreCase("leagues")) {

            competitions = new ArrayList<>();

            savedCompetitions = new ArrayList<>();

            try {

                JSONArray competitionsInfo = leagueOptions.getJSONArray("competitions");
                // Day and team id are formatted with the US locale so they compare with the plain
                // digit strings in the league data.
                String dayStr = String.format(java.util.Locale.US, "%d", day);
                String teamStr = String.format(java.util.Locale.US, "%d", teamInfo.getAsLong("id"));

                for(int i = 0; i < competitionsInfo.length(); i++) {

                    JSONObject competition = competitionsInfo.getJSONObject(i);
                    JSONArray roundsInfo = competition.getJSONArray("rounds");

                    boolean found = false;
                    // A competition is kept if any of its rounds lists both this day and this
                    // team; rounds whose "teams" is null are ignored.
                    for(int j = 0; j < roundsInfo.length(); j++) {
                        JSONObject round = roundsInfo.getJSONObject(j);

                        boolean containsDay = false;
                        boolean containsTeam = false;

                        if(!round.isNull("teams")) {
                            JSONArray days = round.getJSONArray("days");
                            JSONArray teams = round.getJSONArray("teams");

                            for(int k = 0; k < days.length(); k++) {
                                if(days.getString(k).equalsIgnoreCase(dayStr)) {
                                    containsDay = true;
                                    break;
                                }
                            }

                            for(int k = 0; k < teams.length(); k++) {
                                if(teams.getString(k).equalsIgnoreCase(teamStr)) {
                                    containsTeam = true;
                                    break;
                                }
                            }
                        }

                        if(containsDay && containsTeam) {
                            found = true;
                            break;
                        }

                    }

                    if(found) {
                        competitions.add(competition);
                    }

                }

            }
            catch (JSONException e) {}

            // With no matching competition, a "Punti" entry with id 0 stands in, so
            // selectedCompetition and the spinner always have a first item.
            if(competitions.size() == 0) {
                try {
                    JSONObject puntiComp = new JSONObject();
                    puntiComp.put("id", 0L);
                    puntiComp.put("name", "Punti");
                    competitions.add(puntiComp);
                } catch (JSONException e) { }
            }

            selectedCompetition = competitions.get(0);

            List<String> competitionNames = new ArrayList<>();
            for(JSONObject competition : competitions) {
                try {
                    competitionNames.add(competition.getString("name"));
                } catch (JSONException e) {}
            }

            Spinner competitionSpinner = (Spinner)findViewById(R.id.competitionSpinner);
            competitionSpinner.setAdapter(new StyledSpinnerAdapter<>(this, android.R.layout.simple_spinner_item, competitionNames));
            competitionSpinner.setOnItemSelectedListener(new CompetitionSelectedListener(this));
            competitionSpinner.setSelection(0);

        }
        else {
            findViewById(R.id.competitionSelection).setVisibility(View.GONE);
        }

        // A new lineup starts from "4-4-2" with empty slots; a saved one restores its formation
        // and players.
        if(newLineup) {
            formation = "4-4-2";
        }
        else {
            formation = lineupInfo.getAsString("formation");

            for(int i = 0; i < lineupPlayers.size(); i++) {
                // The first eleven saved players are starters; the rest go to the bench in order,
                // and any beyond the bench size are dropped.
                if(i < 11) {
                    starters.set(i, lineupPlayers.get(i).getAsString("player"));
                }
                else if(bench.size() > i - 11) {
                    bench.set(i - 11, lineupPlayers.get(i).getAsString("player"));
                }
            }

        }

        // League sources come from the league options; if they cannot be read, "corriere" alone is
        // used.
        if(lineupType.equalsIgnoreCase("leagues")) {
            try {
                List<String> sources = Arrays.asList(leagueOptions.getJSONObject("options").getString("sources").split(","));
                playersFirstSource = PlayerSourceFilter.filterFirstSource(teamPlayers, sources);
                playersSecondSource = PlayerSourceFilter.filterSecondSource(teamPlayers, sources);
            }
            catch(JSONException ex) {
                List<String> sources = Arrays.asList("corriere");
                playersFirstSource = PlayerSourceFilter.filterFirstSource(teamPlayers, sources);
                playersSecondSource = PlayerSourceFilter.filterSecondSource(teamPlayers, sources);
            }
        }
        else {
            List<String> sources = Arrays.asList(teamInfo.getAsString("sources").split(","));
            playersFirstSource = PlayerSourceFilter.filterFirstSource(teamPlayers, sources);
            playersSecondSource = PlayerSourceFilter.filterSecondSource(teamPlayers, sources);
        }


        // Seven base formations, extended by each YES flag on the team; the playmaker flag adds
        // ten four-part formations.
        formations = new ArrayList<>(Arrays.asList("4-4-2", "3-4-3", "4-3-3", "3-5-2", "5-3-2", "4-5-1", "5-4-1"));
        if(teamInfo.containsKey("mod334") && teamInfo.getAsString("mod334").equalsIgnoreCase("YES")) {
            formations.add("3-3-4");
        }
        if(teamInfo.containsKey("mod424") && teamInfo.getAsString("mod424").equalsIgnoreCase("YES")) {
            formations.add("4-2-4");
        }
        if(teamInfo.containsKey("mod361") && teamInfo.getAsString("mod361").equalsIgnoreCase("YES")) {
            formations.add("3-6-1");
        }
        if(teamInfo.containsKey("playmaker") && teamInfo.getAsString("playmaker").equalsIgnoreCase("YES")) {
            formations.add("4-1-4-1");
            formations.add("4-2-2-2");
            formations.add("4-2-3-1");
            formations.add("4-3-2-1");
            formations.add("4-3-1-2");
            formations.add("4-4-1-1");
            formations.add("3-4-2-1");
            formations.add("3-4-1-2");
            formations.add("3-5-1-1");
            formations.add("5-3-1-1");
        }

        TextView benchHeader = (TextView) findViewById(R.id.benchHeader);
        benchHeader.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        ImageButton closeButton = (ImageButton) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new CloseButtonListener(this));

        saveButton = (ImageButton) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new SaveButtonListener(this));

        ImageButton precButton = (ImageButton) findViewById(R.id.precButton);
        precButton.setOnClickListener(new PrecButtonListener(this));

        viceButton = (ImageButton) findViewById(R.id.viceButton);
        viceButton.setOnClickListener(new ViceButtonListener(this));

        ImageButton resetButton = (ImageButton) findViewById(R.id.resetButton);
        resetButton.setOnClickListener(new ResetButtonListener(this));

        ImageButton shareButton = (ImageButton)findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new ShareButtonListener(this));

        // A new lineup cannot be saved until it is changed or suggested; colour follows the
        // enabled state.
        saveButton.setEnabled(!newLineup);
        saveButton.setColorFilter(androidx.core.content.ContextCompat.getColor(CreateTeamLineupActivity.this, saveButton.isEnabled()? R.color.colorPrimary : R.color.bluegrey));

        // The vice button only works for the matchday the server reports as current, and
        // applyLineups reapplies this once currentDay arrives.
        viceButton.setEnabled(currentDay == day);
        viceButton.setColorFilter(androidx.core.content.ContextCompat.getColor(CreateTeamLineupActivity.this, viceButton.isEnabled()? R.color.colorPrimary : R.color.bluegrey));

        formationAdapter = new FormationAdapter();

        RecyclerView formationRecyclerView = (RecyclerView) findViewById(R.id.formationList);
        LinearLayoutManager formationLayoutManager = new LinearLayoutManager(this);
        formationLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        formationRecyclerView.setLayoutManager(formationLayoutManager);
        formationRecyclerView.setAdapter(formationAdapter);

        benchAdapter = new BenchAdapter();

        RecyclerView benchRecyclerView = (RecyclerView) findViewById(R.id.benchList);
        LinearLayoutManager benchLayoutManager = new LinearLayoutManager(this);
        benchLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        benchRecyclerView.setLayoutManager(benchLayoutManager);
        benchRecyclerView.setAdapter(benchAdapter);

        // The first refresh runs before captain is assigned, so the captain mark appears from the
        // next refresh onward.
        updateFieldFragment();

        FieldFragment fieldFragment = (FieldFragment)getSupportFragmentManager().findFragmentById(R.id.fieldFragment);

        fieldFragment.setListener(new FieldPlayerClickListener(this));

        // Only a saved league lineup carries a captain.
        if(lineupType.equalsIgnoreCase("leagues") && !newLineup) {
            captain = lineupInfo.getAsString("captain");
        }
        else {
            captain = null;
        }

        try {
            // A cached copy is read in parallel with the network request below; the loaded flags
            // keep a slower cache answer from overwriting network data.
            if(cache.CacheManager.contains("probabili")) {
                Log.d("Probabili", "Found cached probabili");
                cache.CacheManager.getAsync("probabili", String.class, new CachedProbabiliCallback(this));
            }
        }
        catch(Exception e) {
            Log.e("Probabili", "Error access cache");
        }

        ApiClient.fetchProbabili(new ProbabiliListener(this));

        try {
            if(cache.CacheManager.contains("players_scores")) {
                Log.d("PlayersScores", "Found cached players scores");
                cache.CacheManager.getAsync("players_scores", String.class, new CachedPlayersScoresCallback(this));
            }
        }
        catch(Exception e) {
            Log.e("PlayersScores", "Error access cache");
        }

        ApiClient.fetchPlayersScores(new PlayersScoresListener(this));


        // Show ads
        if(!MyApplication.isProductPurchased("remove_ads_2020")) {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
            long lastShownAdTime = sharedPreferences.getLong("lastShownAd", 0);
            if(System.currentTimeMillis() - lastShownAdTime >= 120000) {

                Log.d("Ads", "Showing interstitial in create team lineup");

                interstitialAd = new InterstitialAd(this);
                // Kept per instance so onDestroy clears the static ad only if it is still the one
                // this instance made.
                createdAd = interstitialAd;
                interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                interstitialAd.setAdListener(new InterstitialAdListener(this));

                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);

            }
            else {
                Log.d("Ads", "Not showing interstitial in create team lineup");
            }

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Another instance may have replaced the static ad, in which case that newer ad is left in
        // place.
        if(createdAd != null && interstitialAd == createdAd)
            interstitialAd = null;
        createdAd = null;
    }

    /**
     * Asks the server for the saved lineup of this team, day and selected competition;
     * LineupLoadCallback gets the progress dialog to close.
     */
    final void loadLineup() {

        Dialog progress = ProgressDialogs.show(this, "Formazione", "Caricamento formazione in corso...", true, false);

        // If the selected competition has no readable id, no request is sent.
        try {
            ApiClient.loadLineup(
                    teamInfo.getAsLong("id"),
                    day,
                    selectedCompetition.getLong("id"),
                new LineupLoadCallback(this, progress));
        }
        catch(JSONException ex) { }

    }

    /**
     * Maps the chosen names back to roster entries and sends them with the formation, captain and
     * competitions.
     */
    final void saveLineup() {

        // Look up the infos of the chosen players
        List<ContentValues> starterInfos = new ArrayList<>();
        List<ContentValues> benchInfos = new ArrayList<>();

        // equalsIgnoreCase returns false for a null name, so empty starter slots add nothing.
        for(String name : starters) {
            for (ContentValues player : teamPlayers) {
                if (player.getAsString("name").equalsIgnoreCase(name)) {
                    starterInfos.add(player);
                    break;
                }
            }
        }

        for(String name : bench) {
            if(name == null) continue;
            for (ContentValues player : teamPlayers) {
                if (player.getAsString("name").equalsIgnoreCase(name)) {
                    benchInfos.add(player);
                    break;
                }
            }
        }

        List<ContentValues> lineupPlayers = new ArrayList<>();
        for(ContentValues starter : starterInfos) {
            ContentValues lineupPlayerInfo = new ContentValues();
            lineupPlayerInfo.put("player", starter.getAsString("name"));
            lineupPlayerInfo.put("role", starter.getAsString("role"));
            lineupPlayers.add(lineupPlayerInfo);
        }
        // Bench entries are marked by an "S" before the role, so a defender on the bench is sent
        // as "SD".
        for(ContentValues starter : benchInfos) {
            ContentValues lineupPlayerInfo = new ContentValues();
            lineupPlayerInfo.put("player", starter.getAsString("name"));
            lineupPlayerInfo.put("role", "S" + starter.getAsString("role"));
            lineupPlayers.add(lineupPlayerInfo);
        }

        List<Long> competitions = new ArrayList<>();
        for(JSONObject competition : savedCompetitions) {
            try {
                competitions.add(competition.getLong("id"));
            } catch (JSONException e) {}
        }

        // With no saved competitions, id 0 is sent so the request always names at least one.
        if(competitions.size() == 0)
            competitions.add(0L);

        Dialog progress = ProgressDialogs.show(this, "Formazione", "Salvataggio formazione in corso...", true, false);

        ApiClient.saveLineup(
                teamInfo.getAsLong("id"),
                admin? day : 0,
                formation,
                competitions,
                captain,
                lineupPlayers,
                new LineupSaveCallback(this, progress));

        AnalyticsHelper.logEvent("SavedLeagueLineup");

    }

    /**
     * Pushes formation, starters, per-player status and probability, and the captain mark into the
     * field fragment's arguments, then asks it to redraw.
     */
    final void updateFieldFragment() {

        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        if (fm == null)
            return;

        FieldFragment fieldFragment = (FieldFragment)fm.findFragmentById(R.id.fieldFragment);

        if(fieldFragment == null)
            return;

        Bundle fieldArgs = fieldFragment.getArguments();

        fieldArgs.putInt("parent", 3);
        fieldArgs.putString("formation", formation);
        // The cast holds because starters is always created as an ArrayList; the fragment gets the
        // list itself, nulls included.
        fieldArgs.putStringArrayList("players", (ArrayList<String>)starters);

        ArrayList<Integer> status = new ArrayList<>();
        ArrayList<Integer> probs = new ArrayList<>();

        // Status codes per slot: 0 empty or not the current day (prob -1), 1 no probability known
        // (prob 0), 2 probability 0 or less, 3 partial, 4 exactly 100; for example a probability
        // of 60 gives status 3.
        for(String name : starters) {
            if(name == null || day != currentDay) {
                status.add(0);
                probs.add(-1);
            }
            else if(playerProbs.containsKey(name)) {
                Integer prob = playerProbs.get(name);
                probs.add(prob);
                if(prob > 0) {
                    if(prob == 100)
                        status.add(4);
                    else
                        status.add(3);
                }
                else {
                    status.add(2);
                }
            }
            else {
                status.add(1);
                probs.add(0);
            }
        }

        fieldArgs.putIntegerArrayList("statuses", status);
        fieldArgs.putIntegerArrayList("probs", probs);

        try {

            // The captain mark shows only in leagues whose options include mod_captain with a
            // value other than "NO".
            boolean showCaptain = lineupType.equalsIgnoreCase("leagues") && leagueOptions.getJSONObject("options").has("mod_captain")
                    && !leagueOptions.getJSONObject("options").getString("mod_captain").equalsIgnoreCase("NO");

            HashMap<String, List<String>> eventTypes = new HashMap<>();

            if(captain != null && showCaptain) {
                List<String> captainEvents = new ArrayList<>();
                captainEvents.add("CAP");
                eventTypes.put(captain, captainEvents);
            }

            fieldArgs.putSerializable("events", eventTypes);

        }
        catch (JSONException e) {
            // On a JSON error the events from the previous refresh stay in the arguments.
            Log.e("CreateTeamLineup", "Error: " + e.getMessage());
        }

        fieldFragment.refresh();

    }

    /**
     * Horizontal strip of formation names; the one equal to formation, ignoring case, is drawn as
     * selected.
     */
    class FormationAdapter extends RecyclerView.Adapter<FormationAdapter.FormationViewHolder> {

        private FormationAdapter() {}

        public class FormationViewHolder extends RecyclerView.ViewHolder {

            public TextView label;

            public FormationViewHolder(View itemView) {
                super(itemView);
                label = (TextView)itemView;
            }
        }

        @Override
        public FormationAdapter.FormationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.formation_cell, parent, false);

            return new FormationViewHolder(v);

        }

        @Override
        public void onBindViewHolder(final FormationViewHolder holder, final int position) {

            holder.label.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
            holder.label.setText(formations.get(position));

            if(formation.equalsIgnoreCase(formations.get(position))) {
                holder.label.setTextColor(0xFFFFFFFF);
                holder.label.setBackgroundResource(R.drawable.selected_formation);
            }
            else {
                holder.label.setTextColor(androidx.core.content.ContextCompat.getColor(CreateTeamLineupActivity.this, R.color.colorPrimary));
                holder.label.setBackgroundResource(R.drawable.not_selected_formation);
            }

            holder.label.setClickable(true);
            // Selection is handled by FormationClickListener, which gets this adapter.
            holder.label.setOnClickListener(new FormationClickListener(this));

        }

        @Override
        public int getItemCount() {
            return formations.size();
        }

    }

    /**
     * Spinner adapter whose dropdown rows reuse the normal item view, restyled with the app font,
     * colour, 18dp text and 10dp padding.
     */
    private class StyledSpinnerAdapter<T> extends ArrayAdapter<T> {
        public StyledSpinnerAdapter(Context context, int layoutId, List<T> items) {
            super(context, layoutId, items);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            float density = CreateTeamLineupActivity.this.getResources().getDisplayMetrics().density;
            // If the row has no text1 TextView, the view is returned unstyled.
            try {
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setTextColor(androidx.core.content.ContextCompat.getColor(CreateTeamLineupActivity.this, R.color.bluegrey));
                textView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                textView.setPadding(Math.round(density * 10), Math.round(density * 10), Math.round(density * 10), Math.round(density * 10));
            } catch (Exception e) {
            }

            return view;
        }
    }

    /**
     * Bench strip with one cell per bench slot, showing the player's photo and probability bar or
     * an "Aggiungi" cell for an empty slot.
     */
    class BenchAdapter extends RecyclerView.Adapter<BenchAdapter.BenchViewHolder> {

        private BenchAdapter() {}

        public class BenchViewHolder extends RecyclerView.ViewHolder {

            public RelativeLayout cell;

            public BenchViewHolder(View itemView) {
                super(itemView);
                cell = (RelativeLayout)itemView;
            }
        }

        @Override
        public BenchAdapter.BenchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bench_cell, parent, false);

            return new BenchViewHolder(v);

        }

        @Override
        public void onBindViewHolder(final BenchViewHolder holder, final int position) {

            final String name = bench.get(position);

            holder.cell.setClickable(true);

            final ImageView imageView = (ImageView)holder.cell.findViewById(R.id.teamImage);
            final TextView playerNameTextView = (TextView)holder.cell.findViewById(R.id.playerName);
            final ProgressBar progressBar = (ProgressBar)holder.cell.findViewById(R.id.playerProb);

            playerNameTextView.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            // The bar appears only for a filled slot on the current matchday.
            if(name != null && day == currentDay) {

                progressBar.setVisibility(View.VISIBLE);

                if(playerProbs.containsKey(name)) {

                    Integer probValue = playerProbs.get(name);

                    // Never drawn below 5 so even a zero probability leaves a visible red sliver.
                    progressBar.setProgress(Math.max(5, probValue));

                    // Green at 100, orange above 0, red at 0 or below, and red at 5 when the
                    // player has no probability.
                    if(probValue == 100) {
                        progressBar.setProgressDrawable(androidx.core.content.ContextCompat.getDrawable(CreateTeamLineupActivity.this, R.drawable.green_progress_bar));
                    }
                    else if(probValue > 0) {
                        progressBar.setProgressDrawable(androidx.core.content.ContextCompat.getDrawable(CreateTeamLineupActivity.this, R.drawable.orange_progress_bar));
                    }
                    else {
                        progressBar.setProgressDrawable(androidx.core.content.ContextCompat.getDrawable(CreateTeamLineupActivity.this, R.drawable.red_progress_bar));
                    }

                }
                else {
                    progressBar.setProgress(5);
                    progressBar.setProgressDrawable(androidx.core.content.ContextCompat.getDrawable(CreateTeamLineupActivity.this, R.drawable.red_progress_bar));
                }

            }
            else {
                // Reset to full blue while hidden so a recycled cell does not keep an earlier
                // player's bar.
                progressBar.setVisibility(View.INVISIBLE);
                progressBar.setProgress(100);
                progressBar.setProgressDrawable(androidx.core.content.ContextCompat.getDrawable(CreateTeamLineupActivity.this, R.drawable.blue_progress_bar));
            }

            playerNameTextView.setVisibility(View.VISIBLE);

            if(name != null) {

                playerNameTextView.setText(name);

                // The club name is looked up from the roster for the photo; it stays empty if the
                // name is not found.
                String team = "";
                for(ContentValues playerInfo : teamPlayers) {
                    if(playerInfo.getAsString("name").equalsIgnoreCase(name)) {
                        team = playerInfo.getAsString("team");
                        break;
                    }
                }

                MyApplication.loadPlayerImage(imageView, name, team, true);

                // Filled and empty slots get different click listeners, both told the slot
                // position.
                holder.cell.setOnClickListener(new BenchPlayerClickListener(this, position));

            }
            else {

                playerNameTextView.setText("Aggiungi");

                MyApplication.loadPlayerImage(imageView, null, null, true);

                holder.cell.setOnClickListener(new BenchEmptySlotClickListener(this, position));

            }

        }

        @Override
        public int getItemCount() {
            return bench.size();
        }

    }

    /**
     * Opens a dialog of players to choose from; a non-negative position lists players not yet in
     * the lineup, and a negative one lists the current starters.
     */
    final void showPlayerPicker(final String restrictedRole, final int position) {

        if(pickerOpen)
            return;

        final List<ContentValues> availablePlayers = new ArrayList<>();
        if(position >= 0) {

            // Role limits default to eleven, which lets any number through when league options do
            // not apply.
            int availableGoalkeepers = 11;
            int availableDefenders = 11;
            int availableMidfielders = 11;
            int availableWingers = 11;
            int availableAttackers = 11;

            // With no fixed role in a league, limits come from the league options; if they cannot
            // be read, the defaults remain.
            if(restrictedRole == null && lineupType.equalsIgnoreCase("leagues")) {
                try {
                    availableGoalkeepers = Integer.parseInt(leagueOptions.getJSONObject("options").getString("nGoalkeepers"));
                    availableDefenders = Integer.parseInt(leagueOptions.getJSONObject("options").getString("nDefenders"));
                    availableMidfielders = Integer.parseInt(leagueOptions.getJSONObject("options").getString("nMidfielders"));
                    availableAttackers = Integer.parseInt(leagueOptions.getJSONObject("options").getString("nAttackers"));
                    // Wingers share the midfielders' limit
                    availableWingers = availableMidfielders;
                }
                catch (JSONException ex) {}
            }

            // Each bench player uses up one place of its role; roles are matched exactly here,
            // unlike the case-insensitive checks elsewhere.
            if(restrictedRole == null && lineupType.equalsIgnoreCase("leagues")) {

                for (ContentValues playerInfo : teamPlayers) {

                    if(bench.contains(playerInfo.getAsString("name")))
                    {

                        String role = playerInfo.getAsString("role");

                        switch(role) {
                            case "P":
                                availableGoalkeepers--;
                                break;
                            case "D":
                                availableDefenders--;
                                break;
                            case "C":
                                availableMidfielders--;
                                break;
                            case "T":
                                availableWingers--;
                                break;
                            case "A":
                                availableAttackers--;
                                break;
                        }

                    }

                }

            }

            for (ContentValues playerInfo : teamPlayers) {

                String playerName = playerInfo.getAsString("name");
                // Players already among the starters or on the bench are never offered again.
                if(!starters.contains(playerName) && !bench.contains(playerName)) {


                    if(restrictedRole == null && lineupType.equalsIgnoreCase("leagues")) {

                        String role = playerInfo.getAsString("role");

                        // A player is offered only while its role still has room left on the
                        // bench.
                        switch(role) {
                            case "P":
                                if(availableGoalkeepers > 0)
                                    availablePlayers.add(playerInfo);
                                break;
                            case "D":
                                if(availableDefenders > 0)
                                    availablePlayers.add(playerInfo);
                                break;
                            case "C":
                                if(availableMidfielders > 0)
                                    availablePlayers.add(playerInfo);
                                break;
                            case "T":
                                if(availableWingers > 0)
                                    availablePlayers.add(playerInfo);
                                break;
                            case "A":
                                if(availableAttackers > 0)
                                    availablePlayers.add(playerInfo);
                                break;
                        }

                    }
                    else {
                        // Outside leagues, or with a fixed role, every free player is offered,
                        // filtered by that role ignoring case when one is given.
                        if(restrictedRole == null)
                            availablePlayers.add(playerInfo);
                        else if(restrictedRole != null && playerInfo.getAsString("role").equalsIgnoreCase(restrictedRole)) {
                            availablePlayers.add(playerInfo);
                        }
                    }

                }
            }

        }
        else {

            for (ContentValues playerInfo : teamPlayers) {
                String playerName = playerInfo.getAsString("name");
                if(starters.contains(playerName)) {
                    availablePlayers.add(playerInfo);
                }
            }

        }

        // Nothing opens when the list is empty; a toast says no players are left.
        if(availablePlayers.size() > 0)
        {
            // custom dialog
            pickerOpen = true;
            final Dialog dialog = new Dialog(CreateTeamLineupActivity.this);
            dialog.setContentView(R.layout.player_picker_lineup);
            dialog.setTitle("CALCIATORI");

            // Premium users or buyers of advanced stats do not see the unlock button.
            final boolean statsUnlocked =
                    premium || MyApplication.isProductPurchased("advanced_stats_2020");

            Button statsButton = (Button)dialog.findViewById(R.id.statsButton);
            TextView statsBanner = (TextView)dialog.findViewById(R.id.statsBanner);

            statsButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            statsBanner.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

            if(statsUnlocked)
            {
                statsButton.setVisibility(View.GONE);
            }
            else
            {

                statsButton.setVisibility(View.VISIBLE);

                statsButton.setOnClickListener(new StatsButtonListener(this, statsButton));

            }

            ListView myList = (ListView)dialog.findViewById(R.id.playersList);

            // Click on item
            myList.setOnItemClickListener(new PlayerPickedListener(this, dialog, position, availablePlayers, restrictedRole));

            // Assign to adapter
            myList.setAdapter(new PlayerPickerAdapter(CreateTeamLineupActivity.this, CreateTeamLineupActivity.this, R.layout.player_picker_cell, availablePlayers, availablePlayers, statsButton));

            // Dialog details
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnCancelListener(new PickerCancelListener(this));

            dialog.show();
        }
        else {
            ToastUtils.info(this, "Non ci sono pi\u00f9 calciatori disponibili", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Finishes a share after a permission request: the lineup image is saved to the gallery, then
     * request 1 opens the add-to-story intent of the photo app and request 4 a generic share
     * chooser.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Without a prepared lineup image there is nothing to share.
        if(lineupBitmap == null) {
            return;
        }

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // insertImage returns null when saving fails, which ends in an error toast.
                    String path = MediaStore.Images.Media.insertImage(getContentResolver(), lineupBitmap, "Formazione FantaMaster", "Formazione FantaMaster");
                    if (path != null) {
                        Uri screenshotUri = Uri.parse(path);

                        Intent intent = new Intent("com.instagram.share.ADD_TO_STORY");
                        intent.setDataAndType(screenshotUri, "image/jpeg");
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setPackage("com.instagram.android");

                        // The photo app needs read access to the saved image before it can open
                        // it.
                        grantUriPermission("com.instagram.android", screenshotUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // The intent is started only if the device has an activity that accepts
                        // it.
                        if (getPackageManager().resolveActivity(intent, 0) != null) {
                            startActivity(intent);
                        } else {
                            ToastUtils.info(this, "La tua app Instagram non e' abilitata alla condivisione di storie", Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        ToastUtils.error(this, "Errore durante il salvataggio della foto", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 4:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    String path = MediaStore.Images.Media.insertImage(getContentResolver(), lineupBitmap, "Formazione FantaMaster", "Formazione FantaMaster");
                    if (path != null) {
                        Uri screenshotUri = Uri.parse(path);

                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                        intent.setType("image/jpeg");
                        startActivity(Intent.createChooser(intent, "Condividi Formazione"));
                    }
                    else {
                        ToastUtils.error(this, "Errore durante il salvataggio della foto", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    // Entry point for the listener classes, which cannot reach the private method
    static void applyLineupsTo(CreateTeamLineupActivity activity, JSONObject data) throws JSONException {
        activity.applyLineups(data);
    }

    /**
     * Reads the server's matchday data into the shared tables: current day, opponents,
     * disqualified and unavailable players, and play probabilities, then refreshes field and
     * bench.
     */
    private void applyLineups(JSONObject data) throws JSONException {

        // The day arrives as a string and must parse as an integer or this throws.
        currentDay = Integer.parseInt(data.getString("day"));

        if(viceButton != null) {
            viceButton.setEnabled(currentDay == day);
            viceButton.setColorFilter(androidx.core.content.ContextCompat.getColor(CreateTeamLineupActivity.this, viceButton.isEnabled()? R.color.colorPrimary : R.color.bluegrey));
        }

        // All shared tables are emptied first, so players missing from this answer lose earlier
        // values.
        lineupsByTeam.clear();
        playerProbs.clear();
        unavailablePlayers.clear();
        disqualifiedPlayers.clear();

        JSONArray lineups = data.getJSONArray("lineups");

        for(int i = 0; i < lineups.length(); i++) {

            JSONObject matchInfo = lineups.getJSONObject(i);

            String home = matchInfo.getString("home");
            String away = matchInfo.getString("away");

            Map<String, String> homeInfo = new HashMap<>();
            homeInfo.put("opponent", away);
            homeInfo.put("type", "HOME");

            Map<String, String> awayInfo = new HashMap<>();
            awayInfo.put("opponent", home);
            awayInfo.put("type", "AWAY");

            lineupsByTeam.put(home, homeInfo);
            lineupsByTeam.put(away, awayInfo);

            JSONObject fantagazzetta = matchInfo.getJSONObject("fantagazzetta");

            JSONObject fantagazzettaHome = fantagazzetta.getJSONObject("home_details");
            JSONObject fantagazzettaAway = fantagazzetta.getJSONObject("away_details");

            // Disqualified names come as a comma-separated list and are trimmed.
            String[] disqualifiedHome = fantagazzettaHome.getString("disqualified").split(",");
            for(int j = 0; j < disqualifiedHome.length; j++) {
                disqualifiedPlayers.add(disqualifiedHome[j].trim());
            }

            String[] disqualifiedAway = fantagazzettaAway.getString("disqualified").split(",");
            for(int j = 0; j < disqualifiedAway.length; j++) {
                disqualifiedPlayers.add(disqualifiedAway[j].trim());
            }

            // Each unavailable line keeps only the text before the first colon, so "Rossi:
            // infortunio" records "Rossi".
            String[] unavailableHome = fantagazzettaHome.getString("unavailable").split("\n");
            for(int j = 0; j < unavailableHome.length; j++) {
                try {
                    unavailablePlayers.add(unavailableHome[j].split(":")[0].trim());
                }
                catch(Exception ex){}
            }

            String[] unavailableAway = fantagazzettaAway.getString("unavailable").split("\n");
            for(int j = 0; j < unavailableAway.length; j++) {
                try {
                    unavailablePlayers.add(unavailableAway[j].split(":")[0].trim());
                }
                catch(Exception ex){}
            }

            JSONObject probableLineup = matchInfo.getJSONObject("likely");
            // For home then away, the most likely list is read before the less likely one, so a
            // player in both keeps the less likely probability.
            for(int j = 0; j < 2; j++) {

                String team = j == 0 ? home : away;

                for(int k = 0; k < 2; k++) {
                    JSONArray playersInfo = probableLineup.getJSONObject(team).getJSONArray(k == 0 ? "mostlikely" : "lesslikely");
                    for(int l = 0; l < playersInfo.length(); l++) {
                        JSONObject playerInfo = playersInfo.getJSONObject(l);
                        playerProbs.put(playerInfo.getString("player"), playerInfo.getInt("prob"));
                    }
                }

            }

        }

        updateFieldFragment();

        // The bench adapter may not exist yet when this runs, so it is refreshed only when
        // created.
        if(benchAdapter != null)
            benchAdapter.notifyDataSetChanged();
        
    }

}
