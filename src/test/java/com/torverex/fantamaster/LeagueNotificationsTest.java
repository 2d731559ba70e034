/*
 * Robolectric tests of the league notifications screen, opened from the hub's "Notifiche" entry
 * after StartHelper signs in. Each test waits for the list to load and acts on rows found by their
 * text. It then starts another instance of the screen, so the checks read what was stored and not
 * only what was drawn. The first test covers taps, the read toggle and a delete; the second covers
 * the menu's mark-all and delete-all.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The league's notifications from the hub: each click's screen, read and unread, delete, and the menu's all-at-once actions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LeagueNotificationsTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /**
     * Reads the mark-read label of the row holding this text. The label names the action the row
     * offers, so "Segna come non letta" means the row counts as read.
     */
    private static String readLabel(LeagueNotificationsActivity screen, String text) {
        return ((TextView) StartHelper.item(screen, text).findViewById(R.id.markReadLabel)).getText().toString();
    }

    /** Taps the notification and answers the screen it opened. */
    private static Intent open(LeagueNotificationsActivity screen, String text) {
        StartHelper.item(screen, text).findViewById(R.id.cell_wrapper).performClick();
        // getNextStartedActivity takes the next queued intent off Robolectric's list, so each call
        // sees only what this click started, or null when it started nothing.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void aTapOpensWhatItsClickSaysAndMarksItRead() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        LeagueNotificationsActivity screen = StartHelper.start(LeagueNotificationsActivity.class, StartHelper.tapAndFollow(hub, "Notifiche"));
        // The exchange row's arrival marks the list as loaded; before then, rows looked up by text
        // are not there.
        assertTrue(StartHelper.runUntil(screen, () -> StartHelper.texts(screen).contains("Nuova proposta di scambio")));

        Intent chat = open(screen, "Nuovo messaggio nella chat della lega");
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("league_1", chat.getStringExtra("roomId"));
        Intent bids = open(screen, "Nuova offerta all'asta");
        assertEquals(LeagueTransfersActivity.class.getName(), bids.getComponent().getClassName());
        assertEquals("ASTA", bids.getStringExtra("type"));
        assertEquals("BUSTA CHIUSA", open(screen, "Buste chiuse aperte").getStringExtra("type"));
        assertEquals(LeagueExchangesActivity.class.getName(), open(screen, "Nuova proposta di scambio").getComponent().getClassName());
        // Tapping the auction row also marked it read, which shows as its label flipping to the
        // unread wording.
        assertTrue(StartHelper.runUntil(screen, () -> readLabel(screen, "Nuova offerta all'asta").equals("Segna come non letta")));

        // A notification without a click opens nothing; its swipe actions mark it and delete another.
        assertEquals(null, open(screen, "Lucia Bianchi ha inserito la formazione"));
        // The formation row was never opened, so this click turns it read. The chat row was read
        // by its tap, so the next click turns it unread again, as the reopened screen shows.
        StartHelper.item(screen, "Lucia Bianchi ha inserito la formazione").findViewById(R.id.markReadButton).performClick();
        StartHelper.item(screen, "Nuovo messaggio nella chat della lega").findViewById(R.id.markReadButton).performClick();
        StartHelper.item(screen, "Buste chiuse aperte").findViewById(R.id.deleteButton).performClick();
        assertTrue(StartHelper.runUntil(screen, () -> !StartHelper.texts(screen).contains("Buste chiuse aperte")));

        // A new instance loads the list afresh, so its labels and rows reflect what the earlier
        // clicks stored.
        LeagueNotificationsActivity again = StartHelper.start(LeagueNotificationsActivity.class, new Intent(hub, LeagueNotificationsActivity.class));
        assertTrue(StartHelper.runUntil(again, () -> StartHelper.texts(again).contains("Nuova proposta di scambio")));
        assertFalse(StartHelper.texts(again).contains("Buste chiuse aperte"));
        assertEquals("Segna come non letta", readLabel(again, "Lucia Bianchi ha inserito la formazione"));
        assertEquals("Segna come letta", readLabel(again, "Nuovo messaggio nella chat della lega"));
        assertEquals("Segna come non letta", readLabel(again, "Nuova proposta di scambio"));
    }

    @Test
    public void allAreMarkedReadThenAllDeleted() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        LeagueNotificationsActivity screen = StartHelper.start(LeagueNotificationsActivity.class, StartHelper.tapAndFollow(hub, "Notifiche"));
        assertTrue(StartHelper.runUntil(screen, () -> StartHelper.texts(screen).contains("Nuova proposta di scambio")));
        // clickMenuItem fires the options item directly; nothing changes until the confirmation
        // dialog's positive button is pressed.
        shadowOf(screen).clickMenuItem(R.id.action_mark_read_all);
        StartHelper.answer(DialogInterface.BUTTON_POSITIVE);

        LeagueNotificationsActivity again = StartHelper.start(LeagueNotificationsActivity.class, new Intent(hub, LeagueNotificationsActivity.class));
        assertTrue(StartHelper.runUntil(again, () -> StartHelper.texts(again).contains("Nuova proposta di scambio")));
        // Once all rows are marked read, no view of the reopened screen may carry the
        // notificationReadIcon id.
        for (View unread : StartHelper.views(again.getWindow().getDecorView(), View.class)) assertFalse(unread.getId() == R.id.notificationReadIcon);
        shadowOf(again).clickMenuItem(R.id.action_delete_all);
        StartHelper.answer(DialogInterface.BUTTON_POSITIVE);
        // Delete-all leaves the empty-state message. A further instance shows it too, so the empty
        // list was stored.
        assertTrue(StartHelper.runUntil(again, () -> StartHelper.texts(again).contains("Al momento non ci sono notifiche")));

        LeagueNotificationsActivity emptied = StartHelper.start(LeagueNotificationsActivity.class, new Intent(hub, LeagueNotificationsActivity.class));
        assertTrue(StartHelper.runUntil(emptied, () -> StartHelper.texts(emptied).contains("Al momento non ci sono notifiche")));
    }
}
