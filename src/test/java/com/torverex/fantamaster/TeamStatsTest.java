/*
 * Opens team statistics two ways: a league team through the league and team screens driven by
 * StartHelper taps, and a local team made with TeamLineupsActivityTest's helper plus a lineup
 * saved straight into the repository. Each step passes the previous screen to StartHelper.started
 * to get the screen it launched. The tests check the shown texts after changing the source, period
 * or tab, and read the intents that taps start to see what each passes on.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;


/** Team stats: a league team's and a local team's players, their top and flop, results and rankings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TeamStatsTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /** From the home screen: the league, its teams, Verdi Calcio's roster, the entry of its menu. */
    private static <T extends android.app.Activity> T openFromTeamMenu(String item, Class<T> screen) throws Exception {
        // Logs in with the fixture account and opens the named league.
        LeagueActivity league = StartHelper.openLeague("lucia@example.com", "lucia123", "Lega degli Amici");
        StartHelper.tap(league.getWindow().getDecorView(), "Squadre");
        LeagueTeamsActivity teams = StartHelper.started(league, LeagueTeamsActivity.class);
        // The teams list fills later, so the test waits for the team name before tapping it.
        assertTrue(StartHelper.runUntil(teams, () -> StartHelper.shows(teams, "VERDI CALCIO")));
        StartHelper.tap(teams.getWindow().getDecorView(), "VERDI CALCIO");
        LeagueTeamPlayersActivity team = StartHelper.started(teams, LeagueTeamPlayersActivity.class);
        // The goalkeepers header with its count shows the roster has loaded.
        assertTrue(StartHelper.runUntil(team, () -> StartHelper.shows(team, "Portieri (2)")));
        StartHelper.tap(team.getWindow().getDecorView(), "Menu");
        // The menu entry is chosen by its text, and the screen class given is the one expected to
        // start.
        StartHelper.pick(item);
        return StartHelper.started(team, screen);
    }

    @Test
    public void aLeagueTeamsStatsFollowTheSourceAndPeriodChosenUnfoldAndOpenAPlayer() throws Exception {
        TeamStatsNewActivity stats = openFromTeamMenu("Statistiche", TeamStatsNewActivity.class);
        // Default source and period. A player without marks shows SV in place of an average.
        assertTrue(StartHelper.shows(stats, "FantaMaster", "Stagione", "Rossi", "6.75", "Neri", "8.50", "Riva", "SV"));

        // Here filterRoleLayout offers the sources. Choosing one replaces the previous average, so
        // 6.75 must be gone.
        stats.findViewById(R.id.filterRoleLayout).performClick();
        StartHelper.pick(stats, "Gazzetta");
        assertTrue(StartHelper.shows(stats, "Gazzetta", "Greco", "9.50") && !StartHelper.shows(stats, "6.75"));
        // filterFiltersLayout offers the periods, here the last five days.
        stats.findViewById(R.id.filterFiltersLayout).performClick();
        StartHelper.pick(stats, "Ultime 5");
        assertTrue(StartHelper.shows(stats, "Ultime 5", "Rossi", "5.00"));
        // Unfolding adds the detail columns, such as caps, clean sheets and goals.
        stats.findViewById(R.id.unfoldButton).performClick();
        StartHelper.idle(stats);
        assertTrue(StartHelper.shows(stats, "PRESENZE", "CLEAN SHEET", "GOL FATTI"));

        // The row opens the player by "name" with hideFavourite set to true.
        stats.findViewById(R.id.mainLayout).performClick();
        Intent player = shadowOf(stats).getNextStartedActivity();
        assertEquals("Rossi", player.getStringExtra("name"));
        assertTrue(player.getBooleanExtra("hideFavourite", false));
    }

    @Test
    public void aLeagueTeamsTopAndFlopElevens() throws Exception {
        TeamTopFlopActivity top = openFromTeamMenu("Top & Flop", TeamTopFlopActivity.class);
        assertTrue(StartHelper.shows(top, "Rossi", "Neri", "8.50", "Verdi", "7.00") && !StartHelper.shows(top, "Riva"));
        ((com.google.android.material.tabs.TabLayout) top.findViewById(R.id.typeTabLayout)).getTabAt(1).select();
        StartHelper.idle(top);
        assertTrue(StartHelper.shows(top, "Gallo", "5.00", "Riva") && !StartHelper.shows(top, "Neri"));
    }

    /** A team the user made on this device (TeamLineupsActivityTest's), and day 1's lineup with the total the lineup screen saved. */
    private static void localTeam() {
        int id = TeamLineupsActivityTest.createLocalTeam("corriere");
        // The map's values have no set order, so they are sorted by id. Then the first 11 (2 P, 5
        // D, 4 C) start and the last 4 sit on the bench.
        java.util.List<ContentValues> players = new java.util.ArrayList<>(TeamRepository.getTeamPlayersByName(id).values());
        players.sort(java.util.Comparator.comparing(player -> player.getAsInteger("id")));
        TeamRepository.saveLineup(id, 1, "3-4-3", players.subList(0, 11), players.subList(11, 15));
        // Empty mark lists mean only the total 72.5 is stored, and results and rankings show it
        // again.
        TeamRepository.updateLineupTotals(TeamRepository.getLineupByTeamDay(id, 1).getAsInteger("id"), 72.5f, new java.util.ArrayList<>(), new java.util.ArrayList<>());
    }

    @Test
    public void aLocalTeamsStatsResultsAndRankingsOpenFromItsRoster() throws Exception {
        localTeam();
        TeamsActivity teams = Robolectric.buildActivity(TeamsActivity.class).setup().get();
        ListView list = teams.findViewById(R.id.teamsList);
        // The newest team, just created, is the first row.
        list.performItemClick(list.getChildAt(0), 0, 0);
        TeamPlayersActivity roster = StartHelper.started(teams, TeamPlayersActivity.class);

        shadowOf(roster).clickMenuItem(R.id.action_stats);
        TeamStatsActivity stats = StartHelper.started(roster, TeamStatsActivity.class);
        StartHelper.idle(stats);
        assertTrue(StartHelper.shows(stats, "Gallo", "5.00", "6.00", "Verdi", "7.00", "6.50"));
        ((com.google.android.material.tabs.TabLayout) stats.findViewById(R.id.sourceTabLayout)).getTabAt(2).select();
        StartHelper.idle(stats);
        assertTrue(StartHelper.shows(stats, "Rossi", "5.00") && !StartHelper.shows(stats, "6.75"));
        ListView players = stats.findViewById(R.id.playersList);
        players.performItemClick(players.getChildAt(0), 0, 0);
        // The local stats screen passes the player under "player", while the league screen uses
        // "name".
        assertEquals("Gallo", shadowOf(stats).getNextStartedActivity().getStringExtra("player"));

        shadowOf(roster).clickMenuItem(R.id.action_scores);
        TeamResultsActivity results = StartHelper.started(roster, TeamResultsActivity.class);
        StartHelper.idle(results);
        // Day 1 shows its formation and total, and a day without a total shows the not-calculated
        // text.
        assertTrue(StartHelper.shows(results, "Punteggio per Giornata", "3-4-3", "72.5", "Punteggio non calcolato"));
        ListView days = results.findViewById(R.id.resultsList);
        // The row at position 2 opens the lineups screen on day 1.
        days.performItemClick(days.getChildAt(2), 2, 2);
        Intent lineup = shadowOf(results).getNextStartedActivity();
        assertEquals(TeamLineupsActivity.class.getName(), lineup.getComponent().getClassName());
        assertEquals(1, lineup.getIntExtra("day", 0));

        shadowOf(roster).clickMenuItem(R.id.action_ranking);
        TeamRankingsActivity rankings = StartHelper.started(roster, TeamRankingsActivity.class);
        StartHelper.idle(rankings);
        assertTrue(StartHelper.shows(rankings, "1", "Squadra Locale", "72.5"));
        shadowOf(rankings).clickMenuItem(R.id.action_share);
        String text = shadowOf(rankings).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The shared ranking is the heading, a blank line, then rank, team and points on each
        // line.
        assertTrue(text, text.startsWith("Classifica:\n\n1 Squadra Locale 72.5\n"));
    }
}
