/*
 * Exercises the prices list in two roles. Opened from the home's tools, it sorts and exports.
 * Opened with a pick flag by a local team, tapping a player asks for a role and a cost, and the
 * picks go back as the activity's result. names reads the player names of the rows currently laid
 * out in the ListView, in screen order, so it sees only rows on screen, not the whole adapter.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The prices list (QuotazioniActivity): from the home's tools with sort and export, and as a local team's player picker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PricesTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    private static List<String> names(Activity prices) {
        List<String> names = new ArrayList<>();
        ListView list = prices.findViewById(R.id.playersList);
        // getChildCount counts laid-out rows, so an index into this list is a position on screen.
        for (int i = 0; i < list.getChildCount(); i++) names.add(((TextView) list.getChildAt(i).findViewById(R.id.playerName)).getText().toString());
        return names;
    }

    @Test
    public void thePricesSortByNameAndExportAsARequestedDownload() throws Exception {
        QuotazioniActivity prices = StartHelper.fromHome(R.id.layout_tools_1, QuotazioniActivity.class);
        assertTrue(StartHelper.runUntil(prices, () -> names(prices).contains("Greco")));
        // By value first: the dearest player leads.
        assertEquals("Greco", names(prices).get(0));

        // NOME sorts in plain string order, where upper case comes before lower case: 'Z' (90)
        // sorts before 'a' (97).
        prices.findViewById(R.id.orderCriteriaButton).performClick();
        StartHelper.pick("NOME");
        // By name, as written: the capitalised names first.
        assertTrue(StartHelper.runUntil(prices, () -> names(prices).get(0).equals("BARONE")));

        // The export needs write-storage permission, granted on the application before the button
        // is clicked.
        shadowOf(prices.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prices.findViewById(R.id.exportButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pdfTeam).performClick();
        // The pdfTeam choice queues a DownloadManager request; its URL is the file base URL with
        // files/ swapped for exports/quotations?, and the query carries type=pdf and key=team.
        DownloadManager downloads = (DownloadManager) prices.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        String uri = shadowOf(request).getUri().toString();
        assertTrue(uri, uri.startsWith(ApiClient.getFileUrl("").replace("files/", "exports/quotations?")));
        assertTrue(uri.contains("type=pdf") && uri.contains("key=team"));
    }

    @Test
    public void aLocalTeamPicksPlayersWithRoleAndCostAndGetsThemBack() throws Exception {
        // As a local team's roster hands it over: its players so far, playmakers off, a private league.
        Intent fromTeam = new Intent(MyApplication.appContext, QuotazioniActivity.class).putExtra("activity", "Team").putExtra("pick", true)
                .putExtra("selectedPlayers", new HashMap<String, ContentValues>()).putExtra("playmaker", "NO").putExtra("public_league", "NO");
        // The extras stand for a team's roster handing over the picker: an empty map of picks,
        // pick mode on, and playmaker and public_league both NO.
        QuotazioniActivity prices = Robolectric.buildActivity(QuotazioniActivity.class, fromTeam).setup().get();
        assertTrue(StartHelper.runUntil(prices, () -> names(prices).contains("Verdi")));
        // The title counts picks, "Rosa (0)" before any and "Rosa (1)" after one.
        assertEquals("Rosa (0)", prices.getTitle().toString());

        ListView list = prices.findViewById(R.id.playersList);
        int verdi = names(prices).indexOf("Verdi");
        // The index from names is also the child index, which holds because the player's row is on
        // screen.
        list.performItemClick(list.getChildAt(verdi), verdi, verdi);
        Dialog roleAndCost = ShadowDialog.getLatestDialog();
        NumberPicker role = roleAndCost.findViewById(R.id.rolePicker);
        // Role picker value 2 comes back as role "A", and cost 21 as the float 21.
        role.setValue(2);
        ((NumberPicker) roleAndCost.findViewById(R.id.costPicker)).setValue(21);
        roleAndCost.findViewById(R.id.okButton).performClick();
        assertEquals("Rosa (1)", prices.getTitle().toString());

        // Closing sets RESULT_OK with the picks under selectedPlayers, a map keyed by player name.
        shadowOf(prices).clickMenuItem(R.id.action_close);
        assertTrue(prices.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(prices).getResultCode());
        Map<String, ContentValues> picked = (Map<String, ContentValues>) shadowOf(prices).getResultIntent().getSerializableExtra("selectedPlayers");
        assertEquals("A", picked.get("Verdi").getAsString("role"));
        assertEquals(21f, picked.get("Verdi").getAsFloat("value"), 0f);
    }
}
