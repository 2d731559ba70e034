/*
 * Drives the poll screens end to end under Robolectric, against the server the StandIn rule
 * supplies. It covers three screens: the list reached from the home's menu, a single poll opened
 * by tapping its row, and the creator opened from the list's create button. openPolls and openPoll
 * are the shared entry steps. Each waits for text on screen before handing back the activity, so
 * later taps never hit a screen that is still loading. Results are carried back by hand: a
 * finished child's result code and intent are given to the list through receiveResult, and only
 * then does the list show a deleted or newly created poll.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torverex.fantamaster.ballottaggi.BallottaggiActivity;
import com.torverex.fantamaster.ballottaggi.BallottaggioActivity;
import com.torverex.fantamaster.ballottaggi.BallottaggioCreatorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Polls (ballottaggi): the list from the home's menu, a poll with its boost, share and delete, a new poll. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PollsTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    private static BallottaggiActivity openPolls() throws Exception {
        BallottaggiActivity polls = StartHelper.fromHome(R.id.menuDoubtsLayout, BallottaggiActivity.class);
        // The first fixture poll's question appearing is the sign that the list's first load has
        // finished.
        assertTrue(StartHelper.runUntil(polls, () -> StartHelper.texts(polls).contains("Chi schiero in attacco?")));
        return polls;
    }

    private static BallottaggioActivity openPoll(BallottaggiActivity polls, String question) throws Exception {
        // The row is found by its question text inside pollsList, and the click goes to the row's
        // layoutContainer rather than to the text view itself.
        StartHelper.findRow(polls.findViewById(R.id.pollsList), R.id.layoutContainer, R.id.textQuestion, question).performClick();
        // The activity the click started is taken from the list with StartHelper.next; waiting for
        // the question text makes sure the poll's data has loaded before anything is asserted.
        BallottaggioActivity poll = StartHelper.next(polls, BallottaggioActivity.class);
        assertTrue(StartHelper.runUntil(poll, () -> StartHelper.texts(poll).contains(question)));
        return poll;
    }

    @Test
    public void thePollsListShowsEachPollAndReloadsOnRefresh() throws Exception {
        BallottaggiActivity polls = openPolls();
        assertTrue(StartHelper.shows(polls, "Scambio Greco per Neri?", "Scade domani", "Scaduto"));

        // Someone else's poll arrives; pulling the list down reloads it.
        java.util.concurrent.atomic.AtomicBoolean sent = new java.util.concurrent.atomic.AtomicBoolean();
        // The poll is created straight through ApiClient, as another user would, so the open list
        // knows nothing of it until it reloads; the handler sets the flag only on success.
        ApiClient.createPoll("lineup", "Chi in porta?", false, false, 1, "Rossi,Gallo", "", new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, org.json.JSONObject response) {
                sent.set(true);
            }
        });
        // Waiting for the flag lets the create request finish on the server before the refresh
        // asks for the list again.
        assertTrue(StartHelper.runUntil(polls, sent::get));
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = polls.findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout keeps its listener in the private field mListener; reading it by
        // reflection and calling onRefresh runs the same reload a pull-down gesture would, without
        // simulating touches, and depends on the field keeping that name.
        java.lang.reflect.Field listener = refresh.getClass().getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The new question on screen proves that the refresh fetched the list again instead of
        // reusing the first load.
        assertTrue(StartHelper.runUntil(polls, () -> StartHelper.texts(polls).contains("Chi in porta?")));
    }

    @Test
    public void aPollIsBoostedAfterTheVideoAndDeletedFromTheList() throws Exception {
        BallottaggiActivity polls = openPolls();
        BallottaggioActivity poll = openPoll(polls, "Chi schiero in attacco?");

        // Share: the poll's picture goes to the chooser.
        StartHelper.allowSharing();
        // Sharing is enabled through StartHelper.allowSharing before the menu click; the started
        // chooser must wrap an EXTRA_INTENT whose type is image/png, the poll's picture.
        shadowOf(poll).clickMenuItem(R.id.action_ballottaggio_share);
        android.content.Intent chooser = StartHelper.nextIntent(poll);
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/png", ((android.content.Intent) chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT)).getType());

        // Boost: the sheet's button plays the rewarded video (never filled here), then the poll is boosted.
        assertTrue(StartHelper.shows(poll, "3 voti", "66%", "33%"));
        // With "3 voti", the 66% and 33% fit two votes and one vote with the fraction dropped (2/3
        // is 66.7%). buttonBoost opens the sheet and buttonLogin is the sheet's button that starts
        // the video; the success toast shows the boost went through.
        poll.findViewById(R.id.buttonBoost).performClick();
        poll.findViewById(R.id.buttonLogin).performClick();
        assertTrue(StartHelper.runUntil(poll, () -> "Operazione avvenuta con successo!".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));

        // Delete goes ahead only through the positive button of the confirmation AlertDialog.
        shadowOf(poll).clickMenuItem(R.id.action_ballottaggio_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The poll finishes itself with RESULT_OK, and the list sees that result only once
        // receiveResult delivers it.
        assertTrue(StartHelper.runUntil(poll, poll::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(poll).getResultCode());
        shadowOf(polls).receiveResult(poll.getIntent(), Activity.RESULT_OK, shadowOf(poll).getResultIntent());
        // The deleted poll disappears while the other fixture poll stays, so the list reloads
        // rather than emptying itself.
        assertTrue(StartHelper.runUntil(polls, () -> !StartHelper.texts(polls).contains("Chi schiero in attacco?")));
        assertTrue(StartHelper.texts(polls).contains("Scambio Greco per Neri?"));
    }

    @Test
    public void aPollMadeFromTheLineupsShortcutShowsInTheListWithItsQuestion() throws Exception {
        // As the lineup's player sheet opens the polls: a lineup doubt to create.
        android.content.Intent fromLineup = new android.content.Intent(MyApplication.appContext, BallottaggiActivity.class)
                .putExtra("createType", com.torverex.fantamaster.ballottaggi.BallottaggioType.formazione);
        // The createType extra set to formazione is what the lineup's player sheet passes; the
        // list is built straight from that intent, not reached from the home.
        BallottaggiActivity polls = Robolectric.buildActivity(BallottaggiActivity.class, fromLineup).setup().get();
        assertTrue(StartHelper.runUntil(polls, () -> StartHelper.texts(polls).contains("Chi schiero in attacco?")));
        polls.findViewById(R.id.createButton).performClick();
        BallottaggioCreatorActivity creator = StartHelper.next(polls, BallottaggioCreatorActivity.class);
        // The add-player layout turning visible marks the creator as ready for its player slots.
        assertTrue(StartHelper.runUntil(creator, () -> creator.findViewById(R.id.layoutAddPlayer).getVisibility() == View.VISIBLE));

        // Two slots exist from the start; textAddPlayer adds the third before the third pick.
        pickPlayer(creator, 0, "Rossetti");
        pickPlayer(creator, 1, "Galli");
        creator.findViewById(R.id.textAddPlayer).performClick();
        pickPlayer(creator, 2, "Marino");
        // One tap on plus moves the quantity to 2 once three players are in.
        creator.findViewById(R.id.buttonPlus).performClick();
        assertEquals("2", ((TextView) creator.findViewById(R.id.textQuantity)).getText().toString());
        TextView question = creator.findViewById(R.id.textQuestion);
        question.setText("Chi schiero in difesa?");
        // The question is closed with the keyboard's done action, as a user would, before the
        // create menu item is clicked.
        question.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        shadowOf(creator).clickMenuItem(R.id.action_ballottaggio_create);
        // Waiting for isFinishing after buttonBack makes sure the creator's result is set before
        // it is forwarded to the list.
        creator.findViewById(R.id.buttonBack).performClick();
        assertTrue(StartHelper.runUntil(creator, creator::isFinishing));

        shadowOf(polls).receiveResult(creator.getIntent(), Activity.RESULT_OK, shadowOf(creator).getResultIntent());
        assertTrue(StartHelper.runUntil(polls, () -> StartHelper.texts(polls).contains("Chi schiero in difesa?")));
        // "0 voti  •", with its two spaces, is the vote line of a poll nobody has voted in.
        assertTrue(StartHelper.texts(polls).contains("0 voti  •"));
        // The opened poll lists the three picks in upper case.
        assertTrue(StartHelper.shows(openPoll(polls, "Chi schiero in difesa?"), "ROSSETTI", "GALLI", "MARINO"));
    }

    @Test
    public void aLineupPollLeftWithOnePlayerAsksForOneChoice() throws Exception {
        android.content.Intent fromLineup = new android.content.Intent(MyApplication.appContext, BallottaggiActivity.class)
                .putExtra("createType", com.torverex.fantamaster.ballottaggi.BallottaggioType.formazione);
        BallottaggiActivity polls = Robolectric.buildActivity(BallottaggiActivity.class, fromLineup).setup().get();
        assertTrue(StartHelper.runUntil(polls, () -> StartHelper.texts(polls).contains("Chi schiero in attacco?")));
        polls.findViewById(R.id.createButton).performClick();
        BallottaggioCreatorActivity creator = StartHelper.next(polls, BallottaggioCreatorActivity.class);
        assertTrue(StartHelper.runUntil(creator, () -> creator.findViewById(R.id.layoutAddPlayer).getVisibility() == View.VISIBLE));

        pickPlayer(creator, 0, "Rossetti");
        pickPlayer(creator, 1, "Galli");
        android.view.ViewGroup slots = creator.findViewById(R.id.layoutPlayers);
        // Deleting the second slot removes that row; idle lets the removal and the quantity update
        // run, so one player left reads quantity 1.
        slots.getChildAt(1).findViewById(R.id.deleteImage).performClick();
        StartHelper.idle(creator);
        assertEquals(1, slots.getChildCount());
        assertEquals("1", ((TextView) creator.findViewById(R.id.textQuantity)).getText().toString());
    }

    /** Types the start of a name in a player slot and picks the first suggestion. */
    private static void pickPlayer(BallottaggioCreatorActivity creator, int slot, String name) {
        // Slots count the creator's player rows from 0, so the slot has to exist before a pick is
        // made in it.
        android.view.ViewGroup slots = creator.findViewById(R.id.layoutPlayers);
        android.widget.AutoCompleteTextView input = slots.getChildAt(slot).findViewById(R.id.textPlayer);
        // Only the first three letters are typed, e.g. a seven-letter name sends three, enough for
        // the adapter to filter; idle lets the filtering finish.
        input.setText(name.substring(0, 3));
        StartHelper.idle(creator);
        // The dropdown never shows here, so a throwaway ListView is given the input's adapter and
        // passed to the item click listener directly; position 0 picks the first suggestion.
        android.widget.ListView suggestions = new android.widget.ListView(creator);
        suggestions.setAdapter(input.getAdapter());
        input.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        StartHelper.idle(creator);
    }
}
