/*
 * Opens UnavailablePlayersActivity from a home tools tile and checks that it lists players with
 * the reason for their absence and when they return, grouped by team.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** The unavailable players of Serie A (UnavailablePlayersActivity), from the home's tools. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnavailablePlayersTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    @Test
    public void eachTeamListsItsUnavailablePlayersWithTheReasonAndTheReturn() throws Exception {
        // fromHome taps the layout_tools_2 tile and builds the activity that tap started.
        UnavailablePlayersActivity unavailable = StartHelper.fromHome(R.id.layout_tools_2, UnavailablePlayersActivity.class);
        // The list fills asynchronously, so the test waits until a known player appears.
        assertTrue(StartHelper.runUntil(unavailable, () -> StartHelper.texts(unavailable).contains("Conti")));
        java.util.List<String> texts = StartHelper.texts(unavailable);
        // Each player's reason and expected return are shown as separate texts.
        assertTrue(texts.containsAll(Arrays.asList("Conti", "Distorsione alla caviglia", "4 settimane", "Ferri", "Verdi", "Squalificato", "5a giornata")));
        // Grouped by team: Milan's players, then Roma's.
        assertTrue(texts.indexOf("Ferri") < texts.indexOf("Verdi"));
    }
}
