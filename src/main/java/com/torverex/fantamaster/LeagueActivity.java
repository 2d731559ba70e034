package com.torverex.fantamaster;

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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.torverex.fantamaster.newfreemarket.NewLeagueFreeTransfersActivity;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * A league's home: its name and description, and one row for each of its sections, each of which
 * opens the section's screen on MyApplication.currentLeague (set by MainActivity before opening
 * this). The admin's tools and settings are shown to the league's admin only. With the extra
 * "updateCache" at "YES" the league came from the local cache: it is loaded again from the server,
 * cached, and made the current league; so it is when a section sends the "reload_league" broadcast,
 * or closes with RESULT_OK (the league's settings were saved).
 */
public class LeagueActivity extends MyBaseActivity {

    /** Progress of a long job started from the league (the stories upload), in percent. */
    public interface ProgressListener {
        void onProgress(int percent);
    }

    private JSONObject league;

    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadLeague();
        }
    };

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
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadReceiver, new IntentFilter("reload_league"));
        AnalyticsHelper.logEvent("League");
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);
        super.onDestroy();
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

    /** The user's team in the league (team_user_email is the user's), or null. */
    private JSONObject myTeam() {
        org.json.JSONArray teams = league.optJSONArray("teams");
        for (int i = 0; teams != null && i < teams.length(); i++) {
            JSONObject team = teams.optJSONObject(i);
            if (team != null && team.optString("team_user_email").equalsIgnoreCase(SessionManager.getInstance().getEmail())) return team;
        }
        return null;
    }

    private void showLeague() {
        setTitle(league.optString("name").toUpperCase());
        ((TextView) findViewById(R.id.leagueName)).setText(league.optString("name"));
        ((TextView) findViewById(R.id.leagueDescription)).setText(league.optString("description"));

        LinearLayout sections = (LinearLayout) findViewById(R.id.sectionsLayout);
        sections.removeAllViews();
        addSection(sections, "Classifica", new Intent(this, LeagueRankingActivity.class));
        addSection(sections, "Formazioni", new Intent(this, LeagueLineupsActivity.class));
        addSection(sections, "Squadre", new Intent(this, LeagueTeamsActivity.class).putExtra("type", "teams"));
        addSection(sections, "Competizioni", new Intent(this, LeagueCompetitionsActivity.class));
        addSection(sections, "Live", new Intent(this, LeagueTeamsActivity.class).putExtra("type", "live"));
        // The market's kind is the league's options.market_mode: ASTA or BUSTA CHIUSA (the default ASTA, as in the
        // settings) are bids on LeagueTransfersActivity, LIBERO is the free market.
        String marketMode = league.optJSONObject("options") == null ? "ASTA" : league.optJSONObject("options").optString("market_mode", "ASTA");
        if ("LIBERO".equalsIgnoreCase(marketMode)) {
            addSection(sections, "Mercato", new Intent(this, NewLeagueFreeTransfersActivity.class));
        } else {
            addSection(sections, "Mercato", new Intent(this, LeagueTransfersActivity.class).putExtra("type", marketMode.toUpperCase()));
        }
        addSection(sections, "Scambi", new Intent(this, LeagueExchangesActivity.class));
        addSection(sections, "Chi ha il giocatore", new Intent(this, LeagueWhoHasThePlayerNewActivity.class));
        addSection(sections, "Notifiche", new Intent(this, LeagueNotificationsActivity.class));
        addSection(sections, "Partecipanti", new Intent(this, LeagueMembersActivity.class));
        addSection(sections, "Albo d'oro", new Intent(this, LeaguePalmaresNewActivity.class));
        addSection(sections, "Badge", new Intent(this, LeagueNewBadgesActivity.class));
        addSection(sections, "Andamento", new Intent(this, LeagueTrendsActivity.class));
        addSection(sections, "Premi", new Intent(this, LeagueRewardsActivity.class));
        if (myTeam() != null) {
            addSection(sections, "Maglia", new Intent(this, LeagueCustomizeShirtActivity.class).putExtra("editFirstTeam", true));
        }
        if (isAdmin()) {
            addSection(sections, "Strumenti admin", new Intent(this, LeagueAdminToolsActivity.class));
            addSection(sections, "Impostazioni lega", new Intent(this, LeagueSettingsActivity.class).putExtra("type", "existing"));
            addSection(sections, "Penalità", new Intent(this, LeaguePenaltiesActivity.class));
            addSection(sections, "Richieste di iscrizione", new Intent(this, LeagueRequestsApprovalActivity.class));
            addSection(sections, "Calcolo automatico", new Intent(this, LeagueAutomaticCalculationActivity.class));
            addSection(sections, "Ruoli personalizzati", new Intent(this, LeagueCustomRolesNewActivity.class));
            addSection(sections, "Bonus/malus personalizzati", new Intent(this, LeagueCustomBonusMalusNewActivity.class));
        }
    }

    private void addSection(ViewGroup sections, String title, final Intent intent) {
        View row = LayoutInflater.from(this).inflate(R.layout.league_section_item, sections, false);
        ((TextView) row.findViewById(R.id.sectionTitle)).setText(title);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(intent, 1);
            }
        });
        sections.addView(row);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) reloadLeague();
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
