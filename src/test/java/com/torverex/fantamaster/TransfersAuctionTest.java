/*
 * Drives the league market screens for the auction and sealed-bid types, signed in as the league's
 * admin. It covers new offers from the free-player picker, re-bids and withdrawals from the detail
 * screen, the assignment of won players, a release, the menu, and the closed-market toasts. The
 * helpers chain as detail, then an action, then backToList, which waits for the detail to finish
 * and hands its result code to the list. detail only peeks the started intent, so a test that
 * opens a detail without returning takes that intent off itself. The stored league data is read
 * back from standIn.server with StartHelper.stored.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Auctions and sealed bids (LeagueTransfersActivity and its detail) in Lucia's "Lega del Lunedi", where she is the admin of Lucia Team. */
@RunWith(RobolectricTestRunner.class)
public class TransfersAuctionTest extends MarketTestBase {
    /** Types the amount in the offer sheet and confirms it. */
    private static void offer(Activity activity, String amount) {
        // The sheet is looked up in whichever activity is passed, so the same helper serves the
        // list and the detail.
        View sheet = activity.findViewById(R.id.bottomSheet);
        ((EditText) sheet.findViewById(R.id.oneLineEdit)).setText(amount);
        sheet.findViewById(R.id.confirmButton).performClick();
    }

    /** A new offer or bid: the free players' picker, then the amount. */
    private static void newOffer(LeagueTransfersActivity list, String player, String amount) throws Exception {
        list.findViewById(R.id.newTransfer).performClick();
        // The picker's list fills after loading, so the wait requires the dialog to be showing and
        // to hold a ListView before picking.
        assertTrue(StartHelper.runUntil(list, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && StartHelper.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class) != null));
        StartHelper.pick(player);
        offer(list, amount);
    }

    /** Opens the detail of the player's row ("Vedi tutte le offerte") and, after the action run there, hands its result back to the list. */
    private static LeagueTransferDetailActivity detail(LeagueTransfersActivity list, String player) {
        ListView rows = list.findViewById(R.id.transfersList);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each laid-out row whose playerName matches gets its showBidsButton clicked.
            if (withText(rows.getChildAt(i), R.id.playerName, player) != null) rows.getChildAt(i).findViewById(R.id.showBidsButton).performClick();
        }
        // Peek, not get: the intent stays recorded so that backToList can answer it with
        // receiveResult.
        Intent opened = shadowOf(list).peekNextStartedActivity();
        return Robolectric.buildActivity(LeagueTransferDetailActivity.class, opened).setup().get();
    }

    private static void backToList(LeagueTransfersActivity list, LeagueTransferDetailActivity detail) throws Exception {
        // The latest toast is the failure message, so an error shown by the detail explains why it
        // never finished.
        assertTrue(ShadowToast.getTextOfLatestToast(), StartHelper.runUntil(detail, detail::isFinishing));
        // Takes off the intent detail left recorded and answers it with the detail's result code
        // and no data.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), shadowOf(detail).getResultCode(), null);
    }

    /** A new offer or envelope from the player's detail ("Invia Offerta", "Invia Busta"), back to the list. */
    private static void reBid(LeagueTransfersActivity list, String player, String amount) throws Exception {
        LeagueTransferDetailActivity detail = detail(list, player);
        detail.findViewById(R.id.rilanciaButton).performClick();
        offer(detail, amount);
        backToList(list, detail);
    }

    @Test
    public void auctionsFromTheHubTakeNewOffersReBidsAndAssignments() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("lucia@example.com", "lucia123", "LEGA DEL LUNEDI");
        LeagueTransfersActivity list = section(hub, "Mercato", LeagueTransfersActivity.class);
        // "ASTA" is the type extra for auctions; the sealed-bid list carries "BUSTA CHIUSA".
        assertEquals("ASTA", list.getIntent().getStringExtra("type"));
        waitForTexts(list, "GALLI", "Ult. Offerta: 21");

        newOffer(list, "MARINO", "30");
        waitForTexts(list, "MARINO", "Ult. Offerta: 30");

        // GALLI's auction is still open: nothing to assign yet (the detail is left unanswered, so its intent is taken off).
        assertFalse(detail(list, "GALLI").findViewById(R.id.assegnaButton).isEnabled());
        // This detail gets no result, so its peeked intent is removed here; otherwise the next
        // detail call would peek this stale one.
        shadowOf(list).getNextStartedActivity();
        reBid(list, "GALLI", "25");
        waitForTexts(list, "GALLI", "Ult. Offerta: 25");

        // Neri Boys won ESPOSITO: the admin assigns him as an attacker, and the auction is concluded.
        ((TabLayout) list.findViewById(R.id.tabLayout)).getTabAt(1).select();
        ((TabLayout) list.findViewById(R.id.tabLayoutStatus)).getTabAt(1).select();
        waitForTexts(list, "ESPOSITO");
        LeagueTransferDetailActivity esposito = detail(list, "ESPOSITO");
        // With the auction over, re-bidding is disabled while assigning is allowed.
        assertFalse(esposito.findViewById(R.id.rilanciaButton).isEnabled());
        esposito.findViewById(R.id.assegnaButton).performClick();
        // The role is chosen in the picker the assign button opens.
        StartHelper.pick("Attaccante");
        backToList(list, esposito);
        StartHelper.idle(list);
        ((TabLayout) list.findViewById(R.id.tabLayoutStatus)).getTabAt(1).select();
        // After the reload the list is set back to the second status tab, where the assigned
        // player must still be found.
        waitForTexts(list, "ESPOSITO");
        // The assignment is checked in the stored league data, read back as JSON, not only on the
        // screen.
        assertEquals("c", StartHelper.stored(standIn.server, "leagues/2/transfers")
                .getJSONObject("transfers").getJSONObject("ESPOSITO").getString("status"));
    }

    /** The sealed bids ("BUSTA CHIUSA"), from Lucia's notification "Buste aperte per RICCI". */
    private static LeagueTransfersActivity sealedBids(LeagueActivity hub) throws Exception {
        LeagueNotificationsActivity notifications = section(hub, "Notifiche", LeagueNotificationsActivity.class);
        waitForTexts(notifications, "Buste aperte per RICCI");
        // The notification cell opens the transfers list, built here from the intent the
        // notifications screen started.
        notifications.findViewById(R.id.cell_wrapper).performClick();
        LeagueTransfersActivity list = StartHelper.started(notifications, LeagueTransfersActivity.class);
        assertEquals("BUSTA CHIUSA", list.getIntent().getStringExtra("type"));
        return list;
    }

    @Test
    public void sealedBidsFromTheNotificationsTakeEnvelopesWhichTheirTeamOrTheAdminWithdraw() throws Exception {
        LeagueTransfersActivity list = sealedBids(StartHelper.openLeague("lucia@example.com", "lucia123", "LEGA DEL LUNEDI"));
        ((TabLayout) list.findViewById(R.id.tabLayout)).getTabAt(1).select();
        waitForTexts(list, "RICCI", "Consegna buste in corso...");

        newOffer(list, "MARINO", "12");
        waitForTexts(list, "MARINO", "RICCI");

        // The re-bid goes through the detail and back; tab 0 then lists both players.
        reBid(list, "RICCI", "16");
        ((TabLayout) list.findViewById(R.id.tabLayout)).getTabAt(0).select();
        waitForTexts(list, "RICCI", "MARINO");

        LeagueTransferDetailActivity ricci = detail(list, "RICCI");
        ricci.findViewById(R.id.eliminaButton).performClick();
        // This choice withdraws only the admin's own envelope.
        StartHelper.pick("SOLO LA MIA");
        // Idling lets the confirmation dialog open before confirm clicks it.
        StartHelper.idle(ricci);
        confirm();
        backToList(list, ricci);
        // The row leaves tab 0 once the detail's result makes the list reload.
        assertTrue(StartHelper.runUntil(list, () -> !StartHelper.texts(list).contains("RICCI")));

        ((TabLayout) list.findViewById(R.id.tabLayout)).getTabAt(1).select();
        waitForTexts(list, "RICCI");
        // With no envelope of her own left, the admin's delete withdraws them all.
        ricci = detail(list, "RICCI");
        // No picker opens this time, so the confirmation follows the click directly.
        ricci.findViewById(R.id.eliminaButton).performClick();
        confirm();
        backToList(list, ricci);
        assertTrue(StartHelper.runUntil(list, () -> !StartHelper.texts(list).contains("RICCI")));
        waitForTexts(list, "MARINO");
    }

    /** The header: the budget and the user's team's players by role (P, D, C, A). */
    private static java.util.List<String> header(LeagueTransfersActivity list) {
        // The order is budget then roles P, D, C, A, matching the lists the tests compare against.
        return java.util.Arrays.asList(text(list, R.id.budgetLabel), text(list, R.id.squadPLabel), text(list, R.id.squadDLabel), text(list, R.id.squadCLabel), text(list, R.id.squadALabel));
    }

    @Test
    public void aWonSealedBidIsAssignedToTheWinnersRosterWhichPaysTheWinningBid() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("lucia@example.com", "lucia123", "LEGA DEL LUNEDI");
        LeagueTransfersActivity list = sealedBids(hub);
        ((TabLayout) list.findViewById(R.id.tabLayoutStatus)).getTabAt(2).select();
        // The third status tab holds bids that ended with no winner, which can't be assigned.
        waitForTexts(list, "MARINO", "Asta annullata: Nessun vincitore");
        assertFalse(detail(list, "MARINO").findViewById(R.id.assegnaButton).isEnabled());
        // The same stale detail intent is taken off as in the auction test.
        shadowOf(list).getNextStartedActivity();
        ((TabLayout) list.findViewById(R.id.tabLayoutStatus)).getTabAt(1).select();
        waitForTexts(list, "FERRARI", "Lucia Team", "Mig. Offerta: 11", "Giocatore aggiudicato: Aggiungilo!");
        // Lucia Team's budget and its roster of 16 by role.
        assertEquals(java.util.List.of("60", "2", "6", "5", "3"), header(list));

        LeagueTransferDetailActivity ferrari = detail(list, "FERRARI");
        // A won envelope, unlike the cancelled one, enables assigning.
        assertTrue(ferrari.findViewById(R.id.assegnaButton).isEnabled());
        ferrari.findViewById(R.id.assegnaButton).performClick();
        StartHelper.pick("Portiere");
        backToList(list, ferrari);
        waitForTexts(list, "FERRARI", "Giocatore aggiudicato!");
        // One goalkeeper more, 11 credits less.
        assertEquals(java.util.List.of("49", "3", "6", "5", "3"), header(list));
        // The hub's roster view must show the new goalkeeper count and the player.
        waitForRosa(hub, "LUCIA TEAM", "Portieri (3)", "FERRARI");
    }

    /** Taps the list's "Svincola" and waits for the picker of the team's players. */
    private static ListView releasePicker(LeagueTransfersActivity list) throws Exception {
        // The release button opens the picker of the team's own players.
        list.findViewById(R.id.deletePlayer).performClick();
        assertTrue(StartHelper.runUntil(list, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && StartHelper.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class) != null));
        // Returns the picker's list so a caller can count the roster.
        return StartHelper.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
    }

    @Test
    public void aReleasedPlayerLeavesTheRosterAndTheMenuSortsRefreshesAndOpensTheBudgets() throws Exception {
        LeagueTransfersActivity list = section(StartHelper.openLeague("lucia@example.com", "lucia123", "LEGA DEL LUNEDI"), "Mercato", LeagueTransfersActivity.class);
        waitForTexts(list, "GALLI");

        releasePicker(list);
        StartHelper.pick("CONTI");
        // The confirmation states the credits the release gives back.
        assertEquals("Sei sicuro di voler svincolare CONTI? Otterrai 9 milioni.", ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        confirm();
        assertTrue(StartHelper.runUntil(list, () -> "Giocatore svincolato con successo".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // His 9 credits are back: 60 + 9.
        assertTrue(StartHelper.runUntil(list, () -> "69".equals(text(list, R.id.budgetLabel))));
        ListView roster = releasePicker(list);
        // The roster of 16 (2 + 6 + 5 + 3) is 15 after the release.
        assertEquals(15, roster.getAdapter().getCount());
        // The picker is closed without a pick.
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(list).clickMenuItem(R.id.action_sort);
        StartHelper.pick("NOME");
        // The list must reload with the same auction row after the sort and the refresh.
        shadowOf(list).clickMenuItem(R.id.action_update);
        waitForTexts(list, "GALLI", "Ult. Offerta: 21");
        shadowOf(list).clickMenuItem(R.id.action_budget);
        assertEquals(LeagueBudgetsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aClosedMarketTakesNoOffersNorReleases() throws Exception {
        LeagueTransfersActivity list = section(StartHelper.openLeague("lucia@example.com", "lucia123", "LEGA DEL LUNEDI"), "Mercato", LeagueTransfersActivity.class);
        // The option is changed in the in-memory current league after the screen opened; both
        // clicks must still meet the closed market.
        MyApplication.currentLeague.getJSONObject("options").put("is_market_open", "NO");
        // Counting from the current total keeps the check independent of earlier toasts.
        int toasts = ShadowToast.shownToastCount();

        list.findViewById(R.id.newTransfer).performClick();
        list.findViewById(R.id.deletePlayer).performClick();
        // Each of the two buttons shows one toast.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals("Il mercato e' attualmente chiuso", ShadowToast.getTextOfLatestToast());
    }
}
