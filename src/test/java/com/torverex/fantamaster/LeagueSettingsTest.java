/*
 * Robolectric tests of the league settings screen, opened from the hub's "Impostazioni lega" entry
 * for an existing league or directly with type "new". shown selects a tab by its label, lets the
 * looper settle and reads one field, so each assertion pairs a tab with a value from the league
 * data. Edits are saved through the create menu item and its confirmation. The result is then
 * checked on the hub, on a reopened screen or in the data kept on the rule's server. One test
 * deletes the league and signs in as another member to see it gone.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The league's settings ("existing" from the hub, a new league from the host): each tab's options, save, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LeagueSettingsTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    private static LeagueSettingsActivity settings(LeagueActivity hub) throws InterruptedException {
        return StartHelper.start(LeagueSettingsActivity.class, StartHelper.tapAndFollow(hub, "Impostazioni lega"));
    }

    /** Selects the tab and answers the text of the view it shows. */
    private static String shown(Activity screen, String tab, int id) {
        TabLayout tabs = screen.findViewById(R.id.tabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tab text is a CharSequence, so contentEquals compares its characters. When no tab
            // matches, nothing is selected and the id is read from the tab already showing.
            if (tab.contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        StartHelper.idle(screen);
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void eachTabShowsTheOptionsAndASavedChangeIsShownOnReopeningAndByTheMarketRow() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        LeagueSettingsActivity screen = settings(hub);
        assertEquals("Lega degli Amici", shown(screen, "Generali", R.id.leagueName));
        assertEquals("3", shown(screen, "Bonus/Malus", R.id.golValue));
        assertEquals("7", shown(screen, "Panchina", R.id.lunghezzaPanchina));
        assertEquals("66", shown(screen, "Fasce Gol", R.id.goal1Value));
        assertEquals("LIBERO", shown(screen, "Mercato", R.id.marketModeValue));

        ((EditText) screen.findViewById(R.id.leagueName)).setText("Lega degli Amici 2026");
        screen.findViewById(R.id.marketModeValue).performClick();
        StartHelper.idle(screen);
        // The market mode dialog holds a NumberPicker; value 1 is the option the test expects to
        // read back as BUSTA CHIUSA.
        StartHelper.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class).setValue(1);
        StartHelper.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("BUSTA CHIUSA", ((TextView) screen.findViewById(R.id.marketModeValue)).getText().toString());
        shadowOf(screen).clickMenuItem(R.id.action_create);
        StartHelper.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(StartHelper.runUntil(screen, screen::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The hub gets the result, reloads the league: its market is now sealed bids.
        shadowOf(hub).receiveResult(new Intent(hub, LeagueSettingsActivity.class), Activity.RESULT_OK, null);
        assertTrue(StartHelper.runUntil(hub, () -> StartHelper.texts(hub).contains("Lega degli Amici 2026")));
        Intent market = StartHelper.tapAndFollow(hub, "Mercato");
        assertEquals(LeagueTransfersActivity.class.getName(), market.getComponent().getClassName());
        assertEquals("BUSTA CHIUSA", market.getStringExtra("type"));

        LeagueSettingsActivity again = settings(hub);
        assertEquals("Lega degli Amici 2026", shown(again, "Generali", R.id.leagueName));
        assertEquals("BUSTA CHIUSA", shown(again, "Mercato", R.id.marketModeValue));
    }

    @Test
    public void aPublicLeagueSavedAgainKeepsItsProvince() throws Exception {
        org.json.JSONObject stored = StartHelper.stored(standIn.server, "leagues/1");
        // put returns its JSONObject, so this chain sets league.open to 1 and then
        // options.openleague_target to "10" on the stored copy before it is written back.
        stored.getJSONObject("league").put("open", 1).getJSONObject("options").put("openleague_target", "10");
        StartHelper.store(standIn.server, "leagues/1", stored);
        LeagueSettingsActivity screen = settings(StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI"));
        shadowOf(screen).clickMenuItem(R.id.action_create);
        StartHelper.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(StartHelper.runUntil(screen, screen::isFinishing));
        // After a save with no edits, the stored options must still hold province MI.
        assertEquals("MI", StartHelper.stored(standIn.server, "leagues/1").getJSONObject("league").getJSONObject("options").getString("province"));
    }

    @Test
    public void theSuperAdminDeletesTheLeagueAndItLeavesTheMembersHome() throws Exception {
        LeagueSettingsActivity screen = settings(StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI"));
        // Only selects the delete tab; the returned text is not used.
        shown(screen, "Elimina Lega", R.id.deleteLeagueButton);
        screen.findViewById(R.id.deleteLeagueButton).performClick();
        StartHelper.answer(DialogInterface.BUTTON_POSITIVE);
        // Deleting starts MainActivity. Waiting on peekNextStartedActivity leaves the intent
        // queued for the next line to take.
        assertTrue(StartHelper.runUntil(screen, () -> shadowOf(screen).peekNextStartedActivity() != null));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Another member signs in afresh. That member's home still lists their other league but no
        // longer the deleted one.
        SessionManager.getInstance().logout(false);
        StartHelper.signIn(new Intent(MyApplication.appContext, LoginNewActivity.class), "lucia@example.com", "lucia123");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(StartHelper.runUntil(home, () -> StartHelper.texts(home).contains("LEGA DEL LUNEDI")));
        assertFalse(StartHelper.texts(home).contains("LEGA DEGLI AMICI"));
    }

    @Test
    public void aNewLeagueFromTheHostAsksForTheTeamAndIsCreated() throws Exception {
        StartHelper.signIn(new Intent(MyApplication.appContext, LoginNewActivity.class), "lucia@example.com", "lucia123");
        // With type "new" the delete tab is absent, and saving without a name is refused with a
        // toast.
        LeagueSettingsActivity screen = StartHelper.start(LeagueSettingsActivity.class,
                new Intent(MyApplication.appContext, LeagueSettingsActivity.class).putExtra("type", "new"));
        assertFalse(StartHelper.texts(screen).contains("Elimina Lega"));
        shadowOf(screen).clickMenuItem(R.id.action_create);
        assertEquals("Il nome della Lega non puo' essere vuoto", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.leagueName)).setText("Lega del Giovedi");
        shadowOf(screen).clickMenuItem(R.id.action_create);
        // Once a name is set, saving asks for the creator's team name in a dialog. Confirming
        // creates the league, and the screen finishes with the success toast.
        StartHelper.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Lucia Due");
        StartHelper.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(StartHelper.runUntil(screen, screen::isFinishing));
        assertEquals("Congratulazioni! La tua Lega e' stata creata con successo", ShadowToast.getTextOfLatestToast());
    }
}
