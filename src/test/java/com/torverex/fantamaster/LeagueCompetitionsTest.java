/*
 * Drives the league hub's competitions screens end to end under Robolectric, with the server held
 * by the standIn rule. It covers the list, the details, option edits with a save-and-reopen check,
 * the fixtures editor launch and deletion. It also runs the new-competition wizard for a
 * championship, a playoff and a cup with groups. The helpers find rows by their visible text and
 * climb the view tree, pick dialog entries, confirm the latest alert and idle the screen so
 * asynchronous work settles before each assertion. Each saved change is checked by reopening the
 * list from the hub, so the value must survive a fresh load.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The league's competitions from the hub: the list, the details, the admin's options, fixtures and delete; a new competition. */
@RunWith(RobolectricTestRunner.class)
public class LeagueCompetitionsTest {
    /**
     * The rule prepares the StartHelper environment for each test. The cup test writes to its
     * server field to add teams before the league is opened.
     */
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /**
     * Taps the hub's entry, takes the activity it started, and waits until the first competition's
     * name appears, so callers work on a loaded list; the assertion fails the test if the list
     * never loads.
     */
    private static LeagueCompetitionsActivity openCompetitions(LeagueActivity hub) throws Exception {
        StartHelper.tap(hub.getWindow().getDecorView(), "Competizioni");
        LeagueCompetitionsActivity screen = StartHelper.started(hub, LeagueCompetitionsActivity.class);
        assertTrue(StartHelper.runUntil(screen, () -> StartHelper.texts(screen).contains("Campionato")));
        return screen;
    }

    /** Opens the menu of the competition's row (its right box) and taps the entry. */
    /** The hub's "Classifica" with this round picked in its title's picker, shown as the title. */
    private static LeagueRankingActivity ranking(LeagueActivity hub, String round) {
        StartHelper.tap(hub.getWindow().getDecorView(), "Classifica");
        LeagueRankingActivity ranking = StartHelper.started(hub, LeagueRankingActivity.class);
        ((View) ranking.getSupportActionBar().getCustomView()).performClick();
        StartHelper.pick(round);
        StartHelper.idle(ranking);
        // The picked round must now show in the title, so the test fails here if the picker did
        // not offer that round.
        assertNotNull(StartHelper.findText(ranking.getSupportActionBar().getCustomView(), round));
        return ranking;
    }

    private static void menu(Activity screen, String competition, String entry) {
        View row = StartHelper.findText(screen.getWindow().getDecorView(), competition);
        while (!(row instanceof com.daimajia.swipe.SwipeLayout)) row = (View) row.getParent();
        row.findViewById(R.id.rightBox).performClick();
        StartHelper.pick(entry);
        StartHelper.idle(screen);
    }

    /** The view with this id in the options row that shows the label. */
    private static View inRow(Activity screen, String label, int id) {
        // Only the label's direct parent is searched, so the id resolves to the button of that row
        // even though every row has the same ids.
        return ((View) StartHelper.findText(screen.getWindow().getDecorView(), label).getParent()).findViewById(id);
    }

    /**
     * Clicks the positive button of the most recent dialog, which must be an AppCompat
     * AlertDialog, then idles so the request it starts runs.
     */
    private static void confirm(Activity screen) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartHelper.idle(screen);
    }

    /** The rows of a ListView step of the new-competition screen: taps the one at this position. */
    private static void tapRow(LeagueNewCompetitionActivity wizard, int position) {
        ListView list = wizard.findViewById(R.id.newCompetitionList);
        // performItemClick needs a view for the position, and getView builds one from the adapter,
        // so a position does not have to be laid out on screen to be tapped.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        StartHelper.idle(wizard);
    }

    private static String header(Activity wizard) {
        return ((TextView) wizard.findViewById(R.id.headerTitle)).getText().toString();
    }

    /** Taps save, types the name in the dialog and saves it. */
    private static void save(LeagueNewCompetitionActivity wizard, String name) throws Exception {
        wizard.findViewById(R.id.saveButton).performClick();
        // The name goes into the first EditText in the latest dialog's window, which is the naming
        // dialog opened by save.
        StartHelper.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(name);
        confirm(wizard);
    }

    @Test
    public void theAdminSeesDetailsSavesOptionsOpensTheFixturesAndDeletes() throws Exception {
        // An admin account of the league, so the options, fixtures and delete entries are offered
        // in each row's menu.
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        LeagueCompetitionsActivity screen = openCompetitions(hub);
        // Each row shows the competition's name, status and type, and the labels of its first and
        // last days.
        assertTrue(StartHelper.texts(screen).containsAll(List.of("Campionato", "In corso", "1a", "6a", "Formula Amici", "Formula 1")));

        menu(screen, "Campionato", "Visualizza Dettaglio");
        // The team list in the details sheet appears only after MOSTRA is tapped.
        StartHelper.tap(screen.getWindow().getDecorView(), "MOSTRA");
        StartHelper.idle(screen);
        assertTrue(StartHelper.texts(screen).containsAll(List.of("Campionato (Campionato)", "Giornate (6)", "Squadre (3)", "Rossi United", "Bianchi FC")));
        ((com.flipboard.bottomsheet.BottomSheetLayout) screen.findViewById(R.id.bottomsheet)).dismissSheet();

        // The ranking order: the first criterion goes down one place, saved, and read back in that order.
        menu(screen, "Campionato", "Opzioni Competizione");
        inRow(screen, "Scontri Diretti", R.id.moveDownButton).performClick();
        StartHelper.idle(screen);
        screen.findViewById(R.id.saveButton).performClick();
        // Waits for the dialog opened by the save to close before the list is reopened.
        assertTrue(StartHelper.untilDialogCloses(screen));
        LeagueCompetitionsActivity again = openCompetitions(hub);
        menu(again, "Campionato", "Opzioni Competizione");
        List<String> order = StartHelper.texts(again);
        assertTrue(order.indexOf("FantaPunti") < order.indexOf("Scontri Diretti"));

        // F1 points: the first place gets one more, saved, and shown again.
        menu(again, "Formula Amici", "Opzioni Competizione");
        inRow(again, "1° Posto", R.id.increaseButton).performClick();
        StartHelper.idle(again);
        again.findViewById(R.id.saveButton).performClick();
        assertTrue(StartHelper.untilDialogCloses(again));
        LeagueCompetitionsActivity third = openCompetitions(hub);
        menu(third, "Formula Amici", "Opzioni Competizione");
        // One tap has turned the stored first-place value from 20 into 21.
        assertEquals("21", ((TextView) inRow(third, "1° Posto", R.id.pointsValue)).getText().toString());
        ((com.flipboard.bottomsheet.BottomSheetLayout) third.findViewById(R.id.bottomsheet)).dismissSheet();

        // getNextStartedActivity removes one intent from the queue on each call, so this loop
        // empties the queue.
        while (shadowOf(third).getNextStartedActivity() != null) {
            // Only what the menu opens counts.
        }
        menu(third, "Campionato", "Modifica Calendario");
        Intent editor = shadowOf(third).getNextStartedActivity();
        assertEquals(LeagueFixturesEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives the competition and its round as JSON strings in the extras; for
        // Campionato their ids are 101 and 1011.
        assertEquals(101, new JSONObject(editor.getStringExtra("competition")).getLong("id"));
        assertEquals(1011, new JSONObject(editor.getStringExtra("competition_round")).getLong("id"));

        menu(third, "Formula Amici", "Elimina");
        confirm(third);
        // The row must first leave the current screen, and then a fresh load must not show it
        // either.
        assertTrue(StartHelper.runUntil(third, () -> !StartHelper.texts(third).contains("Formula Amici")));
        assertFalse(StartHelper.texts(openCompetitions(hub)).contains("Formula Amici"));
    }

    @Test
    public void aMemberOnlySeesTheDetails() throws Exception {
        // A league member who is not the admin: there is no new-competition button, the menu has a
        // single entry, and the options button answers with a toast.
        LeagueActivity hub = StartHelper.openLeague("lucia@example.com", "lucia123", "LEGA DEGLI AMICI");
        LeagueCompetitionsActivity screen = openCompetitions(hub);
        assertEquals(View.GONE, screen.findViewById(R.id.newCompetitionButton).getVisibility());
        View row = StartHelper.findText(screen.getWindow().getDecorView(), "Campionato");
        while (!(row instanceof com.daimajia.swipe.SwipeLayout)) row = (View) row.getParent();
        row.findViewById(R.id.rightBox).performClick();
        ListView entries = StartHelper.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(1, entries.getAdapter().getCount());
        // The row's own options button can still be clicked, but it is refused with a toast
        // instead of opening the sheet.
        row.findViewById(R.id.editOptionsButton).performClick();
        assertEquals("Solo l'admin puo' modificare le opzioni della competizione", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRisingF1TableIsRefusedAndNothingIsSent() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        LeagueCompetitionsActivity screen = openCompetitions(hub);
        menu(screen, "Formula Amici", "Opzioni Competizione");
        // Six taps lift second place from 15 to 21, above first place's 20, which breaks the
        // descending order the save requires.
        for (int i = 0; i < 6; i++) inRow(screen, "2° Posto", R.id.increaseButton).performClick();
        StartHelper.idle(screen);
        screen.findViewById(R.id.saveButton).performClick();
        assertEquals("I punteggi devono essere in ordine decrescente", ShadowToast.getTextOfLatestToast());

        LeagueCompetitionsActivity again = openCompetitions(hub);
        menu(again, "Formula Amici", "Opzioni Competizione");
        // The value read back is still 15, so the refused table was never stored.
        assertEquals("15", ((TextView) inRow(again, "2° Posto", R.id.pointsValue)).getText().toString());
    }

    @Test
    public void aNewChampionshipShowsInTheListAndInTheRankingsPicker() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        LeagueCompetitionsActivity screen = openCompetitions(hub);
        screen.findViewById(R.id.newCompetitionButton).performClick();
        LeagueNewCompetitionActivity wizard = StartHelper.started(screen, LeagueNewCompetitionActivity.class);
        assertEquals("Tipo Competizione", header(wizard));
        // In the type step, row 1 leads to team selection; the header shows which step is current
        // after each tap.
        tapRow(wizard, 1);
        assertEquals("Squadre coinvolte", header(wizard));
        tapRow(wizard, 2); // Verdi Calcio out: two teams
        wizard.findViewById(R.id.nextButton).performClick();
        assertEquals("Calendario", header(wizard));
        tapRow(wizard, 1);
        assertEquals("Giornate", header(wizard));
        // Eight days are selected: positions 30 through 37.
        for (int day = 30; day < 38; day++) tapRow(wizard, day);
        save(wizard, "Ritorno");
        assertTrue(StartHelper.runUntil(wizard, wizard::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());

        // The test hands RESULT_OK to the list screen itself, and the list then shows the new
        // competition.
        shadowOf(screen).receiveResult(new Intent(screen, LeagueNewCompetitionActivity.class), Activity.RESULT_OK, null);
        assertTrue(StartHelper.runUntil(screen, () -> StartHelper.texts(screen).contains("Ritorno")));
        assertTrue(StartHelper.texts(screen).containsAll(List.of("1a", "30a")));

        LeagueRankingActivity ranking = ranking(hub, "Ritorno");
        // Its ranking: its two teams, at zero.
        assertTrue(StartHelper.runUntil(ranking, () -> StartHelper.texts(ranking).containsAll(List.of("Rossi United", "Bianchi FC", "La mia posizione: 1º (0 punti)"))));
        // Verdi Calcio was left out in the team step, so the new competition's ranking must not
        // list it.
        assertFalse(StartHelper.texts(ranking).contains("Verdi Calcio"));
    }

    @Test
    public void aPlayoffTakesTeamsInPowersOfTwoFillsItsSlotsAndExactlyItsDays() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        LeagueCompetitionsActivity screen = openCompetitions(hub);
        screen.findViewById(R.id.newCompetitionButton).performClick();
        LeagueNewCompetitionActivity wizard = StartHelper.started(screen, LeagueNewCompetitionActivity.class);
        // Row 2 is the cup type; with the league's three teams the next step is refused for the
        // four-team minimum, and back returns to the type step.
        tapRow(wizard, 2);
        wizard.findViewById(R.id.nextButton).performClick();
        assertEquals("Una competizione di tipo Coppa deve prevedere almeno 4 squadre", ShadowToast.getTextOfLatestToast());
        wizard.onBackPressed();
        // Row 3 is the playoff type; three teams are refused because 3 is not in the allowed sizes
        // 2, 4, 8, 16, 32 or 64.
        tapRow(wizard, 3);
        wizard.findViewById(R.id.nextButton).performClick();
        assertEquals("Una competizione di tipo playoff deve prevedere un numero di partecipanti pari a 2, 4, 8, 16, 32 o 64", ShadowToast.getTextOfLatestToast());

        // In the team step this tap takes Verdi Calcio out, leaving two teams, which is a valid
        // playoff size.
        tapRow(wizard, 2);
        wizard.findViewById(R.id.nextButton).performClick();
        assertEquals("Modalita'", header(wizard));
        // With two teams the bracket has one tie, whose slots start as "Seleziona Squadra".
        tapRow(wizard, 0);
        assertEquals("Gruppi", header(wizard));
        assertTrue(StartHelper.texts(wizard).containsAll(List.of("Scontro diretto 1", "Seleziona Squadra")));
        tapRow(wizard, 1);
        StartHelper.pick("Bianchi FC");
        StartHelper.idle(wizard);
        // Only one slot is filled by hand, so next is refused until the random button fills the
        // other slot.
        wizard.findViewById(R.id.nextButton).performClick();
        assertEquals("Alcuni slot non sono ancora stati assegnati", ShadowToast.getTextOfLatestToast());
        wizard.findViewById(R.id.randomButton).performClick();
        StartHelper.idle(wizard);
        assertTrue(StartHelper.texts(wizard).containsAll(List.of("Rossi United", "Bianchi FC")));
        wizard.findViewById(R.id.nextButton).performClick();

        assertEquals("Giornate", header(wizard));
        // The toast says two days are needed; positions 36 and 37 later show as 37a and 38a.
        tapRow(wizard, 36);
        wizard.findViewById(R.id.saveButton).performClick();
        assertEquals("La competizione si svolge in 2 giornate, ne hai selezionate 1", ShadowToast.getTextOfLatestToast());
        tapRow(wizard, 37);
        // A blank name is refused, and the wizard stays open for the second save.
        save(wizard, " ");
        assertEquals("Il nome della competizione non puo' essere vuoto", ShadowToast.getTextOfLatestToast());
        save(wizard, "Sfida Finale");
        assertTrue(StartHelper.runUntil(wizard, wizard::isFinishing));
        shadowOf(screen).receiveResult(new Intent(screen, LeagueNewCompetitionActivity.class), Activity.RESULT_OK, null);
        assertTrue(StartHelper.runUntil(screen, () -> StartHelper.texts(screen).containsAll(List.of("Sfida Finale", "Playoff", "37a", "38a"))));
    }

    @Test
    public void aCupWithGroupsDrawsItsPoolsAndTakesTheGroupAndFinalDays() throws Exception {
        // Three teams, ids 101 to 103, are added to the stored league before it is opened, giving
        // six teams for the pools.
        JSONObject league = StartHelper.stored(standIn.server, "leagues/1");
        JSONArray teams = league.getJSONObject("league").getJSONArray("teams");
        for (int i = 1; i <= 3; i++) teams.put(new JSONObject().put("id", 100 + i).put("team_name", "Squadra " + i).put("coach", "Allenatore " + i));
        StartHelper.store(standIn.server, "leagues/1", league);
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        LeagueCompetitionsActivity screen = openCompetitions(hub);
        screen.findViewById(R.id.newCompetitionButton).performClick();
        LeagueNewCompetitionActivity wizard = StartHelper.started(screen, LeagueNewCompetitionActivity.class);
        tapRow(wizard, 2);
        wizard.findViewById(R.id.nextButton).performClick();
        // Six teams: one pool of 6 (24 settings), then two pools of 3; the first of those sends only the winners on.
        assertEquals("Modalita'", header(wizard));
        tapRow(wizard, 24);
        assertTrue(StartHelper.texts(wizard).contains("Calendario"));
        tapRow(wizard, 2);
        assertEquals("Gruppi", header(wizard));
        wizard.findViewById(R.id.randomButton).performClick();
        StartHelper.idle(wizard);
        // The random draw fills two groups, and teams from both groups show on screen.
        assertTrue(StartHelper.texts(wizard).containsAll(List.of("Gruppo 1", "Gruppo 2", "Squadra 3", "Verdi Calcio")));
        wizard.findViewById(R.id.nextButton).performClick();

        // Three days for the pools of 3, two for the final (both legs).
        for (int day = 0; day < 4; day++) tapRow(wizard, day);
        wizard.findViewById(R.id.saveButton).performClick();
        // With only four days selected, the save is refused until a fifth day is tapped.
        assertEquals("La competizione si svolge in 5 giornate, ne hai selezionate 4", ShadowToast.getTextOfLatestToast());
        tapRow(wizard, 4);
        save(wizard, "Coppa Amici");
        assertTrue(StartHelper.runUntil(wizard, wizard::isFinishing));
        shadowOf(screen).receiveResult(new Intent(screen, LeagueNewCompetitionActivity.class), Activity.RESULT_OK, null);
        assertTrue(StartHelper.runUntil(screen, () -> StartHelper.texts(screen).containsAll(List.of("Coppa Amici", "Gironi + Playoff", "5a"))));

        // Each group gets its own entry in the rankings picker, named after the group and the
        // competition; ranking() fails if no such entry is offered.
        ranking(hub, "Gruppo 2 (Coppa Amici)");
    }
}
