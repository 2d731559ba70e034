/*
 * Drives three league screens under Robolectric: a game's highlights replay, the Serie A table
 * reached from the live scores menu, and the trends screen reached from the hub. Each test opens
 * or builds its activity, waits on the texts it shows, then checks those texts, its menu actions
 * and the intents it starts. The highlights test moves the main looper's clock forward so that the
 * timed events appear in order.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** League screens that the hub does not list: a game's highlights (from the host), the Serie A table, the trends. */
@RunWith(RobolectricTestRunner.class)
public class LeagueHighlightsTest {
    /**
     * JUnit applies the rule around each test method, so every test here runs with its own
     * StandIn.
     */
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    @Test
    public void aGamesHighlightsReplayItsEventsMinuteByMinuteAndShareTheScore() throws Exception {
        // The league is opened before the highlights screen is built; the "game" extra names home
        // team 11 and away team 12, which the screen shows as Rossi United and Bianchi FC.
        StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        Intent intent = new Intent(MyApplication.appContext, LeagueHighlightsActivity.class)
                .putExtra("game", "{\"id\": 1001, \"team_home\": 11, \"team_away\": 12}");
        LeagueHighlightsActivity highlights = Robolectric.buildActivity(LeagueHighlightsActivity.class, intent).setup().get();
        assertTrue(StartHelper.runUntil(highlights, () -> StartHelper.texts(highlights).contains("Inizio partita")));
        assertTrue(StartHelper.texts(highlights).containsAll(List.of("Rossi United", "Bianchi FC", "Mario Rossi", "0 - 0", "0'")));

        // Moving the main looper's clock 20 seconds forward runs what the screen posted for that
        // span: the score becomes 1 - 0 at 23'. The further 60 seconds below bring it to 1 - 1 at
        // 90'.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        StartHelper.idle(highlights);
        assertTrue(StartHelper.texts(highlights).containsAll(List.of("1 - 0", "23'", "Goal!", "COLOMBO", "Gol di COLOMBO")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        StartHelper.idle(highlights);
        assertTrue(StartHelper.texts(highlights).containsAll(List.of("1 - 1", "90'", "Fine partita", "MARINO")));

        StartHelper.allowSharing();
        shadowOf(highlights).clickMenuItem(R.id.action_share);
        // The started activity carries the real share intent in EXTRA_INTENT, as a chooser does;
        // its type image/png means the score is shared as a picture, not as text.
        Intent share = shadowOf(highlights).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
    }

    @Test
    public void theSerieATableOpensFromTheLiveScoresMenuWithItsLegend() throws Exception {
        LiveScoresActivity scores = Robolectric.buildActivity(LiveScoresActivity.class).setup().get();
        // The menu is clicked only after the screen's opening dialog has closed.
        assertTrue(StartHelper.untilDialogCloses(scores));
        shadowOf(scores).clickMenuItem(R.id.action_league_table);
        LeagueTableActivity table = StartHelper.started(scores, LeagueTableActivity.class);
        // Roma's row holds its position, points and a summary line whose numbers agree: GF 5 minus
        // GS 1 gives DR 4.
        assertTrue(StartHelper.texts(table).containsAll(List.of("1", "Roma", "7", "G: 3 V: 2 P: 1 S: 0 GF: 5 GS: 1 DR: 4", "Inter")));

        shadowOf(table).clickMenuItem(R.id.action_info);
        // The dialog's texts are joined into one string so the legend line is found wherever it
        // sits in the layout.
        assertTrue(String.join("\n", StartHelper.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())).contains("GF: Gol fatti"));
    }

    @Test
    public void theTrendsRowOpensAScreenThatLoadsNothingWithItsEmptyLeagueKey() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        StartHelper.tap(hub.getWindow().getDecorView(), "Andamento");
        LeagueTrendsActivity trends = StartHelper.started(hub, LeagueTrendsActivity.class);
        // The trends screen ends itself straight after starting, so isFinishing is already true
        // when the test checks it.
        assertTrue(trends.isFinishing());
    }
}
