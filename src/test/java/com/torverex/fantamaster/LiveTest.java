/*
 * Exercises the live-score screens against an API server that a rule starts for each test. Most
 * tests open the home, tap the live entry in the bottom bar and wait for the "3a giornata" day
 * header. From there they go into a match's detail, the players' rating, the table or the assists,
 * and check the texts shown. Some tests rewrite the stored "matches" document on the server before
 * a screen loads it, so the screen shows a changed day. The older screens are built directly from
 * intents, and one is pointed at a server that always answers 503.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.torverex.fantamaster.liveuserrating.LiveUserRatingActivity;
import com.torverex.fantamaster.newlive.NewLeagueTableActivity;
import com.torverex.fantamaster.newlive.NewLiveActivity;
import com.torverex.fantamaster.newlive.NewLiveMatchDetailActivity;
import com.torverex.fantamaster.newstats.NewStatsDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** Live: the day's matches from the home's bottom bar, a match, the users' ratings, the table, the assists. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveTest {
    /**
     * The rule runs the server for each test; its server field is used to read and replace the
     * stored documents.
     */
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /**
     * Tests that need no account pass null for both values.
     */
    private NewLiveActivity openLive(String email, String password) throws Exception {
        MainActivity home = StartHelper.home(email, password);
        home.findViewById(R.id.menuLiveLayout).performClick();
        NewLiveActivity live = StartHelper.started(home, NewLiveActivity.class);
        // Waits for the day header, so the match list is filled before rows are read by position.
        assertTrue(StartHelper.runUntil(live, () -> StartHelper.texts(live).contains("3a giornata")));
        return live;
    }

    private static View row(android.app.Activity activity, int listId, int position) {
        // findViewHolderForAdapterPosition gives null for a position without a bound holder, so
        // callers only use positions that are already laid out.
        return ((RecyclerView) activity.findViewById(listId)).findViewHolderForAdapterPosition(position).itemView;
    }

    private NewLiveMatchDetailActivity openDerby() throws Exception {
        NewLiveActivity live = openLive("mario@example.com", "mario123");
        row(live, R.id.listView, 0).performClick();
        NewLiveMatchDetailActivity match = StartHelper.started(live, NewLiveMatchDetailActivity.class);
        // Waits for one header text and one event text, so both the header and the events have
        // loaded.
        assertTrue(StartHelper.runUntil(match, () -> StartHelper.shows(match, "Guarda su DAZN", "Assist di BRUNO")));
        return match;
    }

    private static void selectTab(NewLiveMatchDetailActivity match, int index) {
        ((TabLayout) match.findViewById(R.id.tabLayout)).getTabAt(index).select();
        StartHelper.idle(match);
    }

    @Test
    public void aMatchShowsItsEventsMarksAndCommentaryAndSwitchesSharesAndOpensAPlayer() throws Exception {
        // The title is the home and away short codes joined by " - ".
        NewLiveMatchDetailActivity match = openDerby();
        assertEquals("INT - MIL", match.getTitle().toString());

        // Tab 1 holds the lineups with their marks, and tab 2 the commentary.
        selectTab(match, 1);
        assertTrue(StartHelper.shows(match, "GALLI", "7.5", "MARINO", "Subentrati", "DE LUCA"));
        // The home side of the first lineup row opens that player's season stats.
        match.findViewById(R.id.matchList).findViewById(R.id.layoutHome).performClick();
        NewStatsDetailActivity player = StartHelper.started(match, NewStatsDetailActivity.class);
        assertTrue(StartHelper.runUntil(player, () -> StartHelper.shows(player, "GALLI", "STATISTICHE STAGIONE 2025/26")));
        selectTab(match, 2);
        assertTrue(StartHelper.runUntil(match, () -> StartHelper.shows(match, "Gol di Galli di testa su calcio d'angolo.")));

        // Row 1 of the day's match strip switches this screen to another match in place; only the
        // title changes, and no new screen is started.
        row(match, R.id.matchesList, 1).performClick();
        StartHelper.idle(match);
        assertEquals("ROM - LAZ", match.getTitle().toString());
        selectTab(match, 1);
        assertTrue(StartHelper.shows(match, "FERRARI", "8"));

        // Share starts a chooser whose wrapped intent carries the text: teams and score, a blank
        // line, then one line per goal with minute, player and team.
        shadowOf(match).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(match).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Live Roma Lazio 2:0\n\n10'FERRARI (Roma)\n55'FERRARI (Roma)\n"));
    }

    @Test
    public void aMatchJustUnderWayWithOnlyItsKickOffSaysItHasNoEventsYet() throws Exception {
        // Replaces the first match's events with a single entry of type ST at minute 1 with empty
        // fields, and stores the day back before any screen loads it.
        org.json.JSONObject day = StartHelper.stored(standIn.server, "matches");
        day.getJSONArray("scores").getJSONObject(0).put("events", new org.json.JSONArray("[{\"type\": \"ST\", \"side\": \"\", \"player\": \"\", \"minute\": \"1\", \"details\": \"\"}]"));
        StartHelper.store(standIn.server, "matches", day);
        NewLiveActivity live = openLive(null, null);
        row(live, R.id.listView, 0).performClick();
        NewLiveMatchDetailActivity match = StartHelper.started(live, NewLiveMatchDetailActivity.class);
        // With only that entry, the events area says the match has not started yet.
        assertTrue(StartHelper.runUntil(match, () -> StartHelper.shows(match, "La partita deve ancora cominciare")));
        assertEquals("INT - MIL", match.getTitle().toString());
    }

    @Test
    public void theOddsPollSendsTheChosenAnswerAndShowsTheVotesAndTheBookmakers() throws Exception {
        NewLiveMatchDetailActivity match = openDerby();
        assertTrue(StartHelper.shows(match, "Chi vince il derby?", "Inter", "Pareggio", "Milan"));

        // The seeded 5, 3 and 2 votes with the user's for the draw.
        match.findViewById(R.id.textOption2).performClick();
        // 5 + 3 + 2 seeded votes plus the user's draw vote make 11: Inter 5/11 ≈ 45%, draw 4/11 ≈
        // 36%, Milan 2/11 ≈ 18%.
        assertTrue(StartHelper.runUntil(match, () -> StartHelper.shows(match, "45%", "36%", "18%")));
        // After the vote, the odds shown are 2.10, 3.20 and 3.50.
        assertTrue(StartHelper.shows(match, "Chi vince il derby?", "2.10", "3.20", "3.50"));
    }

    @Test
    public void ratingPlayersLiveSendsTheMarksAndTheVideoShowsTheResults() throws Exception {
        NewLiveActivity live = openLive("mario@example.com", "mario123");
        View cell = row(live, R.id.listView, 0);
        // For a signed-in user the first match's button reads VOTA; signed out, the same button
        // opens the login.
        assertEquals("VOTA", ((TextView) cell.findViewById(R.id.textButton)).getText().toString());
        cell.findViewById(R.id.layoutButton).performClick();
        // peek leaves the intent queued, so started() below still gets it, and the same intent is
        // reused later to rebuild the rating screen.
        Intent opened = shadowOf(live).peekNextStartedActivity();
        LiveUserRatingActivity rating = StartHelper.started(live, LiveUserRatingActivity.class);
        assertTrue(StartHelper.runUntil(rating, () -> StartHelper.shows(rating, "TITOLARI", "GALLI", "MARINO", "SUBENTRATI", "DE LUCA")));

        View galli = row(rating, R.id.listView, 2);
        // Chooses the first home option on the row at position 2 before sending.
        galli.findViewById(R.id.userRatingOptionViewHome1).performClick();
        TextView vote = rating.findViewById(R.id.voteButton);
        assertEquals("Vota", vote.getText().toString());
        vote.performClick();
        assertTrue(StartHelper.runUntil(rating, () -> StartHelper.shows(rating, "Grazie per aver votato!")));

        // A fresh rating screen from the same intent remembers the vote: it hides the vote button
        // and shows no percentages until asked for the results.
        LiveUserRatingActivity again = Robolectric.buildActivity(LiveUserRatingActivity.class, opened).setup().get();
        assertTrue(StartHelper.runUntil(again, () -> StartHelper.shows(again, "Grazie per aver votato!", "GALLI")));
        assertEquals(View.GONE, again.findViewById(R.id.voteButton).getVisibility());
        assertFalse(StartHelper.shows(again, "33%"));
        // The button with id buttonLogin loads the results, 33% and 66%, on this screen.
        again.findViewById(R.id.buttonLogin).performClick();
        assertTrue(StartHelper.runUntil(again, () -> StartHelper.shows(again, "33%", "66%")));
    }

    @Test
    public void theTvLinkRefreshTableAndAssistsAreReachedFromTheList() throws Exception {
        NewLiveActivity live = openLive("mario@example.com", "mario123");
        // The TV icon starts an ACTION_VIEW intent carrying the match's streaming link.
        row(live, R.id.listView, 0).findViewById(R.id.tvIcon).performClick();
        Intent tv = shadowOf(live).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tv.getAction());
        assertEquals("https://www.dazn.example/inter-milan", tv.getDataString());

        // The server moves on to the next day; a refresh shows it.
        StartHelper.store(standIn.server, "matches", "{\"day\": \"4\"}");
        shadowOf(live).clickMenuItem(R.id.action_update);
        assertTrue(StartHelper.runUntil(live, () -> StartHelper.shows(live, "4a giornata")));

        shadowOf(live).clickMenuItem(R.id.action_league_table);
        NewLeagueTableActivity table = StartHelper.started(live, NewLeagueTableActivity.class);
        StartHelper.idle(table);
        List<String> rows = StartHelper.texts(table);
        // The table lists ROMA above INTER and INTER above LAZIO.
        assertTrue(rows.toString(), rows.indexOf("ROMA") < rows.indexOf("INTER") && rows.indexOf("INTER") < rows.indexOf("LAZIO"));

        shadowOf(live).clickMenuItem(R.id.action_league_assists);
        StartHelper.started(live, AssistsActivity.class);
    }

    @Test
    public void loggedOutTheVoteButtonOpensTheLogin() throws Exception {
        NewLiveActivity live = openLive(null, null);
        row(live, R.id.listView, 0).findViewById(R.id.layoutButton).performClick();
        // Signed out, the vote button goes to the login screen instead of the rating screen.
        StartHelper.started(live, LoginNewActivity.class);
    }

    @Test
    public void theOlderLiveScreensShowTheMatchesAndAMatchFromTheHost() throws Exception {
        // The older scores screen loads the same day, with its score and the first goal's minute
        // and scorer.
        LiveScoresActivity scores = Robolectric.buildActivity(LiveScoresActivity.class).setup().get();
        assertTrue(StartHelper.runUntil(scores, () -> StartHelper.shows(scores, "3a giornata", "INT", "1-1", "MIL", "23' GALLI")));

        // As the live list hands a match on: the match, the day's matches, the marks.
        org.json.JSONObject day = StartHelper.stored(standIn.server, "matches");
        // Builds the intent the live list would hand on: each match as its JSON string, the whole
        // list, and the marks as a string.
        java.util.ArrayList<String> games = new java.util.ArrayList<>();
        for (int i = 0; i < day.getJSONArray("scores").length(); i++) games.add(day.getJSONArray("scores").getString(i));
        Intent intent = new Intent(MyApplication.appContext, LiveGameActivity.class)
                .putExtra("game", games.get(0)).putStringArrayListExtra("games", games).putExtra("marks", day.getString("marks"));
        LiveGameActivity game = Robolectric.buildActivity(LiveGameActivity.class, intent).setup().get();
        assertTrue(StartHelper.runUntil(game, () -> StartHelper.shows(game, "INT - MIL", "Assist di BRUNO FM CL", "7.5", "5.5")));
        ((androidx.viewpager.widget.ViewPager) game.findViewById(R.id.viewPager)).setCurrentItem(2);
        assertTrue(StartHelper.runUntil(game, () -> StartHelper.shows(game, "Si parte a San Siro.")));
    }

    @Test
    public void theOlderLiveScoresScreenRecoversFromAnErrorPage() throws Exception {
        // A local server on a free port that answers every path with 503 and the 19-byte body
        // "Service Unavailable".
        com.sun.net.httpserver.HttpServer down = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        down.createContext("/", ex -> { ex.sendResponseHeaders(503, 19); ex.getResponseBody().write("Service Unavailable".getBytes()); ex.close(); });
        down.start();
        try {
            // Points the API client at that server, so the screen's load fails.
            ApiClient.setBaseUrl("http://127.0.0.1:" + down.getAddress().getPort() + "/");
            LiveScoresActivity scores = Robolectric.buildActivity(LiveScoresActivity.class).setup().get();
            // The failure shows the error toast, and the latest dialog must no longer be showing.
            assertTrue(StartHelper.runUntil(scores, () -> "Errore durante il caricamento".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
            assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Stopped with no delay in finally, so the port is freed even when an assertion fails.
            down.stop(0);
        }
    }

    @Test
    public void assistsFromTheHomesToolsListTheGoalsAndOpenTheLegendAndTheArticle() throws Exception {
        MainActivity home = StartHelper.home(null, null);
        // Waits until the tools tile is laid out, because the home fills its list after loading.
        assertTrue(StartHelper.runUntil(home, () -> home.findViewById(R.id.layout_tools_3) != null));
        home.findViewById(R.id.layout_tools_3).performClick();
        AssistsActivity assists = StartHelper.started(home, AssistsActivity.class);
        assertTrue(StartHelper.runUntil(assists, () -> StartHelper.shows(assists, "3a giornata", "INT", "1-1", "GALLI", "BRUNO", "FERRARI")));

        assists.findViewById(R.id.articleLayout).performClick();
        Intent article = shadowOf(assists).getNextStartedActivity();
        assertEquals(FantaNewsNativeActivity.class.getName(), article.getComponent().getClassName());
        // The article is passed as a relative path in the "url" extra.
        assertEquals("posts/derby-assist", article.getStringExtra("url"));

        // The info action shows the legend, whose source row opens the guide's web page.
        shadowOf(assists).clickMenuItem(R.id.action_info);
        StartHelper.idle(assists);
        assists.findViewById(R.id.assistInfoLayout).performClick();
        assertEquals("https://www.sportsapp.example/guide-leghe-fantacalcio/fonte-assist/", shadowOf(assists).getNextStartedActivity().getDataString());
    }
}
