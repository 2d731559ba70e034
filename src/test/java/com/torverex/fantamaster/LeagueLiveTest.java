/*
 * Follows the hub's Live row through the teams list to one team's live and on to its simulation.
 * The test checks that each team's live shows only its own players and that the intent opening
 * Rossi United carries its type, target and competition. In the simulation it sets a user mark for
 * MARINO, tries the premium prompt's two choices, reads the simulated total and the modifiers at
 * the list's end, then cancels back to the real total. playerRow and text read a single player's
 * labels from the simulated screen.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The hub's "Live" row: the teams of a competition without fixtures, a team's live, and its simulation. */
@RunWith(RobolectricTestRunner.class)
public class LeagueLiveTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /** The simulated live's row of this player (its home side). */
    private static View playerRow(LeagueSimulatedLiveActivity screen, String player) {
        // The player's name must be shown inside a home player row, because the loop climbs
        // parents until it meets that row's layout.
        View label = StartHelper.findText(screen.getWindow().getDecorView(), player);
        while (label.getId() != R.id.homePlayerLayout) label = (View) label.getParent();
        return label;
    }

    private static String text(View root, int id) {
        // The id must name a TextView in root, or the cast fails.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aTeamsLiveShowsItsPlayersAndItsSimulationTakesTheUsersMarks() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        StartHelper.tap(hub.getWindow().getDecorView(), "Live");
        LeagueTeamsActivity teams = StartHelper.started(hub, LeagueTeamsActivity.class);
        assertNotNull(StartHelper.findText(teams.getSupportActionBar().getCustomView(), "Formula Amici"));
        assertTrue(StartHelper.texts(teams).containsAll(List.of("ROSSI UNITED", "VAI", "AL LIVE")));

        // Each team's live is its own.
        StartHelper.tap(teams.getWindow().getDecorView(), "BIANCHI FC");
        LeagueLiveActivity other = StartHelper.started(teams, LeagueLiveActivity.class);
        assertTrue(StartHelper.runUntil(other, () -> StartHelper.texts(other).containsAll(List.of("Bianchi FC", "14.5", "ESPOSITO", "9.5"))));
        // Another team's player must not appear: the screen shows only the team it was opened for.
        assertFalse(StartHelper.texts(other).contains("ROSSETTI"));

        StartHelper.tap(teams.getWindow().getDecorView(), "ROSSI UNITED");
        // peekNextStartedActivity leaves the intent queued, so started() below can still take it
        // after its extras are checked.
        Intent opened = shadowOf(teams).peekNextStartedActivity();
        assertEquals("team", opened.getStringExtra("type"));
        // Target 11 is the team's id and competition 102 the competition the teams list was opened
        // for.
        assertEquals(11, opened.getLongExtra("target", 0));
        assertEquals(102, opened.getLongExtra("competition", 0));
        LeagueLiveActivity live = StartHelper.started(teams, LeagueLiveActivity.class);
        assertTrue(StartHelper.runUntil(live, () -> StartHelper.texts(live).containsAll(List.of("Rossi United", "26.5", "COLOMBO", "13.0", "MARINO", "-"))));

        live.findViewById(R.id.simulateButton).performClick();
        LeagueSimulatedLiveActivity simulated = StartHelper.started(live, LeagueSimulatedLiveActivity.class);
        assertTrue(StartHelper.texts(simulated).containsAll(List.of("ROSSI UNITED", "26.5", "Titolari", "Voto Simulato")));

        // The user's mark for a player still to play: 7 with a bonus of +0.5.
        playerRow(simulated, "MARINO").performClick();
        StartHelper.idle(simulated);
        simulated.findViewById(R.id.userRatingPlusButton).performClick();
        simulated.findViewById(R.id.userRatingPlusButton).performClick();
        simulated.findViewById(R.id.userBonusPlusButton).performClick();
        simulated.findViewById(R.id.userRatingApplyButton).performClick();
        StartHelper.idle(simulated);
        assertEquals("7", text(playerRow(simulated, "MARINO"), R.id.homeMarkLabel));
        assertEquals("7.5", text(playerRow(simulated, "MARINO"), R.id.homeFMarkLabel));

        // Simulate: the premium prompt; the pack answers unpaid (the purchase screen opens) ...
        simulated.findViewById(R.id.simulateLiveButton).performClick();
        StartHelper.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "PROVA GRATIS IL MASTER PACK");
        assertEquals(InAppPurchaseActivity.class.getName(), shadowOf(simulated).getNextStartedActivity().getComponent().getClassName());
        // Choosing the pack opened the purchase screen and left the button label unchanged, so
        // nothing was simulated.
        assertEquals("Simula Risultato", text(simulated.getWindow().getDecorView(), R.id.simulateLiveButton));

        // ... and the video never fills: the screen's rule for an ad that fails simulates all the same.
        simulated.findViewById(R.id.simulateLiveButton).performClick();
        StartHelper.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "GUARDA UN VIDEO PUBBLICITARIO");
        // The label switching to Annulla Simulazione shows the simulation is on; the four marks
        // add to 32 and the modifiers add 1.5, giving 33.5.
        assertTrue(StartHelper.runUntil(simulated, () -> StartHelper.texts(simulated).contains("Annulla Simulazione")));
        // The answer takes the mark sent: 5.5 + 6 + 13 + 7.5, and the modifiers +0.5 and +1.
        assertTrue(StartHelper.texts(simulated).containsAll(List.of("33.5", "LIVE SIMULATO")));
        // The modifiers sit at the end of the players list, so it is scrolled to its last item and
        // idled before their texts are read.
        androidx.recyclerview.widget.RecyclerView players = simulated.findViewById(R.id.playersList);
        players.scrollToPosition(players.getAdapter().getItemCount() - 1);
        StartHelper.idle(simulated);
        assertTrue(StartHelper.texts(simulated).containsAll(List.of("Modificatori", "Modificatore centrocampo", "+0.5", "Capitano", "+1")));

        // A second press cancels the simulation; the list is scrolled back to its first item so
        // the restored 26.5 and the button label can be read.
        simulated.findViewById(R.id.simulateLiveButton).performClick();
        players.scrollToPosition(0);
        StartHelper.idle(simulated);
        assertTrue(StartHelper.texts(simulated).containsAll(List.of("Simula Risultato", "26.5")));

        // The legend and the guide open in the activity's own window, so both are searched in its
        // decor view rather than in a dialog.
        shadowOf(simulated).clickMenuItem(R.id.action_info);
        assertNotNull(StartHelper.findText(simulated.getWindow().getDecorView(), "LEGENDA"));
        shadowOf(simulated).clickMenuItem(R.id.action_help);
        assertNotNull(StartHelper.findText(simulated.getWindow().getDecorView(), "Guida"));
    }
}
