package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
}
