/*
 * Drives the league exchanges screens as Lucia, from her league's "Scambi" section through an
 * exchange's detail and a new proposal. Each step follows the same pattern: a click makes one
 * screen start another, the started intent is taken from the shadow, the next activity is built
 * from it, and when it finishes its result code is fed back to the list with receiveResult. The
 * first test answers two received proposals and then checks the status tabs and Lucia's roster.
 * The second sends a proposal to Rossi United, finds it among the sent ones and withdraws it.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Exchanges (LeagueExchangesActivity from the hub's "Scambi"), their detail and a new proposal, as Lucia (Bianchi FC). */
@RunWith(RobolectricTestRunner.class)
public class ExchangesTest extends MarketTestBase {
    /**
     * Signs in, opens the named league from the home screen and returns the exchanges section
     * reached from there.
     */
    private LeagueExchangesActivity openExchanges() throws Exception {
        return section(StartHelper.openLeague("lucia@example.com", "lucia123", "LEGA DEGLI AMICI"), "Scambi", LeagueExchangesActivity.class);
    }

    /** Taps the list's exchange showing this player, then the button on its detail; the list reloads on the result. */
    private static void answer(LeagueExchangesActivity list, String player, int button) throws Exception {
        StartHelper.pick(list.findViewById(R.id.exchangeProposalsList), player);
        // The pick made the list start the detail; this takes that intent so the detail is built
        // with the same extras.
        Intent opened = shadowOf(list).getNextStartedActivity();
        LeagueExchangeDetailActivity detail = Robolectric.buildActivity(LeagueExchangeDetailActivity.class, opened).setup().get();
        detail.findViewById(button).performClick();
        // Polls until the button's request has answered and the detail has closed itself.
        assertTrue(StartHelper.runUntil(detail, detail::isFinishing));
        // The detail's own result code is passed on, so the list reacts exactly as it would to a
        // real return.
        shadowOf(list).receiveResult(opened, shadowOf(detail).getResultCode(), null);
    }

    @Test
    public void theRecipientAcceptsOneReceivedProposalAndRefusesAnother() throws Exception {
        LeagueExchangesActivity list = openExchanges();
        // Waits until every one of these texts shows, so the pending tab is loaded before any row
        // is tapped.
        waitForTexts(list, "In attesa", "Rossi United", "FERRARI", "ROSSETTI", "ESPOSITO");

        answer(list, "FERRARI", R.id.acceptButton);
        // The accepted proposal leaves the pending list only after the reload answers, so this
        // polls rather than asserting at once.
        assertTrue(StartHelper.runUntil(list, () -> !StartHelper.texts(list).contains("FERRARI")));
        answer(list, "ESPOSITO", R.id.refuseButton);
        assertTrue(StartHelper.runUntil(list, () -> !StartHelper.texts(list).contains("ESPOSITO")));

        // No longer pending: each shows under its answer.
        ((TabLayout) list.findViewById(R.id.tabLayoutStatus)).getTabAt(1).select();
        // Tab 1 holds the accepted exchanges and tab 2 the refused ones, as the texts found on
        // each show.
        waitForTexts(list, "Accettata", "FERRARI");
        ((TabLayout) list.findViewById(R.id.tabLayoutStatus)).getTabAt(2).select();
        // MARINO shows among the refused alongside ESPOSITO, so the tab lists more than this
        // test's own answer.
        waitForTexts(list, "Rifiutata", "ESPOSITO", "MARINO");

        // The accepted exchange moved its players: ROSSETTI is Lucia's now, FERRARI no longer.
        list.findViewById(R.id.newExchangeProposal).performClick();
        // The proposal screen lists Lucia's current roster, which the accepted exchange has
        // already changed.
        LeagueNewExchangeProposalActivity proposal = Robolectric.buildActivity(LeagueNewExchangeProposalActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        waitForTexts(proposal, "ROSSETTI");
        android.widget.ListView mine = proposal.findViewById(R.id.myTeamList);
        java.util.List<String> roster = new java.util.ArrayList<>();
        // Each row is built through the adapter rather than read from the laid-out children, so
        // rows off the screen are counted too.
        for (int i = 0; i < mine.getAdapter().getCount(); i++) roster.addAll(StartHelper.texts(mine.getAdapter().getView(i, null, mine)));
        // The roster is the failure message, so a failing run prints what it found.
        assertTrue(roster.toString(), roster.contains("ESPOSITO") && !roster.contains("FERRARI"));
    }

    @Test
    public void aNewProposalShowsAmongTheSentAndItsSenderWithdrawsIt() throws Exception {
        LeagueExchangesActivity list = openExchanges();
        waitForTexts(list, "FERRARI");
        list.findViewById(R.id.newExchangeProposal).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        LeagueNewExchangeProposalActivity proposal = Robolectric.buildActivity(LeagueNewExchangeProposalActivity.class, opened).setup().get();
        waitForTexts(proposal, "FERRARI");

        proposal.findViewById(R.id.selectorButton).performClick();
        // Picking the team starts the load of that team's players, which the next line waits for.
        StartHelper.pick("Rossi United");
        ListView others = proposal.findViewById(R.id.otherTeamList);
        assertTrue(StartHelper.runUntil(proposal, () -> others.getAdapter() != null && others.getAdapter().getCount() > 0));
        // One player from each side makes up the exchange: ESPOSITO offered, GALLI asked.
        StartHelper.pick(proposal.findViewById(R.id.myTeamList), "ESPOSITO");
        StartHelper.pick(proposal.findViewById(R.id.otherTeamList), "GALLI");
        ((EditText) proposal.findViewById(R.id.cashEditText)).setText("3"); // asked of Rossi United
        ((EditText) proposal.findViewById(R.id.message)).setText("Ci stai?");
        proposal.findViewById(R.id.expirationSelector).performClick();
        StartHelper.pick("1 Ora");
        // The picked expiration is copied into the read-only field that is sent.
        assertEquals("1 Ora", text(proposal, R.id.expirationEditText));
        shadowOf(proposal).clickMenuItem(R.id.action_send);
        // The confirm names the chosen team (the selector's teamLabel, not a player row's).
        android.widget.TextView confirmText = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(confirmText.getText().toString().contains("a favore di Rossi United di 3 milioni."));
        // Confirming sends the proposal, and the screen closes with RESULT_OK once the server
        // answers.
        confirm();
        assertTrue(StartHelper.runUntil(proposal, proposal::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(proposal).getResultCode());

        // Handing RESULT_OK back makes the list reload, so the new proposal can appear.
        shadowOf(list).receiveResult(opened, Activity.RESULT_OK, null);
        StartHelper.idle(list);
        ((TabLayout) list.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // On the sent tab the cash asked of the other team shows as "-3".
        waitForTexts(list, "GALLI", "ESPOSITO", "-3");
        // The sender's cancel button withdraws the proposal, and its result again makes the list
        // reload.
        answer(list, "GALLI", R.id.cancelButton);
        StartHelper.idle(list);
        ((TabLayout) list.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // The tab shows the old rows until the reload answers: wait for it.
        assertTrue(StartHelper.runUntil(list, () -> !StartHelper.texts(list).contains("GALLI")));
        assertEquals(1, ((ListView) list.findViewById(R.id.exchangeProposalsList)).getAdapter().getCount()); // the empty-state row
    }
}
