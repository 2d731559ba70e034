/*
 * Robolectric tests of a league team's roster screen, reached from the hub's "Squadre" and then
 * the team's row. openTeam builds each activity with Robolectric.buildActivity(...).setup() from
 * the intent the previous tap started, and waits until the player list holds more than its header
 * rows. menu opens the title's picker and chooses an item; next waits for the next started intent
 * and consumes it. The tests edit and save a roster as admin, follow the roster's links, share it
 * as text and as an image, and set a second coach and a customised team, both reflected in
 * MyApplication.currentLeague.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** A league team's roster, from the league's teams: edited and saved by the admin, its statistics, top and flop, share, coaches and palmares. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LeagueTeamPlayersActivityTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /** The team's roster, opened from the hub's teams as a user taps through. */
    private static LeagueTeamPlayersActivity openTeam(LeagueActivity hub, String teamName) throws Exception {
        // setup() drives the activity through create, start and resume, so its loading begins
        // before the wait below.
        LeagueTeamsActivity teams = Robolectric.buildActivity(LeagueTeamsActivity.class, StartHelper.tapAndFollow(hub, "Squadre")).setup().get();
        // Unlike the roster's wait, this wait's result is not asserted.
        StartHelper.runUntil(teams, () -> StartHelper.findText(teams.getWindow().getDecorView(), teamName) != null);
        LeagueTeamPlayersActivity roster = Robolectric.buildActivity(LeagueTeamPlayersActivity.class, StartHelper.tapAndFollow(teams, teamName)).setup().get();
        // More than two children means at least one player row after the header rows.
        assertTrue(StartHelper.runUntil(roster, () -> ((ViewGroup) roster.findViewById(R.id.playersList)).getChildCount() > 2));
        // The list has its header rows before the roster arrives.
        assertTrue(StartHelper.answered(roster));
        return roster;
    }

    /** Chooses the item of the title's menu (a picker). */
    private static void menu(LeagueTeamPlayersActivity roster, String item) {
        roster.getSupportActionBar().getCustomView().performClick();
        StartHelper.pick(item);
        StartHelper.idle(roster);
    }

    private static Intent next(android.app.Activity activity) throws InterruptedException {
        // The wait's outcome is not asserted; when nothing started, getNextStartedActivity returns
        // null and the caller's check fails.
        StartHelper.runUntil(activity, () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theAdminEditsARosterAndTheSavedRosterIsShownAgain() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        // The league object held now is compared by identity at the end; the later check passes
        // only if a reload assigns a new object.
        JSONObject league = MyApplication.currentLeague;
        LeagueTeamPlayersActivity roster = openTeam(hub, "VERDI CALCIO");
        menu(roster, "Modifica Rosa");
        assertEquals(View.VISIBLE, roster.findViewById(R.id.buttonsLayout).getVisibility());

        // Gallo leaves, FERRARI comes in for 12 credits.
        ViewGroup rows = roster.findViewById(R.id.playersList);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Every row holding "Gallo" gets its delete button clicked; the confirmation dialog
            // then removes the player.
            if (StartHelper.findText(rows.getChildAt(i), "Gallo") != null) rows.getChildAt(i).findViewById(R.id.deleteButton).performClick();
        }
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StartHelper.idle(roster);
        roster.findViewById(R.id.addButton).performClick();
        // The roster starts the multi-selection for a result, and Robolectric records the request.
        // The selection screen is built from that intent, and its result is later fed back with
        // receiveResult.
        ShadowActivity.IntentForResult request = shadowOf(roster).getNextStartedActivityForResult();
        LeaguePlayersMultiSelectionActivity selection = Robolectric.buildActivity(LeaguePlayersMultiSelectionActivity.class, request.intent).setup().get();
        assertTrue(StartHelper.runUntil(selection, () -> StartHelper.findText(selection.findViewById(R.id.playersList), "FERRARI") != null));
        StartHelper.tap(selection.findViewById(R.id.playersList), "FERRARI");
        StartHelper.idle(selection);
        ((android.widget.EditText) selection.findViewById(R.id.oneLineEdit)).setText("12");
        selection.findViewById(R.id.confirmButton).performClick();
        shadowOf(selection).clickMenuItem(R.id.action_done);
        shadowOf(roster).receiveResult(request.intent, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        StartHelper.idle(roster);

        // Saving asks for confirmation. Afterwards the edit buttons hide and the list shows
        // FERRARI and not Gallo.
        roster.findViewById(R.id.saveButton).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StartHelper.runUntil(roster, () -> roster.findViewById(R.id.buttonsLayout).getVisibility() == View.GONE
                && StartHelper.findText(rows, "FERRARI") != null));
        assertTrue(StartHelper.findText(rows, "Gallo") == null);
        // The hub has the league again.
        assertTrue(StartHelper.runUntil(hub, () -> MyApplication.currentLeague != league));

        // A fresh roster loads the saved players again.
        LeagueTeamPlayersActivity reopened = openTeam(hub, "VERDI CALCIO");
        assertTrue(StartHelper.runUntil(reopened, () -> StartHelper.findText(reopened.findViewById(R.id.playersList), "FERRARI") != null));
    }

    @Test
    public void theRosterHandsOnToStatsTopFlopChatAndPalmaresAndIsShared() throws Exception {
        LeagueTeamPlayersActivity roster = openTeam(StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI"), "VERDI CALCIO");
        // The coach's name and the figures shown for this team, one written with a comma and one
        // with a dot.
        assertTrue(StartHelper.texts(roster).containsAll(java.util.Arrays.asList("Paolo Verdi", "40", "68,25", "72.5")));
        StartHelper.tap(roster.findViewById(R.id.playersList), "Rossi");
        // Tapping a player row starts a screen that carries the player's name in the "player"
        // extra.
        assertEquals("Rossi", next(roster).getStringExtra("player"));

        menu(roster, "Statistiche");
        Intent stats = next(roster);
        assertEquals(TeamStatsNewActivity.class.getName(), stats.getComponent().getClassName());
        // The stats screen receives the roster as a parcelable list of 15 players.
        assertEquals(15, stats.getParcelableArrayListExtra("players").size());
        menu(roster, "Top & Flop");
        assertEquals(TeamTopFlopActivity.class.getName(), next(roster).getComponent().getClassName());
        shadowOf(roster).clickMenuItem(R.id.action_chat);
        Intent chat = next(roster);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat targets recipient id "3", and the palmares gets user 3 as a long extra; the
        // default 0 makes the check fail if the extra is absent.
        assertEquals("3", chat.getStringExtra("recipientId"));
        roster.findViewById(R.id.showPalmaresButton).performClick();
        assertEquals(3, next(roster).getLongExtra("user", 0));

        menu(roster, "Condividi Rosa");
        StartHelper.pick("Testo");
        String text = next(roster).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The text share starts with the team header, then one line per player as role letter,
        // name and club. The message argument prints the whole text when the check fails.
        assertTrue(text, text.startsWith("Squadra: Verdi Calcio:\n\nP - Rossi (Roma)\nP - Gallo (Milan)\nD - Bianchi (Roma)\n"));
        StartHelper.allowSharing();
        menu(roster, "Condividi Rosa");
        StartHelper.pick("Immagine");
        // The image is drawn once the players' pictures are in, or after some seconds.
        for (int i = 0; i < 10 && shadowOf(roster).peekNextStartedActivity() == null; i++) shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        Intent image = next(roster).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", image.getType());
        assertNotNull(image.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aSecondCoachIsSetAndTheOwnTeamIsCustomised() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        LeagueTeamPlayersActivity roster = openTeam(hub, "ROSSI UNITED");
        menu(roster, "Gestione FantaSocio");
        // The second-coach dialog takes the email in two fields. Confirming shows both coaches'
        // names joined, and once the league reloads its first team has a second_coach object.
        roster.findViewById(R.id.labelEdit).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.edit1)).setText("anna@example.com");
        ((android.widget.EditText) dialog.findViewById(R.id.edit2)).setText("anna@example.com");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StartHelper.runUntil(roster, () -> StartHelper.texts(roster).contains("Mario Rossi & Anna Neri")));
        // The league, read again, has her as the team's second coach.
        assertTrue(StartHelper.runUntil(hub, () -> MyApplication.currentLeague.optJSONArray("teams").optJSONObject(0).optJSONObject("second_coach") != null));

        // The logo editor hands the customised team back.
        roster.findViewById(R.id.customizeTeamButton).performClick();
        ShadowActivity.IntentForResult editor = shadowOf(roster).getNextStartedActivityForResult();
        assertEquals(LeagueCustomizeLogoActivity.class.getName(), editor.intent.getComponent().getClassName());
        // The team JSON is copied through toString, so renaming the copy leaves currentLeague
        // untouched. The copy is handed to the roster as the editor's result, and the new name
        // must appear.
        JSONObject team = new JSONObject(MyApplication.currentLeague.optJSONArray("teams").optJSONObject(0).toString()).put("team_name", "Rossi Reale");
        shadowOf(roster).receiveResult(editor.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("team", team.toString()));
        StartHelper.idle(roster);
        assertTrue(StartHelper.texts(roster).contains("Rossi Reale"));
    }
}
