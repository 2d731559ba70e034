/*
 * Opens the older probable-lineup screens from intents built in the test: the day's matches, a
 * single match with its sources on tabs, and the field view. tapFirstMatch loads the matches, taps
 * the first row and returns the intent that tap produced without starting it. Each test then
 * builds the next screen from that intent. The match tests check moving between matches, sharing,
 * and the links in the page's header; the field test checks the drawn lineups of both teams and
 * sharing them.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The older probable lineups (ProbabiliActivity and ProbabileActivity, ProbabileFieldActivity), which nothing in the app opens: from the host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProbableLineupsTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /** The day's matches, the first one tapped: what it opens. */
    private static Intent tapFirstMatch() throws Exception {
        ProbabiliActivity matches = Robolectric.buildActivity(ProbabiliActivity.class).setup().get();
        // The list counts as loaded once both matches' team codes and the matchday label are on
        // screen.
        assertTrue(StartHelper.runUntil(matches, () -> StartHelper.shows(matches, "MIL", "ROM", "INT", "LAZ", "4a giornata")));
        ListView list = matches.findViewById(R.id.probabiliList);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The intent is captured, not started; its extras carry the chosen match, and the field
        // test reads its "game" string.
        return StartHelper.nextIntent(matches);
    }

    private static ProbabileActivity openFirstMatch() throws Exception {
        ProbabileActivity match = Robolectric.buildActivity(ProbabileActivity.class, tapFirstMatch()).setup().get();
        StartHelper.idle(match);
        return match;
    }

    /**
     * Header views are looked up inside the view pager's first page, not across the whole screen.
     */
    private static View header(ProbabileActivity match, int id) {
        return ((android.view.ViewGroup) match.findViewById(R.id.viewPager)).getChildAt(0).findViewById(id);
    }

    @Test
    public void aMatchShowsEachSourcesLineupAndMovesToTheNextMatch() throws Exception {
        ProbabileActivity match = openFirstMatch();
        assertEquals("MIL - ROM", match.getTitle().toString());
        assertTrue(StartHelper.shows(match, "Titolari", "Gallo", "Rossi", "4-3-3", "3-5-2"));

        // The FM page: each player's chance of starting; a tap shows which papers name him.
        ((TabLayout) match.findViewById(R.id.tabLayout)).getTabAt(3).select();
        // Tab 3 is the FM page; idle lets that page bind after the select.
        StartHelper.idle(match);
        assertTrue(StartHelper.shows(match, "Probabili Titolari", "100%", "60%"));

        // next moves to the second match and prev back to the first, each checked through the
        // title.
        shadowOf(match).clickMenuItem(R.id.action_next);
        StartHelper.idle(match);
        assertEquals("INT - LAZ", match.getTitle().toString());
        assertTrue(StartHelper.texts(match).contains("Bruno"));
        shadowOf(match).clickMenuItem(R.id.action_prev);
        assertEquals("MIL - ROM", match.getTitle().toString());
    }

    @Test
    public void aMatchSharesItsLineupAndLinksItsTvAndArticle() throws Exception {
        ProbabileActivity match = openFirstMatch();

        shadowOf(match).clickMenuItem(R.id.action_share);
        // The share goes through a chooser, so the text is read from the wrapped EXTRA_INTENT:
        // headline and source first, then a blank line and the first team with its players.
        Intent share = StartHelper.nextIntent(match).getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("Probabili formazioni Milan - Roma secondo Gazzetta\n\nMilan\nGallo\n"));

        // The TV row starts an intent whose data is the broadcaster's page, while the article row
        // loads its URL in the screen's own WebView.
        header(match, R.id.tvLayout).performClick();
        assertEquals("https://www.dazn.example/", StartHelper.nextIntent(match).getDataString());

        header(match, R.id.articleLayout).performClick();
        StartHelper.idle(match);
        WebView article = match.findViewById(R.id.webView);
        assertEquals("https://www.sportnews.example/milan-roma", shadowOf(article).getLastLoadedUrl());
    }

    @Test
    public void theFieldDrawsTheChosenTeamsLineupAndSharesIt() throws Exception {
        // The field screen takes a match's lineups by source as its probInfo extra.
        Intent intent = new Intent(MyApplication.appContext, ProbabileFieldActivity.class).putExtra("probInfo", tapFirstMatch().getStringExtra("game"));
        // The probInfo extra is the game string taken from the first match's intent.
        ProbabileFieldActivity field = Robolectric.buildActivity(ProbabileFieldActivity.class, intent).setup().get();
        StartHelper.idle(field);
        // The first team is drawn at first; selecting tab 1 switches the field to the second
        // team's lineup.
        assertTrue(StartHelper.shows(field, "MILAN", "ROMA", "MILANO"));
        assertTrue(StartHelper.texts(field).contains("Gallo"));

        ((TabLayout) field.findViewById(R.id.teamTabLayout)).getTabAt(1).select();
        StartHelper.idle(field);
        assertTrue(StartHelper.texts(field).contains("Rossi"));

        shadowOf(field).clickMenuItem(R.id.action_share);
        // Sharing the field also goes out through a chooser.
        Intent share = StartHelper.nextIntent(field);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
    }
}
