/*
 * Opens the expected lineups screen from the home menu and checks what a match shows and where its
 * parts lead. openExpected waits for GRECO, a player in the first match's lineup, so every test
 * starts from a loaded first match. tableView looks up views inside the tableInfo block, which
 * holds the lineups, links, news and poll. Taps are checked through the intent each one starts,
 * and the poll test signs Mario in first so that a vote can be cast.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The expected lineups (ExpectedActivity), from the home's menu: matches, their lineups, links, news, players, unavailable players and the match's poll. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExpectedTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    private static ExpectedActivity openExpected() throws Exception {
        ExpectedActivity expected = StartHelper.fromHome(R.id.menuLineupsLayout, ExpectedActivity.class);
        // The screen loads asynchronously, so this polls until the first match's lineup shows.
        assertTrue(StartHelper.runUntil(expected, () -> StartHelper.texts(expected).contains("GRECO")));
        return expected;
    }

    private static View tableView(ExpectedActivity expected, int id) {
        // Scoping the lookup to tableInfo avoids matching views with the same id elsewhere on the
        // screen.
        return expected.findViewById(R.id.tableInfo).findViewById(id);
    }

    @Test
    public void aPickedMatchShowsItsLineupsAndTheCompressedViewIsKept() throws Exception {
        ExpectedActivity expected = openExpected();
        // Both teams, both formations and both section headers of the first match show together.
        assertTrue(StartHelper.shows(expected, "Milan", "Roma", "4-3-3", "3-5-2", "Probabili Titolari", "Panchina"));

        ((RecyclerView) expected.findViewById(R.id.matchRecycler)).getChildAt(1).performClick();
        assertTrue(StartHelper.runUntil(expected, () -> StartHelper.shows(expected, "Inter", "Lazio", "BRUNO")));
        // GRECO gone shows that the first match's lineups were replaced, not added to.
        assertFalse(StartHelper.texts(expected).contains("GRECO"));

        assertEquals(View.VISIBLE, tableView(expected, R.id.infoContainer).getVisibility());
        expected.findViewById(R.id.unfoldButton).performClick();
        StartHelper.idle(expected);
        // The unfold button hides the info block, leaving only the compressed lineups.
        assertEquals(View.GONE, tableView(expected, R.id.infoContainer).getVisibility());
        // Opened again, the lineups stay compressed.
        ExpectedActivity again = openExpected();
        // The second opening starts from the home again and still finds the block hidden, so the
        // choice outlives the activity.
        assertEquals(View.GONE, tableView(again, R.id.infoContainer).getVisibility());
    }

    @Test
    public void theMatchsTvNewsPlayersAndUnavailableOpenTheirScreens() throws Exception {
        ExpectedActivity expected = openExpected();

        tableView(expected, R.id.linkContainer).performClick();
        // Each click starts one activity, and nextIntent takes it so that the next check sees only
        // its own intent.
        Intent tv = StartHelper.nextIntent(expected);
        assertEquals(Intent.ACTION_VIEW, tv.getAction());
        assertEquals("https://www.dazn.example/", tv.getDataString());

        tableView(expected, R.id.newsContainer).performClick();
        Intent news = StartHelper.nextIntent(expected);
        assertEquals(FantanewsSingleActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("https://www.sportnews.example/milan-roma", news.getStringExtra("url"));

        // Finds the GRECO row by its left player's name view, since the table lists players in
        // pairs.
        StartHelper.findRow(expected.findViewById(R.id.tableInfo), R.id.leftPlayer, R.id.playerName, "GRECO").performClick();
        Intent player = StartHelper.nextIntent(expected);
        assertEquals(com.torverex.fantamaster.newstats.NewStatsDetailActivity.class.getName(), player.getComponent().getClassName());
        // The player screen gets the name as the lineup data spells it, not the upper-case label
        // shown.
        assertEquals("Greco", player.getStringExtra("name"));

        shadowOf(expected).clickMenuItem(R.id.unavailable);
        assertEquals(UnavailablePlayersActivity.class.getName(), StartHelper.nextIntent(expected).getComponent().getClassName());
    }

    @Test
    public void aVoteOnTheMatchsPollShowsItsResultAndTheBookmakersOdds() throws Exception {
        // Mario is signed in before the screen opens, so the poll is loaded for a user who can
        // vote.
        StartHelper.signIn(new Intent(MyApplication.appContext, LoginNewActivity.class), "mario@example.com", "mario123");
        ExpectedActivity expected = openExpected();
        assertTrue(StartHelper.texts(expected).contains("Chi vince Milan-Roma?"));

        tableView(expected, R.id.textOption1).performClick();
        // Voting swaps the question for the result, which shows only after the vote request
        // answers.
        assertTrue(StartHelper.runUntil(expected, () -> tableView(expected, R.id.oddsResultContainer).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, tableView(expected, R.id.oddsQuestionContainer).getVisibility());
        assertTrue(StartHelper.shows(expected, "2.10", "3.30", "3.60"));

        // The first bookmaker's option opens that bookmaker's page for the match.
        tableView(expected, R.id.layoutBetters).findViewById(R.id.layoutOption1).performClick();
        assertEquals("https://www.bookmaker.example/milan-roma", StartHelper.nextIntent(expected).getDataString());
    }
}
