package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.torverex.fantamaster.newfreemarket.NewLeagueFreeTransfersActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;
import toast.ToastUtils;

/**
 * A league's home: its name and description, and one row for each of its sections, each of which
 * opens the section's screen on MyApplication.currentLeague (set by MainActivity before opening
 * this). The admin's tools and settings are shown to the league's admin only. With the extra
 * "updateCache" at "YES" the league came from the local cache: it is loaded again from the server,
 * cached, and made the current league.
 */
public class LeagueActivity extends MyBaseActivity {

    /** Progress of a long job started from the league (the stories upload), in percent. */
    public interface ProgressListener {
        void onProgress(int percent);
    }

    private JSONObject league;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league);
        league = MyApplication.currentLeague;
        if (league == null) {
            finish();
            return;
        }
        showLeague();
        if ("YES".equals(getIntent().getStringExtra("updateCache"))) {
            reloadLeague();
        }
        // A section that changed the league (a roster, a second coach) asks for it again.
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadReceiver, new IntentFilter("reload_league"));
        AnalyticsHelper.logEvent("League");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sections may replace the league (settings, refresh): show the one that is current, and
        // make this one current again for the sections when nothing is.
        if (MyApplication.currentLeague == null) {
            MyApplication.currentLeague = league;
        } else if (MyApplication.currentLeague != league) {
            league = MyApplication.currentLeague;
            showLeague();
        }
    }

    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadLeague();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);
    }

    private void reloadLeague() {
        ApiClient.getLeague(league.optLong("id"), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (isDestroyed()) return;
                try {
                    JSONObject fresh = response.getJSONObject("league");
                    fresh.put("_cache_timestamp", System.currentTimeMillis() / 1000);
                    MyApplication.currentLeague = fresh;
                    MyApplication.cacheLeague(fresh);
                    league = fresh;
                    showLeague();
                } catch (Exception ignored) {
                    // The cached league stays on screen.
                }
            }
        });
    }

    private boolean isAdmin() {
        return league.optString("admin_email").equalsIgnoreCase(SessionManager.getInstance().getEmail());
    }

    private void showLeague() {
        setTitle(league.optString("name").toUpperCase());
        ((TextView) findViewById(R.id.leagueName)).setText(league.optString("name"));
        ((TextView) findViewById(R.id.leagueDescription)).setText(league.optString("description"));

        LinearLayout sections = (LinearLayout) findViewById(R.id.sectionsLayout);
        sections.removeAllViews();
        addSection(sections, "Classifica", new Intent(this, LeagueRankingActivity.class));
        addSection(sections, "Formazione", view -> openLineup());
        addSection(sections, "Formazioni", new Intent(this, LeagueLineupsActivity.class));
        addSection(sections, "Squadre", new Intent(this, LeagueTeamsActivity.class).putExtra("type", "teams"));
        addSection(sections, "Competizioni", new Intent(this, LeagueCompetitionsActivity.class));
        addSection(sections, "Live", new Intent(this, LeagueTeamsActivity.class).putExtra("type", "live"));
        if ("bids".equalsIgnoreCase(league.optString("market"))) {
            addSection(sections, "Mercato", new Intent(this, LeagueTransfersActivity.class).putExtra("type", "ASTA"));
        } else {
            addSection(sections, "Mercato", new Intent(this, NewLeagueFreeTransfersActivity.class));
        }
        addSection(sections, "Scambi", new Intent(this, LeagueExchangesActivity.class));
        addSection(sections, "Chi ha il giocatore", new Intent(this, LeagueWhoHasThePlayerNewActivity.class));
        addSection(sections, "Notifiche", new Intent(this, LeagueNotificationsActivity.class));
        addSection(sections, "Partecipanti", new Intent(this, LeagueMembersActivity.class));
        addSection(sections, "Albo d'oro", new Intent(this, LeaguePalmaresNewActivity.class));
        addSection(sections, "Badge", new Intent(this, LeagueNewBadgesActivity.class));
        addSection(sections, "Andamento", new Intent(this, LeagueTrendsActivity.class));
        addSection(sections, "Premi", new Intent(this, LeagueRewardsActivity.class));
        if (isAdmin()) {
            addSection(sections, "Strumenti admin", new Intent(this, LeagueAdminToolsActivity.class));
            addSection(sections, "Impostazioni lega", new Intent(this, LeagueSettingsActivity.class).putExtra("type", "existing"));
        }
    }

    private void addSection(ViewGroup sections, String title, final Intent intent) {
        addSection(sections, title, view -> startActivity(intent));
    }

    private void addSection(ViewGroup sections, String title, View.OnClickListener onClick) {
        View row = LayoutInflater.from(this).inflate(R.layout.league_section_item, sections, false);
        ((TextView) row.findViewById(R.id.sectionTitle)).setText(title);
        row.setOnClickListener(onClick);
        sections.addView(row);
    }

    /**
     * Opens the user's lineup for the league's current day in LineupLeagueActivity, with the extras
     * the admin's tools give it: the team's players and the lineup stored for the day, downloaded first.
     */
    private void openLineup() {
        JSONArray teams = league.optJSONArray("teams");
        long teamId = 0;
        for (int i = 0; teams != null && i < teams.length(); i++) {
            if (teams.optJSONObject(i).optString("team_user_email").equalsIgnoreCase(SessionManager.getInstance().getEmail()))
                teamId = teams.optJSONObject(i).optLong("id");
        }
        final long myTeamId = teamId;
        final int day = league.optInt("current_day");
        final Dialog progress = ProgressDialogs.show(this, "Formazione", "Download formazione in corso...", true, false);
        ApiClient.getTeamInfoDetailed(myTeamId, false, false, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject details) {
                ApiClient.getTeamLineups(myTeamId, day, 0L, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject lineup) {
                        JSONArray players = details.optJSONArray("players");
                        if (players == null || lineup.optJSONObject("lineup") == null) {
                            downloadFailed(progress);
                            return;
                        }
                        if (isDestroyed()) return;
                        progress.dismiss();
                        if (players.length() == 0) {
                            ToastUtils.warning(LeagueActivity.this, "La tua rosa e' vuota. Prima di schierare la formazione e' necessario inserire la rosa.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        startActivity(new Intent(LeagueActivity.this, LineupLeagueActivity.class).putExtra("teamId", myTeamId).putExtra("day", day)
                                .putExtra("admin", false).putExtra("prevLineup", lineup.optJSONObject("lineup").toString()).putExtra("teamPlayers", players.toString()));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        downloadFailed(progress);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                downloadFailed(progress);
            }
        });
    }

    private void downloadFailed(Dialog progress) {
        if (isDestroyed()) return;
        progress.dismiss();
        ToastUtils.error(this, "Errore durante il download della formazione", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
