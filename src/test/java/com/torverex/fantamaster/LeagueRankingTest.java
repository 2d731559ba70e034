/*
 * Robolectric tests of the league ranking screen opened from the hub's "Classifica" entry.
 * openRanking taps the entry, takes the started activity and waits for a team name, so every test
 * starts from a loaded table; title and action read the action bar's custom view and its action
 * views. The tests cover the competition picker and its kept choice, the fold preference, the
 * day-range filter, image sharing, the locked FantaSfiga tab with its failed-ad rule, and paging
 * after a 100-row first page.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The league's ranking from the hub: rounds, the kept round, FantaSfiga behind its purchase, filters, share and pages. */
@RunWith(RobolectricTestRunner.class)
public class LeagueRankingTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    private static LeagueRankingActivity openRanking(LeagueActivity hub) throws Exception {
        StartHelper.tap(hub.getWindow().getDecorView(), "Classifica");
        LeagueRankingActivity ranking = StartHelper.started(hub, LeagueRankingActivity.class);
        assertTrue(StartHelper.runUntil(ranking, () -> StartHelper.texts(ranking).contains("Verdi Calcio")));
        return ranking;
    }

    private static String title(LeagueRankingActivity ranking) {
        // The action bar's custom view is a ViewGroup whose first child is the title TextView;
        // tapping the custom view itself opens the competition picker.
        return ((TextView) ((android.view.ViewGroup) ranking.getSupportActionBar().getCustomView()).getChildAt(0)).getText().toString();
    }

    /** The action bar's button with this description (its menu items show as action views). */
    private static View action(LeagueRankingActivity ranking, String description) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        ranking.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Matches by content description. get(0) throws IndexOutOfBoundsException when no view
        // carries it, so the test fails at the lookup.
        return found.get(0);
    }

    @Test
    public void theRankingShowsTheTeamsKeepsThePickedRoundAndFiltersUnfoldsAndShares() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        LeagueRankingActivity ranking = openRanking(hub);
        assertEquals("Campionato", title(ranking));
        // Each row's position, team and points are read as separate texts, next to the summary
        // line of the user's own place.
        assertTrue(StartHelper.texts(ranking).containsAll(List.of("1", "Rossi United", "7", "2", "Bianchi FC", "4", "La mia posizione: 1º (7 punti)")));
        assertEquals(View.VISIBLE, ranking.findViewById(R.id.layout_second_row).getVisibility());

        ranking.getSupportActionBar().getCustomView().performClick();
        StartHelper.pick("Formula Amici");
        StartHelper.idle(ranking);
        assertEquals("Formula Amici", title(ranking));
        // A new ranking opened from the hub shows the picked competition again, so the choice
        // outlives the screen.
        assertEquals("Formula Amici", title(openRanking(hub)));

        // Unfold: the second line of each row folds away, and stays so.
        action(ranking, "Espandi").performClick();
        StartHelper.idle(ranking);
        assertEquals(View.GONE, ranking.findViewById(R.id.layout_second_row).getVisibility());
        // The fold is kept in the default shared preferences under league_ranking_expanded. The
        // default true passed here makes the assertion fail if nothing was written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getBoolean("league_ranking_expanded", true));

        // The day range: the left thumb dragged from the first day to the middle, then OK.
        action(ranking, "Calendario").performClick();
        StartHelper.idle(ranking);
        View range = ranking.findViewById(R.id.valueRange);
        long now = SystemClock.uptimeMillis();
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state. Pressing at
        // x 0 grabs the left thumb, and the move and up at half the width leave it mid-track,
        // which the test expects to read as 20a to 38a.
        range.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 10, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, range.getWidth() / 2f, 10, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, range.getWidth() / 2f, 10, 0));
        ranking.findViewById(R.id.okButton).performClick();
        // OK closes the range dialog and the badge shows the chosen days; the badge's close button
        // clears the filter and hides it again.
        assertTrue(StartHelper.untilDialogCloses(ranking));
        assertEquals(View.VISIBLE, ranking.findViewById(R.id.badgeDays).getVisibility());
        assertEquals("20a", ((TextView) ranking.findViewById(R.id.from)).getText().toString());
        assertEquals("38a", ((TextView) ranking.findViewById(R.id.to)).getText().toString());
        ranking.findViewById(R.id.close).performClick();
        assertEquals(View.GONE, ranking.findViewById(R.id.badgeDays).getVisibility());

        StartHelper.allowSharing();
        shadowOf(ranking).clickMenuItem(R.id.share);
        // Sharing goes through a chooser, so the ACTION_SEND intent is the chooser's EXTRA_INTENT,
        // and it must carry a PNG stream.
        Intent chooser = shadowOf(ranking).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void fantaSfigaShowsItsModalOnceStaysLockedUnpaidAndOpensWhenTheVideoNeverFills() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        LeagueRankingActivity ranking = openRanking(hub);
        // The FantaSfiga modal opens by itself with the ranking. It is kept here so it can be
        // compared with the latest dialog after reopening.
        Dialog modal = ShadowDialog.getLatestDialog();
        assertNotNull(modal.findViewById(R.id.text_view_ranking));
        assertEquals(View.VISIBLE, ranking.findViewById(R.id.tabLayout).getVisibility());
        assertEquals(View.VISIBLE, ranking.findViewById(R.id.image_lock).getVisibility());

        ranking.findViewById(R.id.button_help_fs).performClick();
        assertNotNull(StartHelper.findText(ranking.getWindow().getDecorView(), "CLASSIFICA FANTASFIGA"));

        // The modal leads to the purchase sheet; the purchase answers unpaid and nothing opens.
        modal.findViewById(R.id.text_view_ranking).performClick();
        ranking.findViewById(R.id.button_purchase).performClick();
        StartHelper.idle(ranking);
        ranking.findViewById(R.id.button_yearly).performClick();
        StartHelper.idle(ranking);
        assertNotNull(ranking.findViewById(R.id.text_video_fs));
        // After the purchase sheet's yearly button the lock is still visible, so the purchase
        // counted as unpaid.
        assertEquals(View.VISIBLE, ranking.findViewById(R.id.image_lock).getVisibility());

        // The video never fills: the ranking's own rule for an ad that fails shows FantaSfiga all the same.
        ranking.findViewById(R.id.text_video_fs).performClick();
        // Once the lock goes, a FantaSfiga score of 12.0 is listed, and after the sheet closes the
        // points header reads PT FS.
        assertTrue(StartHelper.runUntil(ranking, () -> ranking.findViewById(R.id.image_lock).getVisibility() == View.GONE));
        assertTrue(StartHelper.texts(ranking).contains("12.0"));
        ranking.findViewById(R.id.button_yearly).performClick();
        assertTrue(StartHelper.untilDialogCloses(ranking));
        assertEquals("PT FS", ((TextView) ranking.findViewById(R.id.headerView).findViewById(R.id.text_pt)).getText().toString());

        LeagueRankingActivity again = openRanking(hub);
        // The latest dialog is no longer the first modal, and league_1_fs_modal_shown is set, so
        // the modal is recorded as already shown.
        assertNotSame(modal, ShadowDialog.getLatestDialog());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getBoolean("league_1_fs_modal_shown", false));
        again.finish();
    }

    @Test
    public void aFullPageAsksForTheNextOneWhenItsLastRowShows() throws Exception {
        StringBuilder rows = new StringBuilder("{\"rankings\": [");
        // Ids cycle through 11, 12 and 13 as i mod 3 goes 1, 2, 0: i = 1 gives 12, i = 2 gives 13
        // and i = 3 gives 11, with positions 1 to 100.
        for (int i = 1; i <= 100; i++) rows.append(i > 1 ? "," : "").append("{\"id\": ").append(10 + i % 3 + 1).append(", \"position\": ").append(i).append("}");
        StartHelper.store(standIn.server, "leagues/1/rankings", rows.append("]}"));

        LeagueRankingActivity ranking = openRanking(StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI"));
        RecyclerView list = ranking.findViewById(R.id.rankingList);
        // The adapter holds one item beyond the 100 rows. Scrolling to position 99 brings the
        // page's end into view, and a further page of 100 rows brings the count to 201.
        assertEquals(101, list.getAdapter().getItemCount());
        list.scrollToPosition(99);
        assertTrue(StartHelper.runUntil(ranking, () -> list.getAdapter().getItemCount() == 201));
    }
}
