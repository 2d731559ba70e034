/*
 * Tests the market's list screens, using the helpers and server the base class provides. Each test
 * signs in, opens the league hub or builds a screen directly, waits for given texts, then taps,
 * filters or picks and checks what is shown, started or sent. The free-market test runs a full
 * round trip: it opens the multi-selection, takes its result back into the market, saves, and
 * reopens to see the new count. Downloads are checked through the download manager's recorded
 * requests rather than a real transfer.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** The market's lists: free players, who has a player, the players' multi-selection and Serie A's transfers. */
@RunWith(RobolectricTestRunner.class)
public class MarketListsTest extends MarketTestBase {
    /**
     * Takes the tab layout's id because the screens use different ids; it doesn't idle, so callers
     * wait for texts afterwards.
     */
    private static void selectTab(Activity activity, int tabLayout, int position) {
        ((TabLayout) activity.findViewById(tabLayout)).getTabAt(position).select();
    }

    @Test
    public void freePlayersFilterByRoleAndCompetitionOpenAPlayersStatsAndDownload() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        LeagueFreePlayersActivity free = section(hub, "Svincolati", LeagueFreePlayersActivity.class);
        waitForTexts(free, "RICCI", "14");

        ListView list = free.findViewById(R.id.playersList);
        // The first row opens the player's stats with the player's name in the "player" extra.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent stats = shadowOf(free).getNextStartedActivity();
        assertEquals(com.torverex.fantamaster.newstats.NewStatsDetailActivity.class.getName(), stats.getComponent().getClassName());
        assertEquals("RICCI", stats.getStringExtra("player"));

        shadowOf(free).clickMenuItem(R.id.action_filter);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.cRoleLabel)).setChecked(false);
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        StartHelper.idle(free);
        assertFalse(StartHelper.texts(free).contains("RICCI"));

        // The competition picker (the league has two): the list and its export are then of "Formula Amici".
        shadowOf(free).clickMenuItem(R.id.action_competitions);
        // Lays out the screen so the picker's rows can be found and tapped by their text.
        StartHelper.layout(free);
        waitForTexts(free, "Seleziona competizione", "Tutte le Competizioni", "Campionato");
        StartHelper.tap(free.getWindow().getDecorView(), "Formula Amici");
        StartHelper.idle(free);

        // Grants storage permission first, so the download action goes straight to the download
        // manager.
        shadowOf(free.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(free).clickMenuItem(R.id.action_download);
        // The excel option enqueues exactly one request.
        ShadowDialog.getLatestDialog().findViewById(R.id.excelName).performClick();
        DownloadManager downloads = (DownloadManager) free.getSystemService(Activity.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        String url = shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString();
        // The URL points at the local server's free-players export for the league, with the chosen
        // competition, the excel format and sorting by name.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + standIn.server.port() + "/leagues/1/exports/free_players"));
        assertTrue(url, url.contains("competition=102") && url.contains("format=excel") && url.contains("sort=name"));
    }

    @Test
    public void whoHasThePlayerFiltersByRoleAndNameAndShowsHisTeams() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        LeagueWhoHasThePlayerNewActivity whoHas = section(hub, "Chi ha il giocatore", LeagueWhoHasThePlayerNewActivity.class);
        waitForTexts(whoHas, "ROSSETTI", "GALLI", "FERRARI", "ESPOSITO");

        // Rossi United's lineup players are Verdi Calcio's too.
        selectTab(whoHas, R.id.roleTabLayout, 4);
        // Tab 4 lists the player held by two teams and hides the first player of the full list.
        waitForTexts(whoHas, "NERI", "2 SQUADRE");
        assertFalse(StartHelper.texts(whoHas).contains("ROSSETTI"));
        // Finds the row whose player name is NERI and opens the names of the teams that hold him.
        StartHelper.findRow(whoHas.getWindow().getDecorView(), R.id.layoutMain, R.id.playerName, "NERI").performClick();
        waitForTexts(whoHas, "ROSSI UNITED", "VERDI CALCIO");

        // The older screen, from the host: the name search.
        LeagueWhoHasThePlayerActivity older = Robolectric.buildActivity(LeagueWhoHasThePlayerActivity.class).setup().get();
        waitForTexts(older, "ROSSETTI");
        ((android.widget.SearchView) older.findViewById(R.id.searchView)).setQuery("ferr", true);
        waitForTexts(older, "FERRARI");
        assertFalse(StartHelper.texts(older).contains("ROSSETTI"));
    }

    @Test
    public void theOlderFreeMarketBuysWhatTheMultiSelectionHandsBack() throws Exception {
        StartHelper.openLeague("lucia@example.com", "lucia123", "LEGA DEGLI AMICI");
        LeagueNewFreeTransfersActivity market = Robolectric.buildActivity(LeagueNewFreeTransfersActivity.class).setup().get();
        // The counts 5/- and 3/- are shown before the purchase.
        waitForTexts(market, "FERRARI", "5/-", "3/-");

        market.findViewById(R.id.addPlayer).performClick();
        Intent opened = shadowOf(market).getNextStartedActivity();
        // The multi-selection is built from the intent the add button started.
        LeaguePlayersMultiSelectionActivity selection = Robolectric.buildActivity(LeaguePlayersMultiSelectionActivity.class, opened).setup().get();
        selectTab(selection, R.id.tabLayout, 2);
        waitForTexts(selection, "MARINO", "RICCI");
        shadowOf(selection).clickMenuItem(R.id.action_sort);
        StartHelper.pick("Nome");
        StartHelper.layout(selection);
        View marino = withText(selection.findViewById(R.id.playersList), R.id.playerName, "MARINO");
        while (!(marino.getParent() instanceof RecyclerView)) marino = (View) marino.getParent();
        marino.performClick();
        shadowOf(selection).clickMenuItem(R.id.action_done);
        Intent result = shadowOf(selection).getResultIntent();
        // The result's "selectedPlayers" extra is a map keyed by player name, and it must hold
        // only the chosen player.
        assertEquals("[MARINO]", ((Map<String, ContentValues>) result.getSerializableExtra("selectedPlayers")).keySet().toString());
        // Hands the result back to the market as the selection screen's answer.
        shadowOf(market).receiveResult(opened, Activity.RESULT_OK, result);
        waitForTexts(market, "MARINO");

        shadowOf(market).clickMenuItem(R.id.action_save);
        // Saving finishes the market screen.
        assertTrue(StartHelper.runUntil(market, market::isFinishing));
        LeagueNewFreeTransfersActivity again = Robolectric.buildActivity(LeagueNewFreeTransfersActivity.class).setup().get();
        // MARINO is the sixth midfielder.
        waitForTexts(again, "FERRARI", "6/-");

        shadowOf(again).clickMenuItem(R.id.action_history);
        // The history is built from the intent the history action started, and lists both the new
        // and the earlier purchase.
        LeagueFreeTransfersHistoryActivity history = Robolectric.buildActivity(LeagueFreeTransfersHistoryActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
        waitForTexts(history, "MARINO", "ESPOSITO");
        shadowOf(again).clickMenuItem(R.id.action_limits);
        LeagueFreeTransfersLimitsActivity limits = Robolectric.buildActivity(LeagueFreeTransfersLimitsActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
        // The limits screen shows the configured deadline.
        waitForTexts(limits, "01/12/2026 00:00");
    }

    @Test
    public void serieATransfersFromTheHomesToolsListAndGroupByTeam() throws Exception {
        StartHelper.signIn(new Intent(MyApplication.appContext, LoginNewActivity.class), "mario@example.com", "mario123");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first RecyclerView in the home's window holds the sections.
        RecyclerView rows = StartHelper.find(home.getWindow().getDecorView(), RecyclerView.class);
        assertTrue(StartHelper.runUntil(home, () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 1));
        // Scrolls one position at a time until the tools tile is laid out, never past the
        // adapter's item count.
        for (int i = 0; i < rows.getAdapter().getItemCount() && home.findViewById(R.id.layout_tools_5) == null; i++) {
            rows.scrollToPosition(i);
            StartHelper.layout(home);
        }
        // Drains every activity started so far, so the next one read is the one the tile's tap
        // starts.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // Only what the tap opens counts below.
        }
        home.findViewById(R.id.layout_tools_5).performClick();
        TransfersNewActivity transfers = Robolectric.buildActivity(TransfersNewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitForTexts(transfers, "RICCI", "COLOMBO");

        // Tab 1 groups the transfers by team; tapping NAP keeps only that team's transfers.
        selectTab(transfers, R.id.tabLayout, 1);
        waitForTexts(transfers, "ATA", "INT", "MIL", "NAP");
        StartHelper.tap(transfers.getWindow().getDecorView(), "NAP");
        waitForTexts(transfers, "COLOMBO");
        assertFalse(StartHelper.texts(transfers).contains("RICCI"));

        // The older transfers screen, built directly, lists the same transfers.
        TransfersActivity older = Robolectric.buildActivity(TransfersActivity.class).setup().get();
        waitForTexts(older, "RICCI", "COLOMBO");
    }
}
