/*
 * Drives the local teams screens end to end under Robolectric. One test creates a team through
 * CreateTeamActivity and TeamPlayersActivity, then reopens it from TeamsActivity, renames it,
 * ranks and shares it, and deletes it with a long press. The other opens a prebuilt local team's
 * roster and walks its menu, share text and edit mode. Navigation is simulated by taking the
 * intent a shadow recorded as started and building the next activity from it, so each step
 * consumes that intent before the next screen is built. pickPlayers and choose wrap the two
 * dialog-driven inputs.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The user's own teams, kept on the device: created with their options and players, edited, ranked and deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TeamsActivityTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /** Picks the players in QuotazioniActivity (pick mode), each with the role and cost the dialog offers, and hands the result back. */
    static void pickPlayers(Activity caller, String... names) throws Exception {
        // The caller must already have started QuotazioniActivity for a result; the recorded
        // request supplies both the intent the picker is built from and the request answered in
        // receiveResult below.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        QuotazioniActivity quotazioni = Robolectric.buildActivity(QuotazioniActivity.class, request.intent).setup().get();
        for (String name : names) {
            ListView list = quotazioni.findViewById(R.id.playersList);
            // The rows fill asynchronously, so the loop waits until a row with the name exists
            // before clicking.
            StartHelper.runUntil(quotazioni, () -> StartHelper.findText(list, name) != null);
            for (int i = 0; i < list.getChildCount(); i++) {
                // Every laid-out row containing the name is clicked, with its index passed as both
                // position and id.
                if (StartHelper.findText(list.getChildAt(i), name) != null) list.performItemClick(list.getChildAt(i), i, i);
            }
            // Confirms the dialog the row click opened, keeping the role and cost it offers.
            ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        }
        // Closing the picker sets its result; that code and intent are then delivered to the
        // caller as the system would on return.
        shadowOf(quotazioni).clickMenuItem(R.id.action_close);
        shadowOf(caller).receiveResult(request.intent, shadowOf(quotazioni).getResultCode(), shadowOf(quotazioni).getResultIntent());
    }

    @Test
    public void aTeamIsCreatedWithItsPlayersListedEditedAndDeleted() throws Exception {
        // The controller is kept so that pause().resume() can later make TeamsActivity show what
        // other screens saved.
        ActivityController<TeamsActivity> controller = Robolectric.buildActivity(TeamsActivity.class).setup();
        TeamsActivity teams = controller.get();
        teams.findViewById(R.id.addTeamButton).performClick();
        CreateTeamActivity creator = Robolectric.buildActivity(CreateTeamActivity.class, shadowOf(teams).getNextStartedActivity()).setup().get();
        ((TextView) creator.findViewById(R.id.teamName)).setText("Amici FC");
        ((Switch) creator.findViewById(R.id.milano)).setChecked(true);
        // A goal is worth 3.5 (the picker's eighth value), with 5 on the bench.
        creator.findViewById(R.id.golValue).performClick();
        // Index 7 is zero-based, hence the eighth entry, which the next line checks reads "+3.5".
        choose(creator, 7);
        assertEquals("+3.5", ((TextView) creator.findViewById(R.id.golValue)).getText().toString());
        creator.findViewById(R.id.lunghezzaPanchina).performClick();
        // Index 4 is the fifth entry; the reopened settings later read it back as "5".
        choose(creator, 4);
        creator.findViewById(R.id.nextButton).performClick();
        shadowOf(creator).clickMenuItem(R.id.action_next);
        TeamPlayersActivity players = Robolectric.buildActivity(TeamPlayersActivity.class, shadowOf(creator).getNextStartedActivity()).setup().get();
        players.findViewById(R.id.addPlayer).performClick();
        // The picked players are grouped under role headings with a count in parentheses, as the
        // assertion after idling checks.
        pickPlayers(players, "Rossi", "Neri");
        StartHelper.idle(players);
        assertTrue(StartHelper.texts(players).containsAll(java.util.Arrays.asList("Portieri (1)", "Rossi", "Attaccanti (1)", "Neri")));
        shadowOf(players).clickMenuItem(R.id.action_save);
        // Saving finishes the players screen; the team list shows the new row only after the pause
        // and resume below.
        assertTrue(players.isFinishing());

        // Pausing and resuming runs the list's resume path, after which the saved team is expected
        // in the list.
        controller.pause().resume();
        StartHelper.idle(teams);
        assertTrue(StartHelper.texts(teams).contains("Amici FC"));

        // Opened again: its players from the database; its settings, renamed, saved back.
        TeamPlayersActivity saved = Robolectric.buildActivity(TeamPlayersActivity.class, openTeam(teams, 0)).setup().get();
        // The team's name is shown on the players screen alongside its players.
        assertTrue(StartHelper.texts(saved).containsAll(java.util.Arrays.asList("Amici FC", "Rossi", "Neri")));
        shadowOf(saved).clickMenuItem(R.id.action_settings);
        CreateTeamActivity settings = Robolectric.buildActivity(CreateTeamActivity.class, shadowOf(saved).getNextStartedActivity()).setup().get();
        // The settings are read back from storage, so the values picked at creation must return
        // unchanged.
        assertEquals("+3.5", ((TextView) settings.findViewById(R.id.golValue)).getText().toString());
        assertEquals("5", ((TextView) settings.findViewById(R.id.lunghezzaPanchina)).getText().toString());
        ((TextView) settings.findViewById(R.id.teamName)).setText("Amici United");
        // In settings mode action_next saves and finishes the screen, as the next assertion
        // checks.
        shadowOf(settings).clickMenuItem(R.id.action_next);
        assertTrue(settings.isFinishing());
        controller.pause().resume();
        StartHelper.idle(teams);
        assertTrue(StartHelper.texts(teams).contains("Amici United"));

        // The rankings list it, and share it.
        shadowOf(teams).clickMenuItem(R.id.action_league_table);
        TeamRankingsActivity rankings = Robolectric.buildActivity(TeamRankingsActivity.class, shadowOf(teams).getNextStartedActivity()).setup().get();
        StartHelper.idle(rankings);
        assertTrue(StartHelper.texts(rankings).contains("Amici United"));
        shadowOf(rankings).clickMenuItem(R.id.action_share);
        // The share action starts a chooser; the shared text is inside the wrapped intent under
        // EXTRA_INTENT.
        String ranking = shadowOf(rankings).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The ranking text starts with its heading and position 1, and the team's name is followed
        // by " 0".
        assertTrue(ranking, ranking.startsWith("Classifica:\n\n1 ") && ranking.contains(" Amici United 0"));

        // A long press deletes it.
        ListView list = teams.findViewById(R.id.teamsList);
        // The long-click listener is called directly for the first row, position 0; the confirm
        // dialog's positive button then deletes the team.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        StartHelper.idle(teams);
        assertFalse(StartHelper.texts(teams).contains("Amici United"));
    }

    /**
     * Clicks the row at the position, which must be laid out as a child of the list, and returns
     * the intent TeamsActivity started, to build TeamPlayersActivity from.
     */
    static Intent openTeam(TeamsActivity teams, int position) {
        ListView list = teams.findViewById(R.id.teamsList);
        list.performItemClick(list.getChildAt(position), position, position);
        return shadowOf(teams).getNextStartedActivity();
    }

    /** Chooses the value at the position in the open StringPickerDialog and confirms it. */
    private static void choose(Activity activity, int position) {
        // Idling first lets the picker dialog show so getLatestDialog finds it.
        StartHelper.idle(activity);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The position is set straight as the NumberPicker's value; no bounds are checked here.
        StartHelper.find(dialog.getWindow().getDecorView(), android.widget.NumberPicker.class).setValue(position);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the chosen value reach the activity's views before the
        // caller reads them.
        StartHelper.idle(activity);
    }

    @Test
    public void theRostersMenuOpensTheTeamsScreensSharesItAndEditsIt() throws Exception {
        // The returned id is used at the end to read the team's players back from TeamRepository.
        int team = TeamLineupsActivityTest.createLocalTeam("corriere");
        TeamsActivity teams = Robolectric.buildActivity(TeamsActivity.class).setup().get();
        TeamPlayersActivity roster = Robolectric.buildActivity(TeamPlayersActivity.class, openTeam(teams, 0)).setup().get();
        // Tapping a player opens the new stats detail screen with the name in the "player" extra.
        StartHelper.tap(roster.findViewById(R.id.playersList), "Greco");
        Intent stats = shadowOf(roster).getNextStartedActivity();
        assertEquals("com.torverex.fantamaster.newstats.NewStatsDetailActivity", stats.getComponent().getClassName());
        assertEquals("Greco", stats.getStringExtra("player"));

        // Parallel arrays: each menu item must open the screen class at the same index.
        int[] items = {R.id.action_stats, R.id.action_topandflop, R.id.action_scores, R.id.action_ranking};
        Class<?>[] screens = {TeamStatsActivity.class, TeamTopFlopActivity.class, TeamResultsActivity.class, TeamRankingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(roster).clickMenuItem(items[i]);
            Intent opened = shadowOf(roster).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            // Only the first three screens are checked for the roster as a "players" list of 15;
            // the rankings screen isn't.
            if (i < 3) assertEquals(15, opened.getParcelableArrayListExtra("players").size());
        }
        shadowOf(roster).clickMenuItem(R.id.action_share);
        String text = shadowOf(roster).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The share text lists players with a role letter in parentheses, goalkeepers first.
        assertTrue(text, text.startsWith("Squadra: Squadra Locale:\n\n(P) Gallo\n(P) Rossi\n(D) Bianchi\n"));

        // Edited: Riva leaves the roster, which is saved to the database.
        shadowOf(roster).clickMenuItem(R.id.action_edit);
        StartHelper.idle(roster);
        android.view.ViewGroup rows = roster.findViewById(R.id.playersList);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // In edit mode each row has a delete button; only Riva's row is clicked.
            if (StartHelper.findText(rows.getChildAt(i), "Riva") != null) rows.getChildAt(i).findViewById(R.id.deleteButton).performClick();
        }
        shadowOf(roster).clickMenuItem(R.id.action_save);
        // Read straight from TeamRepository, so the save must have reached storage and not only
        // the screen: 15 players less one is 14.
        assertEquals(14, TeamRepository.getTeamPlayersByName(team).size());
        TeamPlayersActivity reopened = Robolectric.buildActivity(TeamPlayersActivity.class, openTeam(teams, 0)).setup().get();
        // With Riva gone the strikers' heading counts 2.
        assertTrue(StartHelper.texts(reopened).contains("Attaccanti (2)"));
    }
}
