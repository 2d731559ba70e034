/*
 * Covers the league's stories end to end under Robolectric. hub signs in and opens the league hub,
 * and view turns the hub's tap on a story into a built viewer activity, because Robolectric
 * records started intents instead of launching them. Camera, editor and viewer results are fed
 * back by hand with receiveResult, each using the exact intent the hub started, so the hub matches
 * the result to its request. Touch helpers send raw MotionEvents straight to the viewer's
 * onTouchEvent, with timestamps that decide between tap, hold and swipe. Editor output is read
 * from the result intent's "overlays" extra, a list of string maps, one per overlay in the order
 * the overlays were added.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.torverex.fantamaster.stories.CameraPreviewMainActivity;
import com.torverex.fantamaster.stories.StickerView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The league's stories: the hub's list and new story, the story viewer, and the story editors. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoriesTest {
    /**
     * Each test runs against this rule's server; the video test builds its file URL from the
     * server's port.
     */
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /**
     * Runs before each test. Both stubs are global to the Robolectric environment, so they must be
     * set before any screen tries to play or share media.
     */
    @Before
    public void setUp() throws Exception {
        // The device plays every video story: five seconds long, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The camera writes where the hub asks, through the FileProvider; sharing needs the storage.
        StartHelper.allowSharing();
    }

    /** Mario's hub of the Lega degli Amici, with its stories shown. */
    @Test
    public void aPhotoTakenWhileTheHubWasRecreatedOpensTheEditor() throws Exception {
        // The hub is returned only after a story label has shown, so taps on the new story button
        // find a loaded screen.
        LeagueActivity hub = hub();
        StartHelper.tap(hub.getWindow().getDecorView(), "Nuova storia");
        StartHelper.pick("Foto");
        Intent camera = shadowOf(hub).getNextStartedActivity();
        // The hub's saved state is captured while the camera is still open, as the system does
        // before it may destroy the activity.
        android.os.Bundle state = new android.os.Bundle();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(hub, state);
        // A new hub instance built from the same intent and the saved bundle receives the camera's
        // result below. It can open the editor only if the photo's output path survived in that
        // state.
        LeagueActivity again = Robolectric.buildActivity(LeagueActivity.class, hub.getIntent()).setup(state).get();
        shadowOf(again).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // The editor's photo path must end with the same file name the first instance handed to
        // the camera.
        assertTrue(shadowOf(again).getNextStartedActivity().getStringExtra("photoURI").endsWith(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment()));
    }

    private static LeagueActivity hub() throws InterruptedException {
        // Signs in, opens the named league and waits for a story from another member, which shows
        // the story strip has loaded.
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "Lega degli Amici");
        assertTrue(StartHelper.runUntil(hub, () -> StartHelper.texts(hub).contains("Storia di Lucia Bianchi")));
        return hub;
    }

    private static long stories(Activity hub, String name) {
        // Exact equality, so a label for a longer name that starts the same way is not counted.
        // The count rises by one for each story by that author.
        return StartHelper.texts(hub).stream().filter(("Storia di " + name)::equals).count();
    }

    /** The viewer the hub opens on a story. */
    private static PreviewMediaActivity view(LeagueActivity hub, String story) throws InterruptedException {
        // Waits for the label before tapping, since taps on text that has not yet shown would find
        // nothing.
        assertTrue(StartHelper.runUntil(hub, () -> StartHelper.texts(hub).contains(story)));
        StartHelper.tap(hub.getWindow().getDecorView(), story);
        // Built from the intent the hub recorded, so the viewer gets the same extras it would get
        // on a device.
        return Robolectric.buildActivity(PreviewMediaActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
    }

    private static String likes(Activity viewer) {
        // Read as text, so callers compare counts as strings, such as "1" and "2".
        return ((TextView) viewer.findViewById(R.id.likes_count)).getText().toString();
    }

    private static void touch(Activity viewer, int action, float x, float y, long time) {
        // Down time is 0 and meta state is 0. Only the event time tells the viewer how long a
        // press lasted, and the event skips view dispatch entirely.
        viewer.onTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    /** A tap: in the left quarter of the screen it goes back, else forward. */
    private static void tap(Activity viewer, float x) {
        // Down and up 50 ms apart at the same point is short enough to count as a tap, not a hold
        // or a swipe. The y of 900 lies in the middle of the screen.
        long now = SystemClock.uptimeMillis();
        touch(viewer, MotionEvent.ACTION_DOWN, x, 900, now);
        touch(viewer, MotionEvent.ACTION_UP, x, 900, now + 50);
    }

    @Test
    public void theViewerLikesPausesMovesOpensTheSwipeLinkReportsAndDeletes() throws Exception {
        LeagueActivity hub = hub();
        PreviewMediaActivity viewer = view(hub, "Storia di Lucia Bianchi");
        assertTrue(StartHelper.runUntil(viewer, () -> StartHelper.texts(viewer).containsAll(List.of("Lucia Bianchi", "Forza Bianchi!", "Leggi"))));
        // The seeded story starts with one like; tapping the like button must raise the shown
        // count to two.
        assertEquals("1", likes(viewer));
        viewer.findViewById(R.id.like_button).performClick();
        assertTrue(StartHelper.runUntil(viewer, () -> likes(viewer).equals("2")));

        // A swipe up from the lower half opens the story's link.
        long now = SystemClock.uptimeMillis();
        // The finger travels from y 1500 to 900 within 60 ms, upward and fast, which the viewer
        // reads as a swipe and not a tap.
        touch(viewer, MotionEvent.ACTION_DOWN, 500, 1500, now);
        touch(viewer, MotionEvent.ACTION_MOVE, 500, 1200, now + 30);
        touch(viewer, MotionEvent.ACTION_UP, 500, 900, now + 60);
        // The swipe starts an activity whose data is the story's link.
        assertEquals("https://www.sportnews.example/galli", shadowOf(viewer).getNextStartedActivity().getDataString());

        // Held down, the story waits; let go, it runs its ten seconds and the next one shows.
        touch(viewer, MotionEvent.ACTION_DOWN, 500, 900, SystemClock.uptimeMillis());
        // Fifteen seconds is longer than a story's ten, yet the same author still shows, so
        // holding pauses the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(StartHelper.texts(viewer).contains("Lucia Bianchi"));
        touch(viewer, MotionEvent.ACTION_UP, 500, 900, SystemClock.uptimeMillis());
        // After release, eleven seconds covers the story's full ten and moves to the next story.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(StartHelper.runUntil(viewer, () -> StartHelper.texts(viewer).contains("Chi ci ferma?")));
        // x 5 lies in the left quarter, so this tap goes back to the first story; the tap at x 900
        // then goes forward to the next author.
        tap(viewer, 5);
        assertTrue(StartHelper.runUntil(viewer, () -> StartHelper.texts(viewer).contains("Forza Bianchi!")));
        tap(viewer, 900);
        assertTrue(StartHelper.runUntil(viewer, () -> StartHelper.texts(viewer).contains("Mario Rossi")));

        viewer.findViewById(R.id.threeDots).performClick();
        StartHelper.pick("Segnala");
        // Reporting gives only a toast, so the viewer stays on the same story for the delete
        // below.
        assertTrue(StartHelper.runUntil(viewer, () -> "Storia segnalata con successo".equals(ShadowToast.getTextOfLatestToast())));
        // Mario's own story can go.
        viewer.findViewById(R.id.threeDots).performClick();
        StartHelper.pick("Elimina");
        // Deleting the signed-in user's story moves the viewer on to another author's story.
        assertTrue(StartHelper.runUntil(viewer, () -> StartHelper.texts(viewer).contains("Paolo Verdi")));

        LeagueActivity again = Robolectric.buildActivity(LeagueActivity.class, hub.getIntent()).setup().get();
        // A fresh hub reads the stories again: one from the other author, none from the deleted
        // one.
        assertTrue(StartHelper.runUntil(again, () -> stories(again, "Paolo Verdi") == 1 && stories(again, "Mario Rossi") == 0));
        PreviewMediaActivity reopened = view(again, "Storia di Lucia Bianchi");
        // The like given earlier is stored, so a newly opened viewer shows two again.
        assertTrue(StartHelper.runUntil(reopened, () -> likes(reopened).equals("2")));
    }

    /** The intent the share chooser offers after tapping "Altro". */
    private static Intent shareElsewhere(Activity viewer) throws InterruptedException {
        // The share sheet is a ListDialog. Waiting for it ensures "Altro" is picked from the sheet
        // and not from an earlier dialog.
        assertTrue(StartHelper.runUntil(viewer, () -> ShadowDialog.getLatestDialog() instanceof dialogs.ListDialog));
        StartHelper.pick("Altro");
        // The started intent is the system chooser, and the content to share is wrapped inside it
        // as EXTRA_INTENT.
        return shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    @Config(shadows = TestVideo.EndOfTrack.class)
    public void aStoryIsSharedWithTheLogoAVideoThroughTheComposer() throws Exception {
        // Without the media permission the video share would not go through.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        LeagueActivity hub = hub();
        PreviewMediaActivity viewer = view(hub, "Storia di Paolo Verdi");
        // The video comes into the cache as it plays; the device reads it as a five-second video.
        String video = "http://127.0.0.1:" + standIn.server.port() + "/files/videos/parata.mp4";
        assertTrue(StartHelper.runUntil(viewer, () -> MyApplication.getProxy(viewer).getProxyUrl(video).startsWith("file:")));
        // The cached file is opened as a video so the share below finds a readable five-second
        // file.
        TestVideo.read(new File(URI.create(MyApplication.getProxy(viewer).getProxyUrl(video)).getPath()), 5);
        viewer.findViewById(R.id.share_button).performClick();
        Intent sent = shareElsewhere(viewer);
        assertEquals("video/*", sent.getType());
        // The shared video is a copy in the viewer's cache dir, found by the stream URI's last
        // path segment, and it must not be empty.
        assertTrue(new File(viewer.getCacheDir(), ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment()).length() > 0);

        // Going back lands on the photo story, whose share differs from the video's.
        tap(viewer, 5);
        assertTrue(StartHelper.runUntil(viewer, () -> StartHelper.texts(viewer).contains("Chi ci ferma?")));
        // getLatestDialog keeps returning the share sheet from the video share, so without this
        // reset the wait in shareElsewhere would pass before the new sheet opened.
        ShadowDialog.reset();
        viewer.findViewById(R.id.share_button).performClick();
        sent = shareElsewhere(viewer);
        assertEquals("image/jpeg", sent.getType());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void theHubListsTheStoriesOpensThemAndPostsANewPhotoStory() throws Exception {
        LeagueActivity hub = hub();
        // The seeded league has one story from each of these two authors.
        assertTrue(StartHelper.runUntil(hub, () -> stories(hub, "Lucia Bianchi") == 1 && stories(hub, "Mario Rossi") == 1));
        StartHelper.tap(hub.getWindow().getDecorView(), "Storia di Mario Rossi");
        Intent viewer = shadowOf(hub).getNextStartedActivity();
        assertEquals(PreviewMediaActivity.class.getName(), viewer.getComponent().getClassName());
        // Position 1 is the tapped story's index within the array of three passed in "stories", so
        // the viewer can move back and forward from there.
        assertEquals(1, viewer.getIntExtra("position", -1));
        assertEquals(1, viewer.getLongExtra("leagueID", 0));
        assertEquals(3, new JSONArray(viewer.getStringExtra("stories")).length());

        StartHelper.tap(hub.getWindow().getDecorView(), "Nuova storia");
        StartHelper.pick("Foto");
        // The camera writes the photo where the hub asks.
        Intent camera = shadowOf(hub).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera's output URI maps through the FileProvider into the hub's cache dir, so the
        // photo is written to that file by its last path segment.
        File photo = new File(hub.getCacheDir(), ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        Bitmap picture = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(21, 101, 192));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A solid 300 by 400 JPEG, so the size can be checked later once the story is read
            // back after upload.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data: the hub must use the output path it chose, not anything the
        // camera returns.
        shadowOf(hub).receiveResult(camera, Activity.RESULT_OK, new Intent());

        Intent editing = shadowOf(hub).getNextStartedActivity();
        // The editor is handed the plain file path of the photo the camera wrote.
        assertEquals(photo.getPath(), editing.getStringExtra("photoURI"));
        CameraPreviewMainActivity editor = Robolectric.buildActivity(CameraPreviewMainActivity.class, editing).setup().get();
        editor.findViewById(R.id.send_button).performClick();
        // The editor's own result intent is passed to the hub as the answer to the exact intent
        // the hub started.
        shadowOf(hub).receiveResult(editing, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // Two stories by the signed-in user mean the upload finished, and the new story button
        // shows again after posting.
        assertTrue(StartHelper.runUntil(hub, () -> stories(hub, "Mario Rossi") == 2 && StartHelper.texts(hub).contains("Nuova storia")));

        // The new story is the last; its photo comes back from where it was uploaded.
        StartHelper.tap(hub.getWindow().getDecorView(), "Storia di Lucia Bianchi");
        // The existing stories occupy indexes 0 to 2, so index 3 picks the newly posted story, the
        // last.
        Intent opened = shadowOf(hub).getNextStartedActivity().putExtra("position", 3);
        PreviewMediaActivity story = Robolectric.buildActivity(PreviewMediaActivity.class, opened).setup().get();
        ImageView photoShown = story.findViewById(R.id.image_preview_view);
        // The photo (300x400) in place of the loading placeholder.
        assertTrue(StartHelper.runUntil(story, () -> photoShown.getDrawable().getIntrinsicWidth() == 300 && photoShown.getDrawable().getIntrinsicHeight() == 400));
        assertTrue(StartHelper.texts(story).contains("Mario Rossi"));
    }

    private static List<Map<String, String>> overlays(Activity editor) {
        // An unchecked cast of the Serializable extra, so a wrong element type would only fail
        // when a map is read.
        return (List<Map<String, String>>) shadowOf(editor).getResultIntent().getSerializableExtra("overlays");
    }

    private static List<String> types(Activity editor) {
        List<String> types = new ArrayList<>();
        // One overlay_type per overlay, in the order the editor wrote them.
        for (Map<String, String> overlay : overlays(editor)) types.add(overlay.get("overlay_type"));
        return types;
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void aTextStoryWithAColourAndAMentionIsWrittenAndPosted() throws Exception {
        LeagueActivity hub = hub();
        StartHelper.tap(hub.getWindow().getDecorView(), "Nuova storia");
        StartHelper.pick("Testo");
        Intent editing = shadowOf(hub).getNextStartedActivity();
        CameraPreviewMainActivity editor = Robolectric.buildActivity(CameraPreviewMainActivity.class, editing).setup().get();

        StartHelper.tap(editor.getWindow().getDecorView(), "Testo");
        StartHelper.idle(editor);
        // The text editor opens as a DialogFragment tagged "dialog", and its controls are reached
        // through that fragment's view.
        View dialog = ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        EditText text = dialog.findViewById(R.id.editText);
        // Typing "@" and a partial name makes the mention list appear, matching teams of the
        // league.
        text.append("Forza @Bia");
        StartHelper.idle(editor);
        RecyclerView suggestions = dialog.findViewById(R.id.mentionsRecycler);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.linearMentions).getVisibility());
        // Laying out first gives the RecyclerView children, without which getChildAt(0) would
        // return null.
        StartHelper.layout(editor);
        suggestions.getChildAt(0).performClick();
        // The third colour, on a full background.
        ((ViewGroup) ((RecyclerView) dialog.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.llColors)).getChildAt(2).performClick();
        dialog.findViewById(R.id.change_background).performClick();
        dialog.findViewById(R.id.save).performClick();
        StartHelper.idle(editor);
        // Picking the first suggestion completes the partial name to the full team name in the
        // text.
        assertTrue(StartHelper.shows(editor, "Forza @Bianchi FC"));
        editor.findViewById(R.id.backgroundSelector).performClick();
        editor.findViewById(R.id.send_button).performClick();

        Map<String, String> written = overlays(editor).get(0);
        assertEquals("Forza @Bianchi FC", written.get("overlay_content"));
        assertTrue(written.get("overlay_mentions").contains("\"name\":\"Bianchi FC\""));
        // The full background set in the dialog must reach the overlay as a background value that
        // is not all zeros.
        assertTrue(!written.get("overlay_background").equals("00000000"));
        shadowOf(hub).receiveResult(editing, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // The editor's result posts the story, and the count for the signed-in author becomes two.
        assertTrue(StartHelper.runUntil(hub, () -> stories(hub, "Mario Rossi") == 2));

        StartHelper.tap(hub.getWindow().getDecorView(), "Storia di Lucia Bianchi");
        // Index 3 is again the new, last story of four.
        PreviewMediaActivity story = Robolectric.buildActivity(PreviewMediaActivity.class, shadowOf(hub).getNextStartedActivity().putExtra("position", 3)).setup().get();
        assertTrue(StartHelper.runUntil(story, () -> StartHelper.shows(story, "Forza @Bianchi FC")));
    }

    /** Text that wraps over lines keeps each saved mention starting on its team's name. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void aWrappedTextStoryKeepsItsMentionsOnTheirNames() throws Exception {
        LeagueActivity hub = hub();
        StartHelper.tap(hub.getWindow().getDecorView(), "Nuova storia");
        StartHelper.pick("Testo");
        CameraPreviewMainActivity editor = Robolectric.buildActivity(CameraPreviewMainActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();

        StartHelper.tap(editor.getWindow().getDecorView(), "Testo");
        StartHelper.idle(editor);
        View dialog = ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        EditText text = dialog.findViewById(R.id.editText);
        RecyclerView suggestions = dialog.findViewById(R.id.mentionsRecycler);
        // Each fragment ends with a partial name, and the first suggestion completes it. The
        // second fragment is long enough to wrap onto another line at this screen size.
        for (String typed : new String[]{"Forza @Bia", " e un saluto a tutti gli amici della lega, ci vediamo domenica @Ver"}) {
            text.append(typed);
            StartHelper.idle(editor);
            StartHelper.layout(editor);
            // Idling and laying out before each pick lets the suggestions for that fragment fill
            // the list, so child 0 belongs to the latest fragment.
            suggestions.getChildAt(0).performClick();
        }
        text.append(" per la partita della giornata");
        StartHelper.idle(editor);
        StartHelper.layout(editor);
        dialog.findViewById(R.id.save).performClick();
        StartHelper.idle(editor);
        editor.findViewById(R.id.send_button).performClick();

        Map<String, String> written = overlays(editor).get(0);
        String content = written.get("overlay_content");
        JSONArray mentions = new JSONArray(written.get("overlay_mentions"));
        assertEquals(2, mentions.length());
        for (int i = 0; i < mentions.length(); i++) {
            org.json.JSONObject mention = mentions.getJSONObject(i);
            // Each saved start index must fall on the "@" of its name. In "Forza @Bianchi FC …",
            // the "@" sits at offset 6, after the six characters "Forza ".
            assertTrue(content.startsWith("@" + mention.getString("name"), mention.getInt("start")));
        }
    }

    @Test
    public void aPhotoGetsAScoreAMentionAndAStickerFromTheCatalogue() throws Exception {
        // Called only to sign in and set the current league; the hub it returns is not used.
        hub();
        File photo = new File(MyApplication.appContext.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 300 by 400 JPEG is enough; the editor reads the file from this path.
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The score label needs both team names, both scores and each side's logo colours.
        String score = "{\"team_home\": \"Rossi United\", \"team_away\": \"Bianchi FC\", \"score_home\": \"2\", \"score_away\": \"1\","
                + " \"logo_home\": {\"primary_color\": \"1565C0\", \"secondary_color\": \"FFFFFF\"}, \"logo_away\": {\"primary_color\": \"C62828\", \"secondary_color\": \"FFFFFF\"}}";
        // The editor is started directly with a score to overlay on the photo, for league 1.
        Intent editing = new Intent(MyApplication.appContext, CameraPreviewMainActivity.class).putExtra("photoURI", photo.getPath())
                .putExtra("leagueID", 1L).putExtra("shouldAddScore", true).putExtra("scoreLabelData", score);
        CameraPreviewMainActivity editor = Robolectric.buildActivity(CameraPreviewMainActivity.class, editing).setup().get();
        // The label abbreviates each team, here to ROS and BIA, and shows the score as "2 - 1".
        assertTrue(StartHelper.runUntil(editor, () -> StartHelper.texts(editor).containsAll(List.of("ROS", "2 - 1", "BIA"))));

        StartHelper.tap(editor.getWindow().getDecorView(), "Menziona");
        StartHelper.idle(editor);
        StartHelper.tap(editor.getWindow().getDecorView(), "Verdi Calcio");
        StartHelper.idle(editor);
        // A tapped team is added to the photo as a text overlay with an "@" in front.
        assertTrue(StartHelper.texts(editor).contains("@Verdi Calcio"));

        StartHelper.tap(editor.getWindow().getDecorView(), "Sticker");
        // The sticker catalogue loads its categories before any sticker can be tapped.
        assertTrue(StartHelper.runUntil(editor, () -> StartHelper.texts(editor).containsAll(List.of("Calcio", "Festa"))));
        // The first ImageButton in the sticker list is the first sticker shown, and tapping it
        // places a StickerView on the photo.
        StartHelper.find(editor.findViewById(R.id.stickerRecyclerView), android.widget.ImageButton.class).performClick();
        StartHelper.idle(editor);
        assertTrue(StartHelper.find(editor.findViewById(R.id.frameContainer), StickerView.class) != null);

        editor.findViewById(R.id.send_button).performClick();
        // The three overlays come out in the order they were added: score, mention, sticker, typed
        // "s", "t" and "i".
        assertEquals(List.of("s", "t", "i"), types(editor));
        // The sticker overlay's content is the sticker image's path on the server.
        assertTrue(overlays(editor).get(2).get("overlay_content").endsWith("/files/stickers/pallone.png"));
    }

    @Test
    @Config(shadows = TestVideo.EndOfTrack.class)
    public void aVideoIsCutIntoSegmentsAndPostedAsVideoStories() throws Exception {
        LeagueActivity hub = hub();
        StartHelper.tap(hub.getWindow().getDecorView(), "Nuova storia");
        StartHelper.pick("Video");
        Intent camera = shadowOf(hub).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        // The captured video is written to the cache file named by the capture intent's output
        // URI, just as the photo was.
        TestVideo.make(new File(hub.getCacheDir(), ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment()), 25);
        shadowOf(hub).receiveResult(camera, Activity.RESULT_OK, new Intent());

        Intent editing = shadowOf(hub).getNextStartedActivity();
        VideoPreviewActivity editor = Robolectric.buildActivity(VideoPreviewActivity.class, editing).setup().get();
        // Ready once every segment is cut: the send button then sends.
        assertTrue(StartHelper.runUntil(editor, () -> editor.findViewById(R.id.progressVideoLL).getVisibility() == View.GONE));
        editor.findViewById(R.id.send_button).performClick();
        String[] segments = shadowOf(editor).getResultIntent().getStringArrayExtra("videos");
        // The editor cuts the captured video into three segments and returns each as a file path,
        // all of them non-empty.
        assertEquals(3, segments.length);
        for (String segment : segments) assertTrue(new File(segment).length() > 0);

        shadowOf(hub).receiveResult(editing, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // One existing story plus one story per segment: 1 + 3 = 4 stories by the signed-in
        // author.
        assertTrue(StartHelper.runUntil(hub, () -> stories(hub, "Mario Rossi") == 4));
    }
}
