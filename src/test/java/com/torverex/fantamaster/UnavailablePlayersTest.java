package com.torverex.fantamaster;

import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import standin.ApiStandIn;

/** The unavailable players of Serie A (UnavailablePlayersActivity), from the home's tools. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnavailablePlayersTest {
    private ApiStandIn server;

    @Before
    public void startServer() throws Exception {
        server = ApiStandIn.start(0);
        ApiClient.setBaseUrl("http://127.0.0.1:" + server.port() + "/");
        PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putBoolean("onboarding_new_2025", true).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void eachTeamListsItsUnavailablePlayersWithTheReasonAndTheReturn() throws Exception {
        UnavailablePlayersActivity unavailable = GuideTest.openTool(R.id.layout_tools_2, UnavailablePlayersActivity.class);
        assertTrue(StartHelper.runUntil(unavailable, () -> StartHelper.texts(unavailable).contains("Conti")));
        java.util.List<String> texts = StartHelper.texts(unavailable);
        assertTrue(texts.containsAll(Arrays.asList("Conti", "Distorsione alla caviglia", "4 settimane", "Ferri", "Verdi", "Squalificato", "5a giornata")));
        // Grouped by team: Milan's players, then Roma's.
        assertTrue(texts.indexOf("Ferri") < texts.indexOf("Verdi"));
    }
}
