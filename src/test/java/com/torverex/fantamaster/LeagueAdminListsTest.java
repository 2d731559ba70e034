/*
 * Checks four admin lists against the server: penalties, join requests, budgets and automatic
 * calculation. Each screen is started from the intent its hub row or menu item queues, and the
 * tests wait with runUntil for the server's rows before acting. Where it matters, the same intent
 * is used to open the screen a second time, so the values read back are what the server saved. The
 * join requests test then opens the hub's members list to see the accepted team among the
 * participants.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The admin's lists: penalties, join requests and automatic calculation from the hub, budgets from the market. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LeagueAdminListsTest {
    /**
     * JUnit applies this rule around every test; the tests' server answers come through it.
     */
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    @Test
    public void aPenaltyIsAddedThroughTheSheetAndDeleted() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        // The intent is kept so the screen can be opened again from it later in the test.
        Intent opened = StartHelper.tapAndFollow(hub, "Penalità");
        LeaguePenaltiesActivity screen = StartHelper.start(LeaguePenaltiesActivity.class, opened);
        assertTrue(StartHelper.runUntil(screen, () -> StartHelper.texts(screen).contains("Formazione inserita in ritardo")));

        screen.findViewById(R.id.addPenalty).performClick();
        // The sheet's content view holds the new penalty's fields.
        View sheet = ((BottomSheetLayout) screen.findViewById(R.id.bottomsheet)).getSheetView();
        // The sheet starts on the first team, Rossi United.
        assertEquals("Rossi United", ((TextView) sheet.findViewById(R.id.teamName)).getText().toString());
        sheet.findViewById(R.id.decreaseButton).performClick();
        sheet.findViewById(R.id.decreaseButton).performClick();
        // Two decrease taps bring the points shown to -2.
        assertEquals("-2", ((TextView) sheet.findViewById(R.id.points)).getText().toString());
        ((EditText) sheet.findViewById(R.id.reason)).setText("Comportamento in chat");
        sheet.findViewById(R.id.saveButton).performClick();
        // The sheet's own field shows the reason until it closes: the list's row shows it with its points.
        assertTrue(StartHelper.runUntil(screen, () -> StartHelper.shows(screen, "Comportamento in chat", "-2.0")));

        // Read again: opened anew, the screen lists it; its delete removes it.
        LeaguePenaltiesActivity again = StartHelper.start(LeaguePenaltiesActivity.class, opened);
        assertTrue(StartHelper.runUntil(again, () -> StartHelper.texts(again).contains("Comportamento in chat")));
        // The delete is tapped on the row whose text matches, leaving the other penalty in place.
        StartHelper.item(again, "Comportamento in chat").findViewById(R.id.deleteButton).performClick();
        assertTrue(StartHelper.runUntil(again, () -> !StartHelper.texts(again).contains("Comportamento in chat")));
        assertTrue(StartHelper.texts(again).contains("Formazione inserita in ritardo"));
    }

    /**
     * Selecting by position and idling lets the list load that tab's requests before the texts are
     * read.
     */
    private static void tab(LeagueRequestsApprovalActivity screen, int position) {
        StartHelper.find(screen.getWindow().getDecorView(), TabLayout.class).getTabAt(position).select();
        StartHelper.idle(screen);
    }

    @Test
    public void joinRequestsAreApprovedRefusedAndDeletedEachInItsTab() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        LeagueRequestsApprovalActivity screen = StartHelper.start(LeagueRequestsApprovalActivity.class, StartHelper.tapAndFollow(hub, "Richieste di iscrizione"));
        assertTrue(StartHelper.runUntil(screen, () -> StartHelper.texts(screen).contains("ARANCIO")));
        // VERDI CALCIO is already accepted, so the pending tab holds only GIALLI and ARANCIO.
        assertFalse(StartHelper.texts(screen).contains("VERDI CALCIO"));

        StartHelper.tap(StartHelper.item(screen, "GIALLI"), "ACCETTA");
        // Each action opens a confirm dialog; only after its positive answer does the row leave
        // the list.
        StartHelper.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(StartHelper.runUntil(screen, () -> !StartHelper.texts(screen).contains("GIALLI")));
        StartHelper.tap(StartHelper.item(screen, "ARANCIO"), "RIFIUTA");
        StartHelper.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(StartHelper.runUntil(screen, () -> !StartHelper.texts(screen).contains("ARANCIO")));

        tab(screen, 1);
        // The accepted tab now holds GIALLI next to VERDI CALCIO, which was accepted from the
        // start.
        assertTrue(StartHelper.texts(screen).containsAll(java.util.Arrays.asList("GIALLI", "VERDI CALCIO", "Accettata")));
        StartHelper.tap(StartHelper.item(screen, "VERDI CALCIO"), "ELIMINA");
        StartHelper.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(StartHelper.runUntil(screen, () -> !StartHelper.texts(screen).contains("VERDI CALCIO")));
        tab(screen, 2);
        // Tab 2 lists the refused ARANCIO.
        assertTrue(StartHelper.texts(screen).containsAll(java.util.Arrays.asList("ARANCIO", "Rifiutata")));

        // The accepted request's team is among the league's participants, with its user's email.
        LeagueMembersActivity members = StartHelper.start(LeagueMembersActivity.class, StartHelper.tapAndFollow(hub, "Partecipanti"));
        // The members list shows the team name as "Gialli", in mixed case, while the requests
        // showed it in capitals.
        assertTrue(StartHelper.runUntil(members, () -> StartHelper.texts(members).containsAll(java.util.Arrays.asList("Gialli", "giulia@example.com"))));
        assertFalse(StartHelper.texts(members).contains("Arancio"));
    }

    /** Types into the one-line sheet (BottomSheetHelper) the screen shows and confirms. */
    private static void type(LeagueBudgetsActivity screen, String text) {
        // The sheet layout here has the id bottomSheet, unlike the penalties screen's bottomsheet.
        View sheet = ((BottomSheetLayout) screen.findViewById(R.id.bottomSheet)).getSheetView();
        ((EditText) sheet.findViewById(R.id.oneLineEdit)).setText(text);
        sheet.findViewById(R.id.confirmButton).performClick();
        StartHelper.idle(screen);
    }

    private static String budget(LeagueBudgetsActivity screen, String team) {
        // The budget is read as the text of the team's row, so the values compared below are
        // strings.
        return ((TextView) StartHelper.item(screen, team).findViewById(R.id.teamBudget)).getText().toString();
    }

    @Test
    public void budgetsAreSetResetAndRaisedThenSavedAndReadBack() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("lucia@example.com", "lucia123", "LEGA DEL LUNEDI");
        LeagueTransfersActivity market = StartHelper.start(LeagueTransfersActivity.class, StartHelper.tapAndFollow(hub, "Mercato"));
        shadowOf(market).clickMenuItem(R.id.action_budget);
        Intent opened = shadowOf(market).getNextStartedActivity();
        LeagueBudgetsActivity screen = StartHelper.start(LeagueBudgetsActivity.class, opened);
        // NERI BOYS starts at 75.
        assertTrue(StartHelper.runUntil(screen, () -> budget(screen, "NERI BOYS").equals("75")));

        StartHelper.item(screen, "NERI BOYS").findViewById(R.id.teamBudgetLayout).performClick();
        type(screen, "-5");
        // A negative amount is refused with a toast.
        assertEquals("L'importo inserito non e' valido", ShadowToast.getTextOfLatestToast());
        type(screen, "90");
        assertEquals("90", budget(screen, "NERI BOYS"));
        // The reset needs a confirm, and after it NERI BOYS reads 300.
        screen.findViewById(R.id.resetButton).performClick();
        StartHelper.answer(DialogInterface.BUTTON_POSITIVE);
        StartHelper.idle(screen);
        assertEquals("300", budget(screen, "NERI BOYS"));
        // The increment takes one amount for the teams: after the reset and a raise of 50, LUCIA
        // TEAM reads 350.
        screen.findViewById(R.id.incrementButton).performClick();
        type(screen, "50");
        assertEquals("350", budget(screen, "LUCIA TEAM"));
        // Setting NERI BOYS to 120 after the raise means its saved value is 120, not the raised
        // one.
        StartHelper.item(screen, "NERI BOYS").findViewById(R.id.teamBudgetLayout).performClick();
        type(screen, "120");
        // Saving goes through the menu, and success shows a toast starting "Congratulazioni".
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertTrue(StartHelper.runUntil(screen, () -> ShadowToast.getTextOfLatestToast().startsWith("Congratulazioni")));

        LeagueBudgetsActivity again = StartHelper.start(LeagueBudgetsActivity.class, opened);
        // A new screen from the same intent reads the saved budgets: 120 for NERI BOYS and 350 for
        // LUCIA TEAM.
        assertTrue(StartHelper.runUntil(again, () -> budget(again, "NERI BOYS").equals("120")));
        assertEquals("350", budget(again, "LUCIA TEAM"));
    }

    @Test
    public void automaticCalculationSwitchesADaysCompetitionAskForPremiumToSaveAndResetReloads() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        LeagueAutomaticCalculationActivity screen = StartHelper.start(LeagueAutomaticCalculationActivity.class, StartHelper.tapAndFollow(hub, "Calcolo automatico"));
        assertTrue(StartHelper.runUntil(screen, () -> StartHelper.texts(screen).contains("Giornata 3")));
        // Tapping the day's row shows its switch.
        StartHelper.tap(screen.getWindow().getDecorView(), "Giornata 3");
        StartHelper.idle(screen);
        SwitchCompat campionato = StartHelper.item(screen, "Giornata 3").findViewById(R.id.switchEnabled);
        assertTrue(campionato.isChecked());
        campionato.setChecked(false);

        // "SALVA" with a change starts IAPActivity instead of reporting a save.
        StartHelper.tap(screen.getWindow().getDecorView(), "SALVA");
        assertEquals(IAPActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // After the confirmed reset the rows load again; the switch is back on, so the unsaved
        // change is gone.
        shadowOf(screen).clickMenuItem(R.id.action_reset);
        StartHelper.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(StartHelper.runUntil(screen, () -> StartHelper.texts(screen).contains("Giornata 3")));
        StartHelper.tap(screen.getWindow().getDecorView(), "Giornata 3");
        StartHelper.idle(screen);
        assertTrue(((SwitchCompat) StartHelper.item(screen, "Giornata 3").findViewById(R.id.switchEnabled)).isChecked());
    }
}
