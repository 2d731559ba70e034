/*
 * Checks the league hub's rows by tapping each one and reading the intent it starts: the target
 * class and the extras that screen reads. The admin test opens LEGA DEGLI AMICI as mario and
 * follows eight rows in turn. The member test opens the same league as lucia, finds neither the
 * admin heading nor an admin row, then opens LEGA DEL LUNEDI, where the market row starts the
 * auction transfers screen.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.torverex.fantamaster.newfreemarket.NewLeagueFreeTransfersActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The league hub: its rows open their screens with the extras they read, the market by options.market_mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LeagueHubTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();
    @Test
    public void theAdminsRowsOpenTheirScreens() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");

        // In this league the market row opens the free-transfers screen, while in the Monday
        // league below it opens LeagueTransfersActivity with type ASTA.
        assertEquals(NewLeagueFreeTransfersActivity.class.getName(), StartHelper.tapAndFollow(hub, "Mercato").getComponent().getClassName());
        Intent shirt = StartHelper.tapAndFollow(hub, "Maglia");
        assertEquals(LeagueCustomizeShirtActivity.class.getName(), shirt.getComponent().getClassName());
        // The default false given here makes a missing extra fail the check, so the shirt screen
        // must be told to edit the first team.
        assertTrue(shirt.getBooleanExtra("editFirstTeam", false));
        // The settings row is checked only by its "type" extra, which marks an existing league
        // rather than a new one.
        assertEquals("existing", StartHelper.tapAndFollow(hub, "Impostazioni lega").getStringExtra("type"));
        assertEquals(LeaguePenaltiesActivity.class.getName(), StartHelper.tapAndFollow(hub, "Penalità").getComponent().getClassName());
        assertEquals(LeagueRequestsApprovalActivity.class.getName(), StartHelper.tapAndFollow(hub, "Richieste di iscrizione").getComponent().getClassName());
        assertEquals(LeagueAutomaticCalculationActivity.class.getName(), StartHelper.tapAndFollow(hub, "Calcolo automatico").getComponent().getClassName());
        assertEquals(LeagueCustomRolesNewActivity.class.getName(), StartHelper.tapAndFollow(hub, "Ruoli personalizzati").getComponent().getClassName());
        assertEquals(LeagueCustomBonusMalusNewActivity.class.getName(), StartHelper.tapAndFollow(hub, "Bonus/malus personalizzati").getComponent().getClassName());
    }

    @Test
    public void aMemberSeesNoAdminRowsAndAnAuctionMarket() throws Exception {
        // lucia opens the same league as a member, so the rows that mario saw as admin must be
        // absent.
        LeagueActivity hub = StartHelper.openLeague("lucia@example.com", "lucia123", "LEGA DEGLI AMICI");
        assertFalse(StartHelper.texts(hub).contains("Strumenti admin"));
        assertFalse(StartHelper.texts(hub).contains("Penalità"));
        hub.finish();

        LeagueActivity monday = StartHelper.openLeague("lucia@example.com", "lucia123", "LEGA DEL LUNEDI");
        Intent market = StartHelper.tapAndFollow(monday, "Mercato");
        assertEquals(LeagueTransfersActivity.class.getName(), market.getComponent().getClassName());
        // A member's market in this league opens in auction mode, which the screen reads from the
        // "type" extra.
        assertEquals("ASTA", market.getStringExtra("type"));
    }
}
