/*
 * Signs users in through LoginNewActivity and opens ChatActivity with either a private-chat intent
 * or a league-room intent. It checks that a message sent by one user appears for the other while
 * both screens are live, and again from the archive once the first screen is destroyed and
 * rebuilt. Servers start before each test through startServersForChat, and the session is logged
 * out after. shows reads the visible texts in layout order, and author reads the screen's private
 * message list by reflection. Further tests cover the toast for a refused token and the chat
 * intents that the team screen and the league notifications start.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.ApiStandIn;

/** ChatActivity on the chat server: two users' messages live and, after a reconnect, from the archive; where the app opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which trusts the chat server's certificate (StartHelper.startChatServer)
public class ChatActivityTest {
    /**
     * Held so stopServer can shut down the server this test started.
     */
    private ApiStandIn server;

    @Before
    public void startServers() throws Exception {
        // Static and package-visible so that other test classes can prepare the same servers.
        server = startServersForChat();
    }

    /** The API stand-in and the chat server, the app pointed at both, the onboarding seen. */
    static ApiStandIn startServersForChat() throws Exception {
        ApiStandIn server = ApiStandIn.start(0);
        ApiClient.setBaseUrl("http://127.0.0.1:" + server.port() + "/");
        StartHelper.startChatServer();
        // Marks the onboarding_new_2025 key true in the default preferences; commit writes
        // synchronously, before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putBoolean("onboarding_new_2025", true).commit();
        return server;
    }

    @After
    public void stopServer() {
        // SessionManager is a singleton that outlives each test, so the session is logged out here
        // to let the next test start signed out.
        if (SessionManager.getInstance().isLoggedIn()) SessionManager.getInstance().logout(false);
        server.stop();
    }

    static void signIn(String email, String password) throws Exception {
        // Logging out first means the login screen always starts from a signed-out state, even
        // when another user is signed in.
        if (SessionManager.getInstance().isLoggedIn()) SessionManager.getInstance().logout(false);
        StartHelper.signIn(new Intent(MyApplication.appContext, LoginNewActivity.class), email, password);
    }

    private static Intent privateChat(String recipientId, String recipientName) {
        return new Intent(MyApplication.appContext, ChatActivity.class).putExtra("type", "private")
                .putExtra("recipientId", recipientId).putExtra("recipientName", recipientName);
    }

    private static Intent leagueRoom() {
        return new Intent(MyApplication.appContext, ChatActivity.class).putExtra("type", "league")
                .putExtra("roomId", "league_1").putExtra("roomName", "Lega degli Amici").putExtra("leagueId", "1");
    }

    /** Types the text and taps send until the chat is connected and shows it as the user's own. */
    private static void send(ChatActivity chat, String text) throws Exception {
        ((EditText) chat.findViewById(R.id.messageText)).setText(text);
        // Send is tapped again on every poll until the text shows under "Tu", so a tap made before
        // the chat connected does not fail the test.
        assertTrue(StartHelper.runUntil(chat, () -> {
            chat.findViewById(R.id.sendButton).performClick();
            return shows(chat, "Tu", text);
        }));
    }

    /** Whether a message row shows this author over this text. */
    private static boolean shows(ChatActivity chat, String author, String text) {
        // indexOf finds only the first occurrence, which is why the messages carry unique texts.
        List<String> texts = StartHelper.texts(chat);
        int at = texts.indexOf(text);
        // at > 0 guarantees a preceding text: for [..., "Tu", "Ciao 42"], at is the index of "Ciao
        // 42" and at - 1 must hold exactly the author.
        return at > 0 && texts.get(at - 1).equals(author);
    }

    /** The username the screen received with the message of this text. */
    @SuppressWarnings("unchecked")
    private static String author(ChatActivity chat, String text) throws Exception {
        // messages is a private List of ContentValues whose "msg" and "username" keys hold the
        // text and the sender's name.
        java.lang.reflect.Field messages = ChatActivity.class.getDeclaredField("messages");
        messages.setAccessible(true);
        for (ContentValues values : (List<ContentValues>) messages.get(chat)) {
            if (text.equals(values.getAsString("msg"))) return values.getAsString("username");
        }
        // null when no received message has this text.
        return null;
    }

    private static void twoUsersTalk(Intent marioToLucia, Intent luciaToMario) throws Exception {
        // The nanoTime suffix makes both texts unique, so shows and author match this run's
        // messages rather than older ones with the same words.
        String hello = "Ciao " + System.nanoTime(), reply = "Ciao a te " + System.nanoTime();
        signIn("mario@example.com", "mario123");
        // The first user's controller is kept so that its activity can later be taken through
        // pause, stop and destroy.
        ActivityController<ChatActivity> mario = Robolectric.buildActivity(ChatActivity.class, marioToLucia).setup();
        send(mario.get(), hello);

        // The second sign-in replaces the session in the singleton while the first user's screen
        // stays open.
        signIn("lucia@example.com", "lucia123");
        ChatActivity lucia = Robolectric.buildActivity(ChatActivity.class, luciaToMario).setup().get();
        assertTrue(StartHelper.runUntil(lucia, () -> shows(lucia, "Mario Rossi", hello)));
        assertEquals("Mario Rossi", author(lucia, hello));
        send(lucia, reply);
        assertTrue(StartHelper.runUntil(mario.get(), () -> shows(mario.get(), "Lucia Bianchi", reply)));

        // Mario leaves and comes back: the archive holds both.
        mario.pause().stop().destroy();
        signIn("mario@example.com", "mario123");
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class, marioToLucia).setup().get();
        // The rebuilt screen has seen neither message live, so both must come from the archive.
        assertTrue(StartHelper.runUntil(again, () -> shows(again, "Tu", hello) && shows(again, "Lucia Bianchi", reply)));
        assertEquals("Mario Rossi", author(again, hello));
        assertEquals("Lucia Bianchi", author(again, reply));
    }

    @Test
    public void twoUsersTalkInAPrivateChat() throws Exception {
        // Each side's intent names the other user's id as recipient.
        twoUsersTalk(privateChat("2", "Lucia Bianchi"), privateChat("1", "Mario Rossi"));
    }

    @Test
    public void twoUsersTalkInTheLeaguesRoom() throws Exception {
        // Both users open the same room, league_1.
        twoUsersTalk(leagueRoom(), leagueRoom());
    }

    @Test
    public void aRefusedPasswordIsReportedOnTheScreen() throws Exception {
        signIn("mario@example.com", "mario123");
        // Replaces the stored user's auth_token with a value the chat server refuses, so the
        // connection attempt fails.
        SessionManager.getInstance().updateUser(new JSONObject().put("id", 1).put("name", "Mario Rossi").put("email", "mario@example.com").put("auth_token", "scaduto"));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, leagueRoom()).setup().get();

        // The failure reaches the user only as a toast, which is polled for here.
        assertTrue(StartHelper.runUntil(chat, () -> ShadowToast.getLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Errore durante la connessione alla chat"));
    }

    @Test
    public void aCoachsTeamAndTheLeagueNotificationsOpenTheChat() throws Exception {
        signIn("mario@example.com", "mario123");
        // openLeague leaves the opened league in MyApplication.currentLeague, which the next line
        // reads.
        StartHelper.openLeague("Lega degli Amici");

        // Lucia's team, as the teams list opens it: the chat item opens a private chat with its coach.
        JSONArray teams = MyApplication.currentLeague.getJSONArray("teams");
        // Team index 1 is the second user's team, passed as a JSON string in the way the teams
        // list opens it.
        Intent teamIntent = new Intent(MyApplication.appContext, LeagueTeamPlayersActivity.class).putExtra("team", teams.getJSONObject(1).toString());
        LeagueTeamPlayersActivity team = Robolectric.buildActivity(LeagueTeamPlayersActivity.class, teamIntent).setup().get();
        StartHelper.idle(team);
        // clickMenuItem returns whether the activity handled the item.
        assertTrue(shadowOf(team).clickMenuItem(R.id.action_chat));
        Intent chat = shadowOf(team).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("private", chat.getStringExtra("type"));
        assertEquals("2", chat.getStringExtra("recipientId"));
        assertEquals("Lucia Bianchi", chat.getStringExtra("recipientName"));

        // The chat notification opens the league's room.
        LeagueNotificationsActivity notifications = Robolectric.buildActivity(LeagueNotificationsActivity.class).setup().get();
        String text = "Nuovo messaggio nella chat della lega";
        assertTrue(StartHelper.runUntil(notifications, () -> StartHelper.texts(notifications).contains(text)));
        // findRow finds the cell_wrapper row whose notificationText matches, and clicking that row
        // starts the room.
        View row = StartHelper.findRow(notifications.getWindow().getDecorView(), R.id.cell_wrapper, R.id.notificationText, text);
        row.performClick();
        Intent room = shadowOf(notifications).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("league_1", room.getStringExtra("roomId"));
        assertEquals("Lega degli Amici", room.getStringExtra("roomName"));
    }
}
