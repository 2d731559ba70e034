/*
 * Reaches ChatRoomsActivity from the home's chat menu item after signing in, and checks what its
 * lists show and start. Covered are the league rooms and the first row's picker, the conversations
 * tab with blocking, the blocked-users sheet, the new-chat list of coaches with its search, and
 * the older BlockedUsersSheet with its email form. tapHomeChat and openRooms build the screen for
 * each test. rowOf, tapPicker and blockEmail find views inside rows and dialogs by text, adapter
 * id or position.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The chat rooms from the home's "Chat": league rooms, conversations, blocks, the new chat's coaches; the older blocked-users sheet. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomsActivityTest {
    /**
     * Each test runs inside StartHelper.StandIn; the users, leagues and blocks asserted here come
     * from what it sets up.
     */
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /** The home's "Chat", tapped once the user's leagues show. */
    private static Intent tapHomeChat() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for either the signed-out state or the user's leagues, so the menu is tapped only
        // after the home has loaded.
        assertTrue(StartHelper.runUntil(home, () -> !SessionManager.getInstance().isLoggedIn() || StartHelper.texts(home).contains("LEGA DEGLI AMICI")));
        // Drains every activity the home started on its own, so the intent returned below is the
        // one the chat tap started.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // Only what the tap opens counts.
        }
        shadowOf(home).clickMenuItem(R.id.action_chat);
        // Signed out this is the login intent; signed in it is the intent that builds
        // ChatRoomsActivity.
        return shadowOf(home).getNextStartedActivity();
    }

    private static ChatRoomsActivity openRooms(String email, String password) throws Exception {
        StartHelper.signIn(new Intent(MyApplication.appContext, LoginNewActivity.class), email, password);
        // The rooms screen is built from the intent the home actually started, not from an intent
        // made by hand.
        ChatRoomsActivity rooms = Robolectric.buildActivity(ChatRoomsActivity.class, tapHomeChat()).setup().get();
        StartHelper.idle(rooms);
        return rooms;
    }

    private static ListView list(ChatRoomsActivity rooms) {
        return rooms.findViewById(R.id.roomsList);
    }

    /** The view `up` levels above the TextView that shows this text. */
    private static View rowOf(View root, String text, int up) {
        // Depth-first search in child order, so the first match wins; up counts parents, so up = 2
        // returns the matching TextView's grandparent.
        if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().equals(text)) {
            for (int i = 0; i < up; i++) root = (View) root.getParent();
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = rowOf(((android.view.ViewGroup) root).getChildAt(i), text, up);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Clicks the item of the latest dialog's first ListView whose adapter id equals id;
     * getChildAt(i) pairs child i with position i.
     */
    private static void tapPicker(int id) {
        ListView items = StartHelper.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemIdAtPosition(i) == id) items.performItemClick(items.getChildAt(i), i, id);
        }
    }

    @Test
    public void homesChatOpensTheLoginSignedOutAndTheLeagueRoomsSignedIn() throws Exception {
        // This runs before any sign-in, so the chat tap leads to the login screen.
        assertEquals(LoginNewActivity.class.getName(), tapHomeChat().getComponent().getClassName());

        ChatRoomsActivity rooms = openRooms("mario@example.com", "mario123");
        // The admin and team lines are one TextView joined by a newline.
        assertTrue(StartHelper.texts(rooms).containsAll(java.util.Arrays.asList(
                "LEGHE", "CONVERSAZIONI", "Cerchi una Lega?", "Lega degli Amici", "Admin: Mario Rossi\nSquadra: Rossi United")));
    }

    @Test
    public void aLeagueOpensItsRoomAndTheFirstRowOffersTheGroupOrThePublicLeagues() throws Exception {
        ChatRoomsActivity rooms = openRooms("mario@example.com", "mario123");

        // Position 1 is the first league; position 0 is the "Cerchi una Lega?" row that opens the
        // picker.
        list(rooms).performItemClick(list(rooms).getChildAt(1), 1, 1);
        Intent room = shadowOf(rooms).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("league", room.getStringExtra("type"));
        assertEquals("league_1", room.getStringExtra("roomId"));
        assertEquals("Lega degli Amici", room.getStringExtra("roomName"));

        list(rooms).performItemClick(list(rooms).getChildAt(0), 0, 0);
        // Picker id 1 starts PublicLeaguesActivity and id 0 starts an ACTION_VIEW for the group;
        // the row is tapped again because each choice closes the picker.
        tapPicker(1);
        assertEquals(PublicLeaguesActivity.class.getName(), shadowOf(rooms).getNextStartedActivity().getComponent().getClassName());
        list(rooms).performItemClick(list(rooms).getChildAt(0), 0, 0);
        tapPicker(0);
        Intent group = shadowOf(rooms).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, group.getAction());
        assertEquals("https://www.facebook.com/groups/examplecommunity", group.getDataString());
    }

    @Test
    public void aConversationOpensItsPrivateChatAndBlockingItsUserMovesItToTheBlocked() throws Exception {
        ChatRoomsActivity rooms = openRooms("lucia@example.com", "lucia123");
        ((TabLayout) rooms.findViewById(R.id.tabLayout)).getTabAt(1).select();
        StartHelper.idle(rooms);
        assertTrue(StartHelper.texts(rooms).containsAll(java.util.Arrays.asList("Mario Rossi", "Ci vediamo all'asta?", "Utente non registrato")));

        list(rooms).performItemClick(list(rooms).getChildAt(0), 0, 0);
        Intent chat = shadowOf(rooms).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("private", chat.getStringExtra("type"));
        assertEquals("1", chat.getStringExtra("recipientId"));
        assertEquals("Mario Rossi", chat.getStringExtra("recipientName"));

        // Swiped open, "Elimina" blocks Mario: the reloaded history lacks him, the blocked list has him.
        list(rooms).getChildAt(0).findViewById(R.id.blockLabel).performClick();
        assertTrue(StartHelper.runUntil(rooms, () -> !StartHelper.texts(rooms).contains("Mario Rossi")));
        shadowOf(rooms).clickMenuItem(R.id.action_blocked_users);
        // The blocked list holds the user blocked before and the user blocked just now.
        assertTrue(StartHelper.runUntil(rooms, () -> StartHelper.texts(rooms).containsAll(java.util.Arrays.asList("Giulia Neri", "Mario Rossi"))));
    }

    @Test
    public void theBlockedUsersSheetUnblocks() throws Exception {
        ChatRoomsActivity rooms = openRooms("lucia@example.com", "lucia123");
        shadowOf(rooms).clickMenuItem(R.id.action_blocked_users);
        assertTrue(StartHelper.runUntil(rooms, () -> StartHelper.texts(rooms).contains("Giulia Neri")));

        // up = 1: the name's parent view holds that row's actionButton.
        rowOf(rooms.getWindow().getDecorView(), "Giulia Neri", 1).findViewById(R.id.actionButton).performClick();
        assertTrue(StartHelper.runUntil(rooms, () -> StartHelper.texts(rooms).contains("Nessun utente bloccato")));

        // Read again: a new sheet finds nobody blocked.
        ((com.flipboard.bottomsheet.BottomSheetLayout) rooms.findViewById(R.id.bottomsheet)).dismissSheet();
        StartHelper.idle(rooms);
        shadowOf(rooms).clickMenuItem(R.id.action_blocked_users);
        assertTrue(StartHelper.runUntil(rooms, () -> StartHelper.texts(rooms).contains("Nessun utente bloccato")));
        assertFalse(StartHelper.texts(rooms).contains("Giulia Neri"));
    }

    @Test
    public void aNewChatListsTheCoachesOfTheUsersLeaguesToSearchAndOpens() throws Exception {
        ChatRoomsActivity rooms = openRooms("lucia@example.com", "lucia123");
        shadowOf(rooms).clickMenuItem(R.id.action_add);
        // The new-chat list gathers the coaches of every league the user is in.
        assertTrue(StartHelper.runUntil(rooms, () -> StartHelper.texts(rooms).containsAll(java.util.Arrays.asList("Giulia Neri", "Mario Rossi", "Paolo Verdi"))));
        // Mario coaches in one league and is second coach in the other.
        assertTrue(StartHelper.texts(rooms).contains("Lega degli Amici +1") || StartHelper.texts(rooms).contains("Lega del Lunedi +1"));

        ((SearchView) rooms.findViewById(R.id.searchView)).setQuery("ros", false);
        // setQuery with false filters without submitting, and idle lets the filter run.
        StartHelper.idle(rooms);
        assertTrue(StartHelper.texts(rooms).contains("Mario Rossi"));
        assertFalse(StartHelper.texts(rooms).contains("Paolo Verdi"));

        StartHelper.findRow(rooms.getWindow().getDecorView(), R.id.contentLayout, R.id.userLabel, "Mario Rossi").performClick();
        // Opening the chat may wait for an answer, so the test polls until an activity has
        // started.
        assertTrue(StartHelper.runUntil(rooms, () -> shadowOf(rooms).peekNextStartedActivity() != null));
        Intent chat = shadowOf(rooms).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("1", chat.getStringExtra("recipientId"));
        assertEquals("Mario Rossi", chat.getStringExtra("recipientName"));
    }

    /**
     * Fills the latest AlertDialog: its first EditText takes the email, the sibling at index 1 of
     * the same parent takes the confirmation, and the positive button submits.
     */
    private static void blockEmail(String email, String again) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) StartHelper.find(dialog.getWindow().getDecorView(), EditText.class)).setText(email);
        EditText confirm = (EditText) ((android.view.ViewGroup) StartHelper.find(dialog.getWindow().getDecorView(), EditText.class).getParent()).getChildAt(1);
        confirm.setText(again);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theOlderBlockedUsersSheetBlocksAnEmailTypedTwiceAndUnblocks() throws Exception {
        ChatRoomsActivity rooms = openRooms("mario@example.com", "mario123");
        new BlockedUsersSheet(rooms).show();
        assertTrue(StartHelper.runUntil(rooms, () -> StartHelper.texts(rooms).containsAll(java.util.Arrays.asList("Paolo Verdi", "paolo@example.com"))));

        rooms.findViewById(R.id.text_add_blocked_user).performClick();
        // The confirmation differs in one letter, so the form only shows a toast.
        blockEmail("lucia@example.com", "lucia@exemple.com");
        StartHelper.idle(rooms);
        assertEquals("Le email non combaciano", ShadowToast.getTextOfLatestToast());

        blockEmail("lucia@example.com", "lucia@example.com");
        // Matching emails add the user, and the list shows both their name and their email.
        assertTrue(StartHelper.runUntil(rooms, () -> StartHelper.texts(rooms).containsAll(java.util.Arrays.asList("Lucia Bianchi", "lucia@example.com"))));

        // up = 2: the delete layout sits two levels above the email text.
        rowOf(rooms.getWindow().getDecorView(), "paolo@example.com", 2).findViewById(R.id.layoutDelete).performClick();
        assertTrue(StartHelper.runUntil(rooms, () -> !StartHelper.texts(rooms).contains("paolo@example.com")));
        // Only the unblocked row is gone; the newly blocked user stays.
        assertTrue(StartHelper.texts(rooms).contains("lucia@example.com"));
    }
}
