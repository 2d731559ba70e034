package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push set-up at the home's start: the sound channels, the device's token sent for nobody, then for the user who signs in. */
@RunWith(RobolectricTestRunner.class)
public class PushSetupTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /**
     * Any exception, such as a missing record or a missing "token" key, counts as not stored yet,
     * so runUntil keeps polling instead of failing.
     */
    private boolean stored(String path, String token) {
        try {
            return StartHelper.stored(standIn.server, path).getString("token").equals(token);
        } catch (Exception notYet) {
            return false;
        }
    }

    /**
     * A default of 0 means no user has been acknowledged; the signed-in accounts are 1 and 2.
     */
    private static long ackedUser() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getLong("acked_auth_user", 0);
    }

    @Test
    public void theHomeMakesTheChannelsAndSendsTheTokenBeforeAndAfterSignIn() throws Exception {
        // The token is read through the same FirebaseMessaging call the app uses, so it matches
        // what the app sends.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager notifications = home.getSystemService(NotificationManager.class);
        // Seven channels exist after the home's set-up; the goal channel is checked by its id and
        // visible name.
        assertEquals(7, notifications.getNotificationChannels().size());
        assertEquals("Gol", notifications.getNotificationChannel("fm_goal").getName().toString());
        assertTrue(StartHelper.runUntil(home, () -> stored("me/notification_token", token)));

        StartHelper.signIn(new Intent(MyApplication.appContext, LoginNewActivity.class), "mario@example.com", "mario123");
        assertTrue(StartHelper.runUntil(home, () -> ackedUser() == 1));
        assertTrue(stored("me/push_token", token));
    }

    @Test
    public void aTokenIsSentAgainOnlyForAnotherUser() throws Exception {
        LoginNewActivity login = StartHelper.signIn(new Intent(MyApplication.appContext, LoginNewActivity.class), "mario@example.com", "mario123");
        assertTrue(StartHelper.runUntil(login, () -> ackedUser() == 1));
        // Overwrites the server's token so that a second send would be visible as a change back.
        StartHelper.store(standIn.server, "me/push_token", new org.json.JSONObject().put("token", "sent before"));
        StartHelper.signIn(new Intent(MyApplication.appContext, LoginNewActivity.class), "mario@example.com", "mario123");
        // Signing the same user in again leaves the overwritten value, because the acknowledged
        // user is still 1.
        assertTrue(stored("me/push_token", "sent before"));

        SessionManager.getInstance().logout(false);
        // Signed out, the device sends its token for nobody, and that answer drops the last user's ack: Lucia signs in after it.
        assertTrue(StartHelper.runUntil(login, () -> PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext)
                .getString("acked_noauth_notification_token", null) != null));
        StartHelper.signIn(new Intent(MyApplication.appContext, LoginNewActivity.class), "lucia@example.com", "lucia123");
        assertTrue(StartHelper.runUntil(login, () -> ackedUser() == 2));
        // A different user triggers a new send, which replaces the value left by the earlier
        // account.
        assertTrue(stored("me/push_token", FirebaseMessaging.getInstance().getToken().getResult()));
    }
}
