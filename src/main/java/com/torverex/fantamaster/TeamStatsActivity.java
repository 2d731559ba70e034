/*
 * Lists a team's players with averages and counts, filtered by a source tab and a season/last-five
 * tab, and gives access to an advanced-stats dialog. onCreate builds both tab rows and the
 * PlayersAdapter, then calls refreshStats, which fills playerStats from TeamRepository and
 * notifies the adapter; each tab selection repeats that. Each row's advanced-stats button does one
 * of three things. It shows data already in the static statsCache, or it fetches and caches the
 * data through ApiClient, or, while the feature is locked, it offers a rewarded ad or a purchase.
 * Tapping a row opens NewStatsDetailActivity for that player.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.material.tabs.TabLayout;
import com.torverex.fantamaster.newstats.NewStatsDetailActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;

public class TeamStatsActivity extends MyBaseActivity {
    /**
     * Static, so they outlive the activity instance: onCreate only overwrites them when the extra
     * is present, so a launch without these extras reuses the values from an earlier launch.
     */
    private static ContentValues teamInfo;
    private static List<ContentValues> players;

    /**
     * Rows follow the players list; each row's stats come from playerStats, keyed by player name.
     */
    private class PlayersAdapter extends ArrayAdapter<ContentValues> {
        public PlayersAdapter(Context context, int resource, List<ContentValues> items) {
            super(context, resource, items);
        }

        @Override
        public int getCount() {
            // Zero until refreshStats has loaded playerStats, so no row binds against a null map;
            // after that the count is the size of players.
            return playerStats == null ? 0 : players.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.team_stats_cell, parent, false);
            }
            // A player missing from the map gets null stats and takes the SV branch below.
            ContentValues p = players.get(position);
            final String name = p.getAsString("name");
            ContentValues stats = playerStats.get(name);

            // The root of team_stats_cell must be a SwipeLayout for this cast.
            SwipeLayout swipeLayout = (SwipeLayout) v;
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            // A recycled row may have been left swiped open, so it is closed again without
            // animation.
            swipeLayout.close(false, false);

            TextView playerRoleTextView = (TextView) v.findViewById(R.id.playerRole);
            ImageView teamImage = (ImageView) v.findViewById(R.id.teamImage);
            CircleImageView playerImage = (CircleImageView) v.findViewById(R.id.playerImage);
            TextView playerNameTextView = (TextView) v.findViewById(R.id.playerName);
            TextView playerFantamediaTextView = (TextView) v.findViewById(R.id.playerFantamedia);
            TextView playerMediaTextView = (TextView) v.findViewById(R.id.playerMedia);
            TextView playerTeamTextView = (TextView)v.findViewById(R.id.playerTeamLabel);
            TextView marksLabel = (TextView)v.findViewById(R.id.marksLabel);

            playerRoleTextView.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            playerNameTextView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            playerTeamTextView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            playerMediaTextView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            playerFantamediaTextView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            marksLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            String role = p.getAsString("role");
            playerRoleTextView.setText(role);
            // Roles other than these five set no border colour or role background; a null role
            // would throw, as switching on a null String does.
            switch (role) {
                case "P" -> {
                    playerImage.setBorderColor(ContextCompat.getColor(TeamStatsActivity.this, R.color.goalkeeper));
                    playerRoleTextView.setBackgroundResource(R.drawable.gk_small_background);
                }
                case "D" -> {
                    playerImage.setBorderColor(ContextCompat.getColor(TeamStatsActivity.this, R.color.defender));
                    playerRoleTextView.setBackgroundResource(R.drawable.df_small_background);
                }
                case "C" -> {
                    playerImage.setBorderColor(ContextCompat.getColor(TeamStatsActivity.this, R.color.midfielder));
                    playerRoleTextView.setBackgroundResource(R.drawable.md_small_background);
                }
                case "T" -> {
                    playerImage.setBorderColor(ContextCompat.getColor(TeamStatsActivity.this, R.color.playmaker));
                    playerRoleTextView.setBackgroundResource(R.drawable.tr_small_background);
                }
                case "A" -> {
                    playerImage.setBorderColor(ContextCompat.getColor(TeamStatsActivity.this, R.color.attacker));
                    playerRoleTextView.setBackgroundResource(R.drawable.at_small_background);
                }
            }

            // The size is reset on each bind, before the new name is set, so a recycled row starts
            // again from 22 dp.
            playerNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            playerNameTextView.setText(name);

            // The tag marks a TextView that already has an autofit helper, so a recycled row
            // creates it only once.
            if (playerNameTextView.getTag(R.id.playerName) == null) {
                playerNameTextView.setTag(R.id.playerName, me.grantland.widget.AutofitHelper.create(playerNameTextView));
            }

            // Takes the first three letters of the team name in upper case; a name shorter than
            // three characters makes substring throw.
            playerTeamTextView.setText(p.getAsString("team").substring(0, 3).toUpperCase());

            MyApplication.loadTeamLogo(teamImage, p.getAsString("team"));
            MyApplication.loadPlayerImage(playerImage, name, p.getAsString("team"), true);

            View backgroundView = v.findViewById(R.id.background1);
            View backgroundView2 = v.findViewById(R.id.background2);
            LinearLayout statsLayout = (LinearLayout) v.findViewById(R.id.statsLayout);

            // Null stats means none for the chosen source and range: both averages show SV and the
            // stat area is hidden.
            if (stats != null) {
                playerMediaTextView.setText(String.format("%.2f", stats.getAsFloat("markavg")));
                playerFantamediaTextView.setText(String.format("%.2f", stats.getAsFloat("fmarkavg")));

                backgroundView.setVisibility(View.VISIBLE);
                backgroundView2.setVisibility(View.VISIBLE);
                statsLayout.setVisibility(View.VISIBLE);

                // ids and fields are parallel arrays, so ids[i] shows fields[i]; in shows enters
                // and out shows exits. Both arrays must keep the same length and order.
                int[] ids = new int[] { R.id.caps, R.id.goals, R.id.assists, R.id.ycards, R.id.rcards, R.id.in, R.id.out, R.id.penalties, R.id.mpenalties };
                String [] fields = new String[] { "caps", "goals", "assists", "ycards", "rcards", "enters", "exits", "penalties", "mpenalties" };

                for (int i = 0; i < ids.length; i++) {
                    TextView statTextView = (TextView)statsLayout.findViewById(ids[i]);
                    statTextView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    // getAsInteger returns null for a missing key, so each of these fields must be
                    // present in stats or toString throws.
                    statTextView.setText(stats.getAsInteger(fields[i]).toString());
                }
            } else {
                playerMediaTextView.setText("SV");
                playerFantamediaTextView.setText("SV");

                backgroundView.setVisibility(View.GONE);
                backgroundView2.setVisibility(View.GONE);
                statsLayout.setVisibility(View.GONE);
            }

            View advancedStatsButton = v.findViewById(R.id.advancedStatsButton);
            // A new listener on each bind captures this row's name, so a recycled button acts on
            // the player now shown.
            advancedStatsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // advancedStatsUnlocked belongs to this activity instance, while the feature
                    // flag comes from MyApplication.
                    boolean advancedStats = advancedStatsUnlocked || MyApplication.hasFeature("advanced_stats_2025");
                    if (advancedStats) {
                        // Cached data opens at once; otherwise it is fetched first and the dialog
                        // opens when the response arrives.
                        if (statsCache.containsKey(name)) {
                            showAdvancedStats(name);
                        }
                        else {
                            fetchPlayerStats(name);
                        }
                    }
                    else {
                        // offer unlocking via a rewarded ad or a premium purchase
                        final app.ui.picker.PickerDialog pd = new app.ui.picker.PickerDialog(TeamStatsActivity.this, "Statistiche");
                        pd.addItems(app.ui.picker.PickerDialog.createTextItems(new CharSequence[] { "Guarda Annuncio e Sblocca", "Diventa Premium" }, 0));
                        pd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Item 0 is the ad; any other item opens the purchase.
                                if (id == 0) {
                                    RewardedAdManager.getInstance().showRewardedVideo(TeamStatsActivity.this, "Statistiche", new RewardedAdManager.RewardCallback() {
                                        @Override
                                        public void onComplete() {
                                            Log.d("Ads", "Earned reward for Advanced Stats");
                                            // Unlocking only sets the flag; the dialog opens on
                                            // the next tap of the button.
                                            advancedStatsUnlocked = true;
                                        }

                                        @Override
                                        public void onError(int errorCode) {
                                            // Every error code except 2 also unlocks.
                                            if(errorCode != 2)
                                                advancedStatsUnlocked = true;
                                        }
                                    });
                                    // Logged as soon as the ad is requested, before its outcome is
                                    // known.
                                    AnalyticsHelper.logEvent("UnlockedAdvancedStats");
                                } else {
                                    MyApplication.openInAppPurchase(TeamStatsActivity.this);
                                }
                            }
                        });
                        pd.show();
                    }
                }
            });

            return v;
        }
    }

    /**
     * Requests stats for a single player and shows a progress dialog while waiting. On success it
     * caches the player's JSON object in statsCache and opens the dialog; each failure path ends
     * in an error toast.
     */
    private void fetchPlayerStats(final String name) {
        final Dialog dialog = ProgressDialogs.show(this, "STATISTICHE", "Caricamento in corso...", true, false);
        ApiClient.getStats(Collections.singletonList(name), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Callbacks may arrive after the activity is gone; then the dialog and toast are
                // skipped.
                if (isDestroyed()) return;
                dialog.dismiss();
                try {
                    // errorResponse is null when another overload forwards here, so getString
                    // throws and the catch shows the generic message.
                    toast.ToastUtils.error(TeamStatsActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    toast.ToastUtils.error(TeamStatsActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failures with a text or array body reuse the object overload, passing null.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Only a JSON object body is accepted; array and text bodies are handled as
                // failures.
                onFailure(statusCode, headers, null, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                onFailure(statusCode, headers, null, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                if (isDestroyed()) return;
                dialog.dismiss();
                try {
                    // Expects an object named stats keyed by player name; a missing stats key
                    // raises JSONException and the generic error.
                    JSONObject stats = result.getJSONObject("stats");
                    if (stats.has(name)) {
                        JSONObject playerStats = stats.getJSONObject(name);
                        // Only successful responses are cached, so after a failed fetch the next
                        // tap fetches again.
                        statsCache.put(name, playerStats);

                        showAdvancedStats(name);
                    }
                    else {
                        toast.ToastUtils.error(TeamStatsActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
                catch (JSONException e) {
                    toast.ToastUtils.error(TeamStatsActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Maps each name to its stats for the current tab selection; null until refreshStats first
     * runs.
     */
    private Map<String, ContentValues> playerStats;
    private boolean advancedStatsUnlocked;
    /**
     * Static, so fetched stats stay cached for later instances of this screen.
     */
    private static Map<String, JSONObject> statsCache;

    private PlayersAdapter playersAdapter;

    /**
     * Reads both tab rows, reloads playerStats and redraws the rows; called at start and on each
     * tab selection.
     */
    private void refreshStats() {
        TabLayout rangeTabLayout = (TabLayout)findViewById(R.id.rangeTabLayout);
        TabLayout sourceTabLayout = (TabLayout)findViewById(R.id.sourceTabLayout);

        int position = sourceTabLayout.getSelectedTabPosition();
        // Tab 0, or any other index, maps to corriere; tab 1 maps to fantagazzetta and tab 2 to
        // gazzetta.
        String source = "corriere";
        switch (position) {
            case 1 :
                source = "fantagazzetta";
                break;
            case 2 :
                source = "gazzetta";
                break;
        }

        // Only range tab 1 sets lastFive; tab 0 leaves it false.
        boolean lastFive = rangeTabLayout.getSelectedTabPosition() == 1;

        playerStats = TeamRepository.getPlayerStats(players, source, lastFive);
        playersAdapter.notifyDataSetChanged();
    }

    private void showAdvancedStats(String name) {
        AnalyticsHelper.logEvent("OpenAdvancedStats");
        // Both callers ensure name is in statsCache before calling.
        advancedstats.AdvancedStatsDialog dialog = new advancedstats.AdvancedStatsDialog(this, statsCache.get(name));
        dialog.show();
    }

    /**
     * Shared by both tab rows; only a change of selection refreshes, and reselecting a tab does
     * nothing.
     */
    private final TabLayout.OnTabSelectedListener selectionListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            refreshStats();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) { }

        @Override
        public void onTabReselected(TabLayout.Tab tab) { }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_stats);

        ContentValues team = getIntent().getParcelableExtra("teamInfo");
        if (team != null) {
            teamInfo = team;
        }

        ArrayList<ContentValues> playerList = getIntent().getParcelableArrayListExtra("players");
        if (playerList != null) {
            players = playerList;
        }

        // Only players is required here; teamInfo may stay null.
        if (players == null) {
            finish();
            return;
        }

        // Created once and kept for later instances.
        if (statsCache == null)
            statsCache = new HashMap<>();

        TabLayout sourceTabLayout = (TabLayout) findViewById(R.id.sourceTabLayout);
        sourceTabLayout.addTab(sourceTabLayout.newTab().setText("FANTAMASTER"));
        sourceTabLayout.addTab(sourceTabLayout.newTab().setText("REDAZIONALI"));
        sourceTabLayout.addTab(sourceTabLayout.newTab().setText("GAZZETTA"));
        // Tabs are selected before the listener is attached, so this selection cannot call
        // refreshStats before the adapter exists; onCreate calls it itself afterwards.
        sourceTabLayout.getTabAt(0).select();
        sourceTabLayout.addOnTabSelectedListener(selectionListener);

        TabLayout rangeTabLayout = (TabLayout) findViewById(R.id.rangeTabLayout);
        rangeTabLayout.addTab(rangeTabLayout.newTab().setText("STAGIONE"));
        rangeTabLayout.addTab(rangeTabLayout.newTab().setText("ULTIME 5"));
        rangeTabLayout.getTabAt(0).select();
        rangeTabLayout.addOnTabSelectedListener(selectionListener);

        TextView label = (TextView) findViewById(R.id.advancedStatsLabel);
        label.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        playersAdapter = new PlayersAdapter(this, R.layout.team_stats_cell, players);
        ListView playersList = (ListView)findViewById(R.id.playersList);
        playersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent myIntent = new Intent(TeamStatsActivity.this, NewStatsDetailActivity.class);
                // The list has no header views, so the position indexes players directly.
                myIntent.putExtra("player", players.get(position).getAsString("name"));
                startActivity(myIntent);
            }
        });
        playersList.setAdapter(playersAdapter);

        // First load; until it runs, getCount reports zero.
        refreshStats();

        // Any exception from the interstitial call is swallowed so the screen stays usable.
        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception e) {}

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("TeamStats");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home button closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
