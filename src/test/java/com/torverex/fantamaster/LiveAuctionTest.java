package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;


import com.torverex.fantamaster.newBid.LeagueBidNewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The live auction (LeagueBidNewActivity) on the auction stand-in, opened from the hub's "Asta live" row. */
@RunWith(RobolectricTestRunner.class)
public class LiveAuctionTest extends MarketTestBase {
    private static LeagueBidNewActivity openAuction(String email, String password) throws Exception {
        Intent intent = StartHelper.tapSection(StartHelper.openLeague(email, password, "LEGA DEGLI AMICI"), "Asta live");
        assertEquals("true", intent.getStringExtra("live"));
        LeagueBidNewActivity auction = Robolectric.buildActivity(LeagueBidNewActivity.class, intent).setup().get();
        assertTrue(StartHelper.runUntil(auction, () -> StartHelper.texts(auction).contains("Rossi United")));
        return auction;
    }

    /** The admin calls a player from the picker of free players (BidPlayerPicker, then BidPlayerDialog's call). */
    private static void callPlayer(LeagueBidNewActivity admin, String name) throws Exception {
        admin.findViewById(R.id.text_admin_call).performClick();
        assertTrue(StartHelper.runUntil(admin, () -> StartHelper.findRow(admin.getWindow().getDecorView(), R.id.layoutMain, R.id.playerName, name) != null));
        StartHelper.findRow(admin.getWindow().getDecorView(), R.id.layoutMain, R.id.playerName, name).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.text_call).performClick();
        assertTrue(StartHelper.runUntil(admin, () -> text(admin, R.id.playerName).equals(name)));
    }

    @Test
    public void twoClientsSeeEachOthersBidsAndTheTimerSellsThePlayer() throws Exception {
        LeagueBidNewActivity admin = openAuction("mario@example.com", "mario123");
        LeagueBidNewActivity lucia = openAuction("lucia@example.com", "lucia123");
        callPlayer(admin, "GALLI");

        assertTrue(StartHelper.runUntil(lucia, () -> text(lucia, R.id.playerName).equals("GALLI")));
        lucia.findViewById(R.id.button_manual_1).performClick();
        assertTrue(StartHelper.runUntil(admin, () -> text(admin, R.id.text_status).equals("EFFETTUATA DA\nBianchi FC")));
        assertEquals("1", text(admin, R.id.text_current_bid_base));

        // No other bid: when the timer runs out the player goes to Bianchi FC for 1 credit.
        assertTrue(StartHelper.runUntil(lucia, () -> text(lucia, R.id.text_budget).equals("499"))
                || StartHelper.runUntil(lucia, () -> text(lucia, R.id.text_budget).equals("499")));
        assertEquals("GALLI assegnato a Bianchi FC", ShadowToast.getTextOfLatestToast());
        StartHelper.idle(admin);
        assertTrue(text(admin, R.id.playerName).isEmpty() || admin.findViewById(R.id.layout_player_container_view).getVisibility() != android.view.View.VISIBLE);
    }

    /** Opens the picker of free players and taps the player, which shows BidPlayerDialog. */
    private static android.app.Dialog playerDialog(LeagueBidNewActivity admin, String name) throws Exception {
        admin.findViewById(R.id.text_admin_call).performClick();
        assertTrue(StartHelper.runUntil(admin, () -> StartHelper.findRow(admin.getWindow().getDecorView(), R.id.layoutMain, R.id.playerName, name) != null));
        StartHelper.findRow(admin.getWindow().getDecorView(), R.id.layoutMain, R.id.playerName, name).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** The player rows of the bottom sheet in front, after a layout. */
    private static android.view.View sheet(LeagueBidNewActivity admin) {
        StartHelper.layout(admin);
        return admin.findViewById(R.id.bottomsheet);
    }

    /** Opens the operations sheet (transferred, discarded and free players) on a tab; the player's row there, or null. */
    private static android.view.View operationsRow(LeagueBidNewActivity admin, int tab, String name) {
        shadowOf(admin).clickMenuItem(R.id.action_transfers);
        ((com.google.android.material.tabs.TabLayout) sheet(admin).findViewById(R.id.roleTabLayout)).getTabAt(tab).select();
        return StartHelper.findRow(sheet(admin), R.id.layoutMain, R.id.playerName, name);
    }

    @Test
    public void theAdminAssignsDiscardsRevertsAndReleasesCredits() throws Exception {
        LeagueBidNewActivity admin = openAuction("mario@example.com", "mario123");

        playerDialog(admin, "GALLI").findViewById(R.id.text_assign).performClick();
        android.app.Dialog assign = ShadowDialog.getLatestDialog();
        assign.findViewById(R.id.layout_team).performClick();
        pick("Rossi United");
        assign.findViewById(R.id.text_svincola).performClick();
        assertTrue(StartHelper.runUntil(admin, () -> StartHelper.texts(admin).containsAll(java.util.Arrays.asList("GALLI", "482"))));

        playerDialog(admin, "MARINO").findViewById(R.id.text_scarta).performClick();
        assertTrue(StartHelper.runUntil(admin, () -> operationsRow(admin, 1, "MARINO") != null));
        operationsRow(admin, 1, "MARINO").performClick();
        assertTrue(StartHelper.runUntil(admin, () -> operationsRow(admin, 2, "MARINO") != null));

        shadowOf(admin).clickMenuItem(R.id.action_teams);
        ((android.view.View) withText(sheet(admin), R.id.teamName, "Rossi United (1)").getParent()).performClick();
        ((android.view.View) withText(sheet(admin), R.id.text_name, "GALLI").getParent()).findViewById(R.id.text_action).performClick();
        android.app.Dialog release = ShadowDialog.getLatestDialog();
        int credits = Integer.parseInt(((TextView) release.findViewById(R.id.text_value)).getText().toString());
        release.findViewById(R.id.text_svincola).performClick();
        assertTrue(StartHelper.runUntil(admin, () -> StartHelper.texts(admin).contains(String.valueOf(482 + credits)) && !StartHelper.texts(admin).contains("GALLI")));

        shadowOf(admin).clickMenuItem(R.id.action_add_user);
        assertEquals("ASTA01", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_code)).getText().toString());
    }
}
