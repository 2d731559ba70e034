/*
 * Opens one player's detail screen from the stats list and checks how it reacts to the season,
 * source and venue choices, the all-days list, the favourite button and purchase state. openNeri
 * walks home, stats list, player, and keeps the stats list in a field so the favourite test can
 * watch it after the detail screen acts. Ownership is written straight into the purchase manager's
 * cache and cleared after each test, so one test's purchases never carry over to the next.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torverex.fantamaster.newstats.NewStatsActivity;
import com.torverex.fantamaster.newstats.NewStatsDetailActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


/** A player's stats, opened from the stats list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatsDetailTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();
    /**
     * Runs after every test; without it the two purchases added in the owned-items test would
     * unlock the promos checked elsewhere.
     */
    @After
    public void forgetPurchases() {
        MyApplication.getPurchaseManager().cache.clear();
    }

    /**
     * Set by openNeri; only the favourite test reads it afterwards.
     */
    private NewStatsActivity stats;

    private NewStatsDetailActivity openNeri() throws Exception {
        MainActivity home = StartHelper.home(null, null);
        home.findViewById(R.id.menuStatsLayout).performClick();
        stats = StartHelper.started(home, NewStatsActivity.class);
        // Waiting for both "Neri" and "8.50" ensures the list has loaded before a row is tapped.
        assertTrue(StartHelper.runUntil(stats, () -> StartHelper.shows(stats, "Neri", "8.50")));
        // findViewById returns the first matching view, so this taps the first row, which must be
        // Neri's for every check that follows.
        stats.findViewById(R.id.mainLayout).performClick();
        NewStatsDetailActivity player = StartHelper.started(stats, NewStatsDetailActivity.class);
        StartHelper.idle(player);
        return player;
    }

    /** The texts of the dialog shown last. */
    private static java.util.List<String> dialogTexts() {
        // getLatestDialog is the dialog shown most recently, so a dismissed promo must not be the
        // last one shown when this is called.
        return StartHelper.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void thePlayersSeasonSourceVenueAndValuesFollowTheChoicesMade() throws Exception {
        NewStatsDetailActivity player = openNeri();
        // Defaults are the current season, with 8.50 and 6.50 as the overall values.
        assertTrue(StartHelper.runUntil(player, () -> StartHelper.shows(player, "NERI", "STATISTICHE STAGIONE 2025/26", "8.50", "6.50")));
        assertEquals(android.view.View.VISIBLE, player.findViewById(R.id.layoutPlayerValuesHistory).getVisibility());

        // Venue buttons are checked without waiting, so the values must change during the click
        // itself.
        player.findViewById(R.id.buttonSelectorHome).performClick();
        assertTrue(StartHelper.shows(player, "11.50", "7.50"));
        player.findViewById(R.id.buttonSelectorAway).performClick();
        assertTrue(StartHelper.shows(player, "5.50"));

        ((android.view.View) player.findViewById(R.id.seasonText).getParent()).performClick();
        // Unlike the venue switches, a season change is awaited with runUntil, since its values
        // may arrive later.
        StartHelper.pick(player, "2024/25");
        assertTrue(StartHelper.runUntil(player, () -> StartHelper.shows(player, "STATISTICHE STAGIONE 2024/25", "10.00", "7.00")));
        ((android.view.View) player.findViewById(R.id.sourceText).getParent()).performClick();
        StartHelper.pick(player, "Gazzetta");
        // Choosing Gazzetta changes the source label to "GAZ" and the games line to "100.0% - NON
        // GIOCATE".
        assertTrue(StartHelper.runUntil(player, () -> StartHelper.shows(player, "GAZ", "100.0% - NON GIOCATE")));
    }

    @Test
    public void allDaysAndADaysSheetShowThePlayedMatches() throws Exception {
        NewStatsDetailActivity player = openNeri();
        player.findViewById(R.id.textAllCaps).performClick();
        StartHelper.idle(player);
        // Day 1 shows 11.5 and 7.5 and day 2 shows 5.5, matching the home figures 11.50 and 7.50
        // and the away figure 5.50 seen earlier.
        assertTrue(StartHelper.shows(player, "1a", "11.5", "7.5", "2a", "5.5"));
        // The first day's row opens a sheet with that day's events, here two goals.
        player.findViewById(R.id.capsList).findViewById(R.id.layoutContainer).performClick();
        StartHelper.idle(player);
        assertTrue(StartHelper.shows(player, "1A GIORNATA", "Gol", "x2"));
    }

    @Test
    public void aFavouriteIsKeptAndTheStatsListBehindHearsOfIt() throws Exception {
        NewStatsDetailActivity player = openNeri();
        player.findViewById(R.id.favouriteButton).performClick();
        // The favourite is stored in the default shared preferences as a string set keyed by the
        // package name plus ".favorites".
        assertTrue(androidx.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext)
                .getStringSet(MyApplication.appContext.getPackageName() + ".favorites", null).contains("Neri"));
        // The stats list is still alive behind the detail screen, and its button text changes once
        // the favourite is saved.
        assertTrue(StartHelper.runUntil(stats, () -> StartHelper.shows(stats, "Rimuovi\ndai Preferiti")));
    }

    @Test
    public void unpaidTheAdvancedStatsAndTheGuideShowTheirPromos() throws Exception {
        NewStatsDetailActivity player = openNeri();
        player.findViewById(R.id.buttonAdvancedStats).performClick();
        assertTrue(dialogTexts().contains("SBLOCCA LE STATISTICHE AVANZATE"));
        // Dismissed so the guide's promo becomes the latest dialog read below.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        player.findViewById(R.id.layoutGuida).performClick();
        assertTrue(dialogTexts().contains("OTTIENI LA GUIDA CON IL MASTER PACK"));
        // Unpaid, the guide tap only shows a promo and starts no activity.
        assertEquals(null, shadowOf(player).getNextStartedActivity());
    }

    @Test
    public void ownedTheAdvancedStatsOpenTheirDialogAndTheGuideItsPlayer() throws Exception {
        // What the store would report for a buyer: a test's own call, billing stays unpaid otherwise.
        MyApplication.getPurchaseManager().cache.addInAppPurchase("advanced_stats_2025");
        // Owning the guide too makes its tap start the guide screen instead of showing a promo.
        MyApplication.getPurchaseManager().cache.addInAppPurchase("guida_asta_2025");
        NewStatsDetailActivity player = openNeri();
        player.findViewById(R.id.buttonAdvancedStats).performClick();
        // With the purchase owned, the dialog shows real stat rows such as "Tiri in porta" instead
        // of the unlock promo.
        assertTrue(StartHelper.runUntil(player, () -> dialogTexts().contains("Tiri in porta")));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        player.findViewById(R.id.layoutGuida).performClick();
        assertTrue(StartHelper.runUntil(player, () -> shadowOf(player).peekNextStartedActivity() != null));
        Intent guide = shadowOf(player).getNextStartedActivity();
        assertEquals(com.torverex.fantamaster.newguida.GuidaNewPlayerActivity.class.getName(), guide.getComponent().getClassName());
        // The guide screen receives the player's name as the "player" extra.
        assertEquals("Neri", guide.getStringExtra("player"));
    }
}
