/*
 * Exercises the lineups screen in two ways. The first test reaches it from the hub's Formazioni
 * row, changes the day and the competition, checks the competition kept in the default
 * preferences, opens a lineup's detail from the intent the list starts, and reads the shared text
 * summary. The second signs in, fetches league 3 with ApiClient, sets it as
 * MyApplication.currentLeague and builds the screen with no intent, then checks the next page and
 * search on a league of many teams. Both wait on texts or the adapter's count, since the screen
 * fills in after its loads return.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SearchView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The league's lineups: the list by competition and day, a lineup's detail, the shared summary, search and more pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LeagueLineupsActivityTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    @Test
    public void theLeaguesLineupsOpenTheirDetailAndAreShared() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        // The intent the hub started is used to build a live activity, so the lineups screen gets
        // exactly the extras the hub sends.
        LeagueLineupsActivity lineups = Robolectric.buildActivity(LeagueLineupsActivity.class, StartHelper.tapAndFollow(hub, "Formazioni")).setup().get();
        assertTrue(StartHelper.runUntil(lineups, () -> StartHelper.texts(lineups).containsAll(java.util.Arrays.asList("ROSSI UNITED", "72.5", "BIANCHI FC", "VERDI CALCIO", "NON SCHIERATA"))));

        // Another day, then the competition picked again, which the league keeps.
        StartHelper.tap(lineups.findViewById(R.id.daysList), "2");
        assertTrue(StartHelper.runUntil(lineups, () -> StartHelper.texts(lineups).contains("ROSSI UNITED")));
        lineups.getSupportActionBar().getCustomView().performClick();
        StartHelper.pick("Campionato");
        assertTrue(StartHelper.runUntil(lineups, () -> StartHelper.texts(lineups).contains("ROSSI UNITED")));
        // Read with a default of 0, the stored 101 proves the competition picked was kept under
        // key lineups_1_competition.
        assertEquals(101, PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getLong("lineups_1_competition", 0));

        StartHelper.tap(lineups.findViewById(R.id.lineupsList), "ROSSI UNITED");
        // Tapping a row starts the detail only after that, so the test waits for a started intent
        // before building the detail from it.
        assertTrue(StartHelper.runUntil(lineups, () -> shadowOf(lineups).peekNextStartedActivity() != null));
        LeagueLineupsDetailActivity detail = Robolectric.buildActivity(LeagueLineupsDetailActivity.class, shadowOf(lineups).getNextStartedActivity()).setup().get();
        StartHelper.idle(detail);
        assertTrue(StartHelper.texts(detail).containsAll(java.util.Arrays.asList("ROSSI UNITED", "3-4-3", "72.5", "TITOLARI", "Neri (C)", "10.0", "PANCHINA")));

        shadowOf(lineups).clickMenuItem(R.id.action_share);
        String text = shadowOf(lineups).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // startsWith lets more lines follow the three teams; the text itself is the failure
        // message, so a mismatch shows what was shared.
        assertTrue(text, text.startsWith("Lega Lega degli Amici: Formazioni\n\nRossi United: 72.5\nBianchi FC: Punteggio non ancora calcolato\nVerdi Calcio: Non schierata\n"));
    }

    @Test
    public void aBigLeagueIsSearchedAndLoadsMorePages() throws Exception {
        StartHelper.signIn(new Intent(MyApplication.appContext, LoginNewActivity.class), "mario@example.com", "mario123");
        // A one-element array lets the anonymous handler store the league, since a captured local
        // must be effectively final.
        final JSONObject[] league = new JSONObject[1];
        ApiClient.getLeague(3, new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                league[0] = response.optJSONObject("league");
            }
        });
        // The MainActivity is built but never set up; it only gives runUntil an activity to run
        // while the request returns.
        StartHelper.runUntil(Robolectric.buildActivity(MainActivity.class).get(), () -> league[0] != null);
        // With no hub to set it, the league is set by hand so the lineups screen built with no
        // intent reads league 3.
        MyApplication.currentLeague = league[0];
        LeagueLineupsActivity lineups = Robolectric.buildActivity(LeagueLineupsActivity.class).setup().get();
        RecyclerView list = lineups.findViewById(R.id.lineupsList);
        // The first load leaves 21 items in the adapter.
        assertTrue(StartHelper.runUntil(lineups, () -> list.getAdapter().getItemCount() == 21));

        // Text typed but not submitted doesn't filter the next page.
        SearchView search = lineups.findViewById(R.id.searchView);
        search.setQuery("Squadra 7", false);
        // The last row shown asks for the next page: the 21st team is added below, the last row.
        list.scrollToPosition(20);
        assertTrue(StartHelper.runUntil(lineups, () -> StartHelper.texts(list).contains("SQUADRA 21")));
        // The count is still 21 with the typed query: text not yet submitted didn't narrow the
        // list.
        assertEquals(21, list.getAdapter().getItemCount());

        search.setQuery("Squadra 7", true);
        // Submitting the query with true narrows the list to the single matching team.
        assertTrue(StartHelper.runUntil(lineups, () -> list.getAdapter().getItemCount() == 1));
        assertEquals("SQUADRA 7", StartHelper.texts(list).get(0));
    }
}
