/*
 * Robolectric tests that drive a league's free-transfer market from the league hub. The purchase
 * test buys a player through the players screen and hands that screen's result back by hand,
 * because Robolectric only records started activities. It then sells from a dialog, saves, and
 * reopens the market to check the budget, the role counts, the saved roster, the lineup's offer
 * and who holds the player. The other tests reach the settings bottom sheet through the settings
 * helper: the back press, the budgets, the history with its team selector, and the admin's limit
 * sessions. Each screen is waited on until a known text shows, so later steps read loaded data.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.torverex.fantamaster.newfreemarket.NewLeagueFreeTransfersActivity;
import com.torverex.fantamaster.newfreemarket.NewLeagueFreeTransfersHistoryActivity;
import com.torverex.fantamaster.newfreemarket.NewLeagueFreeTransfersLimitsActivity;
import com.torverex.fantamaster.newfreemarket.NewLeagueFreeTransfersPlayersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The free market (NewLeagueFreeTransfersActivity, the hub's "Mercato" of a LIBERO league), as Lucia (Bianchi FC). */
@RunWith(RobolectricTestRunner.class)
public class FreeMarketTest extends MarketTestBase {
    /** Opens the market from the hub and waits for the count of operations made of those allowed. */
    private static NewLeagueFreeTransfersActivity openMarket(LeagueActivity hub, String operations) throws Exception {
        // section opens the hub's "Mercato" entry. The operations text, written as made/allowed
        // (for example "1/3"), is then awaited, so callers only get a market that has loaded its
        // state.
        NewLeagueFreeTransfersActivity market = section(hub, "Mercato", NewLeagueFreeTransfersActivity.class);
        waitForTexts(market, operations);
        return market;
    }

    /** Taps the row (its layoutMain) that shows this player's name, on the screen or in the dialog given. */
    static void tapPlayer(View root, String name) throws Exception {
        // A miss returns null from findRow. It is turned into an AssertionError naming the player,
        // so a failing test says which row was absent instead of throwing a bare
        // NullPointerException on the click.
        View row = StartHelper.findRow(root, R.id.layoutMain, R.id.playerName, name);
        if (row == null) throw new AssertionError("No row for " + name);
        row.performClick();
    }

    /**
     * Starts at 1 of 3 operations with 85 credits. Buying a midfielder and selling a goalkeeper
     * moves the counts from P 2, C 5 to P 1, C 6, and the operations shown to 2/3.
     */
    @Test
    public void buyingAndSellingChangesTheRoster() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("lucia@example.com", "lucia123", "LEGA DEGLI AMICI");
        NewLeagueFreeTransfersActivity market = openMarket(hub, "1/3");
        java.util.List<String> counts = StartHelper.texts(market);
        // texts lists the screen's strings in view order. The eight entries from "P" on pair each
        // role letter with its "n/-" count, so "P", "2/-" means two goalkeepers held.
        assertEquals(java.util.Arrays.asList("P", "2/-", "D", "5/-", "C", "5/-", "A", "3/-"), counts.subList(counts.indexOf("P"), counts.indexOf("P") + 8));

        // The "COMPRA" action only asks to start the players screen. Robolectric records that
        // intent instead of launching it, so it is taken off the queue below and the activity is
        // built from it.
        StartHelper.findRow(market.getWindow().getDecorView(), R.id.buttonAction, R.id.textAction, "COMPRA").performClick();
        Intent buy = shadowOf(market).getNextStartedActivity();
        NewLeagueFreeTransfersPlayersActivity players = Robolectric.buildActivity(NewLeagueFreeTransfersPlayersActivity.class, buy).setup().get();
        waitForTexts(players, "ROSSETTI");
        // MARINO is listed under the third tab (index 2). The row appears only after the tab's
        // list is bound, hence the polling wait before tapping.
        StartHelper.find(players.getWindow().getDecorView(), com.google.android.material.tabs.TabLayout.class).getTabAt(2).select();
        assertTrue(StartHelper.runUntil(players, () -> StartHelper.findRow(players.getWindow().getDecorView(), R.id.layoutMain, R.id.playerName, "MARINO") != null));
        tapPlayer(players.getWindow().getDecorView(), "MARINO");
        players.findViewById(R.id.button_confirm).performClick();
        // Delivers the players screen's result code and intent to the market, standing in for the
        // onActivityResult call the framework would make after the screen closed.
        shadowOf(market).receiveResult(buy, shadowOf(players).getResultCode(), shadowOf(players).getResultIntent());
        waitForTexts(market, "MARINO");

        StartHelper.findRow(market.getWindow().getDecorView(), R.id.buttonAction, R.id.textAction, "VENDI").performClick();
        // The sale runs in a dialog. It is laid out first so its rows exist before the player row
        // is searched for.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        layout(dialog);
        tapPlayer(dialog, "FERRARI");
        dialog.findViewById(R.id.button_confirm).performClick();
        // The sale asks for one more confirmation after the dialog's own confirm button.
        confirm();
        waitForTexts(market, "MARINO", "FERRARI");

        market.findViewById(R.id.button_save).performClick();
        // Saving should finish the market. If it does not, the latest toast's text becomes the
        // assertion message, which shows what the screen reported.
        assertTrue(ShadowToast.getTextOfLatestToast(), StartHelper.runUntil(market, market::isFinishing));

        // A fresh market from the hub reads the saved state; after the buy and sell together, the
        // operations read 2/3.
        NewLeagueFreeTransfersActivity again = openMarket(hub, "2/3");
        // The credits moved by the prices: 85 - 25 (MARINO) + 10 (FERRARI).
        assertEquals("70 M", text(again, R.id.textBudget));
        counts = StartHelper.texts(again);
        // FERRARI's sale takes goalkeepers from 2 to 1, and MARINO's purchase takes midfielders
        // from 5 to 6.
        assertEquals(java.util.Arrays.asList("P", "1/-", "D", "5/-", "C", "6/-", "A", "3/-"), counts.subList(counts.indexOf("P"), counts.indexOf("P") + 8));
        // "VEDI LA TUA ROSA" shows the roster as saved.
        again.findViewById(R.id.layoutTeam).performClick();
        LeagueTeamPlayersActivity roster = StartHelper.started(again, LeagueTeamPlayersActivity.class);
        // The roster's section headers carry the same counts as the market: one goalkeeper and six
        // midfielders.
        waitForTexts(roster, "Portieri (1)", "Centrocampisti (6)", "MARINO");
        org.junit.Assert.assertFalse(StartHelper.texts(roster).contains("FERRARI"));

        // The hub's "Formazione" offers MARINO, and "Chi ha il giocatore" lists him under Bianchi FC (beside Rossi United).
        LineupLeagueActivity lineup = Robolectric.buildActivity(LineupLeagueActivity.class, StartHelper.tapAndFollow(hub, "Formazione")).setup().get();
        StartHelper.idle(lineup);
        // The lineup's team menu action opens the list of players that can be fielded; the idle
        // calls around it let pending loads finish.
        shadowOf(lineup).clickMenuItem(R.id.action_team);
        StartHelper.idle(lineup);
        androidx.recyclerview.widget.RecyclerView offered = lineup.findViewById(R.id.playersRecycler);
        boolean marino = false;
        // A RecyclerView binds only the rows near the scroll position. Each position is scrolled
        // to and laid out in turn, and the loop stops once MARINO's text is found.
        for (int i = 0; i < offered.getAdapter().getItemCount() && !marino; i++) {
            offered.scrollToPosition(i);
            StartHelper.layout(lineup);
            marino = StartHelper.findText(offered, "MARINO") != null;
        }
        assertTrue(marino);
        waitForHolders(hub, "MARINO", "ROSSI UNITED", "BIANCHI FC");
    }

    /** Opens the free market's settings sheet (its menu) and taps the row with this id; returns what it starts. */
    private static Intent settings(NewLeagueFreeTransfersActivity market, int row) {
        // Opens the menu's sheet, taps the row with the given id inside R.id.bottomSheet, and
        // returns the intent that tap started, or null if it started none.
        shadowOf(market).clickMenuItem(R.id.action_settings);
        market.findViewById(R.id.bottomSheet).findViewById(row).performClick();
        return shadowOf(market).getNextStartedActivity();
    }

    /**
     * With the sheet open, one back press only hides the sheet; the market must stay open.
     */
    @Test
    public void backWithTheSettingsSheetOpenClosesOnlyTheSheet() throws Exception {
        NewLeagueFreeTransfersActivity market = openMarket(StartHelper.openLeague("lucia@example.com", "lucia123", "LEGA DEGLI AMICI"), "1/3");
        shadowOf(market).clickMenuItem(R.id.action_settings);
        com.flipboard.bottomsheet.BottomSheetLayout sheet = market.findViewById(R.id.bottomSheet);
        assertTrue(sheet.isSheetShowing());
        market.onBackPressed();
        StartHelper.idle(market);
        org.junit.Assert.assertFalse(market.isFinishing());
        org.junit.Assert.assertFalse(sheet.isSheetShowing());
    }

    @Test
    public void theSheetOpensTheBudgetsAndTheHistoryShowsEachTeamChosenInTheTeamSelector() throws Exception {
        NewLeagueFreeTransfersActivity market = openMarket(StartHelper.openLeague("lucia@example.com", "lucia123", "LEGA DEGLI AMICI"), "1/3");
        LeagueBudgetsActivity budgets = Robolectric.buildActivity(LeagueBudgetsActivity.class, settings(market, R.id.layout_budget)).setup().get();
        // The budgets screen lists the team, its owner's name and its 85 credits, the same balance
        // the purchase test starts from.
        waitForTexts(budgets, "BIANCHI FC", "Lucia Bianchi", "85");
        NewLeagueFreeTransfersHistoryActivity history = Robolectric.buildActivity(NewLeagueFreeTransfersHistoryActivity.class, settings(market, R.id.layout_history)).setup().get();
        waitForTexts(history, "Bianchi FC", "ESPOSITO", "RICCI");

        // buttonChange opens a team selector dialog. Choosing Rossi United and confirming reloads
        // the history with that team's operations and matchdays.
        history.findViewById(R.id.buttonChange).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        layout(dialog);
        StartHelper.findRow(dialog, R.id.layoutMain, R.id.teamLabel, "Rossi United").performClick();
        dialog.findViewById(R.id.button_confirm).performClick();
        waitForTexts(history, "Rossi United", "COLOMBO", "28/11/2026 (1a giornata)");
    }

    /**
     * Puts a team with no team_user_email ahead of the user's team, and checks that the market and
     * its history still open on the user's own team.
     */
    @Test
    public void aTeamWithoutAUserListedFirstLeavesTheMarketAndItsHistoryOpen() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("lucia@example.com", "lucia123", "LEGA DEGLI AMICI");
        // The hub is idled first, so the edit below acts on the league it has already loaded.
        StartHelper.idle(hub);
        // A team with no user yet (no team_user_email) ahead of Lucia's.
        org.json.JSONArray teams = new org.json.JSONArray().put(new org.json.JSONObject().put("id", 99).put("team_name", "Senza Utente"));
        // JSONArray has no insert at an index. A new array therefore starts with the extra team
        // (id 99) and the seeded teams are appended after it, before it replaces "teams".
        org.json.JSONArray seeded = MyApplication.currentLeague.getJSONArray("teams");
        for (int i = 0; i < seeded.length(); i++) teams.put(seeded.get(i));
        MyApplication.currentLeague.put("teams", teams);

        NewLeagueFreeTransfersActivity market = openMarket(hub, "1/3");
        NewLeagueFreeTransfersHistoryActivity history = Robolectric.buildActivity(NewLeagueFreeTransfersHistoryActivity.class, settings(market, R.id.layout_history)).setup().get();
        waitForTexts(history, "Bianchi FC", "ESPOSITO");
    }

    @Test
    public void theAdminAddsAndDeletesASessionOfLimits() throws Exception {
        // Runs as the league's admin account, so the settings sheet's limits row can be used.
        NewLeagueFreeTransfersActivity market = openMarket(StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI"), "1/3");
        NewLeagueFreeTransfersLimitsActivity limits = Robolectric.buildActivity(NewLeagueFreeTransfersLimitsActivity.class, settings(market, R.id.layout_limits)).setup().get();
        // The seeded session shows its start and end, each formatted as day/month/year and
        // hours:minutes.
        waitForTexts(limits, "01/12/2026 00:00", "31/12/2026 23:59");

        limits.findViewById(R.id.layout_add_session).performClick();
        View sheet = limits.findViewById(R.id.bottomSheet);
        // buttonPlus starts a new session. Tapping layoutDateFrom opens a date picker and then a
        // time picker, each accepted with confirm(), so the start keeps the pickers' initial
        // value.
        sheet.findViewById(R.id.buttonPlus).performClick();
        sheet.findViewById(R.id.layoutDateFrom).performClick();
        confirm(); // the date
        confirm(); // the time
        // Today is formatted with the Italian locale and the Rome time zone, to match the date the
        // sheet shows; the test's default zone could otherwise give a different day near midnight.
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.ITALY);
        day.setTimeZone(java.util.TimeZone.getTimeZone("Europe/Rome"));
        String today = day.format(new java.util.Date());
        assertEquals(today, ((TextView) sheet.findViewById(R.id.text_date_from)).getText().toString());
        sheet.findViewById(R.id.button_save).performClick();
        // The saved session appears as today's date followed by a space and a time.
        assertTrue(StartHelper.runUntil(limits, () -> StartHelper.texts(limits).stream().anyMatch(t -> t.startsWith(today + " "))));

        // Deleting the first session leaves the new one (2 operations), which the market, told by the broadcast, reads on its return.
        TextView from = withText(limits.getWindow().getDecorView(), R.id.text_from, "01/12/2026");
        ((View) from.getParent()).findViewById(R.id.layout_delete).performClick();
        confirm();
        assertTrue(StartHelper.runUntil(limits, () -> !StartHelper.texts(limits).contains("01/12/2026 00:00")));
        // Pausing and resuming the market makes it reload. The made count stays 1, while the
        // allowed count now comes from the remaining session: 2.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(market);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(market);
        waitForTexts(market, "1/2");
    }
}
