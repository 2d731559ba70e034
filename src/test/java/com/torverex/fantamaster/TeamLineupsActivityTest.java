/*
 * Drives the local team's lineup screens from start to end under Robolectric. A team is inserted
 * straight into the repository, then opened through the teams list and the roster menu. Each
 * screen the previous one starts is built by hand from the intent it queued. The static helpers
 * are also called from other test classes, and createLocalTeam has to run before the teams list is
 * built, because openLineups opens the team in row 0. The tests check the screen texts, the share
 * intent and the calculated totals after onResume makes the list load again.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** A local team's lineups by day: sent for its players' details, set and saved in the database, shared, marked and deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TeamLineupsActivityTest {
    /**
     * Applied to every test here, as in TeamStatsTest, which also uses StartHelper.
     */
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /** A new local team (the newest, first in the teams list) with the options CreateTeamActivity saves (marks from the source given, 7 on the bench) and the season's 15 players. */
    static int createLocalTeam(String source) {
        ContentValues team = new ContentValues();
        team.put("name", "Squadra Locale");
        team.put("logo", 1);
        team.put("color1", "1565C0");
        team.put("color2", "FFFFFF");
        // The values are alternating column and value pairs in one flat array, so its length has
        // to stay even.
        String[] options = {"gol", "+3", "assist", "+1", "penalty", "+3", "rcard", "-1", "ycard", "-0.5", "owngoal", "-2", "nogoal", "+1",
                "mpenalty", "-3", "spenalty", "+3", "gotgoal", "-1", "wingoal", "+0", "drawgoal", "+0", "mod_difesa", "NO", "mod_attacco", "NO",
                "mod_gazzetta", "NO", "length_bench", "7", "keep_formation", "NO", "number_replacements", "3", "playmaker", "NO", "mod334", "NO",
                "mod424", "NO", "mod361", "NO", "sources", source, "backup_mark", "NESSUNA"};
        // Moves two places at a time: options[i] is the column and options[i + 1] is its value.
        // With an odd length, the last key would read past the end of the array and throw.
        for (int i = 0; i < options.length; i += 2) team.put(options[i], options[i + 1]);
        // Copies the three general bonuses into per-role columns, so "gol" +3 becomes golgk,
        // goldef, golmid, golpmk and golatt, each "+3". This has to come after the loop above,
        // because getAsString reads the values that loop put in.
        for (String role : new String[]{"gk", "def", "mid", "pmk", "att"}) {
            for (String bonus : new String[]{"gol", "assist", "penalty"}) team.put(bonus + role, team.getAsString(bonus));
        }
        List<ContentValues> players = new ArrayList<>();
        // Each entry is "name role club" split on single spaces, so no part may contain a space.
        // The roster is 2 P, 5 D, 5 C and 3 A, which makes 15.
        String[] roster = {"Rossi P Roma", "Gallo P Milan", "Bianchi D Roma", "Conti D Milan", "Marchi D Roma", "Lombardi D Roma", "Fontana D Milan",
                "Verdi C Roma", "Ferri C Milan", "Sala C Roma", "Villa C Milan", "Serra C Milan", "Neri A Roma", "Greco A Milan", "Riva A Milan"};
        for (String row : roster) {
            ContentValues player = new ContentValues();
            String[] parts = row.split(" ");
            player.put("name", parts[0]);
            player.put("role", parts[1]);
            player.put("team", parts[2]);
            player.put("value", 10f);
            players.add(player);
        }
        // The id returned here is the key the players are saved under, so the team row has to
        // exist before saveTeamPlayers runs.
        int id = TeamRepository.insertTeam(team);
        TeamRepository.saveTeamPlayers(id, players);
        return id;
    }

    /** From the teams list, the team's roster, then its lineups. */
    static TeamLineupsActivity openLineups(String source) throws Exception {
        createLocalTeam(source);
        // Built after the insert so that the list includes the new team, and openTeam(teams, 0)
        // gives the intent for its row.
        TeamsActivity teams = Robolectric.buildActivity(TeamsActivity.class).setup().get();
        TeamPlayersActivity roster = Robolectric.buildActivity(TeamPlayersActivity.class, TeamsActivityTest.openTeam(teams, 0)).setup().get();
        shadowOf(roster).clickMenuItem(R.id.action_lineup);
        // Robolectric does not launch started activities, so the lineups screen is built from the
        // intent the roster's menu click queued.
        TeamLineupsActivity lineups = Robolectric.buildActivity(TeamLineupsActivity.class, shadowOf(roster).getNextStartedActivity()).setup().get();
        StartHelper.idle(lineups);
        return lineups;
    }

    /** Sends the team for its players' details and fills every empty slot of the lineup that opens, with the first player offered. */
    static LineupLocalTeamActivity createLineup(TeamLineupsActivity lineups) throws Exception {
        // Sending for the players' details finishes later. The start is therefore polled with
        // peek, which leaves the intent in place for getNextStartedActivity to take.
        lineups.findViewById(R.id.button1).performClick();
        assertTrue(StartHelper.runUntil(lineups, () -> shadowOf(lineups).peekNextStartedActivity() != null));
        LineupLocalTeamActivity lineup = Robolectric.buildActivity(LineupLocalTeamActivity.class, shadowOf(lineups).getNextStartedActivity()).setup().get();
        StartHelper.idle(lineup);
        // Loops until emptyFieldSlot returns null. Each pass taps one empty slot and adds the
        // first player offered in the list. Idling after each click lets the list and pitch update
        // before the next lookup and before getChildAt(0).
        for (View slot; (slot = LineupLeagueActivityTest.emptyFieldSlot(lineup.findViewById(R.id.fieldFragment))) != null; ) {
            slot.performClick();
            StartHelper.idle(lineup);
            ((ViewGroup) lineup.findViewById(R.id.playersRecycler)).getChildAt(0).findViewById(R.id.addToPitchButton).performClick();
            StartHelper.idle(lineup);
        }
        return lineup;
    }

    @Test
    public void aLineupIsSentSavedAndShownWithTheProbableStarters() throws Exception {
        // Of the gazzetta source, only Neri and Greco have marks of the day being played.
        TeamLineupsActivity lineups = openLineups("gazzetta");
        // The button reads "Crea" while the day has no saved lineup, and "Modifica" once one is
        // saved and reloaded.
        assertEquals("Crea", ((TextView) lineups.findViewById(R.id.button1)).getText().toString());
        LineupLocalTeamActivity lineup = createLineup(lineups);
        // The formation the new lineup offers before any change.
        assertEquals("4-4-2", ((TextView) lineup.findViewById(R.id.selectFormationLabel)).getText().toString());
        // The "+" in the bench list opens the picker, and the one player picked is the one the
        // shared text lists under PANCHINA.
        StartHelper.tap(lineup.findViewById(R.id.benchRecyclerView), "+");
        LineupLeagueActivityTest.pick(lineup, "Riva");
        lineup.findViewById(R.id.saveLineupButton).performClick();
        StartHelper.idle(lineup);
        // The post-send dialog having its close view is what shows the save went through.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.postSendLineupClose) != null);

        // Called directly because building the lineup screen never paused this one, and the list
        // only reloads from the database here.
        lineups.onResume();
        StartHelper.idle(lineups);
        assertEquals("Modifica", ((TextView) lineups.findViewById(R.id.button1)).getText().toString());
        assertTrue(StartHelper.texts(lineups).containsAll(java.util.Arrays.asList("Titolari", "Rossi", "Gioca al 95%", "Verdi")));
        shadowOf(lineups).clickMenuItem(R.id.action_send);
        // The share menu starts a chooser, and the text to send is in the intent the chooser wraps
        // as EXTRA_INTENT.
        String text = shadowOf(lineups).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The expected layout is: team line, day line, formation, a blank line, then TITOLARI with
        // each role letter in parentheses, goalkeeper first.
        assertTrue(text, text.startsWith("Squadra: Squadra Locale\nFormazione 3a giornata\nModulo: 4-4-2\n\nTITOLARI:\n(P) Rossi\n(D) Bianchi\n"));
        assertTrue(text, text.contains("(A) Greco\n\nPANCHINA:\n(A) Riva\n"));
    }

    @Test
    public void aPlayedDaysLineupIsMarkedCopiedToTheNextDayAndDeleted() throws Exception {
        TeamLineupsActivity lineups = openLineups("corriere");
        com.google.android.material.tabs.TabLayout days = lineups.findViewById(R.id.dayTabLayout);
        // Tab 1 is the day already played (day 2), while tab 0 is the next day.
        days.getTabAt(1).select();
        LineupLocalTeamActivity lineup = createLineup(lineups);
        // Saved as createLineup filled it, with no bench player added.
        lineup.findViewById(R.id.saveLineupButton).performClick();
        lineups.onResume();
        StartHelper.idle(lineups);

        // Day 2 is played: the corriere marks of the six starters who played, Rossi's clean sheet (+1) and Greco's yellow card (-0.5).
        lineups.findViewById(R.id.button2).performClick();
        // The total reads "-" until the calculation ends, so the test polls for it to change. The
        // marks of the six starters add up to 36, then +1 - 0.5 gives 36.5.
        TextView total = lineups.findViewById(R.id.message);
        assertTrue(StartHelper.runUntil(lineups, () -> !total.getText().toString().equals("-")));
        assertEquals("36.5", total.getText().toString());
        assertTrue(StartHelper.texts(lineups).containsAll(java.util.Arrays.asList("Rossi", "7.0", "8.0")));
        // Calculated again: the marks are reset first, and the total comes back the same.
        lineups.findViewById(R.id.button2).performClick();
        // The second run shows a dialog, and waiting for it to close means the reset and the new
        // calculation have both ended.
        assertTrue(StartHelper.runUntil(lineups, () -> !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("36.5", total.getText().toString());

        // The next day's new lineup starts from day 2's.
        days.getTabAt(0).select();
        StartHelper.idle(lineups);
        // Pressed on the next day's tab, button1 starts a new lineup for that day.
        lineups.findViewById(R.id.button1).performClick();
        assertTrue(StartHelper.runUntil(lineups, () -> shadowOf(lineups).peekNextStartedActivity() != null));
        LineupLocalTeamActivity next = Robolectric.buildActivity(LineupLocalTeamActivity.class, shadowOf(lineups).getNextStartedActivity()).setup().get();
        next.findViewById(R.id.prevDayLineupButton).performClick();
        StartHelper.idle(next);
        assertTrue(next.findViewById(R.id.saveLineupButton).isEnabled());

        days.getTabAt(1).select();
        // button3 deletes the selected day's lineup, after which the create label comes back.
        lineups.findViewById(R.id.button3).performClick();
        StartHelper.idle(lineups);
        assertEquals("Crea", ((TextView) lineups.findViewById(R.id.button1)).getText().toString());
    }
}
