/*
 * Checks the admin tools screen reached from the league hub's "Strumenti admin" row. tools() signs
 * in, opens the hub, keeps it in a field and starts the tools screen, so every test calls it
 * first. Each tool is a card whose dialog is set through NumberPickers and confirmed. The lineup
 * tool is checked by the intent it starts for the editor; the score and cancel tools by the totals
 * on the hub's lineups screen, which lineups() opens on day 2. The export tool is checked by the
 * URLs it hands the DownloadManager.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.widget.NumberPicker;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The admin's tools from the hub: a team's lineup for a day, a score, a day's calculation cancelled, the exports. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LeagueAdminToolsTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();
    /**
     * Set by tools() and read by lineups(), so lineups() only works after tools() has run.
     */
    private LeagueActivity hub;

    private LeagueAdminToolsActivity tools() throws Exception {
        hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        return StartHelper.start(LeagueAdminToolsActivity.class, StartHelper.tapAndFollow(hub, "Strumenti admin"));
    }

    /** The hub's "Formazioni" on the 2nd day, once its rows show this condition. */
    private void lineups(java.util.function.Predicate<java.util.List<String>> shown) throws Exception {
        // The screen is built from the intent the hub's row queues, and waits for the first day's
        // rows before switching to day 2.
        LeagueLineupsActivity lineups = org.robolectric.Robolectric.buildActivity(LeagueLineupsActivity.class, StartHelper.tapAndFollow(hub, "Formazioni")).setup().get();
        assertTrue(StartHelper.runUntil(lineups, () -> StartHelper.texts(lineups).contains("ROSSI UNITED"))); // the first day's rows
        StartHelper.tap(lineups.findViewById(R.id.daysList), "2");
        assertTrue(StartHelper.runUntil(lineups, () -> shown.test(StartHelper.texts(lineups))));
    }

    /** Taps the tool's card and answers the dialog it opens. */
    private static Dialog open(LeagueAdminToolsActivity screen, String tool) {
        // The card is found by its text, so the labels below must match it exactly, line break
        // included.
        StartHelper.tap(screen.getWindow().getDecorView(), tool);
        StartHelper.idle(screen);
        return ShadowDialog.getLatestDialog();
    }

    private static void set(Dialog dialog, int picker, int value) {
        ((NumberPicker) dialog.findViewById(picker)).setValue(value);
    }

    @Test
    public void aTeamsLineupForADayOpensTheLineupEditorAsAdmin() throws Exception {
        LeagueAdminToolsActivity screen = tools();
        Dialog dialog = open(screen, "INSERISCI/MODIFICA FORMAZIONE");
        set(dialog, R.id.dayPicker, 2);
        set(dialog, R.id.team1Picker, 1);
        dialog.findViewById(R.id.okButton).performClick();

        assertTrue(StartHelper.runUntil(screen, () -> shadowOf(screen).peekNextStartedActivity() != null));
        Intent lineup = shadowOf(screen).getNextStartedActivity();
        assertEquals(LineupLeagueActivity.class.getName(), lineup.getComponent().getClassName());
        // Team index 1 maps to the team with id 12.
        assertEquals(12, lineup.getLongExtra("teamId", 0));
        assertEquals(3, lineup.getIntExtra("day", 0));
        assertTrue(lineup.getBooleanExtra("admin", false));
        // prevLineup carries the saved lineup as JSON, with its formation "4-4-2".
        assertEquals("4-4-2", new JSONObject(lineup.getStringExtra("prevLineup")).getJSONObject("lineup").getString("formation"));
        assertTrue(lineup.getStringExtra("teamPlayers").contains("ESPOSITO"));

        // A day with no lineup saved: the editor opens with no players placed.
        dialog = open(screen, "INSERISCI/MODIFICA FORMAZIONE");
        set(dialog, R.id.dayPicker, 0);
        set(dialog, R.id.team1Picker, 1);
        dialog.findViewById(R.id.okButton).performClick();
        assertTrue(StartHelper.runUntil(screen, () -> shadowOf(screen).peekNextStartedActivity() != null));
        lineup = shadowOf(screen).getNextStartedActivity();
        assertEquals(1, lineup.getIntExtra("day", 0));
        assertTrue(new JSONObject(lineup.getStringExtra("prevLineup")).isNull("lineup"));
    }

    @Test
    public void aScoreIsSavedAndADaysCalculationIsCancelled() throws Exception {
        LeagueAdminToolsActivity screen = tools();
        Dialog score = open(screen, "INSERISCI/MODIFICA PUNTEGGIO");
        set(score, R.id.dayPicker, 1);
        set(score, R.id.team1Picker, 0);
        set(score, R.id.score1Picker, 161);
        score.findViewById(R.id.okButton).performClick();
        assertTrue(StartHelper.runUntil(screen, () -> "Operazione eseguita con successo".equals(ShadowToast.getTextOfLatestToast())));
        // Rossi United's total for the day, in the league's lineups.
        lineups(texts -> texts.contains("80.5") && !texts.contains("72.5"));

        // The toast is cleared so the next match must come from the cancel itself, not from the
        // score save.
        ShadowToast.reset();
        Dialog reset = open(screen, "ANNULLA CALCOLO GIORNATA");
        set(reset, R.id.dayPicker, 1);
        reset.findViewById(R.id.okButton).performClick();
        assertTrue(StartHelper.runUntil(screen, () -> "Operazione eseguita con successo".equals(ShadowToast.getTextOfLatestToast())));
        // The day's totals are gone.
        lineups(texts -> texts.contains("ROSSI UNITED") && !texts.contains("80.5") && !texts.contains("72.5"));
    }

    @Test
    public void theExportsAskTheServerForTheDayTheRostersAndTheSeason() throws Exception {
        LeagueAdminToolsActivity screen = tools();
        // Write permission is granted first; the exports go through the DownloadManager.
        shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadManager downloads = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        // Every export URL starts with league 1's exports path on the local server's port.
        String base = "http://127.0.0.1:" + standIn.server.port() + "/leagues/1/exports/";

        // Each export dialog offers a format; the day and season take excel, the rosters pdf.
        open(screen, "ESPORTA\nGIORNATA").findViewById(R.id.excelName).performClick();
        open(screen, "ESPORTA\nROSE").findViewById(R.id.pdfName).performClick();
        open(screen, "ESPORTA\nSTAGIONE").findViewById(R.id.excelName).performClick();

        // Three requests are queued in tap order, the day export going to day 2.
        assertEquals(3, shadowOf(downloads).getRequestCount());
        assertEquals(base + "day/2?format=excel", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        assertEquals(base + "teams_players?format=pdf", shadowOf(shadowOf(downloads).getRequest(1)).getUri().toString());
        assertEquals(base + "season?format=excel", shadowOf(shadowOf(downloads).getRequest(2)).getUri().toString());
    }
}
