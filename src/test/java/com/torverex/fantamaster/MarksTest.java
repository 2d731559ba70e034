/*
 * Robolectric tests that reach the marks screens the way a user does and check what they show and
 * which intents they start. Each test gets the StandIn rule. openMarks opens the newer screen from
 * the home and waits for its first texts; the tests then tap filters, rows and menu items. Top and
 * flop intents pass through parcelled before their screen is built, so their marks must survive
 * being written to a Parcel. In the first test the order matters: the source picked before the
 * screen reopens must still be chosen after it.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torverex.fantamaster.newmarks.NewMarksActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


/** Marks: a day's marks from the home's bottom bar, their filters, a player, top and flop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarksTest {
    /**
     * JUnit only applies a rule held in a public field, and it wraps every test in the class.
     */
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /**
     * Starts the home with StartHelper.home(null, null), taps the marks entry in the bottom bar
     * and takes the marks screen that tap started.
     */
    private NewMarksActivity openMarks(String... expected) throws Exception {
        MainActivity home = StartHelper.home(null, null);
        home.findViewById(R.id.menuMarksLayout).performClick();
        NewMarksActivity marks = StartHelper.started(home, NewMarksActivity.class);
        // If runUntil gives false the assertion fails here, so each caller gets a screen that
        // already shows its texts.
        assertTrue(StartHelper.runUntil(marks, () -> StartHelper.shows(marks, expected)));
        return marks;
    }

    @Test
    public void theDaysMarksFollowTheTeamDaySourceAndSeasonChosenAndTheSourceIsKept() throws Exception {
        // These are the defaults: the current season, the third day, the first source and rows for
        // both teams.
        NewMarksActivity marks = openMarks("2025/26", "3a", "FantaMaster", "MILAN", "ROMA");
        marks.findViewById(R.id.layout_button_teams).performClick();
        // The cast chooses the pick overload that takes a String.
        StartHelper.pick(marks, (String) null);
        // Each wait checks both what must show and what must be gone, so it passes only after the
        // filter has been applied, not while the old list is still there.
        assertTrue(StartHelper.runUntil(marks, () -> StartHelper.shows(marks, "MILAN", "RIVA") && !StartHelper.shows(marks, "ROMA")));

        marks.findViewById(R.id.filterDaysLayout).performClick();
        StartHelper.pick(marks, "2a");
        // On the second day a different player shows with a 6.5, and the third day's rows are
        // gone.
        assertTrue(StartHelper.runUntil(marks, () -> StartHelper.shows(marks, "2a", "MILAN", "GALLO", "6.5") && !StartHelper.shows(marks, "RIVA")));

        marks.findViewById(R.id.filterSourcesLayout).performClick();
        StartHelper.pick(marks, "Gazzetta");
        // With the second source that player's row is gone, so each source has its own marks.
        assertTrue(StartHelper.runUntil(marks, () -> StartHelper.shows(marks, "Gazzetta") && !StartHelper.shows(marks, "GALLO")));

        // The new screen reopens on the default season and day but with the second source still
        // chosen.
        NewMarksActivity again = openMarks("2025/26", "3a", "Gazzetta");
        again.findViewById(R.id.filterSeasonsLayout).performClick();
        StartHelper.pick(again, "2024/25");
        // The older season starts on its first day and lists no rows for the second team.
        assertTrue(StartHelper.runUntil(again, () -> StartHelper.shows(again, "2024/25", "1a") && !StartHelper.shows(again, "ROMA")));
    }

    @Test
    public void aPlayersRowOpensHisStats() throws Exception {
        NewMarksActivity marks = openMarks("2025/26", "3a", "FantaMaster", "MILAN", "ROMA");
        // The row's label is the upper-case name, while the extra checked below keeps the name's
        // own case.
        StartHelper.findRow(marks.getWindow().getDecorView(), R.id.layout_parent, R.id.homeNameLabel, "NERI").performClick();
        // getNextStartedActivity returns the intent the tap asked for; the stats screen itself is
        // never built.
        Intent opened = shadowOf(marks).getNextStartedActivity();
        assertEquals(com.torverex.fantamaster.newstats.NewStatsDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Neri", opened.getStringExtra("player"));
    }

    @Test
    public void topAndFlopGetTheDaysMarksInAnIntentThatCrossesProcessesAndShareTheField() throws Exception {
        NewMarksActivity marks = openMarks("2025/26", "3a", "FantaMaster", "MILAN", "ROMA");
        shadowOf(marks).clickMenuItem(R.id.top);
        // setup() takes the top screen through create, start and resume, so it reads its marks
        // from the parcelled intent.
        MarksTopFlopActivity top = Robolectric.buildActivity(MarksTopFlopActivity.class, parcelled(shadowOf(marks).getNextStartedActivity())).setup().get();
        StartHelper.idle(top);
        assertEquals("TOP 11", top.getTitle().toString());
        assertTrue(StartHelper.shows(top, "Gallo", "Lombardi", "Neri", "10.0", "Riva", "9.5"));

        shadowOf(top).clickMenuItem(R.id.action_share);
        // Sharing starts a chooser, and the chooser's EXTRA_INTENT holds the share itself: a JPEG
        // with a stream attached.
        Intent chooser = shadowOf(top).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }

    @Test
    public void aRowWithNoMarkOrNoTeamLeavesTheDaysMarksAndTopAndFlopWorking() throws Exception {
        MainActivity home = StartHelper.home(null, null);
        // The home is built first. The rows are changed before the marks screen opens, so that
        // screen reads them.
        android.database.sqlite.SQLiteDatabase season = SeasonDatabase.getInstance(2025).getWritableDatabase();
        season.execSQL("update temp_marks_corriere set mark = null, fmark = null where id = 7");
        season.execSQL("update temp_marks_corriere set team = null where id = 8");
        home.findViewById(R.id.menuMarksLayout).performClick();
        NewMarksActivity marks = StartHelper.started(home, NewMarksActivity.class);
        assertTrue(StartHelper.runUntil(marks, () -> StartHelper.shows(marks, "3a", "MILAN", "ROMA", "NERI")));
        shadowOf(marks).clickMenuItem(R.id.top);
        // Only the class of the started intent is checked here; the top screen is not built.
        assertEquals(MarksTopFlopActivity.class.getName(), shadowOf(marks).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theOlderMarksScreenShowsTheDayAndHandsItsMarksToTheFlop() throws Exception {
        // The older screen is built straight from the host, with no intent.
        MarksActivity marks = Robolectric.buildActivity(MarksActivity.class).setup().get();
        // This screen shows the team as a three-letter code.
        assertTrue(StartHelper.runUntil(marks, () -> StartHelper.shows(marks, "MIL", "Gallo", "Riva", "9.5")));
        shadowOf(marks).clickMenuItem(R.id.flop);
        MarksTopFlopActivity flop = Robolectric.buildActivity(MarksTopFlopActivity.class, parcelled(shadowOf(marks).getNextStartedActivity())).setup().get();
        StartHelper.idle(flop);
        assertEquals("FLOP 11", flop.getTitle().toString());
        assertTrue(StartHelper.shows(flop, "Fontana", "5.0"));
    }

    /** The intent as another process gets it: written to a Parcel and read back. */
    private static Intent parcelled(Intent intent) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Writing leaves the data position at the end; without rewinding to 0, createFromParcel
        // would read past what was written.
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }
}
