/*
 * Drives ConsigliActivity under Robolectric from the home screen's tools tile. The shared helper
 * advise waits until the screen's private scoresData is filled, then picks a lineup size, a role
 * and candidates through the picker's search, and confirms. The tests then check the order in
 * which candidates are shown, what a candidate card opens, the compare flow through its promo
 * dialog, and the two menu items. StartHelper supplies navigation, looper idling and the list of
 * visible texts that every assertion reads.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.torverex.fantamaster.playersCompare.PlayersCompareActivity;
import com.torverex.fantamaster.playersCompare.PlayersCompareChooseMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The lineup advice (ConsigliActivity, the home's "vice allenatore" tool): pick the candidates of a role, see who starts, compare them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdviceTest {
    /**
     * Wraps each test in StartHelper.StandIn; the players and scores these assertions expect come
     * from what that rule sets up.
     */
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /** Opens the advice, keeps lineupSize players of a role out of the ones tapped, and confirms. */
    private static ConsigliActivity advise(int lineupSize, String role, String... players) throws Exception {
        // fromHome taps the home tile with this id and returns the ConsigliActivity it started.
        ConsigliActivity advice = StartHelper.fromHome(R.id.layout_tools_6, ConsigliActivity.class);
        // runUntil reports whether the condition came true, so asserting it makes a stalled screen
        // fail here rather than at a later click.
        assertTrue(StartHelper.runUntil(advice, () -> advice.findViewById(R.id.selectPlayersButton).isShown()));
        // The button shows at once; the advice sorts by the scores that its two requests publish, when both answered.
        java.lang.reflect.Field scores = ConsigliActivity.class.getDeclaredField("scoresData");
        scores.setAccessible(true);
        assertTrue(StartHelper.runUntil(advice, () -> {
            try {
                return scores.get(advice) != null;
            } catch (IllegalAccessException e) {
                // The lambda passed to runUntil may not throw checked exceptions, so the
                // reflective failure is rethrown unchecked.
                throw new AssertionError(e);
            }
        }));
        // lineupSize picks the button by index lineupSize - 1: advise(2, ...) taps button2, and a
        // size outside 1 to 3 throws ArrayIndexOutOfBoundsException.
        advice.findViewById(new int[]{R.id.button1, R.id.button2, R.id.button3}[lineupSize - 1]).performClick();
        advice.findViewById(R.id.selectPlayersButton).performClick();
        // Chooses the role in the picker that selectPlayersButton opened, and idle lets the role's
        // list load.
        StartHelper.pick(role);
        StartHelper.idle(advice);
        for (String player : players) {
            // Found through the picker's search: the role's list is longer than the sheet.
            ((android.widget.SearchView) advice.findViewById(R.id.searchView)).setQuery(player, false);
            StartHelper.idle(advice);
            // findRow matches a row by the text of its playerName view; View.NO_ID is passed as
            // the row id.
            View row = StartHelper.findRow(advice.findViewById(R.id.playersList), View.NO_ID, R.id.playerName, player);
            ListView list = advice.findViewById(R.id.playersList);
            // The position and item id are read from the list itself, so the activity's item
            // listener receives the same values a real tap would give it.
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
        // Confirming lets the screen sort the chosen candidates by score and fill
        // selectedPlayersGrid.
        advice.findViewById(R.id.okButton).performClick();
        StartHelper.idle(advice);
        return advice;
    }

    @Test
    public void theBestScoredCandidatesStartAndACardOpensThePlayersStats() throws Exception {
        // One starter out of two forward candidates, which makes the sort decide between them.
        ConsigliActivity advice = advise(1, "Attaccante", "Neri", "Greco");

        // Sorted by the stand-in's scores: Greco (7.5) starts, Neri (7.0) does not.
        assertTrue(StartHelper.shows(advice, "Greco", "Neri"));
        // texts lists the visible texts in layout order, so a lower index means the starter is
        // drawn above the benched candidate.
        assertTrue(StartHelper.texts(advice).indexOf("Greco") < StartHelper.texts(advice).indexOf("Neri"));
        // After a confirmed choice, the select button is relabelled to offer another comparison.
        assertEquals("Compara altri giocatori", ((Button) advice.findViewById(R.id.selectPlayersButton)).getText().toString());

        android.view.ViewGroup grid = advice.findViewById(R.id.selectedPlayersGrid);
        // Grid child 0 is the first-ranked candidate, and tapping it starts the stats screen for
        // that player.
        grid.getChildAt(0).performClick();
        Intent stats = StartHelper.nextIntent(advice);
        assertEquals(com.torverex.fantamaster.newstats.NewStatsDetailActivity.class.getName(), stats.getComponent().getClassName());
        assertEquals("Greco", stats.getStringExtra("player"));
    }

    @Test
    public void unpaidTheCompareOffersTheMasterPackOrAVideoThenCompares() throws Exception {
        ConsigliActivity advice = advise(1, "Attaccante", "Neri", "Greco");
        advice.findViewById(R.id.compare).performClick();
        // The compare tap shows a promo dialog first; getLatestDialog returns it.
        Dialog promo = ShadowDialog.getLatestDialog();
        assertTrue(StartHelper.texts(promo.getWindow().getDecorView()).contains("HAI QUALCHE DUBBIO DI FORMAZIONE?"));

        // The video: none fills here, which the advice counts as watched.
        StartHelper.tap(promo.getWindow().getDecorView(), "GUARDA UN VIDEO PUBBLICITARIO");
        // With two candidates, the compare screen gets the starter as player1 and the benched one
        // as player2.
        Intent compare = StartHelper.nextIntent(advice);
        assertEquals(PlayersCompareActivity.class.getName(), compare.getComponent().getClassName());
        assertEquals("Greco", compare.getStringExtra("player1"));
        assertEquals("Neri", compare.getStringExtra("player2"));
    }

    @Test
    public void moreThanTwoCandidatesAreComparedFromAChosenMainPlayer() throws Exception {
        // Three candidates with two starters: more than two candidates leads to the screen that
        // chooses a main player instead of a direct comparison.
        ConsigliActivity advice = advise(2, "Attaccante", "Neri", "Greco", "Riva");
        advice.findViewById(R.id.compare).performClick();
        StartHelper.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "GUARDA UN VIDEO PUBBLICITARIO");
        Intent compare = StartHelper.nextIntent(advice);
        assertEquals(PlayersCompareChooseMainActivity.class.getName(), compare.getComponent().getClassName());
        // teamPlayers is a JSON string, and the check looks for the third candidate's "player"
        // entry inside it.
        assertTrue(compare.getStringExtra("teamPlayers").contains("\"player\":\"Riva\""));
    }

    @Test
    public void theMenuExplainsTheAdviceAndOpensTheTopEleven() throws Exception {
        // This test skips advise; the menu needs no lineup chosen.
        ConsigliActivity advice = StartHelper.fromHome(R.id.layout_tools_6, ConsigliActivity.class);
        shadowOf(advice).clickMenuItem(R.id.action_info);
        assertTrue(StartHelper.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(
                "Seleziona i giocatori a tua disposizione e il numero di giocatori che vuoi schierare. Il sistema ti suggerirà in automatico i migliori."));

        // The top-eleven item is clicked again on each poll until some activity has started, since
        // an early click may start nothing; peek leaves the intent in place for nextIntent.
        assertTrue(StartHelper.runUntil(advice, () -> {
            shadowOf(advice).clickMenuItem(R.id.action_top11);
            return shadowOf(advice).peekNextStartedActivity() != null;
        }));
        Intent top11 = StartHelper.nextIntent(advice);
        assertEquals(Top11Activity.class.getName(), top11.getComponent().getClassName());
        // The top11 extra holds the formation text, and the scores list carries candidate names.
        assertTrue(top11.getStringExtra("top11").contains("3-4-3"));
        assertTrue(top11.getStringArrayListExtra("scores").contains("Greco"));
    }
}
