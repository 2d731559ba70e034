/*
 * Checks the notification settings opened from the home's drawer. It follows the switches a user
 * flips, which of them come back from the server after the local values are wiped, and the topic
 * set the home writes under fm_notification_channels. The prefs field reads the app's default
 * preference store, where both the switches and the topics live. openSettings, fragment, checked
 * and tap are the steps each test combines. tap scrolls first because the preference list is a
 * RecyclerView that binds only the rows on screen.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Set;

/** The drawer's settings: the switches kept (chat and opponents on the server), and the topics the home syncs from them. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);

    /**
     * The drawer's intent is taken from the home and checked to name PreferencesActivity, then
     * built and set up on its own.
     */
    private static ActivityController<PreferencesActivity> openSettings(MainActivity home) {
        StartHelper.drawer(home).getMenu().performIdentifierAction(R.id.impostazioni, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
    }

    private static PreferenceFragmentCompat fragment(PreferencesActivity settings) {
        // The settings fragment sits in preferencesContainer; the cast throws if another kind of
        // fragment is placed there.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.preferencesContainer);
    }

    private static boolean checked(PreferencesActivity settings, String key) {
        return ((CheckBoxPreference) fragment(settings).findPreference(key)).isChecked();
    }

    /** Scrolls the setting's row into view and taps it, as a finger would. */
    private static void tap(PreferencesActivity settings, String key, String title) throws Exception {
        RecyclerView list = fragment(settings).getListView();
        // getPreferenceAdapterPosition turns the key into its row so the scroll brings that row
        // in; idle lets it bind before the tap looks for its title, and untilDialogCloses waits
        // out any dialog the tap opens.
        list.scrollToPosition(((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(key));
        StartHelper.idle(settings);
        StartHelper.tap(list, title);
        StartHelper.untilDialogCloses(settings);
    }

    private Set<String> topics() {
        // An absent set reads as empty, so the containment checks fail instead of throwing before
        // the home's first sync.
        return prefs.getStringSet("fm_notification_channels", Set.of());
    }

    @Test
    public void theSwitchesAreKeptAndTheHomeResyncsTheTopics() throws Exception {
        StartHelper.signIn(new Intent(MyApplication.appContext, LoginNewActivity.class), "lucia@example.com", "lucia123");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        // Sign-in, then the home, fills the topic set; these three topics are the ones the fixture
        // user starts with.
        assertTrue(StartHelper.runUntil(home, () -> topics().containsAll(Set.of("top_news", "league_team_12", "league_team_21"))));
        // Drains every activity the home started while loading, so openSettings reads the drawer's
        // intent next.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // Only what the drawer opens counts.
        }

        ActivityController<PreferencesActivity> screen = openSettings(home);
        PreferencesActivity settings = screen.get();
        // league_opp_2 exists only once the server has answered, so its presence marks the screen
        // as loaded.
        assertTrue(StartHelper.runUntil(settings, () -> fragment(settings).findPreference("league_opp_2") != null));
        assertTrue(StartHelper.shows(settings, "Notizie principali", "Fantanotifiche", "Bianchi FC", "Lega Lega degli Amici"));
        assertTrue(checked(settings, "league_opp_2"));
        assertFalse(checked(settings, "league_opp_1"));
        assertTrue(checked(settings, "chat_notifications"));

        // Each tap flips one switch: top_news, league_team_12 and chat go off, league_opp_1 goes
        // on.
        tap(settings, "top_news", "Notizie principali");
        tap(settings, "league_team_12", "Bianchi FC");
        tap(settings, "chat_notifications", "Notifiche della chat");
        tap(settings, "league_opp_1", "Lega degli Amici");
        // The settings screen is finished and taken through pause, stop and destroy; its RESULT_OK
        // goes to the home through receiveResult, and after the home's pause and resume the test
        // waits for the topics to change.
        settings.finish();
        screen.pause().stop().destroy();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        shadowOf(home).receiveResult(settings.getIntent(), Activity.RESULT_OK, null);
        controller.pause().resume();
        assertTrue(StartHelper.runUntil(home, () -> !topics().contains("top_news")));
        assertFalse(topics().contains("league_team_12"));
        assertTrue(topics().containsAll(Set.of("general_notifications", "fantascore", "league_team_21")));

        // Read again as on another device: the chat and opponent switches come from the server.
        prefs.edit().remove("chat_notifications").remove("league_opp_1").commit();
        PreferencesActivity again = openSettings(home).get();
        assertTrue(StartHelper.runUntil(again, () -> fragment(again).findPreference("league_opp_1") != null));
        assertFalse(checked(again, "top_news"));
        assertFalse(checked(again, "league_team_12"));
        assertFalse(checked(again, "chat_notifications"));
        assertTrue(checked(again, "league_opp_1"));
        assertTrue(checked(again, "league_opp_2"));
        // The server's copy has chat set to false under the general notifications.
        JSONObject kept = StartHelper.stored(standIn.server, "me/notification_preferences").getJSONObject("preferences").getJSONObject("notifications");
        assertFalse(kept.getJSONObject("general").getBoolean("chat"));
    }

    @Test
    public void turningFantascoreOffHidesTheTeamsAndTheirTopics() throws Exception {
        MainActivity home = StartHelper.home("lucia@example.com", "lucia123");
        assertTrue(StartHelper.runUntil(home, () -> topics().contains("league_team_21")));
        PreferencesActivity settings = openSettings(home).get();
        StartHelper.runUntil(settings, () -> fragment(settings).findPreference("league_opp_2") != null);

        // Turning fantascore off removes the team rows from the screen; updateNotificationTopics
        // is then called directly, and the topics lose both the team and fantascore.
        tap(settings, "fantascore", "Notifiche Fantascore");
        assertEquals(null, fragment(settings).findPreference("league_team_12"));
        MyApplication.updateNotificationTopics();
        StartHelper.idle(settings);
        assertFalse(topics().contains("league_team_21"));
        assertFalse(topics().contains("fantascore"));
    }
}
