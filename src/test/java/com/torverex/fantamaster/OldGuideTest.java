/*
 * Robolectric tests of the first guide, built straight from the host, and of the screens it opens,
 * all loading from the StandIn rule. openGuide waits for a known player so each test starts from a
 * loaded list; row finds a player's row, and tapRow clicks a ListView item by its position.
 * Ratings, notes and lists are checked both on the screen and through the values MyApplication
 * keeps. One test recreates the activity while dialogs are open, to check that their fragments are
 * not restored and that the stored note stays correct.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.torverex.fantamaster.guida.GuidaActivity;
import com.torverex.fantamaster.guida.GuidaGoalkeepersActivity;
import com.torverex.fantamaster.guida.GuidaListActivity;
import com.torverex.fantamaster.guida.GuidaListPlayersActivity;
import com.torverex.fantamaster.guida.GuidaPlayerActivity;
import com.torverex.fantamaster.guida.GuidaTeamActivity;
import com.torverex.fantamaster.guida.GuidaTeamPlayersActivity;
import com.torverex.fantamaster.newguida.TestActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The first guide (GuidaActivity) and TestActivity, which nothing in the app opens: started from the host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldGuideTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /**
     * The guide loads asynchronously. Waiting for a known player's name makes sure the list has
     * rows before any test taps.
     */
    private static GuidaActivity openGuide() throws Exception {
        GuidaActivity guide = Robolectric.buildActivity(GuidaActivity.class).setup().get();
        assertTrue(StartHelper.runUntil(guide, () -> StartHelper.texts(guide).contains("Rossi")));
        return guide;
    }

    private static View row(GuidaActivity guide, String player) {
        return StartHelper.findRow(guide.findViewById(R.id.playersList), View.NO_ID, R.id.playerName, player);
    }

    private static void tapRow(android.app.Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // getChildAt counts only the children on screen, so the position must be a row that is
        // shown. The tests use 0 and 1.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void theGuideListsItsPlayersAndAPlayersPageOpensItsArticle() throws Exception {
        GuidaActivity guide = openGuide();
        assertTrue(StartHelper.shows(guide, "Greco", "Neri", "Rossi", "9.50", "APPETIBILITÀ"));

        // Position 0 is the first row, the player whose page the next assert names.
        tapRow(guide, R.id.playersList, 0);
        GuidaPlayerActivity player = StartHelper.next(guide, GuidaPlayerActivity.class);
        assertEquals("Greco", ((TextView) player.findViewById(R.id.playerName)).getText().toString());
        player.findViewById(R.id.insights).performClick();
        Intent article = StartHelper.nextIntent(player);
        assertEquals(FantaNewsNativeActivity.class.getName(), article.getComponent().getClassName());
    }

    @Test
    public void aRatingSortsThePlayersAndANoteShowsOnItsRow() throws Exception {
        GuidaActivity guide = openGuide();

        row(guide, "Rossi").findViewById(R.id.voteBottom).performClick();
        ((SimpleRatingBar) guide.findViewById(R.id.rating)).setRating(5);
        StartHelper.idle(guide);
        assertEquals(5, MyApplication.getGuideRating("Rossi"));

        shadowOf(guide).clickMenuItem(R.id.ordinaPer);
        StartHelper.idle(guide);
        // The sort dialog's "Voto Utente" row, followed by showResults, sorts the list by the
        // user's rating.
        StartHelper.findRow(guide.findViewById(R.id.orderRecycler), R.id.listLinear, R.id.listName, "Voto Utente").performClick();
        StartHelper.idle(guide);
        guide.findViewById(R.id.showResults).performClick();
        // Rossi, rated, comes first.
        assertTrue(StartHelper.runUntil(guide, () -> {
            java.util.List<String> rows = StartHelper.texts(guide.findViewById(R.id.playersList));
            // indexOf gives -1 for a missing name, so the contains check is what makes the wait go
            // on until the list has its rows again.
            return rows.contains("Greco") && rows.indexOf("Rossi") < rows.indexOf("Greco");
        }));

        row(guide, "Neri").findViewById(R.id.noteBottom).performClick();
        StartHelper.idle(guide);
        ((TextView) guide.findViewById(R.id.noteEdit)).setText("Rigorista?");
        // Confirming stores the note and marks the row, as the two asserts below show.
        guide.findViewById(R.id.confirmNote).performClick();
        StartHelper.idle(guide);
        assertEquals("Rigorista?", MyApplication.getGuideNotes("Neri"));
        // The row's marker keeps its leading spaces and dot; the assert compares the whole string.
        assertEquals("  ・  1 NOTA", ((TextView) row(guide, "Neri").findViewById(R.id.note)).getText().toString());
    }

    @Test
    public void aGuideRecreatedWhileTheNotesDeleteIsAskedOrConfirmedClosesTheDialogAndKeepsTheNote() throws Exception {
        // The controller is kept so the same guide can be recreated, as a rotation would do.
        ActivityController<GuidaActivity> controller = Robolectric.buildActivity(GuidaActivity.class).setup();
        assertTrue(StartHelper.runUntil(controller.get(), () -> StartHelper.texts(controller.get()).contains("Neri")));
        row(controller.get(), "Neri").findViewById(R.id.noteBottom).performClick();
        StartHelper.idle(controller.get());
        ((TextView) controller.get().findViewById(R.id.noteEdit)).setText("Rigorista?");
        controller.get().findViewById(R.id.confirmNote).performClick();
        StartHelper.idle(controller.get());

        // The note's delete asks first; a rotation then closes the question and the note stays.
        row(controller.get(), "Neri").findViewById(R.id.noteBottom).performClick();
        StartHelper.idle(controller.get());
        // Deleting a note asks for confirmation first, and that question is the dialog checked as
        // showing.
        controller.get().findViewById(R.id.cancelNote).performClick();
        StartHelper.idle(controller.get());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        controller.recreate();
        assertTrue(StartHelper.runUntil(controller.get(), () -> StartHelper.texts(controller.get()).contains("Neri")));
        // After recreation no fragment tagged "fma" is left, and the note asked about is still
        // stored.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("fma"));
        assertEquals("Rigorista?", MyApplication.getGuideNotes("Neri"));

        // Asked again and confirmed, the note is deleted and the message shows, until a rotation.
        row(controller.get(), "Neri").findViewById(R.id.noteBottom).performClick();
        StartHelper.idle(controller.get());
        controller.get().findViewById(R.id.cancelNote).performClick();
        StartHelper.idle(controller.get());
        // Answering yes empties the note to "" and shows a success message in a new dialog.
        StartHelper.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", MyApplication.getGuideNotes("Neri"));
        assertTrue(StartHelper.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Nota eliminata\ncon successo"));
        controller.recreate();
        StartHelper.idle(controller.get());
        // After the next recreation the message's fragment, tagged "Alert", is gone as well.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("Alert"));
    }

    @Test
    public void aListMadeFromARowOpensWithItsPlayers() throws Exception {
        GuidaActivity guide = openGuide();
        row(guide, "Neri").findViewById(R.id.listBottom).performClick();
        StartHelper.idle(guide);
        ((TextView) guide.findViewById(R.id.oneLineEdit)).setText("Punte");
        // Confirming the name adds the player to a new list, and the row's marker then shows that
        // it is in a list.
        guide.findViewById(R.id.confirmButton).performClick();
        StartHelper.idle(guide);
        assertEquals("  ・   IN  LISTA", ((TextView) row(guide, "Neri").findViewById(R.id.list)).getText().toString());

        shadowOf(guide).clickMenuItem(R.id.add_list);
        // The lists screen shows the list's name in upper case.
        GuidaListActivity lists = StartHelper.next(guide, GuidaListActivity.class);
        assertTrue(StartHelper.texts(lists).contains("PUNTE"));
        StartHelper.findRow(lists.findViewById(R.id.list), View.NO_ID, R.id.listName, "PUNTE").performClick();
        GuidaListPlayersActivity players = StartHelper.next(lists, GuidaListPlayersActivity.class);
        // Tapping the list opens its players, which load asynchronously.
        assertTrue(StartHelper.runUntil(players, () -> StartHelper.texts(players).contains("Neri")));
    }

    @Test
    public void aRoleTabPickedWhileAnotherLoadsShowsOnlyItsPlayers() throws Exception {
        GuidaActivity guide = openGuide();
        TabLayout roles = guide.findViewById(R.id.roleTabLayout);
        roles.getTabAt(1).select();
        // Tab 4 is picked straight after tab 1, so the second pick arrives while the first role is
        // still loading.
        roles.getTabAt(4).select();
        assertTrue(StartHelper.runUntil(guide, () -> StartHelper.texts(guide).contains("Neri")));
        StartHelper.idle(guide);
        java.util.List<String> rows = StartHelper.texts(guide.findViewById(R.id.playersList));
        // Only tab 4's role shows. Nothing from the first load is mixed in, and no player appears
        // twice.
        assertTrue(rows.contains("Greco") && !rows.contains("Rossi") && !rows.contains("Gallo"));
        assertEquals(rows.indexOf("Neri"), rows.lastIndexOf("Neri"));
    }

    @Test
    public void aTeamShowsItsFormationAndItsSquad() throws Exception {
        GuidaActivity guide = openGuide();
        ((TabLayout) guide.findViewById(R.id.sectionTabLayout)).getTabAt(1).select();
        assertTrue(StartHelper.runUntil(guide, () -> StartHelper.texts(guide).contains("Roma")));
        // Position 1 is the second team, whose screen shows its formation header and its entries.
        tapRow(guide, R.id.playersList, 1);
        GuidaTeamActivity team = StartHelper.next(guide, GuidaTeamActivity.class);
        assertEquals("Formazione (3-5-2)", ((TextView) team.findViewById(R.id.headerFormation)).getText().toString());
        assertTrue(StartHelper.shows(team, "Costa", "Scudetto"));

        // The team's menu opens its squad.
        shadowOf(team).clickMenuItem(R.id.action_players);
        GuidaTeamPlayersActivity squad = StartHelper.next(team, GuidaTeamPlayersActivity.class);
        assertTrue(StartHelper.shows(squad, "Rossi", "Neri"));
    }

    @Test
    public void theGoalkeepersScreenPairsTwoPickedTeams() throws Exception {
        GuidaActivity guide = openGuide();
        shadowOf(guide).clickMenuItem(R.id.action_gk_grid);
        GuidaGoalkeepersActivity goalkeepers = StartHelper.next(guide, GuidaGoalkeepersActivity.class);
        assertTrue(StartHelper.texts(goalkeepers).contains("MIGLIORI ABBINAMENTI"));

        // The top row: a team picked for each side, then how often their goalkeepers paired up.
        pickTeam(goalkeepers, R.id.team1Image, 0);
        pickTeam(goalkeepers, R.id.team2Image, 1);
        View pairing = ((androidx.recyclerview.widget.RecyclerView) goalkeepers.findViewById(R.id.list)).getChildAt(0);
        assertEquals("Milan", ((TextView) pairing.findViewById(R.id.team1Title)).getText().toString());
        assertEquals("Roma", ((TextView) pairing.findViewById(R.id.team2Title)).getText().toString());
        assertEquals("30 volte", ((TextView) pairing.findViewById(R.id.value)).getText().toString());
    }

    /**
     * Taps a side's slot in the top pairing row, which shows the team picker, then taps the team
     * at the given position. Looping after each tap lets the picker open and close.
     */
    private static void pickTeam(GuidaGoalkeepersActivity goalkeepers, int slot, int team) {
        ((androidx.recyclerview.widget.RecyclerView) goalkeepers.findViewById(R.id.list)).getChildAt(0).findViewById(slot).performClick();
        StartHelper.idle(goalkeepers);
        ((androidx.recyclerview.widget.RecyclerView) goalkeepers.findViewById(R.id.teamsRecycler)).getChildAt(team).findViewById(R.id.linearLayout).performClick();
        StartHelper.idle(goalkeepers);
    }

    @Test
    public void theTestScreenListsTheTeamsOfTheDownloadedGuide() throws Exception {
        // The guide is opened first so its data is downloaded before the test screen reads it. The
        // screen then lists both teams in upper case.
        openGuide();
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        StartHelper.idle(test);
        assertTrue(StartHelper.shows(test, "MILAN", "ROMA"));
    }
}
