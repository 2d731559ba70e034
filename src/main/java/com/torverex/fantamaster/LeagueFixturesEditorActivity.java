/*
 * Edits the games of one competition round of a league and sends them to the server. onCreate
 * takes the league from MyApplication and the competition and round as JSON intent extras, then
 * fills one flat list with, for each round day, a String header and a null "add game" row. It then
 * loads the saved games and slots each game of this round in after its day header. FixturesAdapter
 * draws each kind of item with its own layout and edits games in place. The generate menu item
 * rebuilds the list from a shuffled round-robin schedule, and the save item posts every game in
 * the list.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.ui.picker.PickerDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;

public class LeagueFixturesEditorActivity extends MyBaseActivity {

    /**
     * Set in onCreate before anything else reads them; the adapter's click handlers and
     * saveFixtures read these shared values later.
     */
    private static JSONObject league = null;
    private static JSONObject competition = null;
    private static JSONObject competitionRound = null;

    /**
     * Filled from the league's "teams" array so rows can turn a home_id or away_id into a team
     * name.
     */
    private Map<Long/*Team_id*/, JSONObject/*Team*/> teamsById = null;
    /**
     * Flat backing list for the adapter, laid out per day as [day String, game JSONObjects...,
     * null]. The String marks a header, a JSONObject is one game, and the null is that day's
     * add-game row, so the type of each item picks its row layout.
     */
    private List<Object> fixtures = null;
    private FixturesAdapter adapter = null;

    private Dialog progressDialog = null;

    /**
     * Moves every element one place toward index 0, drops the first, and writes last into the
     * final slot, e.g. [A,B,C] with D gives [B,C,D]. The list needs at least one element, or
     * set(-1) throws.
     */
    private void shiftLeft(List<Long> list, Long last) {
        for (int i=0; i<list.size()-1; i++) {
            list.set(i, list.get(i+1));
        }
        list.set(list.size()-1, last);
    }

    /**
     * Moves every element one place toward the end, drops the last, and writes first into slot 0,
     * e.g. [A,B,C] with D gives [D,A,B].
     */
    private void shiftRight(List<Long> list, Long first) {
        for (int i=list.size()-1; i>0; i--) {
            list.set(i, list.get(i-1));
        }
        list.set(0, first);
    }

    /**
     * Builds one round of the circle-method schedule per entry in days. Each game is a JSONObject
     * with day, home_id, away_id and null scores. With n teams, the pairings repeat after n-1 days
     * (n after padding to even).
     */
    private List<JSONObject> buildRoundRobinFixtures(List<Long> teamIds, List<Integer> days) {
        List<JSONObject> fixtures = new ArrayList<>();

        // Works on a copy so the caller's list does not gain the padding id added below.
        List<Long> myTeamIds = new ArrayList<>(teamIds);

        // Zero or one team cannot form a game, so the result is empty.
        if (myTeamIds.size() <= 1) {
            return fixtures;
        }

        // With two teams there is one game per day, and home and away swap each day: the first id
        // hosts on even day indexes.
        if (myTeamIds.size() == 2) {

            for (int i=0; i<days.size(); i++) {
                try {
                    JSONObject homeTeam = new JSONObject();
                    homeTeam.put("day", days.get(i));
                    homeTeam.put("score_home", JSONObject.NULL);
                    homeTeam.put("score_away", JSONObject.NULL);
                    if (i%2 == 0) {
                        homeTeam.put("home_id", myTeamIds.get(0));
                        homeTeam.put("away_id", myTeamIds.get(1));
                    } else {
                        homeTeam.put("home_id", myTeamIds.get(1));
                        homeTeam.put("away_id", myTeamIds.get(0));
                    }

                    fixtures.add(homeTeam);
                } catch (JSONException e) {

                }
            }

            return fixtures;
        }

        // An odd team count gets a padding id of -1. Its opponent sits out that day, and the
        // adapter shows -1 as "Riposo".
        if (myTeamIds.size() % 2 == 1) {
            myTeamIds.add(-1l);
        }

        // The two lists face each other: homeDay holds the first half in order and awayDay holds
        // the second half reversed. For [A,B,C,D] that gives homeDay [A,B] and awayDay [D,C], so
        // the first day pairs A-D and B-C.
        List<Long> homeDay = new ArrayList<>(myTeamIds.size() / 2);
        List<Long> awayDay = new ArrayList<>(myTeamIds.size() / 2);

        for (int i=0; i<myTeamIds.size()/2; i++) {
            homeDay.add(myTeamIds.get(i));
            awayDay.add(myTeamIds.get(myTeamIds.size() - 1 - i));
        }

        for (int i=0; i<days.size(); i++) {
            try {
                // Even day indexes let the awayDay side host and odd ones let the homeDay side
                // host, so home and away alternate from day to day.
                if (i%2 == 0) {
                    for (int j=0; j<myTeamIds.size()/2; j++) {
                        JSONObject homeTeam = new JSONObject();
                        homeTeam.put("day", days.get(i));
                        homeTeam.put("score_home", JSONObject.NULL);
                        homeTeam.put("score_away", JSONObject.NULL);
                        homeTeam.put("home_id", awayDay.get(j));
                        homeTeam.put("away_id", homeDay.get(j));

                        fixtures.add(homeTeam);
                    }
                } else {
                    for (int j=0; j<myTeamIds.size()/2; j++) {
                        JSONObject homeTeam = new JSONObject();
                        homeTeam.put("day", days.get(i));
                        homeTeam.put("score_home", JSONObject.NULL);
                        homeTeam.put("score_away", JSONObject.NULL);
                        homeTeam.put("home_id", homeDay.get(j));
                        homeTeam.put("away_id", awayDay.get(j));

                        fixtures.add(homeTeam);
                    }
                }
            } catch (JSONException e) {

            }

            // Rotation with homeDay[0] kept fixed. Both values are read before either list
            // changes, and shiftRight must run before shiftLeft because it reads homeDay[1].
            // Example: homeDay [A,B] and awayDay [D,C] become awayDay [B,D] and homeDay [C]
            // shifted to [B,C], then [A,C], so the next day pairs A-B and C-D.
            Long t1 = homeDay.get(0);
            Long t2 = awayDay.get(awayDay.size() - 1);

            shiftRight(awayDay, homeDay.get(1));
            shiftLeft(homeDay, t2);
            homeDay.set(0, t1);
        }

        return fixtures;
    }

    /**
     * Posts the current games of the list. Headers and add rows are skipped, so only JSONObjects
     * are sent, with any score edits made in place by the adapter.
     */
    private void saveFixtures() {
        try {
            JSONArray myGames = new JSONArray();

            for (Object o : fixtures) {
                    if (o != null && !(o instanceof String)) {
                        myGames.put(o);
                }
            }

            JSONObject json = new JSONObject();
            json.put("competition", competition.getLong("id"));
            json.put("competition_round", competitionRound.getLong("id"));
            json.put("games", myGames);
            json.put("update_type", "games");

            // The request is asynchronous. On success it shows a toast and closes the activity. On
            // failure it shows the server's error_message, or a generic text if that is missing.
            ApiClient.saveLeagueFixtures(league.getLong("id"), competition.getLong("id"), json,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // The string-body failure forwards to the JSON overload with a null
                            // body. errorResponse.getString then throws, which the catch turns
                            // into the generic message.
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // The response can arrive after the activity is gone, so the handler
                            // returns before touching any UI.
                            if (isDestroyed())
                                return;

                            if (progressDialog != null)
                                progressDialog.dismiss();

                            try {
                                toast.ToastUtils.error(LeagueFixturesEditorActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                            } catch (Exception ex) {
                                toast.ToastUtils.error(LeagueFixturesEditorActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            if (isDestroyed())
                                return;

                            if (progressDialog != null)
                                progressDialog.dismiss();

                            toast.ToastUtils.success(LeagueFixturesEditorActivity.this, "Congratulazioni! Il calendario e' stato modificato con successo!", Toast.LENGTH_LONG).show();

                            finish();
                        }
                    }
            );
        } catch (Exception ex) {
            toast.ToastUtils.error(LeagueFixturesEditorActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Leaving the screen drops unsaved edits, so back first asks for confirmation. Only the
     * positive button calls the real super.onBackPressed.
     */
    @Override
    public void onBackPressed() {
        // Not cancelable, so only one of the two buttons can close the dialog.
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("SALVA CALENDARIO")
                .setMessage("Sei sicuro di voler uscire senza salvare le modifiche?")
                .setCancelable(false)
                .setPositiveButton("SI, NON VOGLIO SALVARE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        LeagueFixturesEditorActivity.super.onBackPressed();
                    }
                })
                .setNegativeButton("NO, VOGLIO RIMANERE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        // Button views exist only once the dialog is shown, so they are recoloured in the show
        // listener and not right after create().
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                try {
                    TextView positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    TextView negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    TextView neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    if (positiveButton != null) {
                        positiveButton.setTextColor(Color.parseColor("#090c65"));
                    }
                    if (negativeButton != null) {
                        negativeButton.setTextColor(Color.parseColor("#FF0040"));
                    }
                    if (neutralButton != null) {
                        neutralButton.setTextColor(Color.parseColor("#090c65"));
                    }
                } catch (Exception ex) {
                }
            }
        });
        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_fixtures_editor);

        // Each missing or unparsable input below closes the activity right away, because every
        // later step needs league, competition, competitionRound and teamsById.
        league = MyApplication.currentLeague;
        if (league == null) {
            finish();
            return;
        }

        String competitionStr = getIntent().getStringExtra("competition");
        // The shared static is reset before parsing, so a value left by an earlier screen cannot
        // survive a bad extra.
        competition = null;
        if (competitionStr != null) {
            try {
                competition = new JSONObject(competitionStr);
            } catch (JSONException e) {
                competition = null;
            }
        }
        if (competition == null) {
            finish();
            return;
        }

        String competitionRoundStr = getIntent().getStringExtra("competition_round");
        competitionRound = null;
        if (competitionRoundStr != null) {
            try {
                competitionRound = new JSONObject(competitionRoundStr);
            } catch (JSONException e) {
                competitionRound = null;
            }
        }
        if (competitionRound == null) {
            finish();
            return;
        }

        teamsById = new HashMap<>();
        try {
            JSONArray jsonArray = league.getJSONArray("teams");
            for (int i=0; i<jsonArray.length(); i++) {
                teamsById.put(jsonArray.getJSONObject(i).getLong("id"), jsonArray.getJSONObject(i));
            }
        } catch (JSONException e) {
            finish();
            return;
        }

        // Seeds each day of the round as its header followed by the null add row. Loaded or
        // generated games are later inserted between the two.
        fixtures = new ArrayList<>();
        try {
            JSONArray days = competitionRound.getJSONArray("days");
            for (int i=0; i<days.length(); i++) {
                // Day headers are kept as strings, so later matching compares the text of the day
                // number.
                fixtures.add(days.getString(i));
                fixtures.add(null);
            }

            final Dialog loadingDialog = ProgressDialogs.show(this, "CALENDARIO", "Caricamento in corso...", true, false);

            // Loads the saved fixtures asynchronously, so the list first shows only empty days
            // until the response comes in.
            ApiClient.getLeagueFixtures(
                    league.getLong("id"),
                    competition.getLong("id"),
                    true,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            if (isDestroyed())
                                return;

                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }

                            try {
                                toast.ToastUtils.error(LeagueFixturesEditorActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                            } catch (Exception ex) {
                                toast.ToastUtils.error(LeagueFixturesEditorActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            if (isDestroyed())
                                return;

                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }

                            try {
                                // For each fixture day, finds its header and inserts the games of
                                // this round right after it, moving j forward so the server's
                                // order is kept. Example: ["1",null,"2",null] with day 2 games g1
                                // and g2 gives ["1",null,"2",g1,g2,null].
                                JSONArray jsonArray = response.getJSONArray("fixtures");

                                for (int i=0; i<jsonArray.length(); i++) {
                                    JSONObject f = jsonArray.getJSONObject(i);
                                    String day = String.valueOf(f.getInt("day"));
                                    JSONArray games = f.getJSONArray("games");
                                    int j = 0;
                                    boolean found = false;
                                    for (j=0; j<fixtures.size(); j++) {
                                        Object o = fixtures.get(j);
                                        if (o != null && o instanceof String) {
                                            String s = (String)o;
                                            if (s.equalsIgnoreCase(day)) {
                                                j++;
                                                found = true;
                                                break;
                                            }
                                        }
                                    }
                                    // A found header always leaves j at 1 or more, so j is 0 only
                                    // for a day with no header, whose games are then skipped.
                                    if (!found) {
                                        j = 0;
                                    }

                                    if (j != 0) {
                                        for (int k=0; k<games.length(); k++) {
                                            // The response can hold games of other rounds, so only
                                            // those whose competition_round matches this round's
                                            // id are kept.
                                            if (games.getJSONObject(k).getLong("competition_round") == competitionRound.getLong("id")) {
                                                fixtures.add(j, games.getJSONObject(k));
                                                j++;
                                            }
                                        }
                                    }
                                }

                                // Only notifies when the adapter has already been created further
                                // down in onCreate.
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            } catch (JSONException ex) {
                                // A parse error stops the insertion partway, so only the days
                                // handled before it show their games.
                                Log.e("LeagueFixtures", ex.getMessage() + "\n" + response.toString());
                            }
                        }
                    }
            );
        } catch (JSONException e) {
            Log.e("LeagueFixturesEditor", e.getMessage());
            finish();
            return;
        }

        // The adapter wraps the same fixtures list that the callbacks and menu actions change, so
        // notifyDataSetChanged is enough to refresh the rows.
        ListView listView = (ListView)findViewById(R.id.fixturesList);
        adapter = new FixturesAdapter(this, R.layout.league_fixtures_editor_cell, fixtures);
        listView.setAdapter(adapter);

        EditText competitionName = (EditText)findViewById(R.id.competitionName);
        competitionName.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        // competition cannot be null here, since onCreate returns earlier otherwise, so the name
        // field ends up hidden.
        if (competition != null) {
            competitionName.setVisibility(View.GONE);
        } else {
            competitionName.setVisibility(View.VISIBLE);
        }

        try { ((MyApplication)getApplication()).maybeShowInterstitial(this); } catch (Exception ex) { }

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueFixturesEditor");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.league_fixtures_editor, menu);
        return true;
    }

    /**
     * Two actions are handled here: generate replaces every game with a new round-robin schedule,
     * and save sends the list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == R.id.action_generate) {
            try {
                List<Integer> days = new ArrayList<>();
                List<Long> teamIds = new ArrayList<>();

                JSONArray daysArray = competitionRound.getJSONArray("days");
                JSONArray teamsArray = competitionRound.getJSONArray("teams");

                for (int i=0; i<daysArray.length(); i++) {
                    days.add(Integer.valueOf(daysArray.getString(i)));
                }

                for (int i=0; i<teamsArray.length(); i++) {
                    teamIds.add(Long.valueOf(teamsArray.getString(i)));
                }

                // Shuffling the team ids makes each generation produce different pairings and home
                // sides.
                Collections.shuffle(teamIds);

                List<JSONObject> newFixtures = buildRoundRobinFixtures(teamIds, days);

                // Clearing and reseeding throws away every current game, including ones that
                // already have scores.
                fixtures.clear();

                for (int i=0; i<daysArray.length(); i++) {
                    fixtures.add(daysArray.getString(i));
                    fixtures.add(null);
                }

                for (int i=0; i<newFixtures.size(); i++) {
                    String day = String.valueOf(newFixtures.get(i).getInt("day"));
                    int j = 0;
                    boolean found = false;
                    // Finds the index just after the game's day header, using the same search as
                    // the load callback.
                    for (j=0; j<fixtures.size(); j++) {
                        Object o = fixtures.get(j);
                        if (o != null && o instanceof String) {
                            String s = (String)o;
                            if (s.equalsIgnoreCase(day)) {
                                j++;
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        j = 0;
                    }

                    if (j != 0) {
                        // Every game of a day is inserted at the same index right after the
                        // header. This puts the generated games of a day in reverse order in the
                        // list.
                        fixtures.add(j, newFixtures.get(i));
                    }
                }

                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                Log.e("LeagueFixturesEditor", e.getMessage());
            }

            return true;
        }

        if (item.getItemId() == R.id.action_save) {
            saveFixtures();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapter over fixtures with three row kinds. Game rows allow score edits and deletion, and
     * add rows open a dialog that builds a new game.
     */
    private class FixturesAdapter extends ArrayAdapter<Object> {

        public FixturesAdapter(Context context, int layoutResourceId, List<Object> data) {
            super(context, layoutResourceId, data);
        }

        @Override
        public int getViewTypeCount() {
            // Three types (0 game, 1 header, 2 add row) let ListView hand back a recycled row only
            // for the same type, so the layouts inflated below fit their casts.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Reads the shared fixtures list, which is the same list the adapter was built on.
            Object o = fixtures.get(position);
            if (o == null) {
                return 2;
            } else if (o instanceof String) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            final int type = getItemViewType(position);

            if (type == 0) {
                if (row == null) {
                    LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(LAYOUT_INFLATER_SERVICE));
                    row = inflater.inflate(R.layout.league_fixtures_editor_cell, parent, false);
                }

                final JSONObject game = (JSONObject) fixtures.get(position);

                TextView homeTeamName = (TextView) row.findViewById(R.id.teamHome);
                TextView awayTeamName = (TextView) row.findViewById(R.id.teamAway);
                Button homeScoreButton = (Button) row.findViewById(R.id.scoreHome);
                Button awayScoreButton = (Button) row.findViewById(R.id.scoreAway);
                CircleImageView delButton = (CircleImageView) row.findViewById(R.id.deleteButton);

                homeTeamName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                awayTeamName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                homeScoreButton.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
                awayScoreButton.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));

                // An id of -1 is the padding team from scheduling or the "Riposo" choice in the
                // add dialog. An id not found in teamsById shows "-".
                try {
                    Long homeId = game.getLong("home_id");
                    if (homeId == -1)
                        homeTeamName.setText("Riposo");
                    else if (teamsById.containsKey(homeId))
                        homeTeamName.setText(teamsById.get(homeId).getString("team_name"));
                    else
                        homeTeamName.setText("-");
                    Long awayId = game.getLong("away_id");
                    if (awayId == -1)
                        awayTeamName.setText("Riposo");
                    else if (teamsById.containsKey(awayId))
                        awayTeamName.setText(teamsById.get(awayId).getString("team_name"));
                    else
                        awayTeamName.setText("-");

                    if (game.isNull("score_home"))
                        homeScoreButton.setText("-");
                    else
                        homeScoreButton.setText(game.getString("score_home"));

                    if (game.isNull("score_away"))
                        awayScoreButton.setText("-");
                    else
                        awayScoreButton.setText(game.getString("score_away"));
                } catch (JSONException e) {
                    Log.e("LeagueFixturesEditor", "Error: " + e.getMessage());
                }

                homeScoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            final CharSequence[] scores;

                            // Round type "g" offers "-" and the scores 0 to 10. Any other type
                            // offers only "-", so no score can be set.
                            if (competitionRound.getString("type").equalsIgnoreCase("g")) {
                                scores = new CharSequence[] { "-", "0", "1", "2", "3", "4", "5","6","7","8","9","10" };
                            } else {
                                scores = new CharSequence[] { "-" };
                            }

                            PickerDialog dialog = new PickerDialog(LeagueFixturesEditorActivity.this, "");

                            dialog.addItems(PickerDialog.createTextItems(scores, 0));
                            dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    ((Button) v).setText(id == 0 ? "-" : String.format("%d", id - 1));
                                    try {
                                        game.put("score_home", id == 0 ? JSONObject.NULL : String.format(Locale.US, "%d", id - 1));
                                    } catch (JSONException e1) {

                                    }
                                }
                            });
                            dialog.show();
                        } catch (JSONException e) {
                        }
                    }
                });

                // Same picker flow as the home score, but it writes score_away.
                awayScoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            final CharSequence[] scores;

                            if (competitionRound.getString("type").equalsIgnoreCase("g")) {
                                scores = new CharSequence[] { "-", "0", "1", "2", "3", "4", "5","6","7","8","9","10" };
                            } else {
                                scores = new CharSequence[] { "-" };
                            }

                            PickerDialog dialog = new PickerDialog(LeagueFixturesEditorActivity.this, "");

                            dialog.addItems(PickerDialog.createTextItems(scores, 0));
                            dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    ((Button) v).setText(id == 0 ? "-" : String.format("%d", id - 1));
                                    try {
                                        game.put("score_away", id == 0 ? JSONObject.NULL : String.format(Locale.US, "%d", id - 1));
                                    } catch (JSONException e1) {

                                    }
                                }
                            });
                            dialog.show();
                        } catch (JSONException e) {
                        }
                    }
                });

                delButton.setClickable(true);
                delButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes by the position captured when this row was bound, then refreshes
                        // so the later rows are rebound with their new positions.
                        fixtures.remove(position);
                        adapter.notifyDataSetChanged();
                    }
                });
            } else if (type == 1) {
                if (row == null) {
                    LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(LAYOUT_INFLATER_SERVICE));
                    row = inflater.inflate(R.layout.fixture_header, parent, false);
                }

                String day = (String) fixtures.get(position);

                ((TextView) row.findViewById(R.id.fixtureDayLabel)).setTypeface(MyApplication.getTypeface("AkrobatBold"));

                ((TextView) row.findViewById(R.id.fixtureDayLabel)).setText(String.format("%sa Giornata", day));
            } else {
                if (row == null) {
                    LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(LAYOUT_INFLATER_SERVICE));
                    row = inflater.inflate(R.layout.add_fixture, parent, false);
                }

                ((Button) row.findViewById(R.id.addFixtureButton)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
                ((Button) row.findViewById(R.id.addFixtureButton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            final Dialog dialog = new Dialog(LeagueFixturesEditorActivity.this);
                            dialog.setTitle("Partita");
                            dialog.setCancelable(true);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.setContentView(R.layout.league_fixtures_editor_game);

                            Button okButton = (Button) dialog.findViewById(R.id.okButton);

                            okButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                            // Offers only the league teams whose id text appears in the round's
                            // "teams" array. Their order follows HashMap iteration.
                            JSONArray jtArray = competitionRound.getJSONArray("teams");
                            List<JSONObject> teams = new ArrayList<>();
                            Iterator<Long> it = teamsById.keySet().iterator();
                            while (it.hasNext()) {
                                Long teamId = it.next();
                                String teamIdStr = String.valueOf(teamId);
                                boolean isInGroup = false;

                                for (int j=0; j<jtArray.length(); j++) {
                                    if (teamIdStr.equalsIgnoreCase(jtArray.getString(j))) {
                                        isInGroup = true;
                                        break;
                                    }
                                }

                                if (isInGroup) {
                                    teams.add(teamsById.get(teamId));
                                }
                            }

                            String[] labels = new String[teams.size() + 1];
                            final Long[] ids = new Long[teams.size() + 1];

                            for (int i=0; i<teams.size(); i++) {
                                ids[i] = teams.get(i).getLong("id");
                                labels[i] = teams.get(i).getString("team_name");
                            }

                            // The last picker entry is the -1 "Riposo" id, so a game against a
                            // rest slot can be added by hand.
                            ids[teams.size()] = -1L;
                            labels[teams.size()] = "Riposo";

                            final NumberPicker team1Picker = (NumberPicker) dialog.findViewById(R.id.team1Picker);
                            team1Picker.setMinValue(0);
                            team1Picker.setMaxValue(teams.size());
                            team1Picker.setDisplayedValues(labels);
                            final NumberPicker team2Picker = (NumberPicker) dialog.findViewById(R.id.team2Picker);
                            team2Picker.setMinValue(0);
                            team2Picker.setMaxValue(teams.size());
                            team2Picker.setDisplayedValues(labels);

                            final String[] scores;
                            if (competitionRound.getString("type").equalsIgnoreCase("g")) {
                                scores = new String[]{"-", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
                            } else {
                                scores = new String[]{"-"};
                            }
                            final NumberPicker score1Picker = (NumberPicker) dialog.findViewById(R.id.score1Picker);
                            score1Picker.setMinValue(0);
                            // The picker index minus one is the score: index 0 (-1) means no
                            // score, and index 3 means 2. Non-"g" rounds allow only index 0.
                            score1Picker.setMaxValue(competitionRound.getString("type").equalsIgnoreCase("g")?scores.length-1:0);
                            score1Picker.setDisplayedValues(scores);
                            final NumberPicker score2Picker = (NumberPicker) dialog.findViewById(R.id.score2Picker);
                            score2Picker.setMinValue(0);
                            score2Picker.setMaxValue(competitionRound.getString("type").equalsIgnoreCase("g")?scores.length-1:0);
                            score2Picker.setDisplayedValues(scores);

                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    long team1Id = ids[team1Picker.getValue()];
                                    long team2Id = ids[team2Picker.getValue()];
                                    int score1 = score1Picker.getValue()-1;
                                    int score2 = score2Picker.getValue()-1;

                                    // A team cannot play itself, and both sides picking "Riposo"
                                    // also fails this check. A score on only one side is rejected
                                    // too. In both cases the dialog stays open.
                                    if (team1Id == team2Id) {
                                        toast.ToastUtils.warning(LeagueFixturesEditorActivity.this, "Una squadra non puo' scontrarsi contro se stessa", Toast.LENGTH_SHORT).show();
                                    } else if (score1 == -1 && score2 >= 0 || score2 == -1 && score1 >= 0) {
                                        toast.ToastUtils.warning(LeagueFixturesEditorActivity.this, "Il punteggio non e' valido", Toast.LENGTH_SHORT).show();
                                    } else {
                                        try {
                                            JSONObject newGame = new JSONObject();
                                            newGame.put("home_id", team1Id);
                                            if (score1 == -1) {
                                                newGame.put("score_home", JSONObject.NULL);
                                            } else {
                                                newGame.put("score_home", String.format(Locale.US, "%d", score1));
                                            }
                                            newGame.put("away_id", team2Id);
                                            if (score2 == -1) {
                                                newGame.put("score_away", JSONObject.NULL);
                                            } else {
                                                newGame.put("score_away", String.format(Locale.US, "%d", score2));
                                            }

                                            // Walks back from the add row to the nearest String,
                                            // which is the header of the day this row closes.
                                            String day = null;
                                            for (int j = position; j>=0; j--) {
                                                Object o = fixtures.get(j);
                                                if (o != null && o instanceof String) {
                                                    day = (String) o;
                                                    break;
                                                }
                                            }

                                            if (day != null) {
                                                newGame.put("day", Integer.parseInt(day));

                                                // Inserting at the add row's own position puts the
                                                // new game after the day's other games and pushes
                                                // the add row down by one.
                                                fixtures.add(position, newGame);

                                                adapter.notifyDataSetChanged();
                                            }

                                        } catch (JSONException e) {
                                            Log.e("LeagueFixturesEditor", "Error: " + e.getMessage());
                                        }

                                        // The dialog closes only after valid input, even when
                                        // building the game throws.
                                        dialog.dismiss();
                                    }
                                }
                            });

                            dialog.show();
                        } catch (JSONException e) {
                            Log.e("LeagueFixturesEditor", "Error: " + e.getMessage());
                        }
                    }
                });
            }

            // Returns the row for whichever of the three kinds this position holds.
            return row;
        }
    }
}
