/*
 * Robolectric tests of the hub's "Squadre" screen: team rows with coach and budget, the row tap
 * that opens a team's players, the spreadsheet export request, and the search shown for a big
 * league. openTeams signs in, taps the hub entry and returns the activity started from it.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SearchView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The hub's "Squadre": the league's teams, a team's players, the export download, and the search of a big league. */
@RunWith(RobolectricTestRunner.class)
public class LeagueTeamsTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    private static LeagueTeamsActivity openTeams() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        StartHelper.tap(hub.getWindow().getDecorView(), "Squadre");
        return StartHelper.started(hub, LeagueTeamsActivity.class);
    }

    @Test
    public void theTeamsShowTheirBudgetsOpenTheirPlayersAndDownload() throws Exception {
        LeagueTeamsActivity teams = openTeams();
        assertEquals("Squadre", teams.getTitle().toString());
        assertTrue(StartHelper.texts(teams).containsAll(List.of("ROSSI UNITED", "Mario Rossi", "120", "MILIONI", "VERDI CALCIO", "40")));
        // With this league's few teams the search bar stays hidden.
        assertEquals(View.GONE, teams.findViewById(R.id.searchLayout).getVisibility());

        StartHelper.tap(teams.getWindow().getDecorView(), "BIANCHI FC");
        Intent players = shadowOf(teams).getNextStartedActivity();
        assertEquals(LeagueTeamPlayersActivity.class.getName(), players.getComponent().getClassName());
        // The players screen receives the team as a JSON string; BIANCHI FC has id 12.
        assertEquals(12, new JSONObject(players.getStringExtra("team")).getLong("id"));

        // The storage write permission is granted first. The excel option then shows a toast and
        // queues a DownloadManager request, read back through Robolectric's shadow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        teams.findViewById(R.id.downloadButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.excelName).performClick();
        assertEquals("Download in corso...", ShadowToast.getTextOfLatestToast());
        DownloadManager downloads = (DownloadManager) teams.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        // The export URL is built on the rule server's port, so the request targets the same
        // server that serves the league.
        assertEquals("http://127.0.0.1:" + standIn.server.port() + "/leagues/1/exports/teams_players?format=excel", shadowOf(request).getUri().toString());
    }

    @Test
    public void aLeagueOfMoreThanTwentyTeamsIsSearchedByTheNamesStart() throws Exception {
        JSONObject league = StartHelper.stored(standIn.server, "leagues/1");
        JSONArray teams = league.getJSONObject("league").getJSONArray("teams");
        // Twenty teams with ids 101 to 120 and budgets 1 to 20 are added to the stored league,
        // taking it past twenty teams.
        for (int i = 1; i <= 20; i++) teams.put(new JSONObject().put("id", 100 + i).put("team_name", "Squadra " + i).put("coach", "Allenatore " + i).put("budget", i));
        StartHelper.store(standIn.server, "leagues/1", league);

        LeagueTeamsActivity screen = openTeams();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.searchLayout).getVisibility());
        ((SearchView) screen.findViewById(R.id.searchView)).setQuery("ros", false);
        StartHelper.idle(screen);
        List<String> shown = StartHelper.texts(screen);
        assertTrue(shown.contains("ROSSI UNITED"));
        assertFalse(shown.contains("BIANCHI FC"));
        assertFalse(shown.contains("SQUADRA 1"));
        // While the search is showing, the download button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.downloadButton).getVisibility());
    }
}
