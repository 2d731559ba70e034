/*
 * Checks two advice screens. ConsigliActivity's top-eleven menu item must open Top11Activity,
 * whose field shows a line-up in each of its two tabs. GoalkeeperGridActivity must load a bundled
 * HTML page into its WebView. The first test retries the menu item until it starts an activity,
 * because the item only opens the screen once the scores have loaded.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.util.Scanner;

/** The advice screen's top eleven on the field, and the goalkeepers' grid page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Top11ActivityTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    @Test
    public void theTopElevenFillTheFieldInBothTabs() throws Exception {
        ConsigliActivity advice = Robolectric.buildActivity(ConsigliActivity.class).setup().get();
        // The top eleven can be asked for once the players' scores are in ("Caricamento dati non completato" before).
        assertTrue(StartHelper.runUntil(advice, () -> {
            // Clicks only while nothing has started, so just one intent gets queued; peek leaves
            // it for getNextStartedActivity below.
            if (shadowOf(advice).peekNextStartedActivity() == null) shadowOf(advice).clickMenuItem(R.id.action_top11);
            return shadowOf(advice).peekNextStartedActivity() != null;
        }));
        Intent opened = shadowOf(advice).getNextStartedActivity();
        assertEquals(Top11Activity.class.getName(), opened.getComponent().getClassName());
        Top11Activity top11 = Robolectric.buildActivity(Top11Activity.class, opened).setup().get();
        StartHelper.idle(top11);
        ViewGroup field = top11.findViewById(R.id.fieldFragment);
        // A whole 3-4-3 of the scores, in role order: a goalkeeper, three defenders, four midfielders, three strikers.
        for (String player : new String[]{"Gallo", "Marchi", "Sala", "Villa", "Greco", "Riva"}) assertNotNull(player, StartHelper.findText(field, player));
        ((TabLayout) top11.findViewById(R.id.tabLayout)).getTabAt(1).select();
        StartHelper.idle(top11);
        // The same field view is searched again after the second tab is selected and idled, and
        // its line-up must include Rossi.
        for (String player : new String[]{"Rossi", "Marchi", "Villa", "Riva"}) assertNotNull(player, StartHelper.findText(field, player));
    }

    @Test
    public void theGoalkeepersGridShowsItsPage() throws Exception {
        GoalkeeperGridActivity grid = Robolectric.buildActivity(GoalkeeperGridActivity.class).setup().get();
        // The shadow records the URL the WebView was asked to load, without rendering it.
        String url = shadowOf((WebView) grid.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/griglia_portieri.html", url);
        // The asset path is the URL with its asset prefix cut off, so the page read is the one the
        // WebView loaded.
        try (InputStream page = grid.getAssets().open(url.substring("file:///android_asset/".length()))) {
            // The \A delimiter makes Scanner return the whole stream as one token.
            assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("<h3>Griglia portieri</h3>"));
        }
    }
}
