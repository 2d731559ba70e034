/*
 * Tests the older player profile, built from a "player" extra, and its detailed stats. The
 * profile's values are checked under the default filters, then under a home-only venue, another
 * season and another source, the last two chosen through options-menu pickers. Detailed stats are
 * then opened and must show the season the profile was on. A second test checks the sections of
 * the explanation screen.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torverex.fantamaster.playersCompare.PlayerExplanationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


/** The older player profile and its detailed stats, and the player card's explanations, from the host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerProfileTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    @Test
    public void theProfileFollowsVenueSeasonAndSourceAndOpensTheDetailedStatsOfTheSeasonShown() throws Exception {
        Intent intent = new Intent(MyApplication.appContext, PlayerProfileActivity.class).putExtra("player", "Neri");
        // setup() runs the whole lifecycle; each action after it is followed by StartHelper.idle
        // before its texts are checked.
        PlayerProfileActivity profile = Robolectric.buildActivity(PlayerProfileActivity.class, intent).setup().get();
        StartHelper.idle(profile);
        assertTrue(StartHelper.shows(profile, "Neri", "ROM", "35", "8.50", "6.50", "Presenze", "2"));
        // NATIVE graphics mode, set on the class, lets Robolectric draw views to real pixels for
        // this image.
        StartHelper.screenshot(profile, "player-profile.png");
        // The home-venue filter drops the appearances shown from 2 to 1.
        profile.findViewById(R.id.homeTypeButton).performClick();
        StartHelper.idle(profile);
        assertTrue(StartHelper.shows(profile, "Presenze", "1"));

        // The season menu item opens a picker, answered by StartHelper.pick.
        shadowOf(profile).clickMenuItem(R.id.action_season);
        StartHelper.pick("2024/2025");
        StartHelper.idle(profile);
        assertTrue(StartHelper.shows(profile, "LAZ", "10.00", "7.00"));
        shadowOf(profile).clickMenuItem(R.id.action_source);
        StartHelper.pick("FANTACAMPIONATO GAZZETTA");
        StartHelper.idle(profile);
        // Under this source the value becomes "SV", and the negated shows requires the earlier
        // value to be gone.
        assertTrue(StartHelper.shows(profile, "LAZ", "SV") && !StartHelper.shows(profile, "10.00"));
        // The source is set back before the stats are opened.
        shadowOf(profile).clickMenuItem(R.id.action_source);
        StartHelper.pick("FANTAMASTER");

        profile.findViewById(R.id.detailedStats).performClick();
        PlayerStatsActivity stats = StartHelper.started(profile, PlayerStatsActivity.class);
        StartHelper.idle(stats);
        // The title joins the player with the season picked on the profile, showing that the
        // season is carried to the stats screen.
        assertEquals("Neri (2024/2025)", stats.getTitle().toString());
        assertTrue(StartHelper.shows(stats, "Sempre in campo (1/1)", "1a giornata", "LAZ", "ROM", "10.00"));
    }

    @Test
    public void theExplanationsComeFromTheirAsset() throws Exception {
        PlayerExplanationActivity explanations = Robolectric.buildActivity(PlayerExplanationActivity.class).setup().get();
        StartHelper.idle(explanations);
        assertTrue(StartHelper.shows(explanations, "Ruolo e squadra", "Indice di schierabilità", "Probabilità di giocare", "Media e fantamedia"));
    }
}
