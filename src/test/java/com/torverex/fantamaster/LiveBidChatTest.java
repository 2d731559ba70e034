/*
 * Drives the live auction's chat end to end under Robolectric, against chat and API servers
 * started locally for each test. Most tests follow the same path: sign a coach in, open the
 * league, build the auction screen with the live extra, wait for the room join to be logged, then
 * open the chat sheet from the action bar and work on its message list. The before method starts
 * the servers and grants the audio and media permissions. The after method logs out any open
 * session and stops the server, so no session carries from one test into the next. The tests cover
 * a mention between two coaches, voice upload, attachments with a missing field, recreation during
 * a recording, a signed-out upload, and a gallery picture opened in the viewer.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.linkedin.android.spyglass.ui.MentionsEditText;
import com.torverex.fantamaster.newBid.LeagueBidNewActivity;
import com.torverex.fantamaster.stories.StoryConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ApiStandIn;

/** The live auction's chat (LeagueBidNewActivity, opened from the host): room live_<league>, mentions, voice, pictures through the HTTP upload. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which trusts the chat server's certificate (StartHelper.startChatServer)
public class LiveBidChatTest {
    /**
     * The handle returned by the chat test's server startup, kept so the after method can stop it.
     */
    private ApiStandIn server;

    @Before
    public void startServers() throws Exception {
        // Reuses the chat test's startup, so these tests talk to the same chat and API servers as
        // that class.
        server = ChatActivityTest.startServersForChat();
        // Grants the first audio permission and the first two media permissions on the application
        // shadow before any screen opens, so the record and picture actions find them already
        // granted.
        shadowOf((android.app.Application) MyApplication.appContext).grantPermissions(StoryConstants.audioPermissions[0], StoryConstants.mediaPermissions[0], StoryConstants.mediaPermissions[1]);
    }

    @After
    public void stopServer() {
        // Logs out only when a session exists, so the upload test, which never signs in, skips the
        // logout.
        if (SessionManager.getInstance().isLoggedIn()) SessionManager.getInstance().logout(false);
        server.stop();
    }

    /** The live auction of Lega degli Amici, from the host, with its chat sheet opened from the action bar. */
    private static LeagueBidNewActivity openAuctionChat(String email, String password) throws Exception {
        // Returns only the activity; a test that has to drive the lifecycle itself calls
        // auctionChat to get the controller.
        return auctionChat(email, password).get();
    }

    /**
     * Signs in, opens the league, builds the auction screen with live set to the string "true",
     * waits for the join and opens the chat sheet, in that order.
     */
    private static ActivityController<LeagueBidNewActivity> auctionChat(String email, String password) throws Exception {
        // Clears the log buffer so the join check below sees only this screen's join line; the
        // mention test opens two screens in one test.
        ShadowLog.clear();
        ChatActivityTest.signIn(email, password);
        StartHelper.openLeague("Lega degli Amici");
        ActivityController<LeagueBidNewActivity> controller = Robolectric.buildActivity(LeagueBidNewActivity.class,
                new Intent(MyApplication.appContext, LeagueBidNewActivity.class).putExtra("live", "true")).setup();
        LeagueBidNewActivity bid = controller.get();
        // The app logs the room's join ("Chat": "Did join room"); only then does a message go out.
        assertTrue(StartHelper.runUntil(bid, () -> ShadowLog.getLogsForTag("Chat").stream().anyMatch(log -> log.msg.equals("Did join room"))));
        // Takes the first ActionMenuView in the window; the chat item has its own action view, so
        // the click goes to that view's image button rather than through the menu item.
        androidx.appcompat.widget.ActionMenuView bar = StartHelper.find(bid.getWindow().getDecorView(), androidx.appcompat.widget.ActionMenuView.class);
        bar.getMenu().findItem(R.id.action_chat).getActionView().findViewById(R.id.imageButton).performClick();
        // Runs the pending work so the chat sheet is laid out before callers look up the message
        // list and the input views.
        StartHelper.idle(bid);
        return controller;
    }

    /**
     * The chat sheet's message list; it can only be found once the sheet has been opened.
     */
    private static RecyclerView messages(Activity bid) {
        return bid.findViewById(R.id.chatView);
    }

    /** The message row whose text view (id) shows this text. */
    private static View row(Activity bid, int id, String text) {
        RecyclerView list = messages(bid);
        // Scans only the children that are currently attached, and returns null when none matches,
        // which callers poll on through runUntil.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(id);
            if (label != null && label.getText().toString().equals(text)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Taps the add button and clicks the given position in the dialog's list; in these tests
     * position 0 starts a voice recording and position 1 opens the gallery picker.
     */
    private static void share(LeagueBidNewActivity bid, int item) {
        bid.findViewById(R.id.btn_add).performClick();
        // The latest dialog is the one the add button just showed, and its list is the first
        // ListView found in its window.
        ListView items = StartHelper.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Passes the index as both the position and the id of the click.
        items.performItemClick(items.getChildAt(item), item, item);
    }

    @Test
    public void aMessageWithAMentionReachesTheOtherCoach() throws Exception {
        LeagueBidNewActivity mario = openAuctionChat("mario@example.com", "mario123");
        MentionsEditText input = mario.findViewById(R.id.et_message);
        // Typing "@Luc" and putting the cursor after its four characters starts the mention
        // lookup, and the suggestion list must then be visible.
        input.setText("@Luc");
        input.setSelection(4);
        StartHelper.idle(mario);
        RecyclerView suggestions = mario.findViewById(R.id.mentions_recycler);
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        // Choosing the first suggestion turns "@Luc" into the full mention, so only the text after
        // the mention is appended below.
        suggestions.getChildAt(0).performClick();
        // nanoTime makes the text unique, so a message left in the room by an earlier run cannot
        // match.
        String text = "@Lucia Bianchi rilanci? " + System.nanoTime();
        input.append(text.substring("@Lucia Bianchi".length()));
        mario.findViewById(R.id.btn_send).performClick();
        // Waits until the sender's own list shows the message before the second coach joins.
        assertTrue(StartHelper.runUntil(mario, () -> row(mario, R.id.text, text) != null));

        // The second coach opens the same auction, and so the same room, and must receive the
        // message.
        LeagueBidNewActivity lucia = openAuctionChat("lucia@example.com", "lucia123");
        assertTrue(StartHelper.runUntil(lucia, () -> row(lucia, R.id.text, text) != null));
        View received = row(lucia, R.id.text, text);
        // The sender's row is labelled with the first name only.
        assertEquals("Mario", ((TextView) received.findViewById(R.id.senderName)).getText().toString());
        Spanned shown = (Spanned) ((TextView) received.findViewById(R.id.text)).getText();
        StyleSpan[] bold = shown.getSpans(0, shown.length(), StyleSpan.class);
        // Exactly one StyleSpan, covering just the mention, is expected in the received text.
        assertEquals(1, bold.length);
        assertEquals("@Lucia Bianchi", shown.subSequence(shown.getSpanStart(bold[0]), shown.getSpanEnd(bold[0])).toString());
    }

    @Test
    public void aVoiceMessageIsUploadedAndShown() throws Exception {
        LeagueBidNewActivity mario = openAuctionChat("mario@example.com", "mario123");
        // Starts a recording; the recorder's file in the cache directory has a name starting with
        // "voice".
        share(mario, 0);
        StartHelper.idle(mario);
        // The recorder writes its file while the dialog shows; here the test writes it.
        byte[] voice = ("voce " + System.nanoTime()).getBytes();
        // Takes the first file found; the recreation test checks that starting a recording creates
        // exactly one.
        File[] recording = mario.getCacheDir().listFiles((dir, name) -> name.startsWith("voice"));
        // Overwrites it with unique bytes so the upload can be matched byte for byte in the
        // server's store.
        Files.write(recording[0].toPath(), voice);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A play button appears once the voice message's row is shown.
        assertTrue(StartHelper.runUntil(mario, () -> mario.findViewById(R.id.buttonPlay) != null));

        // The server's upload store holds the recording.
        try (java.util.stream.Stream<java.nio.file.Path> stored = Files.walk(new File("target/prosody").toPath())) {
            // Passes if any regular file under target/prosody has exactly the written bytes; a
            // file that can't be read counts as no match.
            assertTrue(stored.filter(Files::isRegularFile).anyMatch(file -> {
                try {
                    return java.util.Arrays.equals(Files.readAllBytes(file), voice);
                } catch (java.io.IOException e) {
                    return false;
                }
            }));
        }
    }

    @Test
    public void aVoiceMessageOrPictureMissingAFieldOfItsAttachmentShowsAsItsText() throws Exception {
        LeagueBidNewActivity mario = openAuctionChat("mario@example.com", "mario123");
        // As another client may send them: the voice message without its duration, the picture without its size.
        ContentValues voice = new ContentValues(), picture = new ContentValues();
        // The voice attachment has type, url and format but no duration; the picture below has no
        // size.
        voice.put("type", "audio");
        voice.put("url", "http://127.0.0.1/voce.m4a");
        voice.put("format", "m4a");
        picture.put("type", "image");
        picture.put("url", "http://127.0.0.1/campo.jpg");
        picture.put("format", "jpeg");
        // The screen's chat client is a private field, read by reflection so the messages can be
        // sent with hand-built attachments, without using the UI.
        java.lang.reflect.Field client = LeagueBidNewActivity.class.getDeclaredField("chatClient");
        client.setAccessible(true);
        String audio = "Audio " + System.nanoTime(), image = "Immagine " + System.nanoTime();
        ((ChatManager) client.get(mario)).sendRoomMessage(audio, null, null, null, Arrays.asList(voice));
        ((ChatManager) client.get(mario)).sendRoomMessage(image, null, null, null, Arrays.asList(picture));
        // Both messages must still appear as rows whose text view shows the message body.
        assertTrue(StartHelper.runUntil(mario, () -> row(mario, R.id.text, audio) != null && row(mario, R.id.text, image) != null));
    }

    @Test
    public void aScreenRecreatedWhileRecordingDiscardsTheRecordingAndComesBackWithoutTheRecorder() throws Exception {
        // Keeps the controller, because this test drives the pause, save and destroy steps itself.
        ActivityController<LeagueBidNewActivity> controller = auctionChat("mario@example.com", "mario123");
        share(controller.get(), 0);
        StartHelper.idle(controller.get());
        // Starting the recording leaves exactly one voice file in the cache.
        assertEquals(1, controller.get().getCacheDir().listFiles((dir, name) -> name.startsWith("voice")).length);

        // Recreated as before Android 9, which saves the state before onStop: the recorder is in it.
        Bundle state = new Bundle();
        // Saves the state after pause and before stop, then destroys the screen, with the recorder
        // still open.
        controller.pause().saveInstanceState(state).stop().destroy();
        // Rebuilt from the same intent, with the saved bundle given to create,
        // restoreInstanceState and postCreate.
        ActivityController<LeagueBidNewActivity> recreated = Robolectric.buildActivity(LeagueBidNewActivity.class, controller.getIntent())
                .create(state).start().restoreInstanceState(state).postCreate(state).resume().visible();
        LeagueBidNewActivity again = recreated.get();
        StartHelper.idle(again);
        // The recreated screen has its list view again.
        assertNotNull(again.findViewById(R.id.list));
        // No fragment with the tag "Alert" comes back, so the recorder dialog is not restored.
        assertNull(again.getSupportFragmentManager().findFragmentByTag("Alert"));
        // The discarded recording's file is gone from the cache.
        assertEquals(0, again.getCacheDir().listFiles((dir, name) -> name.startsWith("voice")).length);
        // Closed, so that its chat, still joining, doesn't answer for the next screen's.
        recreated.pause().stop().destroy();
    }

    @Test
    public void anUploadSignedOutFailsBeforeAnyRequest() {
        // Collects the outcome of either callback, so the assertion shows which one ran and that
        // it ran before uploadFile returned.
        List<String> errors = new ArrayList<>();
        // A new manager with no sign-in in this test uploads one byte as image/jpeg.
        new ChatManager().uploadFile(new byte[1], "image/jpeg", 1, new ChatManager.UploadCallback() {
            @Override
            public void onSuccess(String mediaUrl) {
                errors.add("uploaded");
            }

            @Override
            public void onFailure(Exception exception) {
                errors.add(exception.getMessage());
            }
        });
        // The list must already hold only the failure's message when the call returns, so
        // onSuccess never ran.
        assertEquals(Arrays.asList("Utente non autenticato"), errors);
    }

    @Test
    public void aPictureFromTheGalleryIsUploadedAndOpensInTheViewer() throws Exception {
        // Writes an 800 by 600 green JPEG at quality 90 into the app's cache, to be returned as
        // the gallery pick.
        File picture = new File(MyApplication.appContext.getCacheDir(), "campo.jpg");
        Bitmap green = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.rgb(30, 140, 60));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            green.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        LeagueBidNewActivity mario = openAuctionChat("mario@example.com", "mario123");
        share(mario, 1);
        Intent pick = shadowOf(mario).getNextStartedActivityForResult().intent;
        // Item 1 must start a picker for a result with ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Hands back the file's URI as the picker's result, as the gallery would.
        shadowOf(mario).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The picture's row appears once the upload finishes and the message is shown.
        assertTrue(StartHelper.runUntil(mario, () -> mario.findViewById(R.id.chat_image) != null));

        mario.findViewById(R.id.chat_image).performClick();
        Intent viewer = shadowOf(mario).getNextStartedActivity();
        assertEquals(ChatImageActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives the uploaded file's URL in the "picture" extra.
        String url = viewer.getStringExtra("picture");
        try (InputStream in = new URL(url).openStream()) {
            // Downloads the file from the server and checks the JPEG start-of-image marker, 0xFF
            // 0xD8, in its first two bytes.
            byte[] jpeg = in.readAllBytes();
            assertEquals(0xFF, jpeg[0] & 0xFF);
            assertEquals(0xD8, jpeg[1] & 0xFF);
        }
        // Builds the viewer from the same intent; it must not finish itself and must load a
        // drawable into its image view.
        ChatImageActivity image = Robolectric.buildActivity(ChatImageActivity.class, viewer).setup().get();
        assertFalse(image.isFinishing());
        assertTrue(StartHelper.runUntil(image, () -> ((android.widget.ImageView) image.findViewById(R.id.image)).getDrawable() != null));
    }
}
