/*
 * Sends ApiClient's static calls to a local ApiStandIn that is started on a free port before each
 * test and stopped after it. Each call gets an Answer handler. Its await method pumps the main
 * looper until a callback arrives, so each test reads the status and JSON synchronously. The tests
 * cover reading a league, adding a team and deleting it again, and login with wrong and right
 * credentials.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.msebera.android.httpclient.Header;
import standin.ApiStandIn;

/** ApiClient's calls sent to the API stand-in on localhost and read back as the app's handlers do. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * A fresh server per test, so teams added or deleted in one test do not carry into the next.
     */
    private ApiStandIn server;

    /** Keeps the status and JSON object of the answer, success or failure. */
    static class Answer extends JsonHttpResponseHandler {
        /**
         * volatile because await polls this flag in a loop; status and json are written before it,
         * so they are visible once done reads true.
         */
        volatile boolean done;
        int status;
        JSONObject json;

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            status = statusCode;
            json = response;
            done = true;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // Failures are stored in the same fields, so a test asserts a refused login through
            // status and json just as it asserts a success.
            status = statusCode;
            json = errorResponse;
            done = true;
        }

        /** The request runs on loopj's pool; its callbacks arrive on the main looper. */
        Answer await() throws InterruptedException {
            // Deadline of 10 seconds; each pass idles the main looper to deliver queued callbacks,
            // then sleeps 10 ms.
            long end = System.currentTimeMillis() + 10000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // Fails with this message if the deadline passed with no callback.
            assertTrue("no answer from the stand-in", done);
            return this;
        }
    }

    @Before
    public void startServer() throws Exception {
        // Passing 0 leaves the port choice to the server; the port actually used is read back
        // through port().
        server = ApiStandIn.start(0);
        ApiClient.setBaseUrl("http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void getLeagueReadsTheStoredLeague() throws Exception {
        Answer answer = new Answer();
        ApiClient.getLeague(1L, answer);
        answer.await();
        assertEquals(200, answer.status);
        assertEquals("Lega degli Amici", answer.json.getJSONObject("league").getString("name"));
    }

    @Test
    public void addedTeamShowsWhenTheTeamsAreReadAgainAndDeletedTeamGoes() throws Exception {
        Answer posted = new Answer();
        ApiClient.addTeam(1L, "Blu Stars", "anna@example.com", posted);
        posted.await();
        Answer teams = new Answer();
        ApiClient.getLeagueTeams(1L, teams);
        JSONArray list = teams.await().json.getJSONArray("teams");
        // The league's three stored teams plus the new one, which the listing returns last, at
        // index 3.
        assertEquals(4, list.length());
        JSONObject added = list.getJSONObject(3);
        assertEquals("Blu Stars", added.getString("team_name"));

        Answer deleted = new Answer();
        // The id is taken from the listing, because the add call's answer is not read.
        ApiClient.deleteTeam(1L, added.getLong("id"), deleted);
        assertEquals(200, deleted.await().status);
        Answer again = new Answer();
        ApiClient.getLeagueTeams(1L, again);
        // The league is back to its three stored teams.
        assertEquals(3, again.await().json.getJSONArray("teams").length());
    }

    @Test
    public void loginChecksTheStoredCredentials() throws Exception {
        Answer refused = new Answer();
        ApiClient.login("mario@example.com", "wrong", refused);
        refused.await();
        // A wrong password yields 401 with a non-empty error_message in the failure body.
        assertEquals(401, refused.status);
        assertTrue(refused.json.getString("error_message").length() > 0);

        Answer accepted = new Answer();
        ApiClient.login("mario@example.com", "mario123", accepted);
        accepted.await();
        assertEquals(200, accepted.status);
        assertEquals("token-mario", accepted.json.getJSONObject("user").getString("auth_token"));
    }
}
