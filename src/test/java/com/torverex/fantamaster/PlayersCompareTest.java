package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.torverex.fantamaster.playersCompare.PlayersCompareActivity;
import com.torverex.fantamaster.playersCompare.PlayersCompareChooseMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


/** Compare players: two of the candidates the advice hands on, then the two side by side. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayersCompareTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /** A candidate as the advice (ConsigliActivity) hands it on: name, role and the scores' line-up info. */
    private static String candidate(String name, String role, String team, double avg, double favg) {
        // Locale.ROOT keeps a dot as the decimal separator, so the averages stay valid JSON
        // numbers under any default locale; %.2f turns 6.5 into 6.50 and 5.75 into 5.75, and the
        // name fills both the player and name fields.
        return String.format(java.util.Locale.ROOT, "{\"player\": \"%s\", \"name\": \"%s\", \"role\": \"%s\", \"lineup_info\": "
                + "{\"match\": {\"home\": \"%s\"}, \"index\": 4, \"starting\": 80, \"avg\": %.2f, \"favg\": %.2f}}", name, name, role, team, avg, favg);
    }

    @Test
    public void twoPickedCandidatesAreComparedSideBySide() throws Exception {
        // All three candidates have role "A", which the screen shows under the heading
        // "Attaccanti".
        Intent intent = new Intent(MyApplication.appContext, PlayersCompareChooseMainActivity.class).putExtra("teamPlayers",
                "[" + candidate("Neri", "A", "Roma", 6.5, 8.5) + ", " + candidate("Greco", "A", "Milan", 5.75, 7.25) + ", "
                        + candidate("Riva", "A", "Milan", 6.5, 9.5) + "]");
        PlayersCompareChooseMainActivity choose = Robolectric.buildActivity(PlayersCompareChooseMainActivity.class, intent).setup().get();
        StartHelper.idle(choose);
        assertTrue(StartHelper.shows(choose, "Attaccanti", "Neri", "Greco", "Riva", "Seleziona 2 giocatori"));
        // The button is hidden until two players are picked; the prompt counts down from 2 to 1
        // after the first pick.
        assertEquals(View.GONE, choose.findViewById(R.id.compareButton).getVisibility());

        // The third candidate is picked first and the first candidate second, so the compare title
        // must put the third candidate's name first.
        StartHelper.tap(choose.getWindow().getDecorView(), "Riva");
        assertTrue(StartHelper.shows(choose, "Seleziona 1 giocatore"));
        StartHelper.tap(choose.getWindow().getDecorView(), "Neri");
        choose.findViewById(R.id.compareButton).performClick();
        PlayersCompareActivity compare = StartHelper.started(choose, PlayersCompareActivity.class);
        // The body names the two players sent, with their season's values (Riva 15, Neri 35).
        assertTrue(StartHelper.runUntil(compare, () -> StartHelper.shows(compare, "Riva vs Neri", "Riva", "Neri", "Quotazione", "15", "35", "Media / Fantamedia")));
        // The unpicked candidate must not reach the compare screen.
        assertFalse(StartHelper.shows(compare, "Greco"));
    }

    @Test
    public void aComparisonTheServerRefusesClosesTheScreen() throws Exception {
        // Nessuno is no player of the season: the stand-in answers 404 with a JSON error body.
        Intent intent = new Intent(MyApplication.appContext, PlayersCompareActivity.class).putExtra("player1", "Neri").putExtra("player2", "Nessuno");
        PlayersCompareActivity compare = Robolectric.buildActivity(PlayersCompareActivity.class, intent).setup().get();
        // isFinishing goes to runUntil as a method reference, so it is polled there rather than
        // read once.
        assertTrue(StartHelper.runUntil(compare, compare::isFinishing));
    }
}
