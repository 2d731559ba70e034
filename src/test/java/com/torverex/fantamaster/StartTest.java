/*
 * Drives sign-in, the home screen and a league screen under Robolectric, with the StandIn rule
 * holding the server data the app reads. Each test builds a fresh LoginNewActivity intent, signs
 * in through StartHelper.signIn, then checks the screen's finishing state, its error view and the
 * SessionManager singleton. The last test goes on to MainActivity, taps a league row and rebuilds
 * LeagueActivity from the intent that tap starts, then edits the stored league and opens it a
 * second time to check the reload.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start's path: sign-in through LoginNewActivity, the user's leagues on the home screen, a league opened from there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    /**
     * JUnit needs a public field for a rule; the last test reads and writes standIn.server to
     * change the league shown on its second open.
     */
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /**
     * Built against the application context, so each test can start the login screen without an
     * existing activity.
     */
    private static Intent loginIntent() {
        return new Intent(MyApplication.appContext, LoginNewActivity.class);
    }

    @Test
    public void goodCredentialsSignInAndCloseTheScreen() throws Exception {
        // A finishing activity plus a populated session, token included, is how a successful
        // sign-in is recognised.
        LoginNewActivity login = StartHelper.signIn(loginIntent(), "lucia@example.com", "lucia123");

        assertTrue(login.isFinishing());
        assertTrue(SessionManager.getInstance().isLoggedIn());
        assertEquals("lucia@example.com", SessionManager.getInstance().getEmail());
        assertEquals("token-lucia", SessionManager.getInstance().getAuthToken());
    }

    @Test
    public void wrongCredentialsShowTheServersErrorAndStay() throws Exception {
        // With a wrong password the screen must stay open and the session must remain logged out.
        LoginNewActivity login = StartHelper.signIn(loginIntent(), "lucia@example.com", "sbagliata");

        assertFalse(login.isFinishing());
        assertFalse(SessionManager.getInstance().isLoggedIn());
        assertEquals("Email o password non corretti", ((TextView) login.findViewById(R.id.text_error)).getText().toString());
    }

    @Test
    public void anInvalidEmailIsRefusedBeforeAnyRequest() throws Exception {
        // A string with no "@" and no domain gets its own message, distinct from the
        // wrong-password text.
        LoginNewActivity login = StartHelper.signIn(loginIntent(), "lucia", "lucia123");

        assertFalse(login.isFinishing());
        assertEquals("L'email inserita non è valida", ((TextView) login.findViewById(R.id.text_error)).getText().toString());
    }

    @Test
    public void homeListsTheUsersLeaguesAndATapOpensLeagueActivityForIt() throws Exception {
        StartHelper.signIn(loginIntent(), "lucia@example.com", "lucia123");
        // Built only after signIn, so setup() creates and resumes the home screen with a logged-in
        // session.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(StartHelper.runUntil(home, () -> StartHelper.texts(home).containsAll(
                java.util.Arrays.asList("LEGA DEGLI AMICI", "LEGA DEL LUNEDI", "Bianchi FC", "Lucia Team"))));

        // Each getNextStartedActivity call removes one queued intent, so the empty loop drains
        // everything started during home setup.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // Only what the tap opens counts below.
        }
        StartHelper.findRow(home.getWindow().getDecorView(), R.id.leagueCard, R.id.leagueName, "LEGA DEL LUNEDI").performClick();
        // peek leaves the intent queued, so the get on the next line still returns it.
        assertTrue(StartHelper.runUntil(home, () -> shadowOf(home).peekNextStartedActivity() != null));
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(LeagueActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("NO", opened.getStringExtra("updateCache"));
        // Id 2 is the league whose stored data lives under "leagues/2" below.
        assertEquals(2, MyApplication.currentLeague.getLong("id"));

        LeagueActivity league = Robolectric.buildActivity(LeagueActivity.class, opened).setup().get();
        StartHelper.idle(league);
        assertNotNull(league.findViewById(R.id.sectionsLayout));
        assertEquals("Lega del Lunedi", ((TextView) league.findViewById(R.id.leagueName)).getText().toString());

        // A second tap opens the cached league ("updateCache" YES) and the hub loads it again: a name changed meanwhile shows.
        org.json.JSONObject renamed = StartHelper.stored(standIn.server, "leagues/2");
        // The name is changed in the stored copy and written back, so only a fresh load can show
        // "Lega del Martedi".
        renamed.getJSONObject("league").put("name", "Lega del Martedi");
        StartHelper.store(standIn.server, "leagues/2", renamed);
        Intent again = shadowOf(StartHelper.openLeague("LEGA DEL LUNEDI")).getNextStartedActivity();
        assertEquals("YES", again.getStringExtra("updateCache"));
        LeagueActivity reloaded = Robolectric.buildActivity(LeagueActivity.class, again).setup().get();
        // Waiting on the name proves the second open refetched the league, not just reused the
        // cached one.
        assertTrue(StartHelper.runUntil(reloaded, () -> "Lega del Martedi".contentEquals(((TextView) reloaded.findViewById(R.id.leagueName)).getText())));
    }
}
