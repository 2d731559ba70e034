/*
 * Tests the live auction with two clients at once: an admin's and a member's LeagueBidNewActivity,
 * opened from the same league's hub in one test. An action on one screen is checked on the other
 * by polling with runUntil. openAuction waits for a team name so that the session is loaded.
 * callPlayer and playerDialog open the picker of free players and tap a row, sheet and
 * operationsRow read the bottom sheets opened from the menu, and assignGalliToRossiUnited gives a
 * player to the admin's team. section, text, withText, confirm and the waitFor helpers are
 * inherited from MarketTestBase. The numbers follow from 500 starting credits: a player valued 18
 * leaves 482.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;


import com.torverex.fantamaster.newBid.LeagueBidNewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The live auction (LeagueBidNewActivity) on the auction stand-in, opened from the hub's "Asta live" row. */
@RunWith(RobolectricTestRunner.class)
public class LiveAuctionTest extends MarketTestBase {
    private static LeagueBidNewActivity openAuction(String email, String password) throws Exception {
        // section follows the hub's "Asta live" row and builds the auction screen from the intent
        // it sends.
        LeagueBidNewActivity auction = section(StartHelper.openLeague(email, password, "LEGA DEGLI AMICI"), "Asta live", LeagueBidNewActivity.class);
        // The "live" extra is a string and not a boolean, so it is compared as "true".
        assertEquals("true", auction.getIntent().getStringExtra("live"));
        // The teams list fills only after the session loads, so a team's name appearing is the
        // sign that the screen is ready.
        assertTrue(StartHelper.runUntil(auction, () -> StartHelper.texts(auction).contains("Rossi United")));
        return auction;
    }

    /** The admin calls a player from the picker of free players (BidPlayerPicker, then BidPlayerDialog's call). */
    private static void callPlayer(LeagueBidNewActivity admin, String name) throws Exception {
        admin.findViewById(R.id.text_admin_call).performClick();
        // The picker loads its players asynchronously. findRow looks for a layoutMain row whose
        // playerName matches, and the wait ends once that row exists.
        assertTrue(StartHelper.runUntil(admin, () -> StartHelper.findRow(admin.getWindow().getDecorView(), R.id.layoutMain, R.id.playerName, name) != null));
        StartHelper.findRow(admin.getWindow().getDecorView(), R.id.layoutMain, R.id.playerName, name).performClick();
        // The row click shows the player dialog synchronously, so the latest dialog is that
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.text_call).performClick();
        // The wait ends when the admin's own header shows the called player, which means the call
        // went through.
        assertTrue(StartHelper.runUntil(admin, () -> text(admin, R.id.playerName).equals(name)));
    }

    @Test
    public void twoClientsSeeEachOthersBidsAndTheTimerSellsThePlayer() throws Exception {
        LeagueBidNewActivity admin = openAuction("mario@example.com", "mario123");
        LeagueBidNewActivity lucia = openAuction("lucia@example.com", "lucia123");
        // The empty header: the admin's words and call button for the admin, neither for a member.
        String adminTitle = "Come admin, puoi sempre chiamare un giocatore";
        // Only the admin's empty header carries the admin text, and the member's never does.
        assertTrue(StartHelper.runUntil(admin, () -> StartHelper.texts(admin.findViewById(R.id.header_view)).contains(adminTitle)));
        // isShown also requires every ancestor to be visible, so it checks what is actually on
        // screen.
        assertTrue(admin.findViewById(R.id.text_admin_call).isShown());
        assertFalse(StartHelper.texts(lucia.findViewById(R.id.header_view)).contains(adminTitle));
        assertFalse(lucia.findViewById(R.id.text_admin_call).isShown());
        callPlayer(admin, "GALLI");

        assertTrue(StartHelper.runUntil(lucia, () -> text(lucia, R.id.playerName).equals("GALLI")));
        // While a player is on auction, the member sees him without a cancel button.
        assertTrue(lucia.findViewById(R.id.playerName).isShown() && !lucia.findViewById(R.id.text_admin_cancel).isShown());
        // The admin gets cancel in place of call.
        assertTrue(admin.findViewById(R.id.text_admin_cancel).isShown() && !admin.findViewById(R.id.text_admin_call).isShown());
        lucia.findViewById(R.id.button_manual_1).performClick();
        // The member's quick bid shows on the admin's screen as a status naming the bidder's team,
        // at 1 credit.
        assertTrue(StartHelper.runUntil(admin, () -> text(admin, R.id.text_status).equals("EFFETTUATA DA\nBianchi FC")));
        assertEquals("1", text(admin, R.id.text_current_bid_base));

        // No other bid: when the timer runs out the player goes to Bianchi FC for 1 credit.
        assertTrue(StartHelper.runUntil(lucia, () -> text(lucia, R.id.text_budget).equals("499"))
                || StartHelper.runUntil(lucia, () -> text(lucia, R.id.text_budget).equals("499")));
        assertEquals("GALLI assegnato a Bianchi FC", ShadowToast.getTextOfLatestToast());
        // The sold player leaves both clients' headers.
        for (LeagueBidNewActivity client : new LeagueBidNewActivity[] {admin, lucia}) {
            // Both clients drop the sold player from their headers, and the player view hides.
            assertTrue(StartHelper.runUntil(client, () -> !StartHelper.texts(client.findViewById(R.id.header_view)).contains("GALLI")));
            assertFalse(client.findViewById(R.id.playerName).isShown());
        }
        // Bianchi FC's column counts what was paid for him (1 of 500), not his quotation (18).
        ((androidx.recyclerview.widget.RecyclerView) admin.findViewById(R.id.list)).scrollToPosition(1);
        StartHelper.layout(admin);
        assertTrue(StartHelper.runUntil(admin, () -> StartHelper.texts(admin).contains("1 (0.2%)")));
        // The sale reaches Bianchi FC's roster: "Chi ha il giocatore" lists GALLI under it, beside Rossi United.
        waitForHolders(StartHelper.openLeague("lucia@example.com", "lucia123", "LEGA DEGLI AMICI"), "GALLI", "ROSSI UNITED", "BIANCHI FC");
    }

    /** Opens the picker of free players and taps the player, which shows BidPlayerDialog. */
    private static android.app.Dialog playerDialog(LeagueBidNewActivity admin, String name) throws Exception {
        // This is the first half of callPlayer: it returns the player dialog without calling, so
        // the caller can assign or discard instead.
        admin.findViewById(R.id.text_admin_call).performClick();
        assertTrue(StartHelper.runUntil(admin, () -> StartHelper.findRow(admin.getWindow().getDecorView(), R.id.layoutMain, R.id.playerName, name) != null));
        StartHelper.findRow(admin.getWindow().getDecorView(), R.id.layoutMain, R.id.playerName, name).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** The player rows of the bottom sheet in front, after a layout. */
    private static android.view.View sheet(LeagueBidNewActivity admin) {
        // A layout pass runs first so that the sheet's rows are measured and bound before views
        // are looked up in it.
        StartHelper.layout(admin);
        return admin.findViewById(R.id.bottomsheet);
    }

    /** Opens the operations sheet (transferred, discarded and free players) on a tab; the player's row there, or null. */
    private static android.view.View operationsRow(LeagueBidNewActivity admin, int tab, String name) {
        // The menu is clicked on every call, and the tab is chosen by index: 0 transferred, 1
        // discarded, 2 free.
        shadowOf(admin).clickMenuItem(R.id.action_transfers);
        ((com.google.android.material.tabs.TabLayout) sheet(admin).findViewById(R.id.roleTabLayout)).getTabAt(tab).select();
        // It returns null while the player is absent, which lets runUntil poll with it.
        return StartHelper.findRow(sheet(admin), R.id.layoutMain, R.id.playerName, name);
    }

    /** From the picker's dialog: assign GALLI (value 18) to the admin's Rossi United through AssignPlayerDialog. */
    private static void assignGalliToRossiUnited(LeagueBidNewActivity admin) throws Exception {
        // The dialog's assign action opens AssignPlayerDialog, where the team is chosen by its
        // label.
        playerDialog(admin, "GALLI").findViewById(R.id.text_assign).performClick();
        android.app.Dialog assign = ShadowDialog.getLatestDialog();
        assign.findViewById(R.id.layout_team).performClick();
        StartHelper.pick("Rossi United");
        assign.findViewById(R.id.text_svincola).performClick();
        // The wait checks the player name and the team's budget of 500 - 18 = 482 together, so
        // both the roster and the credits have updated.
        assertTrue(StartHelper.runUntil(admin, () -> StartHelper.texts(admin).containsAll(java.util.Arrays.asList("GALLI", "482"))));
    }

    @Test
    public void aPlayerCalledWhileAnotherIsOnAuctionTakesHisPlaceOnTheClients() throws Exception {
        LeagueBidNewActivity admin = openAuction("mario@example.com", "mario123");
        LeagueBidNewActivity lucia = openAuction("lucia@example.com", "lucia123");
        callPlayer(admin, "GALLI");
        assertTrue(StartHelper.runUntil(lucia, () -> text(lucia, R.id.playerName).equals("GALLI")));

        // From the operations sheet's free players, MARINO is called while GALLI is still on auction.
        operationsRow(admin, 2, "MARINO").performClick();
        for (LeagueBidNewActivity client : new LeagueBidNewActivity[] {admin, lucia}) {
            // Both clients must move to the new player, not only the admin.
            assertTrue(StartHelper.runUntil(client, () -> text(client, R.id.playerName).equals("MARINO")));
        }
    }

    @Test
    public void aValueTypedAboveTheTeamsBudgetIsAssignedAtTheBudget() throws Exception {
        LeagueBidNewActivity admin = openAuction("mario@example.com", "mario123");
        playerDialog(admin, "GALLI").findViewById(R.id.text_assign).performClick();
        android.app.Dialog assign = ShadowDialog.getLatestDialog();
        assign.findViewById(R.id.layout_team).performClick();
        StartHelper.pick("Rossi United");
        TextView value = assign.findViewById(R.id.text_value);
        // Focus is taken before the text is set, the way a user would type.
        value.requestFocus();
        value.setText("600");
        // Typing 600 leaves "500" in the field, because the value is capped at the chosen team's
        // budget.
        assertEquals("500", value.getText().toString());
        assign.findViewById(R.id.text_svincola).performClick();
        // Rossi United spends its 500 credits, not 600.
        assertTrue(StartHelper.runUntil(admin, () -> text(admin, R.id.text_budget).equals("0")));
    }

    @Test
    public void theAdminAssignsDiscardsRevertsAndReleasesCredits() throws Exception {
        LeagueBidNewActivity admin = openAuction("mario@example.com", "mario123");

        assignGalliToRossiUnited(admin);

        // The discard action moves the player to tab 1 of the operations sheet, and the wait
        // re-opens the sheet until he is there.
        playerDialog(admin, "MARINO").findViewById(R.id.text_scarta).performClick();
        assertTrue(StartHelper.runUntil(admin, () -> operationsRow(admin, 1, "MARINO") != null));
        // Clicking the discarded player's row returns him to the free players on tab 2.
        operationsRow(admin, 1, "MARINO").performClick();
        assertTrue(StartHelper.runUntil(admin, () -> operationsRow(admin, 2, "MARINO") != null));

        shadowOf(admin).clickMenuItem(R.id.action_teams);
        ((android.view.View) withText(sheet(admin), R.id.teamName, "Rossi United (1)").getParent()).performClick();
        ((android.view.View) withText(sheet(admin), R.id.text_name, "GALLI").getParent()).findViewById(R.id.text_action).performClick();
        android.app.Dialog release = ShadowDialog.getLatestDialog();
        // The release dialog shows the credits it will give back, and the expected budget is 482
        // plus that value.
        int credits = Integer.parseInt(((TextView) release.findViewById(R.id.text_value)).getText().toString());
        release.findViewById(R.id.text_svincola).performClick();
        assertTrue(StartHelper.runUntil(admin, () -> StartHelper.texts(admin).contains(String.valueOf(482 + credits)) && !StartHelper.texts(admin).contains("GALLI")));

        shadowOf(admin).clickMenuItem(R.id.action_add_user);
        // The add-user dialog shows the session's invite code.
        assertEquals("ASTA01", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_code)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theAdminsSettingsReachEveryClientAndDeletingTheSessionEndsItForAll() throws Exception {
        LeagueBidNewActivity admin = openAuction("mario@example.com", "mario123");
        LeagueBidNewActivity lucia = openAuction("lucia@example.com", "lucia123");

        shadowOf(admin).clickMenuItem(R.id.action_settings);
        // The sheet is looked up again for each radio button, each time after a layout pass.
        sheet(admin).findViewById(R.id.buttonRadioStilePoker).performClick();
        sheet(admin).findViewById(R.id.buttonRadioTimer30).performClick();
        sheet(admin).findViewById(R.id.buttonRadioBaseValue).performClick();
        sheet(admin).findViewById(R.id.buttonRadioRandom).performClick();
        // Drawn at random among the free midfielders (MARINO 25, RICCI 14), and called.
        assertTrue(StartHelper.runUntil(admin, () -> admin.findViewById(R.id.text_admin_extract_c).getVisibility() == android.view.View.VISIBLE));
        admin.findViewById(R.id.text_admin_extract_c).performClick();
        admin.findViewById(R.id.text_admin_extract).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.text_call).performClick();
        // The draw is random, so either midfielder is accepted. In base-value mode the opening bid
        // equals his value, 25 or 14.
        assertTrue(StartHelper.runUntil(lucia, () -> text(lucia, R.id.playerName).equals("MARINO") && text(lucia, R.id.text_current_bid_base).equals("25")
                || text(lucia, R.id.playerName).equals("RICCI") && text(lucia, R.id.text_current_bid_base).equals("14")));
        // The pass button is visible for the member while a player is on auction.
        assertEquals(android.view.View.VISIBLE, lucia.findViewById(R.id.button_pass).getVisibility());

        // An offer above the budget is refused with the server's message; a pass takes Lucia out of the bidding.
        lucia.findViewById(R.id.button_manual_bid).performClick();
        StartHelper.screenshot(lucia, "live-auction-manual-bid.png");
        StartHelper.screenshot(admin, "live-auction-admin.png");
        ((TextView) lucia.findViewById(R.id.text_manual_bid)).setText("600");
        lucia.findViewById(R.id.button_manual_bid_launch).performClick();
        // The refusal arrives as a toast with the server's message.
        assertTrue(StartHelper.runUntil(lucia, () -> "Crediti insufficienti".equals(ShadowToast.getTextOfLatestToast())));
        lucia.findViewById(R.id.button_pass).performClick();
        // After a pass, the member's quick bid button stops being clickable.
        assertTrue(StartHelper.runUntil(lucia, () -> !lucia.findViewById(R.id.button_manual_1).isClickable()));

        // Both leave; only Lucia is told why: the admin asked for it.
        shadowOf(admin).clickMenuItem(R.id.action_settings);
        sheet(admin).findViewById(R.id.button_delete).performClick();
        // The toast count is read before confirming, so exactly one new toast proves that only one
        // client showed a message.
        int toasts = ShadowToast.shownToastCount();
        confirm();
        // Both screens finish once the session is deleted.
        assertTrue(StartHelper.runUntil(lucia, () -> lucia.isFinishing() && admin.isFinishing()));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Sessione d'asta eliminata", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAdminsCancelBudgetsRoleLimitsAndResetShowOnTheClients() throws Exception {
        // Touch mode is set before either screen is built, so both start in it.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a phone's screen, tapped
        LeagueBidNewActivity admin = openAuction("mario@example.com", "mario123");
        LeagueBidNewActivity lucia = openAuction("lucia@example.com", "lucia123");
        StartHelper.layout(lucia);
        // The member's role counters start at 0 of 3 goalkeepers and 0 of 8 for another role.
        waitForTexts(lucia, "0/3", "0/8");

        // A call the admin cancels leaves no player on the clients.
        callPlayer(admin, "GALLI");
        assertTrue(StartHelper.runUntil(lucia, () -> text(lucia, R.id.playerName).equals("GALLI")));
        admin.findViewById(R.id.text_admin_cancel).performClick();
        // After the cancel, the member's player container is hidden.
        assertTrue(StartHelper.runUntil(lucia, () -> lucia.findViewById(R.id.layout_player_container_view).getVisibility() != android.view.View.VISIBLE));

        // Every team's budget, and the goalkeepers' limit, from the settings sheet.
        shadowOf(admin).clickMenuItem(R.id.action_settings);
        TextView credits = sheet(admin).findViewById(R.id.text_credits);
        credits.requestFocus();
        credits.setText("600");
        // The editor's done action is what submits the typed budget, as a keyboard would.
        credits.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // The plus on the goalkeepers' row raises their limit from 3 to 4, so the member sees 600
        // credits and "0/4".
        sheet(admin).findViewById(R.id.view_role_p).findViewById(R.id.button_plus).performClick();
        assertTrue(StartHelper.runUntil(lucia, () -> text(lucia, R.id.text_budget).equals("600") && StartHelper.shows(lucia, "0/4")));
        // No limits: the roles' rows go, as no team has players yet.
        ((android.widget.CompoundButton) sheet(admin).findViewById(R.id.switch_no_roles_limits)).setChecked(true);
        // With no role limits, the "0/4" counter disappears from the member's screen.
        assertTrue(StartHelper.runUntil(lucia, () -> !StartHelper.shows(lucia, "0/4")));

        // The reset starts the auction again as the league set it up.
        sheet(admin).findViewById(R.id.button_reset).performClick();
        confirm();
        // The reset brings back the league's own setup: 500 credits and a goalkeeper limit of 3.
        assertTrue(StartHelper.runUntil(lucia, () -> text(lucia, R.id.text_budget).equals("500") && StartHelper.shows(lucia, "0/3")));
        // ... and empties the rosters.
        waitForRosa(StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI"), "ROSSI UNITED", "Portieri (0)", "Difensori (0)", "Centrocampisti (0)", "Attaccanti (0)");
    }

    @Test
    public void aPlayerLeavesAloneWhileTheAdminsSaveAndExitClosesTheSessionAndKeepsIt() throws Exception {
        LeagueBidNewActivity admin = openAuction("mario@example.com", "mario123");
        // A player is assigned before the member joins, so there is something for the session to
        // keep.
        assignGalliToRossiUnited(admin);
        LeagueBidNewActivity lucia = openAuction("lucia@example.com", "lucia123");

        lucia.onBackPressed();
        confirm(); // "SI"
        // The member's back press with "SI" finishes only her own screen.
        assertTrue(lucia.isFinishing());
        // The admin's screen is still open.
        assertFalse(admin.isFinishing());

        admin.onBackPressed();
        confirm(); // "SALVA ED ESCI"
        // Save and exit finishes the admin's screen after the server replies, so the test waits
        // for it.
        assertTrue(StartHelper.runUntil(admin, admin::isFinishing));

        LeagueBidNewActivity again = openAuction("mario@example.com", "mario123");
        // Reopening shows the assignment and the 482 budget, so the saved session kept them.
        assertTrue(StartHelper.runUntil(again, () -> StartHelper.texts(again).containsAll(java.util.Arrays.asList("GALLI", "482"))));
    }
}
