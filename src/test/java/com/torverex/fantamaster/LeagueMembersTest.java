/*
 * Runs the members screen as the league's super admin, mario, and checks each action against the
 * list it shows. members() signs in, opens the hub, follows its Partecipanti row and waits until
 * the list has loaded; it also keeps the hub in a field, which later checks use to start a fresh
 * screen and to watch the reloaded league. menu() opens one team's edit menu and picks an item,
 * and role() reads that team's role label. The tests cover adding a team, changing an email and
 * deleting a team, refusals on a mismatched email and on deleting oneself, admin and second-coach
 * changes, handing over super admin to lucia, and the invite link's copy, QR, share, delete and
 * re-creation.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The members screen as the league's super admin runs it: its list, each action on a team, and the invite link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LeagueMembersTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();
    /**
     * Set by members(); it stays null in a test that has not called it.
     */
    private LeagueActivity hub;

    /**
     * Each call signs in and opens the league anew; waiting for Verdi Calcio makes sure the list
     * is filled before any action is taken on it.
     */
    private LeagueMembersActivity members() throws Exception {
        hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        LeagueMembersActivity screen = StartHelper.start(LeagueMembersActivity.class, StartHelper.tapAndFollow(hub, "Partecipanti"));
        assertTrue(StartHelper.runUntil(screen, () -> StartHelper.texts(screen).contains("Verdi Calcio")));
        return screen;
    }

    /** Opens the team's menu (its MODIFICA) and picks an item. */
    private static void menu(LeagueMembersActivity screen, String team, String item) {
        // The menu item is picked from the popup the edit layout opens, then the screen is idled
        // so the pick's result is shown before the caller checks it.
        StartHelper.item(screen, team).findViewById(R.id.editLayout).performClick();
        StartHelper.pick(item);
        StartHelper.idle(screen);
    }

    private static String role(LeagueMembersActivity screen, String team) {
        // The team must be in the list, or item finds no row to read.
        return ((TextView) StartHelper.item(screen, team).findViewById(R.id.textRole)).getText().toString();
    }

    @Test
    public void theSuperAdminAddsATeamChangesAnEmailAndDeletesATeam() throws Exception {
        LeagueMembersActivity screen = members();
        // mario's own team shows the SuperAdmin role at the start.
        assertEquals("SuperAdmin", role(screen, "Rossi United"));

        screen.findViewById(R.id.addButton).performClick();
        android.app.Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.newTeamName)).setText("Gialli");
        ((EditText) add.findViewById(R.id.newTeamEmail)).setText("giulia@example.com");
        ((EditText) add.findViewById(R.id.newTeamEmailRepeat)).setText("giulia@example.com");
        // Name, email and repeated email all agree, so the team is added; the next test repeats
        // this with two different emails.
        add.findViewById(R.id.newTeamButton).performClick();
        assertTrue(StartHelper.runUntil(screen, () -> StartHelper.texts(screen).contains("Gialli")));
        assertTrue(StartHelper.texts(screen).contains("giulia@example.com"));

        menu(screen, "Bianchi FC", "Modifica Email");
        EditText email = StartHelper.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        email.setText("lucia.bianchi@example.com");
        // The positive button confirms the email change typed into the dialog.
        StartHelper.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(StartHelper.runUntil(screen, () -> StartHelper.texts(screen).contains("lucia.bianchi@example.com")));

        menu(screen, "Verdi Calcio", "Elimina");
        StartHelper.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(StartHelper.runUntil(screen, () -> !StartHelper.texts(screen).contains("Verdi Calcio")));

        // Read again: the screen opened anew shows what was kept.
        LeagueMembersActivity again = StartHelper.start(LeagueMembersActivity.class, new Intent(hub, LeagueMembersActivity.class));
        assertTrue(StartHelper.runUntil(again, () -> StartHelper.texts(again).contains("Gialli")));
        assertTrue(StartHelper.texts(again).contains("lucia.bianchi@example.com"));
        assertFalse(StartHelper.texts(again).contains("Verdi Calcio"));
    }

    @Test
    public void noTeamIsAddedWithAMismatchedEmailNorIsTheUserAllowedToDeleteHimself() throws Exception {
        LeagueMembersActivity screen = members();
        screen.findViewById(R.id.addButton).performClick();
        android.app.Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.newTeamName)).setText("Gialli");
        ((EditText) add.findViewById(R.id.newTeamEmail)).setText("giulia@example.com");
        ((EditText) add.findViewById(R.id.newTeamEmailRepeat)).setText("giulia@example.it");
        add.findViewById(R.id.newTeamButton).performClick();
        // The dialog stays open after the refusal, so the user can correct the email without
        // starting over.
        assertEquals("Controlla l'indirizzo email", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isShowing());

        // Rossi United is mario's own team; deleting it is refused at once by a toast, with no
        // confirmation dialog to answer.
        menu(screen, "Rossi United", "Elimina");
        assertEquals("Non puoi eliminare te stesso dalla Lega", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adminRolesAndTheSecondCoachAreSetAndRemovedAndTheHubReloadsTheLeague() throws Exception {
        LeagueMembersActivity screen = members();

        menu(screen, "Bianchi FC", "Promuovi Admin");
        // Each role change is awaited in turn: Admin after the promotion, then Partecipante after
        // the removal.
        assertTrue(StartHelper.runUntil(screen, () -> role(screen, "Bianchi FC").equals("Admin")));
        menu(screen, "Bianchi FC", "Rimuovi Admin");
        assertTrue(StartHelper.runUntil(screen, () -> role(screen, "Bianchi FC").equals("Partecipante")));

        menu(screen, "Verdi Calcio", "Fanta Socio");
        // After the Fanta Socio pick the screen shows an edit label; the dialog it opens takes the
        // second coach's email twice.
        screen.findViewById(R.id.labelEdit).performClick();
        android.app.Dialog coach = ShadowDialog.getLatestDialog();
        ((EditText) coach.findViewById(R.id.edit1)).setText("anna@example.com");
        ((EditText) coach.findViewById(R.id.edit2)).setText("anna@example.com");
        StartHelper.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(StartHelper.runUntil(screen, () -> StartHelper.texts(screen).contains("anna@example.com")));
        // The hub got "reload_league" and holds the league as the server now has it.
        assertTrue(StartHelper.runUntil(hub, () -> MyApplication.currentLeague.optJSONArray("teams").optJSONObject(2).optJSONObject("second_coach") != null));

        menu(screen, "Verdi Calcio", "Fanta Socio");
        // The delete label removes the second coach, whose email then leaves the list.
        screen.findViewById(R.id.labelDelete).performClick();
        assertTrue(StartHelper.runUntil(screen, () -> !StartHelper.texts(screen).contains("anna@example.com")));
    }

    @Test
    public void handingOverTheSuperAdminLeavesTheScreenAndTheLeagueHasANewSuperAdmin() throws Exception {
        LeagueMembersActivity screen = members();
        menu(screen, "Bianchi FC", "Promuovi Super Admin");
        StartHelper.answer(DialogInterface.BUTTON_POSITIVE);
        // After the handover the members screen starts MainActivity, so the test waits for a
        // started intent before checking its class.
        assertTrue(StartHelper.runUntil(screen, () -> shadowOf(screen).peekNextStartedActivity() != null));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // mario is logged out so lucia can sign in and open the same league.
        SessionManager.getInstance().logout(false);
        LeagueActivity lucias = StartHelper.openLeague("lucia@example.com", "lucia123", "LEGA DEGLI AMICI");
        // The hub opened the league cached before the handover, and reloads it.
        assertTrue(StartHelper.runUntil(lucias, () -> "lucia@example.com".equalsIgnoreCase(MyApplication.currentLeague.optString("super_admin_email"))));
        LeagueMembersActivity again = StartHelper.start(LeagueMembersActivity.class, StartHelper.tapAndFollow(lucias, "Partecipanti"));
        assertTrue(StartHelper.runUntil(again, () -> StartHelper.texts(again).contains("Verdi Calcio")));
        // The roles are swapped: Bianchi FC is now SuperAdmin and mario's Rossi United is Admin.
        assertEquals("SuperAdmin", role(again, "Bianchi FC"));
        assertEquals("Admin", role(again, "Rossi United"));
        // The new super admin sees the invite button.
        assertTrue(StartHelper.texts(again).contains("INVITA"));
    }

    @Test
    public void theInviteLinkIsCopiedShownAsQrSharedDeletedAndCreatedAgain() throws Exception {
        LeagueMembersActivity screen = members();
        screen.findViewById(R.id.inviteButton).performClick();
        // Pressing invite shows the league's existing link.
        assertTrue(StartHelper.runUntil(screen, () -> StartHelper.texts(screen).contains("https://fm.example/i/amici25")));

        screen.findViewById(R.id.buttonCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the link as the text of the clipboard's first item.
        assertEquals("https://fm.example/i/amici25", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        screen.findViewById(R.id.buttonShare).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://fm.example/i/amici25", share.getStringExtra(Intent.EXTRA_TEXT));

        screen.findViewById(R.id.buttonQR).performClick();
        StartHelper.idle(screen);
        // The QR dialog is found by its fragment tag "Alert", and its image must already hold a
        // drawable.
        LeagueQrDialogFragment qr = (LeagueQrDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("Alert");
        assertNotNull(((android.widget.ImageView) qr.getView().findViewById(R.id.imageQRCode)).getDrawable());
        StartHelper.allowSharing();
        android.view.View window = qr.getDialog().getWindow().getDecorView();
        // Measuring and laying the dialog's window out at 800 by 1000 gives its views real sizes
        // before the share button is pressed.
        window.measure(android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 800, 1000);
        qr.getView().findViewById(R.id.shareButton).performClick();
        Intent png = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", png.getType());
        // The QR dialog is dismissed before the link is deleted.
        qr.dismiss();

        screen.findViewById(R.id.buttonDelete).performClick();
        StartHelper.answer(DialogInterface.BUTTON_POSITIVE);
        // The delete is awaited through its success toast.
        assertTrue(StartHelper.runUntil(screen, () -> "Link eliminato con successo".equals(ShadowToast.getTextOfLatestToast())));

        // With no link left, the invite offers to create one: the new link is shown for sharing.
        screen.findViewById(R.id.inviteButton).performClick();
        // findViewById returns null until the create button is shown, so the wait ends once the
        // invite offers a new link.
        assertTrue(StartHelper.runUntil(screen, () -> screen.findViewById(R.id.buttonCreateLink) != null));
        screen.findViewById(R.id.buttonCreateLink).performClick();
        // The new link differs from the deleted one.
        assertTrue(StartHelper.runUntil(screen, () -> StartHelper.texts(screen).contains("https://fm.example/i/1-1")));
    }
}
