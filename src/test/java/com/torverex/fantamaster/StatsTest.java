/*
 * Drives the statistics screens under Robolectric. Most tests start from openStats, which opens
 * the newer list screen from the home's stats item and waits until the default role header and a
 * first row have loaded. The tests then tap the role picker, the filter sheet, the favourite
 * controls and rows, and poll with StartHelper.runUntil until the expected texts show. Row order
 * is checked through names, which keeps only the given candidate names from the screen's text, in
 * screen order. The last test covers the older tabbed screen, which hands the player to the detail
 * screen under a different extra key.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torverex.fantamaster.newstats.NewStatsActivity;
import com.torverex.fantamaster.newstats.NewStatsDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** Stats: the season's players from the home's bottom bar, their filters, roles, favourites, a player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatsTest {
    /**
     * JUnit applies this rule around each test; it is an instance field, so every test method gets
     * its own.
     */
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /**
     * The home is started with no arguments, and the tap on its stats item only records an intent,
     * so StartHelper.started builds the activity that tap asked for.
     */
    private NewStatsActivity openStats() throws Exception {
        MainActivity home = StartHelper.home(null, null);
        home.findViewById(R.id.menuStatsLayout).performClick();
        NewStatsActivity stats = StartHelper.started(home, NewStatsActivity.class);
        // Filters tapped before the list has loaded would act on an empty list, so the header and
        // the first expected row and value must show first.
        assertTrue(StartHelper.runUntil(stats, () -> StartHelper.shows(stats, "TUTTI I RUOLI", "Neri", "8.50")));
        return stats;
    }

    /** The visible rows' names, top to bottom. */
    private static java.util.List<String> names(android.app.Activity activity, String... candidates) {
        // Copied because retainAll changes the list it is called on; duplicates survive it, so a
        // name shown twice is kept twice. For example, screen texts [TUTTI I RUOLI, Neri, 8.50,
        // Greco] with candidates Neri and Greco give [Neri, Greco].
        java.util.List<String> names = new java.util.ArrayList<>(StartHelper.texts(activity));
        names.retainAll(Arrays.asList(candidates));
        return names;
    }

    @Test
    public void theRolePickerAndTheFilterSheetShapeTheList() throws Exception {
        NewStatsActivity stats = openStats();
        // With only the attackers picked, the header changes and just two of the three candidate
        // names stay, in the order the default sort gives.
        stats.findViewById(R.id.filterRoleLayout).performClick();
        StartHelper.pick(stats, "ATT");
        assertTrue(StartHelper.runUntil(stats, () -> StartHelper.shows(stats, "ATTACCANTI") && names(stats, "Neri", "Greco", "Verdi").equals(Arrays.asList("Neri", "Greco"))));

        stats.findViewById(R.id.filterFiltersLayout).performClick();
        // Sorting by average, ascending, reverses the two rows checked just before.
        StartHelper.pick(stats, "Media", "Crescente");
        assertTrue(StartHelper.runUntil(stats, () -> names(stats, "Neri", "Greco").equals(Arrays.asList("Greco", "Neri"))));

        stats.findViewById(R.id.filterFiltersLayout).performClick();
        // Switching the source, the span and a minimum played share in one sheet leaves a row
        // whose value differs from the season view.
        StartHelper.pick(stats, "Gazzetta", "Ultime 5", ">= 50%");
        assertTrue(StartHelper.runUntil(stats, () -> StartHelper.shows(stats, "Greco", "9.50")));

        stats.findViewById(R.id.filterFiltersLayout).performClick();
        // An earlier season shows its own club and value for the first row, and a player from the
        // current season does not show.
        StartHelper.pick(stats, "FantaMaster", "Stagione", "Qualsiasi", "2024/25");
        assertTrue(StartHelper.runUntil(stats, () -> StartHelper.shows(stats, "Neri", "Lazio", "10.00") && !StartHelper.shows(stats, "Greco")));
    }

    @Test
    public void aSeasonPickedInTheFilterSheetKeepsThePlayedShareFilter() throws Exception {
        // The filter sheet is reopened later in this test, and the share threshold is worked out
        // from the calendar's length, so the extra day must be in place before that.
        NewStatsActivity stats = openStats();
        // A third day in the calendar: 75% of it asks for two caps, and Ferri has one.
        SeasonDatabase.getInstance(2025).getWritableDatabase().execSQL("insert into games (day, home, away, homegoals, awaygoals) values (3, 'Roma', 'Milan', 0, 0)");
        stats.findViewById(R.id.filterRoleLayout).performClick();
        // Both midfielders are listed before any share filter applies.
        StartHelper.pick(stats, "CEN");
        assertTrue(StartHelper.runUntil(stats, () -> names(stats, "Verdi", "Ferri").equals(Arrays.asList("Verdi", "Ferri"))));

        stats.findViewById(R.id.filterFiltersLayout).performClick();
        // The share and the season are picked in the same sheet visit. If picking the season reset
        // the share filter, the second name would still be listed.
        StartHelper.pick(stats, ">= 75%", "2025/26");
        assertTrue(StartHelper.runUntil(stats, () -> names(stats, "Verdi", "Ferri").equals(Arrays.asList("Verdi"))));
    }

    @Test
    public void aFavouriteIsKeptAndListedAloneTheRowsUnfoldAndARowOpensThePlayer() throws Exception {
        NewStatsActivity stats = openStats();
        // findRow matches the first row whose favourite label reads "add to favourites", and the
        // tap goes to that row's label.
        StartHelper.findRow(stats.getWindow().getDecorView(), R.id.favouriteLabel, R.id.favouriteLabel, "Aggiungi\nai Preferiti").performClick();
        assertTrue(StartHelper.runUntil(stats, () -> StartHelper.shows(stats, "Rimuovi\ndai Preferiti")));
        // The favourite button switches the list to favourites only, so just the row starred above
        // stays.
        stats.findViewById(R.id.favouriteButton).performClick();
        assertTrue(StartHelper.runUntil(stats, () -> names(stats, "Neri", "Greco", "Verdi").equals(Arrays.asList("Neri"))));

        // Unfolding adds the per-player counters, checked here by two of their headings.
        stats.findViewById(R.id.unfoldButton).performClick();
        assertTrue(StartHelper.runUntil(stats, () -> StartHelper.shows(stats, "PRESENZE", "GOL FATTI")));

        // The row tap starts the detail screen, and the player goes across in the "name" extra.
        stats.findViewById(R.id.mainLayout).performClick();
        Intent player = shadowOf(stats).getNextStartedActivity();
        assertEquals(NewStatsDetailActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Neri", player.getStringExtra("name"));
    }

    @Test
    public void theLastFavouriteRemovedOnThePlayersScreenLosesItsStarInTheList() throws Exception {
        NewStatsActivity stats = openStats();
        StartHelper.findRow(stats.getWindow().getDecorView(), R.id.favouriteLabel, R.id.favouriteLabel, "Aggiungi\nai Preferiti").performClick();
        // The star on the row shows once the favourite is stored; the detail screen is opened only
        // after that.
        assertTrue(StartHelper.runUntil(stats, () -> stats.findViewById(R.id.favouriteImage).getVisibility() == android.view.View.VISIBLE));

        stats.findViewById(R.id.mainLayout).performClick();
        // Opened from the row tap and idled, so the detail screen's favourite button holds the
        // state set on the list.
        NewStatsDetailActivity player = StartHelper.started(stats, NewStatsDetailActivity.class);
        StartHelper.idle(player);
        // Removing the favourite on the detail screen must reach the list that is still alive
        // behind it. The row loses its star and its label stops offering removal.
        player.findViewById(R.id.favouriteButton).performClick();
        assertTrue(StartHelper.runUntil(stats, () -> stats.findViewById(R.id.favouriteImage).getVisibility() == android.view.View.GONE
                && !StartHelper.shows(stats, "Rimuovi\ndai Preferiti")));
    }

    @Test
    public void theOlderStatsScreenListsThePlayersByRoleAndOpensOne() throws Exception {
        // The older screen is built straight from its class, with no home in front of it.
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
        assertTrue(StartHelper.runUntil(stats, () -> StartHelper.shows(stats, "Neri", "Verdi", "Gallo")));
        ((com.google.android.material.tabs.TabLayout) stats.findViewById(R.id.roleTabLayout)).getTabAt(6).select();
        assertTrue(StartHelper.runUntil(stats, () -> StartHelper.shows(stats, "Neri", "Greco") && !StartHelper.shows(stats, "Verdi")));
        android.widget.ListView list = stats.findViewById(R.id.playersList);
        // ListView item clicks need the child view, its position and its id. Position 0 is the
        // first row, which the previous wait showed.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent player = shadowOf(stats).getNextStartedActivity();
        assertEquals(NewStatsDetailActivity.class.getName(), player.getComponent().getClassName());
        // The older screen passes the player under "player", unlike the newer list's "name".
        assertEquals("Neri", player.getStringExtra("player"));
    }
}
