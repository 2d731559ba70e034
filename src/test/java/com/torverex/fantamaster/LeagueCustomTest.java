/*
 * Exercises the league's custom roles and custom bonus/malus screens under Robolectric with native
 * graphics. It covers both the newer screens reached from the hub and the older ones started
 * directly with an intent. A role is changed by picking from a list or by confirming a dialog, and
 * a fresh instance of the same screen must then show the change. The bonus/malus tests adjust one
 * team's value, request a day's calculation, and read what the server received at the league's
 * calculations path.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The league's custom roles and custom bonus/malus: the new screens from the hub, the old ones from the host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LeagueCustomTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /**
     * Reads the role letter in the row that StartHelper.item finds for the player.
     */
    private static String role(android.app.Activity screen, String player) {
        return ((TextView) StartHelper.item(screen, player).findViewById(R.id.playerRole)).getText().toString();
    }

    @Test
    public void aPlayersRoleIsChangedAndRestoredAndEachShowsAfterAReload() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        // The hub's entry is followed to its intent, which starts the screen twice, so both
        // instances get the same extras.
        Intent opened = StartHelper.tapAndFollow(hub, "Ruoli personalizzati");
        LeagueCustomRolesNewActivity screen = StartHelper.start(LeagueCustomRolesNewActivity.class, opened);
        assertTrue(StartHelper.runUntil(screen, () -> StartHelper.texts(screen).contains("GALLI")));

        StartHelper.item(screen, "GALLI").findViewById(R.id.layoutMain).performClick();
        StartHelper.pick("Centrocampista");
        assertTrue(StartHelper.runUntil(screen, () -> "Ruolo modificato con successo".equals(ShadowToast.getTextOfLatestToast())));
        StartHelper.item(screen, "MARINO").findViewById(R.id.layoutMain).performClick();
        // Confirming the dialog for MARINO should make its role C, which the next line waits for.
        StartHelper.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(StartHelper.runUntil(screen, () -> role(screen, "MARINO").equals("C")));

        // A new instance loads the roles again, so both changes must have been stored.
        LeagueCustomRolesNewActivity again = StartHelper.start(LeagueCustomRolesNewActivity.class, opened);
        assertTrue(StartHelper.runUntil(again, () -> StartHelper.texts(again).contains("GALLI")));
        assertEquals("C", role(again, "GALLI"));
        assertEquals("C", role(again, "MARINO"));

        // The older screen, from the host, reads the same roles and changes them the same way.
        LeagueCustomRolesActivity old = StartHelper.start(LeagueCustomRolesActivity.class, new Intent(hub, LeagueCustomRolesActivity.class));
        assertTrue(StartHelper.runUntil(old, () -> StartHelper.texts(old).contains("COLOMBO")));
        StartHelper.item(old, "COLOMBO").performClick();
        StartHelper.pick("C");
        StartHelper.item(old, "GALLI").performClick();
        // Confirming the dialog for GALLI brings its role back to D, undoing the change made on
        // the newer screen.
        StartHelper.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(StartHelper.runUntil(old, () -> role(old, "GALLI").equals("D") && role(old, "COLOMBO").equals("C")));
        LeagueCustomRolesActivity oldAgain = StartHelper.start(LeagueCustomRolesActivity.class, new Intent(hub, LeagueCustomRolesActivity.class));
        assertTrue(StartHelper.runUntil(oldAgain, () -> StartHelper.texts(oldAgain).contains("COLOMBO")));
        assertEquals("C", role(oldAgain, "COLOMBO"));
        assertEquals("D", role(oldAgain, "GALLI"));
    }

    @Test
    public void aDayIsCalculatedWithATeamsBonusOnTheChosenCompetitions() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        LeagueCustomBonusMalusNewActivity screen = StartHelper.start(LeagueCustomBonusMalusNewActivity.class, StartHelper.tapAndFollow(hub, "Bonus/malus personalizzati"));
        StartHelper.tap(screen.getWindow().getDecorView(), "2a giornata");
        // The day picker, opened from the current 2a label, is set to the first day, which is sent
        // as day 1.
        StartHelper.pick("1a Giornata");
        StartHelper.idle(screen);
        StartHelper.item(screen, "Bianchi FC").findViewById(R.id.buttonPlus).performClick();
        // Two plus taps give Bianchi FC 1.0, so each tap adds 0.5; the value is sent under team 12
        // and competition 101.
        StartHelper.item(screen, "Bianchi FC").findViewById(R.id.buttonPlus).performClick();
        StartHelper.tap(screen.getWindow().getDecorView(), "CALCOLA");
        assertTrue(StartHelper.runUntil(screen, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("La richiesta")));
        JSONObject sent = StartHelper.stored(standIn.server, "leagues/1/calculations");
        assertEquals(1, sent.getInt("day"));
        assertEquals(101, sent.getJSONArray("competitions").getLong(0));
        assertEquals(1.0, sent.getJSONObject("bonus").getJSONObject("12").getDouble("101"), 0);
    }

    @Test
    public void theOlderBonusMalusScreenAddsATeamsRowAndCalculatesTheDay() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        LeagueCustomBonusMalusActivity old = StartHelper.start(LeagueCustomBonusMalusActivity.class, new Intent(hub, LeagueCustomBonusMalusActivity.class));
        View add = null;
        for (TextView view : StartHelper.views(old.getWindow().getDecorView(), TextView.class)) {
            if (view.getText().toString().equals("Aggiungi Bonus/Malus")) add = view;
        }
        while (!(add.getParent() instanceof RecyclerView)) add = (View) add.getParent();
        add.performClick();
        StartHelper.pick("Campionato");
        StartHelper.idle(old);
        // The new row starts at 0, and one minus tap makes it -0.5; the row is then found again by
        // its new label.
        StartHelper.item(old, "0").findViewById(R.id.minusButton).performClick();
        StartHelper.idle(old);
        assertEquals("-0.5", ((TextView) StartHelper.item(old, "-0.5").findViewById(R.id.bonusMalusLabel)).getText().toString());
        shadowOf(old).clickMenuItem(R.id.action_calculate);
        assertTrue(StartHelper.runUntil(old, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("La richiesta")));
        // No day is chosen on this screen, and the request carries day 2, with -0.5 under team 13
        // and competition 101.
        assertEquals(2, StartHelper.stored(standIn.server, "leagues/1/calculations").getInt("day"));
        assertEquals(-0.5, StartHelper.stored(standIn.server, "leagues/1/calculations").getJSONObject("bonus").getJSONObject("13").getDouble("101"), 0);
    }
}
