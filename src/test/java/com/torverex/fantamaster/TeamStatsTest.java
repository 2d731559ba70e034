package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;


/** Team stats (part 07): a league team's and a local team's players, their top and flop, results and rankings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TeamStatsTest extends AppTestBase {

    private static void choose(long id) {
        ListView list = StartHelper.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) list.performItemClick(null, i, id);
        }
    }
    /** From the home screen: the league, its teams, Verdi Calcio's roster, the entry of its menu. */
    private static <T extends android.app.Activity> T openFromTeamMenu(long item, Class<T> screen) throws Exception {
        String teamName = "VERDI CALCIO";
        MainActivity home = StartHelper.home("lucia@example.com", "lucia123");
        assertTrue(StartHelper.runUntil(home, () -> StartHelper.shows(home, "LEGA DEGLI AMICI")));
        StartHelper.findRow(home.getWindow().getDecorView(), R.id.leagueCard, R.id.leagueName, "LEGA DEGLI AMICI").performClick();
        assertTrue(StartHelper.runUntil(home, () -> shadowOf(home).peekNextStartedActivity() != null));
        LeagueActivity league = StartHelper.follow(home, LeagueActivity.class);
        StartHelper.tap(league.getWindow().getDecorView(), "Squadre");
        LeagueTeamsActivity teams = StartHelper.follow(league, LeagueTeamsActivity.class);
        assertTrue(StartHelper.runUntil(teams, () -> StartHelper.shows(teams, teamName)));
        StartHelper.tap(teams.getWindow().getDecorView(), teamName);
        LeagueTeamPlayersActivity team = StartHelper.follow(teams, LeagueTeamPlayersActivity.class);
        assertTrue(StartHelper.runUntil(team, () -> StartHelper.shows(team, "Portieri (2)")));
        StartHelper.tap(team.getWindow().getDecorView(), "Menu");
        choose(item);
        T opened = StartHelper.follow(team, screen);
        StartHelper.idle(opened);
        return opened;
    }

    @Test
    public void aLeagueTeamsStatsFollowTheSourceAndPeriodChosenUnfoldAndOpenAPlayer() throws Exception {
        TeamStatsNewActivity stats = openFromTeamMenu(1, TeamStatsNewActivity.class);
        assertTrue(StartHelper.shows(stats, "FantaMaster", "Stagione", "Rossi", "6.75", "Neri", "8.50", "Riva", "SV"));

        stats.findViewById(R.id.filterRoleLayout).performClick();
        StartHelper.pick(stats, "Gazzetta");
        assertTrue(StartHelper.shows(stats, "Gazzetta", "Greco", "9.50") && !StartHelper.shows(stats, "6.75"));
        stats.findViewById(R.id.filterFiltersLayout).performClick();
        StartHelper.pick(stats, "Ultime 5");
        assertTrue(StartHelper.shows(stats, "Ultime 5", "Rossi", "5.00"));
        stats.findViewById(R.id.unfoldButton).performClick();
        StartHelper.idle(stats);
        assertTrue(StartHelper.shows(stats, "PRESENZE", "CLEAN SHEET", "GOL FATTI"));

        stats.findViewById(R.id.mainLayout).performClick();
        Intent player = shadowOf(stats).getNextStartedActivity();
        assertEquals("Rossi", player.getStringExtra("name"));
        assertTrue(player.getBooleanExtra("hideFavourite", false));
    }

    @Test
    public void aLeagueTeamsTopAndFlopElevens() throws Exception {
        TeamTopFlopActivity top = openFromTeamMenu(2, TeamTopFlopActivity.class);
        assertTrue(StartHelper.shows(top, "Rossi", "Neri", "8.50", "Verdi", "7.00") && !StartHelper.shows(top, "Riva"));
        ((com.google.android.material.tabs.TabLayout) top.findViewById(R.id.typeTabLayout)).getTabAt(1).select();
        StartHelper.idle(top);
        assertTrue(StartHelper.shows(top, "Gallo", "5.00", "Riva") && !StartHelper.shows(top, "Neri"));
    }

    /** A team the user made on this device: its players, and day 1's lineup with the total the lineup screen saved. */
    private static void localTeam() {
        ContentValues team = new ContentValues();
        team.put("name", "Locale FC");
        team.put("logo", 1);
        team.put("color1", "1565C0");
        team.put("color2", "FFFFFF");
        String[] options = {"gol", "+3", "assist", "+1", "penalty", "+3", "rcard", "-1", "ycard", "-0.5", "owngoal", "-2", "nogoal", "+1",
                "mpenalty", "-3", "spenalty", "+3", "gotgoal", "-1", "wingoal", "+0", "drawgoal", "+0", "mod_difesa", "NO", "mod_attacco", "NO",
                "mod_gazzetta", "NO", "length_bench", "7", "keep_formation", "NO", "number_replacements", "3", "playmaker", "NO", "mod334", "NO",
                "mod424", "NO", "mod361", "NO", "sources", "corriere", "backup_mark", "NESSUNA"};
        for (int i = 0; i < options.length; i += 2) team.put(options[i], options[i + 1]);
        for (String role : new String[]{"gk", "def", "mid", "pmk", "att"}) {
            for (String bonus : new String[]{"gol", "assist", "penalty"}) team.put(bonus + role, team.getAsString(bonus));
        }
        int id = TeamRepository.insertTeam(team);
        java.util.List<ContentValues> players = new java.util.ArrayList<>();
        for (String row : new String[]{"Rossi P Roma", "Gallo P Milan", "Bianchi D Roma", "Conti D Milan", "Marchi D Roma", "Lombardi D Roma",
                "Fontana D Milan", "Verdi C Roma", "Ferri C Milan", "Sala C Roma", "Villa C Milan", "Serra C Milan", "Neri A Roma", "Greco A Milan", "Riva A Milan"}) {
            String[] parts = row.split(" ");
            ContentValues player = new ContentValues();
            player.put("name", parts[0]);
            player.put("role", parts[1]);
            player.put("team", parts[2]);
            player.put("value", 10);
            players.add(player);
        }
        TeamRepository.saveTeamPlayers(id, players);
        TeamRepository.saveLineup(id, 1, "3-4-3", players.subList(0, 11), players.subList(11, 15));
        TeamRepository.updateLineupTotals(TeamRepository.getLineupByTeamDay(id, 1).getAsInteger("id"), 72.5f, new java.util.ArrayList<>(), new java.util.ArrayList<>());
    }

    @Test
    public void aLocalTeamsStatsResultsAndRankingsOpenFromItsRoster() throws Exception {
        localTeam();
        TeamsActivity teams = Robolectric.buildActivity(TeamsActivity.class).setup().get();
        ListView list = teams.findViewById(R.id.teamsList);
        list.performItemClick(list.getChildAt(0), 0, 0);
        TeamPlayersActivity roster = StartHelper.follow(teams, TeamPlayersActivity.class);

        shadowOf(roster).clickMenuItem(R.id.action_stats);
        TeamStatsActivity stats = StartHelper.follow(roster, TeamStatsActivity.class);
        StartHelper.idle(stats);
        assertTrue(StartHelper.shows(stats, "Gallo", "5.00", "6.00", "Verdi", "7.00", "6.50"));
        ((com.google.android.material.tabs.TabLayout) stats.findViewById(R.id.sourceTabLayout)).getTabAt(2).select();
        StartHelper.idle(stats);
        assertTrue(StartHelper.shows(stats, "Rossi", "5.00") && !StartHelper.shows(stats, "6.75"));
        ListView players = stats.findViewById(R.id.playersList);
        players.performItemClick(players.getChildAt(0), 0, 0);
        assertEquals("Gallo", shadowOf(stats).getNextStartedActivity().getStringExtra("player"));

        shadowOf(roster).clickMenuItem(R.id.action_scores);
        TeamResultsActivity results = StartHelper.follow(roster, TeamResultsActivity.class);
        StartHelper.idle(results);
        assertTrue(StartHelper.shows(results, "Punteggio per Giornata", "3-4-3", "72.5", "Punteggio non calcolato"));
        ListView days = results.findViewById(R.id.resultsList);
        days.performItemClick(days.getChildAt(2), 2, 2);
        Intent lineup = shadowOf(results).getNextStartedActivity();
        assertEquals(TeamLineupsActivity.class.getName(), lineup.getComponent().getClassName());
        assertEquals(1, lineup.getIntExtra("day", 0));

        shadowOf(roster).clickMenuItem(R.id.action_ranking);
        TeamRankingsActivity rankings = StartHelper.follow(roster, TeamRankingsActivity.class);
        StartHelper.idle(rankings);
        assertTrue(StartHelper.shows(rankings, "1", "Locale FC", "72.5"));
        shadowOf(rankings).clickMenuItem(R.id.action_share);
        String text = shadowOf(rankings).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Classifica:\n\n1 Locale FC 72.5\n"));
    }
}
