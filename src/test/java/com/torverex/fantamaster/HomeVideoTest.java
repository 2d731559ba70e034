package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The home's videos in HomeVideoPlayerActivity: playing, swiping, liking, sharing; the likes go back to the home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeVideoTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    @Before
    public void setUp() throws Exception {
        // The device plays every video the player is given: twenty seconds long, ready at once. Longer than the clock
        // moves while the HTTP client waits between its retries (SystemClock.sleep): the player's prefetch of a video
        // already cached asks for its file: address, fails and retries, and a short video ended under the test's eyes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        StartHelper.allowSharing();
    }

    /**
     * The home as it opens once it has the summary: on a first start the videos' row is made before the summary
     * arrives and stays folded; the home keeps the summary and shows the videos from the next start on.
     */
    private static MainActivity home() throws InterruptedException {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(StartHelper.runUntil(first, () -> cache.CacheManager.contains("home_summary")));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the home's first video and opens the player it starts. */
    private static HomeVideoPlayerActivity openFirstVideo(MainActivity home) throws InterruptedException {
        RecyclerView list = home.findViewById(R.id.homeRecyclerView);
        assertTrue(StartHelper.runUntil(home, () -> {
            list.scrollToPosition(6);
            RecyclerView videos = home.findViewById(R.id.videosList);
            return videos != null && videos.getChildCount() == 2;
        }));
        while (shadowOf(home).getNextStartedActivity() != null) {
            // Only what the tap opens counts below.
        }
        // The first video by its place in the list: a rebound list keeps its children in another order.
        ((RecyclerView) home.findViewById(R.id.videosList)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeVideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(HomeVideoPlayerActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void swipeLeft(Activity activity) {
        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 900, 900, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 500, 910, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 920, 0));
    }

    @Test
    public void theHomesVideosPlaySwipeTakeALikeAndAnUnlikeShareAndTheLikesGoBackToTheHome() throws Exception {
        StartHelper.signIn(new Intent(MyApplication.appContext, LoginNewActivity.class), "mario@example.com", "mario123");
        MainActivity home = home();
        HomeVideoPlayerActivity player = openFirstVideo(home);
        assertEquals("FantaMaster", text(player, R.id.userName));
        assertEquals("3", text(player, R.id.likes_count));

        player.findViewById(R.id.like_button).performClick();
        // The count goes up at the tap; the server's answer is what the player hands back to the home.
        assertTrue(StartHelper.answered(player));
        assertEquals("4", text(player, R.id.likes_count));

        // Sharing copies the video out of the cache the player fills, then offers where to send it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        String video = "http://127.0.0.1:" + standIn.server.port() + "/files/videos/gol.mp4";
        assertTrue(StartHelper.runUntil(player, () -> MyApplication.getProxy(player).getProxyUrl(video).startsWith("file:")));
        player.findViewById(R.id.share_button).performClick();
        StartHelper.pick("Altro");
        Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File copy = new File(player.getCacheDir(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        assertEquals("ftyp", new String(Files.readAllBytes(copy.toPath()), 4, 4));

        swipeLeft(player);
        assertTrue(StartHelper.runUntil(player, () -> text(player, R.id.userName).equals("Redazione")));
        // The last video ends the list: the player closes with the likes for the home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(player.isFinishing());
        shadowOf(home).receiveResult(player.getIntent(), Activity.RESULT_OK, shadowOf(player).getResultIntent());

        HomeVideoPlayerActivity again = openFirstVideo(home);
        assertEquals("4", text(again, R.id.likes_count));
        again.findViewById(R.id.like_button).performClick();
        assertTrue(StartHelper.runUntil(again, () -> text(again, R.id.likes_count).equals("3")));
    }

    @Test
    public void aLikeWhileLoggedOutOpensTheLogin() throws Exception {
        HomeVideoPlayerActivity player = openFirstVideo(home());
        player.findViewById(R.id.like_button).performClick();
        assertEquals(LoginNewActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertEquals("3", text(player, R.id.likes_count));
    }
}
